package com.fw.map;

import android.content.Context;

import com.amap.api.maps.model.Tile;
import com.amap.api.maps.model.TileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Tiles of one Google tile source for the AMap view, read from the local folder named after the
 * source (cacheName) as zoom/x/y.png. Nothing is downloaded, so the address template, map type and
 * underlay flag are not needed, and a missing file means no tile.
 */
public class LocalTileTileProvider implements TileProvider {
	private File dir;

	public LocalTileTileProvider(Context context, String cacheName, String url, int mapType, boolean underlay) {
		dir = new File(context.getCacheDir(), cacheName);
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {
		File file = new File(dir, zoom + "/" + x + "/" + y + ".png");
		if (!file.isFile()) {
			return null;
		}
		try {
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			return new Tile(getTileWidth(), getTileHeight(), data);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int getTileWidth() {
		return 256;
	}

	@Override
	public int getTileHeight() {
		return 256;
	}
}
