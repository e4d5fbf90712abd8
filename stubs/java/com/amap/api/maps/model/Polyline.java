// Stand-in for the AMap SDK's Polyline (not served here): keeps its options.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Polyline {
	private final AMap map;
	private final PolylineOptions options;

	public Polyline(AMap map, PolylineOptions options) {
		this.map = map;
		this.options = options;
	}

	public PolylineOptions getOptions() {
		return options;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
