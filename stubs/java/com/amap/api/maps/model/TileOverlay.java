// Stand-in for the AMap SDK's TileOverlay (not served here): keeps its options and visibility;
// no tile is ever asked for.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class TileOverlay {
	private final AMap map;
	private final TileOverlayOptions options;
	private boolean visible = true;

	public TileOverlay(AMap map, TileOverlayOptions options) {
		this.map = map;
		this.options = options;
	}

	public TileOverlayOptions getOptions() {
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
