// Stand-in for the AMap SDK's MyLocationStyle (not served here): keeps what it is given.
package com.amap.api.maps.model;

public class MyLocationStyle {
	private int myLocationType;
	private BitmapDescriptor myLocationIcon;
	private long interval;
	private boolean showMyLocation = true;

	public MyLocationStyle myLocationType(int type) {
		myLocationType = type;
		return this;
	}

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		myLocationIcon = icon;
		return this;
	}

	public MyLocationStyle interval(long interval) {
		this.interval = interval;
		return this;
	}

	public MyLocationStyle showMyLocation(boolean show) {
		showMyLocation = show;
		return this;
	}

	public int getMyLocationType() {
		return myLocationType;
	}

	public BitmapDescriptor getMyLocationIcon() {
		return myLocationIcon;
	}

	public long getInterval() {
		return interval;
	}

	public boolean isMyLocationShowing() {
		return showMyLocation;
	}
}
