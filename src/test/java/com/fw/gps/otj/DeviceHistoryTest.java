package com.fw.gps.otj;

import static com.fw.gps.otj.MapScreenSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.TileOverlay;
import com.fw.gps.otj.activity.Application;
import com.fw.gps.otj.activity.DeviceHistory;
import com.fw.gps.otj.activity.DeviceHistoryView;
import com.fw.gps.otj.activity.DeviceList;
import com.fw.map.Pop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DeviceHistoryTest {
	private final Locale locale = Locale.getDefault();
	private DeviceHistory a;
	private AMap map;

	@Before
	public void setUpServer() throws Exception {
		signedIn();
	}

	@After
	public void end() throws Exception {
		tearDown();
		Locale.setDefault(locale);
	}

	private void open() throws Exception {
		a = start(DeviceHistory.class);
		map = map(a);
	}

	/** Picks 2024-05-10 as a custom day and searches, in the screen a test opened or a new one. */
	private void loadDay() throws Exception {
		if (a == null)
			open();
		click(a, R.id.rb_customer);
		click(a, R.id.et_startDate);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(2024, 4, 10);
		press(DialogInterface.BUTTON_POSITIVE);
		click(a, R.id.btn_search);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.ll_playback).getVisibility() == View.VISIBLE;
			}
		});
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private SeekBar bar() {
		return (SeekBar) a.findViewById(R.id.seekBar_play);
	}

	private Marker moving() {
		for (Marker m : map.getMarkers()) {
			if (m.getObject() instanceof Pop) {
				return m;
			}
		}
		return null;
	}

	/** The store's GPS points of device 1 on 2024-05-10, in time order. */
	private static List<JSONObject> gpsPoints() throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		JSONArray all = server.store.list("positions");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			if (p.getInt("deviceID") == 1 && p.getInt("g") == 1 && p.getString("pt").startsWith("2024-05-10")) {
				r.add(p);
			}
		}
		return r;
	}

	@Test
	public void dayWithPointsDrawsTrackFromStore() throws Exception {
		loadDay();
		assertEquals(View.GONE, a.findViewById(R.id.ll_time).getVisibility());
		// GPS points of device 1 on that day (LBS and Wi-Fi points are left out by default);
		// the two points at the parking place make one point of the line
		List<LatLng> line = map.getPolylines().get(0).getOptions().getPoints();
		assertEquals(gpsPoints().size() - 1, line.size());
		assertTrue(near(line.get(0), 22.5431, 114.0579));
		assertTrue(near(line.get(8), 22.5804, 114.1331));
		// start, parking and end markers, and the moving one at the first point
		assertEquals(4, map.getMarkers().size());
		assertNotNull(markerAt(map, 22.561, 114.108));
		assertTrue(near(moving().getPosition(), 22.5431, 114.0579));
		assertEquals("2024-05-10 08:00:00", text(R.id.tv_time));
		assertEquals(9, bar().getMax());
		// a dot at each moving point between start and end; the moving marker comes back on the
		// next move
		click(a, R.id.cb_dot);
		assertEquals(3 + 7, map.getMarkers().size());
	}

	@Test
	public void dayWithoutPointsKeepsTimePanel() throws Exception {
		open();
		click(a, R.id.btn_search);
		waitForToast(R.string.no_result);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_time).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ll_playback).getVisibility());
		assertTrue(map.getPolylines().isEmpty());
	}

	@Test
	public void playPauseAndScrub() throws Exception {
		loadDay();
		((SeekBar) a.findViewById(R.id.seekBar_Speed)).setProgress(5);
		final CheckBox play = (CheckBox) a.findViewById(R.id.checkBox_play);
		click(a, R.id.checkBox_play);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bar().getProgress() >= 2;
			}
		});
		click(a, R.id.checkBox_play);
		int at = bar().getProgress();
		assertTrue(bar().isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_address).getVisibility());
		JSONObject p = gpsPoints().get(at);
		assertEquals(p.getString("pt"), text(R.id.tv_time));
		assertTrue(near(moving().getPosition(), p.getDouble("lat"), p.getDouble("lng")));
		// play on to the last point, where play stops by itself
		click(a, R.id.checkBox_play);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !play.isChecked();
			}
		});
		assertEquals(9, bar().getProgress());
		assertEquals("2024-05-10 10:00:00", text(R.id.tv_time));
		bar().setProgress(5);
		assertEquals("2024-05-10 09:00:00", text(R.id.tv_time));
		assertTrue(near(moving().getPosition(), 22.561, 114.108));
		// a tap on the start marker jumps there
		map.clickMarker(markerAt(map, 22.5431, 114.0579));
		assertEquals(0, bar().getProgress());
		assertTrue(near(moving().getPosition(), 22.5431, 114.0579));
	}

	@Test
	public void replayOfTheLoadedTrack() throws Exception {
		signIn(1, "demo", "demo2024");
		DeviceList list = DeviceListTest.loadedList();
		DeviceListTest.row((ListView) list.findViewById(R.id.listView), 0).findViewById(R.id.ll_playback).performClick();
		a = (DeviceHistory) follow(list);
		map = map(a);
		loadDay();
		click(a, R.id.ib_right);
		final DeviceHistoryView v = (DeviceHistoryView) follow(a);
		final AMap replay = map(v);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !replay.getPolylines().isEmpty();
			}
		});
		assertNull(Application.Histroy);
		assertEquals(gpsPoints().size() - 1, replay.getPolylines().get(0).getOptions().getPoints().size());
		final SeekBar bar = (SeekBar) v.findViewById(R.id.seekBar_play);
		((SeekBar) v.findViewById(R.id.seekBar_Speed)).setProgress(100);
		click(v, R.id.checkBox_play);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return replay.getInfoWindowMarker() != null;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !((CheckBox) v.findViewById(R.id.checkBox_play)).isChecked();
			}
		});
		assertEquals(9, bar.getProgress());
		waitForCamera(replay, 22.5804, 114.1331);
		replay.clickMarker(markerAt(replay, 22.561, 114.108));
		assertEquals(5, bar.getProgress());
		click(v, R.id.mylocation_button_back);
		assertTrue(v.isFinishing());
	}

	@Test
	public void addressOfCurrentPointFromServer() throws Exception {
		Locale.setDefault(Locale.CHINA);
		loadDay();
		bar().setProgress(9);
		click(a, R.id.rl_showAddress);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(R.id.tv_address).equals("22.58040 N, 114.13310 E");
			}
		});
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_address).getVisibility());
	}

	@Test
	public void shareLinkForSomeHours() throws Exception {
		open();
		click(a, R.id.button_share);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_share).getVisibility());
		type(a, R.id.ed_share, "24");
		click(a, R.id.ll_share);
		Intent chooser = waitForStarted(a);
		JSONObject share = server.store.list("shares").getJSONObject(0);
		assertEquals("1-1", share.getString("key"));
		assertEquals(24, share.getInt("term"));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("History of Car 01: " + share.getString("url"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareTermMustBeGiven() throws Exception {
		open();
		click(a, R.id.button_share);
		click(a, R.id.ll_share);
		waitForToast(R.string.command_invalid1);
		type(a, R.id.ed_share, "241");
		click(a, R.id.ll_share);
		type(a, R.id.ed_share, "9999999999");
		click(a, R.id.ll_share);
		Thread.sleep(200);
		idle();
		assertEquals(0, server.store.list("shares").length());
	}

	@Test
	public void revokeSharedLink() throws Exception {
		server.store.list("shares").put(new JSONObject().put("key", "1-1").put("url", "x"));
		open();
		click(a, R.id.button_share);
		click(a, R.id.ll_cancle);
		confirm();
		waitForToast(R.string.delete_success);
		assertEquals(0, server.store.list("shares").length());
	}

	@Test
	public void zoomButtonsAndSatellite() throws Exception {
		open();
		float zoom = map.getCameraPosition().zoom;
		click(a, R.id.button_zoomin);
		assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
		click(a, R.id.button_zoomout);
		assertEquals(zoom, map.getCameraPosition().zoom, 0.01);
		assertFalse(a.findViewById(R.id.button_zoomout).isEnabled());
		click(a, R.id.checkBox_maptype);
		List<TileOverlay> tiles = map.getTileOverlays();
		TileOverlay satellite = tiles.get(tiles.size() - 1);
		assertTrue(satellite.isVisible());
		click(a, R.id.checkBox_maptype);
		assertFalse(satellite.isVisible());
	}
}
