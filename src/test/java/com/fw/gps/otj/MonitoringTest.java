package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.TileOverlay;
import com.fw.gps.otj.activity.Monitoring;
import com.fw.gps.otj.activity.UserList;
import com.fw.gps.otj.service.Alert;
import com.fw.map.FMapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
	private Monitoring m;
	private AMap map;

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
		Locale.setDefault(Locale.US);
		AMapLocationClient.clearTestLocation();
	}

	static AMap map(Activity a) {
		return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.gdMapView)).getMap();
	}

	static double lat(int device) throws Exception {
		return Double.parseDouble(server.store.device(device).getString("lat"));
	}

	static double lng(int device) throws Exception {
		return Double.parseDouble(server.store.device(device).getString("lng"));
	}

	static boolean at(LatLng p, double lat, double lng) {
		return Math.abs(p.latitude - lat) < 1e-9 && Math.abs(p.longitude - lng) < 1e-9;
	}

	static int res(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** Waits up to the given seconds of real time (the screens' tick threads run in real time). */
	static void until(int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/** The marker whose label shows the device name. */
	static Marker marker(AMap map, String name) {
		for (Marker k : map.getMarkers()) {
			if (((TextView) k.getIcon().getView().findViewById(R.id.textView_map_item)).getText().toString().equals(name)) {
				return k;
			}
		}
		return null;
	}

	static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	private void open() throws Exception {
		signIn(1, "demo", "demo2024");
		show();
	}

	/** Starts the map screen and waits for the account's four placed devices. */
	private void show() throws Exception {
		m = start(Monitoring.class);
		map = map(m);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getMarkers().size() == 4;
			}
		});
	}

	private void tap(String name) {
		map.clickMarker(marker(map, name));
		idle();
	}

	private int commands(int device, String type) throws Exception {
		JSONArray a = server.store.list("commands");
		int n = 0;
		for (int i = 0; i < a.length(); i++) {
			JSONObject c = a.getJSONObject(i);
			n += c.getInt("deviceID") == device && c.getString("commandType").equals(type) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void showsEveryPlacedDeviceOfTheAccountAndFitsThem() throws Exception {
		open();
		String[] names = { "Car 01", "Pet 02", "Van 03", "Truck 05" };
		int[] ids = { 1, 2, 3, 5 };
		int[] icons = { R.mipmap.common_moving, R.mipmap.cat_inactive, R.mipmap.common_offline, R.mipmap.common_offline };
		LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
		for (int i = 0; i < 4; i++) {
			Marker k = marker(map, names[i]);
			assertTrue(names[i], at(k.getPosition(), lat(ids[i]), lng(ids[i])));
			assertEquals(names[i], icons[i], res((ImageView) k.getIcon().getView().findViewById(R.id.imageView_map_item)));
			float u = k.getOptions().getAnchorU();
			assertTrue("anchor on the icon: " + u, u > 0 && u < 0.5f);
			assertTrue(k.getPosition().latitude > seen.southwest.latitude && k.getPosition().latitude < seen.northeast.latitude);
			assertTrue(k.getPosition().longitude > seen.southwest.longitude && k.getPosition().longitude < seen.northeast.longitude);
		}
		assertTrue(text(m, R.id.textView_timeout).matches("Refresh in \\d+ s"));
	}

	@Test
	public void refreshButtonRedrawsAChangedDevice() throws Exception {
		open();
		server.store.device(1).put("lat", "22.59000").put("status", 3).put("stm", 10);
		server.store.device(1).remove("work");
		click(m, R.id.button_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return marker(map, "Car 01").getPosition().latitude == 22.59;
			}
		});
		ImageView icon = (ImageView) marker(map, "Car 01").getIcon().getView().findViewById(R.id.imageView_map_item);
		assertEquals(R.mipmap.common_offline, res(icon));
	}

	@Test
	public void timerFetchesAgainAfterFifteenSeconds() throws Exception {
		open();
		server.store.device(2).put("lng", "114.05000");
		long from = System.currentTimeMillis();
		until(20, new Callable<Boolean>() {
			public Boolean call() {
				return marker(map, "Pet 02").getPosition().longitude == 114.05;
			}
		});
		assertTrue(System.currentTimeMillis() - from > 10000);
	}

	@Test
	public void tappingAMarkerSelectsTheDeviceAndFillsThePanel() throws Exception {
		open();
		assertEquals(View.GONE, m.findViewById(R.id.ll_detail).getVisibility());
		click(m, R.id.cb_pop);
		assertEquals(View.VISIBLE, m.findViewById(R.id.ll_detail).getVisibility());
		tap("Pet 02");
		assertEquals(2, data().getSelectedDevice());
		assertEquals("Pet 02", data().getSelectedDeviceName());
		assertEquals(2031, data().getSelectedDeviceIcon());
		assertTrue(at(map.getCameraPosition().target, lat(2), lng(2)));
		assertEquals("Pet 02", text(m, R.id.tv_name));
		assertEquals("76%", text(m, R.id.tv_battery));
		assertEquals(m.getString(R.string.stationary), text(m, R.id.tv_status));
		assertEquals("35" + m.getString(R.string.minute), text(m, R.id.tv_statusTime));
		assertEquals(R.mipmap.cat_img, res((ImageView) m.findViewById(R.id.iv_icon)));
		assertEquals(R.mipmap.state_blue_mark, res((ImageView) m.findViewById(R.id.iv_status_icon)));
		assertEquals("Pet 02", text(m, R.id.tv_pop_name));
		assertTrue(text(m, R.id.tv_pop_info).contains("2024-05-10 08:00:00"));
		((View) m.findViewById(R.id.tv_pop_name).getParent()).performClick();
		assertNull(map.getInfoWindowMarker());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return commands(2, "CR") == 1;
			}
		});
		click(m, R.id.cb_pop);
		assertEquals(View.GONE, m.findViewById(R.id.ll_detail).getVisibility());
	}

	@Test
	public void deviceButtonPicksThenCyclesAndAllButtonShowsEveryone() throws Exception {
		open();
		ImageView button = (ImageView) m.findViewById(R.id.btn_device);
		click(m, R.id.btn_device);
		assertTrue(at(map.getCameraPosition().target, lat(1), lng(1)));
		assertEquals(16f, map.getCameraPosition().zoom, 0);
		assertEquals(R.drawable.ic_home_switch, res(button));
		click(m, R.id.btn_device);
		assertEquals(2, data().getSelectedDevice());
		assertTrue(at(map.getCameraPosition().target, lat(2), lng(2)));
		assertEquals(R.mipmap.map_change_device_pre, res(button));
		click(m, R.id.btn_dp);
		assertTrue(map.getCameraPosition().zoom < 12);
		assertEquals(R.mipmap.map_change_device_nor, res(button));
	}

	@Test
	public void locateNowSendsCrAndToastsAFailure() throws Exception {
		open();
		click(m, R.id.btn_locate);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return commands(1, "CR") == 2;
			}
		});
		assertFalse(ShadowToast.showedToast(m.getString(R.string.command_send_failed)));
		tap("Truck 05");
		waitForToast(R.string.command_send_failed);
		ShadowToast.reset();
		click(m, R.id.btn_locate);
		waitForToast(R.string.command_send_failed);
	}

	/** A Geocoder that answers, as a phone's would. */
	@Implements(Geocoder.class)
	public static class AnsweringGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "1 Bay Road");
			return Collections.singletonList(a);
		}
	}

	@Test
	@Config(shadows = AnsweringGeocoder.class)
	public void addressComesFromTheServerInChinaElseFromTheGeocoder() throws Exception {
		open();
		tap("Van 03");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(m, R.id.tv_address).equals("1 Bay Road");
			}
		});
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		tap("Pet 02");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(m, R.id.tv_address).equals("22.53210 N, 114.04190 E");
			}
		});
	}

	@Test
	public void meButtonFollowsThePhone() throws Exception {
		grantLocation();
		AMapLocationClient.setTestLocation(22.70000, 114.30000);
		open();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getCameraPosition().target.latitude > 22.6;
			}
		});
		click(m, R.id.cb_person);
		assertTrue(at(map.getCameraPosition().target, 22.7, 114.3));
		assertEquals(16f, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void followedDeviceIsCentredAgainAfterTheMapIsMoved() throws Exception {
		open();
		tap("Car 01");
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(30, 120)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return at(map.getCameraPosition().target, lat(1), lng(1));
			}
		});
	}

	@Test
	public void zoomButtonsStopAtTheMapLimits() throws Exception {
		open();
		View in = m.findViewById(R.id.button_zoomin), out = m.findViewById(R.id.button_zoomout);
		float z = map.getCameraPosition().zoom;
		click(m, R.id.button_zoomin);
		assertEquals(z + 1, map.getCameraPosition().zoom, 0.001);
		while (out.isEnabled()) {
			click(m, R.id.button_zoomout);
		}
		assertEquals(map.getMinZoomLevel(), map.getCameraPosition().zoom, 0);
		for (int i = 0; i < 30 && in.isEnabled(); i++) {
			click(m, R.id.button_zoomin);
		}
		assertFalse(in.isEnabled());
		assertEquals(map.getMaxZoomLevel(), map.getCameraPosition().zoom, 0);
	}

	@Test
	public void satelliteBoxSwapsTheTiles() throws Exception {
		open();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(2, map.getTileOverlays().size());
		click(m, R.id.checkBox_maptype);
		List<TileOverlay> t = map.getTileOverlays();
		assertEquals(4, t.size());
		assertFalse(t.get(0).isVisible() || t.get(1).isVisible());
		assertTrue(t.get(2).isVisible() && t.get(3).isVisible());
		click(m, R.id.checkBox_maptype);
		assertTrue(t.get(0).isVisible() && !t.get(2).isVisible());
	}

	@Test
	public void mapTypeThreeUsesTheMapsOwnTiles() throws Exception {
		signIn(1, "demo", "demo2024");
		FMapView.setYWMapType(3, 1);
		m = start(Monitoring.class);
		map = map(m);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(0, map.getTileOverlays().size());
		assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
		click(m, R.id.checkBox_maptype);
		assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
	}

	@Test
	public void mapShowsWhenNoMapTypeIsStored() throws Exception {
		signIn(1, "demo", "demo2024");
		// as after a sign-up, which never passes the login button that stores the type
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().remove("FMapView.MapType").commit();
		show();
	}

	@Test
	public void userListOpensAndOnlyAnotherUserClearsTheMap() throws Exception {
		open();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		click(m, R.id.ib_user);
		assertEquals(UserList.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(m);
		assertEquals(0, mapReceivers());
		data().setUserId(2);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(m);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getMarkers().size() == 1 && marker(map, "Truck 05") != null;
			}
		});
		// The cleared map gets its tiles back.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(2, map.getTileOverlays().size());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(m);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(m);
		assertEquals(1, map.getMarkers().size());
		assertEquals(1, mapReceivers());
	}

	/** The map's location-provider receivers now registered. */
	private static int mapReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver().getClass().getName().startsWith(FMapView.class.getName())) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void backAsksAndConfirmEndsTheApp() throws Exception {
		open();
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m.getString(R.string.sure_to_exit), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(m.isFinishing());
		assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void startsTheAlarmServiceAndAsksForPermissions() throws Exception {
		open();
		assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(5, shadowOf(m).getLastRequestedPermission().requestedPermissions.length);
	}
}
