/*
 * Contract shared by FMapView and the child map fragments it wraps, so the wrapper can forward
 * each call unchanged and reuse the same listener types. All four map-type constants are nonzero,
 * and FMapView relies on that when it treats 0 as an unloaded cache. The tile URL templates are
 * built once at class initialization. The standard and satellite templates embed the default
 * locale's language and upper-cased country and use %d slots for x, y and zoom, while the terrain
 * template uses brace placeholders.
 */
package com.fw.map;

import java.util.List;
import java.util.Locale;

public interface IFMapView {

	public static final String LOGTAG = "MapView";

	public static final int MapType_BaiDu = 1;

	public static final int MapType_Google = 2;

	public static final int MapType_GaoDe = 3;

	/**
	 * FMapView.initNewMap serves this with the same child fragment as MapType_GaoDe.
	 */
	public static final int MapType_Tile_Google = 4;
    
	public static final int TileType_Standard = 1;

	public static final int TileType_Satellite = 2;

	public static final String Tile_Google_Terrain = "https://gac-geo.googlecnapps.cn/maps/vt/lyrs=p&hl=zh-CN&gl=cn&scale=2&x={x}&y={y}&z={z}";

	/**
	 * The locale is read once when the interface initializes, so a later locale change does not
	 * show up in these URLs.
	 */
	public static final String Tile_Google_Standard = "https://gac-geo.googlecnapps.cn/maps/vt/lyrs=m&hl=" + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry().toUpperCase() + "&gl=cn&scale=2&x=%d&y=%d&z=%d";

	public static final String Tile_Google_Satellite = "https://gac-geo.googlecnapps.cn/maps/vt/lyrs=s,m&hl=" + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry().toUpperCase() + "&gl=cn&scale=2&x=%d&y=%d&z=%d";

	public void setOnFMapStatusChangedListener(OnFMapStatusChangedListener onFMapStatusChangedListener);
	
	public void setOnFMapLoadedListener(OnFMapLoadedListener onFMapLoadedListener);

	public void setOnFMyLocationListener(OnFMyLocationListener onMyLocationListener);
	
	public void setOnPopClickListener(OnPopClickListener onPopClickListener);
	
	public void setOnGeocodeListener(OnGeocodeListener onGeocodeListener);

	public void setOnMapLongClick(OnMapLongClickListener onMapLongClickListener);

	public void setOnMapClick(OnMapClickListener onMapClickListener);
	
	/**
	 * In FMapView a null center or a zoom of 0 or less keeps the current value.
	 */
	public void setMapStatus(FMapStatus fMapStatus);
	
	public void setMapType(int mapType, int tileType);

	public void setZoom(float zoom);

	public FMapStatus getMapStatus();

	public void onDestroy();

	public void onPause();

	public void onResume();

	public float getMaxZoomLevel();

	public float getMinZoomLevel();

	public void setMyLocationEnabled(boolean enable);
	
	public void setTrafficEnabled(boolean enable);

	public void setMyLocationCompassEnable(boolean enable);

	public void setMarker(FMarker fMarker);
	
	public void removeMarker(FMarker fMarker);

	public void setPolygon(FPolygon fPolygon);

	public void removePolygon(FPolygon fPolygon);
	
    public void removeAll();
    
    public void showAll(List<FLatLon> listLatLons);
    
    public void showPop(FMarker fMarker);
    
    public void hiddenPop();
    
    /**
     * Returns nothing; FMapView delivers the address through OnGeocodeListener.
     */
    public void getGeocode(FLatLon fLatLon);
    
    public boolean isSupoortSmoothMove();

    public interface OnFMapStatusChangedListener {
    	public void OnFMapStatusChanged(FMapStatus fMapStatus);
    }

    public interface OnFMapLoadedListener {
    	public void OnFMapLoaded();
    }

    public interface OnFMyLocationListener {
    	public void onReceiveLocation(FLatLon fLatLon);
    }

	public interface OnPopClickListener {
		public void OnPopClick(FMarker fMarker);
	}

	public interface OnGeocodeListener {
		public void OnGeocode(String s);
	}
	
	public interface OnMapLongClickListener {
		public void onMapLongClick(FLatLon fLatLon);
	}
	
	public interface OnMapClickListener {
		public void onMapClick(FLatLon fLatLon);
	}
}
