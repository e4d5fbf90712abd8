/*
 * Shows one Bluetooth sensor: its name, MAC, read and write intervals and alarm limits read from
 * AppData, plus a temperature (and, if present, humidity) line chart of readings fetched from the
 * GetSensorDevicesData web call for a chosen date range. onCreate fills the views, wires the
 * buttons and date pickers, registers messageReceiver and makes the first history request.
 * onWebServiceReceive turns the returned arr rows into chart points and keeps the rows in list and
 * timeS, which the axis formatter and the marker view read by x index. Connecting, unlocking and
 * disconnecting work by broadcasting BLE_ACTION_NAME intents with an Action extra, and replies on
 * that same action come back to messageReceiver, which opens lanyaSetting on success. One shared
 * progress dialog covers connect, unlock and refresh, and is closed by a reply, by the 500 ms post
 * in loadData, or by a 15 second timeout.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.MProgressDialog;
import com.fw.gps.model.BDevice;
import com.fw.gps.model.LanyaHistory;
import com.fw.gps.otj.R;
import com.fw.gps.otj.service.BLEService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.MPPointF;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the WebService listener so getDetails can register this activity, and every reply,
 * whatever its method or id, arrives in onWebServiceReceive.
 */
public class LanyaDeviceInfo extends BActivity implements
        WebService.WebServiceListener {

    /**
     * Settings overlay toggled by btn_setting; ISMORE true means it is hidden, and every path that
     * hides it also sets ISMORE back to true so the next toggle opens it.
     */
    private RelativeLayout rl_More;

    private MediaPlayer mMediaPlayer = new MediaPlayer();

    private LayoutInflater mInflater;

    private ImageView iv_icon;
    private int icon;

    private String address;
    private String sensorMac;
    private String sensorKey;
    private String sensorName;
    private String createTime;

    /**
     * The same arr array that fills list, kept as JSON so MyMarkerView can fetch a row by the
     * touched entry's x index; it stays null until the first reply with state 1.
     */
    private JSONArray timeS;
    private Date Time;
    private Date dtAlarm;
    /**
     * Last axis label returned by MyValueFormatter; it is reset at index 0 so a date that repeats
     * along the axis is printed only once per drawing pass.
     */
    private String FormattedTime;

    private Date endTime;
    private String enddate0;

    /**
     * Start of the history range: seven days back at creation, replaced by the start date picker,
     * and the base from which btn_sech computes the 30-day limit.
     */
    private Calendar startCalendar;
    /**
     * Start date as yyyy-MM-dd; getDetails sends it as StartDates and btn_sech parses it again for
     * the range checks.
     */
    private String startdate0;

    private Calendar endCalendar;
    private Calendar start0Calendar;
    /**
     * Day-only format shared by the date labels, the request parameters and the range checks;
     * parsing its own output drops the time of day, so the checks compare whole dates.
     */
    SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");

    private String ReadInterval;
    private String WrittenInterval;

    private String tUpperLimit;
    private String tLowerLimit;
    private String hUpperLimit;
    private String hLowerLimit;

    private String sensorType;

    private String rssi;
    private String temperature;
    private String humidity;
    private Array SensorDevicesData;

    private Boolean ISMORE = true;
    /**
     * Rows of the last successful reply in arr order; row i is drawn at chart x value i, which is
     * how the axis labels find their times.
     */
    private List<JSONObject> list;
    private double lon;//longitude
    private double lat;//latitude

    /**
     * Starts true and is cleared only when a connection succeeds and lanyaSetting opens; while it
     * is still true, each 15 second progress timeout shows the "No Bluetooth device detected"
     * toast.
     */
    boolean LanyaDevice = true;

    LanyaHistory THT;

    byte[] bytes;

    //传感器
    private TextView tv_lanyaDeviceName, tv_lanyaDeviceModel, tv_lanyaMAC, tv_contact, tv_driver_name, tv_lanyaReadInterval,
            tv_lanyaWrittenInterval, tv_lanyaTemperatureUpperLimit, tv_lanyaTemperatureLowerLimit, tv_lanyaHumidityUpperLimit, tv_title,
            tv_lanyaHumidityLowerLimit, tv_hisrory_start, tv_hisrory_end;

    /**
     * Receives every BLE_ACTION_NAME broadcast, including the ones this activity sends itself, and
     * branches on the Action extra. Each case looks the Address extra up in
     * BLEService.BLEDeviceList, and an address not found there makes that case do nothing.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate holds only BLE_ACTION_NAME, so this check passes
            // for every intent delivered here.
            if (intent.getAction().equals(BLEService.BLE_ACTION_NAME)) {

                switch (intent.getIntExtra("Action", 0)) {
                    // BLE_ACTION_CONNECT_NEEDPASSWORD opens a prompt for the unlock code. It does
                    // nothing if the address is not in BLEService's device list.
                    case BLEService.BLE_ACTION_CONNECT_NEEDPASSWORD:
                        // This local hides the address field; the later cases assign to this same
                        // local (and reuse device), because all cases share the switch block's
                        // scope.
                        String address = intent.getStringExtra("Address");
                        // Declared final so the two button listeners below can capture it and use
                        // its address.
                        final BDevice bDevice = BLEService.BLEDeviceList
                                .get(address);
                        if (null == bDevice) {
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                LanyaDeviceInfo.this);
                        builder.setTitle(R.string.notice);
                        LinearLayout linearLayout = new LinearLayout(
                                LanyaDeviceInfo.this);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.setPadding(40, 20, 40, 20);

                        TextView content = new TextView(LanyaDeviceInfo.this);
                        content.setText(R.string.ble_unlock_message);
                        linearLayout.addView(content);

                        final EditText passwordInput = new EditText(
                                LanyaDeviceInfo.this);
                        passwordInput.setHint(R.string.password);
                        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                        linearLayout.addView(passwordInput);

                        builder.setView(linearLayout);
                        // Cancelling sends BLE_ACTION_DISCONNECT for this device instead of an unlock
                        // code.
                        builder.setNegativeButton(
                                getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(BLEService.BLE_ACTION_NAME);
                                        intent.putExtra("Action", BLEService.BLE_ACTION_DISCONNECT);
                                        intent.putExtra("Address",
                                                bDevice.address);
                                        sendBroadcast(intent);
                                        dialog.dismiss();
                                    }
                                });
                        builder.setPositiveButton(R.string.ble_unlock,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The flag is looked up reflectively one class above the
                                        // dialog's own class; if that lookup or the set fails, the
                                        // catch below only logs it, and no code is sent.
                                        try {
                                            // keep the dialog open while the input is checked
                                            Field field = dialog.getClass().getSuperclass()
                                                    .getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            field.set(dialog, false);
                                            String strPassword = passwordInput.getText().toString()
                                                    .trim();
                                            // Empty or blank input returns here with the flag
                                            // still false, so per the comment above the prompt
                                            // stays up for another try and nothing is broadcast.
                                            if (strPassword.length() == 0) {
                                                return;
                                            }
                                            // Setting the flag back to true lets the button click
                                            // close the dialog as usual. The code is then sent on
                                            // as a BLE_ACTION_CONNECT_SENDPASSWORD broadcast.
                                            field.set(dialog, true);
                                            Intent intent = new Intent();
                                            // The trimmed code is also saved into AppData before
                                            // the broadcast, and the same trimmed text goes out as
                                            // the LockCode extra.
                                            AppData.GetInstance(LanyaDeviceInfo.this).setMiCODUS(passwordInput
                                                    .getText().toString()
                                                    .trim());
                                            intent.setAction(BLEService.BLE_ACTION_NAME);
                                            intent.putExtra("Action", BLEService.BLE_ACTION_CONNECT_SENDPASSWORD);
                                            // This progress dialog is meant to be closed by a
                                            // later CONNECT_SUCCESS or CONNECT_FAILED reply;
                                            // failing that, the 15 second timeout from
                                            // startProgressDialog closes it.
                                            startProgressDialog(getResources().getString(R.string.load));
                                            intent.putExtra(
                                                    "Address",
                                                    bDevice.address);
                                            intent.putExtra(
                                                    "LockCode",
                                                    passwordInput
                                                            .getText()
                                                            .toString()
                                                            .trim());
                                            sendBroadcast(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        // Not cancelable, so the back key and outside taps do not close it, and
                        // the key listener also consumes the search key; only the two buttons end
                        // the prompt.
                        final AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                 KeyEvent event) {
                                if(keyCode == KeyEvent.KEYCODE_SEARCH){
                                    return true;
                                }else{
                                    return false; //默认返回 false
                                }
                            }
                        });
                        dialog.show();

                        break;
                    // BLE_ACTION_CONNECT_SENDPASSWORD is also what the unlock button broadcasts, so
                    // this receiver picks up its own request. It records the entered code on the
                    // device and then asks GATT to read the unlock characteristic.
                    case BLEService.BLE_ACTION_CONNECT_SENDPASSWORD:
                        // Reached both from BLEService and from this activity's own unlock
                        // broadcast, because both use the same action name.
                        address = intent.getStringExtra("Address");
                        BDevice device = BLEService.BLEDeviceList
                                .get(address);
                        if (null != device) {

                            // The entered code is stored on the device before the characteristic
                            // read, so it is already in place when the read completes.
                            device.LockCode = intent.getStringExtra("LockCode");

                            // Requires device.Gatt to be set and to offer EDDYSTONE_SERVICE_UUID
                            // with UNLOCK_UUID; the read only starts here, and its result is
                            // handled outside this receiver.
                            BluetoothGattCharacteristic gattCharacteristic2 = device.Gatt
                                    .getService(BLEService.EDDYSTONE_SERVICE_UUID)
                                    .getCharacteristic(BLEService.UNLOCK_UUID);

                            device.Gatt.readCharacteristic(gattCharacteristic2);

                        }

                        break;
                    // For a known device, shows the disconnected toast and closes the progress
                    // dialog opened by the connect or unlock step.
                    case BLEService.BLE_ACTION_CONNECT_FAILED:
                        address = intent.getStringExtra("Address");
                        device = BLEService.BLEDeviceList.get(address);

                        if (null != device) {
                            Toast.makeText(LanyaDeviceInfo.this,
                                    LanyaDeviceInfo.this.getResources().getString(R.string.blu_disconnected),
                                    Toast.LENGTH_LONG).show();
                            stopProgressDialog();
                        }
                        break;
                    // Closes this screen only when the disconnected device is the one stored in
                    // AppData, so disconnects of other devices leave it open.
                    case BLEService.BLE_ACTION_DISCONNECTED:
                        address = intent.getStringExtra("Address");
                        device = BLEService.BLEDeviceList.get(address);
                        if (null != device && address.equals(
                                AppData.GetInstance(LanyaDeviceInfo.this).getBluetoothaddress())) {
                            finish();
                        }
                        break;
                    // BLE_ACTION_CONNECT_SUCCESS means the device connected. The received intent is
                    // reused, so lanyaSetting opens with the same Action and Address extras.
                    case BLEService.BLE_ACTION_CONNECT_SUCCESS:

                        address = intent.getStringExtra("Address");
                        device = BLEService.BLEDeviceList.get(address);
                        if (null != device) {
                            if (null != device) {
                                stopProgressDialog();
                            }
                            // Stores the connected address as the current one; the back handlers
                            // and later connect requests read it from AppData.
                            AppData.GetInstance(LanyaDeviceInfo.this).setBluetoothaddress(device.address);
                            Toast.makeText(
                                    LanyaDeviceInfo.this,
                                    LanyaDeviceInfo.this.getResources().getString(R.string.blu_connected),
                                    Toast.LENGTH_LONG).show();
                            // Hides the overlay and resets ISMORE together, so after returning
                            // from lanyaSetting the next btn_setting tap opens it again.
                            ISMORE = true;
                            rl_More.setVisibility(View.GONE);
                            intent.setClass(LanyaDeviceInfo.this,
                                    lanyaSetting.class);
                            // Clearing this flag before leaving keeps the pending 15 second
                            // timeout from showing its no-device toast.
                            LanyaDeviceInfo.this.LanyaDevice = false;
                            startActivity(intent);

                        }

                        break;

                }

            }
        }

    };

    /**
     * Order matters here: views are found before loadData writes to them, list and both date
     * strings exist before the first getDetails, and lineChart is assigned and styled before that
     * final request so the reply handler finds the formatter and marker in place.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lanyadeviceinfo);
        // Created before any request, so MyValueFormatter and the reply handler never read a null
        // list.
        list = new LinkedList<JSONObject>();

        // Address kept in AppData by earlier screens; toUpperCase below needs it to be non-null.
        sensorMac = AppData.GetInstance(this).getBluetoothaddress();
        sensorKey = AppData.GetInstance(this).getsensorKey();
        sensorName = AppData.GetInstance(this).getsensorName();
        createTime = AppData.GetInstance(this).getcreateTime();


        tv_title = findViewById(R.id.tv_title);

        tv_lanyaDeviceName = findViewById(R.id.tv_lanyaDeviceName);
        tv_lanyaDeviceModel = findViewById(R.id.tv_lanyaDeviceModel);
        tv_lanyaMAC = findViewById(R.id.tv_lanyaMAC);
        tv_lanyaReadInterval = findViewById(R.id.tv_lanyaReadInterval);
        tv_lanyaHumidityLowerLimit = findViewById(R.id.tv_lanyaHumidityLowerLimit);
        tv_lanyaWrittenInterval = findViewById(R.id.tv_lanyaWrittenInterval);
        tv_lanyaTemperatureUpperLimit = findViewById(R.id.tv_lanyaTemperatureUpperLimit);
        tv_lanyaTemperatureLowerLimit = findViewById(R.id.tv_lanyaTemperatureLowerLimit);
        tv_lanyaHumidityUpperLimit = findViewById(R.id.tv_lanyaHumidityUpperLimit);
        tv_hisrory_start = findViewById(R.id.tv_hisrory_start);
        tv_hisrory_end = findViewById(R.id.tv_hisrory_end);

        rl_More = findViewById(R.id.rl_More);

        // The end of the range defaults to today; endTime and enddate0 are taken from this
        // calendar.
        endCalendar = Calendar.getInstance();
        endTime = endCalendar.getTime();
        enddate0 = sdfdate.format(endTime);
        tv_hisrory_end.setText(enddate0);

        // A fresh calendar for today, so the end date picker opens on the current date.
        endCalendar = Calendar.getInstance();
        startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.DAY_OF_YEAR, -7);//起始日期为七天前
        Time = startCalendar.getTime();
        startdate0 = sdfdate.format(Time);

        tv_hisrory_start.setText(startdate0);

        // Fills intervals, limits and model from AppData; its 500 ms post also closes any open
        // progress dialog.
        loadData();

        tv_title.setText(sensorName);

        tv_lanyaDeviceName.setText(sensorName);
        tv_lanyaMAC.setText(sensorMac.toUpperCase());

        lineChart = (LineChart) findViewById(R.id.lineChart);

        tv_hisrory_start.setOnClickListener(new
                                                    View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // The picker opens on the current start date;
                                                            // choosing a date only updates startdate0 and the
                                                            // label, and the chart changes only when btn_sech is
                                                            // pressed.
                                                            new DatePickerDialog(LanyaDeviceInfo.this,
                                                                    new DatePickerDialog.OnDateSetListener() {

                                                                        @Override
                                                                        public void onDateSet(DatePicker dView, int year, int monthOfYear, int dayOfMonth) {
                                                                            // The new calendar keeps the current time of day and
                                                                            // only year, month and day are set; formatting to
                                                                            // yyyy-MM-dd drops the time again.
                                                                            startCalendar = Calendar.getInstance();
                                                                            startCalendar.set(Calendar.YEAR, year);
                                                                            startCalendar.set(Calendar.MONTH, monthOfYear);
                                                                            startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                                                            Time = startCalendar.getTime();

                                                                            startdate0 = sdfdate.format(Time);
                                                                            tv_hisrory_start.setText(startdate0);

                                                                        }
                                                                    }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                                        }
                                                    }
        );

        tv_hisrory_end.setOnClickListener(new
                                                  View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          new DatePickerDialog(LanyaDeviceInfo.this,
                                                                  new DatePickerDialog.OnDateSetListener() {

                                                                      @Override
                                                                      public void onDateSet(DatePicker dView, int year, int monthOfYear, int dayOfMonth) {
                                                                          // Same as the start picker: only enddate0 and the
                                                                          // label change, and the new range is checked and
                                                                          // fetched when btn_sech is pressed.
                                                                          endCalendar = Calendar.getInstance();
                                                                          endCalendar.set(Calendar.YEAR, year);
                                                                          endCalendar.set(Calendar.MONTH, monthOfYear);
                                                                          endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                                                          endTime = endCalendar.getTime();

                                                                          enddate0 = sdfdate.format(endTime);
                                                                          tv_hisrory_end.setText(enddate0);
                                                                      }
                                                                  }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH)).show();
                                                      }
                                                  }
        );

        findViewById(R.id.ib_back).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Leaving by the back button sends BLE_ACTION_DISCONNECT for the stored
                        // address before closing, the same as the hardware back key.
                        Intent intent = new Intent();
                        intent.setAction(BLEService.BLE_ACTION_NAME);
                        intent.putExtra("Action", BLEService.BLE_ACTION_DISCONNECT);
                        intent.putExtra("Address",AppData.GetInstance(LanyaDeviceInfo.this).getBluetoothaddress());
                        sendBroadcast(intent);
                        finish();
                    }
                });

        findViewById(R.id.btn_refresh2).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        startProgressDialog(getResources().getString(R.string.loading));
                        // Refresh re-reads the stored settings into the views; it does not fetch
                        // chart data again. The dialog is closed by loadData's 500 ms post, while
                        // the 15 second timeout still fires later and shows the no-device toast if
                        // LanyaDevice is still true.
                        loadData();
                        refreshHandler.sendEmptyMessage(0);
                    }
                });

        // Toggles the overlay using ISMORE as the current hidden state.
        findViewById(R.id.btn_setting).setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        if (ISMORE == true) {
                            ISMORE = false;
                            rl_More.setVisibility(View.VISIBLE); //进入设置
                        } else {
                            ISMORE = true;
                            rl_More.setVisibility(View.GONE);
                        }
                    }
                });

        findViewById(R.id.rl_connectble)
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        /**打开连接**/
                        startProgressDialog(LanyaDeviceInfo.this.getResources().getString(R.string.blu_connecting));
                        // BLE_ACTION_CONNECT asks BLEService to connect to the stored address; the
                        // reply arrives as BLE_ACTION_CONNECT_SUCCESS or BLE_ACTION_CONNECT_FAILED.
                        Intent intent2 = new Intent();
                        intent2.setAction(BLEService.BLE_ACTION_NAME);
                        intent2.putExtra("Action", BLEService.BLE_ACTION_CONNECT);
                        intent2.putExtra("Address",
                                AppData.GetInstance(LanyaDeviceInfo.this).getBluetoothaddress());
                        sendBroadcast(intent2);
                    }
                });

        // A tap on the overlay itself hides it and resets the toggle.
        rl_More.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ISMORE = true;
                rl_More.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.btn_sech).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // The limit is the start date plus 30 days: a start on day 1 of a 31-day
                        // month allows an end up to day 31 of that month.
                        Calendar endDate = Calendar.getInstance();
                        endDate.setTime(startCalendar.getTime());
                        endDate.add(Calendar.DATE, 30);

                        //如果起始时间晚于结束时间，不允许提交
                        Date start = null;
                        Date end = null;
                        Date endLimit = null;
                        try {
                            start = sdfdate.parse(startdate0);
                            end = sdfdate.parse(enddate0);
                            // Formatting and parsing again cuts the limit to midnight, the same
                            // form as start and end, so only the dates are compared.
                            endLimit = sdfdate.parse(sdfdate.format(endDate.getTime()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // Equal start and end dates pass, giving a one-day range.
                        if (start.getTime() > end.getTime()) {
                            Toast.makeText(LanyaDeviceInfo.this, R.string.waring_start_time_is_after_end, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // An end equal to the limit still passes; with a start on day 1, an end on
                        // day 31 is accepted and an end on the next day gets the one-month
                        // warning.
                        if (endLimit.getTime() < end.getTime()) {
                            Toast.makeText(LanyaDeviceInfo.this, R.string.Timeislimitedtoonemonth, Toast.LENGTH_LONG).show();
                            return;
                        }
                        getDetails();
                    }
                });

        // With RECEIVER_NOT_EXPORTED on API 33 and later, broadcasts from other apps are not
        // delivered, while this app's own broadcasts still reach the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.BLE_ACTION_NAME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, intentFilter);
        }

        {   // // Chart Style // //

            // background color
            lineChart.setBackgroundColor(Color.WHITE);

            // disable description text
            lineChart.getDescription().setEnabled(false);

            // enable touch gestures
            lineChart.setTouchEnabled(true);

            lineChart.setDrawGridBackground(false);

            // enable scaling and dragging
            lineChart.setDragEnabled(true);
            lineChart.setScaleEnabled(true);

            // if disabled, scaling can be done on x- and y-axis separately
            lineChart.setPinchZoom(true);

            // The marker shows the touched point's reading and time, fetched from timeS by the
            // entry's x index.
            MyMarkerView mv = new MyMarkerView(LanyaDeviceInfo.this, R.layout.custom_marker_view);
            mv.setChartView(lineChart); // For bounds control
            lineChart.setMarker(mv); // Set the marker to the chart

            XAxis xAxis = lineChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            // Granularity 1 keeps labels on whole x values, which MyValueFormatter maps to rows of
            // list.
            xAxis.setGranularity(1f);
            xAxis.setValueFormatter(new MyValueFormatter());
            //横着显示下面时间
            xAxis.setLabelRotationAngle(0);
            // Temperature uses the left axis, matching the temperature data set's LEFT dependency.
            YAxis leftAxis = lineChart.getAxisLeft();
            leftAxis.setTextColor(ColorTemplate.getHoloBlue());
            leftAxis.setDrawGridLines(true);
            leftAxis.setGranularityEnabled(true);

            // Humidity uses the right axis, matching the humidity data set's RIGHT dependency.
            YAxis rightAxis = lineChart.getAxisRight();
            rightAxis.setTextColor(Color.RED);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawZeroLine(false);
            rightAxis.setGranularityEnabled(false);

            Legend l = lineChart.getLegend();

            // modify the legend ...
            l.setForm(Legend.LegendForm.LINE);
        }

        getDetails();
    }


    /**
     * Asks for the readings of the selected device and stored sensor MAC between startdate0 and
     * enddate0 (yyyy-MM-dd) in the stored time zone; the reply goes to onWebServiceReceive, which
     * ignores method and id.
     */
    private void getDetails() {
        WebService service = new WebService(this, 0, true, "GetSensorDevicesData");
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        paramsMap.put("SensorMac", AppData.GetInstance(this).getBluetoothaddress());
        paramsMap.put("TimeZones", AppData.GetInstance(this).getTimeZone());
        paramsMap.put("StartDates", startdate0);
        paramsMap.put("EndDates", enddate0);
        service.addWebServiceListener(this);
        service.SyncGet(paramsMap);
    }

    /**
     * Renders the stored settings: hasHumidity 0 hides the humidity rows and dividers and sets one
     * model text, any other value shows the humidity limits with %RH and the other model text.
     */
    private void loadData() {        //更新信息
        //get upper and lower limit from preference
        tUpperLimit = AppData.GetInstance(this).gettUpperLimit();
        tLowerLimit = AppData.GetInstance(this).gettLowerLimit();
        hUpperLimit = AppData.GetInstance(this).gethUpperLimit();
        hLowerLimit = AppData.GetInstance(this).gethLowerLimit();
        ReadInterval = AppData.GetInstance(this).getReadInterval();
        WrittenInterval = AppData.GetInstance(this).getWrittenInterval();

        tv_lanyaReadInterval.setText(ReadInterval + " S");
        tv_lanyaWrittenInterval.setText(WrittenInterval + " S");
        //当前设备是否有湿度
        if (AppData.GetInstance(this).gethasHumidity() == 0) {
            findViewById(R.id.rl_lanyaHumidityUpperLimit).setVisibility(View.GONE);
            findViewById(R.id.rl_lanyaHumidityLowerLimit).setVisibility(View.GONE);
            findViewById(R.id.VW1).setVisibility(View.GONE);
            findViewById(R.id.VW2).setVisibility(View.GONE);
            tv_lanyaDeviceModel.setText("MTS100");
        } else {
            findViewById(R.id.rl_lanyaHumidityUpperLimit).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_lanyaHumidityLowerLimit).setVisibility(View.VISIBLE);
            findViewById(R.id.VW1).setVisibility(View.VISIBLE);
            findViewById(R.id.VW2).setVisibility(View.VISIBLE);
            tv_lanyaHumidityUpperLimit.setText(hUpperLimit + " %RH");
            tv_lanyaHumidityLowerLimit.setText(hLowerLimit + " %RH");
            tv_lanyaDeviceModel.setText("MTH100");
        }
        //摄氏
        if (AppData.GetInstance(this).getCorF().equals("C")) {
            tv_lanyaTemperatureUpperLimit.setText(tUpperLimit + " ℃");
            tv_lanyaTemperatureLowerLimit.setText(tLowerLimit + " ℃");
        } else {//华氏
            String f0 = Float.toString((float) (Float.valueOf(tUpperLimit).floatValue() * 1.8 + 32));

            tv_lanyaTemperatureUpperLimit.setText(f0 + " ℉");
            f0 = Float.toString((float) (Float.valueOf(tLowerLimit).floatValue() * 1.8 + 32));
            tv_lanyaTemperatureLowerLimit.setText(f0 + " ℉");
        }

        // Closes any progress dialog half a second after the views are filled, which is what ends
        // the refresh button's dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopProgressDialog();
            }
        }, 500);

    }

    /**
     * Adds bytes 1 through length-3, in place and with byte wraparound, onto the byte at length-2;
     * the first and last bytes are left out. For {9, 1, 2, 3, 0, 9}, j is 4 and 1+2+3 gives
     * data[4] = 6. The target byte is not cleared first, so it must start at 0 for a plain sum;
     * arrays of 3 bytes or fewer are left unchanged.
     */
    public void checkSumGet(byte[] data) {
        for (int i = 1, j = data.length - 2; i < data.length - 2; i++) {
            data[j] += data[i];
        }
    }

    /**
     * The hardware back key sends the same BLE_ACTION_DISCONNECT as the on-screen back button
     * before finishing, and consumes the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent intent = new Intent();
            intent.setAction(BLEService.BLE_ACTION_NAME);
            intent.putExtra("Action", BLEService.BLE_ACTION_DISCONNECT);
            intent.putExtra("Address",
                    AppData.GetInstance(LanyaDeviceInfo.this).getBluetoothaddress());
            sendBroadcast(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unregisters the receiver registered in onCreate and releases the media player together with
     * the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageReceiver);
        mMediaPlayer.release();
    }

    /**
     * Chart points: temperature for each row, and humidity only when the device has humidity; x is
     * the row index in list and timeS.
     */
    ArrayList<Entry> values;
    ArrayList<Entry> values2;
    private LineChart lineChart;

    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int state = jsonObject.getInt("state");
            if (state == 1) {
                // Cleared before refilling so row indexes line up with the new entries; an empty
                // arr therefore leaves an empty list and empty sets.
                list.clear();
                values = new ArrayList<Entry>();
                values2 = new ArrayList<Entry>();

                JSONArray jsonArray = jsonObject.getJSONArray("arr");
                // Kept as the raw array for MyMarkerView, which reads a row by x index.
                timeS = jsonObject.getJSONArray("arr");
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject items = jsonArray.getJSONObject(i);

                        // temp and hum arrive as strings and are parsed as numbers; each row gets
                        // x = i, so x matches its index in list.
                        values.add(new Entry(i, (float) Double.parseDouble(items.getString("temp"))));
                        if (AppData.GetInstance(this).gethasHumidity() != 0)
                            values2.add(new Entry(i, (float) Double.parseDouble(items.getString("hum"))));

                        list.add(jsonArray.getJSONObject(i));
                    }
                }
                // One label per row; MyValueFormatter then blanks labels whose date repeats the
                // one before.
                lineChart.getXAxis().setLabelCount(list.size());
                ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

                // The reuse path expects data set 1 to exist whenever hasHumidity is non-zero, so
                // the setting must match the one in force when the chart was first built.
                if (lineChart.getData() != null && lineChart.getData().getDataSetCount() > 0) {
                    LineDataSet set1 = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
                    set1.getValues().clear();
                    set1.setValues(values);
                    set1.notifyDataSetChanged();
                    if (AppData.GetInstance(this).gethasHumidity() != 0) {
                        LineDataSet set2 = (LineDataSet) lineChart.getData().getDataSetByIndex(1);
                        set2.getValues().clear();
                        set2.setValues(values2);
                        set2.notifyDataSetChanged();
                    }
                    // The data object recomputes its bounds first, then the chart recomputes its
                    // axes from them.
                    lineChart.getData().notifyDataChanged();
                    lineChart.notifyDataSetChanged();
                } else {

                    // create a dataset and give it a type
                    LineDataSet set1 = new LineDataSet(values, getResources().getString(R.string.report_temperature_label));

                    // Temperature set on the left axis with a blue line; humidity below uses the
                    // right axis in orange.
                    set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                    set1.setDrawIcons(false);
                    set1.setColor(Color.parseColor("#59bdf9"));
                    set1.setCircleColor(Color.parseColor("#59bdf9"));
                    set1.setLineWidth(1f);//线宽
                    set1.setCircleRadius(3f);
                    set1.setDrawCircleHole(false); //设置圆圈为空心
                    set1.setFormLineWidth(1f);//标签线的宽度
                    set1.setFormSize(15.f);//收拾标签大小
                    set1.setValueTextSize(9f);//标签字体大小
                    set1.setDrawFilled(false);//设置不起用填充颜色(需要注释)
                    // Filling is turned off just above; if it is turned on, the fill reaches down
                    // to the left axis minimum.
                    set1.setFillFormatter(new IFillFormatter() {
                        @Override
                        public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                            return lineChart.getAxisLeft().getAxisMinimum();
                        }
                    });

                    // A blank value label keeps numbers off the line; values are shown through the
                    // marker instead.
                    set1.setValueFormatter(
                            new ValueFormatter() {    //设置值为空
                                @Override
                                public String getFormattedValue(float value) {
                                    return " ";
                                }
                            });
                    dataSets.add(set1); // add the datasets

                    if (AppData.GetInstance(this).gethasHumidity() != 0) {
                        // Added only when the device has humidity, so the chart holds one set or
                        // two.
                        LineDataSet set2 = new LineDataSet(values2, getResources().getString(R.string.lanyaHumidity));

                        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
                        set2.setDrawIcons(false);
                        set2.setColor(Color.parseColor("#EF9236"));
                        set2.setCircleColor(Color.parseColor("#EF9236"));
                        set2.setLineWidth(1f);//线宽
                        set2.setCircleRadius(3f);
                        set2.setDrawCircleHole(false); //设置圆圈为空心
                        set2.setFormLineWidth(1f);//标签线的宽度
                        set2.setFormSize(15.f);//收拾标签大小
                        set2.setValueTextSize(9f);//标签字体大小
                        set2.setDrawFilled(false);//设置不起用填充颜色(需要注释)
                        set2.setFillFormatter(new IFillFormatter() {
                            @Override
                            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                                return lineChart.getAxisRight().getAxisMinimum();
                            }
                        });

                        set2.setValueFormatter(
                                new ValueFormatter() {    //设置值为空
                                    @Override
                                    public String getFormattedValue(float value) {
                                        return " ";
                                    }
                                });
                        dataSets.add(set2); // add the datasets

                    }

                    // create a data object with the datasets
                    LineData data = new LineData(dataSets);

                    // set data
                    lineChart.setData(data);

                    // Redraws after the first setData; the reuse path relies on
                    // notifyDataSetChanged instead.
                    lineChart.invalidate();

                }
            } else if (state == 2002) {
                // State 2002 shows the no_result toast and any other state the generic error
                // toast; in both cases the chart keeps its previous data.
                Toast.makeText(this, R.string.no_result, 3000).show();
            } else {
                Toast.makeText(this, R.string.getdataerror, 3000).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One shared dialog: start creates it only when absent, so a second start keeps the first
     * message; stop drops it so the next start builds a new one.
     */
    private MProgressDialog mProgressDialog = null;

    /**
     * Target of the 15 second timeout; it runs even if the dialog is already closed, in which case
     * stopProgressDialog does nothing but the toast still shows while LanyaDevice is true.
     */
    private Handler stopProgressDialogHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                if (LanyaDeviceInfo.this.LanyaDevice) {
                    Toast.makeText(LanyaDeviceInfo.this, "No Bluetooth device detected", 3000).show();
                }
                LanyaDeviceInfo.this.stopProgressDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Receives the refresh button's message and passes it to the default Handler handling only.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Each call queues its own 15 second timeout and none are cancelled, so every start leads to
     * one later stopProgressDialogHandler message.
     */
    private void startProgressDialog(String content) {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = MProgressDialog.createDialog(this);
                mProgressDialog.setMessage(content);
                mProgressDialog.setCancelable(true);
            }

            // A BadTokenException from showing on a window that is not ready is caught and
            // ignored, and the timeout is still queued.
            mProgressDialog.show();
        } catch (WindowManager.BadTokenException e) {
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopProgressDialogHandler.sendEmptyMessage(0);
            }
        }, 15 * 1000);
    }

    /**
     * Does nothing when no dialog is open, so replies, posts and timeouts can all call it in any
     * order.
     */
    private void stopProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Turns an x value into the MM-dd part of that row's time (substring 5 to 10 of a
     * yyyy-MM-ddTHH:mm string) and returns an empty label when it equals the previous label.
     */
    private class MyValueFormatter extends ValueFormatter {


        @Override
        public String getFormattedValue(float value) {
            //显示时间216-08-29T11:09
            try {
                int position = (int) value;
                // Relies on labels being asked for in increasing order on each pass; with rows 0,
                // 1 and 2 on the same day, only index 0 gets a label.
                if (position == 0) {
                    FormattedTime = null;
                }
                // Positions past the last row get an empty label.
                if (list.size() > position) {
                    // Requires the time string to have at least 10 characters for the substring.
                    String time = list.get(position).getString("time").substring(5, 10);
                    if (FormattedTime != null && FormattedTime.equals(time)) {
                        return "";
                    }
                    FormattedTime = list.get(position).getString("time").substring(5, 10);
                    return FormattedTime;
                } else
                    return "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after a JSONException, falling back to the library's default text for
            // the value.
            return super.getFormattedValue(value);
        }
    }


    /**
     * Custom implementation of the MarkerView.
     **/
    public class MyMarkerView extends MarkerView {

        private final TextView tvContent;

        public MyMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);

            tvContent = findViewById(R.id.tvContent);
        }

        /**
         * Both branches build the same text from timeS row x, whether or not the entry is a
         * CandleEntry.
         */
        @Override
        public void refreshContent(Entry e, Highlight highlight) {

            if (e instanceof CandleEntry) {
                String time0;
                int i = (int) e.getX();
                try {
                    JSONObject value = (JSONObject) timeS.get(i);

                    // The text is the raw temp string with ℃, plus hum with %RH when the device
                    // has humidity, and then the row's time on a second line.
                    if (AppData.GetInstance(LanyaDeviceInfo.this).gethasHumidity() == 0)  //没有湿度
                        time0 = value.getString("temp") + " ℃" + "\n" + value.getString("time");
                    else //有湿度
                        time0 = value.getString("temp") + " ℃   " + value.getString("hum") + " %RH" + "\n" + value.getString("time");
                    tvContent.setText(time0);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } else {
                String time1;
                int i = (int) e.getX();
                try {
                    JSONObject value = (JSONObject) timeS.get(i);


                    if (AppData.GetInstance(LanyaDeviceInfo.this).gethasHumidity() == 0)  //没有湿度
                        time1 = value.getString("temp") + " ℃" + "\n" + value.getString("time");
                    else //有湿度
                        time1 = value.getString("temp") + " ℃   " + value.getString("hum") + " %RH" + "\n" + value.getString("time");
                    tvContent.setText(time1);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // Called after the text is set, so the library lays the marker out with its new
            // content.
            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // Centres the marker over the point and places it wholly above it; a 200 by 80 view
            // gets offset (-100, -80).
            return new MPPointF(-(getWidth() / 2), -getHeight());
        }
    }

}
