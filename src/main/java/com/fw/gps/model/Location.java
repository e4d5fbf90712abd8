/*
 * Plain data record for one device position report: its coordinates, speed, course, status and
 * sensor values.
 */
package com.fw.gps.model;

public class Location {

    public int deviceid;
    public String sn;
    public String name;
    public String time;
    public String time1;
    public double lat;
    public double lng;
    public double speed;
    public int course;
    public int distance;
    public int model;
    public String otherInfo;
    public String voltage;
    public int intStatus;
    public String strStatus;
    public int isGPS;
    public int icon;
    public int btype;
    public boolean isStop;
    public String StopTime;

    /**
     * These status values start at -1, so a field that was never filled stays distinct from a
     * reported zero.
     */
    public int battery = -1;
    public int signal = -1;
    public int gps = -1;
    public int bd = -1;
    public int glonass = -1;
    public int power = -1;
    public int acc = -1;
    public int sfcf = -1;

    public int isXm;
    public String workModel;
}
