package com.fw.map;

/**
 * A point tagged with its datum: 1 WGS84 (GPS), 2 GCJ02 (the China map offset), 3 BD09. getLat and
 * getLon return the values as given; the other getters convert. Outside China GCJ02 equals WGS84.
 */
public class FLatLon {
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	private int type;
	private double lat;
	private double lon;
	private double gcj02Lat;
	private double gcj02Lon;
	private double wgs84Lat;
	private double wgs84Lon;

	public FLatLon(int type, double lat, double lon) {
		this.type = type;
		this.lat = lat;
		this.lon = lon;
		if (type == 1) {
			double[] d = offset(lat, lon);
			wgs84Lat = lat;
			wgs84Lon = lon;
			gcj02Lat = lat + d[0];
			gcj02Lon = lon + d[1];
			return;
		}
		gcj02Lat = lat;
		gcj02Lon = lon;
		if (type == 3) {
			double x = lon - 0.0065, y = lat - 0.006;
			double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
			double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
			gcj02Lat = z * Math.sin(theta);
			gcj02Lon = z * Math.cos(theta);
		}
		// One step back by the offset of the point itself; good to a few metres.
		double[] d = offset(gcj02Lat, gcj02Lon);
		wgs84Lat = gcj02Lat - d[0];
		wgs84Lon = gcj02Lon - d[1];
	}

	private static double[] offset(double lat, double lon) {
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new double[] { 0, 0 };
		}
		double x = lon - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { dLat, dLon };
	}

	public double getLat() {
		return lat;
	}
	public double getLon() {
		return lon;
	}
	public double getWGS84Lat() {
		return wgs84Lat;
	}
	public double getWGS84Lon() {
		return wgs84Lon;
	}
	public double getGCJ02Lat() {
		return gcj02Lat;
	}
	public double getGCJ02Lon() {
		return gcj02Lon;
	}

	@Override
	public String toString() {
		return type + ":" + lat + "," + lon;
	}
}
