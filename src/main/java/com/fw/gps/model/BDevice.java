/*
 * Holds one scanned Bluetooth LE device. It keeps the scan data (address, name, signal strength,
 * raw advertisement), its GATT connection handles with the send and receive characteristics, and
 * the readings and settings it reports. Every field is public and nothing here changes state by
 * itself.
 */
package com.fw.gps.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class BDevice {

    public BluetoothDevice BLEDevice;
    public String address;
    public String name;
    public int rssi = 0;
    public byte[] scanRecord;

    public boolean isConnected = false;
    public boolean enable = false;
    public BluetoothGatt Gatt;
    public BluetoothGattService GattService;
    public BluetoothGattCharacteristic TxChar;// 发送到硬件
    public BluetoothGattCharacteristic RxChar;// 硬件返回的

    public String version;
    public String LockCode;// 锁编码
    public String voltage;
    public String temperature;
    public String humidity;
    /**
     * The limits, intervals, voltage and readings are all kept as strings, and nothing here parses
     * them or checks their ranges.
     */
    public String tLowerLimit;
    public String tUpperLimit;
    public String hUpperLimit;
    public String hLowerLimit;
    public String readInterval;
    public String writeInterval;
    public String key;

    public int hasHumidity;
    public int isnearby = 0;
    public int isFollow = 0;
    public String createTime;//时间
    public int type;
}
