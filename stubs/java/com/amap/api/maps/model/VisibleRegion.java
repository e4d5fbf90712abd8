// Stand-in for the AMap SDK's VisibleRegion (not served here): only the bounds.
package com.amap.api.maps.model;

public class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
