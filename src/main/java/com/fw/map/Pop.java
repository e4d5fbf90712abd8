package com.fw.map;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fw.gps.otj.R;
import com.fw.gps.util.Unit;

/**
 * Data of a marker's info window. render writes the name and, one item a line, the rest into the
 * fmapview_pop_view layout.
 */
public class Pop {
	private String name;
	private String sn;
	private String time;
	private String time1;
	private String stopTime;
	private String strStatus;
	private String workModel;
	private String voltage;
	private String other;
	private String address;
	private double speed;
	private int status;
	private int course;
	private int mode;
	private int mileage = -1;
	private int battery = -1;
	private int power;
	private int gps;
	private int btype;
	private int glonass;
	private int bd;
	private int signal;
	private int sfcf;
	private int acc;

	public void render(Context context, View view) {
		StringBuilder s = new StringBuilder(Unit.getSpeedStr(context, speed, 1));
		line(s, time);
		line(s, strStatus);
		line(s, stopTime);
		if (mileage != -1) {
			line(s, Unit.getDistanceStr(context, mileage / 1000.0, 2));
		}
		if (battery != -1) {
			line(s, battery + "%");
		}
		line(s, voltage);
		line(s, other);
		line(s, address);
		((TextView) view.findViewById(R.id.tv_pop_name)).setText(name);
		((TextView) view.findViewById(R.id.tv_pop_info)).setText(s);
	}

	private static void line(StringBuilder s, String text) {
		if (text != null && text.length() > 0) {
			s.append('\n').append(text);
		}
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setTime1(String time1) {
		this.time1 = time1;
	}
	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}
	public void setstrStatus(String strStatus) {
		this.strStatus = strStatus;
	}
	public void setWorkModel(String workModel) {
		this.workModel = workModel;
	}
	public void setVoltage(String voltage) {
		this.voltage = voltage;
	}
	public void setOther(String other) {
		this.other = other;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setCourse(int course) {
		this.course = course;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public int getMileage() {
		return mileage;
	}
	public void setMileage(int mileage) {
		this.mileage = mileage;
	}
	public int getBattery() {
		return battery;
	}
	public void setBattery(int battery) {
		this.battery = battery;
	}
	public void setPower(int power) {
		this.power = power;
	}
	public void setGps(int gps) {
		this.gps = gps;
	}
	public void setBtype(int btype) {
		this.btype = btype;
	}
	public void setGlonass(int glonass) {
		this.glonass = glonass;
	}
	public void setBd(int bd) {
		this.bd = bd;
	}
	public void setSignal(int signal) {
		this.signal = signal;
	}
	public void setSfcf(int sfcf) {
		this.sfcf = sfcf;
	}
	public void setAcc(int acc) {
		this.acc = acc;
	}
}
