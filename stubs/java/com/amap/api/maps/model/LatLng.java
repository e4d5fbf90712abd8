// Stand-in for the AMap SDK's LatLng (not served here). The checked form clamps the latitude to
// [-90, 90] and wraps the longitude into [-180, 180).
package com.amap.api.maps.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this(latitude, longitude, true);
	}

	public LatLng(double latitude, double longitude, boolean isCheck) {
		if (isCheck) {
			latitude = Math.max(-90, Math.min(90, latitude));
			if (longitude < -180 || longitude >= 180) {
				longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
			}
		}
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
