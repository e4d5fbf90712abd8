// Stand-in for the AMap SDK's MarkerOptions (not served here).
package com.amap.api.maps.model;

public class MarkerOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private String title;
	private float rotateAngle;
	private float anchorU = 0.5f;
	private float anchorV = 1f;
	private float zIndex;
	private int infoWindowOffsetX;
	private int infoWindowOffsetY;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions rotateAngle(float rotateAngle) {
		this.rotateAngle = rotateAngle;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public MarkerOptions setInfoWindowOffset(int x, int y) {
		infoWindowOffsetX = x;
		infoWindowOffsetY = y;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public float getRotateAngle() {
		return rotateAngle;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public float getZIndex() {
		return zIndex;
	}

	public int getInfoWindowOffsetX() {
		return infoWindowOffsetX;
	}

	public int getInfoWindowOffsetY() {
		return infoWindowOffsetY;
	}
}
