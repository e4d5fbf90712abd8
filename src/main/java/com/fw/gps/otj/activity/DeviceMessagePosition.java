/*
 * Shows one alarm position on a map fragment, together with its address and the distance and
 * direction from the user's own location. onCreate reads lat, lng and name from the intent and
 * sets up the map listeners. It then queues a message for refreshhandler, which places a marker on
 * the converted point, centres the map and asks for the address. The address comes from the
 * "GetAddressByLatlng" web service for Chinese-mainland locales and from the map geocoder
 * otherwise. Both replies update tempAddress, the address text and the marker. Own-location fixes
 * update location_person and, while the activity is resumed, the distance panel.
 */
package com.fw.gps.otj.activity;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.model.Location;
import com.fw.gps.otj.R;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.FPolygon;
import com.fw.map.IFMapView;
import com.fw.map.Pop;
import com.fw.map.utils.LocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DeviceMessagePosition extends BActivity implements View.OnClickListener, WebService.WebServiceListener {
	private Location location;
	private ImageButton ib_show;
	private LinearLayout ll_address;
	private ImageView iv_me;
	private LinearLayout ll_me;
	private RelativeLayout rl_hidden;
	/**
	 * marker is created on the first handler run and reused afterwards; it is null before that.
	 */
	FMarker marker;
	FPolygon polygonOverlay;
	private FMapView mapView = null;
	private TextView tv_address,tv_name,tv_distance;
	/**
	 * location_device is the alarm point converted by the map; location_person is the last
	 * accepted own-location fix.
	 */
	private FLatLon location_device, location_person;
	/**
	 * locationAddress is the point of the last address request and tempAddress the last address
	 * received; GetAddress uses both to avoid asking twice for the same point.
	 */
	private FLatLon locationAddress;
	private String tempAddress;
	/**
	 * getAddressFistLoad is true only until the first GetAddress call, which clears the cached
	 * point and shows the loading text.
	 */
	private boolean getAddressFistLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_message_position);
		location = new Location();
		// Missing extras read as 0; DeviceMessage opens this screen only when both coordinates are
		// non-zero.
		location.lat = getIntent().getDoubleExtra("lat", 0);
		location.lng = getIntent().getDoubleExtra("lng", 0);
		location.name = getIntent().getStringExtra("name");
		location.course = 0;
		location.intStatus = 1;
		ll_address = ((LinearLayout) findViewById(R.id.ll_address));
		ib_show = ((ImageButton) findViewById(R.id.ib_show));
		rl_hidden = ((RelativeLayout) findViewById(R.id.rl_hidden));
		// The show button and the address panel always take opposite visibilities.
		ib_show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ll_address.setVisibility(View.VISIBLE);
				ib_show.setVisibility(View.GONE);
			}
		});
		rl_hidden.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ib_show.setVisibility(View.VISIBLE);
				ll_address.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.ib_person).setOnClickListener(this);
		findViewById(R.id.ib_device).setOnClickListener(this);

		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_name = (TextView) findViewById(R.id.tv_name);
		ll_me = (LinearLayout) findViewById(R.id.ll_me);
		iv_me = (ImageView) findViewById(R.id.iv_me);
		tv_distance = (TextView) findViewById(R.id.tv_distance);

		// The loading text stays until an address reply arrives.
		tv_address.setText(R.string.loading);
		mapView = FMapView.newInstance();
		android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.mapView, mapView);
		transaction.commit();
		mapView.setMyLocationEnabled(true);

		mapView.setOnFMyLocationListener(new IFMapView.OnFMyLocationListener() {
			@Override
			public void onReceiveLocation(FLatLon latLon) {
				// Null fixes are ignored, as are fixes within 1e-8 degrees of 0,0 on both axes;
				// the range test also covers exact zero.
				if ((latLon == null) || (latLon.getWGS84Lat() == 0.0D && latLon.getWGS84Lon() == 0.0D) || (((latLon.getWGS84Lat() < 1e-08) && (latLon.getWGS84Lon() < 1e-08) && (latLon.getWGS84Lat() > -1e-08) && (latLon.getWGS84Lon() > -1e-08))))
					return;
				location_person = latLon;
				// start is true only between onResume and onPause, so the distance panel is not
				// updated while paused.
				if(start)
					setDistance();
			}
		});



		mapView.setOnGeocodeListener(new IFMapView.OnGeocodeListener() {
			@Override
			public void OnGeocode(String address) {
				// An empty geocode result keeps the previous address.
				if (address.length() > 0) {
					tempAddress = address;
					tv_address.setText(address);
					if (marker != null)
						marker.setAddress(address);
				}
			}
		});
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Zooms in one level; at the maximum zoom the button is disabled, and zoom-out is
				// always re-enabled. The zoom-out handler mirrors this.
				mapView.setZoom(1.0f + mapView.getMapStatus().getZoom());
				if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel())
					findViewById(R.id.button_zoomin).setEnabled(false);
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});

		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.setZoom(mapView.getMapStatus().getZoom() - 1.0f);
				if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel())
					findViewById(R.id.button_zoomout).setEnabled(false);
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});

		((CheckBox) findViewById(R.id.cb_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mapView.getMapStatus();
				CheckBox tempCheckBox = (CheckBox)findViewById(R.id.cb_maptype);
				if (tempCheckBox.isChecked()) {
					// The current map type is kept as the first argument. Only the second argument
					// switches between TileType_Satellite (checked) and TileType_Standard.
					mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Satellite);
				} else {
					mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Standard);
				}
			}
		});
		// The marker and map centre are set from the message queue after onCreate returns, not
		// inline.
		refreshhandler.sendEmptyMessage(0);
	}

	/**
	 * The message content is ignored, so any message redraws. Exceptions are printed and stop
	 * propagating, leaving the map without the marker.
	 */
	private Handler refreshhandler = new Handler() {
		public void handleMessage(Message message) {
			try {
				super.handleMessage(message);
				location_device = mapView.getYWLatLon(location.lat, location.lng);
				GetAddress(location_device);
				if (marker == null) {
					marker = new FMarker();
					// The overlay id, triangle type and pop are set only when the marker is first
					// created.
					marker.setOverlayId("marker_1000");
					marker.setType(FOverlay.Type_Marker_Triangle);
					// setAddress needs a pop to hold the address.
					marker.setPopText(new Pop());
				}
				marker.setPostion(location_device);
				// Shows the arrow for course 0; setDistance replaces it with the bearing once an
				// own location is known.
				iv_me.setImageResource(CaseData.returnArrow(location.course));
				marker.setDrawable(R.mipmap.green_arrow);
				mapView.setMarker(marker);
				FMapStatus mapStatus = new FMapStatus();
				mapStatus.setCenter(location_device);
				mapStatus.setZoom(16.0f);
				mapView.setMapStatus(mapStatus);
				setDistance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The person and device buttons recentre at zoom 16 only when that point exists.
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.ib_person:
			if (location_person != null) {
				FMapStatus mapStatus = new FMapStatus();
				mapStatus.setZoom(16.0F);// 设置放大等级
				mapStatus.setCenter(location_person);// 设置中心点
				mapView.setMapStatus(mapStatus);
			}
			break;
		case R.id.ib_device:
			if (location_device != null) {
				FMapStatus mapStatus = new FMapStatus();
				mapStatus.setZoom(16.0F);// 设置放大等级
				mapStatus.setCenter(location_device);// 设置中心点
				mapView.setMapStatus(mapStatus);
			}
			break;
		default:
			break;
		}
	}
	private void setDistance(){
		// Needs both points. A person latitude or longitude of 0 or -1 hides the panel.
		if (location_device != null && location_person != null && location_person.getWGS84Lat() != 0 && location_person.getWGS84Lon() != 0 && location_person.getWGS84Lat() != -1 && location_person.getWGS84Lon() != -1) {
			double distance = LocationUtils.distance(location_device.getWGS84Lat(), location_device.getWGS84Lon(), location_person.getWGS84Lat(), location_person.getWGS84Lon());
			// Bearing runs from the person to the device, so the arrow points from the user toward
			// the alarm. The int cast truncates, for example 271.8 to 271.
			double course = LocationUtils.bearing(location_person.getWGS84Lat(), location_person.getWGS84Lon(), location_device.getWGS84Lat(), location_device.getWGS84Lon());
			iv_me.setImageResource(CaseData.returnArrow((int)course));
			tv_distance.setText(Unit.getDistanceStr(this, distance / 1000, 2));
			ll_me.setVisibility(View.VISIBLE);
		} else {
			ll_me.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reuses one blue polygon of width 5, creating it on the first call, to join the device and
	 * the person.
	 */
	public void drawLine(){
		if (location_device != null && location_person != null) {
			if (polygonOverlay == null) {
				polygonOverlay = new FPolygon();
				polygonOverlay.setColor(Color.rgb(0, 153, 252));
				polygonOverlay.setWitdh(5);
			}
			List<FLatLon> pointList = new ArrayList<FLatLon>();
			pointList.add(location_device);
			pointList.add(location_person);
			polygonOverlay.setPoints(pointList);
			mapView.setPolygon(polygonOverlay);
		}
	}
	
	/**
	 * Centres at zoom 16 on whichever single point exists, or fits both points with showAll when
	 * both are known.
	 */
	private void showAllPoint(){
		if (location_person == null || location_device == null) {
			if (location_device != null) {
				FMapStatus mapStatus = new FMapStatus();
				mapStatus.setZoom(16.0F);// 设置放大等级
				mapStatus.setCenter(location_device);// 设置中心点
				mapView.setMapStatus(mapStatus);
			} else {
				if (location_person != null) {
					FMapStatus mapStatus = new FMapStatus();
					mapStatus.setZoom(16.0F);// 设置放大等级
					mapStatus.setCenter(location_person);// 设置中心点
					mapView.setMapStatus(mapStatus);
				}
			}
		} else {
			List<FLatLon> pointList = new LinkedList<FLatLon>();
			pointList.add(location_device);
			pointList.add(location_person);
			mapView.showAll(pointList);
		}
	}

	/**
	 * The first call clears the cached point. A repeat request for the same point reuses
	 * tempAddress on the marker. Otherwise the web service (request code 200) or the map geocoder
	 * is asked, and the point is recorded.
	 */
	private void GetAddress(FLatLon latLon) {
		if (getAddressFistLoad) {
			locationAddress = null;
			tv_address.setText(R.string.loading);
			if (marker != null)
				marker.setAddress("");
		}
		// Points are compared by exact double equality.
		if ((locationAddress != null) && (locationAddress.getLat() == latLon.getLat()) && (locationAddress.getLon() == latLon.getLon())) {
			if (marker != null)
				marker.setAddress(tempAddress);
		} else if ((Locale.getDefault().toString().toLowerCase().contains("zh")) && (Locale.getDefault().toString().toLowerCase().contains("cn"))) {
			WebService ws = new WebService(this, 200, false, "GetAddressByLatlng");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Lat", String.valueOf(latLon.getLat()));
			params.put("Lng", String.valueOf(latLon.getLon()));
			params.put("MapType", mapView.getYWCoorType());
			params.put("Language", Locale.getDefault().toString());
			ws.addWebServiceListener(this);
			ws.SyncGet(params);
			getAddressFistLoad = false;
		} else {
			mapView.getGeocode(latLon);
		}
		locationAddress = latLon;
		getAddressFistLoad = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// start is cleared before the map pauses so location callbacks stop updating the distance.
		start = false;
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		start = true;
		// The name is rewritten on every resume from the intent's "name" extra.
		tv_name.setText(location.name);
		mapView.onResume();
		super.onResume();
	}

	private boolean start;

	@Override
	public void onWebServiceReceive(String method, int requestCode, String result) {
		// Only the address request registers this listener, so the request code is not checked; an
		// empty result keeps the previous address.
		if (result.length() > 0) {
			tempAddress = result;
			tv_address.setText(result);
			if (marker != null)
				marker.setAddress(result);
		}
	}
	/**
	 * Unlike drawLine(), each call creates a new green polygon that is not stored in the field.
	 */
	public void drawLine(FLatLon first,FLatLon second) {
			FPolygon polygonOverlay = new FPolygon();
			polygonOverlay.setColor(Color.rgb(0, 255, 51));
			polygonOverlay.setWitdh(5);
			List<FLatLon> pointList = new ArrayList<FLatLon>();
			pointList.add(first);
			pointList.add(second);
			polygonOverlay.setPoints(pointList);
			mapView.setPolygon(polygonOverlay);
	}
}
