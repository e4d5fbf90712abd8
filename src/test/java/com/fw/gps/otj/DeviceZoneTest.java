package com.fw.gps.otj;

import static com.fw.gps.otj.MapScreenSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.fw.gps.otj.activity.DeviceZone;
import com.fw.gps.otj.activity.DeviceZoneEdit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DeviceZoneTest {
	private DeviceZone a;

	@Before
	public void open() throws Exception {
		signedIn();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	private void list(final int rows) throws Exception {
		if (a == null) {
			a = start(DeviceZone.class);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) a.findViewById(R.id.devicezone_listView)).getAdapter().getCount() == rows;
			}
		});
	}

	private View row(int i) {
		ListView l = (ListView) a.findViewById(R.id.devicezone_listView);
		return l.getAdapter().getView(i, null, l);
	}

	private static DeviceZoneEdit editor(String fenceType) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DeviceZoneEdit.class);
		return start(DeviceZoneEdit.class, i.putExtra("New", true).putExtra("fenceType", fenceType));
	}

	private static void saved(DeviceZoneEdit e) throws Exception {
		click(e, R.id.btn_save);
		waitForToast(R.string.saveSucess);
		assertEquals(1, shadowOf(e).getResultCode());
		assertTrue(e.isFinishing());
	}

	@Test
	public void listShowsTheDevicesFences() throws Exception {
		list(2);
		View home = row(0), depot = row(1);
		assertEquals("Home", text(home, R.id.tv_name));
		assertEquals("500m", text(home, R.id.tv_radius));
		assertEquals("22.54310 N, 114.05790 E", text(home, R.id.tv_address));
		assertTrue(((CheckBox) home.findViewById(R.id.cb_enable)).isChecked());
		assertEquals("Depot", text(depot, R.id.tv_name));
		assertEquals(View.GONE, depot.findViewById(R.id.ll_radius).getVisibility());
		assertEquals(View.GONE, depot.findViewById(R.id.tv_address).getVisibility());
		assertFalse(((CheckBox) depot.findViewById(R.id.cb_enable)).isChecked());
	}

	@Test
	public void deleteReloadsTheList() throws Exception {
		list(2);
		row(1).findViewById(R.id.ll_remove).performClick();
		confirm();
		waitForToast(R.string.deleteSuccess);
		list(1);
		assertEquals("Home", text(row(0), R.id.tv_name));
		assertNull(server.store.find("geofences", "geofenceID", 2));
	}

	@Test
	public void deleteOfAFenceGoneFromTheServerFails() throws Exception {
		list(2);
		server.store.remove("geofences", "geofenceID", 2);
		row(1).findViewById(R.id.ll_remove).performClick();
		confirm();
		waitForToast(R.string.deleteFailed);
	}

	@Test
	public void addButtonOffersBothShapes() throws Exception {
		list(2);
		click(a, R.id.btn_add);
		tapInDialog(R.string.Polygon_Geofence);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceZoneEdit.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("New", false));
		assertEquals("1", next.getStringExtra("fenceType"));
	}

	@Test
	public void deviceWithoutFencesOpensTheChooser() throws Exception {
		data().setSelectedDevice(2);
		list(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && d.isShowing();
			}
		});
		tapInDialog(R.string.Circular_Geofence);
		assertEquals("0", shadowOf(a).getNextStartedActivity().getStringExtra("fenceType"));
	}

	@Test
	public void editCircleRenameResizeAndListShowsIt() throws Exception {
		list(2);
		row(0).findViewById(R.id.ll_edit).performClick();
		Intent request = shadowOf(a).peekNextStartedActivity();
		DeviceZoneEdit e = (DeviceZoneEdit) follow(a);
		waitForCamera(map(e), 22.5431, 114.0579);
		click(e, R.id.ll_edit);
		answer("Home 2");
		((SeekBar) e.findViewById(R.id.seekBar_Radius)).setProgress(9);
		assertEquals("1000 m", ((TextView) e.findViewById(R.id.textView_radius)).getText().toString());
		saved(e);
		shadowOf(a).receiveResult(request, 1, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(row(0), R.id.tv_name).equals("Home 2");
			}
		});
		assertEquals("1000m", text(row(0), R.id.tv_radius));
		JSONObject g = server.store.find("geofences", "geofenceID", 1);
		assertEquals(22.5431, g.getDouble("lat"), 1e-6);
	}

	@Test
	public void newCircleAtTheMapCentreWithDeviceAndPhone() throws Exception {
		AMapLocationClient.setTestLocation(22.57, 114.12);
		DeviceZoneEdit e = editor("0");
		final AMap map = map(e);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return markerAt(map, 22.5804, 114.1331) != null && map.getMyLocation() != null;
			}
		});
		// each button switches between the phone and the device
		CheckBox me = (CheckBox) e.findViewById(R.id.btn_person);
		for (int id : new int[] { R.id.btn_person, R.id.btn_person, R.id.btn_device }) {
			boolean toDevice = me.isChecked();
			click(e, id);
			waitForCamera(map, toDevice ? 22.5804 : 22.57, toDevice ? 114.1331 : 114.12);
			assertEquals(16, map.getCameraPosition().zoom, 0.01);
		}
		click(e, R.id.ll_edit);
		answer("Office");
		saved(e);
		JSONObject g = server.store.find("geofences", "fenceName", "Office");
		assertEquals(map.getCameraPosition().target.latitude, g.getDouble("lat"), 1e-6);
		assertEquals("100", g.getString("radius"));
	}

	@Test
	public void newPolygonFromMapTaps() throws Exception {
		DeviceZoneEdit e = editor("1");
		AMap map = map(e);
		confirm();
		map.clickMap(new LatLng(22.5, 114.0));
		map.clickMap(new LatLng(22.5, 114.02));
		idle();
		assertTrue(map.getPolylines().isEmpty());
		map.clickMap(new LatLng(22.52, 114.01));
		idle();
		assertEquals(4, map.getPolylines().get(0).getOptions().getPoints().size());
		click(e, R.id.ll_edit);
		answer("Yard");
		saved(e);
		JSONObject g = server.store.find("geofences", "fenceName", "Yard");
		assertEquals("1", g.getString("fenceType"));
		assertEquals(3, g.getJSONArray("points").length());
		assertEquals(22.52, g.getJSONArray("points").getJSONObject(2).getDouble("lat"), 1e-6);
	}

	@Test
	public void editPolygonRedrawnAndRenamed() throws Exception {
		list(2);
		row(1).findViewById(R.id.ll_edit).performClick();
		Intent request = shadowOf(a).peekNextStartedActivity();
		DeviceZoneEdit e = (DeviceZoneEdit) follow(a);
		AMap map = map(e);
		waitForCamera(map, 22.561, 114.108);
		// the saved shape, closed
		assertEquals(5, map.getPolylines().get(0).getOptions().getPoints().size());
		click(e, R.id.btn_polygon);
		confirm();
		assertTrue(map.getPolylines().isEmpty());
		map.clickMap(new LatLng(22.56, 114.10));
		map.clickMap(new LatLng(22.56, 114.11));
		map.clickMap(new LatLng(22.57, 114.105));
		click(e, R.id.ll_edit);
		answer("Depot 2");
		saved(e);
		shadowOf(a).receiveResult(request, 1, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(row(1), R.id.tv_name).equals("Depot 2");
			}
		});
		assertEquals(3, server.store.find("geofences", "geofenceID", 2).getJSONArray("points").length());
	}

	@Test
	public void polygonNeedsNameAndThreePoints() throws Exception {
		DeviceZoneEdit e = editor("1");
		AMap map = map(e);
		confirm();
		click(e, R.id.btn_save);
		waitForToast(R.string.name_empty);
		click(e, R.id.ll_edit);
		answer("Yard");
		map.clickMap(new LatLng(22.5, 114.0));
		map.clickMap(new LatLng(22.5, 114.02));
		click(e, R.id.btn_save);
		waitForToast(R.string.Please_select_security_zone);
		assertNull(server.store.find("geofences", "fenceName", "Yard"));
	}
}
