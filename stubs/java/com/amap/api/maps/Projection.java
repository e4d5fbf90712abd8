// Stand-in for the AMap SDK's Projection (not served here): only the visible region.
package com.amap.api.maps;

import com.amap.api.maps.model.VisibleRegion;

public class Projection {
	private final AMap map;

	Projection(AMap map) {
		this.map = map;
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(map.visibleBounds());
	}
}
