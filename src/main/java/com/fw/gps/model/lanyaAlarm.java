/*
 * Plain data record for one Bluetooth sensor alarm: the sensor and device, position, warning type
 * and content, times and read flag.
 */
package com.fw.gps.model;

public class lanyaAlarm {
    public int id;

    public String sensorMac;
    public String deviceName;
    public String lat;
    public String lng;
    public String alarmType;
    public String warnType;
    public String time;
    public String address;
    public String warnContent;
    public String reTime;
    public boolean read;
    public String createTime;
}
