package com.fw.map.utils;

/**
 * Great-circle distance and direction between two points given in degrees.
 */
public class LocationUtils {
	private static final double EARTH_RADIUS = 6371008.8;

	/**
	 * Distance in metres.
	 */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * Direction from the first point to the second, in degrees clockwise from north, 0 to 360.
	 */
	public static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2);
		double dl = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dl) * Math.cos(f2);
		double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/**
	 * Course of a move from the first point to the second.
	 */
	public static double getAngle(double lat1, double lng1, double lat2, double lng2) {
		return bearing(lat1, lng1, lat2, lng2);
	}
}
