package com.fw.map;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of everything drawn on a map. Each overlay gets its own id unless the caller sets one, so
 * overlays made without an id never replace each other. object holds the map's own drawing.
 */
public class FOverlay {
	public static final int Type_Marker_Circle = 1;
	public static final int Type_Marker_Triangle = 2;
	public static final int Type_Marker_Rectangle_Circle = 3;
	public static final int Type_Marker_Rectangle_Triangle = 4;

	private static final AtomicInteger nextId = new AtomicInteger();

	private String overlayId = "overlay_" + nextId.incrementAndGet();
	private int type;
	private Object object;
	private View markerView;

	public String getOverlayId() {
		return overlayId;
	}
	public void setOverlayId(String overlayId) {
		this.overlayId = overlayId;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public Object getObject() {
		return object;
	}
	public void setObject(Object object) {
		this.object = object;
	}
	public View getMarkerView() {
		return markerView;
	}
	public void setMarkerView(View markerView) {
		this.markerView = markerView;
	}
}
