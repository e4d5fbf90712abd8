// Stand-in for the AMap SDK's Polygon (not served here): keeps its options and visibility.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Polygon {
	private final AMap map;
	private final PolygonOptions options;
	private boolean visible;

	public Polygon(AMap map, PolygonOptions options) {
		this.map = map;
		this.options = options;
		visible = options.isVisible();
	}

	public PolygonOptions getOptions() {
		return options;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
