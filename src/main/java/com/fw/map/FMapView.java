/*
 * Wraps a swappable child map fragment behind IFMapView, so callers keep one object while the map
 * implementation underneath changes. Center, zoom, overlays, the open pop and the my-location
 * flags are held here and replayed onto each new child in its load callback. Other calls go to the
 * current child when there is one. Listeners set here are reached through forwarders installed on
 * each child, so they survive a map switch. The child is first built in onActivityCreated because
 * setMapType needs the fragment manager, and calls made before then are stored and applied later.
 */
package com.fw.map;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.otj.activity.Application;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class FMapView extends FMapFragment implements IFMapView {

    /**
     * Current child map fragment. It is null until initNewMap builds one, and every forwarding
     * method checks for that.
     */
    private IFMapView mapView;

    /**
     * Last known camera state. The constructor seeds it, setMapStatus merges into it, and the
     * child's status-changed callback replaces it wholesale.
     */
    private FMapStatus mapStatus;

	/**
	 * Lets the caller's OnFMapLoaded listener fire only once per FMapView, even though each new
	 * child fires its own load callback after a map type switch.
	 */
	private boolean firstLoad = true;

	private int mapType;

	private int tileType;

	/**
	 * Cached map type shared by the static helpers. 0 means not yet loaded, which works because no
	 * MapType constant is 0.
	 */
	private static int YWMapType;

	private SharedPreferences sp;

    private boolean enableMyLocation;
    private boolean enableMyLocationCompass;

	private String GPS_ACTION = LocationManager.PROVIDERS_CHANGED_ACTION;
	private Receiver gpsReceiver;

	/**
	 * Overlays keyed by overlay id and kept apart from any child map, so they can be added again
	 * after a switch or a late load.
	 */
	private ConcurrentMap<String, FOverlay> hashMapOverlay;

	private Context context;
	private GGMapView ggMapView;
	private GDMapView gdMapView;
	private IFMapView.OnFMapLoadedListener onFMapLoadedListener;
	private IFMapView.OnFMapStatusChangedListener onFMapStatusChangedListener;
	private IFMapView.OnFMyLocationListener onFMyLocationListener;
	private IFMapView.OnPopClickListener onPopClickListener;
	private IFMapView.OnGeocodeListener onGeocodeListener;
	private IFMapView.OnMapLongClickListener onMapLongClickListener;
	private IFMapView.OnMapClickListener onMapClickListener;
	/**
	 * Marker whose pop is open, so restoreOverlay can reopen it on a new child.
	 */
	private FMarker showPop;

	public static FMapView newInstance() {
		FMapView f = new FMapView();
        return f;
    }

    public FMapView(){
        // Uses the application context, so the preferences and the broadcast registration do not
        // depend on an attached activity.
        context = Application.getInstance();
        hashMapOverlay = new ConcurrentHashMap<String, FOverlay>();
		sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    	mapStatus = new FMapStatus();
    	mapStatus.setZoom(2.8f);
    	mapStatus.setCenter(new FLatLon(1, 27.4545,104.011));
    	// Map and tile types persist in the "config" preferences, defaulting to MapType_Tile_Google
    	// and TileType_Standard.
    	mapType = sp.getInt("FMapView.MapType", IFMapView.MapType_Tile_Google);
    	tileType = sp.getInt("FMapView.TileType", IFMapView.TileType_Standard);
    }
    
    /**
     * Persists the types for FMapView instances constructed later and updates the static cache. It
     * does not switch the map of an existing instance; setMapType does that.
     */
    public static void setYWMapType(int mapType, int tileType){
    	SharedPreferences sp = Application.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putInt("FMapView.MapType", mapType).commit();
    	sp.edit().putInt("FMapView.TileType", tileType).commit();
    	YWMapType = mapType;
    }

    /**
     * Maps the cached type to a coordinate label; for example MapType_BaiDu (1) gives "BaiDu".
     */
    public static String getYWCoorType(){
    	String CoorType = "";
    	
    	// Lazily loads the cached type. If the preference is also unset it is MapType_Tile_Google,
    	// as in the constructor.
    	if (YWMapType == 0){
    		SharedPreferences sp = Application.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
    		YWMapType = sp.getInt("FMapView.MapType", IFMapView.MapType_Tile_Google);
        }
    	
    	switch (YWMapType) {
    	case IFMapView.MapType_BaiDu:
    		CoorType = "BaiDu";    	
    		break;
    	case IFMapView.MapType_Google:
    		CoorType = "Google";
    		break;
    	case IFMapView.MapType_GaoDe:
    		// MapType_GaoDe and MapType_Tile_Google report the same coordinate type as
    		// MapType_Google. An unknown type yields an empty string.
    		CoorType = "Google";		
    		break;		
    	case IFMapView.MapType_Tile_Google:
    		CoorType = "Google";
    		break;
    	default:
    		
    	}
        return CoorType;
    }
    
    /**
     * Wraps the two coordinates in an FLatLon tagged by the cached map type, loading that type on
     * first use just as getYWCoorType does.
     */
    public static FLatLon getYWLatLon(double l1, double l2){
    	
    	if (YWMapType == 0){
    		SharedPreferences sp = Application.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
    		YWMapType = sp.getInt("FMapView.MapType", IFMapView.MapType_Tile_Google);
        }
    	
    	// MapType_BaiDu is tagged 3 and the other three types are tagged 2. An unknown type
    	// returns null, so callers must check.
    	switch (YWMapType) {
    	case IFMapView.MapType_BaiDu:
    		return new FLatLon(3,l1,l2);
    	case IFMapView.MapType_Google:
    		return new FLatLon(2,l1,l2);
    		
    	case IFMapView.MapType_GaoDe:
    		return new FLatLon(2,l1,l2);
    	case IFMapView.MapType_Tile_Google:
    		return new FLatLon(2,l1,l2);		
    	default:
    		return null;
    	}
 
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmapview, container, false);
        return view;
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Status goes in first: with no child yet it only updates the stored status, which
        // initNewMap then hands to the new child.
        setMapStatus(mapStatus);
        setMapType(mapType, tileType);
    }
	
	@Override
	public void setOnFMapStatusChangedListener(
			final OnFMapStatusChangedListener onFMapStatusChangedListener) {
		this.onFMapStatusChangedListener = onFMapStatusChangedListener;
	}

	@Override
	public void setOnFMapLoadedListener(
			final OnFMapLoadedListener onFMapLoadedListener) {
		this.onFMapLoadedListener = onFMapLoadedListener;
	}

	@Override
	public void setOnFMyLocationListener(final OnFMyLocationListener onFMyLocationListener) {
		this.onFMyLocationListener = onFMyLocationListener;
	}

	@Override
	public void setOnPopClickListener(OnPopClickListener onPopClickListener) {
		this.onPopClickListener = onPopClickListener;
	}

	@Override
	public void setOnGeocodeListener(OnGeocodeListener onGeocodeListener) {
		this.onGeocodeListener = onGeocodeListener;
	}

	@Override
	public void setOnMapLongClick(OnMapLongClickListener onMapLongClickListener) {
		this.onMapLongClickListener = onMapLongClickListener;
	}

	@Override
	public void setOnMapClick(OnMapClickListener onMapClickListener) {
		this.onMapClickListener = onMapClickListener;
	}

	/**
	 * Merges the given status with the stored one in both directions: a null center or a zoom of 0
	 * or less in the argument is filled from the stored status, otherwise the stored status adopts
	 * the value. The argument itself is changed before it is forwarded. Example: stored zoom 2.8
	 * and an argument with zoom 0 and a new center leave the argument at zoom 2.8 and the stored
	 * status at the new center.
	 */
	@Override
	public void setMapStatus(FMapStatus mapStatus) {
		if (mapStatus.getCenter() == null) {
			mapStatus.setCenter(this.mapStatus.getCenter());
		}
		else {
			this.mapStatus.setCenter(mapStatus.getCenter());
		}

		if (mapStatus.getZoom() <= 0) {
			mapStatus.setZoom(this.mapStatus.getZoom());
		}
		else {
			this.mapStatus.setZoom(mapStatus.getZoom());

			// A new zoom makes any stored bounds stale, so they are cleared.
			this.mapStatus.setNortheast(null);
			this.mapStatus.setSouthwest(null);
		}

		if (Application.isLog) {
			Log.i(LOGTAG, "FMapView.setMapStatus:"+mapStatus.toString());
		}

		// Without a child the status is only stored; initNewMap and the load callback apply it
		// later.
		if (mapView != null) {
			mapView.setMapStatus(mapStatus);
		}
	}

	/**
	 * Needs an attached fragment manager, so it only works from onActivityCreated onward. A
	 * changed type tears down the current child and builds a new one in the same transaction,
	 * while an unchanged type only forwards the tile type. The type is not written to preferences
	 * here.
	 */
	@Override
	public void setMapType(int mapType, int tileType) {
		FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
		
		if (mapView != null) {
			if (this.mapType != mapType) {

				// The old child is removed and cleared and each overlay's object is reset. The
				// overlays stay in hashMapOverlay, so restoreOverlay can add them to the new child
				// after it loads.
				fTransaction.remove((Fragment) mapView);

				mapView.removeAll();

				Iterator<Map.Entry<String, FOverlay>> entries = hashMapOverlay.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, FOverlay> entry = entries.next();
					entry.getValue().setObject(null);
				}

				initNewMap(mapType, fTransaction);
			}
			else {
				mapView.setMapType(mapType, tileType);
			}
		}
		else {
			initNewMap(mapType, fTransaction);
		}

		fTransaction.commit();

		// The load callbacks read this.tileType when they fire, not at creation, so they pick up
		// the value set here.
		this.mapType = mapType;
		this.tileType = tileType;
	}

	public int getMapType() {
		return this.mapType;
	}

	public int getTileType() {
		return this.tileType;
	}

	/**
	 * Builds the child for mapType and adds it to the container R.id.fMapView within the caller's
	 * transaction. MapType_GaoDe and MapType_Tile_Google share GDMapView, and any other value adds
	 * nothing and leaves mapView unchanged. Each forwarder reads the wrapper's listener field when
	 * it fires, so listeners set after the switch still get events.
	 */
	private void initNewMap(final int mapType, FragmentTransaction fTransaction){
		switch (mapType) {
			case IFMapView.MapType_Google:
				ggMapView = GGMapView.newInstance();
				ggMapView.removeAll();

				ggMapView.setOnFMapStatusChangedListener(new IFMapView.OnFMapStatusChangedListener() {
					@Override
					public void OnFMapStatusChanged(FMapStatus mapStatus) {
						// Adopts the child's status as the stored one, so a later switch starts
						// from the camera last shown.
						FMapView.this.mapStatus = mapStatus;
						if (onFMapStatusChangedListener != null) {
							onFMapStatusChangedListener.OnFMapStatusChanged(mapStatus);
						}
					}
				});

				// On every load the stored state is replayed onto the child: camera, type and
				// tile, the my-location flags when location is available, then overlays and the
				// open pop.
				ggMapView.setOnFMapLoadedListener(new OnFMapLoadedListener() {
					@Override
					public void OnFMapLoaded() {
						if (mapStatus != null) {
							ggMapView.setMapStatus(mapStatus);
						}

						ggMapView.setMapType(mapType, tileType);
						
						if (checkGPS(false)) {
							ggMapView.setMyLocationEnabled(enableMyLocation);
							ggMapView.setMyLocationCompassEnable(enableMyLocationCompass);
						}
						
						restoreOverlay();
						
						// Only the first load of any child reaches the caller; loads after a map
						// switch stop here.
						if (firstLoad) {
							firstLoad = false;
						} else {
							return;
						}

						if (onFMapLoadedListener != null) {
							onFMapLoadedListener.OnFMapLoaded();
						}
					}
				});

				ggMapView.setOnFMyLocationListener(new OnFMyLocationListener() {
										
					@Override
					public void onReceiveLocation(FLatLon location) {
						if (onFMyLocationListener != null) {
							onFMyLocationListener.onReceiveLocation(location);
						}
					}
				});

				ggMapView.setOnPopClickListener(new OnPopClickListener() {
					@Override
					public void OnPopClick(FMarker fMarker) {
						if (onPopClickListener != null) {
							onPopClickListener.OnPopClick(fMarker);
						}
					}
				});

				ggMapView.setOnGeocodeListener(new OnGeocodeListener() {
					@Override
					public void OnGeocode(String address) {
						if (onGeocodeListener != null) {
							onGeocodeListener.OnGeocode(address);
						}
					}
				});

				ggMapView.setOnMapLongClick(new OnMapLongClickListener() {
					@Override
					public void onMapLongClick(FLatLon point) {
						if (onMapLongClickListener != null) {
							onMapLongClickListener.onMapLongClick(point);
						}
					}
				});

				ggMapView.setOnMapClick(new OnMapClickListener() {
					@Override
					public void onMapClick(FLatLon point) {
						if (onMapClickListener != null) {
							onMapClickListener.onMapClick(point);
						}
					}
				});

				// The child's toString() serves as its fragment tag.
				fTransaction.add(R.id.fMapView, ggMapView, ggMapView.toString());
				ggMapView.setMapStatus(mapStatus);
				mapView = ggMapView;
				break;
			case IFMapView.MapType_GaoDe:
			case IFMapView.MapType_Tile_Google:
				gdMapView = GDMapView.newInstance();
				gdMapView.removeAll();

				gdMapView.setOnFMapStatusChangedListener(new IFMapView.OnFMapStatusChangedListener() {
					@Override
					public void OnFMapStatusChanged(FMapStatus mapStatus) {
						FMapView.this.mapStatus = mapStatus;
						if (onFMapStatusChangedListener != null) {
							onFMapStatusChangedListener.OnFMapStatusChanged(mapStatus);
						}
					}
				});

				gdMapView.setOnFMapLoadedListener(new OnFMapLoadedListener() {
					@Override
					public void OnFMapLoaded() {
						// Here the type is applied before the status, the reverse of the GGMapView
						// branch.
						gdMapView.setMapType(mapType, tileType);

						if (mapStatus != null) {
							gdMapView.setMapStatus(mapStatus);
						}

						if (checkGPS(false)) {
							gdMapView.setMyLocationEnabled(enableMyLocation);
							gdMapView.setMyLocationCompassEnable(enableMyLocationCompass);
						}

						restoreOverlay();

						if (firstLoad) {
							firstLoad = false;
						} else {
							return;
						}

						if (onFMapLoadedListener != null) {
							onFMapLoadedListener.OnFMapLoaded();
						}
					}
				});

				gdMapView.setOnFMyLocationListener(new OnFMyLocationListener() {
					@Override
					public void onReceiveLocation(FLatLon location) {
						if (onFMyLocationListener != null) {
							onFMyLocationListener.onReceiveLocation(location);
						}
					}
				});

				gdMapView.setOnPopClickListener(new OnPopClickListener() {
					@Override
					public void OnPopClick(FMarker fMarker) {
						if (onPopClickListener != null) {
							onPopClickListener.OnPopClick(fMarker);
						}
					}
				});

				gdMapView.setOnGeocodeListener(new OnGeocodeListener() {
					@Override
					public void OnGeocode(String address) {
						if (onGeocodeListener != null) {
							onGeocodeListener.OnGeocode(address);
						}
					}
				});

				gdMapView.setOnMapLongClick(new OnMapLongClickListener() {
					@Override
					public void onMapLongClick(FLatLon point) {
						if (onMapLongClickListener != null) {
							onMapLongClickListener.onMapLongClick(point);
						}
					}
				});

				gdMapView.setOnMapClick(new OnMapClickListener() {
					@Override
					public void onMapClick(FLatLon point) {
						if (onMapClickListener != null) {
							onMapClickListener.onMapClick(point);
						}
					}
				});

				fTransaction.add(R.id.fMapView, gdMapView, gdMapView.toString());
				gdMapView.setMapStatus(mapStatus);
				mapView = gdMapView;
				break;
		}

	}

	/**
	 * Re-adds every stored overlay to the current child. The exact class is compared, so an
	 * instance of a subclass of FMarker or FPolygon is skipped.
	 */
	private void restoreOverlay() {
		if (mapView != null) {
			Iterator<Map.Entry<String, FOverlay>> entries = hashMapOverlay.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, FOverlay> entry = entries.next();
				if (entry.getValue().getClass() == FMarker.class) {
					mapView.setMarker((FMarker)entry.getValue());
				}
				else if (entry.getValue().getClass() == FPolygon.class) {
					mapView.setPolygon((FPolygon)entry.getValue());
				}
			}

			if (showPop != null) {
				mapView.showPop(showPop);
			}
		}
	}
	
	@Override
	public void setZoom(float zoom) {
		if (mapView != null) {
			mapView.setZoom(zoom);
		}
	}

	@Override
	public FMapStatus getMapStatus() {
		// Returns the child's live status, or null before a child exists, even though a stored
		// status is kept.
		if (mapView != null) {
			return mapView.getMapStatus();
		}
		else {
			return null;
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Clears the child's overlays, but hashMapOverlay keeps its entries.
		if (mapView != null) {
			mapView.removeAll();
			mapView.onDestroy();
		}
	}

	@Override
	public void onPause(){
		super.onPause();

		if (mapView != null) {
			mapView.onPause();
		}

		// Nulling the field after unregistering lets onResume register a fresh Receiver.
		if (gpsReceiver != null) {
			context.unregisterReceiver(gpsReceiver);
			gpsReceiver = null;
		}
	}

	@Override
	public void onResume() {
        super.onResume();

        if (mapView != null) {
        	mapView.onResume();
        }
		
		IntentFilter mFilter = new  IntentFilter();
		mFilter.addAction(GPS_ACTION);

		// A single Receiver is registered while resumed; onPause unregisters it.
		if (gpsReceiver == null) {
			gpsReceiver = new Receiver();
			context.registerReceiver(gpsReceiver, mFilter);
		}
    }
	
	@Override
	public float getMaxZoomLevel() {
		if (mapView != null) {
			return mapView.getMaxZoomLevel();
		}
		else {
			// -1 signals that no child exists yet; getMinZoomLevel does the same.
			return -1;
		}
	}

	@Override
	public float getMinZoomLevel() {
		if (mapView != null) {
			return mapView.getMinZoomLevel();
		}
		else {
			return -1;
		}
	}

	@Override
	public void setMyLocationEnabled(boolean enable) {
        // The flag is stored before the check, so the load callback and Receiver apply it once
        // location becomes available.
        enableMyLocation = enable;

        // A toast appears only when permissions are granted but both providers are off; missing
        // permissions return false silently.
        if (checkGPS(true) == false) {
        	return;
        }

		if (mapView != null) {
			mapView.setMyLocationEnabled(enableMyLocation);
		}
	}

	@Override
	public void setTrafficEnabled(boolean enabled) {
		if (mapView != null) {
			mapView.setTrafficEnabled(enabled);
		}
	}

	@Override
	public void setMyLocationCompassEnable(boolean enable) {
        // Unlike my-location, the compass flag is forwarded without a location check.
        enableMyLocationCompass = enable;
		if (mapView != null) {
			mapView.setMyLocationCompassEnable(enableMyLocationCompass);
		}
	}

	/**
	 * True when both location permissions are held and either the GPS or the network provider is
	 * enabled. need decides whether the no-provider case shows a toast.
	 */
	private boolean checkGPS(boolean need) {
        if (!checkPermissions()) {
            return false;
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean wifiEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gpsEnabled && !wifiEnabled) {
            if (need) {
                Toast.makeText(context, R.string.checkGPS_PS, Toast.LENGTH_LONG).show();
            }
			return false;
		}

		return true;
	}

	private boolean checkPermissions() {

	    // Below API 23 permissions are granted at install time; from 23 on, both fine and coarse
	    // location must be granted at runtime.
	    if (Build.VERSION.SDK_INT < 23) {
	        return true;
        }

        if ( context.checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

	@Override
	public void setMarker(final FMarker fMarker) {
		// Stored even without a child so restoreOverlay can add it later; a marker whose id is
		// already stored replaces that entry.
		hashMapOverlay.put(fMarker.getOverlayId(), fMarker);
		
		if (mapView != null) {
			mapView.setMarker(fMarker);
		}
	}

	@Override
	public void removeMarker(FMarker fMarker) {
		// Unknown ids return early, so the child is only asked to remove overlays this wrapper
		// stored.
		FOverlay overlay = hashMapOverlay.get(fMarker.getOverlayId());
		if (overlay == null) {
			return;
		}
		
		if (mapView != null) {
			mapView.removeMarker(fMarker);
		}
		
		hashMapOverlay.remove(fMarker.getOverlayId());
	}

	@Override
	public void setPolygon(FPolygon fPolygon) {
		hashMapOverlay.put(fPolygon.getOverlayId(), fPolygon);
		
		if (mapView != null) {
			mapView.setPolygon(fPolygon);
		}
	}

	@Override
	public void removePolygon(FPolygon fPolygon) {
		// Same id lookup as removeMarker; unknown polygons are ignored.
		FOverlay overlay = hashMapOverlay.get(fPolygon.getOverlayId());
		if (overlay == null) {
			return;
		}
		
		if (mapView != null) {
			mapView.removePolygon(fPolygon);
		}
		
		hashMapOverlay.remove(fPolygon.getOverlayId());
	}
	
	@Override
	public void removeAll() {
		// Empties the store too, so nothing is restored after a switch; the remembered showPop
		// marker is left as is.
		if (mapView != null) {
			mapView.removeAll();
		}
		
		hashMapOverlay.clear();
	}

	@Override
	public void showAll(List<FLatLon> listLatLons) {
		if (mapView != null) {
			mapView.showAll(listLatLons);
		}
	}

	@Override
	public void showPop(FMarker fMarker) {
		if (mapView != null) {
			mapView.showPop(fMarker);
		}
		
		// Remembered even without a child, so restoreOverlay opens it once one loads.
		showPop = fMarker;
	}

	@Override
	public void hiddenPop() {
		if (mapView != null) {
			mapView.hiddenPop();
		}
		
		showPop = null;
	}

	@Override
	public void getGeocode(FLatLon fLatLon) {
		if (mapView != null) {
			// The result arrives through the forwarded OnGeocodeListener, not as a return value.
			mapView.getGeocode(fLatLon);
		}
	}

	@Override
	public boolean isSupoortSmoothMove() {
		if (mapView != null) {
			return mapView.isSupoortSmoothMove();
		}
		else {
			return false;
		}
	}

	/**
	 * Reacts to location provider changes while the fragment is resumed.
	 */
	class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().matches(GPS_ACTION)) {

				if (mapView == null) {
					return;
				}

				// When a provider comes back the stored flag is applied again. When none is
				// available, my-location is switched off on the child only, and enableMyLocation
				// keeps the caller's choice.
				if (checkGPS(false)) {
					mapView.setMyLocationEnabled(enableMyLocation);
				}
				else {
					mapView.setMyLocationEnabled(false);
				}
            }
		}
	}

}
