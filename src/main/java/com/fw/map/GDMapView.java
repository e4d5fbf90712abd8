/*
 * Implements the map view interface on the AMap SDK, inside a fragment that hosts a child SDK map
 * fragment. Setters store map type, tile type, camera status and my-location flags in fields and
 * touch the map only once aMap exists; onActivityCreated replays them after creating the map, so
 * calls made earlier still take effect. Markers and polylines are tracked in two concurrent maps,
 * one keyed by overlay id and one by SDK marker, which tie caller objects to SDK objects for
 * updates, removal, clicks and info windows. Finished camera moves refresh the shared mapStatus
 * and notify its listener through a debounced timer and a Handler, while an AMap location client
 * feeds the blue dot, an optional compass marker and the location listener.
 */
package com.fw.map;

import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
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
import com.fw.gps.otj.R;
import com.fw.gps.otj.activity.Application;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Listens to camera, marker, info window and location events of the map it creates, and serves as
 * the location source that AMap activates when my-location display is turned on.
 */
public class GDMapView extends FMapFragment implements IFMapView, AMap.OnCameraChangeListener, LocationSource, AMapLocationListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener {
    private Context context;
    /**
     * Selects the coordinate frame: only the value 1 reads the WGS84 getters of FLatLon, any other
     * value reads the GCJ02 getters, and FLatLon values sent back are built with type 1 or 2 to
     * match. Each setMapType branch shown sets it to 2; before that it is 0, which also takes the
     * GCJ02 path.
     */
    private int coorType;
    private AMap aMap;

    /**
     * Cached so onActivityCreated and onResume can reapply the display flag; the compass flag is
     * read on each location fix.
     */
    private boolean enableMyLocation;
    private boolean enableMyLocationCompass;
    /**
     * Last requested map and tile types, reapplied by onActivityCreated and by removeAll after
     * clearing the map.
     */
    private int mapType;
    private int tileType;
    /**
     * Pending debounce timer from onCameraChangeFinish; each finished move replaces it.
     */
    private Timer cameraTimer;
    /**
     * Camera status shared with callers: set by setMapStatus, filled from the live camera by
     * getMapStatus, and rewritten on each finished move once it is non-null.
     */
    private FMapStatus mapStatus;
    private OnFMapStatusChangedListener onFMapStatusChangedListener;
    private OnFMyLocationListener onFMyLocationListener;
    /**
     * SDK marker to caller marker, used to dispatch marker and info window clicks.
     */
    private ConcurrentMap<Marker, FMarker> hashMapMarker;
    /**
     * Overlay id to caller overlay, holding both markers and polylines; setMarker and setPolygon
     * use it to find the SDK object already drawn for the same id.
     */
    private ConcurrentMap<String, FOverlay> hashMapOverlay;
    private OnPopClickListener onPopClickListener;
    private OnGeocodeListener onGeocodeListener;
    private OnLocationChangedListener locationChangedListener;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private MyLocationStyle myLocationStyle;
    private OnFMapLoadedListener onFMapLoadedListener;
    /**
     * Compass marker drawn at the location fix while the compass flag is on; null until the first
     * fix after enabling.
     */
    private Marker markerCompass;
    /**
     * Marker whose info window is open; onCameraChange reshows it and setMarker reopens it after
     * an update.
     */
    private Marker popMarker;
    /**
     * Opaque polygon covering the whole map, shown beneath the local Google tiles and hidden in
     * GaoDe mode.
     */
    private Polygon polygonMapLoad;
    /**
     * Google tile overlays come in pairs: the _D overlay at zIndex 40 and the other at 50, built
     * from the same provider name with the last flag true or false. Both halves are created, shown
     * and hidden together, so a null check on one guards both.
     */
    private TileOverlay tileOverlay_Google_Standard_D;
    private TileOverlay tileOverlay_Google_Standard;
    private TileOverlay tileOverlay_Google_Satellite_D;
    private TileOverlay tileOverlay_Google_Satellite;

    private TileOverlay tileOverlay_TDT_Standard_Base;
    private TileOverlay tileOverlay_TDT_Standard_Mark;
    private TileOverlay tileOverlay_TDT_Satellite_Base;
    private TileOverlay tileOverlay_TDT_Satellite_Mark;

    /**
     * The application context from Application.getInstance() is kept for SDK initialisation, the
     * location client, tile providers and the geocoder. A RemoteException from initialisation is
     * only printed and construction continues.
     */
    public GDMapView() {
        super();
        context = Application.getInstance();
        try {
            MapsInitializer.initialize(context);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Both lookup maps are created at construction, so they exist before any setter or map
        // callback runs.
        hashMapOverlay = new ConcurrentHashMap<String, FOverlay>();
        hashMapMarker = new ConcurrentHashMap<Marker, FMarker>();
    }

    public static GDMapView newInstance() {
        GDMapView fragment = new GDMapView();
        return fragment;
    }

    /**
     * The inflated layout provides the gdMapView container that onActivityCreated fills with the
     * SDK map fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fmapview_gaode, container, false);
    }

    /**
     * Creates the SDK MapFragment, places it in the gdMapView container, takes its AMap and wires
     * listeners and UI controls: the built-in location and zoom buttons are off and the scale bar
     * is on. It then replays the map type, the my-location flag and any stored status, which the
     * setters only saved while aMap was null. The loaded listener fires last, so its callback sees
     * a configured map.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MapFragment mapFragment = new MapFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.gdMapView, mapFragment);
        transaction.commit();
        // Every later method that touches the map relies on aMap being assigned here.
        aMap = mapFragment.getMap();
        aMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        aMap.setOnCameraChangeListener(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(true);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        // Clicks reach the caller as an FLatLon tagged 1 or 2 from coorType. The listener field is
        // read at click time, so setOnMapClick may be called before or after this point.
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (onMapClickListener != null) {
                    onMapClickListener.onMapClick(new FLatLon(coorType == 1 ? 1 : 2, latLng.latitude, latLng.longitude));
                }
            }
        });
        // With this object registered as location source, AMap calls activate and deactivate here
        // to start and stop location updates.
        aMap.setLocationSource(this);
        aMap.setMapTextZIndex(3);
        // setMapType must run before setMapStatus because it sets coorType, which decides which
        // getters turn the stored status into LatLng values.
        setMapType(mapType, tileType);
        setMyLocationEnabled(enableMyLocation);
        if (mapStatus != null) {
            setMapStatus(mapStatus);
        }
        if (onFMapLoadedListener != null) {
            onFMapLoadedListener.OnFMapLoaded();
        }
    }

    /**
     * Stores the flag even without a map, so onActivityCreated and onResume can apply it later;
     * with a map the change is passed to AMap at once.
     */
    @Override
    public void setMyLocationEnabled(boolean enableMyLocation) {
        this.enableMyLocation = enableMyLocation;
        if (aMap != null) {
            aMap.setMyLocationEnabled(enableMyLocation);
        }
    }

    /**
     * Turning the compass off removes its marker at once. Turning it on only sets the flag, and
     * onLocationChanged creates the marker at the next fix.
     */
    @Override
    public void setMyLocationCompassEnable(boolean enableMyLocationCompass) {
        this.enableMyLocationCompass = enableMyLocationCompass;
        if (!enableMyLocationCompass && markerCompass != null) {
            markerCompass.remove();
            markerCompass = null;
        }
    }

    /**
     * Does nothing when the map does not exist yet; unlike the other flags, the traffic setting is
     * not stored for later replay.
     */
    @Override
    public void setTrafficEnabled(boolean enableTraffic) {
        if (aMap != null) {
            aMap.setTrafficEnabled(enableTraffic);
        }
    }

    @Override
    public void setOnFMapStatusChangedListener(OnFMapStatusChangedListener onFMapStatusChangedListener) {
        this.onFMapStatusChangedListener = onFMapStatusChangedListener;
    }

    @Override
    public void setOnFMapLoadedListener(OnFMapLoadedListener onFMapLoadedListener) {
        this.onFMapLoadedListener = onFMapLoadedListener;
    }

    @Override
    public void setOnFMyLocationListener(OnFMyLocationListener onFMyLocationListener) {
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
    public void setOnMapClick(OnMapClickListener onMapClickListener) {
        this.onMapClickListener = onMapClickListener;
    }

    /**
     * Read inside the map click listener set up in onActivityCreated.
     */
    private OnMapClickListener onMapClickListener;

    @Override
    public void setOnMapLongClick(OnMapLongClickListener onMapLongClickListener) {
    }

    /**
     * Stores the status, then moves the camera by the first case that applies. Both corners give a
     * bounds fit with no padding, a centre with zoom above 0 gives centre and zoom, a centre alone
     * keeps the current zoom, and a zoom alone zooms around the current target. A zoom of 0 or
     * below counts as unset; for example, a centre with zoom 0 takes the third case.
     */
    @Override
    public void setMapStatus(FMapStatus mapStatus) {
        if (Application.isLog) {
            Log.i("MapView", "GDMapView.setMapStatus:" + mapStatus.toString());
        }
        this.mapStatus = mapStatus;
        if (aMap != null) {
            // Detached here and reattached at the end of the block, so whichever branch moves the
            // camera does so while this object is not registered as camera listener.
            aMap.setOnCameraChangeListener(null);
            // The order of the corners does not matter, because the builder grows a box around
            // each point it includes.
            if (mapStatus.getNortheast() != null && mapStatus.getSouthwest() != null) {
                LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
                double lat1 = coorType == 1 ? mapStatus.getNortheast().getWGS84Lat() : mapStatus.getNortheast().getGCJ02Lat();
                double lon1 = coorType == 1 ? mapStatus.getNortheast().getWGS84Lon() : mapStatus.getNortheast().getGCJ02Lon();
                latLngBounds.include(new LatLng(lat1, lon1));
                double lat2 = coorType == 1 ? mapStatus.getSouthwest().getWGS84Lat() : mapStatus.getSouthwest().getGCJ02Lat();
                double lon2 = coorType == 1 ? mapStatus.getSouthwest().getWGS84Lon() : mapStatus.getSouthwest().getGCJ02Lon();
                latLngBounds.include(new LatLng(lat2, lon2));
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), 0));
            } else if (mapStatus.getCenter() != null && mapStatus.getZoom() > 0) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        coorType == 1 ? mapStatus.getCenter().getWGS84Lat() : mapStatus.getCenter().getGCJ02Lat(),
                        coorType == 1 ? mapStatus.getCenter().getWGS84Lon() : mapStatus.getCenter().getGCJ02Lon()),
                        mapStatus.getZoom()));
            } else if (mapStatus.getCenter() != null) {
                aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
                        coorType == 1 ? mapStatus.getCenter().getWGS84Lat() : mapStatus.getCenter().getGCJ02Lat(),
                        coorType == 1 ? mapStatus.getCenter().getWGS84Lon() : mapStatus.getCenter().getGCJ02Lon())));
            } else if (mapStatus.getZoom() > 0) {
                // Keeps the current target and changes only the zoom.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(aMap.getCameraPosition().target, mapStatus.getZoom()));
            }
            aMap.setOnCameraChangeListener(this);
        }
    }

    /**
     * Records the types first, so a call made before the map exists is replayed later. GaoDe mode
     * hides every custom layer and uses the SDK's own satellite or normal tiles. Google tile mode
     * shows the cover polygon, turns off SDK buildings and text, hides the TDT layers, and shows
     * the requested Google pair, creating it on first use. A tileType matching neither constant
     * selects no tiles in either mode.
     */
    @Override
    public void setMapType(int mapType, int tileType) {
        this.mapType = mapType;
        this.tileType = tileType;
        if (aMap != null) {
            // MapType_GaoDe: built-in AMap tiles, MapType_Tile_Google: local Google tiles drawn over the map
            if (mapType == MapType_GaoDe) {
                coorType = 2;
                aMap.getUiSettings().setLogoBottomMargin(0);
                aMap.showBuildings(true);
                aMap.showIndoorMap(false);
                aMap.showMapText(true);
                if (polygonMapLoad != null) {
                    polygonMapLoad.setVisible(false);
                }
                if (tileOverlay_Google_Standard != null) {
                    tileOverlay_Google_Standard.setVisible(false);
                    tileOverlay_Google_Standard_D.setVisible(false);
                }
                if (tileOverlay_Google_Satellite != null) {
                    tileOverlay_Google_Satellite.setVisible(false);
                    tileOverlay_Google_Satellite_D.setVisible(false);
                }

                if (tileOverlay_TDT_Standard_Base != null) {
                    tileOverlay_TDT_Standard_Base.setVisible(false);
                }
                if (tileOverlay_TDT_Standard_Mark != null) {
                    tileOverlay_TDT_Standard_Mark.setVisible(false);
                }
                if (tileOverlay_TDT_Satellite_Base != null) {
                    tileOverlay_TDT_Satellite_Base.setVisible(false);
                }
                if (tileOverlay_TDT_Satellite_Mark != null) {
                    tileOverlay_TDT_Satellite_Mark.setVisible(false);
                }
                if (tileType == TileType_Satellite) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                } else if (tileType == TileType_Standard) {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                }
            } else if (mapType == MapType_Tile_Google) {
                coorType = 2;
                // The cover polygon is built once and reused. Its corners span the full latitude
                // and longitude range, and its opaque fill at zIndex 1 sits beneath the tile
                // overlays at 40 and 50.
                if (polygonMapLoad == null) {
                    PolygonOptions polygonOptions = new PolygonOptions().zIndex(1).visible(false).fillColor(0xFFFBF8F3).strokeWidth(0);
                    polygonOptions.add(new LatLng(-90, -180, false));
                    polygonOptions.add(new LatLng(-90, 180, false));
                    polygonOptions.add(new LatLng(90, 180, false));
                    polygonOptions.add(new LatLng(90, -180, false));
                    polygonMapLoad = aMap.addPolygon(polygonOptions);
                }
                polygonMapLoad.setVisible(true);

                // The negative logo margin and the buildings and text switches apply only in this
                // mode; the GaoDe branch restores margin 0, buildings and text.
                aMap.getUiSettings().setLogoBottomMargin(-50);
                aMap.showBuildings(false);
                aMap.showIndoorMap(false);
                aMap.showMapText(false);
                aMap.setMapType(4);

                if (tileOverlay_TDT_Standard_Base != null) {
                    tileOverlay_TDT_Standard_Base.setVisible(false);
                }
                if (tileOverlay_TDT_Standard_Mark != null) {
                    tileOverlay_TDT_Standard_Mark.setVisible(false);
                }
                if (tileOverlay_TDT_Satellite_Base != null) {
                    tileOverlay_TDT_Satellite_Base.setVisible(false);
                }
                if (tileOverlay_TDT_Satellite_Mark != null) {
                    tileOverlay_TDT_Satellite_Mark.setVisible(false);
                }
                // The other pair is hidden before the requested one is shown or created, so at
                // most one Google pair is visible.
                if (tileType == TileType_Standard) {
                    if (tileOverlay_Google_Satellite != null) {
                        tileOverlay_Google_Satellite.setVisible(false);
                        tileOverlay_Google_Satellite_D.setVisible(false);
                    }
                    if (tileOverlay_Google_Standard != null) {
                        tileOverlay_Google_Standard.setVisible(true);
                        tileOverlay_Google_Standard_D.setVisible(true);
                    } else {
                        // Standard tiles are created 200 ms later through a Handler, so the
                        // runnable checks its conditions again. In that gap the pair may already
                        // exist from another call, the types may have changed, or the fragment may
                        // have been detached, and in any of these cases it adds nothing. Without
                        // the null check, two quick calls could add the pair twice.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (tileOverlay_Google_Standard != null || GDMapView.this.mapType != MapType_Tile_Google || GDMapView.this.tileType != TileType_Standard || !isAdded()) {
                                    return;
                                }
                                TileOverlayOptions tileOverlayOptions_D = new TileOverlayOptions();
                                tileOverlayOptions_D.zIndex(40);
                                tileOverlayOptions_D.tileProvider(new LocalTileTileProvider(context, "googlestandard", Tile_Google_Standard, 4, true));
                                tileOverlay_Google_Standard_D = aMap.addTileOverlay(tileOverlayOptions_D);
                                TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                                tileOverlayOptions.zIndex(50);
                                tileOverlayOptions.tileProvider(new LocalTileTileProvider(context, "googlestandard", Tile_Google_Standard, 4, false));
                                tileOverlay_Google_Standard = aMap.addTileOverlay(tileOverlayOptions);
                            }
                        }, 200);
                    }
                } else if (tileType == TileType_Satellite) {
                    if (tileOverlay_Google_Standard != null) {
                        tileOverlay_Google_Standard.setVisible(false);
                        tileOverlay_Google_Standard_D.setVisible(false);
                    }
                    if (tileOverlay_Google_Satellite != null) {
                        tileOverlay_Google_Satellite.setVisible(true);
                        tileOverlay_Google_Satellite_D.setVisible(true);
                    } else {
                        // Satellite tiles are created at once, without the delay and recheck used
                        // for standard tiles.
                        TileOverlayOptions tileOverlayOptions_D = new TileOverlayOptions();
                        tileOverlayOptions_D.zIndex(40);
                        tileOverlayOptions_D.tileProvider(new LocalTileTileProvider(context, "googlesatelite", Tile_Google_Satellite, 4, true));
                        tileOverlay_Google_Satellite_D = aMap.addTileOverlay(tileOverlayOptions_D);
                        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
                        tileOverlayOptions.zIndex(50);
                        tileOverlayOptions.tileProvider(new LocalTileTileProvider(context, "googlesatelite", Tile_Google_Satellite, 4, false));
                        tileOverlay_Google_Satellite = aMap.addTileOverlay(tileOverlayOptions);
                    }
                }
            }
        }
    }

    /**
     * Clamps the zoom to the map's range, then moves only when the result differs from the current
     * zoom, keeping the target. For example, 21 with a maximum of 19 becomes 19. aMap is used
     * without a null check, so the map must already exist.
     */
    @Override
    public void setZoom(float zoom) {
        if (zoom > aMap.getMaxZoomLevel()) {
            zoom = aMap.getMaxZoomLevel();
        } else if (zoom < aMap.getMinZoomLevel()) {
            zoom = aMap.getMinZoomLevel();
        }
        if (zoom != aMap.getCameraPosition().zoom) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(aMap.getCameraPosition().target, zoom));
            // The stored status is updated directly; if it is null it stays null.
            if (mapStatus != null) {
                mapStatus.setZoom(zoom);
            }
        }
    }

    /**
     * Returns the cached status when it has a centre and both corners, which onCameraChangeFinish
     * keeps current. Otherwise it fills zoom, centre and the visible-region corners from the live
     * camera, creating the status if needed. With no map it returns whatever is stored, possibly
     * null. A status created here also enables the change notifications in onCameraChangeFinish.
     */
    @Override
    public FMapStatus getMapStatus() {
        if (aMap != null) {
            if (mapStatus == null || mapStatus.getCenter() == null || mapStatus.getNortheast() == null || mapStatus.getSouthwest() == null) {
                FLatLon northeast = new FLatLon(coorType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
                FLatLon southwest = new FLatLon(coorType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
                FLatLon center = new FLatLon(coorType == 1 ? 1 : 2, aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude);
                if (mapStatus == null) {
                    mapStatus = new FMapStatus();
                }
                mapStatus.setZoom(aMap.getCameraPosition().zoom);
                mapStatus.setCenter(center);
                mapStatus.setNortheast(northeast);
                mapStatus.setSouthwest(southwest);
            }
        }
        return mapStatus;
    }

    @Override
    public float getMaxZoomLevel() {
        return aMap.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return aMap.getMinZoomLevel();
    }

    /**
     * Destroys the location client if one is still held and recycles the shared route texture;
     * deactivate, run from onPause, usually leaves the client null by this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
        if (mGreenTexture != null) {
            mGreenTexture.recycle();
        }
    }

    /**
     * Turns off my-location display and stops the client, so no location updates run while paused;
     * enableMyLocation is left unchanged for onResume to restore.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (aMap != null) {
            aMap.setMyLocationEnabled(false);
        }
        deactivate();
    }

    /**
     * Clearing myLocationStyle makes the next activate build and apply the style again before it
     * starts a new client.
     */
    @Override
    public void onResume() {
        super.onResume();
        myLocationStyle = null;
        if (aMap != null) {
            aMap.setMyLocationEnabled(enableMyLocation);
        }
    }

    /**
     * Runs on every camera step. The built-in compass shows only while the map is rotated (bearing
     * not 0), the custom compass marker follows the bearing, and the open info window is shown
     * again on each step.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (cameraPosition.bearing != 0) {
            aMap.getUiSettings().setCompassEnabled(true);
        } else {
            aMap.getUiSettings().setCompassEnabled(false);
        }
        if (markerCompass != null) {
            markerCompass.setRotateAngle(cameraPosition.bearing);
        }
        if (popMarker != null) {
            popMarker.showInfoWindow();
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Once a status exists, mapStatus is updated immediately on every finished camera move,
        // but the listener is debounced. Each finish cancels the pending timer and schedules a new
        // one 100 ms out, so a burst of moves produces one notification carrying the latest status.
        if (mapStatus == null) {
            return;
        }
        // The corners come from the projection's visible region and the centre from the camera
        // target, each tagged 1 or 2 to match coorType.
        FLatLon northeast = new FLatLon(coorType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
        FLatLon southwest = new FLatLon(coorType == 1 ? 1 : 2, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude, aMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
        FLatLon center = new FLatLon(coorType == 1 ? 1 : 2, cameraPosition.target.latitude, cameraPosition.target.longitude);
        mapStatus.setZoom(cameraPosition.zoom);
        mapStatus.setCenter(center);
        mapStatus.setNortheast(northeast);
        mapStatus.setSouthwest(southwest);
        if (cameraTimer != null) {
            cameraTimer.cancel();
        }
        final Timer timer = new Timer();
        cameraTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                cameraHandler.sendEmptyMessage(0);
                // Cancelling this timer after its single task lets its thread end. The field may
                // already point to a newer timer, so the local copy is the one cancelled.
                timer.cancel();
            }
        }, 100);
    }

    /**
     * Created at construction, so messages are handled on that thread's looper; the status
     * listener therefore runs there and not on the timer thread.
     */
    private Handler cameraHandler = new Handler() {
        public void handleMessage(Message message) {
            if (Application.isLog) {
                Log.i("MapView", "GDMapView.OnFMapStatusChanged:" + mapStatus.toString());
            }
            if (onFMapStatusChangedListener != null) {
                onFMapStatusChangedListener.OnFMapStatusChanged(mapStatus);
            }
        }
    };

    /**
     * Updates in place when the overlay id already maps to an SDK marker, and otherwise builds a
     * new one. Either way the caller object ends up holding the SDK marker, both lookup maps point
     * to it, and nowDrawable records the drawn resource, so the next call redraws the icon only
     * when the resource changes. Without a map nothing is drawn or stored.
     */
    @Override
    public void setMarker(FMarker marker) {
        if (aMap != null) {
            FMarker delFMarker = (FMarker) hashMapOverlay.get(marker.getOverlayId());
            Marker amapMarker;
            if (delFMarker != null && delFMarker.getObject() != null) {
                amapMarker = (Marker) delFMarker.getObject();
                // The icon is rebuilt only when the drawable resource differs from the one last
                // drawn. Rotation changes only when the angle is not -1: angle 90 becomes (360 -
                // 90) % 360 = 270, and angle 0 becomes 0.
                if (marker.getType() == FOverlay.Type_Marker_Circle || marker.getType() == FOverlay.Type_Marker_Triangle) {
                    if (marker.getDrawable() != delFMarker.getNowDrawable()) {
                        amapMarker.setIcon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(marker.getDrawable()))));
                    }
                    if (marker.getAngle() != -1) {
                        amapMarker.setRotateAngle((360 - marker.getAngle()) % 360);
                    }
                } else if (marker.getType() == FOverlay.Type_Marker_Rectangle_Circle || marker.getType() == FOverlay.Type_Marker_Rectangle_Triangle) {
                    if (marker.getDrawable() != delFMarker.getNowDrawable()) {
                        // Rectangle markers reuse the view inflated when they were first drawn,
                        // swap its image and rebuild the icon from it. The new caller object takes
                        // over that view so later updates can do the same.
                        View view = delFMarker.getMarkerView();
                        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_map_item);
                        imageView.setImageResource(marker.getDrawable());
                        amapMarker.setIcon(BitmapDescriptorFactory.fromView(view));
                    }
                    marker.setMarkerView(delFMarker.getMarkerView());
                }
                // The Pop is stored on the SDK marker so CustomInfoWindowAdapter can render it;
                // without a Pop, the previous title and object stay.
                if (marker.getPop() != null) {
                    amapMarker.setTitle(marker.getPop().toString());
                    amapMarker.setObject(marker.getPop());
                }
                //设置中心点
                amapMarker.setPosition(new LatLng(
                        coorType == 1 ? marker.getPostion().getWGS84Lat() : marker.getPostion().getGCJ02Lat(),
                        coorType == 1 ? marker.getPostion().getWGS84Lon() : marker.getPostion().getGCJ02Lon()));
                // Putting the same SDK marker key replaces the old caller object, so clicks reach
                // the newest one.
                hashMapMarker.put(amapMarker, marker);
                marker.setObject(amapMarker);
            } else {
                MarkerOptions markerOptions = new MarkerOptions();
                //设置中心点
                markerOptions.position(new LatLng(
                        coorType == 1 ? marker.getPostion().getWGS84Lat() : marker.getPostion().getGCJ02Lat(),
                        coorType == 1 ? marker.getPostion().getWGS84Lon() : marker.getPostion().getGCJ02Lon()));
                // Circle icons are anchored at their centre and triangle icons at their bottom
                // middle; only circles get a rotation when created.
                if (marker.getType() == FOverlay.Type_Marker_Circle) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(marker.getDrawable())))).anchor(0.5f, 0.5f).setInfoWindowOffset(0, 25);
                    if (marker.getAngle() != -1) {
                        markerOptions.rotateAngle((360 - marker.getAngle()) % 360);
                    }
                } else if (marker.getType() == FOverlay.Type_Marker_Triangle) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(marker.getDrawable())))).anchor(0.5f, 1f).setInfoWindowOffset(0, 25);
                } else if (marker.getType() == FOverlay.Type_Marker_Rectangle_Circle) {
                    // The marker view holds the icon and the title text. convertViewToBitmap is
                    // called for its measure and layout, so that view.getWidth() is set before the
                    // anchor is computed.
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_google_marker, null);
                    TextView textView = (TextView) view.findViewById(R.id.textView_map_item);
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView_map_item);
                    final Drawable drawable = context.getResources().getDrawable(marker.getDrawable());
                    imageView.setImageDrawable(drawable);
                    textView.setText(marker.getTitle());
                    marker.setMarkerView(view);
                    convertViewToBitmap(view);
                    // The x anchor lands on the centre of the icon at the left of the label: a 40
                    // px icon in a 200 px view gives 40 / 2.0 / 200 = 0.1.
                    markerOptions.icon(BitmapDescriptorFactory.fromView(view)).anchor((float) (drawable.getIntrinsicWidth() / 2.0 / (float) view.getWidth()), 0.5f).setInfoWindowOffset(0, 25);
                } else if (marker.getType() == FOverlay.Type_Marker_Rectangle_Triangle) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.fmapview_google_marker, null);
                    TextView textView = (TextView) view.findViewById(R.id.textView_map_item);
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView_map_item);
                    final Drawable drawable = context.getResources().getDrawable(marker.getDrawable());
                    imageView.setImageDrawable(drawable);
                    textView.setText(marker.getTitle());
                    marker.setMarkerView(view);
                    convertViewToBitmap(view);
                    markerOptions.icon(BitmapDescriptorFactory.fromView(view)).anchor((float) (drawable.getIntrinsicWidth() / 2.0 / (float) view.getWidth()), 1f).setInfoWindowOffset(0, 25);
                    // Replaces the offset set just above. With integer division, a 40 px icon in a
                    // 200 px view gives 20 - 100 = -80 horizontally and 0 vertically.
                    markerOptions.setInfoWindowOffset(drawable.getIntrinsicWidth() / 2 - view.getWidth() / 2, 0);
                }
                if (marker.getPop() != null) {
                    markerOptions.title(marker.getPop().toString());
                }
                // zIndex 200 keeps markers above polylines at 100 and above the compass marker at
                // 80.
                markerOptions.zIndex(200);
                amapMarker = aMap.addMarker(markerOptions);
                //将ID和FieldMapMarker点对应起来
                hashMapMarker.put(amapMarker, marker);
                if (marker.getPop() != null) {
                    amapMarker.setObject(marker.getPop());
                }
                marker.setObject(amapMarker);
            }
            marker.setNowDrawable(marker.getDrawable());
            //将ID和FieldOverlay点对应起来
            hashMapOverlay.put(marker.getOverlayId(), marker);
            // If this marker's info window is open, showPop reopens it so the updated Pop is
            // rendered.
            if (popMarker == marker.getObject()) {
                showPop(marker);
            }
        }
    }

    /**
     * Draws the drawable into a bitmap of its intrinsic size. The 16-bit RGB_565 format is used
     * only when the drawable reports itself opaque; otherwise ARGB_8888 keeps alpha.
     * Bitmap.createBitmap rejects a width or height of 0 or less, so the drawable needs a positive
     * intrinsic size.
     */
    static Bitmap drawableToBitmap(Drawable drawable) {
        // 取 drawable 的长宽
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // 取 drawable 的颜色格式
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        // 建立对应 bitmap
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        // 建立对应 bitmap 的画布
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        // 把 drawable 内容画到画布中
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Removes only when the stored object is exactly an SDK Marker, then takes it off the map and
     * out of both lookup maps. An unknown id, or a polyline stored under the same id, is left
     * alone.
     */
    @Override
    public void removeMarker(FMarker marker) {
        FOverlay delFMarker = hashMapOverlay.get(marker.getOverlayId());
        if (delFMarker != null && delFMarker.getObject() != null && delFMarker.getObject().getClass() == Marker.class) {
            Marker polygon = (Marker) delFMarker.getObject();
            polygon.remove();
            hashMapMarker.remove(polygon);
            hashMapOverlay.remove(marker.getOverlayId());
        }
    }

    /**
     * Draws the points as a polyline, first removing any polyline already stored under the same
     * overlay id. A textured line uses the shared arrow texture at width 32; otherwise the
     * caller's colour and width apply. The caller object is recorded by id even when no map
     * exists, in which case nothing is drawn.
     */
    @Override
    public void setPolygon(FPolygon polygon) {
        if (aMap != null) {
            FPolygon delFieldMapPolygon = (FPolygon) hashMapOverlay.get(polygon.getOverlayId());
            if (delFieldMapPolygon != null && delFieldMapPolygon.getObject() != null) {
                Polyline polyline = (Polyline) delFieldMapPolygon.getObject();
                polyline.remove();
            }
            //将点坐标作为参数，在地图上绘制折线
            PolylineOptions lineOption = new PolylineOptions();
            for (int i = 0; i < polygon.getPoints().size(); i++) {
                lineOption.add(new LatLng(
                        coorType == 1 ? polygon.getPoints().get(i).getWGS84Lat() : polygon.getPoints().get(i).getGCJ02Lat(),
                        coorType == 1 ? polygon.getPoints().get(i).getWGS84Lon() : polygon.getPoints().get(i).getGCJ02Lon()));
            }
            if (polygon.isEnableTexture()) {
                // The texture is built once and shared by every textured line until onDestroy
                // recycles it.
                if (mGreenTexture == null) {
                    // 构建纹理资源
                    mGreenTexture = BitmapDescriptorFactory.fromResource(R.drawable.map_gd_road_green_arrow);
                }
                lineOption.setDottedLine(true); // 虚线
                lineOption.setCustomTexture(mGreenTexture);
                lineOption.width(32);
            } else {
                lineOption.color(polygon.getColor());
                lineOption.width(polygon.getWitdh());
            }
            // zIndex 100 puts lines below markers at 200.
            lineOption.zIndex(100);
            polygon.setObject(aMap.addPolyline(lineOption));
        }
        //将ID和FPolygon对应起来
        hashMapOverlay.put(polygon.getOverlayId(), polygon);
    }

    /**
     * Arrow texture for textured lines, created on first use.
     */
    BitmapDescriptor mGreenTexture;

    /**
     * Drops the id from the lookup map first, then removes the stored polyline if one was drawn;
     * an unknown id does nothing.
     */
    @Override
    public void removePolygon(FPolygon polygon) {
        FOverlay delFieldMapPolygon = hashMapOverlay.get(polygon.getOverlayId());
        if (delFieldMapPolygon != null) {
            hashMapOverlay.remove(polygon.getOverlayId());
            if (delFieldMapPolygon.getObject() != null) {
                Polyline polyline = (Polyline) delFieldMapPolygon.getObject();
                polyline.remove();
            }
        }
    }

    /**
     * aMap.clear removes every overlay, including the compass marker, the cover polygon and the
     * tile overlays. Their references are therefore nulled, and setMapType rebuilds the base
     * layers for the stored types. The lookup maps are emptied even when no map exists.
     */
    @Override
    public void removeAll() {
        if (aMap != null) {
            aMap.clear();
            markerCompass = null;
            polygonMapLoad = null;
            tileOverlay_Google_Standard_D = null;
            tileOverlay_Google_Standard = null;
            tileOverlay_Google_Satellite_D = null;
            tileOverlay_Google_Satellite = null;
            tileOverlay_TDT_Standard_Base = null;
            tileOverlay_TDT_Standard_Mark = null;
            tileOverlay_TDT_Satellite_Base = null;
            tileOverlay_TDT_Satellite_Mark = null;
            setMapType(mapType, tileType);
        }
        hashMapOverlay.clear();
        hashMapMarker.clear();
    }

    /**
     * Measures the view with UNSPECIFIED specs so it takes its wrapped size, lays it out at that
     * size and returns its drawing cache. setMarker calls it for the sizing, so that
     * view.getWidth() is valid afterwards.
     */
    public static Bitmap convertViewToBitmap(View view) {
        //使View确定自己的大小，注意，这个地方只给它设置xml定义的大小，没有指定的要用warp-context,即包裹内容
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        //把界面上的view实体化
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        //生成Bitmap
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * Fits the camera around the points with 100 px padding; fewer than two points leave the
     * camera unchanged.
     */
    @Override
    public void showAll(List<FLatLon> poiLatLng) {
        if (aMap != null) {
            if (poiLatLng.size() >= 2) {
                LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
                //把所有POI放入范围
                for (int i = 0; i < poiLatLng.size(); i++) {
                    latLngBounds.include(new LatLng(
                            coorType == 1 ? poiLatLng.get(i).getWGS84Lat() : poiLatLng.get(i).getGCJ02Lat(),
                            coorType == 1 ? poiLatLng.get(i).getWGS84Lon() : poiLatLng.get(i).getGCJ02Lon()));
                }
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), 100));
            }
        }
    }

    /**
     * Called by AMap as the location source. The listener is stored for onLocationChanged. A
     * client is created only when none exists, and the style is built and applied only when
     * onResume or first use left it null. An exception while starting the client is printed and
     * not rethrown.
     */
    @Override
    public void activate(OnLocationChangedListener locationChangedListener) {
        this.locationChangedListener = locationChangedListener;
        //在onLocationChanged方法中更新定位小蓝点的位置
        if (mlocationClient == null) {
            if (myLocationStyle == null) {
                myLocationStyle = new MyLocationStyle();
                // 定位点随设备方向旋转，地图不移到中心
                myLocationStyle.myLocationType(5);
                myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_gps_direction));
                myLocationStyle.interval(2000);
                myLocationStyle.showMyLocation(true);
                aMap.setMyLocationStyle(myLocationStyle);
            }
            try {
                //初始化定位
                mlocationClient = new AMapLocationClient(context);
                //初始化定位参数
                mLocationOption = new AMapLocationClientOption();
                //设置定位回调监听
                mlocationClient.setLocationListener(this);
                //设置为高精度定位模式
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                //设置定位参数
                mlocationClient.setLocationOption(mLocationOption);
                mlocationClient.startLocation();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears the listener so onLocationChanged ignores late fixes, then stops and destroys the
     * client. Nulling the field lets the next activate start a new one.
     */
    @Override
    public void deactivate() {
        locationChangedListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * Acts only between activate and deactivate, and only on fixes with error code 0. When
     * coorType is 1, the fix is wrapped as a type 2 FLatLon and its WGS84 values are written back
     * into the location. The blue dot, the compass and the listener then all use the map's frame.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (locationChangedListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                if (coorType == 1) {
                    FLatLon gcj = new FLatLon(2, amapLocation.getLatitude(), amapLocation.getLongitude());
                    amapLocation.setLatitude(gcj.getWGS84Lat());
                    amapLocation.setLongitude(gcj.getWGS84Lon());
                }
                //定位成功回调信息，设置相关消息
                locationChangedListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                // The compass marker is created on the first fix after enabling and moved on later
                // fixes. It is not clickable and takes the camera bearing, matching the rotation
                // applied in onCameraChange.
                if (enableMyLocationCompass) {
                    if (markerCompass == null) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        //设置中心点
                        markerOptions.position(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()));
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(getResources().getDrawable(R.drawable.map_compass)))).anchor(0.5f, 0.5f);
                        markerOptions.zIndex(80);
                        markerOptions.rotateAngle((aMap.getCameraPosition().bearing));
                        markerCompass = aMap.addMarker(markerOptions);
                        markerCompass.setClickable(false);
                    } else {
                        //设置中心点
                        markerCompass.setPosition(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()));
                        markerCompass.setRotateAngle((aMap.getCameraPosition().bearing));
                    }
                }
                // The caller receives the same position, converted when coorType is 1, tagged with
                // the matching frame.
                if (onFMyLocationListener != null) {
                    FLatLon pos = new FLatLon(coorType == 1 ? 1 : 2, amapLocation.getLatitude(),
                            amapLocation.getLongitude());
                    onFMyLocationListener.onReceiveLocation(pos);
                }
            }
        }
    }

    /**
     * Opens the info window of the SDK marker stored under the marker's id, closing a different
     * window left open. popMarker is kept so camera moves and marker updates reopen it. Ids
     * without an SDK marker are ignored.
     */
    @Override
    public void showPop(FMarker marker) {
        FOverlay fieldMapMarker = hashMapOverlay.get(marker.getOverlayId());
        //如果找到Marker
        if (fieldMapMarker != null && fieldMapMarker.getObject() != null) {
            if (fieldMapMarker.getObject().getClass() == Marker.class) {
                Marker amapMarker = (Marker) fieldMapMarker.getObject();
                if (popMarker != null && popMarker != amapMarker) {
                    popMarker.hideInfoWindow();
                }
                popMarker = amapMarker;
                amapMarker.showInfoWindow();
            }
        }
    }

    /**
     * Forgetting popMarker stops onCameraChange and setMarker from reopening the window.
     */
    @Override
    public void hiddenPop() {
        if (popMarker != null) {
            popMarker.hideInfoWindow();
        }
        popMarker = null;
    }

    /**
     * Calls the caller marker's own click listener when it has one. A marker with no mapped caller
     * or no listener is made non-clickable, so later taps on it are not delivered. Returning false
     * leaves the event unconsumed.
     */
    @Override
    public boolean onMarkerClick(Marker amapMarker) {
        FMarker marker = hashMapMarker.get(amapMarker);
        if (marker != null && marker.onMarkerClickListener != null) {
            marker.onMarkerClickListener.OnMarkerClick(marker);
        } else {
            amapMarker.setClickable(false);
        }
        return false;
    }

    /**
     * Closes both the clicked window and the remembered one, then passes the mapped caller marker
     * to the listener; the value is null when the SDK marker has no mapping.
     */
    @Override
    public void onInfoWindowClick(Marker amapMarker) {
        amapMarker.hideInfoWindow();
        if (popMarker != null) {
            popMarker.hideInfoWindow();
        }
        popMarker = null;
        if (onPopClickListener != null) {
            onPopClickListener.OnPopClick(hashMapMarker.get(amapMarker));
        }
    }

    /**
     * Runs the platform Geocoder on a new thread with the GCJ02 values of the location, asking for
     * at most 5 results. Only the first address line of the first result is posted to
     * geocodeHandler; an empty result or an IOException sends nothing, and the listener is not
     * called.
     */
    @Override
    public void getGeocode(final FLatLon location) {
        //开启线程反编码
        new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder gc = new Geocoder(context);
                List<Address> addressList = null;
                try {
                    addressList = gc.getFromLocation(location.getGCJ02Lat(), location.getGCJ02Lon(), 5);
                    if (addressList.size() > 0) {
                        Message message = new Message();
                        message.obj = addressList.get(0).getAddressLine(0);
                        geocodeHandler.sendMessage(message);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    @Override
    public boolean isSupoortSmoothMove() {
        return true;
    }

    /**
     * Bound to the constructing thread's looper, so OnGeocode runs there; exceptions thrown by the
     * listener are printed and swallowed.
     */
    private Handler geocodeHandler = new Handler() {
        public void handleMessage(Message message) {
            try {
                super.handleMessage(message);
                if (onGeocodeListener != null) {
                    onGeocodeListener.OnGeocode((String) message.obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Supplies the whole info window: getInfoWindow always returns a view, so getInfoContents is
     * not used. One inflated view is reused for every marker and filled by the Pop that setMarker
     * stored on the marker. A marker without a Pop gets the view as it was last rendered.
     */
    class CustomInfoWindowAdapter implements AMap.InfoWindowAdapter {
        private View infoWindow;

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            if (infoWindow == null) {
                infoWindow = LayoutInflater.from(getActivity())
                        .inflate(R.layout.fmapview_pop_view, null);
            }
            render(marker, infoWindow);
            return infoWindow;
        }

        /**
         * 自定义infowindow窗口
         */
        private void render(Marker marker, View view) {
            Pop pop = (Pop) marker.getObject();
            if (pop != null) {
                pop.render(context, view);
            }
        }

    }
}
