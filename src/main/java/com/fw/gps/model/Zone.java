/*
 * Plain data record for one geofence. Its position, points and radius are kept as strings, along
 * with an alarm flag and a fence type.
 */
package com.fw.gps.model;

public class Zone {
	public int id;
	public String name;
	public String lat;
	public String lng;
	public String address;
	public String points;
	public String radius;
	public int isAlarm;
	public String createTime;
	public String fenceType;
}
