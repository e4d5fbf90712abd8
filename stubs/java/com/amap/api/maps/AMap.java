// Stand-in for the AMap SDK's AMap (not served here): keeps what the app puts on the map, the
// camera, the settings and the listeners; draws no base map. Tests read getMarkers() and the other
// lists, tap a marker with clickMarker() or the map with clickMap(), and click the shown info
// window view.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private Location myLocation;
	private MyLocationStyle myLocationStyle;
	private LocationSource locationSource;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapClickListener onMapClickListener;
	private FrameLayout view;
	private Marker infoWindowMarker;
	private View infoWindow;

	AMap() {
	}

	void setView(FrameLayout view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public int getMapType() {
		return mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	// Base-map styling: there is no base map here to style.
	public void setMapTextZIndex(int zIndex) {
	}

	public void showBuildings(boolean show) {
	}

	public void showIndoorMap(boolean show) {
	}

	public void showMapText(boolean show) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	// My location: enabling activates the source with a listener that keeps the last fix.
	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		if (locationSource == null) {
			return;
		}
		if (enabled) {
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					myLocation = location;
				}
			});
		} else {
			locationSource.deactivate();
		}
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public Location getMyLocation() {
		return myLocation;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	public MyLocationStyle getMyLocationStyle() {
		return myLocationStyle;
	}

	// Camera. At zoom z a pixel spans 360 / (256 * 2^z) degrees on both axes (no Mercator stretch).
	// Moves are reported to the camera listener set at the time of the move, on the main looper.
	public void moveCamera(CameraUpdate update) {
		LatLng target = update.target != null ? update.target : camera.target;
		float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
		if (update.bounds != null) {
			LatLng ne = update.bounds.northeast;
			LatLng sw = update.bounds.southwest;
			target = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
			zoom = (float) Math.min(zoomFor(ne.longitude - sw.longitude, width() - 2 * update.padding),
					zoomFor(ne.latitude - sw.latitude, height() - 2 * update.padding));
		}
		zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), zoom));
		camera = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
		final CameraPosition position = camera;
		final OnCameraChangeListener listener = onCameraChangeListener;
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onCameraChange(position);
					listener.onCameraChangeFinish(position);
				}
			});
		}
	}

	private static double zoomFor(double spanDegrees, int pixels) {
		return Math.log(360.0 * Math.max(pixels, 1) / (256 * spanDegrees)) / Math.log(2);
	}

	private int width() {
		return view != null && view.getWidth() > 0 ? view.getWidth() : 256;
	}

	private int height() {
		return view != null && view.getHeight() > 0 ? view.getHeight() : 256;
	}

	LatLngBounds visibleBounds() {
		double degrees = 360 / (256 * Math.pow(2, camera.zoom));
		double halfLon = width() * degrees / 2;
		double halfLat = height() * degrees / 2;
		LatLng c = camera.target;
		return new LatLngBounds(new LatLng(Math.max(c.latitude - halfLat, -90), c.longitude - halfLon, false),
				new LatLng(Math.min(c.latitude + halfLat, 90), c.longitude + halfLon, false));
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public float getMaxZoomLevel() {
		return 20;
	}

	public float getMinZoomLevel() {
		return 3;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	// Content.
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		return polyline;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(this, options);
		polygons.add(polygon);
		return polygon;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(this, options);
		tileOverlays.add(overlay);
		return overlay;
	}

	public void clear() {
		showInfoWindow(null);
		markers.clear();
		polylines.clear();
		polygons.clear();
		tileOverlays.clear();
	}

	// Called by the overlays' remove().
	public void removeOverlay(Object overlay) {
		if (overlay == infoWindowMarker) {
			showInfoWindow(null);
		}
		markers.remove(overlay);
		polylines.remove(overlay);
		polygons.remove(overlay);
		tileOverlays.remove(overlay);
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	public List<Polygon> getPolygons() {
		return new ArrayList<Polygon>(polygons);
	}

	public List<TileOverlay> getTileOverlays() {
		return new ArrayList<TileOverlay>(tileOverlays);
	}

	// A user's tap on a marker: the listener first; unless it takes the tap, the info window opens.
	public void clickMarker(Marker marker) {
		if (!marker.isClickable()) {
			return;
		}
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	// A user's tap on the map at the given point.
	public void clickMap(LatLng point) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}

	// Called by Marker. Puts the adapter's window in the middle of the map view (clicking it
	// reports an info window click); null closes the open window.
	public void showInfoWindow(final Marker marker) {
		if (infoWindow != null && infoWindow.getParent() != null) {
			((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
		}
		infoWindow = null;
		infoWindowMarker = marker;
		if (marker == null || infoWindowAdapter == null || view == null) {
			return;
		}
		View window = infoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null) {
			return;
		}
		if (window.getParent() != null) {
			((ViewGroup) window.getParent()).removeView(window);
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		infoWindow = window;
	}

	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}
}
