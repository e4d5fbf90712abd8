// Stand-in for the AMap SDK's Marker (not served here): keeps its options and state; the map it
// is on shows its info window and drops it on remove().
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
	private final AMap map;
	private final MarkerOptions options;
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;
	private float rotateAngle;
	private Object object;
	private boolean clickable = true;

	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
		position = options.getPosition();
		icon = options.getIcon();
		title = options.getTitle();
		rotateAngle = options.getRotateAngle();
	}

	public MarkerOptions getOptions() {
		return options;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public float getRotateAngle() {
		return rotateAngle;
	}

	public void setRotateAngle(float rotateAngle) {
		this.rotateAngle = rotateAngle;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown()) {
			map.showInfoWindow(null);
		}
	}

	public boolean isInfoWindowShown() {
		return map.getInfoWindowMarker() == this;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
