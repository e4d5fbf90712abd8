/*
 * Shows one vehicle's OBD readings as a dashboard and refreshes them on a countdown. GetOBDIndex
 * asks the web service for the selected device's latest record. onWebServiceReceive parses the
 * reply into the raw string fields, the six text views and the four circle bars, and turns the
 * needle image iv_dot. While the screen is resumed, a background thread posts an empty message to
 * mhandler once a second; the handler counts cutdown down on the main thread and sends a new
 * request each time it reaches zero. The acc flag kept from the last reply decides whether the
 * vehicle detection button opens DataFlow or only shows a notice.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CircleBar;
import com.fw.gps.util.DashboardView;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentDisplay extends Activity implements View.OnClickListener, WebService.WebServiceListener {

    class Fault {
        public String guzhang;
        public String pid;
    }

    ;

    TextView tv_carSpeed, tv_engine_speed;
    private TextView tv_battery, tv_engine, tv_coolant, tv_consumption, textView_timeout, tv_unit;
    ImageView iv_dot;
    CircleBar cBar_instant_fuel, cBar_battery_voltage, cBar_engine_load, cBar_coolant_temperature;
    DashboardView dv;
    /**
     * Raw strings from the last full GetOBDIndex reply, each read from the JSON key of the same
     * name; the meaning of each key is listed in the comments inside onWebServiceReceive.
     */
    String fdjzs, cs, dpdy, fdjfh, lqywd, sjyh;
    /**
     * True only when the last full reply had acc equal to "1"; it stays false until such a reply
     * arrives, so vehicle detection is blocked at first.
     */
    private boolean acc;
    /**
     * cutdowntime is the refresh period in handler ticks, one per second; cutdown is the number of
     * ticks left before the next request and is what the timeout label shows.
     */
    private int cutdowntime = 15, cutdown = 15;

    /**
     * Ticker thread of the current resume; each onResume makes a new one and onPause interrupts
     * it.
     */
    private Thread getThread = null;

    public InstrumentDisplay() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.instrument_display);

        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);

        findViewById(R.id.btn_vehicle_detection).setOnClickListener(this);
        findViewById(R.id.btn_data_flow).setOnClickListener(this);

        iv_dot = (ImageView) findViewById(R.id.iv_dot);

        tv_engine_speed = (TextView) findViewById(R.id.tv_engine_speed);
        tv_carSpeed = (TextView) findViewById(R.id.tv_carSpeed);
        tv_battery = (TextView) findViewById(R.id.tv_battery);
        tv_engine = (TextView) findViewById(R.id.tv_engine);
        tv_coolant = (TextView) findViewById(R.id.tv_coolant);
        tv_consumption = (TextView) findViewById(R.id.tv_consumption);

        cBar_battery_voltage = (CircleBar) findViewById(R.id.cBar_battery_voltage);
        cBar_engine_load = (CircleBar) findViewById(R.id.cBar_engine_load);
        cBar_coolant_temperature = (CircleBar) findViewById(R.id.cBar_coolant_temperature);
        cBar_instant_fuel = (CircleBar) findViewById(R.id.cBar_instant_fuel);

        textView_timeout = (TextView) findViewById(R.id.textView_timeout);
        tv_unit = (TextView) findViewById(R.id.tv_unit);

        // The speed unit label follows the stored unit setting: 0 gives the km string, 1 the mi
        // string, and any other value the nmi string.
        if (AppData.GetInstance(InstrumentDisplay.this).getUnit() == 0) {
            tv_unit.setText(getResources().getString(R.string.unit_km_sp));
        } else if (AppData.GetInstance(InstrumentDisplay.this).getUnit() == 1) {
            tv_unit.setText(getResources().getString(R.string.unit_mi_sp));
        } else {
            tv_unit.setText(getResources().getString(R.string.unit_nmi_sp));
        }

        // Each bar gets an RGB colour and a unit; the fuel bar sets its unit through setUnitB
        // instead of setUnitA.
        cBar_battery_voltage.setColor(232, 133, 58);
        cBar_battery_voltage.setUnitA("V");

        cBar_engine_load.setColor(182, 253, 239);
        cBar_engine_load.setUnitA("%");

        cBar_coolant_temperature.setColor(120, 163, 225);
        cBar_coolant_temperature.setUnitA("℃");

        cBar_instant_fuel.setColor(250, 102, 102);
        cBar_instant_fuel.setUnitB("ML/H");

        // The first request is sent at creation; onResume sends another one right away when it
        // starts the countdown.
        GetOBDIndex();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.btn_right:
                startActivity(new Intent(this, Report.class));
                break;

            case R.id.btn_vehicle_detection:
                // Until a reply with acc "1" has arrived, this shows the obd_carTest_note toast
                // instead of opening DataFlow; the data flow button below opens DataFlow with no
                // such check.
                if (acc) {
                    startActivity(new Intent(this, DataFlow.class));
                } else {
                    Toast.makeText(this, R.string.obd_carTest_note, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_data_flow:
                startActivity(new Intent(this, DataFlow.class));
                break;
        }
    }

    /**
     * Request code given to WebService. It comes back as the id argument of
     * onWebServiceReceive and picks the case there.
     */
    final int _GetOBDIndex = 1;

    /**
     * Sends the GetOBDIndex request for the device currently selected in AppData, with this
     * activity as listener, so the reply comes back to onWebServiceReceive tagged with
     * _GetOBDIndex. Called from onCreate and from the countdown handler.
     */
    void GetOBDIndex() {
        WebService ws = new WebService(this, _GetOBDIndex, false, "GetOBDIndex");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        ws.addWebServiceListener(this);
        ws.SyncGet(params);
    }

    @Override
    public void onWebServiceReceive(String theRequest, int id,
                                    String theResult) {
        switch (id) {
            case _GetOBDIndex:
                // A reply that is not a JSON object, lacks one of the keys read below or holds a
                // non-numeric value throws and is only logged by the catch; any views already set
                // before the failure keep their new values.
                try {
                    JSONObject json = new JSONObject(theResult);
                    if (theResult.equals("waring_internet_error")) {
                    } else {
                        json = new JSONObject(theResult);
                        // A reply that carries a state key has no readings. The needle turns to
                        // -133 degrees, and every label and bar is reset to zero, with a bar
                        // maximum of 100, or 5 for fuel.
                        if (json.has("state")) {
                            Toast.makeText(this, R.string.no_results, Toast.LENGTH_LONG).show();
                            iv_dot.animate().rotation(-133);
                            // 转速 车速 电瓶电压 发动机负荷 冷却液温度 实时油耗
                              /*fdjzs: 发动机转速
                                cs: 车速 km/h
                                dpdy: 电瓶电压 v
                                fdjfh: 发动机负荷
                                lqywd: 冷却液温度
                                sjyh:实时油耗*/
                            tv_engine_speed.setText("0");
                            tv_carSpeed.setText("0");
                            tv_battery.setText("0V");
                            tv_engine.setText("0%");
                            tv_coolant.setText("0℃");
                            tv_consumption.setText("0ML");
                            cBar_battery_voltage.setMaxNum(100);// 最大值
                            cBar_battery_voltage.update(0, 1500);// 目标值, 到达顶点的时间
                            cBar_engine_load.setMaxNum(100);
                            cBar_engine_load.update(0, 1500);
                            cBar_coolant_temperature.setMaxNum(100);
                            cBar_coolant_temperature.update(0, 1500);
                            cBar_instant_fuel.setMaxNum(5);
                            cBar_instant_fuel.update(0, 1500);
                            return;
                        }

                        fdjzs = json.getString("fdjzs");
                        cs = json.getString("cs");
                        dpdy = json.getString("dpdy");
                        fdjfh = json.getString("fdjfh");
                        lqywd = json.getString("lqywd");
                        sjyh = json.getString("sjyh");
                        // Any acc value other than the exact string "1", such as "0", leaves the
                        // flag false.
                        acc = json.getString("acc").equals("1");

                        float value = 0;
                        float dis = 0;

                        // The speed goes through Unit.getDistanceStr1 with 2 as the last argument
                        // and is parsed back as a float; an empty result leaves the needle where
                        // it is.
                        String disStr = Unit.getDistanceStr1(InstrumentDisplay.this, Double.parseDouble(cs), 2);
                        if (!TextUtils.isEmpty(disStr)) {
                            dis = Float.valueOf(disStr);

                            // needle angle: 0 at 200, 0.7 degrees per unit, clamped to -140..140
                            float xianjia = 200;
                            double shu = 0.7;
                            // With 200 as the centre: 100 gives (200 - 100) × 0.7 × -1 = -70
                            // degrees, 300 gives (300 - 200) × 0.7 = 70, 450 gives 140 and -5
                            // gives -140. Exactly 200 matches none of the inner branches and keeps
                            // value at 0.
                            if (dis >= xianjia || dis < 0) {
                                if (dis > xianjia && dis <= 400) {
                                    value = (float) ((dis - xianjia) * shu);
                                } else if (dis < 0) {
                                    value = -140;
                                } else if (dis > 400) {
                                    value = 140;
                                }
                            } else {
                                value = (float) ((xianjia - dis) * shu * -1);
                            }

                            iv_dot.animate().rotation(value);
                        }

                        // 转速 车速 电瓶电压 发动机负荷 冷却液温度 实时油耗
                          /*fdjzs: 发动机转速
                            cs: 车速 km/h
                            dpdy: 电瓶电压 v
                            fdjfh: 发动机负荷
                            lqywd: 冷却液温度
                            sjyh:实时油耗*/

                        tv_engine_speed.setText(fdjzs);
                        // The shown speed uses the same conversion with 0 as the last argument.
                        // Float.valueOf rewrites the other numbers, so "12" shows as "12.0V",
                        // while fdjzs and fdjfh are shown exactly as received.
                        tv_carSpeed.setText(Unit.getDistanceStr1(this, Double.parseDouble(cs), 0));
                        tv_battery.setText(Float.valueOf(dpdy) + "V");
                        tv_engine.setText(fdjfh + "%");
                        tv_coolant.setText(Float.valueOf(lqywd) + "℃");
                        tv_consumption.setText(Float.valueOf(sjyh) + "ML");

                        // Each bar's maximum is its reading plus 100, or plus 10 for fuel, so 12.5
                        // V gives a maximum of 112.5 and a fuel reading of 3 gives 13.
                        cBar_battery_voltage.setMaxNum(Float.valueOf(dpdy) + 100);// 最大值
                        cBar_battery_voltage.update(Float.valueOf(dpdy), 1500);// 目标值, 到达顶点的时间
                        cBar_engine_load.setMaxNum(Float.valueOf(fdjfh) + 100);
                        cBar_engine_load.update(Float.valueOf(fdjfh), 1500);
                        cBar_coolant_temperature.setMaxNum(Float.valueOf(lqywd) + 100);
                        cBar_coolant_temperature.update(Float.valueOf(lqywd), 1500);
                        cBar_instant_fuel.setMaxNum(Float.valueOf(sjyh) + 10);
                        cBar_instant_fuel.update(Float.valueOf(sjyh), 1500);
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }

                break;
        }

    }

    {
        // Instance initializer: it runs while the activity object is constructed, so mhandler
        // exists before any lifecycle call, and the later field declaration has no initializer
        // that would reset it. The no-argument Handler binds to the looper of the constructing
        // thread, the main thread, so handleMessage may touch views.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    // Each message is one tick. For example, cutdown 1 drops to 0, so a request is
                    // sent and cutdown resets to 15, and the label shows 15; the following ticks
                    // show 14, 13 and so on.
                    cutdown--;
                    if (cutdown <= 0) {
                        GetOBDIndex();
                        cutdown = cutdowntime;
                    }
                    // The refresh_timeout text must hold the placeholder #n, which is replaced by
                    // the ticks left.
                    textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    private Handler mhandler;

    @Override
    protected void onResume() {
        super.onResume();
        // Setting cutdown to 1 makes the message sent on the next line send a request at once and
        // restart the 15-tick count.
        cutdown = 1;
        mhandler.sendEmptyMessage(0);
        // Loops until interrupted: an interrupt during sleep throws InterruptedException, which
        // ends run. Messages that are already queued are still handled after onPause.
        getThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        mhandler.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        getThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getThread != null) {
            // Stops the ticker so no requests are sent while paused; onResume builds a fresh
            // thread.
            getThread.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void GetData() {
    }

}
