/*
 * Hosts a Google map inside a nested MapFragment and adapts it to the app's own map interface,
 * translating between FMarker, FPolygon and FMapStatus objects and Google markers, shapes and
 * camera positions. The Google map arrives asynchronously in onActivityCreated; until then
 * googleMap is null, and several setters only record state (mapStatus, the location flag, click
 * listeners) that onMapReady applies later. Overlays are kept in two concurrent maps, one keyed by
 * overlay id and one by Google Marker, so updates, removals and click callbacks can find each
 * other. Camera changes rebuild the shared mapStatus and notify a listener, except during a short
 * window after setMapStatus. An orientation sensor listener feeds a compass marker, and a
 * background geocoder feeds an address callback.
 */
package com.fw.map;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.fw.gps.otj.R;
import com.fw.gps.otj.activity.Application;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The fragment registers itself with the Google map as the handler for location, camera, marker,
 * info-window, load, click and long-click events. It forwards each one to the matching app-level
 * listener after converting LatLng to FLatLon.
 */
public class GGMapView extends FMapFragment implements IFMapView,
        GoogleMap.OnMyLocationChangeListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener {
    // 传感器管理器
    private SensorManager mSensorManager;
    //默认关闭定位
    private boolean enableMyLocation;
    //默认关闭显示设备的方向
    private boolean enableMyLocationCompass;
    /**
     * Null from construction until the onMapReady callback runs. Methods that guard on it do
     * nothing before then, while getMaxZoomLevel, getMinZoomLevel and setZoom require it to be set
     * already.
     */
    private GoogleMap googleMap;
    /**
     * Application context, used for the maps initializer, permission checks, resources and the
     * geocoder.
     */
    private Context context;
    /**
     * Every marker and polygon set so far, keyed by its overlay id. Markers and polygons share
     * this key space, and setMarker casts whatever it finds under an id to FMarker, so ids must
     * not repeat across the two kinds.
     */
    private ConcurrentMap<String, FOverlay> hashMapOverlay;
    /**
     * Reverse index from a Google Marker to the FMarker it was drawn for, read by the click and
     * info-window callbacks. removeMarker and removeAll keep it in step with hashMapOverlay.
     */
    private ConcurrentMap<Marker, FMarker> hashMapMarker;
    /**
     * The marker whose info window was last opened through showPop. Only onInfoWindowClick clears
     * it, so after hiddenPop it stays set, and a later setMarker on that marker reopens its
     * window.
     */
    private Marker popMarker;
    /**
     * Camera state shared by setMapStatus (which stores the request), onCameraChange and
     * getMapStatus (which overwrite it with the real visible region) and setZoom. It stays null
     * until setMapStatus or getMapStatus creates it, and onCameraChange leaves it alone while it
     * is null.
     */
    private FMapStatus mapStatus;
    //更新旋转角度
    private Double lastX = 0.0;
    /**
     * Compass heading in whole degrees taken from the orientation sensor; lastX above holds the
     * raw value of the previous sensor event. The compass marker's rotation is this heading minus
     * the camera bearing.
     */
    private int mCurrentDirection = 0;
    /**
     * Compass marker drawn at the user's location. onMyLocationChange creates it on demand, and it
     * is removed when the compass is turned off.
     */
    private Marker markerCompass;
    /**
     * Timer of the most recent setMapStatus call. The identity check in its task lets only the
     * newest timer reattach the camera listener.
     */
    private Timer onMapStatusSettingTimer;
    /**
     * Click listeners can be set before the map is ready. onMapReady checks them and attaches the
     * fragment as the Google listener only for those that are non-null.
     */
    private IFMapView.OnMapLongClickListener onMapLongClickListener;
    private IFMapView.OnMapClickListener onMapClickListener;
    //region 回调的集合
    private OnFMapStatusChangedListener onFMapStatusChangedListener;
    private OnFMapLoadedListener onFMapLoadedListener;
    private OnFMyLocationListener onFMyLocationListener;
    private OnPopClickListener onPopClickListener;
    private OnGeocodeListener onGeocodeListener;

    //endregion

    // 构造方法
    public GGMapView() {
        // The constructor runs before any activity is attached, so it uses the application-wide
        // context rather than getActivity(). MapsInitializer is called here so that
        // BitmapDescriptorFactory is usable when markers are built.
        context = Application.getInstance();
        MapsInitializer.initialize(context);
        hashMapOverlay = new ConcurrentHashMap<String, FOverlay>();
        hashMapMarker = new ConcurrentHashMap<Marker, FMarker>();
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * 创建实例
     */
    public static GGMapView newInstance() {
        return new GGMapView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the container layout is inflated here; the actual map fragment is placed into its
        // R.id.ggMapView child in onActivityCreated.
        View view = inflater.inflate(R.layout.fmapview_google, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new Google MapFragment is created on each call and placed into this fragment's layout
        // through getFragmentManager, the activity's fragment manager.
        MapFragment mapFragment = new MapFragment();

        android.app.FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction inTransaction = fragmentManager.beginTransaction();
        inTransaction.replace(R.id.ggMapView, mapFragment);
        // commit only schedules the transaction; the map object itself is handed over later
        // through onMapReady.
        inTransaction.commit();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // From here on the other methods see a non-null map. Everything below applies
                // state that may have been recorded before the map existed.
                googleMap = map;
                // The custom adapter renders Pop content for markers that carry a title.
                googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
                //为地图类设置 定位层事件监听器
                googleMap.setOnMyLocationChangeListener(GGMapView.this);
                googleMap.setOnCameraChangeListener(GGMapView.this);
                //设置手势控件
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                // The built-in location button and zoom controls are hidden; the camera is moved
                // through setZoom, setMapStatus and showAll instead.
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                //设置地图点击/长按监听
                if (onMapLongClickListener != null) {
                    googleMap.setOnMapLongClickListener(GGMapView.this);
                }
                if (onMapClickListener != null) {
                    googleMap.setOnMapClickListener(GGMapView.this);
                }
                //设置标注点与气泡的点击监听
                googleMap.setOnMarkerClickListener(GGMapView.this);
                googleMap.setOnInfoWindowClickListener(GGMapView.this);
                googleMap.setOnMapLoadedCallback(GGMapView.this);
                // setMyLocationEnabled throws without a location permission, so the stored flag is
                // applied only when fine or coarse permission is granted. Otherwise the layer
                // stays off until setMyLocationEnabled or onResume finds permission.
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(enableMyLocation);
                }
                // A status requested before the map was ready is replayed now, which also opens
                // the camera-listener suppression window.
                if (mapStatus != null) {
                    setMapStatus(mapStatus);
                }
            }
        });
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        if (onMapLongClickListener != null) {
            // Map coordinates are wrapped in FLatLon with the same first argument 2 that this
            // class uses for every coordinate it reads from the map, followed by latitude and then
            // longitude.
            FLatLon fLatLon = new FLatLon(
                    2,
                    latLng.latitude,
                    latLng.longitude
            );
            onMapLongClickListener.onMapLongClick(fLatLon);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (onMapClickListener != null) {
            FLatLon fLatLon = new FLatLon(
                    2,
                    latLng.latitude,
                    latLng.longitude
            );
            onMapClickListener.onMapClick(fLatLon);
        }
    }

    @Override
    public void setMyLocationEnabled(boolean enable) {
        // The flag is stored even before the map exists so that onMapReady and onResume can apply
        // it. onPause turns the layer off without changing the flag.
        enableMyLocation = enable;
        if (googleMap != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(enableMyLocation);
            }
        }
    }

    /**
     * 设置是否开启地图显示设备的方向
     */
    @Override
    public void setMyLocationCompassEnable(boolean enable) {
        // The flag also drives onPause and onResume, which unregister and re-register the sensor
        // listener while the fragment is in the background.
        enableMyLocationCompass = enable;
        if (enable) {
            //注册方向传感器监听
            mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_GAME);
        } else {
            if (markerCompass != null) {
                // Removing the marker and nulling the field together means that, after the compass
                // is enabled again, the next location fix recreates the marker.
                markerCompass.remove();
                markerCompass = null;
            }
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    @Override
    public void setTrafficEnabled(boolean b) {
        // Before the map is ready this call has no effect, and the value is not stored, so
        // onMapReady does not apply it later.
        if (googleMap != null) {
            googleMap.setTrafficEnabled(b);
        }
    }

    /**
     * 设置地图改变事件监听器
     */
    @Override
    public void setOnFMapStatusChangedListener(
            OnFMapStatusChangedListener onFMapStatusChangedListener) {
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
    public void setOnMapLongClick(IFMapView.OnMapLongClickListener onMapLongClickListener) {
        // Besides storing the listener, this attaches or detaches the fragment on the live map, so
        // click handling follows later calls as well as the state replayed in onMapReady.
        this.onMapLongClickListener = onMapLongClickListener;
        if (googleMap != null) {
            if (this.onMapLongClickListener != null) {
                googleMap.setOnMapLongClickListener(this);
            } else {
                googleMap.setOnMapLongClickListener(null);
            }
        }
    }

    @Override
    public void setOnMapClick(IFMapView.OnMapClickListener onMapClickListener) {
        this.onMapClickListener = onMapClickListener;
        if (googleMap != null) {
            if (this.onMapClickListener != null) {
                googleMap.setOnMapClickListener(this);
            } else {
                googleMap.setOnMapClickListener(null);
            }
        }
    }

    @Override
    public void setMapStatus(FMapStatus mapStatus) {
        // mapStatus is dereferenced here and below without a null check, so callers must pass a
        // non-null status.
        if (Application.isLog) {
            Log.i("MapView", "GGMapView.setMapStatus:" + mapStatus.toString());
        }
        // Stored even when the map is not ready yet, so onMapReady can apply it.
        this.mapStatus = mapStatus;
        if (googleMap != null) {
            // The camera listener is removed before moving so the programmatic moves below do not
            // rebuild mapStatus or fire OnFMapStatusChanged. onMapStatusSettingTimerHandler puts
            // it back about 100 ms later.
            googleMap.setOnCameraChangeListener(null);
            // Bounds from both corners take precedence. Next comes center plus a positive zoom,
            // then center alone, then zoom alone around the current target. A zoom of 0 or less
            // counts as unset.
            if (mapStatus.getNortheast() != null && mapStatus.getSouthwest() != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(mapStatus.getNortheast()
                        .getGCJ02Lat(), mapStatus.getNortheast().getGCJ02Lon()));
                builder.include(new LatLng(mapStatus.getSouthwest()
                        .getGCJ02Lat(), mapStatus.getSouthwest().getGCJ02Lon()));
                // Padding 0 fits the bounds tightly to the view. This overload of newLatLngBounds
                // needs the map view to have been laid out.
                googleMap.moveCamera(CameraUpdateFactory
                        .newLatLngBounds(builder.build(), 0));
            } else if (mapStatus.getCenter() != null &&
                    mapStatus.getZoom() > 0) {
                googleMap.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(mapStatus.getCenter()
                                .getGCJ02Lat(), mapStatus.getCenter()
                                .getGCJ02Lon()), mapStatus.getZoom()));
            } else if (mapStatus.getCenter() != null) {
                googleMap.moveCamera(CameraUpdateFactory
                        .newLatLng(new LatLng(mapStatus.getCenter()
                                .getGCJ02Lat(), mapStatus.getCenter()
                                .getGCJ02Lon())));
            } else if (mapStatus.getZoom() > 0) {
                // Zoom-only requests keep the current camera target.
                googleMap.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(googleMap.getCameraPosition().target, mapStatus.getZoom()));
            }
            // Cancelling the previous timer and dropping any queued message keeps only the latest
            // call's window. Without this, an earlier call could reattach the listener while a
            // later move is still settling.
            if (onMapStatusSettingTimer != null) {
                onMapStatusSettingTimer.cancel();
            }
            onMapStatusSettingTimerHandler.removeMessages(0);
            final Timer timer = new Timer();
            onMapStatusSettingTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A newer call replaces onMapStatusSettingTimer, so a stale task that still
                    // runs skips sending. The timer is cancelled either way, since it only ever
                    // runs this one task.
                    if (onMapStatusSettingTimer == timer) {
                        // The Timer thread does not touch the map. It posts message 0 to the
                        // handler, which reattaches the listener on the handler's own thread.
                        onMapStatusSettingTimerHandler.sendEmptyMessage(0);
                    }
                    timer.cancel();
                }
            }, 100);
        }
    }

    @Override
    public void setMapType(int mapType, int satelliteType) {
        if (googleMap == null) {
            return;
        }
        // The satellite choice decides the Google type: TileType_Satellite maps to MAP_TYPE_HYBRID
        // (imagery with labels), and any other value maps to MAP_TYPE_NORMAL.
        if (satelliteType == TileType_Satellite) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    @Override
    public void setZoom(float zoom) {
        // The zoom is clamped into the map's supported range. For example, with a range of 2 to
        // 21, a request of 25 becomes 21 and a request of 1 becomes 2.
        if (zoom > googleMap.getMaxZoomLevel()) {
            zoom = googleMap.getMaxZoomLevel();
        } else if (zoom < googleMap.getMinZoomLevel()) {
            zoom = googleMap.getMinZoomLevel();
        }
        // The camera moves only on a real change. If the camera listener is attached, it then also
        // rebuilds mapStatus from the new view.
        if (zoom != googleMap.getCameraPosition().zoom) {
            googleMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(googleMap.getCameraPosition().target, zoom));
            // mapStatus is updated here as well because the camera listener may be detached during
            // a setMapStatus window.
            if (mapStatus != null) {
                mapStatus.setZoom(zoom);
            }
        }
    }

    @Override
    public FMapStatus getMapStatus() {
        // The stored status is returned as is when it has a center and both corners, unless both
        // corner WGS84 latitudes are 0. Otherwise it is rebuilt from the visible region and the
        // camera, and created first if it is null. For example, a status set with only a center
        // and a zoom has no corners, so the first call here fills in all four values from the map.
        if (googleMap != null &&
                (mapStatus == null || mapStatus.getCenter() == null
                        || mapStatus.getNortheast() == null
                        || mapStatus.getSouthwest() == null || (mapStatus
                        .getNortheast().getWGS84Lat() == 0 && mapStatus
                        .getSouthwest().getWGS84Lat() == 0))) {
            FLatLon northeast = new FLatLon(2,
                    googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
                    googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude
            );
            FLatLon southwest = new FLatLon(2,
                    googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
                    googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude
            );
            FLatLon center = new FLatLon(
                    2, googleMap.getCameraPosition().target.latitude,
                    googleMap.getCameraPosition().target.longitude
            );
            if (mapStatus == null) {
                mapStatus = new FMapStatus();
            }
            // Rebuilding overwrites the caller's requested values with what the map actually
            // shows.
            mapStatus.setZoom(googleMap.getCameraPosition().zoom);
            mapStatus.setCenter(center);
            mapStatus.setNortheast(northeast);
            mapStatus.setSouthwest(southwest);
        }
        return mapStatus;
    }

    @Override
    public float getMaxZoomLevel() {
        // Requires googleMap to be set, since there is no null guard here or in getMinZoomLevel.
        return googleMap.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return googleMap.getMinZoomLevel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The location layer is switched off while paused, but enableMyLocation keeps the wanted
        // state, which onResume restores under the same permission check.
        if (googleMap != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(false);
            }
        }
        // The sensor listener is registered only while the compass is on, so unregistering is tied
        // to the same flag.
        if (enableMyLocationCompass) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (googleMap != null) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(enableMyLocation);
            }
        }
        // Re-registers with the same sensor and rate as setMyLocationCompassEnable.
        if (enableMyLocationCompass) {
            mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    // ------------------[ALL]-------------------------

    @Override
    public void onMyLocationChange(Location location) {
        // 忽略空位置以及经纬度都接近0的位置
        if (location != null
                && !((location.getLongitude() == 0) && (location.getLatitude() == 0)) && !((location
                .getLongitude() < 0.00000001) && (location.getLatitude() < 0.00000001)
                && (location.getLongitude() > -0.00000001) && (location.getLatitude() > -0.00000001))) {
            // The compass marker follows each accepted location fix and is created only here. With
            // the compass enabled but no fix received yet, no marker appears.
            if (enableMyLocationCompass) {
                if (markerCompass == null) {
                    MarkerOptions markerOption = new MarkerOptions();
                    markerOption.position(new LatLng(location.getLatitude(),
                            location.getLongitude()));
                    markerOption.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.map_compass));
                    // Anchoring at the icon center makes rotation turn the icon about the location
                    // point.
                    markerOption.anchor(0.5f, 0.5f);
                    // The compass marker shows the sensor heading, offset by the camera bearing so
                    // it keeps its heading as the map turns. Rotate gestures are disabled in
                    // onMapReady, so the bearing normally stays 0.
                    markerOption.rotation(mCurrentDirection - googleMap.getCameraPosition().bearing);
                    markerCompass = googleMap.addMarker(markerOption);
                } else {
                    // Sensor events alone never move or turn the marker; its rotation is refreshed
                    // only here and in onCameraChange.
                    markerCompass.setPosition(new LatLng(location.getLatitude(),
                            location.getLongitude()));
                    markerCompass.setRotation(mCurrentDirection - googleMap.getCameraPosition().bearing);
                }
            }
            // Only locations that passed the near-zero filter reach the listener, converted to
            // FLatLon.
            if (onFMyLocationListener != null) {
                FLatLon fLatLon = new FLatLon(
                        2,
                        location.getLatitude(),
                        location.getLongitude()
                );
                onFMyLocationListener.onReceiveLocation(fLatLon);
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // This runs even when mapStatus is null, so the compass keeps its heading through camera
        // moves.
        if (markerCompass != null) {
            markerCompass.setRotation(mCurrentDirection - position.bearing);
        }
        if (mapStatus == null) {
            return;
        }
        // Once a status exists, every camera change rebuilds it from the visible region and the
        // camera target. It is not reported during the window opened by setMapStatus.
        FLatLon northeast = new FLatLon(2,
                googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
                googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude
        );
        FLatLon southwest = new FLatLon(2,
                googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
                googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude
        );
        FLatLon center = new FLatLon(
                2,
                position.target.latitude,
                position.target.longitude
        );
        // The same FMapStatus instance is changed in place and passed to the listener, so anyone
        // holding an earlier reference sees these values change.
        mapStatus.setZoom(position.zoom);
        mapStatus.setCenter(center);
        mapStatus.setNortheast(northeast);
        mapStatus.setSouthwest(southwest);
        if (Application.isLog) {
            Log.i("MapView", "GGMapView.OnFMapStatusChanged:" + mapStatus.toString());
        }
        if (onFMapStatusChangedListener != null) {
            onFMapStatusChangedListener.OnFMapStatusChanged(mapStatus);
        }
    }

    @Override
    public void setMarker(FMarker fMarker) {
        if (googleMap != null) {
            // If an entry already exists under this id, the marker is updated in place: the Google
            // Marker stored on the previous FMarker is reused, and the new FMarker takes it over.
            // Otherwise a new marker is built from MarkerOptions.
            FMarker markerExist = (FMarker) hashMapOverlay.get(fMarker
                    .getOverlayId());
            if (markerExist != null && markerExist.getObject() != null) {
                Marker marker = (Marker) markerExist.getObject();
                if (fMarker.getType() == FOverlay.Type_Marker_Circle
                        || fMarker.getType() == FOverlay.Type_Marker_Triangle) {
                    // Icons are compared by resource id against the id recorded with
                    // setNowDrawable, so an unchanged drawable skips rebuilding the bitmap
                    // descriptor.
                    if (fMarker.getDrawable() != markerExist.getNowDrawable()) {
                        marker.setIcon(BitmapDescriptorFactory
                                .fromResource(fMarker.getDrawable()));
                    }
                    // An angle of -1 leaves the rotation as it is. Only circle markers are rotated
                    // here; triangle markers never are.
                    if (fMarker.getType() == FOverlay.Type_Marker_Circle
                            && fMarker.getAngle() != -1) {
                        marker.setRotation(fMarker.getAngle());
                    }
                } else if (fMarker.getType() == FOverlay.Type_Marker_Rectangle_Circle
                        || fMarker.getType() == FOverlay.Type_Marker_Rectangle_Triangle) {
                    if (fMarker.getDrawable() != markerExist.getNowDrawable()) {
                        // Rectangle markers reuse the view inflated when the marker was created,
                        // change its image and rasterize it again. The title text in that view is
                        // not changed on this path.
                        View markerView = markerExist.getMarkerView();
                        ImageView imageView = (ImageView) markerView
                                .findViewById(R.id.imageView_map_item);
                        imageView.setImageResource(fMarker.getDrawable());
                        if (fMarker.getType() == FOverlay.Type_Marker_Rectangle_Circle
                                && fMarker.getAngle() != -1) {
                            imageView.setRotation(fMarker.getAngle());
                        }
                        Bitmap viewBitmaps = convertViewToBitmap(markerView);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(viewBitmaps));
                    }
                    // The view is handed to the new FMarker so that the next update can find it.
                    fMarker.setMarkerView(markerExist.getMarkerView());
                }
                // A title makes the info window adapter render a window, and the tag carries the
                // Pop it renders.
                if (fMarker.getPop() != null) {
                    marker.setTitle(fMarker.getPop().getName());
                    marker.setTag(fMarker.getPop());
                }
                // The position is updated on every call, whether or not the icon changed.
                marker.setPosition(new LatLng(fMarker.getPostion()
                        .getGCJ02Lat(), fMarker.getPostion().getGCJ02Lon()));
                // Putting under the same Marker key replaces the old FMarker, so clicks report the
                // latest object.
                hashMapMarker.put(marker, fMarker);
                fMarker.setObject(marker);
            } else {
                // 生成地图标注点
                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(new LatLng(fMarker.getPostion()
                        .getGCJ02Lat(), fMarker.getPostion().getGCJ02Lon()));
                // Circle icons are centered on the point (anchor 0.5, 0.5) and can rotate.
                // Triangle icons sit bottom-center on the point (anchor 0.5, 1). An info window
                // anchor y of -0.1 places the window just above the top edge of the icon.
                if (fMarker.getType() == FOverlay.Type_Marker_Circle) {

                    markerOption
                            .icon(BitmapDescriptorFactory.fromResource(fMarker.getDrawable()))
                            .anchor(0.5f, 0.5f).infoWindowAnchor(0.5f, -0.1f);
                    if (fMarker.getAngle() != -1) {
                        markerOption.rotation(fMarker.getAngle());
                    }

                } else if (fMarker.getType() == FOverlay.Type_Marker_Triangle) {
                    markerOption
                            .icon(BitmapDescriptorFactory.fromResource(fMarker.getDrawable()))
                            .anchor(0.5f, 1).infoWindowAnchor(0.5f, -0.1f);
                } else if (fMarker.getType() == FOverlay.Type_Marker_Rectangle_Circle) {
                    // Rectangle types inflate a layout holding an image and a title text,
                    // rasterize it with convertViewToBitmap, and use the bitmap as the icon.
                    View view = LayoutInflater.from(getActivity()).inflate(
                            R.layout.fmapview_google_marker, null);
                    TextView textView = (TextView) view
                            .findViewById(R.id.textView_map_item);
                    ImageView imageView = (ImageView) view
                            .findViewById(R.id.imageView_map_item);
                    Drawable drawable = context.getResources().getDrawable(
                            fMarker.getDrawable());
                    imageView.setImageDrawable(drawable);
                    if (fMarker.getAngle() != -1) {
                        imageView.setRotation(fMarker.getAngle());
                    }
                    textView.setText(fMarker.getTitle());
                    fMarker.setMarkerView(view);
                    Bitmap markerBitmap = convertViewToBitmap(view);
                    // The x anchor puts the point under the middle of the drawable, not the middle
                    // of the whole bitmap. For a 40 px drawable in a 200 px wide bitmap it is 40 /
                    // 2.0 / 200 = 0.1. The y anchor 0.5 centers the icon vertically.
                    markerOption
                            .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                            .anchor(
                                    (float) (drawable.getIntrinsicWidth() / 2.0 / (double) markerBitmap
                                            .getWidth()), 0.5f)
                            .infoWindowAnchor(
                                    (float) (drawable.getIntrinsicWidth() / 2.0 / (double) markerBitmap
                                            .getWidth()), -0.1f);
                } else if (fMarker.getType() == FOverlay.Type_Marker_Rectangle_Triangle) {
                    // Same as the rectangle-circle case, except the y anchor 1 puts the bottom
                    // edge on the point and no rotation is applied.
                    View view = LayoutInflater.from(getActivity()).inflate(
                            R.layout.fmapview_google_marker, null);
                    TextView textView = (TextView) view
                            .findViewById(R.id.textView_map_item);
                    ImageView imageView = (ImageView) view
                            .findViewById(R.id.imageView_map_item);
                    Drawable drawable = context.getResources().getDrawable(
                            fMarker.getDrawable());
                    imageView.setImageDrawable(drawable);
                    textView.setText(fMarker.getTitle());
                    fMarker.setMarkerView(view);
                    Bitmap markerBitmap = convertViewToBitmap(view);
                    markerOption
                            .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                            .anchor(
                                    (float) (drawable.getIntrinsicWidth() / 2.0 / (double) markerBitmap
                                            .getWidth()), 1)
                            .infoWindowAnchor(
                                    (float) (drawable.getIntrinsicWidth() / 2.0 / (double) markerBitmap
                                            .getWidth()), -0.1f);
                }
                Marker marker = googleMap.addMarker(markerOption);
                if (fMarker.getPop() != null) {
                    // On this path the title comes from getPop().toString(), while the update path
                    // uses getPop().getName(). Either way, a non-empty title is what lets
                    // getInfoWindow render.
                    marker.setTitle(fMarker.getPop().toString());
                    marker.setTag(fMarker.getPop());
                }
                // Newly created markers are indexed here; updated ones are re-indexed above.
                // onMarkerClick and onInfoWindowClick use this index to turn a Google Marker back
                // into its FMarker.
                hashMapMarker.put(marker, fMarker);
                fMarker.setObject(marker);
            }
            // Recording the drawable id lets the next update compare against it.
            fMarker.setNowDrawable(fMarker.getDrawable());
            // The new FMarker replaces the old one under its id, so the next update reads this
            // object's drawable id and view.
            hashMapOverlay.put(fMarker.getOverlayId(), fMarker);

            // If this marker's info window was the one opened through showPop, it is shown again
            // so the window re-renders with the updated Pop.
            if (popMarker == fMarker.getObject()) {
                showPop(fMarker);
            }
        }
    }

    @Override
    public void removeMarker(FMarker fMarker) {
        // Only entries whose object is exactly a Google Marker are removed; an unknown id or a
        // missing object does nothing.
        FOverlay overlay = hashMapOverlay.get(fMarker.getOverlayId());
        if (overlay != null
                && overlay.getObject() != null
                && overlay.getObject().getClass() == Marker.class) {
            Marker overlayMarker = (Marker) overlay.getObject();
            overlayMarker.remove();
            hashMapMarker.remove(overlayMarker);
            hashMapOverlay.remove(fMarker.getOverlayId());
        }
    }

    @Override
    public void setPolygon(FPolygon fPolygon) {
        if (googleMap != null) {
            // A non-empty point list redraws the shape; a null or empty list only erases the old
            // drawing.
            if (fPolygon.getPoints() != null && fPolygon.getPoints().size() > 0) {
                // 构建路线数据
                FPolygon fPolygonExist = (FPolygon) hashMapOverlay
                        .get(fPolygon.getOverlayId());
                // A color3 of 0 selects an open polyline drawn with color and width. Any other
                // value selects a filled polygon with color1 as the stroke and color2 as the fill.
                if (fPolygon.getColor3() == 0) {
                    // The old shape is removed first, whatever its kind, so switching between
                    // polyline and polygon under one id never leaves both drawn.
                    removeDrawnShape(fPolygonExist);
                    PolylineOptions mPolylineOptions = new PolylineOptions();
                    for (int i = 0; i < fPolygon.getPoints().size(); i++) {
                        mPolylineOptions.add(new LatLng(fPolygon.getPoints()
                                .get(i).getGCJ02Lat(), fPolygon.getPoints()
                                .get(i).getGCJ02Lon()));
                    }
                    mPolylineOptions.color(fPolygon.getColor());
                    mPolylineOptions.width(fPolygon.getWitdh());
                    // 构建路线overlay
                    fPolygon.setObject(googleMap.addPolyline(mPolylineOptions));
                } else {
                    removeDrawnShape(fPolygonExist);
                    PolygonOptions mPolygonOptions = new PolygonOptions();
                    for (int i = 0; i < fPolygon.getPoints().size(); i++) {
                        mPolygonOptions.add(new LatLng(fPolygon.getPoints()
                                .get(i).getGCJ02Lat(), fPolygon.getPoints()
                                .get(i).getGCJ02Lon()));
                    }
                    mPolygonOptions.strokeColor(fPolygon.getColor1());
                    mPolygonOptions.fillColor(fPolygon.getColor2());
                    // 构建多边形overlay
                    fPolygon.setObject(googleMap.addPolygon(mPolygonOptions));
                }
            } else {
                // The entry is still stored afterwards, so the id stays known even with nothing
                // drawn.
                removeDrawnShape(hashMapOverlay.get(fPolygon.getOverlayId()));
            }
        }
        // 将添加到map上的polyline加入到map集合当中,便于删除
        hashMapOverlay.put(fPolygon.getOverlayId(), fPolygon);
    }

    @Override
    public void removePolygon(FPolygon fPolygon) {
        // Removes the entry and erases whichever Google shape it holds. Any non-null object that
        // is not a Polyline is cast to Polygon.
        FOverlay overlay = hashMapOverlay.get(fPolygon
                .getOverlayId());
        if (overlay != null) {
            hashMapOverlay.remove(fPolygon.getOverlayId());
            if (overlay.getObject() instanceof Polyline) {
                ((Polyline) overlay.getObject()).remove();
            } else if (overlay.getObject() != null) {
                Polygon googleoverlay = (Polygon) overlay.getObject();
                googleoverlay.remove();
            }
        }
    }

    @Override
    public void removeAll() {
        if (googleMap != null) {
            // clear also removes the compass marker, so the field is nulled to let the next
            // location fix recreate it.
            googleMap.clear();
            markerCompass = null;
        }
        // The indexes are cleared even when the map is not ready.
        hashMapOverlay.clear();
        hashMapMarker.clear();
    }

    /**
     * Erases a drawn Polyline or Polygon and ignores null overlays and other object types. The
     * entry itself stays in hashMapOverlay.
     */
    private void removeDrawnShape(FOverlay overlay) {
        if (overlay != null && overlay.getObject() instanceof Polyline) {
            ((Polyline) overlay.getObject()).remove();
        } else if (overlay != null && overlay.getObject() instanceof Polygon) {
            ((Polygon) overlay.getObject()).remove();
        }
    }

    // -----------------------[private]----------------------------

    /**
     * 方向传感器监听类
     */
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // values[0] of the orientation sensor is the azimuth in degrees.
            double x = sensorEvent.values[0];
            // Changes of 1 degree or less are ignored to damp jitter, but lastX moves on every
            // event. Starting from 10.0, a reading of 10.5 leaves the heading alone; a following
            // 11.8 differs by 1.3 and sets the heading to 11.
            if (Math.abs(x - lastX) > 1.0) {
                mCurrentDirection = (int) x;
            }
            lastX = x;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    /**
     * 为setMapStatus()方法提供执行后的回调
     */
    private Handler onMapStatusSettingTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler's thread and restores the listener removed at the start of
            // setMapStatus.
            googleMap.setOnCameraChangeListener(GGMapView.this);
        }
    };

    /**
     * 反地址解析回调句柄
     */
    private Handler geocodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The try block keeps an exception thrown by the listener from propagating out of the
            // handler.
            try {
                super.handleMessage(msg);
                if (onGeocodeListener != null) {
                    // msg.obj is the first address line posted by getGeocode's worker thread.
                    onGeocodeListener.OnGeocode((String) msg.obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 将View转换为Bitmap
     */
    public static Bitmap convertViewToBitmap(View view) {
        // UNSPECIFIED lets the view take its natural content size, because it is never attached to
        // a window and has no parent to size it.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        // layout gives the view bounds matching its measured size, which it needs before it can be
        // drawn.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        // Returns the drawing cache built above; setMarker passes it directly to
        // BitmapDescriptorFactory.fromBitmap.
        return view.getDrawingCache();
    }

    @Override
    public void showAll(List<FLatLon> list) {
        if (googleMap != null) {
            // At least two points are needed to build a bounding box; with fewer, the camera stays
            // where it is. The padding is 100 px on each side.
            if (list.size() >= 2) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < list.size(); i++) {
                    builder.include(new LatLng(list.get(i).getGCJ02Lat(), list
                            .get(i).getGCJ02Lon()));
                }
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                        builder.build(), 100));
            }
        }
    }

    @Override
    public void showPop(FMarker fMarker) {
        FOverlay baiduOverlay = hashMapOverlay.get(fMarker.getOverlayId());
        // Only one info window is kept open at a time: another marker's window is hidden before
        // this one opens.
        if (baiduOverlay != null && baiduOverlay.getObject() != null
                && baiduOverlay.getObject().getClass() == Marker.class) {
            Marker m = (Marker) baiduOverlay.getObject();
            if (popMarker != null && popMarker != m) {
                popMarker.hideInfoWindow();
            }
            popMarker = m;
            m.showInfoWindow();
        }
    }

    @Override
    public void hiddenPop() {
        if (popMarker != null) {
            popMarker.hideInfoWindow();
        }
    }

    /**
     * dp转px
     */
    public int dip2px(float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public boolean isSupoortSmoothMove() {
        return true;
    }

    //region googleMap的回调

    @Override
    public void onMapLoaded() {
        // Fires once the tiles for the current view have been drawn, which is later than
        // onMapReady.
        if (onFMapLoadedListener != null) {
            onFMapLoadedListener.OnFMapLoaded();
        }
    }

    /**
     * 处理标注点单击事件的方法
     * 参数:被单击或者点中的标注物对象
     * 返回值:true说明触发该事件之后不再响应地图事件，false则做为普通事件继续向下传播
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers not created by setMarker, such as the compass marker, map to null and are
        // ignored.
        FMarker fMarker = hashMapMarker.get(marker);
        if (fMarker != null && fMarker.onMarkerClickListener != null) {
            fMarker.onMarkerClickListener.OnMarkerClick(fMarker);
        }
        // Returning false lets the map do its default handling, which centers on the marker and
        // opens its info window.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Both the clicked marker and the tracked pop marker are hidden. popMarker is then cleared
        // so later setMarker calls no longer reopen that window.
        marker.hideInfoWindow();
        if (popMarker != null) {
            popMarker.hideInfoWindow();
        }
        popMarker = null;
        if (onPopClickListener != null) {
            // The FMarker passed here is null if the marker is not in the index.
            onPopClickListener.OnPopClick(hashMapMarker.get(marker));
        }
    }

    /**
     * 内部类，用于展示地图标注点气泡
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * One view is inflated once and reused for every info window; render fills it for the
         * current marker just before it is returned.
         */
        private final View mWindow;

        CustomInfoWindowAdapter() {
            mWindow = LayoutInflater.from(getActivity()).inflate(
                    R.layout.fmapview_pop_view, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // For markers without a title, both adapter methods return null, which leaves the
            // window to the map's default handling.
            if (marker.getTitle() != null && marker.getTitle().length() > 0) {
                render(marker, mWindow);
                return mWindow;
            } else {
                return null;
            }
        }

        private void render(Marker marker, View view) {
            // The tag must be a Pop; setMarker sets it together with the title.
            Pop pop = (Pop) marker.getTag();
            pop.render(context, view);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

    }

    @Override
    public void getGeocode(final FLatLon location) {
        // The Geocoder lookup blocks, so each call runs it on a new thread and posts the result to
        // geocodeHandler instead of calling the listener directly.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //这一步可能会耗时，所以单开一个线程
                Geocoder geocoder = new Geocoder(context);
                try {
                    // Up to 5 results are requested, but only the first line of the first address
                    // is delivered. An empty result or an IOException sends nothing, so the
                    // listener is not called.
                    List<Address> addresses = geocoder.getFromLocation(location.getGCJ02Lat(), location.getGCJ02Lon(), 5);
                    if (addresses.size() > 0) {
                        Message msg = new Message();
                        msg.obj = addresses.get(0).getAddressLine(0);
                        geocodeHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    //endregion googleMap的回调

}
