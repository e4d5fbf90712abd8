package com.fw.gps.otj.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.map.FLatLon;
import com.fw.map.FMapView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Street View at the selected device's last position, which GetTracking supplies.
 */
public class PanoViewG extends BActivity implements WebService.WebServiceListener, OnStreetViewPanoramaReadyCallback {
	StreetViewPanoramaView panoramaView;
	LatLng position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The panorama comes from Google Play services; without them there is nothing to show.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			Toast.makeText(this, R.string.pano_unavailable, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		panoramaView = new StreetViewPanoramaView(this);
		panoramaView.onCreate(savedInstanceState);
		setContentView(panoramaView);

		WebService service = new WebService(this, 0, true, "GetTracking");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		map.put("Model", 0);
		map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		map.put("MapType", FMapView.getYWCoorType());
		map.put("Language", Locale.getDefault().toString());
		service.addWebServiceListener(this);
		service.SyncGet(map);
	}

	@Override
	public void onWebServiceReceive(String methodName, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getInt("state") == 0) {
				// Null while no map type is stored; the screen then stays empty.
				FLatLon point = FMapView.getYWLatLon(jsonObject.getDouble("lat"), jsonObject.getDouble("lng"));
				if (point != null) {
					position = new LatLng(point.getWGS84Lat(), point.getWGS84Lon());
					panoramaView.getStreetViewPanoramaAsync(this);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
		panorama.setPosition(position);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (panoramaView != null) {
			panoramaView.onResume();
		}
	}

	@Override
	protected void onPause() {
		if (panoramaView != null) {
			panoramaView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (panoramaView != null) {
			panoramaView.onDestroy();
		}
		super.onDestroy();
	}
}
