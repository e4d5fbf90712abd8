package com.fw.gps.otj.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.fw.gps.model.BDevice;
import com.fw.gps.otj.R;
import com.fw.gps.otj.activity.Application;
import com.fw.gps.otj.activity.Main;
import com.fw.gps.otj.activity.More;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Noti;
import com.nostra13.universalimageloader.utils.L;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// Service for managing connection and data communication with a GATT server hosted on a
// given Bluetooth LE device.
public class BLEService extends Service {
    private final String TAG = BLEService.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;
    public static final int BLE_ACTION_STARTSCAN = 10;
    public static final int BLE_ACTION_STOPSCAN = 20;
    public static final int BLE_ACTION_FOUND = 30;
    public static final int BLE_ACTION_CONNECT = 31;
    public static final int BLE_ACTION_CONNECT_NEEDPASSWORD = 32;
    public static final int BLE_ACTION_CONNECT_SENDPASSWORD = 33;
    public static final int BLE_ACTION_CONNECT_CHANGEPASSWORD = 34;
    public static final int BLE_ACTION_CONNECT_REMOVEPASSWORD = 35;
    public static final int BLE_ACTION_CONNECT_SUCCESS = 40;
    public static final int BLE_ACTION_CONNECT_FAILED = 41;
    public static final int BLE_ACTION_DISCONNECT = 50;
    public static final int BLE_ACTION_DISCONNECTED = 51;
    public static final int BLE_ACTION_RECEIVE = 60;
    public static final int BLE_ACTION_SEND = 70;
    private boolean isScan;
    private static final UUID SERVICE_UUID =
            UUID.fromString("6e40e2e0-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RD_UUID =
            UUID.fromString("6e40e2e1-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WT_UUID =
            UUID.fromString("6e40e2e2-b5a3-f393-e0a9-e50e24dcca9e");

    private static final UUID DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    public static final UUID EDDYSTONE_SERVICE_UUID =
            UUID.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID LOCK_UUID =
            UUID.fromString("a3c87506-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID UNLOCK_UUID =
            UUID.fromString("a3c87507-8ed3-4bdf-8a39-a01bebede295");

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals(BLE_ACTION_NAME)) {
                    int intExtra = intent.getIntExtra("Action", 0);
                    switch (intExtra) {
                        case BLE_ACTION_STARTSCAN:
                            isScan = true;
                            startScan();
                            break;
                        case BLE_ACTION_STOPSCAN:
                            isScan = false;
                            stopScan();
                            break;
                        case BLE_ACTION_CONNECT:
                            String conAddress = intent.getStringExtra("Address");
                            BDevice bDevice = BLEDeviceList.get(conAddress);
                            if (bDevice != null)
                                connectBLEDevice(bDevice);
                            break;
                        case BLE_ACTION_DISCONNECT:
                            String disconAddress = intent.getStringExtra("Address");
                            BDevice bDevice1 = BLEDeviceList.get(disconAddress);
                            if (bDevice1 != null && bDevice1.Gatt != null) {
                                bDevice1.Gatt.disconnect();
                            }
                            break;
                        case BLE_ACTION_SEND:
                            String senaddress = intent.getStringExtra("Address");
                            byte[] senddata = intent.getByteArrayExtra("Data");
                            BDevice sendDevice = BLEDeviceList.get(senaddress);
                            if (sendDevice != null) {
                                writeRXCharacteristic(sendDevice, senddata);
                            }
                            break;
                        case BLE_ACTION_CONNECT_SENDPASSWORD:
                            String address = intent.getStringExtra("Address");
                            BDevice pwdDevice = BLEDeviceList.get(address);
                            AppData.GetInstance(BLEService.this).setneedpassword(true);
                            if (pwdDevice != null) {
                                pwdDevice.LockCode = intent.getStringExtra("LockCode");
                                BluetoothGattService service = pwdDevice.Gatt.getService(EDDYSTONE_SERVICE_UUID);
                                BluetoothGattCharacteristic UNLOCK_UUIDchar = service.getCharacteristic(UNLOCK_UUID);
                                boolean status = pwdDevice.Gatt.readCharacteristic(UNLOCK_UUIDchar);
                                Log.i(TAG, "Read UNLOCK_UUID:" + status);
                            }
                            break;
                        case BLE_ACTION_CONNECT_CHANGEPASSWORD:
                            String changConAddress = intent.getStringExtra("Address");
                            final BDevice bDevice2 = BLEDeviceList.get(changConAddress);
                            AppData.GetInstance(BLEService.this).setneedpassword(true);
                            if (bDevice2 != null) {
                                String lockCode = intent.getStringExtra("LockCode");
                                byte[] temp = lockCode.getBytes("utf-8");
                                byte[] data = new byte[16];
                                for (int i = 0; i < temp.length; i++) {
                                    data[i] = temp[i];
                                }

                                byte[] bLockCode = new byte[16];
                                byte[] bLockCode1 = bDevice2.LockCode.getBytes("utf-8");
                                for (int i = 0; i < bLockCode1.length; i++) {
                                    bLockCode[i] = bLockCode1[i];
                                }

                                byte[] encrypt = Encrypt(data, bLockCode);
                                byte[] d = new byte[17];
                                for (int k = 0; k < 16; k++) {
                                    d[k + 1] = encrypt[k];
                                }
                                Log.i(TAG, "Send CHANGEPASSWORD:" + byteToHex(d));
                                final BluetoothGattService EDDYSTONE_SERVICE = bDevice2.Gatt.getService(EDDYSTONE_SERVICE_UUID);
                                BluetoothGattCharacteristic LOCK_UUIDchar = EDDYSTONE_SERVICE.getCharacteristic(LOCK_UUID);
                                LOCK_UUIDchar.setValue(d);
                                boolean status = bDevice2.Gatt.writeCharacteristic(LOCK_UUIDchar);
                                Log.i(TAG, "write TXchar - status=" + status);
                                if (status) {
                                    bDevice2.LockCode = lockCode;
                                    Timer timer = new Timer();
                                    TimerTask timerTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            try {
                                                BluetoothGattCharacteristic UNLOCK_UUIDchar = EDDYSTONE_SERVICE.getCharacteristic(UNLOCK_UUID);
                                                boolean status = bDevice2.Gatt.readCharacteristic(UNLOCK_UUIDchar);
                                                Log.i(TAG, "Read UNLOCK_UUID:" + status);
                                                this.cancel();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };

                                    timer.schedule(timerTask, 1000);
                                }
                            }
                            break;
                        case BLE_ACTION_CONNECT_REMOVEPASSWORD:
                            String rmAddress = intent.getStringExtra("Address");
                            BDevice rmBDevice = BLEDeviceList.get(rmAddress);
                            AppData.GetInstance(BLEService.this).setneedpassword(false);
                            Toast.makeText(BLEService.this, getResources().getString(R.string.lanyaRemovePasswordSuccess), Toast.LENGTH_LONG).show();
                            if (rmBDevice != null) {
                                byte[] d = new byte[1];
                                d[0] = 0x02;
                                Log.i(TAG, "Send REMOVEPASSWORD:" + byteToHex(d));
                                BluetoothGattService EDDYSTONE_SERVICE = rmBDevice.Gatt.getService(EDDYSTONE_SERVICE_UUID);
                                BluetoothGattCharacteristic LOCK_UUIDchar = EDDYSTONE_SERVICE.getCharacteristic(LOCK_UUID);
                                LOCK_UUIDchar.setValue(d);
                                boolean status = rmBDevice.Gatt.writeCharacteristic(LOCK_UUIDchar);
                                Log.i(TAG, "write TXchar - status=" + status);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

            ;
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
        new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                String key = device.getAddress().toLowerCase().replaceAll(":", "");
                BDevice dev = null;
                if (BLEDeviceList.containsKey(key)) {
                    dev = BLEDeviceList.get(key);
                }
                else {
                    dev = new BDevice();
                    dev.address = key;
                    BLEDeviceList.put(dev.address, dev);
                }
                dev.BLEDevice = device;
                dev.scanRecord = scanRecord;
                dev.rssi = rssi;
                //广播给activity
                Intent intent = new Intent();
                intent.setAction(BLE_ACTION_NAME);
                intent.putExtra("Action", BLE_ACTION_FOUND);
                intent.putExtra("Address", dev.address);
                sendBroadcast(intent);
            }
        };

    /**
     * 蓝牙广播变化
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            mBluetoothAdapter = null;
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.i(TAG, "蓝牙重新启用了");
                            //开始搜索设备
                            if (mBluetoothAdapter == null) {
                                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            }
                            startScan();
                            break;
                        default:
                            break;
                    }
                    break;
            }

        }
    };


    /**
     * 蓝牙状态变化
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            try {
                //status 表示当前和蓝牙连接状态码
                //newState 新状态码
                Log.i(TAG, "进入onConnectionStateChange方法,状态码是:" + status + ",新状态是:" + newState);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    //进入蓝牙连接状态的改变
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        //连接到GATT
                        gatt.discoverServices();
                        Log.i(TAG, "连接到蓝牙");

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        //断开连接
                        Log.i(TAG, "蓝牙已断开");
                        closeBleGatt(gatt);
                        //广播给activity
                        Intent intent = new Intent();
                        intent.setAction(BLE_ACTION_NAME);
                        intent.putExtra("Action", BLE_ACTION_CONNECT_FAILED);
                        intent.putExtra("Address", gatt.getDevice().getAddress().replace(":", "").toLowerCase());
                        sendBroadcast(intent);
                        sendBroadcast(new Intent(intent).putExtra("Action", BLE_ACTION_DISCONNECTED));

                        BDevice bDevice = BLEDeviceList.get(gatt.getDevice().getAddress().replace(":", "").toLowerCase());
                        if (bDevice != null) {
                            bDevice.isConnected = false;
                        }
                    }
                } else {
                    //断开连接
                    Log.i(TAG, "蓝牙已断开");
                    closeBleGatt(gatt);
                    //广播给activity
                    Intent intent = new Intent();
                    intent.setAction(BLE_ACTION_NAME);
                    intent.putExtra("Action", BLE_ACTION_CONNECT_FAILED);
                    intent.putExtra("Address", gatt.getDevice().getAddress().replace(":", "").toLowerCase());
                    sendBroadcast(intent);

                    BDevice bDevice = BLEDeviceList.get(gatt.getDevice().getAddress().replace(":", "").toLowerCase());
                    if (bDevice != null) {
                        bDevice.isConnected = false;
                    }
                }
            }
            catch (Exception e) {

            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            try {
                //得到这个连接的BDevice
                BDevice bDevice = BLEDeviceList.get(gatt.getDevice().getAddress().replace(":", "").toLowerCase());
                bDevice.Gatt = gatt;
                Log.i(TAG, "进入蓝牙服务:" + gatt.getServices().toString() + ", 状态:" + status);
                List<BluetoothGattService> services = gatt.getServices();
                for (int i = 0; i < services.size(); i++) {
                    Log.i(TAG, "所有的服务里UUID:" + services.get(i).getUuid());
                    for (int j = 0; j < services.get(i).getCharacteristics().size(); j++) {
                        Log.i(TAG, "服务里Characteristics的UUID和值:" + services.get(i).getCharacteristics().get(j).getUuid() + ",值是:" + services.get(i).getCharacteristics().get(j).getValue());

                        for (int k = 0; k < services.get(i).getCharacteristics().get(j).getDescriptors().size(); k++) {
                            Log.i(TAG, "Characteristicsz里最坑的UUID:" + services.get(i).getCharacteristics().get(j).getDescriptors().get(k).getUuid());
                        }
                    }
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    //服务发现成功
                    bDevice.GattService = gatt.getService(SERVICE_UUID);
                    if (bDevice.GattService == null) {
                        Log.i(TAG, "Rx服务未找到!");
                        //广播给activity
                        Intent intent = new Intent();
                        intent.setAction(BLE_ACTION_NAME);
                        intent.putExtra("Action", BLE_ACTION_CONNECT_FAILED);
                        intent.putExtra("Address", bDevice.address);
                        sendBroadcast(intent);

                        bDevice.isConnected = false;
                        return;
                    }

                    bDevice.RxChar = bDevice.GattService.getCharacteristic(RD_UUID);
                    if (bDevice.RxChar == null) {
                        Log.i(TAG, "Rx charateristic 没有找到!");
                        //广播给activity
                        Intent intent = new Intent();
                        intent.setAction(BLE_ACTION_NAME);
                        intent.putExtra("Action", BLE_ACTION_CONNECT_FAILED);
                        intent.putExtra("Address", bDevice.address);
                        sendBroadcast(intent);

                        bDevice.isConnected = false;
                        return;
                    }
                    bDevice.TxChar = bDevice.GattService.getCharacteristic(WT_UUID);
                    if (bDevice.TxChar == null) {
                        Log.i(TAG, "Tx charateristic 没有找到!");
                        //广播给activity
                        Intent intent = new Intent();
                        intent.setAction(BLE_ACTION_NAME);
                        intent.putExtra("Action", BLE_ACTION_CONNECT_FAILED);
                        intent.putExtra("Address", bDevice.address);
                        sendBroadcast(intent);

                        bDevice.isConnected = false;
                        return;
                    }
                    BluetoothGattService service = gatt.getService(EDDYSTONE_SERVICE_UUID);
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(LOCK_UUID);
                        boolean status1 = gatt.readCharacteristic(characteristic);
                        Log.i(TAG, "Read LOCK_UUID:" + status1);
                    } else {
                        //开启接收广播
                        gatt.setCharacteristicNotification(bDevice.RxChar, true);
                        BluetoothGattDescriptor descriptor = bDevice.RxChar.getDescriptor(DESCRIPTOR_UUID);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);

                        Log.i(TAG, "设备连上了");
                        //广播给activity
                        Intent intent = new Intent();
                        intent.setAction(BLE_ACTION_NAME);
                        intent.putExtra("Action", BLE_ACTION_CONNECT_SUCCESS);
                        intent.putExtra("Address", bDevice.address);
                        sendBroadcast(intent);
                        bDevice.isConnected = true;
                    }
                } else {
                    L.w("服务发现收到: " + status);
                    //广播给activity
                    Intent intent = new Intent();
                    intent.setAction(BLE_ACTION_NAME);
                    intent.putExtra("Action", BLE_ACTION_CONNECT_FAILED);
                    intent.putExtra("Address", bDevice.address);
                    sendBroadcast(intent);

                    bDevice.isConnected = false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            try {
                Log.i(TAG, gatt.getDevice().getName() + "进入读取蓝牙 " + byteToHex(characteristic.getValue()));
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (LOCK_UUID.equals(characteristic.getUuid())) {
                        if (characteristic.getValue()[0] == 0x00) {
                            //要求输入密码
                            BDevice bDevice = BLEDeviceList.get(gatt.getDevice().getAddress().replace(":", "").toLowerCase());
                            //广播给activity
                            Intent intent = new Intent();
                            intent.setAction(BLE_ACTION_NAME);
                            intent.putExtra("Action", BLE_ACTION_CONNECT_NEEDPASSWORD);
                            intent.putExtra("Address", bDevice.address);
                            sendBroadcast(intent);
                        }
                        else {
                            BDevice bDevice = BLEDeviceList.get(gatt.getDevice().getAddress().replace(":", "").toLowerCase());
                            // Open without unlocking: the sensor's code is the one last stored (Action 34 encrypts with it).
                            if (bDevice.LockCode == null) bDevice.LockCode = AppData.GetInstance(BLEService.this).getMiCODUS();
                            //开启接收广播
                            gatt.setCharacteristicNotification(bDevice.RxChar, true);
                            BluetoothGattDescriptor descriptor = bDevice.RxChar.getDescriptor(DESCRIPTOR_UUID);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);

                            Log.i(TAG, "设备连上了");
                            if (bDevice.isConnected == false) {
                                //广播给activity
                                Intent intent = new Intent();
                                intent.setAction(BLE_ACTION_NAME);
                                intent.putExtra("Action", BLE_ACTION_CONNECT_SUCCESS);
                                intent.putExtra("Address", bDevice.address);
                                sendBroadcast(intent);
                            }
                            bDevice.isConnected = true;
                        }
                    } else if (UNLOCK_UUID.equals(characteristic.getUuid())) {
                        //输入密码，加密发送
                        BDevice bDevice = BLEDeviceList.get(gatt.getDevice().getAddress().replace(":", "").toLowerCase());
                        byte[] temp = bDevice.LockCode.getBytes("utf-8");
                        byte[] data = new byte[16];
                        for (int i = 0; i < temp.length; i++) {
                            data[i] = temp[i];
                        }
                        byte[] d = Encrypt(characteristic.getValue(), data);
                        Log.i(TAG, "Send Password:" + byteToHex(d));
                        characteristic.setValue(d);
                        boolean status1 = gatt.writeCharacteristic(characteristic);
                        Log.i(TAG, "write TXchar - status=" + status1);
                        Timer timer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    BluetoothGattService service = gatt.getService(EDDYSTONE_SERVICE_UUID);
                                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(LOCK_UUID);
                                    boolean status = gatt.readCharacteristic(characteristic);
                                    Log.i(TAG, "Read LOCK_UUID:" + status);
                                    this.cancel();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        timer.schedule(timerTask, 1000);
                    }
                    else if (RD_UUID.equals(characteristic.getUuid())) {
                        //接收数据
                        Log.i(TAG, "接收Read:" + byteToHex(characteristic.getValue()));
                        //广播给activity
                        Intent intent = new Intent();
                        intent.setAction(BLE_ACTION_NAME);
                        intent.putExtra("Action", BLE_ACTION_RECEIVE);
                        intent.putExtra("Address", gatt.getDevice().getAddress().toLowerCase().replace(":", ""));
                        intent.putExtra("Data", characteristic.getValue());
                        sendBroadcast(intent);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "进入onCharacteristicChanged方法");
            if (RD_UUID.equals(characteristic.getUuid())) {
                Log.i(TAG, "接收的蓝牙状态数据text转换为:" + byteToHex(characteristic.getValue()));
                //广播给activity
                Intent intent = new Intent();
                intent.setAction(BLE_ACTION_NAME);
                intent.putExtra("Action", BLE_ACTION_RECEIVE);
                intent.putExtra("Address", gatt.getDevice().getAddress().toLowerCase().replace(":", ""));
                intent.putExtra("Data", characteristic.getValue());
                sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            Log.i(TAG, "进入onCharacteristicWrite方法");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "写入蓝牙状态:写入成功");
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                Log.i(TAG, "写入蓝牙状态:写入失败");
            } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                Log.i(TAG, "写入蓝牙状态:没权限");
            }

            if (WT_UUID.equals(characteristic.getUuid())) {
                Log.i(TAG, "WriteChanged:" + byteToHex(characteristic.getValue()));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i(TAG, "进入了onDescriptorWrite方法");
        }
    };

    public static final String BLE_ACTION_NAME = Application.getInstance().getContext().getPackageName() + ".Message";
    public static HashMap<String, BDevice> BLEDeviceList = new HashMap<>();

    private boolean writeRXCharacteristic(BDevice bDevice, byte[] value) {
        Log.i(TAG, "Send:" + byteToHex(value));
        bDevice.TxChar.setValue(value);
        boolean status = false;
        status = bDevice.Gatt.writeCharacteristic(bDevice.TxChar);
        Log.i(TAG, "write TXchar - status=" + status);
        return status;
    }

    private void connectBLEDevice(BDevice bDevice) {
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getResources().getString(R.string.ble_not_supported), Toast.LENGTH_LONG).show();
            return;
        }

        if (mBluetoothAdapter.isEnabled()) {
            BluetoothGatt gatt = bDevice.BLEDevice.connectGatt(this, false, mGattCallback);
            Log.i(TAG, "正在连接该蓝牙:" + bDevice.address + "状态是:" + gatt.connect());
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "onStart");
        start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        PendingIntent pendingIntent;
        Intent notificationIntent = new Intent();
        if (AppData.GetInstance(this).getLoginType() == 0) {
            notificationIntent.setClass(this, Main.class);
        } else {
            notificationIntent.setClass(this, More.class);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this)
                    .setChannelId(Noti.channel_Id)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }
        else {
            notification = new Notification.Builder(this)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }
        notification.defaults = Notification.DEFAULT_VIBRATE;
        startForeground(1, notification);
        start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        //注册蓝牙状态广播
        IntentFilter ble = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        ble.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        ble.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bleReceiver, ble);

        //注册消息广播
        IntentFilter msg = new IntentFilter();
        msg.addAction(BLE_ACTION_NAME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, msg, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, msg);
        }

        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getResources().getString(R.string.ble_not_supported), Toast.LENGTH_LONG).show();
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        unregisterReceiver(bleReceiver);
        unregisterReceiver(messageReceiver);
        BLEDeviceList.clear();
    }

    private void start() {
    }

    private void startScan(){
        if (isScan== false)return;
        Log.i(TAG, "startScan");
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    private void stopScan() {
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            Log.i(TAG, "stopScan");
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    //关闭蓝牙连接
    public void closeBleGatt(BluetoothGatt mGatt) {
        if (mGatt != null) {
            refreshDeviceCache(mGatt);
            mGatt.disconnect();
            mGatt.close();
        }
    }

    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                //通过反射调用隐藏的refresh方法清除缓存
                Method method = gatt.getClass().getMethod("refresh");
                if (method != null) {
                    return ((Boolean) method.invoke(gatt)).booleanValue();
                }
            } catch (Exception e) {
                Log.i(TAG, "刷新蓝牙缓存出现异常");
            }
        }
        return false;
    }

    public static byte[] Encrypt(byte[] value, byte[] key) throws Exception
    {
        SecretKey secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(value);
    }

    /**
     * bytes转换成hexString
     *
     * @param bytes
     *            字节数组
     * @return 16进制字符串
     */
    public static String byteToHex(byte[] bytes) {
        String strHex = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < bytes.length; n++) {
            strHex = Integer.toHexString(bytes[n] & 0xFF);
            sb.append((strHex.length() == 1) ? "0" + strHex : strHex); // 每个字节由两个字符表示，位数不够，高位补0
        }
        return sb.toString().trim();
    }

    /**
     * 将hex字符串转换成字节数组
     *
     * @param hex
     * @return 字节数组
     */
    public static byte[] hexToByte(String hex) {
        int m = 0, n = 0;
        int byteLen = hex.length() / 2; // 每两个字符描述一个字节
        byte[] ret = new byte[byteLen];
        for (int i = 0; i < byteLen; i++) {
            m = i * 2 + 1;
            n = m + 1;
            Integer intVal = Integer.decode("0x" + hex.substring(i * 2, m) + hex.substring(m, n));
            ret[i] = Byte.valueOf(intVal.byteValue());
        }
        return ret;
    }
}
