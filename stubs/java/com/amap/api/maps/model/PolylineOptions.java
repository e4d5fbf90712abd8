// Stand-in for the AMap SDK's PolylineOptions (not served here).
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private int color = 0xFF000000;
	private float width = 10;
	private float zIndex;
	private boolean dottedLine;
	private BitmapDescriptor customTexture;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public PolylineOptions setDottedLine(boolean dottedLine) {
		this.dottedLine = dottedLine;
		return this;
	}

	public PolylineOptions setCustomTexture(BitmapDescriptor texture) {
		customTexture = texture;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public float getZIndex() {
		return zIndex;
	}

	public boolean isDottedLine() {
		return dottedLine;
	}

	public BitmapDescriptor getCustomTexture() {
		return customTexture;
	}
}
