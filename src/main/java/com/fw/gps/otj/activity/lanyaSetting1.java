/*
 * Configures the alarm switches and thresholds of one Bluetooth sensor. It builds small command
 * frames, broadcasts them to BLEService, and then reacts to the reply frames that come back on the
 * same broadcast action. The checkboxes only set bit-valued flags, which the save button sums into
 * a single mask frame. Each enabled row opens a dialog whose confirm button validates the input,
 * encodes it, fills the checksum with checkSumGet and sends it. The fields hold the values last
 * sent, and messageReceiver copies them into AppData only when a reply with a zero status byte
 * arrives. Temperature and humidity share reply code 0x04 and are told apart by isHumidityLimit;
 * their acknowledged limits are also posted to the server through UpDeviceLimit, whose answer ends
 * in onWebServiceReceive.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.BDevice;
import com.fw.gps.otj.R;
import com.fw.gps.otj.service.BLEService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for the sensor at AppData's Bluetooth address. It turns five alarms on or off
 * and sets their limits by broadcasting framed commands to BLEService (BLE_ACTION_SEND with Address
 * and Data). Values are persisted in AppData once the matching BLE_ACTION_RECEIVE reply
 * acknowledges them.
 */
public class lanyaSetting1 extends BActivity implements WebService.WebServiceListener {
    private Button btn_save;
    String config;
    private CheckBox cb_lanyaHumidityAlarm;
    private CheckBox cb_lanyaLightsensoralarm;
    private CheckBox cb_lanyaTemperatureAlarm;
    private CheckBox cb_lanyaTiltAlarm;
    private CheckBox cb_lanyaVibrationAlarm;
    private String createTime;
    /**
     * The temperature and humidity limit pairs are decimal strings with one digit after the point
     * once a dialog accepts them, such as "25.5". They are loaded from AppData in onCreate,
     * overwritten by the dialogs before sending, and written back to AppData by the 0x04 reply
     * handler.
     */
    private String hLowerLimit;
    private String tLowerLimit;
    private String hUpperLimit;
    private String tUpperLimit;
    private String humidity;
    private ImageView iv_lanyaHumidityAlarm;
    private ImageView iv_lanyaLightsensoralarm;
    private ImageView iv_lanyaTemperatureAlarm;
    private ImageView iv_lanyaTiltAlarm;
    private ImageView iv_lanyaVibrationAlarm;
    private String lanya;
    private RelativeLayout rl_lanyaHumidityAlarm;
    private RelativeLayout rl_lanyaLightsensoralarm;
    private RelativeLayout rl_lanyaTemperatureAlarm;
    private RelativeLayout rl_lanyaTiltAlarm;
    private RelativeLayout rl_lanyaVibrationAlarm;
    private String rssi;
    private String sensorKey;
    private String sensorMac;
    private String sensorName;
    private String sensorType;
    private String temperature;
    private String version;
    private String voltage;
    /**
     * Light threshold last chosen in the light dialog: 40, 200 or 500 after a confirm. It also
     * decides which level the dialog preselects, and the 0x11 reply handler persists it to
     * AppData.
     */
    int LIGHT;
    /**
     * After the vibration dialog this holds one of "010A", "0164", "02C8" or "03FA". Its four
     * characters are the two bytes written at indexes 4 and 5 of every 0x12 frame. The 0x12 reply
     * handler stores it with setVIB.
     */
    private String lanyaVibration; //加速度
    private String lanyaset;
    /**
     * After the tilt dialog this holds either "0001" (Sensitive) or "000A" (Normal). Both 0x12
     * dialogs read it to fill bytes 6 and 7, and the 0x12 reply handler stores it with setTilt.
     */
    private String lanyaTilt;
    // 开始
    int start = 0;
    // 长度
    int length;
    /**
     * Set just before a 0x04 frame is broadcast: false by the temperature dialog and true by the
     * humidity dialog. The 0x04 reply handler reads it to pick which limit pair it acknowledges
     * and which LimitType it sends to the server.
     */
    Boolean isHumidityLimit;
    //温度
    int temperatureFlag;
    // 湿度
    int humidityFlag;
    // 加速度
    int vibrationFlag;
    // 倾斜
    int tiltFlag;
    // LIGHT
    int lightFlag;
    private String address;

    /**
     * Registered for BLE_ACTION_NAME at the end of onCreate and unregistered in onDestroy. It
     * therefore handles device replies for the whole life of the activity, including while the
     * activity is in the background.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Handles two Action codes. BLE_ACTION_RECEIVE carries a reply frame in Data;
        // BLE_ACTION_DISCONNECTED closes this screen for the configured address.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the filter registered in onCreate. This receiver also gets the
            // BLE_ACTION_SEND broadcasts this screen sends itself; they fall through to default and
            // are ignored.
            if (intent.getAction().equals(BLEService.BLE_ACTION_NAME)) {
                int action = intent.getIntExtra("Action", 0);
                switch (action) {
                    // 收到设备数据
                    case BLEService.BLE_ACTION_RECEIVE:
                        // Replies are handled only for devices that BLEService still lists. The
                        // reply's address is not compared with the configured sensor here, so an
                        // acknowledgement from any listed device reaches the handlers below.
                        String str = intent.getStringExtra("Address");
                        BDevice dev = BLEService.BLEDeviceList.get(str);
                        if (dev == null){
                            break;
                        }
                        byte[] datas = intent.getByteArrayExtra("Data");
                        // At least five bytes are required because the handlers below read indexes
                        // 2 to 4. Missing or shorter data is dropped without any message.
                        if (datas == null || datas.length < 5) {
                            break;
                        }
                        // Frames start and end with 0x7e, like every frame built in this class.
                        // Only these two markers are checked; the checksum byte is not recomputed
                        // here.
                        if (datas[0] == 0x7e && datas[datas.length - 1] == 0x7e) {
                            // Byte 2 echoes cmd[2] of the frame that was sent: 0x04 for
                            // temperature or humidity limits, 0x11 for light, 0x12 for tilt and
                            // vibration, and 0x0d for the alarm mask. Any other code is ignored.
                            switch (datas[2]) {
                                // 湿度/温度
                                case 0x04:
                                    // 命令没有出错
                                    if (datas[3] == 0x00) {
                                        // 是否是湿度
                                        if (!lanyaSetting1.this.isHumidityLimit){
                                            // 存储对象的值
                                            AppData.GetInstance(lanyaSetting1.this).settUpperLimit(tUpperLimit);
                                            AppData.GetInstance(lanyaSetting1.this).settLowerLimit(tLowerLimit);
                                            // No toast is shown here for a successful limit
                                            // change; the user sees the result when the server
                                            // answers in onWebServiceReceive. LimitType 0 marks
                                            // the temperature pair.
                                            lanyaSetting1.this.UpDeviceLimit(0, tUpperLimit, tLowerLimit);
                                        }else{
                                            AppData.GetInstance(lanyaSetting1.this).sethUpperLimit(hUpperLimit);
                                            AppData.GetInstance(lanyaSetting1.this).sethLowerLimit(hLowerLimit);
                                            // LimitType 1 marks humidity. UpDeviceLimit's
                                            // parameters are named after temperature but carry the
                                            // humidity pair in this call.
                                            lanyaSetting1.this.UpDeviceLimit(1, hUpperLimit, hLowerLimit);
                                        }

                                    } else {
                                        // Reached when the 0x04 status byte is non-zero; for this
                                        // code it is read at index 3, whereas the other codes read
                                        // index 4. Nothing goes to AppData or the server, and the
                                        // fields keep the values that were sent.
                                        Toast.makeText(lanyaSetting1.this,getString(R.string.command_send_failed),Toast.LENGTH_LONG).show();
                                    }

                                    break;
                                // 光
                                case 0x11:
                                    // 命令没有出错
                                    if (datas[4] == 0x00) {
                                        // 存储对象的值
                                        Toast.makeText(lanyaSetting1.this,getString(R.string.commandsendsuccess),Toast.LENGTH_LONG).show();
                                        // LIGHT was already changed when the dialog was confirmed.
                                        // This call only makes that value persistent, so it is
                                        // used again when the screen is next created.
                                        AppData.GetInstance(lanyaSetting1.this).setLIGHT(LIGHT);
                                    } else {
                                        Toast.makeText(lanyaSetting1.this,getString(R.string.command_send_failed),Toast.LENGTH_LONG).show();
                                    }

                                    break;
                                // 倾斜/加速度
                                case 0x12:
                                    // 命令没有出错
                                    if (datas[4] == 0x00) {
                                        // 存储对象的值
                                        Toast.makeText(lanyaSetting1.this,getString(R.string.commandsendsuccess),Toast.LENGTH_LONG).show();
                                        // A single 0x12 frame carries both settings, so both
                                        // strings are stored no matter which of the two dialogs
                                        // sent the frame.
                                        AppData.GetInstance(lanyaSetting1.this).setTilt(lanyaTilt);
                                        AppData.GetInstance(lanyaSetting1.this).setVIB(lanyaVibration);
                                    } else {
                                        Toast.makeText(lanyaSetting1.this,getString(R.string.command_send_failed),Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                case 0x0d:
                                    // 命令没有出错
                                    if (datas[4] == 0x00) {
                                        // Sub-code 0x01 is what the save button writes into
                                        // cmd[3]. Its acknowledgement triggers a second 0x0d frame
                                        // with sub-code 0x00. A zero-status reply with any other
                                        // sub-code lands in the else branch and shows the success
                                        // toast.
                                        if (datas[3]==0x01){
                                            // Six-byte frame: start 0x7e; 0x03, which is the frame
                                            // length minus three as in every frame built here;
                                            // code 0x0d; sub-code 0x00; checksum; end 0x7e.
                                            byte[] datax = new byte[6];
                                            datax[0] = 0x7e;
                                            datax[1] = 0x03;
                                            datax[2] = 0x0d;
                                            datax[3] = 0x00;
                                            datax[4] = 0x00;
                                            datax[5] = 0x7e;
                                            // Index 4 was set to 0 just above, so checkSumGet
                                            // leaves 0x03 + 0x0d + 0x00 = 0x10 in it.
                                            checkSumGet(datax);
                                            // The received intent is reused for the send. Action,
                                            // Address and Data are replaced, but any other extras
                                            // that came with the reply stay on it.
                                            intent.setAction(BLEService.BLE_ACTION_NAME);
                                            intent.putExtra("Action",BLEService.BLE_ACTION_SEND);
                                            intent.putExtra("Address", AppData.GetInstance(lanyaSetting1.this).getBluetoothaddress());
                                            intent.putExtra("Data",datax);
                                            sendBroadcast(intent);
                                        }else{
                                            Toast.makeText(lanyaSetting1.this,getString(R.string.commandsendsuccess),Toast.LENGTH_LONG).show();
                                        }

                                    } else {
                                        Toast.makeText(lanyaSetting1.this,getString(R.string.command_send_failed),Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case BLEService.BLE_ACTION_DISCONNECTED:
                        // The screen closes only when the lost link is the configured sensor and
                        // that device is still in BLEService's list. Finishing leads to onDestroy,
                        // which unregisters this receiver.
                        String addr = intent.getStringExtra("Address");
                        BDevice bd = BLEService.BLEDeviceList.get(addr);
                        if (bd != null) {
                            String currentLock = AppData.GetInstance(lanyaSetting1.this).getBluetoothaddress();
                            if (addr.equals(currentLock)) {
                                finish();
                            }

                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lanyasetting1);
        //获取控件
        cb_lanyaTemperatureAlarm = (CheckBox) this.findViewById(R.id.cb_lanyaTemperatureAlarm);
        cb_lanyaHumidityAlarm = (CheckBox) this.findViewById(R.id.cb_lanyaHumidityAlarm);
        cb_lanyaLightsensoralarm = (CheckBox) this.findViewById(R.id.cb_lanyaLightsensoralarm);
        cb_lanyaTiltAlarm = (CheckBox) this.findViewById(R.id.cb_lanyaTiltAlarm);
        cb_lanyaVibrationAlarm = (CheckBox) this.findViewById(R.id.cb_lanyaVibrationAlarm);
        rl_lanyaTemperatureAlarm = (RelativeLayout) this.findViewById(R.id.rl_lanyaTemperatureAlarm);
        rl_lanyaHumidityAlarm = (RelativeLayout) this.findViewById(R.id.rl_lanyaHumidityAlarm);
        // This row's id is lanyaLightsensoralarm, without the rl_ prefix the other four rows use.
        rl_lanyaLightsensoralarm = (RelativeLayout) this.findViewById(R.id.lanyaLightsensoralarm);
        rl_lanyaTiltAlarm = (RelativeLayout) this.findViewById(R.id.rl_lanyaTiltAlarm);
        rl_lanyaVibrationAlarm = (RelativeLayout) this.findViewById(R.id.rl_lanyaVibrationAlarm);
        iv_lanyaTemperatureAlarm = (ImageView) this.findViewById(R.id.iv_lanyaTemperatureAlarm);
        iv_lanyaHumidityAlarm = (ImageView) this.findViewById(R.id.iv_lanyaHumidityAlarm);
        iv_lanyaLightsensoralarm = (ImageView) this.findViewById(R.id.iv_lanyaLightsensoralarm);
        iv_lanyaTiltAlarm = (ImageView) this.findViewById(R.id.iv_lanyaTiltAlarm);
        iv_lanyaVibrationAlarm = (ImageView) this.findViewById(R.id.iv_lanyaVibrationAlarm);
        btn_save = (Button) this.findViewById(R.id.btn_save);
        // Cached copies of the stored settings. The dialogs and reply handlers work on these
        // fields instead of rereading AppData, except the vibration dialog, which reloads
        // lanyaVibration when opened.
        lanyaVibration = AppData.GetInstance(lanyaSetting1.this).getVIB();
        lanyaTilt = AppData.GetInstance(lanyaSetting1.this).getTilt();
        LIGHT = AppData.GetInstance(lanyaSetting1.this).getLIGHT();
        tUpperLimit= AppData.GetInstance(lanyaSetting1.this).gettUpperLimit();
        tLowerLimit = AppData.GetInstance(lanyaSetting1.this).gettLowerLimit();
        hUpperLimit= AppData.GetInstance(lanyaSetting1.this).gethUpperLimit();
        hLowerLimit = AppData.GetInstance(lanyaSetting1.this).gethLowerLimit();
        // 返回
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 获取湿度
        if (AppData.GetInstance(lanyaSetting1.this).IsHum()){
            cb_lanyaHumidityAlarm.setChecked(true);
            // A disabled row does not respond to taps, so the limit dialog can only be opened
            // while its alarm is switched on. The icon is shown or hidden to match.
            rl_lanyaHumidityAlarm.setEnabled(true);
            iv_lanyaHumidityAlarm.setVisibility(View.VISIBLE);
            humidityFlag = 16;
        }else{
            cb_lanyaHumidityAlarm.setChecked(false);
            rl_lanyaHumidityAlarm.setEnabled(false);
            iv_lanyaHumidityAlarm.setVisibility(View.GONE);
            humidityFlag = 0;
        }
        if (AppData.GetInstance(lanyaSetting1.this).IsTilt()){
            cb_lanyaTiltAlarm.setChecked(true);
            rl_lanyaTiltAlarm.setEnabled(true);
            iv_lanyaTiltAlarm.setVisibility(View.VISIBLE);
            tiltFlag = 2;
        }else{
            cb_lanyaTiltAlarm.setChecked(false);
            rl_lanyaTiltAlarm.setEnabled(false);
            iv_lanyaTiltAlarm.setVisibility(View.GONE);
            tiltFlag = 0;
        }
        if (AppData.GetInstance(lanyaSetting1.this).IsVib()){
            cb_lanyaVibrationAlarm.setChecked(true);
            rl_lanyaVibrationAlarm.setEnabled(true);
            iv_lanyaVibrationAlarm.setVisibility(View.VISIBLE);
            vibrationFlag = 1;
        }else{
            cb_lanyaVibrationAlarm.setChecked(false);
            rl_lanyaVibrationAlarm.setEnabled(false);
            iv_lanyaVibrationAlarm.setVisibility(View.GONE);
            vibrationFlag = 0;
        }


            // 是否报光警
            if (AppData.GetInstance(lanyaSetting1.this).IsLight()){
                // Same pattern as the blocks above, with bit value 4 for light. The flag is set
                // inside the branch so it always agrees with the checkbox.
                cb_lanyaLightsensoralarm.setChecked(true);
                iv_lanyaLightsensoralarm.setVisibility(View.VISIBLE);
                rl_lanyaLightsensoralarm.setEnabled(true);
                lightFlag = 4;
            }else{
                lightFlag = 0;
                cb_lanyaLightsensoralarm.setChecked(false);
                iv_lanyaLightsensoralarm.setVisibility(View.GONE);
                rl_lanyaLightsensoralarm.setEnabled(false);
            }
            // 获取温度
            if (AppData.GetInstance(lanyaSetting1.this).IsTemp()){
                // Bit value 8 for temperature, assigned together with the widget state it mirrors.
                temperatureFlag = 8;

                cb_lanyaTemperatureAlarm.setChecked(true);
                iv_lanyaTemperatureAlarm.setVisibility(View.VISIBLE);
                rl_lanyaTemperatureAlarm.setEnabled(true);
            }else{
                temperatureFlag = 0;
                cb_lanyaTemperatureAlarm.setChecked(false);
                iv_lanyaTemperatureAlarm.setVisibility(View.GONE);
                rl_lanyaTemperatureAlarm.setEnabled(false);
            }
        //设置选择框监听事件
        cb_lanyaTemperatureAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_lanyaTemperatureAlarm.isChecked()){
                    temperatureFlag = 8;
                    rl_lanyaTemperatureAlarm.setEnabled(true);
                    iv_lanyaTemperatureAlarm.setVisibility(View.VISIBLE);
                }else
                    {
                        temperatureFlag = 0;
                    rl_lanyaTemperatureAlarm.setEnabled(false);
                    iv_lanyaTemperatureAlarm.setVisibility(View.GONE);
                }
            }
        });
        //设置选择框监听事件
        cb_lanyaHumidityAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bit value 16 is the highest of the five flags, so the mask the save button
                // builds stays within 0 to 31.
                if(cb_lanyaHumidityAlarm.isChecked()){
                    humidityFlag = 16;
                    rl_lanyaHumidityAlarm.setEnabled(true);
                    iv_lanyaHumidityAlarm.setVisibility(View.VISIBLE);
                }else{
                    humidityFlag = 0;
                    iv_lanyaHumidityAlarm.setVisibility(View.GONE);
                    rl_lanyaHumidityAlarm.setEnabled(false);
                }
            }
        });
        //设置选择框监听事件
        cb_lanyaLightsensoralarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bit value 4. Unchecking also disables the row, so the light dialog cannot open
                // while the alarm is off.
                if(cb_lanyaLightsensoralarm.isChecked()){
                    lightFlag = 4;
                    iv_lanyaLightsensoralarm.setVisibility(View.VISIBLE);
                    rl_lanyaLightsensoralarm.setEnabled(true);
                }else{
                    rl_lanyaLightsensoralarm.setEnabled(false);
                    iv_lanyaLightsensoralarm.setVisibility(View.GONE);
                    lightFlag = 0;
                }
            }
        });
        //设置选择框监听事件
        cb_lanyaTiltAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bit value 2. The tilt row stays disabled while unchecked, which blocks the tilt
                // dialog.
                if(cb_lanyaTiltAlarm.isChecked()){
                    rl_lanyaTiltAlarm.setEnabled(true);
                    iv_lanyaTiltAlarm.setVisibility(View.VISIBLE);
                    tiltFlag = 2;
                }else{
                    rl_lanyaTiltAlarm.setEnabled(false);
                    iv_lanyaTiltAlarm.setVisibility(View.GONE);
                    tiltFlag = 0;
                }
            }
        });
        //设置选择框监听事件
        cb_lanyaVibrationAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bit value 1, the lowest bit of the mask written into cmd[5] on save.
                if(cb_lanyaVibrationAlarm.isChecked()){
                    rl_lanyaVibrationAlarm.setEnabled(true);
                    iv_lanyaVibrationAlarm.setVisibility(View.VISIBLE);
                    vibrationFlag = 1;
                }else{
                    rl_lanyaVibrationAlarm.setEnabled(false);
                    iv_lanyaVibrationAlarm.setVisibility(View.GONE);
                    vibrationFlag= 0;
                }
            }
        });
        // 保存设置
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Frame: 0x7e, 0x05 (length minus three), code 0x0d, sub-code 0x01, 0x00, alarm
                // mask, checksum, 0x7e.
                byte[] cmd = new byte[8];
                cmd[0] = 0x7e;
                cmd[1] = 0x05;
                cmd[2] = 0x0d;
                cmd[3] = 0x01;
                cmd[4] = 0x00;
                // Each flag is either 0 or its own distinct power of two, so the sum is a 5-bit
                // mask from 0 to 31 and always has a case below. For example, temperature and tilt
                // on gives 8 + 2 = 10, written as 0x0a.
                int stup = humidityFlag+temperatureFlag + lightFlag + tiltFlag + vibrationFlag;
                // Every case stores the sum itself, so cmd[5] ends up equal to (byte) stup.
                switch (stup){
                    case 0:
                        cmd[5] = 0x00;
                        break;
                    case 1:
                        cmd[5] = 0x01;
                        break;
                    case 2:
                        cmd[5] = 0x02;
                        break;
                    case 3:
                        cmd[5] = 0x03;
                        break;
                    case 4:
                        cmd[5] = 0x04;
                        break;
                    case 5:
                        cmd[5] = 0x05;
                        break;
                    case 6:
                        cmd[5] = 0x06;
                        break;
                    case 7:
                        cmd[5] = 0x07;
                        break;
                    case 8:
                        cmd[5] = 0x08;
                        break;
                    case 9:
                        cmd[5] = 0x09;
                        break;
                    case 10:
                        cmd[5] = 0x0a;
                        break;
                    case 11:
                        cmd[5] = 0x0b;
                        break;
                    case 12:
                        cmd[5] = 0x0c;
                        break;
                    case 13:
                        cmd[5] = 0x0d;
                        break;
                    case 14:
                        cmd[5] = 0x0e;
                        break;
                    case 15:
                        cmd[5] = 0x0f;
                        break;
                    case 16:
                        cmd[5] = 0x10;
                        break;
                    case 17:
                        cmd[5] = 0x11;
                        break;
                    case 18:
                        cmd[5] = 0x12;
                        break;
                    case 19:
                        cmd[5] = 0x13;
                        break;
                    case 20:
                        cmd[5] = 0x14;
                        break;
                    case 21:
                        cmd[5] = 0x15;
                        break;
                    case 22:
                        cmd[5] = 0x16;
                        break;
                    case 23:
                        cmd[5] = 0x17;
                        break;
                    case 24:
                        cmd[5] = 0x18;
                        break;
                    case 25:
                        cmd[5] = 0x19;
                        break;
                    case 26:
                        cmd[5] = 0x1a;
                        break;
                    case 27:
                        cmd[5] = 0x1b;
                        break;
                    case 28:
                        cmd[5] = 0x1c;
                        break;
                    case 29:
                        cmd[5] = 0x1d;
                        break;
                    case 30:
                        cmd[5] = 0x1e;
                        break;
                    case 31:
                        cmd[5] = 0x1f;
                        break;

                }

                // cmd[6] is still 0 for checkSumGet to fill. For the mask 0x0a above, it becomes
                // 0x05 + 0x0d + 0x01 + 0x00 + 0x0a = 0x1d.
                cmd[7] = 0x7e;
                lanyaSetting1.this.checkSumGet(cmd);
                // The device answers with code 0x0d, which messageReceiver follows up with a
                // second 0x0d frame. The checkbox states themselves are not written to AppData
                // anywhere in this class.
                Intent intent = new Intent();
                intent.setAction(BLEService.BLE_ACTION_NAME);
                intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
                intent.putExtra("Address", AppData.GetInstance(lanyaSetting1.this).getBluetoothaddress());
                intent.putExtra("Data", cmd);
                lanyaSetting1.this.sendBroadcast(intent);
            }
        });
        // 温度警告
        rl_lanyaTemperatureAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 设置layout，包括一个editview
                LinearLayout layout = new LinearLayout(lanyaSetting1.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout ly1 = new LinearLayout(lanyaSetting1.this);
                // 把厚度加上去
                LinearLayout.LayoutParams lp_ly1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                lp_ly1.setMargins(0, 5, 0, 0);
                LinearLayout ly2 = new LinearLayout(lanyaSetting1.this);
                // 把厚度加上去
                LinearLayout.LayoutParams lp_ly2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                lp_ly2.setMargins(0, 5, 0, 0);

                // 加入两横线
                layout.addView(ly1, lp_ly1);
                layout.addView(ly2, lp_ly2);

                TextView txt1 = new TextView(lanyaSetting1.this);
                txt1.setText(R.string.lanyaTemperatureUpperLimit);
                TextView txt2 = new TextView(lanyaSetting1.this);
                txt2.setText(R.string.lanyaTemperatureLowerLimit);
                // 创建控件
                final EditText tUpperTemperaturetxt = new EditText(lanyaSetting1.this);
                // The fields are prefilled from AppData, meaning the last acknowledged limits, not
                // tUpperLimit/tLowerLimit, which may hold values sent but not yet acknowledged.
                tUpperTemperaturetxt.setText(AppData.GetInstance(lanyaSetting1.this).gettUpperLimit());
                final EditText tLowerTemperaturetxt = new EditText(lanyaSetting1.this);
                tLowerTemperaturetxt.setText(AppData.GetInstance(lanyaSetting1.this).gettLowerLimit());
                tUpperTemperaturetxt.setInputType(0x00002002);
                tLowerTemperaturetxt.setInputType(0x00002002);
                // lp_txt1 and lp_tUpperTemperaturetxt are each shared by both rows' label and
                // field, which gives the two rows identical weights and a 20-pixel left margin on
                // the labels.
                LinearLayout.LayoutParams lp_txt1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                lp_txt1.setMargins(20, 0, 0, 0);
                LinearLayout.LayoutParams lp_tUpperTemperaturetxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                lp_tUpperTemperaturetxt.setMargins(0, 0, 0, 0);
                ly1.addView(txt1, lp_txt1);
                ly1.addView(tUpperTemperaturetxt, lp_tUpperTemperaturetxt);
                //加入小标题
                ly2.addView(txt2, lp_txt1);
                ly2.addView(tLowerTemperaturetxt, lp_tUpperTemperaturetxt);
                // An AlertDialog closes after any button press, so when validation fails the user
                // sees only the toast and has to tap the row again.
                AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting1.this);
                builder.setTitle(lanyaSetting1.this.getString(R.string.lanyaTemperatureAlarm))
                        .setView(layout)
                        .setNegativeButton(lanyaSetting1.this.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Cancel only dismisses the dialog; no field, AppData
                                        // value or frame is touched.
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setPositiveButton(lanyaSetting1.this.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The fields are overwritten before the range checks and
                                        // put back when the entry is rejected, so the 0x04 reply
                                        // handler persists the values last sent.
                                        String prevUpperLimit = tUpperLimit;
                                        String prevLowerLimit = tLowerLimit;
                                        // 获取text输入的文本
                                        String upperLimit = tUpperTemperaturetxt.getText().toString();
                                        String lowerLimit = tLowerTemperaturetxt.getText().toString();
                                        // 判断是否为空
                                        if (upperLimit.length() == 0 || upperLimit == null || lowerLimit.length() == 0 || lowerLimit == null) {
                                            // Empty input returns before the fields are
                                            // overwritten, so there is nothing to restore. The
                                            // same range hint is shown for empty, unparsable and
                                            // out-of-range input.
                                            Toast.makeText(lanyaSetting1.this,
                                                    R.string.lanyaTemperaturealarmrange1,
                                                    Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        BigDecimal tUpperLimitbig;
                                        BigDecimal tLowerLimitbig;
                                        try {
                                            // BigDecimal accepts forms such as "25", "-3.5" or
                                            // "1e1". Any text it cannot parse throws
                                            // NumberFormatException and shows the range hint.
                                            tUpperLimitbig = new BigDecimal(upperLimit);
                                            tLowerLimitbig = new BigDecimal(lowerLimit);
                                        } catch (NumberFormatException e) {
                                            Toast.makeText(lanyaSetting1.this,
                                                    R.string.lanyaTemperaturealarmrange1,
                                                    Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        // Rounds half-up to one decimal, so "25.46" and "25.45"
                                        // both become 25.5. String.valueOf then yields "25.5", and
                                        // a whole number like "30" becomes "30.0".
                                        double tUpperLimitd = tUpperLimitbig.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                        double tLowerLimitd = tLowerLimitbig.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                        tUpperLimit = String.valueOf(tUpperLimitd);
                                        tLowerLimit = String.valueOf(tLowerLimitd);
                                        // After rounding, the accepted range lies strictly between
                                        // -4.0 and 140.0. For example, 139.96 rounds to 140.0 and
                                        // is rejected, while -3.9 is accepted.
                                        if ( Double.valueOf(tLowerLimit) >= 140.0 || Double.valueOf(tUpperLimit) >= 140.0 ||Double.valueOf(tLowerLimit) <= -4.0 ||Double.valueOf(tUpperLimit) <=-4.0){
                                            Toast.makeText(lanyaSetting1.this,R.string.lanyaTemperaturealarmrange1,Toast.LENGTH_LONG).show();
                                            tUpperLimit = prevUpperLimit;
                                            tLowerLimit = prevLowerLimit;
                                        }else{
                                            // Equal limits are rejected as well as a lower limit
                                            // above the upper one; 20.0 and 20.0 would be refused.
                                            if(Double.valueOf(tLowerLimit) >= Double.valueOf(tUpperLimit)){//高温不能小于低温
                                                Toast.makeText(lanyaSetting1.this,"The \"Lower Limit\" value can't be larger than \"Upper Limit\"!",Toast.LENGTH_LONG).show();
                                                tUpperLimit = prevUpperLimit;
                                                tLowerLimit = prevLowerLimit;
                                            }else{
                                                int tUpperLimitByte;
                                                int tLowerLimitByte;
                                                // Frame: 0x7e, 0x07 (length minus three), code 0x04,
                                                // upper high byte, upper low byte, lower high byte,
                                                // lower low byte, type byte, checksum, 0x7e.
                                                byte[] cmd = new byte[10];
                                                cmd[0] = 0x7e;
                                                cmd[1] = 0x07;
                                                cmd[2] = 0x04;
                                                // Each limit is scaled by 256 and truncated. The
                                                // quotient by 256 becomes the high byte and the
                                                // remainder the low byte, so 25.5 gives 6528, then
                                                // 0x19 and 0x80 (whole degrees, then the fraction in
                                                // 1/256 steps). Java division truncates toward zero,
                                                // so -3.5 gives -896, then -3 (0xFD) and -128
                                                // (0x80).
                                                tUpperLimitByte = (int) (Double.valueOf(tUpperLimit) * 256);
                                                tLowerLimitByte = (int) (Double.valueOf(tLowerLimit) * 256);
                                                cmd[3] = (byte) (tUpperLimitByte / 256);
                                                cmd[4] = (byte) (tUpperLimitByte % 256);
                                                cmd[5] = (byte) (tLowerLimitByte / 256);
                                                cmd[6] = (byte) (tLowerLimitByte % 256);
                                                // A type byte of 0x00 marks temperature; the
                                                // humidity dialog puts 0x01 in the same place.
                                                cmd[7] = 0x00;
                                                // cmd[8] stays 0 until checkSumGet. For limits 25.5
                                                // and 10.0 it becomes 0x07 + 0x04 + 0x19 + 0x80 +
                                                // 0x0a + 0x00 + 0x00 = 0xAE.
                                                cmd[9] = 0x7e;
                                                lanyaSetting1.this.checkSumGet(cmd);
                                                // Set before the broadcast so the shared 0x04 reply
                                                // handler stores the temperature pair and reports
                                                // LimitType 0.
                                                lanyaSetting1.this.isHumidityLimit = false;
                                                // Sent to BLEService for the address kept in
                                                // AppData. The answer comes back as
                                                // BLE_ACTION_RECEIVE with code 0x04.
                                                Intent intent = new Intent();
                                                intent.setAction(BLEService.BLE_ACTION_NAME);
                                                intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
                                                intent.putExtra("Address", AppData.GetInstance(lanyaSetting1.this).getBluetoothaddress());
                                                intent.putExtra("Data", cmd);
                                                lanyaSetting1.this.sendBroadcast(intent);

                                            }
                                        }

                                    }
                                });
                builder.create();
                builder.show();
            }
        });
        // 湿度警告
        rl_lanyaHumidityAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 设置layout，包括一个editview
                LinearLayout layout = new LinearLayout(lanyaSetting1.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout ly1 = new LinearLayout(lanyaSetting1.this);
                // 把厚度加上去
                LinearLayout.LayoutParams lp_ly1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                lp_ly1.setMargins(0, 5, 0, 0);
                LinearLayout ly2 = new LinearLayout(lanyaSetting1.this);
                // 把厚度加上去
                LinearLayout.LayoutParams lp_ly2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                lp_ly2.setMargins(0, 5, 0, 0);
                // 加入两横线
                layout.addView(ly1, lp_ly1);
                layout.addView(ly2, lp_ly2);
                // 加入小标题
                TextView txt1 = new TextView(lanyaSetting1.this);
                txt1.setText(R.string.lanyaHumidityUpperLimit);
                TextView txt2 = new TextView(lanyaSetting1.this);
                txt2.setText(R.string.lanyaHumidityLowerLimit);
                // 创建控件
                final EditText hUpperTemperaturetxt = new EditText(lanyaSetting1.this);
                // 设置储存区值
                hUpperTemperaturetxt.setText(AppData.GetInstance(lanyaSetting1.this).gethUpperLimit());
                final EditText hLowerTemperaturetxt = new EditText(lanyaSetting1.this);
                hLowerTemperaturetxt.setText(AppData.GetInstance(lanyaSetting1.this).gethLowerLimit());
                // Same input type as the temperature fields, so both dialogs accept the same kinds
                // of text.
                hUpperTemperaturetxt.setInputType(0x00002002);
                hLowerTemperaturetxt.setInputType(0x00002002);
                LinearLayout.LayoutParams lp_txt1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                lp_txt1.setMargins(20, 0, 0, 0);
                LinearLayout.LayoutParams lp_tUpperTemperaturetxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                lp_tUpperTemperaturetxt.setMargins(0, 0, 0, 0);
                ly1.addView(txt1, lp_txt1);
                ly1.addView(hUpperTemperaturetxt, lp_tUpperTemperaturetxt);
                ly2.addView(txt2, lp_txt1);
                ly2.addView(hLowerTemperaturetxt, lp_tUpperTemperaturetxt);
                // Same dialog as for temperature, but with a 0 to 100 range, tenths encoding, and
                // type byte 0x01.
                AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting1.this);
                builder.setTitle(lanyaSetting1.this.getString(R.string.lanyaHumidityAlarm)).setView(layout)
                        .setNegativeButton(lanyaSetting1.this.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }
                        ).setPositiveButton(lanyaSetting1.this.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        int hUpperLimitByte;
                                        int hLowerLimitByte;
                                        // Saved so that a rejected entry leaves hUpperLimit and
                                        // hLowerLimit as they were for the 0x04 reply handler.
                                        String prevUpperLimit = hUpperLimit;
                                        String prevLowerLimit = hLowerLimit;
                                        // 获取text输入的文本
                                        String upperLimit = hUpperTemperaturetxt.getText().toString();
                                        String lowerLimit = hLowerTemperaturetxt.getText().toString();
                                        // 判断是否为空
                                        if (upperLimit.length() == 0 || upperLimit == null || lowerLimit.length() == 0 || lowerLimit == null) {
                                            // Humidity has its own range hint string, used for
                                            // empty, unparsable and out-of-range input alike.
                                            Toast.makeText(lanyaSetting1.this,R.string.lanyaHumidityalarmrange,Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        BigDecimal tUpperLimitbig;
                                        BigDecimal tLowerLimitbig;
                                        try {
                                            tUpperLimitbig = new BigDecimal(upperLimit);
                                            tLowerLimitbig = new BigDecimal(lowerLimit);
                                        } catch (NumberFormatException e) {
                                            Toast.makeText(lanyaSetting1.this,R.string.lanyaHumidityalarmrange,Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        // Uses the same half-up rounding to one decimal as
                                        // temperature, so "55.55" becomes 55.6.
                                        double tUpperLimitd = tUpperLimitbig.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                        double tLowerLimitd = tLowerLimitbig.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                        hUpperLimit = String.valueOf(tUpperLimitd);
                                        hLowerLimit = String.valueOf(tLowerLimitd);
                                        // Unlike the temperature bounds, these are inclusive: 0.0
                                        // and 100.0 are accepted, and only values outside them are
                                        // rejected.
                                        if (Double.valueOf(hUpperLimit) > 100.0 || Double.valueOf(hLowerLimit) > 100.0 || Double.valueOf(hUpperLimit) < 0.0 || Double.valueOf(hLowerLimit) < 0.0){
                                            Toast.makeText(lanyaSetting1.this,R.string.lanyaHumidityalarmrange,Toast.LENGTH_LONG).show();
                                            hUpperLimit = prevUpperLimit;
                                            hLowerLimit = prevLowerLimit;
                                        }else{
                                            // Equal limits are rejected too; 50.0 and 50.0 would
                                            // be refused.
                                            if(Double.valueOf(hLowerLimit) >= Double.valueOf(hUpperLimit)){//高湿不能小于低湿
                                                Toast.makeText(lanyaSetting1.this,"The \"Lower Limit\" value can't be larger than \"Upper Limit\"!",Toast.LENGTH_LONG).show();
                                                hUpperLimit = prevUpperLimit;
                                                hLowerLimit = prevLowerLimit;
                                            }else{
                                                byte[] cmd = new byte[10];
                                                cmd[0] = 0x7e;
                                                cmd[1] = 0x07;
                                                cmd[2] = 0x04;
                                                // Tenths as an integer, split into a big-endian
                                                // pair: 65.5 gives 655, then 0x02 and 0x8F.
                                                hUpperLimitByte = (int) (Double.valueOf(hUpperLimit) * 10 );
                                                hLowerLimitByte = (int) (Double.valueOf(hLowerLimit) * 10 );
                                                cmd[3] = (byte) (hUpperLimitByte / 256);
                                                //4  高湿限值低字节，数值乘以10  17.2==>172(0x00ac)
                                                cmd[4] = (byte) (hUpperLimitByte % 256);
                                                //5  低湿限值高字节
                                                cmd[5] = (byte) (hLowerLimitByte / 256);
                                                //6  低湿限值低字节
                                                cmd[6] = (byte) (hLowerLimitByte % 256);
                                                //7  00代表是温度，01代表是湿度
                                                cmd[7] = 0x01;
                                                //9  0x7e   结束符
                                                cmd[9] = 0x7e;
                                                // For 65.5 and 40.0 (400 gives 0x01, 0x90), the
                                                // checksum is 0x07 + 0x04 + 0x02 + 0x8F + 0x01 +
                                                // 0x90 + 0x01 = 0x12E, stored as 0x2E.
                                                lanyaSetting1.this.checkSumGet(cmd);
                                                Intent intent = new Intent();
                                                // Set before the broadcast so the 0x04 reply is
                                                // stored as humidity and reported with LimitType 1.
                                                lanyaSetting1.this.isHumidityLimit = true;
                                                intent.setAction(BLEService.BLE_ACTION_NAME);
                                                intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
                                                intent.putExtra("Address", AppData.GetInstance(lanyaSetting1.this).getBluetoothaddress());
                                                intent.putExtra("Data", cmd);
                                                lanyaSetting1.this.sendBroadcast(intent);
                                            }
                                        }
                                    }
                                });
                builder.create();
                builder.show();
            }
        });
        // 光警告
        rl_lanyaLightsensoralarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout layout = new LinearLayout(lanyaSetting1.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                // 加入小标题
                String[] listData = new String[]{ lanyaSetting1.this.getResources()
                        .getString(R.string.HIGH),
                        lanyaSetting1.this.getResources().getString(R.string.MEDIUM),
                        lanyaSetting1.this.getResources().getString(R.string.LOW)
                };
                // Items are listed in the order HIGH, MEDIUM, LOW. The confirm handler maps
                // position, not text, to bytes, so reordering listData changes what is sent.
                ArrayAdapter adapter = new ArrayAdapter(lanyaSetting1.this,R.layout.spinner_item, listData);
                final Spinner spinner = new Spinner(lanyaSetting1.this);
                spinner.setAdapter(adapter);
                layout.addView(spinner);

                // A stored value between the three presets still maps to a level, so 100
                // preselects MEDIUM and 300 preselects LOW.
                if (LIGHT <= 40){
                    spinner.setSelection(0);
                }else if(LIGHT > 200){
                    spinner.setSelection(2);
                }else{
                    spinner.setSelection(1);
                }




                AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting1.this);
                builder.setTitle(lanyaSetting1.this.getString(R.string.lanyaLightsensoralarm)).setView(layout)
                        .setNegativeButton(lanyaSetting1.this.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }
                        ).setPositiveButton(lanyaSetting1.this.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Frame: 0x7e, 0x06 (length minus three), code 0x11, 0x01,
                                        // 0x01, threshold high byte, threshold low byte, checksum,
                                        // 0x7e.
                                        byte[] cmd = new byte[9];
                                        cmd[0] = 0x7e;
                                        cmd[1] = 0x06;
                                        cmd[2] = 0x11;
                                        cmd[3] = 0x01;
                                        cmd[4] = 0x01;
                                        int itemSelectId = spinner.getSelectedItemPosition();
                                        // Thresholds are written big-endian: 40 is 0x0028, 200 is
                                        // 0x00C8 and 500 is 0x01F4. LIGHT changes now, before any
                                        // reply. If no item is selected, the threshold bytes stay
                                        // 0 and LIGHT is unchanged.
                                        switch (itemSelectId) {
                                            case 0:
                                                cmd[5] = 0x00;
                                                cmd[6] = 0x28;
                                                LIGHT = 40;
                                                break;
                                            case 1:
                                                cmd[5] = 0x00;
                                                cmd[6] = (byte) 0xc8;
                                                LIGHT = 200;
                                                break;
                                            case 2:
                                                cmd[5] = 0x01;
                                                cmd[6] = (byte) 0xf4;
                                                LIGHT = 500;
                                                break;
                                            default:
                                                break;
                                        }
                                        // For HIGH, checkSumGet writes 0x06 + 0x11 + 0x01 + 0x01 +
                                        // 0x00 + 0x28 = 0x41 into cmd[7].
                                        cmd[8] = 0x7e;
                                        lanyaSetting1.this.checkSumGet(cmd);
                                        Intent intent = new Intent();
                                        intent.setAction(BLEService.BLE_ACTION_NAME);
                                        intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
                                        intent.putExtra("Address", AppData.GetInstance(lanyaSetting1.this).getBluetoothaddress());
                                        intent.putExtra("Data", cmd);
                                        lanyaSetting1.this.sendBroadcast(intent);
                                    }
                                });
                builder.create();
                builder.show();
            }
        });
        // 倾斜警告
        rl_lanyaTiltAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The device takes tilt and vibration in one 0x12 frame, so this dialog resends
                // the current vibration level together with the chosen tilt sensitivity.
                LinearLayout layout = new LinearLayout(lanyaSetting1.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                // 加入小标题
                String[] listData = new String[]{ lanyaSetting1.this.getResources()
                        .getString(R.string.Sensitive),
                        lanyaSetting1.this.getResources().getString(R.string.Normal)
                };
                // Position 0 is Sensitive and position 1 is Normal. The confirm handler relies on
                // this order.
                ArrayAdapter adapter = new ArrayAdapter(lanyaSetting1.this,R.layout.spinner_item, listData);
                final Spinner spinner = new Spinner(lanyaSetting1.this);
                spinner.setAdapter(adapter);
                layout.addView(spinner);
                int itemSelectId = spinner.getSelectedItemPosition();
                // Only "000A" preselects Normal; any other value, including "0001", shows
                // Sensitive.
                if (lanyaTilt.equals("000A")){
                    spinner.setSelection(1);
                }else{
                    spinner.setSelection(0);
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting1.this);
                builder.setTitle(lanyaSetting1.this.getString(R.string.lanyaTiltAlarm)).setView(layout)
                        .setNegativeButton(lanyaSetting1.this.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }
                        ).setPositiveButton(lanyaSetting1.this.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Frame: 0x7e, 0x07 (length minus three), code 0x12, 0x01,
                                        // vibration pair at indexes 4 and 5, tilt pair at 6 and 7,
                                        // checksum, 0x7e. The zeros written to indexes 4 and 5 are
                                        // always replaced below.
                                        byte[] cmd = new byte[10];
                                        cmd[0] = 0x7e;
                                        cmd[1] = 0x07;
                                        cmd[2] = 0x12;
                                        cmd[3] = 0x01;
                                        cmd[4] = 0x00;
                                        cmd[5] = 0x00;

                                        // The vibration bytes are the two hex pairs of the string,
                                        // so "02C8" becomes 0x02, 0xC8. A value matching none of
                                        // the first three is sent as 0x03, 0xFA. The field is the
                                        // one the vibration dialog sets on confirm.
                                        if (lanyaVibration.equals("010A")){
                                            cmd[4] = 0x01;
                                            cmd[5] = 0x0a;
                                        }else if(lanyaVibration.equals("0164")){
                                            cmd[4] = 0x01;
                                            cmd[5] = 0x64;
                                        }else if (lanyaVibration.equals("02C8")){
                                            cmd[4] = 0x02;
                                            cmd[5] = (byte) 0xc8;
                                        }else{
                                            cmd[4] = 0x03;
                                            cmd[5] = (byte) 0xfa;
                                        }


                                        int itemSelectId = spinner.getSelectedItemPosition();
                                        // Sensitive sends 0x0001 and Normal sends 0x000A.
                                        // lanyaTilt is set to the matching string now and reaches
                                        // AppData only with the 0x12 reply.
                                        switch (itemSelectId) {
                                            case 0:
                                                cmd[6] = 0x00;
                                                cmd[7] = 0x01;
                                                lanyaTilt = "0001";
                                                break;
                                            case 1:
                                                cmd[6] = 0x00;
                                                cmd[7] = 0x0a;
                                                lanyaTilt = "000A";
                                                break;
                                            default:
                                                break;
                                        }
                                        // With vibration "0164" and Sensitive, the checksum is
                                        // 0x07 + 0x12 + 0x01 + 0x01 + 0x64 + 0x00 + 0x01 = 0x80.
                                        cmd[9] = 0x7e;
                                        lanyaSetting1.this.checkSumGet(cmd);
                                        Intent intent = new Intent();
                                        intent.setAction(BLEService.BLE_ACTION_NAME);
                                        intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
                                        intent.putExtra("Address", AppData.GetInstance(lanyaSetting1.this).getBluetoothaddress());
                                        intent.putExtra("Data", cmd);
                                        lanyaSetting1.this.sendBroadcast(intent);
                                    }
                                });
                builder.create();
                builder.show();
            }
        });
        // 加速度
        rl_lanyaVibrationAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the tilt dialog: the chosen vibration level goes into bytes 4 and 5,
                // and the current tilt setting is resent in bytes 6 and 7.
                LinearLayout layout = new LinearLayout(lanyaSetting1.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                // 加入小标题
                String[] listData = new String[]{ lanyaSetting1.this.getResources()
                        .getString(R.string.Sensitive),
                        lanyaSetting1.this.getResources().getString(R.string.Normal),
                        lanyaSetting1.this.getResources().getString(R.string.Moderate),
                        lanyaSetting1.this.getResources().getString(R.string.Severe)
                };
                // Items run from Sensitive to Severe. Position 0 to 3 maps to the four byte pairs
                // in the confirm handler.
                ArrayAdapter adapter = new ArrayAdapter(lanyaSetting1.this,R.layout.spinner_item, listData);
                final Spinner spinner = new Spinner(lanyaSetting1.this);
                spinner.setAdapter(adapter);
                layout.addView(spinner);
                int itemSelectId = spinner.getSelectedItemPosition();
                // Reloaded from AppData, so a level confirmed earlier but never acknowledged is
                // replaced by the stored one before preselection. Any unrecognised value
                // preselects the fourth item.
                lanyaVibration =AppData.GetInstance(lanyaSetting1.this).getVIB();
                if (lanyaVibration.equals("010A")){
                    spinner.setSelection(0);
                }else if(lanyaVibration.equals("0164")){
                    spinner.setSelection(1);
                }else if (lanyaVibration.equals("02C8")){
                    spinner.setSelection(2);
                }else{
                    spinner.setSelection(3);
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting1.this);
                builder.setTitle(lanyaSetting1.this.getString(R.string.lanyaVibrationAlarm)).setView(layout)
                        .setNegativeButton(lanyaSetting1.this.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }
                        ).setPositiveButton(lanyaSetting1.this.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        byte[] cmd = new byte[10];
                                        cmd[0] = 0x7e;
                                        cmd[1] = 0x07;
                                        cmd[2] = 0x12;
                                        cmd[3] = 0x01;


                                        // Each level's string is the hex form of the two bytes
                                        // sent, so Moderate gives 0x02, 0xC8 and "02C8". The tilt
                                        // dialog and the next preselection map it back from that
                                        // string.
                                        int itemSelectId = spinner.getSelectedItemPosition();
                                        switch (itemSelectId) {
                                            case 0:
                                                cmd[4] = 0x01;
                                                cmd[5] = 0x0a;
                                                lanyaVibration = "010A";
                                                break;
                                            case 1:
                                                cmd[4] = 0x01;
                                                cmd[5] = 0x64;
                                                lanyaVibration = "0164";
                                                break;
                                            case 2:
                                                cmd[4] = 0x02;
                                                cmd[5] = (byte) 0xc8;
                                                lanyaVibration = "02C8";
                                                break;
                                            case 3:
                                                cmd[4] = 0x03;
                                                cmd[5] = (byte) 0xfa;
                                                lanyaVibration = "03FA";
                                                break;
                                            default:
                                                break;
                                        }
                                        // The tilt bytes come from lanyaTilt: "000A" sends 0x000A
                                        // and anything else sends 0x0001, the same split the tilt
                                        // dialog uses for its preselection.
                                        if(lanyaTilt.equals("000A")){
                                            cmd[6] = 0x00;
                                            cmd[7] = 0x0a;
                                        }else
                                        {

                                            cmd[6] = 0x00;
                                            cmd[7] = 0x01;
                                        }


                                        // For Severe with tilt "000A", cmd[8] becomes 0x07 + 0x12
                                        // + 0x01 + 0x03 + 0xFA + 0x00 + 0x0A = 0x121, stored as
                                        // 0x21.
                                        cmd[9] = 0x7e;
                                        lanyaSetting1.this.checkSumGet(cmd);
                                        Intent intent = new Intent();
                                        intent.setAction(BLEService.BLE_ACTION_NAME);
                                        intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
                                        intent.putExtra("Address", AppData.GetInstance(lanyaSetting1.this).getBluetoothaddress());
                                        intent.putExtra("Data", cmd);
                                        lanyaSetting1.this.sendBroadcast(intent);
                                    }
                                });
                builder.create();
                builder.show();
            }
        });
        // Registration comes last in onCreate. Every frame is sent from a listener, and no
        // listener can run before onCreate returns, so no reply arrives before the receiver is in
        // place.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.BLE_ACTION_NAME);
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps are not delivered to it while broadcasts sent within the app still are. Older
        // versions use the two-argument call, which has no export flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.messageReceiver,intentFilter);
        }
    }

    /**
     * Unregisters the receiver registered in onCreate. Together the two calls keep it active for
     * exactly the lifetime of the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageReceiver);
    }

    /**
     * Posts acknowledged limits to the server; it is called only from the 0x04 reply handler, with
     * limitType 0 for temperature and 1 for humidity. The parameters shadow the temperature
     * fields, so inside this method tUpperLimit means whichever pair was passed.
     */
    private void UpDeviceLimit(int limitType, String tUpperLimit, String tLowerLimit) {
        WebService service = new WebService(this,1,true,"UpdateSensorDeviceLimit",true);
        HashMap<String,Object> paramters = new HashMap<>();
        // DeviceID is the selected device, and SensorMac is the configured Bluetooth address that
        // every frame in this class is broadcast to.
        paramters.put("DeviceID",AppData.GetInstance(this).getSelectedDevice());
        paramters.put("SensorMac",AppData.GetInstance(this).getBluetoothaddress());
        // Limits go as the one-decimal strings produced by the dialogs, such as "25.5" or "65.5".
        paramters.put("LimitType",limitType);
        paramters.put("UpperLimit",tUpperLimit);
        paramters.put("LowerLimit",tLowerLimit);
        // The reply is delivered to onWebServiceReceive of this activity.
        service.addWebServiceListener(this);
        service.SyncGet(paramters);
    }

    // 把第1位到倒数第3位累加到倒数第2位（校验和）
    public void checkSumGet(byte[] data) {
        // Adds bytes 1 to length-3 onto the byte at length-2, leaving out both 0x7e markers.
        // Because it adds rather than assigns, the caller must leave that byte at 0. For 7e 05 0d
        // 01 00 1f 00 7e it writes 0x32. Arrays shorter than four bytes are left unchanged because
        // the loop never runs.
        int end = data.length-2;
        // The compound assignment narrows back to byte, so the sum wraps modulo 256: 0xFA + 0x12
        // leaves 0x0C rather than overflowing.
        for (int i= 1; i < data.length-2; i++){
            data[end] += data[i];
        }
    }

    /**
     * Receives server replies for requests that registered this activity as listener. Only id 1
     * gives user feedback, based on the integer "state". Malformed JSON or a missing "state" is
     * only logged, with no toast.
     */
    @Override
    public void onWebServiceReceive(String webServiceName, int id, String response) {
        if (id == 0){
            try {
                JSONObject json = new JSONObject(response);
                json.getInt("state");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(id == 1){
            try {
                JSONObject json = new JSONObject(response);
                int state = json.getInt("state");
                // A state of 1 means the server accepted the limits; any other number shows the
                // data error toast.
                if (state == 1){
                    Toast.makeText(this, R.string.commandsendsuccess, 3000).show();
                }else{
                    Toast.makeText(this, R.string.getdataerror, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
