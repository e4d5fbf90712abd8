/*
 * Plain data record for one alarm: its position, type, times, device name and read flag.
 */
package com.fw.gps.model;

public class Alarm {
    public int id;
    public double lat ;
    public double lng;
    public String alarmType;
    public String time;
    public String reTime;
    public String deviceName;
    public boolean read;
}
