/*
 * Lets the user create or edit one geofence for the selected device, either a circle (fenceType
 * "0") or a polygon. In circle mode the map centre is the fence centre, a seek bar sets the
 * radius, and a RingView over the map shows it. In polygon mode each map tap is added to the
 * Points string and the polygon is redrawn. onCreate reads the intent extras, hosts the map
 * fragment, registers the map listeners and finally calls GetData. The GetData reply flows through
 * onWebServiceReceive and refreshhandler, which places the device marker. Saving sends
 * SaveGeofence2 or SavePolygon, and a positive reply finishes with result 1.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.model.RingView;
import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.FPolygon;
import com.fw.map.IFMapView;
import com.fw.map.IFMapView.OnFMapLoadedListener;
import com.fw.map.IFMapView.OnFMapStatusChangedListener;
import com.fw.map.IFMapView.OnFMyLocationListener;
import com.fw.map.IFMapView.OnMapClickListener;
import com.fw.map.utils.LocationUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener object serves both web requests, which are told apart by requestId (0 for saves, 1
 * for tracking), and every button click routed through onClick.
 */
public class DeviceZoneEdit extends BActivity implements WebServiceListener,
		OnClickListener {

	/**
	 * Stays 0 for a new fence; when editing it holds the intent's "id" and is sent as GeofenceID
	 * or ZoneID on save.
	 */
	private int GeofenceID;

	private TextView tv_name;

	private CheckBox cb_enable;

	private FMapView mapView = null;
	
	/**
	 * True until the first usable phone fix has been handled. It starts false when the intent
	 * supplies coordinates, so that fix does not move the camera.
	 */
	boolean isFirstLoc = true;

	/**
	 * Like isFirstLoc but for the tracking reply; it gates the one-time zoom 16 and the
	 * showAllPoint call in refreshhandler.
	 */
	boolean isFirstRequest = true;

	private double lat;

	private double lng;

	/**
	 * Latest device position parsed from the GetTracking reply; it stays null until a reply with
	 * state 0 arrives.
	 */
	private Location location;

	private TextView textView_Radius;

	private SeekBar seekBar_Radius;

	private FLatLon location_device;

	private FLatLon location_person;

	// 点和多边形的数据
	String fenceType;

	// 多边形的点数据集合
	String Points;

	// 多边形
	FPolygon polygonOverlay;

	/**
	 * The handlers read 1 as "keep the camera on the phone", 2 as "keep it on the device" and 0 as
	 * following neither.
	 */
	private int location_type = 0;

	/**
	 * Zoom level that setRadius last sized the ring for; the status listener compares against it
	 * so the ring is rebuilt only when the zoom changes.
	 */
	private float zoom;

	/**
	 * Overlay ring centred in relativeLayout_map; because the saved circle centre is the map
	 * centre, the ring marks the fence outline.
	 */
	private RingView ringView;

	private RelativeLayout relativeLayout_map;
	private CheckBox btn_person;
	private CheckBox btn_device;

	/**
	 * Single device marker, created on the first refresh and then only moved and re-iconed.
	 */
	private FMarker marker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView adds content, so these two
		// lines cannot be swapped.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_zone_edit);
		TextView tv_Title = (TextView) findViewById(R.id.textView_Title);
		tv_name = (TextView) findViewById(R.id.tv_name);
		cb_enable = (CheckBox) findViewById(R.id.cb_enable);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.btn_person).setOnClickListener(this);
		findViewById(R.id.btn_device).setOnClickListener(this);
		findViewById(R.id.btn_polygon).setOnClickListener(this);
		btn_person = (CheckBox) findViewById(R.id.btn_person);
		btn_device = (CheckBox) findViewById(R.id.btn_device);
		// 地图初始化
		mapView = FMapView.newInstance();
		mapView.setMyLocationEnabled(true);
		Intent i = getIntent();
		// Reset here; only the edit branches below give it a real id.
		GeofenceID = 0;
		fenceType = i.getStringExtra("fenceType");
		// "0" selects circle mode with the radius controls; any other value selects polygon mode
		// with the clear-polygon button.
		if (fenceType.equals("0")) {
			this.findViewById(R.id.btn_polygon).setVisibility(View.GONE);
			this.findViewById(R.id.rl_radius).setVisibility(View.VISIBLE);
			this.findViewById(R.id.v_radius).setVisibility(View.VISIBLE);
			findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
			Points = i.getStringExtra("points");
			// "New" defaults to true, so an intent without it opens the add flow.
			if (!i.getBooleanExtra("New", true)) {
				if (i.getStringExtra("lat") != null
						&& i.getStringExtra("lat").length() > 0)
					lat = Double.parseDouble(i.getStringExtra("lat"));
				if (i.getStringExtra("lng") != null
						&& i.getStringExtra("lng").length() > 0)
					lng = Double.parseDouble(i.getStringExtra("lng"));
				GeofenceID = i.getIntExtra("id", 0);
				tv_name.setText(i.getStringExtra("name"));
				cb_enable.setChecked(i.getIntExtra("isAlarm", 0) == 1 ? true
						: false);
				tv_Title.setText(getResources().getString(R.string.editelEctronic));				
			} else {
				tv_Title.setText(getResources().getString(R.string.addElectronic));
				cb_enable.setChecked(true);
			}
		} else {
			this.findViewById(R.id.rl_radius).setVisibility(View.GONE);
			this.findViewById(R.id.v_radius).setVisibility(View.GONE);
			findViewById(R.id.imageView2).setVisibility(View.GONE);
			this.findViewById(R.id.btn_polygon).setVisibility(View.VISIBLE);
			if (!i.getBooleanExtra("New", true)) {
				if (i.getStringExtra("lat") != null
						&& i.getStringExtra("lat").length() > 0)
					lat = Double.parseDouble(i.getStringExtra("lat"));
				if (i.getStringExtra("lng") != null
						&& i.getStringExtra("lng").length() > 0)
					lng = Double.parseDouble(i.getStringExtra("lng"));
				GeofenceID = i.getIntExtra("id", 0);
				tv_name.setText(i.getStringExtra("name"));
				cb_enable.setChecked(i.getIntExtra("isAlarm", 0) == 1 ? true
						: false);
				tv_Title.setText(getResources().getString(R.string.editelEctronic));
				
				// An existing polygon is drawn immediately. drawLine also posts a marker refresh
				// that can run before tracking data exists; the handler catches that case.
				if (i.getStringExtra("points").length() > 0) {
					Points = i.getStringExtra("points");
					drawLine();
				}
			} else {
				tv_Title.setText(getResources().getString(R.string.addElectronic));
				// For a new polygon a hint dialog is shown first, and only its confirm button
				// turns map taps into vertices.
				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, dip2px(100), 1);
				mparams.setMargins(20, 15, 20, 15);
				TextView tv_hint = new TextView(this);
				tv_hint.setText(R.string.add_geofence_2);
				ll.addView(tv_hint, mparams);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.add_geofence_1)
						.setView(ll)
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Points = null;
										polygonOverlay = null;
										cb_enable.setChecked(true);
										// Tap coordinates are taken in GCJ-02, so Points stores
										// GCJ-02 pairs for addPoints and drawLine.
										mapView.setOnMapClick(new OnMapClickListener() {

											public void onMapClick(
													FLatLon latLng) {
												addPoints(latLng.getGCJ02Lat(),
														latLng.getGCJ02Lon());
											}
										});
									}
								});
				builder.create();
				builder.show();
			}
		}
		textView_Radius = (TextView) findViewById(R.id.textView_radius);
		seekBar_Radius = (SeekBar) findViewById(R.id.seekBar_Radius);
		// This inverts setRadius's (progress + 1) * 100. A radius of "500" gives progress 4, which
		// shows 500 m again; "550" gives 4.5, which truncates to 4 and shows 500 m.
		if (i.getStringExtra("radius") != null
				&& i.getStringExtra("radius").length() > 0) {
			seekBar_Radius.setProgress((int) (Double.parseDouble(i
					.getStringExtra("radius")) / 100 - 1));
		}
		// setRadius reads the visible bounds, so the first ring sizing waits for the map to finish
		// loading.
		mapView.setOnFMapLoadedListener(new OnFMapLoadedListener() {

			@Override
			public void OnFMapLoaded() {
				if (fenceType.equals("0")) {
					setRadius();
				}
			}
		});
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.mapView, mapView);
		transaction.commit();
		// Known coordinates centre the map at zoom 12. Both first-time flags are cleared so that
		// neither the phone fix nor the tracking reply recentres it. A latitude or longitude of
		// exactly 0 counts as absent.
		if (lat != 0 && lng != 0) {
			isFirstLoc = false;
			isFirstRequest = false;
			FLatLon target = FMapView.getYWLatLon(lat,
					lng);
			FMapStatus mapStatus = new FMapStatus();
			mapStatus.setCenter(target);
			mapStatus.setZoom(12);
			mapView.setMapStatus(mapStatus);
		}
		// While following a target, any drift of the centre by more than 0.00001 degrees on either
		// axis snaps it back, re-setting the polygon before the move. A zoom change resizes the
		// ring.
		mapView.setOnFMapStatusChangedListener(new OnFMapStatusChangedListener() {

			@Override
			public void OnFMapStatusChanged(FMapStatus status) {
				FLatLon point = null;
				// With location_type 0, point stays null, so only the ring check below runs.
				if (location_type == 1) {
					point = location_person;
				} else if (location_type == 2) {
					point = location_device;
				}
				if (point != null) {
					if (Math.abs(point.getWGS84Lat()
							- status.getCenter().getWGS84Lat()) > 0.00001
							|| Math.abs(point.getWGS84Lon()
									- status.getCenter().getWGS84Lon()) > 0.00001) {
						status = new FMapStatus();
						status.setCenter(point);
						if (!fenceType.equals("0")) {
							if (polygonOverlay != null) {
								mapView.setPolygon(polygonOverlay); // 保持多边形的位置在新的地图中
							}
						}

						mapView.setMapStatus(status);
					}
				}
				if (zoom != status.getZoom()) {
					setRadius();
				}
			}
		});
		// Phone fixes at (0,0), or within 1e-8 degrees of it on both axes, are dropped. An
		// accepted fix becomes location_person and may recentre the map.
		mapView.setOnFMyLocationListener(new OnFMyLocationListener() {
 
			@Override
			public void onReceiveLocation(FLatLon location) {
				if (location != null
						&& !(location.getWGS84Lat() == 0 && location
								.getWGS84Lon() == 0)) {
					if (location.getWGS84Lat() < 0.00000001
							&& location.getWGS84Lon() < 0.00000001
							&& location.getWGS84Lat() > -0.00000001
							&& location.getWGS84Lon() > -0.00000001) {
					} else {
						location_person = location;
						// On the first fix in circle mode with no target chosen, the camera frames
						// whichever of phone and device positions are known.
						if (location_type == 0 && isFirstLoc) {
							if (fenceType.equals("0"))
								showAllPoint();
						} else if (location_type == 1) {
							FMapStatus mapStatus = new FMapStatus();
							mapStatus.setCenter(location_person);
							if (!fenceType.equals("0")) {
								if (polygonOverlay != null) {
									mapView.setPolygon(polygonOverlay); // 保持多边形的位置在新的地图中
								}
							}
							mapView.setMapStatus(mapStatus);
						}
						isFirstLoc = false;
					}
				}
			}
		});
		// The ring exists in both modes but is shown only for circle fences.
		ringView = new RingView(this);
		if (fenceType.equals("0")) {
			ringView.setVisibility(View.VISIBLE);
		} else {
			ringView.setVisibility(View.GONE);
		}
		relativeLayout_map = (RelativeLayout) findViewById(R.id.relativeLayout_map);
		RelativeLayout.LayoutParams relaLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relaLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// 居中显示
		relaLayout.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		relativeLayout_map.addView(ringView, relaLayout);
		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean checkStatus) {
						mapView.getMapStatus();
						// Switches only the tile style between satellite and standard and passes
						// the current map type back unchanged.
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Satellite);
						} else {
							mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Standard);
						}
					}
				});
		// Every progress change, including the programmatic setProgress from the intent, updates
		// the label and the ring size.
		seekBar_Radius.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				setRadius();
			}
		});
		// Requested last so the map listeners are in place before the tracking reply can move the
		// camera.
		GetData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// The caller sees RESULT_CANCELED here and result 1 after a successful save.
			this.setResult(RESULT_CANCELED);
			finish();
			break;
		// Both buttons switch between the person and the device, keyed on btn_person as it was
		// before the tap (a tap on btn_person has already toggled it), so the two checkboxes
		// always end in opposite states and the map centres on the matching target at zoom 16.
		case R.id.btn_person:
			if (!btn_person.isChecked()){
				btn_person.setChecked(false);
				btn_device.setChecked(true);

				if (location_device != null) {
					FMapStatus mapstatus = new FMapStatus();
					mapstatus.setZoom(16);
					mapstatus.setCenter(location_device);
					mapView.setMapStatus(mapstatus);
					if (!fenceType.equals("0")) {
						if (polygonOverlay != null)
							mapView.setPolygon(polygonOverlay); // 保持多边形的位置在新的地图中
					}
				}
			}
			else{
				btn_person.setChecked(true);
				btn_device.setChecked(false);

				if (location_person != null) {
					FMapStatus mapstatus = new FMapStatus();
					mapstatus.setZoom(16);
					mapstatus.setCenter(location_person);
					if (!fenceType.equals("0")) {
						if (polygonOverlay != null) {
							mapView.setPolygon(polygonOverlay); // 保持多边形的位置在新的地图中
						}
					}
					mapView.setMapStatus(mapstatus);
				}
			}
			break;

		case R.id.btn_device:
			if (btn_person.isChecked()){ 
				btn_person.setChecked(false);
				btn_device.setChecked(true);

				if (location_device != null) {
					FMapStatus mapstatus = new FMapStatus();
					mapstatus.setZoom(16);
					mapstatus.setCenter(location_device);
					mapView.setMapStatus(mapstatus);
					if (!fenceType.equals("0")) {
						if (polygonOverlay != null)
							mapView.setPolygon(polygonOverlay); // 保持多边形的位置在新的地图中
					}
				}
			}
			else{
				btn_person.setChecked(true);
				btn_device.setChecked(false);

				if (location_person != null) {
					FMapStatus mapstatus = new FMapStatus();
					mapstatus.setZoom(16);
					mapstatus.setCenter(location_person);
					if (!fenceType.equals("0")) {
						if (polygonOverlay != null) {
							mapView.setPolygon(polygonOverlay); // 保持多边形的位置在新的地图中
						}
					}
					mapView.setMapStatus(mapstatus);
				}
			}
			break;
		case R.id.btn_polygon:
			// Confirming this dialog discards the whole polygon. No vertex is removed singly.
			AlertDialog.Builder builderdle = new AlertDialog.Builder(this);
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(this);
			tv.setText(R.string.polygon_geofence_del_note);
			LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, dip2px(80), 1);
			mparams.setMargins(20, 20, 20, 20);

			ll.addView(tv, mparams);
			builderdle.setView(ll)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Order matters here: the stored points and polygon are
									// cleared, removeAll wipes every overlay including the device
									// marker, the refresh message redraws that marker, and map
									// taps start a new polygon.
									Points = null;
									if (polygonOverlay != null) {
										mapView.removePolygon(polygonOverlay);
									}
									polygonOverlay = null;
									mapView.removeAll();
									refreshhandler.sendEmptyMessage(0);
									mapView.setOnMapClick(new OnMapClickListener() {

										public void onMapClick(FLatLon latLng) {
											addPoints(latLng.getGCJ02Lat(),
													latLng.getGCJ02Lon());
										}
									});
								}
							});
			builderdle.create();
			builderdle.show();
			break;
		case R.id.btn_save:
			// A blank or whitespace-only name stops the save before any request is built.
			if (tv_name.getText().toString().trim() == null
					|| tv_name.getText().toString().trim().length() == 0) {
				Toast.makeText(this, R.string.name_empty, 3000).show();
				return;
			}
			if (fenceType.equals("0")) {// radius
				// The circle's centre is whatever point the map is centred on when Save is tapped,
				// which is where the ring is drawn.
				double cnetlat = mapView.getMapStatus().getCenter().getLat();
				double cnetlng = mapView.getMapStatus().getCenter().getLon();
				try {
					// Progress 0 maps to 100 and each step adds 100, so for example progress 9
					// sends a Radius of "1000.0".
					double dRadius = (seekBar_Radius.getProgress() + 1) * 100;
					if (dRadius < 100) {
						Toast.makeText(this, R.string.radius_error_100, 3000)
								.show();
						return;
					}
					// requestId 0 marks this as a save, so onWebServiceReceive treats the reply as
					// a numeric result.
					WebService webservice = new WebService(this, 0, true,
							"SaveGeofence2");
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Login type 0 sends the user's id; any other login type sends -1.
					if ((AppData.GetInstance(this).getLoginType() == 0))
						map.put("UserID", AppData.GetInstance(this).getUserId());
					else
						map.put("UserID", -1);
					map.put("DeviceID",
							AppData.GetInstance(this).getSelectedDevice());
					map.put("GeofenceName", tv_name.getText().toString().trim());
					map.put("Remark", "");
					map.put("Lat", String.valueOf(cnetlat));
					map.put("Lng", String.valueOf(cnetlng));
					map.put("Radius", String.valueOf(dRadius));
					map.put("GeofenceID", GeofenceID);
					map.put("isAlarm", cb_enable.isChecked() ? "1" : "0");
					map.put("MapType", FMapView.getYWCoorType());
					webservice.addWebServiceListener(this);
					webservice.SyncGet(map);
				} catch (Exception ex) {
					Toast.makeText(this, R.string.radius_error, 3000).show();
					return;
				}
			} else {
				if (Points == null || Points == "") {
					Toast.makeText(this, R.string.Please_select_security_zone,
							3000).show();
					return;
				}
				// The polygon must have 3 to 20 "lat,lng" items. For example "1,2|3,4" splits into
				// 2 items and is rejected.
				String[] items = Points.split("\\|");
				if (items.length < 3 || items.length > 20) {
					Toast.makeText(this, R.string.Please_select_security_zone,
							3000).show();
					return;
				}
				// 多边形
				WebService webservice = new WebService(this, 0, true,
						"SavePolygon");
				HashMap<String, Object> map = new HashMap<String, Object>();
				if ((AppData.GetInstance(this).getLoginType() == 0))
					map.put("UserID", AppData.GetInstance(this).getUserId());
				else
					map.put("UserID", -1);
				map.put("DeviceID",
						AppData.GetInstance(this).getSelectedDevice());
				map.put("Name", tv_name.getText().toString().trim());
				map.put("LatLngs", Points);
				map.put("ZoneID", GeofenceID);
				map.put("isAlarm", cb_enable.isChecked() ? "1" : "0");
				map.put("MapType", FMapView.getYWCoorType());
				webservice.addWebServiceListener(this);
				webservice.SyncGet(map);
			}
			break;
		case R.id.btn_zoomin:
			// After each step the zoom-in button is disabled at the map's max level, and the
			// opposite button is always re-enabled.
			mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
			if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel())
				findViewById(R.id.btn_zoomin).setEnabled(false);
			findViewById(R.id.btn_zoomout).setEnabled(true);
			break;
		case R.id.btn_zoomout:
			// Mirrors zoom-in, disabling zoom-out once the min level is reached.
			mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
			if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel())
				findViewById(R.id.btn_zoomout).setEnabled(false);
			findViewById(R.id.btn_zoomin).setEnabled(true);
			break;
		case R.id.ll_edit:

			// Edits the fence name in a dialog; only Confirm copies the trimmed text back to
			// tv_name.
			LinearLayout ll_edit = new LinearLayout(this);
			ll_edit.setOrientation(LinearLayout.VERTICAL);
			final EditText et = new EditText(this);
			et.setFocusable(true);
			et.setText(tv_name.getText().toString());
			ll_edit.addView(et);
			AlertDialog.Builder builderEdit = new AlertDialog.Builder(this);
			builderEdit
					.setTitle(R.string.name)
					.setView(ll_edit)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									tv_name.setText(et.getText().toString()
											.trim());
								}
							});
			builderEdit.create();
			builderEdit.show();
			break;
		}
	}

	/**
	 * With both positions known, the camera fits both. With only one known, it centres at zoom 16
	 * on that one and ticks the matching checkbox. With neither known, it does nothing.
	 */
	private void showAllPoint() {
		if (location_person != null && location_device != null) {
			List<FLatLon> gcoints = new LinkedList<FLatLon>();
			gcoints.add(location_device);
			gcoints.add(location_person);
			mapView.showAll(gcoints);
		} else if (location_device != null) {
			FMapStatus mapstatus = new FMapStatus();
			mapstatus.setZoom(16);
			mapstatus.setCenter(location_device);
			mapView.setMapStatus(mapstatus);
			btn_person.setChecked(false);
			btn_device.setChecked(true);
		} else if (location_person != null) {
			FMapStatus mapstatus = new FMapStatus();
			mapstatus.setZoom(16);
			mapstatus.setCenter(location_person);
			mapView.setMapStatus(mapstatus);
			btn_person.setChecked(true);
			btn_device.setChecked(false);
		}
	}

	/**
	 * Converts the seek bar radius into on-screen size by comparing it with the ground distance
	 * across the visible map width.
	 */
	private void setRadius() {
		zoom = mapView.getMapStatus().getZoom();

		int radius = (seekBar_Radius.getProgress() + 1) * 100;
		textView_Radius.setText(radius + " m");
		// Measures along the top edge of the visible area, from the northeast corner to the
		// southwest longitude at the same latitude, so the result spans the full map width.
		double pixel = LocationUtils.distance(mapView.getMapStatus()
				.getNortheast().getWGS84Lat(), mapView.getMapStatus()
				.getNortheast().getWGS84Lon(), mapView.getMapStatus()
				.getNortheast().getWGS84Lat(), mapView.getMapStatus()
				.getSouthwest().getWGS84Lon());
		// Despite its name, diameter holds the ring's radius in pixels. For example, a 500 radius,
		// an edge measuring 2000 and a 1080 px layout give 270, so the ring box is 540 px with 270
		// px side margins.
		double diameter = ((double) radius / pixel) * relativeLayout_map.getWidth();
		ringView.radius = diameter;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ringView
				.getLayoutParams();
		// The square box is twice the pixel radius, and the equal margins keep it centred in
		// relativeLayout_map.
		params.height = params.width = (int) (diameter) * 2;
		params.setMargins((relativeLayout_map.getWidth() - params.width) / 2,
				(relativeLayout_map.getHeight() - params.height) / 2,
				(relativeLayout_map.getWidth() - params.width) / 2,
				(relativeLayout_map.getHeight() - params.height) / 2);

	}

	/**
	 * Redraws the device marker from location on the main thread. It runs after each tracking
	 * reply and after each overlay wipe in drawLine or the clear-polygon dialog.
	 */
	private Handler refreshhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// If no tracking reply has set location yet, this dereference throws, and the
				// catch below skips the redraw.
				location_device = FMapView.getYWLatLon(
						location.lat, location.lng);
				if (marker == null) {
					marker = new FMarker();
					marker.setOverlayId("marker");
					marker.setType(FOverlay.Type_Marker_Triangle);
				}
				marker.setPostion(location_device);
				marker.setDrawable(R.mipmap.map_ellipse_green);
				// The course angle is applied to every icon except 2031 through 2033.
				if (location.icon < 2031 || location.icon > 2033) {
					marker.setAngle(location.course);
				}
				// This second setDrawable replaces the first, choosing the image from icon, course
				// and status through CaseData.
				marker.setDrawable(CaseData.returnIconInt(location.icon,
						location.course, location.intStatus)); // 传入 图标ID 及方向
																// 状态
				mapView.setMarker(marker);
				// Re-setting the polygon after the marker keeps it on the map after removeAll
				// calls.
				if (!fenceType.equals("0")) {
					if (polygonOverlay != null) {
						mapView.setPolygon(polygonOverlay); // 保持多边形的位置在新的地图中
					}
				}
				// Following the device recentres it on every refresh, but applies zoom 16 only on
				// the first request.
				if (location_type == 2) {
					FMapStatus mapstatus = new FMapStatus();
					mapstatus.setCenter(location_device);
					if (isFirstRequest)
						mapstatus.setZoom(16);
					mapView.setMapStatus(mapstatus);
				} else if (location_type == 0 && isFirstRequest && (fenceType.equals("0"))) {
					showAllPoint();
				}
				// Cleared even when the camera did not move, so the fit-to-points step happens at
				// most once.
				isFirstRequest = false;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
	};

	/**
	 * A single tracking request for the selected device, using requestId 1 and the map's
	 * coordinate type, so the reply positions match the map.
	 */
	private void GetData() {
		WebService webservice = new WebService(this, 1, false, "GetTracking");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		map.put("Model", 0);
		map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		map.put("MapType", FMapView.getYWCoorType());
		map.put("Language", Locale.getDefault().toString());
		webservice.addWebServiceListener(this);
		webservice.SyncGet(map);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The map fragment is paused before the activity's own pause and resumed after the
		// activity's resume.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * Handles both save replies (requestId 0) and tracking replies (requestId 1).
	 */
	@Override
	public void onWebServiceReceive(String strServiceName, int requestId,
			String result) {
		if (requestId == 0) {
			// A save reply is read as an integer, and any value above zero counts as saved.
			if (Integer.parseInt(result) > 0) {
				Toast.makeText(DeviceZoneEdit.this, R.string.saveSucess, 3000).show();
				this.setResult(1);
				finish();
			} else {
				Toast.makeText(DeviceZoneEdit.this, R.string.savefailed, 3000).show();
			}
		} else if (requestId == 1) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.getInt("state") == 0) {
					location = new Location();
					location.deviceid = AppData.GetInstance(this)
							.getSelectedDevice();
					location.name = AppData.GetInstance(this)
							.getSelectedDeviceName();
					location.time = json.getString("positionTime");
					location.lng = Double.parseDouble(json.getString("lng"));
					location.lat = Double.parseDouble(json.getString("lat"));
					location.course = Integer.parseInt(json
							.getString("course"));
					location.speed = Double
							.parseDouble(json.getString("speed"));
					location.isStop = (json.getInt("isStop") == 1 ? true
							: false);
					location.strStatus = "";
					location.icon = json.getInt("icon2");

					// A status like "3-Idle" sets intStatus 3. With work "2h" strStatus becomes
					// "Idle,2h", and without work it becomes "Idle".
					String workhour = json.optString("work", "");
					if (workhour.length() > 0) {
						location.strStatus = "," + workhour;
						if (json.getString("status").indexOf("-") >= 0) {
							String[] code = json.getString("status").split("-");
							location.intStatus = Integer.parseInt(code[0]);
							if (code.length > 1) {
								location.strStatus = code[1] + "," + workhour;
							} else {
								location.strStatus = workhour;
							}
						} else {
							location.intStatus = json.getInt("status");
						}
					} else {
						location.strStatus = "";
						if (json.getString("status").indexOf("-") >= 0) {
							String[] code = json.getString("status").split("-");
							location.intStatus = Integer.parseInt(code[0]);
							if (code.length > 1) {
								location.strStatus = code[1];
							}
						} else {
							location.intStatus = json.getInt("status");
						}
					}
				}
				// The refresh is posted whatever the state field says, so a non-zero state just
				// redraws from the previous location, if any.
				refreshhandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * On each touch-down outside the focused EditText the soft keyboard is hidden before normal
	 * dispatch continues. Other events go to the window first and then fall back to onTouchEvent.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);

	}

	@Override
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击EditText的事件，忽略它。
				return false;
			} else {
				return true;
			}
		}
		// 如果焦点不是EditText则忽略，这个发生在视图刚绘制完，第一个焦点不在EditText上，和用户用轨迹球选择其他的焦点
		return false;
	}

	/**
	 * Rebuilds the whole polygon from Points on every call. It clears all overlays, requeues the
	 * device marker, drops a circle marker at each vertex, and draws the outline once enough
	 * vertices exist.
	 */
	public void drawLine() {
		mapView.removeAll();
		refreshhandler.sendEmptyMessage(0);
		polygonOverlay = null;
		String[] items = Points.split("\\|");
		int len = items.length;
		FLatLon h = null;
		LatLng hs = null;
		// polygonOverlay was just set to null, so a fresh styled polygon is built on every call.
		if (polygonOverlay == null) {
			polygonOverlay = new FPolygon();
			polygonOverlay.setColor(Color.rgb(48, 197, 105));
			polygonOverlay.setWitdh(5);
			polygonOverlay.setColor1(Color.rgb(48, 197, 105),
					Color.argb(50, 63, 198, 115), 1);
		}
		List<FLatLon> gcpoints = new ArrayList<FLatLon>();
		List<LatLng> gpoints = new ArrayList<LatLng>();
		for (int i = 0; i < len; i++) {
			String[] item = items[i].split(",");
			FLatLon g = FMapView.getYWLatLon(Double.valueOf(item[0]), Double
					.valueOf(item[1]));
			LatLng gg = new LatLng(Double.valueOf(item[0]), Double.valueOf(item[1]));
			if (i == 0) {
				h = g;
				hs = gg;
			}
			FMarker tmarker = new FMarker();
			tmarker.setType(FOverlay.Type_Marker_Circle);
			tmarker.setDrawable(R.mipmap.map_ellipse_green);
			tmarker.setPostion(FMapView.getYWLatLon(Double
					.valueOf(item[0]), Double.valueOf(item[1])));
			mapView.setMarker(tmarker);
			// A vertex equal to the previous kept one is skipped, so a double tap on the same spot
			// adds no edge, though its marker is still placed.
			if (gcpoints.size() <= 0
					|| (gcpoints.get(gcpoints.size() - 1).getWGS84Lat() != g
							.getWGS84Lat() || gcpoints.get(gcpoints.size() - 1)
							.getWGS84Lon() != g.getWGS84Lon())) {
				gcpoints.add(g);
				gpoints.add(gg);
			}
		}
		// The first vertex is appended again to close the ring.
		gcpoints.add(h);
		gpoints.add(hs);
		// Fewer than 4 entries means under 3 distinct vertices plus the closing point. In that
		// case only the vertex markers are shown.
		if (gcpoints.size() < 4)
			return;
		polygonOverlay.setPoints(gcpoints);
		mapView.setPolygon(polygonOverlay);
	}
	/**
	 * 添加点
	 * 
	 * @param lat
	 * @param lng
	 */
	private void addPoints(double lat, double lng) {
		// Vertices are stored as "lat,lng" joined by "|". For example "1.0,2.0" plus a tap at
		// (3.0, 4.0) becomes "1.0,2.0|3.0,4.0".
		if (Points != null && Points.length() > 0)
			Points += "|" + lat + "," + lng;
		else
			Points = lat + "," + lng;
		drawLine();
	}
	/**
	 * Rounds to the nearest pixel; for example 100 dp at density 2.75 gives 275.5, which becomes
	 * 275.
	 */
	public int dip2px(float f) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (f * scale + 0.5f);
	}
}
