package com.fw.gps.otj;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.fw.gps.util.AppData;
import com.fw.map.FMapView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Set-up of the map screens' tests: the demo account's device 1 chosen, the map, dialogs. */
public class MapScreenSupport {

	/** As after the demo account signed in and chose device 1, on this host's map (type 4). */
	public static void signedIn() throws Exception {
		TestSupport.setUp();
		AppData d = TestSupport.data();
		d.setLoginType(0);
		d.setUserId(1);
		d.setTimeZone("China Standard Time");
		d.setSelectedDevice(1);
		d.setSelectedDeviceName("Car 01");
		d.setSelectedDeviceIcon(100);
		FMapView.setYWMapType(4, 1);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// a phone with location on; its fix is the one a test gives the location client
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AMapLocationClient.clearTestLocation();
	}

	public static AMap map(Activity a) throws Exception {
		final Activity act = a;
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return act.getFragmentManager().findFragmentById(R.id.gdMapView) != null;
			}
		});
		return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.gdMapView)).getMap();
	}

	/** The marker at the point, or null. */
	public static Marker markerAt(AMap map, double lat, double lng) {
		for (Marker m : map.getMarkers()) {
			if (near(m.getPosition(), lat, lng)) {
				return m;
			}
		}
		return null;
	}

	public static boolean near(LatLng p, double lat, double lng) {
		return Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lng) < 1e-6;
	}

	/** Waits until the camera looks at the point. */
	public static void waitForCamera(final AMap map, final double lat, final double lng) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return near(map.getCameraPosition().target, lat, lng);
			}
		});
	}

	public static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		TestSupport.idle();
	}

	public static void confirm() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Types into the EditText of the open dialog and confirms it. */
	public static void answer(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) find(d.getWindow().getDecorView(), EditText.class, null)).setText(text);
		confirm();
	}

	/** Taps the button with this text in the open dialog. */
	public static void tapInDialog(int textId) {
		Dialog d = ShadowDialog.getLatestDialog();
		find(d.getWindow().getDecorView(), Button.class, d.getContext().getString(textId)).performClick();
		TestSupport.idle();
	}

	private static View find(View v, Class<?> cls, String text) {
		if (cls.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), cls, text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
