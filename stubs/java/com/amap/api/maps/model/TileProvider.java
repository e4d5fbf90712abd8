// Stand-in for the AMap SDK's TileProvider (not served here).
package com.amap.api.maps.model;

public interface TileProvider {
	Tile getTile(int x, int y, int zoom);

	int getTileWidth();

	int getTileHeight();
}
