/*
 * Lists the sensors registered to the selected device, fetched from a web service, and overlays
 * live Bluetooth LE advertisement data that BLEService relays as broadcasts. onResume calls
 * loadData. Its reply fills listALLDevice and hashMapDevice, then posts to refreshHandler so
 * setViewType can filter into listShowDevice for DeviceAdapter, and it starts a scan by
 * broadcasting to the service. Found-device broadcasts copy scan fields into the matching BDevice
 * through hashMapDevice, and getView decodes each advertisement into battery, temperature,
 * humidity and alarm flags, reporting alarms through ADDWarn with a per-sensor wait. Tapping a row
 * opens the sensor, the heart toggles follow status and a long press deletes the sensor, each
 * followed by a list rebuild or reload, while onPause and onStop stop scanning and onDestroy stops
 * the service.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.MProgressDialog;
import com.fw.gps.model.BDevice;
import com.fw.gps.otj.R;
import com.fw.gps.otj.service.BLEService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanyaDeviceList extends BActivity implements View.OnClickListener {

    /**
     * Every sensor from the last successful load, in server order; setViewType filters it into
     * listShowDevice and never changes it.
     */
    private List<BDevice> listALLDevice;
    /**
     * The rows on screen; ListView positions, the heart tag and both item listeners index this
     * list, and each place that changes it calls notifyDataSetChanged afterwards.
     */
    private List<BDevice> listShowDevice;
    private ListView listView;
    private DeviceAdapter deviceAdapter;
    private ImageButton cb_refresh1;
    /**
     * warn1 to warn3 hold the alarm bits decoded by the most recent getView call that reached the
     * alarm block; isFollow is the followed-sensor count that setViewType recomputes on every
     * call.
     */
    int online, all, offline, inactive, warn1, warn2, warn3, isFollow;
    /**
     * 0 shows all sensors and 1 only followed ones; refreshHandler and the follow toggle pass it
     * back to setViewType so a reload keeps the chosen tab.
     */
    private int viewType = 0;
    private RadioGroup rg;
    private RadioButton rbtn_all; // 全部
    private RadioButton rbtn_online;// 关注
    /**
     * Search text set by the btn_sech listener; it is null until the first search, and setViewType
     * treats null or empty as no filter.
     */
    private String keyWord;
    private EditText ET_title;
    private int cutdown = 30;
    private int cutdowntime = 30;
    /**
     * True while the rl_More panel is hidden; the btn_more listener flips it together with the
     * panel's visibility.
     */
    private Boolean ISMORE = true;
    /**
     * Maps a lowercased sensor address to the same BDevice objects held in listALLDevice, so a
     * scan update written through the map shows in the list without copying.
     */
    public HashMap<String, BDevice> hashMapDevice = new HashMap<String, BDevice>();
    private int userId;
    private RelativeLayout rl_More;
    /**
     * Stays false until a load reply arrives with an array, so startScan sends nothing before the
     * sensor list is known.
     */
    private boolean isScan;
    Boolean TIMER1 = true;
    /**
     * Registered without a handler, so it runs on the main thread and may touch the adapter
     * directly. It also receives this screen's own scan broadcasts, BLE_ACTION_STARTSCAN and
     * BLE_ACTION_STOPSCAN, which no case here handles.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only intents on the shared BLE action name are handled; the event kind comes from
            // the int extra "Action", which defaults to 0 when absent.
            if (action.equals(BLEService.BLE_ACTION_NAME)) {
                int data_action = intent.getIntExtra("Action", 0);
                switch (data_action) {
                    case BLEService.BLE_ACTION_FOUND:// 广播更新
                        String broadcast_address = intent.getStringExtra("Address");
                        // The scan state lives in the service's BLEDeviceList. It is copied field
                        // by field into the server-loaded BDevice with the same address, because
                        // the adapter reads those objects and not the service's.
                        BDevice device_broadcast = BLEService.BLEDeviceList.get(broadcast_address);
                        // Addresses missing from the last load are ignored, so nearby sensors not
                        // registered to the selected device never appear.
                        if (hashMapDevice.containsKey(broadcast_address)) {

                            BDevice new_device = hashMapDevice.get(broadcast_address);
                            new_device.BLEDevice = device_broadcast.BLEDevice;
                            new_device.scanRecord = device_broadcast.scanRecord;
                            new_device.Gatt = device_broadcast.Gatt;
                            new_device.GattService = device_broadcast.GattService;
                            new_device.RxChar = device_broadcast.RxChar;
                            new_device.TxChar = device_broadcast.TxChar;
                            new_device.LockCode = device_broadcast.LockCode;
                            new_device.isConnected = device_broadcast.isConnected;
                            new_device.rssi = device_broadcast.rssi;
                            // isnearby 1 makes getView show the detail block and decode
                            // scanRecord; a sensor that no scan has reported keeps the value its
                            // new BDevice was built with.
                            new_device.isnearby = 1;
                            Log.i("BLEService", "更新到设备:" + device_broadcast.address + "," + BLEService.byteToHex(device_broadcast.scanRecord));

                            deviceAdapter.notifyDataSetChanged();
                        }

                        break;
                    case BLEService.BLE_ACTION_DISCONNECTED:
                        String address_51=intent.getStringExtra("Address");
                        BDevice device_51=BLEService.BLEDeviceList.get(address_51);
                        break;
                    case BLEService.BLE_ACTION_RECEIVE:// 接收消息
                        String address_60=intent.getStringExtra("Address");
                        BDevice device_60=BLEService.BLEDeviceList.get(address_60);
                        if(device_60!=null){
                            intent.getByteArrayExtra("Data");
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉Activity的标题栏信息
        setContentView(R.layout.lanyadevicelist);

        rg = (RadioGroup) findViewById(R.id.rg);
        rbtn_all = (RadioButton) findViewById(R.id.rbtn_all);
        rbtn_online = (RadioButton) findViewById(R.id.rbtn_online);
        rl_More = (RelativeLayout) findViewById(R.id.rl_More);
        ET_title = (EditText) findViewById(R.id.ET_title);
        // A view keeps a single click listener, so the listener set on btn_sech a few lines below
        // replaces this one, and a tap runs the keyword search.
        findViewById(R.id.btn_sech).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //搜索
                LanyaDeviceList.this.startScan();
            }
        });
        //更新
        findViewById(R.id.cb_refresh1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads without touching keyWord, so the current filter is applied again when
                // the reply arrives.
                loadData();
            }
        });
        // 搜索
        findViewById(R.id.btn_sech).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyword is read and trimmed at tap time; loadData applies it through
                // setViewType once the sensor list is back.
                keyWord = ET_title.getText().toString().trim();
                loadData();
            }
        });

        // 返回
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanyaDeviceList.this.finish();
            }
        });
        // 更多
        findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ISMORE) {
                    ISMORE = false;
                    rl_More.setVisibility(View.VISIBLE);
                } else {
                    ISMORE = true;
                    rl_More.setVisibility(View.GONE);
                }
            }

        });
        // 温度单位
        findViewById(R.id.tv_lanyaTemperatureunit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LanyaDeviceList.this, TemperatureUnit.class);
                rl_More.setVisibility(View.GONE);
                // Both sub-screens use request code 1, and onActivityResult reloads the list when
                // either one returns RESULT_OK.
                startActivityForResult(intent, 1);
            }
        });
        // 添加设备
        findViewById(R.id.tv_addDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LanyaDeviceList.this, LanyaAddDevice.class);
                rl_More.setVisibility(View.GONE);
                startActivityForResult(intent, 1);
            }
        });

        // The lists and the adapter are created before loadData, the receiver or any listener can
        // use them.
        listShowDevice = new LinkedList<BDevice>();
        listView = (ListView) findViewById(R.id.listView);
        listALLDevice = new ArrayList<BDevice>();
        deviceAdapter = new DeviceAdapter(this);
        listView.setAdapter(deviceAdapter);
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes listShowDevice, the filtered list, not listALLDevice.
                BDevice btd1 = listShowDevice.get(position);
                // The sensor's limits, intervals, address and name are written to the AppData
                // singleton before the type check, so they are stored even when the type only
                // leads to the toast.
                AppData.GetInstance(LanyaDeviceList.this).settUpperLimit(btd1.tUpperLimit);
                AppData.GetInstance(LanyaDeviceList.this).settLowerLimit(btd1.tLowerLimit);
                AppData.GetInstance(LanyaDeviceList.this).sethUpperLimit(btd1.hUpperLimit);
                AppData.GetInstance(LanyaDeviceList.this).sethLowerLimit(btd1.hLowerLimit);
                AppData.GetInstance(LanyaDeviceList.this).setReadInterval(btd1.readInterval);
                AppData.GetInstance(LanyaDeviceList.this).setWrittenInterval(btd1.writeInterval);
                AppData.GetInstance(LanyaDeviceList.this).setBluetoothaddress(btd1.address);
                AppData.GetInstance(LanyaDeviceList.this).setsensorName(btd1.name);
                //是否有湿度
                switch (btd1.type) {
                    case 0:
                        Intent intent = new Intent();
                        AppData.GetInstance(LanyaDeviceList.this).sethasHumidity(0);
                        AppData.GetInstance(LanyaDeviceList.this).setislanya(0);
                        intent.setClass(LanyaDeviceList.this, LanyaMain.class);
                        startActivity(intent);
                        LanyaDeviceList.this.sendBroadcast(intent);
                        break;
                    case 1:
                        Intent intent1 = new Intent();
                        AppData.GetInstance(LanyaDeviceList.this).sethasHumidity(1);
                        AppData.GetInstance(LanyaDeviceList.this).setislanya(0);
                        intent1.setClass(LanyaDeviceList.this, LanyaMain.class);
                        startActivity(intent1);
                        LanyaDeviceList.this.sendBroadcast(intent1);
                        break;
                    default:
                        Toast.makeText(LanyaDeviceList.this, getString(R.string.notenabled), Toast.LENGTH_LONG).show();
                        break;
                }

            }
        });

        //长按删除
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           final int position, long arg3) {
                // The address and name go to AppData here. The confirm handler reads the address
                // back from AppData, so the delete targets whatever address AppData holds when
                // confirm is tapped.
                BDevice btd1 = listShowDevice.get(position);
                AppData.GetInstance(LanyaDeviceList.this).setBluetoothaddress(btd1.address);
                AppData.GetInstance(LanyaDeviceList.this).setsensorName(btd1.name);
                android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(LanyaDeviceList.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.sure_to_delete)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                arg0.dismiss();
                            }
                        }).create();
                // setButton attaches the positive button and setButton2 the negative one to the
                // dialog made by create().
                dialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Request id 4 with DelSensorDevice; the listener acts only on case 4,
                        // which matches this id.
                        WebService webService = new WebService(LanyaDeviceList.this,
                                4, true,
                                "DelSensorDevice");
                        HashMap<String, Object> request = new HashMap<String, Object>();
                        request.put("SensorMac", AppData.GetInstance(LanyaDeviceList.this).getBluetoothaddress());
                        request.put("DeviceID", AppData.GetInstance(LanyaDeviceList.this).getSelectedDevice());
                        webService.addWebServiceListener(new WebService.WebServiceListener() {
                            @Override
                            public void onWebServiceReceive(String method,
                                                            int id, String result) {
                                switch (id) {
                                    case 4:
                                        try {
                                            JSONObject rjo = new JSONObject(result);
                                            // State 1 reloads the whole list, so the deleted
                                            // sensor disappears. Any other state shows the data
                                            // error toast and leaves the list as it was.
                                            switch (rjo.getInt("state")) {
                                                case 1:
                                                    loadData();
                                                    break;
                                                default:

                                                    Toast.makeText(LanyaDeviceList.this, getResources().getString(R.string.getdataerror), 3000).show();
                                                    break;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        });
                        webService.SyncGet(request);
                        arg0.dismiss();
                    }
                });

                dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                dialog.show();
                return true;
            }
        });
        //切换全部或关注列表
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                // The checked id is the radio button's view id; any other id leaves the view type
                // unchanged.
                switch (arg1) {
                    case R.id.rbtn_all:
                        setViewType(0);
                        break;
                    case R.id.rbtn_online:
                        setViewType(1);
                        break;
                    default:
                        break;
                }

            }
        });


        //启动蓝牙服务，并注册广播接收
        Intent intent = new Intent();
        // From Android O a service started this way must be a foreground service, so
        // startForegroundService is used there and startService on older versions.
        intent.setClass(this, BLEService.class);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);//开启前台服务
        } else {
            startService(intent);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BLEService.BLE_ACTION_NAME);
        // The receiver stays registered from here until onDestroy, so broadcasts still reach it
        // while the screen is paused.
        registerReceiver(messageReceiver, filter);

    }

    //显示进度条
    private void startProgressDialog(String text) {
        try {
            // The dialog is created once and reused, so the text is applied only on first creation
            // and later calls show the first message; stopProgressDialog nulls the field so the
            // next call builds a new dialog.
            if (mProgressDialog == null) {
                mProgressDialog = MProgressDialog.createDialog(this);
                mProgressDialog.setMessage(text);
                mProgressDialog.setCancelable(true);
            }
            mProgressDialog.show();
        } catch (WindowManager.BadTokenException e) {
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Any other result, such as a back press, leaves the list as it is; onResume,
                // which runs after this callback, still reloads it.
                if (resultCode == Activity.RESULT_OK) {
                    loadData();
                }
                break;
        }
    }

    private void setViewType(int type) {
        // Rebuilds listShowDevice from listALLDevice on every call, and the two branches differ
        // only in the keyword test. For example, with five loaded sensors, two of them followed,
        // and a keyword matching three sensors of which one is followed, type 1 shows one row, the
        // all button shows (5) and the follow button shows (1).
        viewType = type;// 标签
        listShowDevice.clear();
        isFollow = 0;

        // A null or empty keyword takes the else branch, which counts and shows every loaded
        // sensor.
        if (keyWord != null && keyWord.length() > 0) {
            for (int i = 0; i < listALLDevice.size(); i++) {
                BDevice mde = listALLDevice.get(i);

                // The keyword is a case-sensitive substring test on the name, and is lowercased
                // for the address.
                if (mde.name.contains(keyWord) || mde.address.contains(keyWord.toLowerCase())) {
                    // Followed matches are counted whatever the type, so the follow label stays
                    // correct while the all tab is shown.
                    if (mde.isFollow == 1) {
                        isFollow++;
                    }
                    switch (type) {
                        case 0:
                            listShowDevice.add(mde);
                            break;
                        case 1:
                            if (mde.isFollow == 1)
                                listShowDevice.add(mde);
                            break;
                    }
                }
            }
            // The all count is the full loaded size, not the number of keyword matches, so it does
            // not shrink during a search.
            rbtn_all.setText(getString(R.string.all) + "\r\n(" + String.valueOf(listALLDevice.size()) + ")");
            rbtn_online.setText(getString(R.string.lanyaFocus) + "\n(" + String.valueOf(isFollow) + ")");
            deviceAdapter.notifyDataSetChanged();
        } else {
            for (int i = 0; i < listALLDevice.size(); i++) {
                BDevice mde = listALLDevice.get(i);

                if (mde.isFollow == 1) {
                    isFollow++;
                }
                switch (type) {
                    case 0:
                        listShowDevice.add(mde);
                        break;
                    case 1:
                        if (mde.isFollow == 1)
                            listShowDevice.add(mde);
                        break;
                }
            }
            rbtn_all.setText(getString(R.string.all) + "\r\n(" + String.valueOf(listALLDevice.size()) + ")");
            rbtn_online.setText(getString(R.string.lanyaFocus) + "\n(" + String.valueOf(isFollow) + ")");
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 得到自定义的progressDialog
     */
    public static Dialog createLoadingDialog(Context context, String msg) {

        // Builds a standalone loading dialog from the progressdialog layout; it is static and
        // needs only a Context.
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.progressdialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, R.anim.progressdialog);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);// 设置加载信息

        // The dialog cannot be cancelled with back, so it stays until the caller dismisses it.
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        loadingDialog.setCancelable(false);// 不可用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        return loadingDialog;

    }


    /**
     * Reads rows straight from the outer listShowDevice, so its count and positions always follow
     * that list. getView also decodes each nearby sensor's advertisement and may report alarms.
     */
    class DeviceAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context context;

        public DeviceAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listShowDevice.size();
        }

        @Override
        public Object getItem(int position) {
            return listShowDevice.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever a filter or reload reorders the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup view;
            // A recycled row keeps whatever visibility and detail state its previous position
            // left, which is why visibility is reset before decoding.
            if (convertView != null) {
                view = (ViewGroup) convertView;
            } else {
                view = (ViewGroup) inflater.inflate(R.layout.lanyadevicelist_item, null);
            }

            try {
                BDevice mde = listShowDevice.get(position);

                TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                TextView tv_Mac = (TextView) view.findViewById(R.id.tv_MAC);
                TextView tv_htv = (TextView) view.findViewById(R.id.tv_htv);
                final ImageView iv_heart = (ImageView) view.findViewById(R.id.iv_heart);
                final TextView tv_rssi = (TextView) view.findViewById(R.id.tv_rssi);
                final TextView tv_sn = (TextView) view.findViewById(R.id.tv_sn);
                final TextView tv_Temperature = (TextView) view.findViewById(R.id.tv_Temperature);
                final TextView tv_Humidity = (TextView) view.findViewById(R.id.tv_Humidity);
                final RelativeLayout rl_Humidity = (RelativeLayout) view.findViewById(R.id.rl_Humidity);
                final TextView tv_battery = (TextView) view.findViewById(R.id.tv_Battery);
                final ImageView iv_Icon = (ImageView) view.findViewById(R.id.iv_icon);
                RelativeLayout detail = (RelativeLayout) view.findViewById(R.id.rl_detail);
                tv_name.setText(mde.name);
                tv_Mac.setText("MAC:" + mde.address.toUpperCase());
                if (mde.isFollow == 1) {
                    iv_heart.setBackgroundResource(R.mipmap.btn_heart_pressed);
                } else {
                    iv_heart.setBackgroundResource(R.mipmap.btn_heart_normal);
                }
                // Reset to visible because a recycled row may have been hidden by an earlier
                // position's advertisement check.
                view.setVisibility(View.VISIBLE);
                // isnearby 0 means no scan has reported this sensor. The details are hidden, the
                // signal shows "--" and nothing is decoded.
                if (mde.isnearby == 0) {
                    detail.setVisibility(View.GONE);
                    iv_Icon.setBackgroundResource(R.mipmap.ic_waft_x);
                    tv_rssi.setText("--");
                } else {
                    detail.setVisibility(View.VISIBLE);
                    if (mde.scanRecord != null) {

                        // The advertisement is turned into hex text and shown in tv_sn; all later
                        // parsing works on substrings of that text.
                        String hex = BLEService.byteToHex(mde.scanRecord);
                        if (hex.contains("e0e2")) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.GONE);
                        }
                        tv_sn.setText(hex);

                        // The text after the first "e2e2", found past index 0, has a fixed layout:
                        // characters 0 to 2 are the type, 4 to 8 battery, 8 to 12 temperature, 12
                        // to 16 humidity and 16 the alarm digit, all hexadecimal. A shorter tail
                        // makes substring throw, and the outer catch hides the detail block.
                        if (hex.indexOf("e2e2") > 0) {
                            String rss = hex.substring(hex.indexOf("e2e2") + 4);
                            String type = rss.substring(0, 2);//类型：01无湿度
                            String warn = rss.substring(16, 17);
                            String batteryVoltage = rss.substring(4, 8);//电池
                            String temperature = rss.substring(8, 12);//温度
                            String humidity = rss.substring(12, 16);//湿度
                            int rssi = new Integer(mde.rssi).intValue();
                            // Alarm flags are decoded only when a second "e2e2" appears inside
                            // that tail; warnstatus is read from the text after that second
                            // marker.
                            if (rss.indexOf("e2e2") > 0) {
                                String  Parsing= rss.substring(rss.indexOf("e2e2") + 4); //信号广播包解析
                                String xuliehao = Parsing.substring(0, 2);//序列号
                                String warnstatus = Parsing.substring(2, 4);//告警状态
                                String batteryVoltage1 = rss.substring(4, 8);//电池
                                String temperature2 = rss.substring(8, 12);//温度
                                String humidity1 = rss.substring(12, 16);//湿度
                                String LateTime = rss.substring(16, 20);
                                // ab is one hex digit, from 0 to 15. Bit 0 (odd) sets warn1 and
                                // bit 3 (8 to 15) enables the warnstatus byte. For example, digit
                                // "9" gives 9, so warn1 is 1 and bit 3 is set; warnstatus "06"
                                // gives 6, where 6 % 4 = 2 sets warn2 and 6 % 8 = 6 sets warn3, so
                                // signInto is "1,1,1".
                                int ab = Integer.parseInt(warn, 16);
                                if (ab % 2 == 1 || ab / 8 == 1) {
                                    if (ab % 2 == 1) {
                                        warn1 = 1;
                                    } else {
                                        warn1 = 0;
                                    }
                                    if (ab / 8 == 1) {
                                        // In warnstatus, bit 1 (b % 4 >= 2) gives warn2 and bit 2
                                        // (b % 8 >= 4) gives warn3.
                                        int b = Integer.parseInt(warnstatus, 16);
                                        if (b % 4 >= 2) {
                                            warn2 = 1;
                                        } else {
                                            warn2 = 0;
                                        }
                                        if (b % 8 >= 4) {
                                            warn3 = 1;
                                        } else {
                                            warn3 = 0;
                                        }
                                    } else {
                                        warn2 = 0;
                                        warn3 = 0;
                                    }
                                    // warn1 to warn3 are activity fields, so when bit 3 is clear,
                                    // warn2 and warn3 are cleared here.
                                    String signInto = warn1 + "," + warn2 + "," + warn3;
                                    // "0,0,0" means no flag is set, which can happen when only bit
                                    // 3 is on and warnstatus has neither bit; only a row with at
                                    // least one flag reaches ADDWarn.
                                    if (!signInto.equals("0,0,0")) {
                                        // 60000 * 1000 ms is 60,000,000 ms, about 16.7 hours.
                                        // The last report time is kept per sensor, so one report
                                        // holds back only that sensor's reports for that long.
                                        Date lastAlarm = dtAlarmMap.get(mde.address);
                                        if (lastAlarm == null || new Date().getTime() - lastAlarm.getTime() > 60000 * 1000) {
                                            dtAlarmMap.put(mde.address, new Date());
                                            // getView runs on every redraw and scan update, so
                                            // without the wait above each redraw of an alarming
                                            // row would send another report.
                                            ADDWarn(mde.address, signInto, "");//添加预警接口
                                        }
                                    }

                                }
                            }
                            // An rssi of 0 counts as no reading and shows ic_waft_x. Otherwise
                            // bands pick ic_waft_6 (above -20) down to ic_waft_1 (-100 exclusive
                            // to -90); for example, -55 falls in the -60 to -40 band and shows
                            // ic_waft_4, while -100 or lower, or any positive value, shows
                            // ic_waft_0.
                            if (rssi != 0) {
                                tv_rssi.setText(Integer.toString(rssi) + "dbm");
                                if (rssi > -20 && rssi < 0) {
                                    iv_Icon.setBackgroundResource(R.mipmap.ic_waft_6);
                                } else if (rssi > -40 && rssi <= -20) {
                                    iv_Icon.setBackgroundResource(R.mipmap.ic_waft_5);
                                } else if (rssi > -60 && rssi <= -40) {
                                    iv_Icon.setBackgroundResource(R.mipmap.ic_waft_4);
                                } else if (rssi > -80 && rssi <= -60) {
                                    iv_Icon.setBackgroundResource(R.mipmap.ic_waft_3);
                                } else if (rssi > -90 && rssi <= -80) {
                                    iv_Icon.setBackgroundResource(R.mipmap.ic_waft_2);
                                } else if (rssi > -100 && rssi <= -90) {
                                    iv_Icon.setBackgroundResource(R.mipmap.ic_waft_1);
                                } else {
                                    iv_Icon.setBackgroundResource(R.mipmap.ic_waft_0);
                                }
                            } else {
                                iv_Icon.setBackgroundResource(R.mipmap.ic_waft_x);
                            }

                            DecimalFormat decimalFormat = new DecimalFormat("0.0");

                            // Type "01" is temperature only: the humidity row is hidden, the label
                            // is "TV" and hasHumidity is 0. Any other type shows humidity, "HTV"
                            // and hasHumidity 1. This type comes from the advertisement and is
                            // separate from the server's sensorType used on item click.
                            if (type.equals("01")) {//仅温度
                                rl_Humidity.setVisibility(View.GONE);
                                tv_htv.setText("TV");
                                mde.hasHumidity = 0;
                            } else if (!type.equals("01")) {
                                mde.hasHumidity = 1;
                                tv_htv.setText("HTV");
                                rl_Humidity.setVisibility(View.VISIBLE);
                                // Humidity is the four-digit hex value times 0.1, since "* 10 /
                                // 10" leaves the integer unchanged; for example, "0226" is 550,
                                // shown as "55.0 %RH".
                                String lanyaHumidity = decimalFormat.format((float) (Integer.parseInt(humidity, 16) * 10 / 10) * 0.1f);//湿度
                                tv_Humidity.setText(lanyaHumidity + " %RH");
                            }
                            // The battery hex value is printed as millivolts; for example, "0BB8"
                            // is 3000, shown as "3000 mv".
                            int battery = Integer.parseInt(batteryVoltage, 16);
                            // The hex value is scaled by 10/256 with integer division and then by
                            // 0.1, giving steps of 0.1 degree. For example, "1900" is 6400, 6400 *
                            // 10 / 256 = 250, shown as 25.0 ℃.
                            int Temperature = Integer.parseInt(temperature, 16) * 10 / 256;//温度(℃)
                            double temperature1 = 0.1f * Temperature;//温度
                            // Values above 128 are wrapped by 256 to become negative. For example,
                            // "FF00" is 65280, which gives 2550, then 255.0, then -1.0 ℃.
                            if (temperature1 > 128) {
                                temperature1 -= 256;
                            }
                            try {
                                tv_battery.setText(battery + " mv");
                                // A getCorF value of "C" prints Celsius; anything else converts
                                // with × 1.8 + 32, so 25.0 ℃ shows as 77.0 ℉.
                                if (AppData.GetInstance(LanyaDeviceList.this).getCorF().equals("C")) {
                                    String lanyaTemp = decimalFormat.format(temperature1);
                                    tv_Temperature.setText(lanyaTemp + " ℃");//温度
                                } else {
                                    double temperature2 = temperature1 * 1.8 + 32.0;

                                    tv_Temperature.setText(decimalFormat.format(temperature2) + " ℉");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // This early return skips the heart tag and listener set below.
                                return view;
                            }


                        }
                        // This is the final visibility for nearby sensors with a scanRecord: the
                        // row shows if the hex contains "e0e2" or has an "e2e2" past index 0, and
                        // is hidden otherwise, overriding the earlier check.
                        if(!hex.contains("e0e2")&&hex.indexOf("e2e2")<=0){
                            view.setVisibility(View.GONE);
                        }else{
                            view.setVisibility(View.VISIBLE);
                        }

                    }
                }
                // 设置标签
                Integer tag = position;
                // 关注设备
                iv_heart.setTag(tag);
                // The position stored in the heart's tag is read back on tap to find the sensor in
                // listShowDevice as it is then. Each getView call attaches a new listener,
                // replacing the one left from the row's earlier position.
                iv_heart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (Integer) v.getTag();
                        final BDevice bleDevice = listShowDevice.get(index);
                        final ImageView heart=(ImageView) v;
                        // Request id 8 with FollowSensorDevice; IsFollow is sent as the opposite
                        // of the sensor's current flag.
                        WebService webService = new WebService(LanyaDeviceList.this, 8, null, "FollowSensorDevice");
                        HashMap<String, Object> request = new HashMap<String, Object>();
                        request.put("DeviceID", AppData.GetInstance(LanyaDeviceList.this).getSelectedDevice());
                        request.put("SensorMac", bleDevice.address);
                        // The icon is flipped at once, but the BDevice flag changes only when the
                        // reply has state 1.
                        if (bleDevice.isFollow==1) {
                            request.put("IsFollow", 0);//1关注 0 未关注
                           heart.setBackgroundResource(R.mipmap.btn_heart_normal);
                        } else {
                            request.put("IsFollow",1);
                           heart.setBackgroundResource(R.mipmap.btn_heart_pressed);
                        }
                        webService.addWebServiceListener(new WebService.WebServiceListener() {
                            @Override
                            public void onWebServiceReceive(String method, int id, String result) {
                                switch (id) {
                                    case 8:
                                        try {
                                            JSONObject rjo = new JSONObject(result);
                                            switch (rjo.getInt("state")) {
                                                case 1:
                                                    if (bleDevice.isFollow == 1) {
                                                        bleDevice.isFollow = 0;
                                                    } else {
                                                        bleDevice.isFollow = 1;
                                                    }

                                                    // Rebuilding with the current viewType updates both
                                                    // tab counts, and on the followed tab it drops a
                                                    // sensor that was just unfollowed.
                                                    setViewType(viewType);

                                                    break;
                                                default:
                                                    Toast.makeText(LanyaDeviceList.this, getResources().getString(R.string.getdataerror), 3000).show();
                                                    break;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        });
                        webService.SyncGet(request);
                        deviceAdapter.notifyDataSetChanged();
                    }
                });


            }catch (Exception e){
                e.printStackTrace();
                // Any lookup or parse failure hides the detail block and still tags the heart with
                // the position; the heart listener is not attached anew in that case.
                view.findViewById(R.id.rl_detail).setVisibility(View.GONE);
                view.findViewById(R.id.iv_heart).setTag(position);
            }

            return view;
        }

    }

    private void loadData() {
        // All three collections are cleared and the adapter notified before the request. This
        // stops getView from indexing stale entries while the reload runs. The reply clears them
        // again, so two loads in flight (a result and onResume) list each sensor once.
        hashMapDevice.clear();
        listALLDevice.clear();
        listShowDevice.clear();
        deviceAdapter.notifyDataSetChanged();
        // Request id 1 with GetSensorDevices for the selected device and time zone; the listener
        // handles only case 1.
        WebService webService = new WebService(LanyaDeviceList.this,
                1, true, "GetSensorDevices", true);
        HashMap<String, Object> request = new HashMap<String, Object>();
        request.put("DeviceID", AppData.GetInstance(LanyaDeviceList.this).getSelectedDevice());
        request.put("TimeZones", AppData.GetInstance(LanyaDeviceList.this).getTimeZone());
        webService.addWebServiceListener(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReceive(String method, int id, String result) {
                switch (id) {
                    case 1:
                        try {
                            JSONObject rjo = new JSONObject(result);
                            switch (rjo.getInt("state")) {
                                case 1:
                                    JSONArray array = rjo.getJSONArray("arr");
                                    if (array != null) {
                                        hashMapDevice.clear();
                                        listALLDevice.clear();
                                        // A missing key makes getString or getInt throw
                                        // JSONException. It is printed, the entries parsed so far
                                        // stay in the lists, and the refresh and scan below are
                                        // skipped.
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject sensorJson = (JSONObject) array.get(i);
                                            // Lowercased so that it matches keys looked up with
                                            // the broadcast address. Both sides must use the same
                                            // case. A keyword search on the address is
                                            // lowercased to match this form.
                                            String sensormac = sensorJson.getString("sensorMac").toLowerCase();
                                            BDevice btd = new BDevice();
                                            btd.address = sensormac;
                                            btd.name = sensorJson.getString("sensorName");
                                            btd.key = sensorJson.getString("sensorKey");
                                            btd.type = sensorJson.getInt("sensorType");//蓝牙类型
                                            btd.isFollow = sensorJson.getInt("isFollow");//是否关注
                                            btd.tUpperLimit = sensorJson.getString("tUpperLimit");
                                            btd.tLowerLimit = sensorJson.getString("tLowerLimit");
                                            btd.hUpperLimit = sensorJson.getString("hUpperLimit");
                                            btd.hLowerLimit = sensorJson.getString("hLowerLimit");
                                            btd.readInterval = sensorJson.getString("readInterval");
                                            btd.writeInterval = sensorJson.getString("writeInterval");
                                            btd.version = sensorJson.getString("version");
                                            btd.voltage = sensorJson.getString("voltage"); //电池
                                            btd.temperature = sensorJson.getString("temperature"); //温度
                                            btd.humidity = sensorJson.getString("humidity"); //湿度
                                            btd.createTime = sensorJson.getString("createTime");//时间
                                            listALLDevice.add(btd);
                                            // With a duplicate address, put replaces the map entry
                                            // while the list keeps both objects, so only the later
                                            // BDevice receives scan updates.
                                            hashMapDevice.put(sensormac, btd);
                                        }
                                        // The refresh runs through refreshHandler on the main
                                        // looper. isScan is set so that startScan, both here and
                                        // in later onResume calls, sends the scan request.
                                        refreshHandler.sendEmptyMessage(0);
                                        isScan=true;
                                        startScan();
                                    }
                                    break;
                                default:
                                    // Any state other than 1 shows the toast and leaves the lists
                                    // as loadData cleared them.
                                    Toast.makeText(LanyaDeviceList.this, getResources().getString(R.string.getdataerror), 3000).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
        webService.SyncGet(request);
    }

    //点击back 关闭页面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with repeat count 0, is consumed here and finishes the
        // screen. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void dialog() {
        // Closes the screen without asking; the resulting onDestroy stops the scan and the
        // service.
        LanyaDeviceList.this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the screen leaves the foreground; onResume reloads the list and
        // restarts it.
        stopScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String emailorPhone = AppData.GetInstance(LanyaDeviceList.this).getUserName();
        if (emailorPhone != null && emailorPhone.length() > 0) {
            String phoneNumber = emailorPhone;
            if (phoneNumber != null && phoneNumber.length() > 0) {
                if (phoneNumber.length() > 13) {
                    phoneNumber = phoneNumber.substring(0, 10);
                }
            }
        }
        // Each return to the screen reloads from the server. The startScan call right after sends
        // only if an earlier load succeeded; otherwise the load reply starts the scan.
        loadData();
        startScan();

    }

    @Override
    public void onClick(View arg0) {

    }

    public void onStart() {

        super.onStart();
    }

    public void onStop() {
        super.onStop();
        stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan, drops the receiver registered in onCreate, then stops the BLEService
        // that onCreate started.
        stopScan();
        unregisterReceiver(messageReceiver);
        Intent intent = new Intent();
        intent.setClass(this, BLEService.class);
        stopService(intent);
    }

    // 开始扫描
    private void startScan() {
        // Scanning starts only after a successful load. BLE_ACTION_STARTSCAN is sent to the service
        // on the shared action name.
        if(isScan) {
            Intent intent = new Intent();
            intent.setAction(BLEService.BLE_ACTION_NAME);
            intent.putExtra("Action", BLEService.BLE_ACTION_STARTSCAN);
            sendBroadcast(intent);
        }
    }

    // 停止扫描
    private void stopScan() {
        // Sent whether or not isScan is set, so it also goes out before any load has succeeded.
        Intent intent = new Intent();
        intent.setAction(BLEService.BLE_ACTION_NAME);
        intent.putExtra("Action", BLEService.BLE_ACTION_STOPSCAN);
        sendBroadcast(intent);
    }

    private void connectBleDevice(String address) {

    }


    /*************
     * 添加告警
     ****************************/
    private void ADDWarn(String sensormac, String warntypes, String warncontent) {
        // Request id 9 with AddSensorDeviceWarn2. The listener does not check the id and reads the
        // reply's state without acting on it, and getView has already stamped dtAlarmMap before
        // calling here.
        WebService webService = new WebService(LanyaDeviceList.this,
                9, null,
                "AddSensorDeviceWarn2");
        HashMap<String, Object> request = new HashMap<String, Object>();
        request.put("DeviceID", AppData.GetInstance(LanyaDeviceList.this).getSelectedDevice());
        request.put("SensorMac", sensormac);
        // WarnTypes is the "warn1,warn2,warn3" text built in getView, such as "1,0,0"; getView
        // always passes an empty WarnContent.
        request.put("WarnTypes", warntypes);
        request.put("WarnContent", warncontent);
        // Language is the language code of the app's current configuration locale, such as "en".
        Locale locale = this .getResources() .getConfiguration() .locale ;
        String language = locale .getLanguage() ;
        request.put("Language", language);
        webService.addWebServiceListener(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReceive(String method, int id,
                                            String result) {
                try {
                    JSONObject rjo = new JSONObject(result);
                    rjo.getInt("state");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        webService.SyncGet(request);
    }


    private MProgressDialog mProgressDialog = null;

    /**
     * Created on the main thread with the activity, so the message 0 posted by loadData's reply
     * runs setViewType there with the kept viewType; any exception in this step is printed and
     * dropped.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                setViewType(viewType);
                mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /*****
     * 隐藏进度条
     ****************/
    private void stopProgressDialog() {
        // Nulling the field makes the next startProgressDialog build a fresh dialog with its own
        // message.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Keys are the lowercased addresses taken from BDevice.address. The map belongs to this
     * activity instance, so the wait starts over when the screen is recreated.
     */
    private HashMap<String, Date> dtAlarmMap = new HashMap<String, Date>();

    private Handler receiveHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;
            int what = msg.what;
        }
    };


}
