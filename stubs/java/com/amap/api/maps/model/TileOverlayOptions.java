// Stand-in for the AMap SDK's TileOverlayOptions (not served here).
package com.amap.api.maps.model;

public class TileOverlayOptions {
	private TileProvider tileProvider;
	private float zIndex;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}

	public float getZIndex() {
		return zIndex;
	}
}
