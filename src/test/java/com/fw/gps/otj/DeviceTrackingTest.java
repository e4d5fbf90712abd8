package com.fw.gps.otj;

import static com.fw.gps.otj.MonitoringTest.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.PolylineOptions;
import com.fw.gps.otj.activity.DeviceHistory;
import com.fw.gps.otj.activity.DeviceTracking;
import com.fw.gps.otj.activity.DeviceZone;
import com.fw.gps.otj.activity.Login;
import com.fw.gps.otj.activity.More;
import com.fw.gps.otj.activity.PanoViewG;
import com.fw.gps.otj.activity.Setting;
import com.fw.gps.otj.service.BLEService;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.Unit;
import com.fw.gps.view.MakeSureDialog;
import com.fw.map.FLatLon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceTrackingTest {
	private DeviceTracking t;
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

	/** Opens the screen for the selected device (as the device list does) and waits for its marker. */
	private void open() throws Exception {
		t = start(DeviceTracking.class);
		map = map(t);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getMarkers().size() == 1;
			}
		});
	}

	private Marker marker() {
		return map.getMarkers().get(0);
	}

	/** The next screen the activity asked for, past the permission request. */
	static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()) ? next(a) : i;
	}

	private Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void tracksTheSelectedDeviceAndDrawsItsTrail() throws Exception {
		signIn(1, "demo", "demo2024");
		data().setislanya(1);
		open();
		assertTrue(at(marker().getPosition(), lat(1), lng(1)));
		String icon = ((ShadowLegacyBitmap) Shadow.extract(marker().getIcon().getBitmap())).getDescription();
		assertTrue(icon, icon.contains("mipmap/common_moving"));
		assertTrue(at(map.getCameraPosition().target, lat(1), lng(1)));
		assertEquals(16f, map.getCameraPosition().zoom, 0);
		assertEquals(View.VISIBLE, t.findViewById(R.id.ll_detail).getVisibility());
		assertEquals("88%", text(t, R.id.tv_battery));
		assertEquals("GPS", text(t, R.id.tv_locateType));
		assertEquals("2024-05-10 10:00:00", text(t, R.id.tv_time));
		assertEquals(Unit.getSpeedStr(t, 48.5, 2), text(t, R.id.tv_speed));
		assertEquals(t.getString(R.string.movement), text(t, R.id.tv_statusTime));
		assertEquals(t.getString(CaseData.returnCourse(90)), text(t, R.id.tv_direction));
		assertEquals(t.getResources().getColor(R.color.status_move), ((TextView) t.findViewById(R.id.tv_name)).getCurrentTextColor());
		final double before = lat(1);
		server.store.device(1).put("lat", "22.59040");
		server.store.device(1).remove("work");
		until(8, new Callable<Boolean>() {
			public Boolean call() {
				return marker().getPosition().latitude == 22.5904;
			}
		});
		assertTrue(text(t, R.id.textView_timeout).matches("Refresh in \\d s"));
		assertEquals(1, map.getPolylines().size());
		PolylineOptions line = map.getPolylines().get(0).getOptions();
		assertEquals(Color.rgb(0, 255, 51), line.getColor());
		assertEquals(5f, line.getWidth(), 0);
		assertTrue(at(line.getPoints().get(0), before, lng(1)));
		assertTrue(at(line.getPoints().get(1), 22.5904, lng(1)));
		assertTrue(at(map.getCameraPosition().target, 22.5904, lng(1)));
		click(t, R.id.cb_pop);
		assertEquals(View.GONE, t.findViewById(R.id.ll_detail).getVisibility());
	}

	@Test
	public void refreshButtonFetchesAtOnceAndZoomsAgain() throws Exception {
		signIn(1, "demo", "demo2024");
		open();
		click(t, R.id.button_zoomout);
		assertEquals(15f, map.getCameraPosition().zoom, 0);
		server.store.device(1).put("lng", "114.14000");
		click(t, R.id.button_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return marker().getPosition().longitude == 114.14 && map.getCameraPosition().zoom == 16f;
			}
		});
	}

	@Test
	public void viewBoxesFollowThePhoneTheDeviceOrBoth() throws Exception {
		grantLocation();
		AMapLocationClient.setTestLocation(22.60000, 114.20000);
		signIn(1, "demo", "demo2024");
		open();
		click(t, R.id.cb_person);
		assertTrue(at(map.getCameraPosition().target, 22.6, 114.2));
		assertEquals(16f, map.getCameraPosition().zoom, 0);
		click(t, R.id.cb_dp);
		assertFalse(((CheckBox) t.findViewById(R.id.cb_person)).isChecked());
		assertEquals(1, map.getPolylines().size());
		PolylineOptions line = map.getPolylines().get(0).getOptions();
		assertEquals(Color.rgb(0, 153, 252), line.getColor());
		assertTrue(at(line.getPoints().get(0), lat(1), lng(1)) && at(line.getPoints().get(1), 22.6, 114.2));
		assertTrue(at(map.getCameraPosition().target, (lat(1) + 22.6) / 2, (lng(1) + 114.2) / 2));
		click(t, R.id.cb_dp);
		assertEquals(0, map.getPolylines().size());
		click(t, R.id.cb_device);
		assertTrue(at(map.getCameraPosition().target, lat(1), lng(1)));
	}

	@Test
	public void locateNowSendsCr() throws Exception {
		signIn(1, "demo", "demo2024");
		open();
		click(t, R.id.btn_locate);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return server.store.list("commands").getJSONObject(server.store.list("commands").length() - 1)
						.getString("commandType").equals("CR");
			}
		});
	}

	@Test
	public void anUnknownDeviceGetsErrorToasts() throws Exception {
		signIn(1, "demo", "demo2024");
		data().setSelectedDevice(99);
		t = start(DeviceTracking.class);
		waitForToast(R.string.getdataerror);
		click(t, R.id.btn_locate);
		waitForToast(R.string.device_notexist);
		assertEquals(0, map(t).getMarkers().size());
	}

	@Test
	public void navigationHandsTheGpsPositionToAMapsApp() throws Exception {
		signIn(1, "demo", "demo2024");
		open();
		click(t, R.id.btn_nav);
		Intent i = next(t);
		FLatLon p = new FLatLon(2, lat(1), lng(1));
		String at = p.getWGS84Lat() + "," + p.getWGS84Lon();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("geo:" + at + "?q=" + at, i.getDataString());
	}

	@Test
	public void streetViewClosesWithAMessageWithoutPlayServices() throws Exception {
		signIn(1, "demo", "demo2024");
		open();
		click(t, R.id.btn_panoview);
		Activity pano = follow(t);
		assertTrue(pano instanceof PanoViewG);
		waitForToast(R.string.pano_unavailable);
		assertTrue(pano.isFinishing());
	}

	@Test
	public void bottomBarOpensHistoryCommandsAndGeofencesAndMoreGoesBack() throws Exception {
		signIn(1, "demo", "demo2024");
		open();
		int[] ids = { R.id.rl_History, R.id.rl_Command, R.id.rl_Electronic };
		Class<?>[] next = { DeviceHistory.class, Setting.class, DeviceZone.class };
		for (int i = 0; i < 3; i++) {
			click(t, ids[i]);
			assertEquals(next[i].getName(), next(t).getComponent().getClassName());
		}
		click(t, R.id.rl_More);
		assertTrue(t.isFinishing());
	}

	@Test
	public void deviceLoginHasNoTitleAndItsMoreOpensTheMenuAndBackAsksToExit() throws Exception {
		signIn(0, "358899000000011", "car2024");
		open();
		assertEquals(View.GONE, t.findViewById(R.id.rl_Title).getVisibility());
		click(t, R.id.rl_More);
		assertEquals(More.class.getName(), next(t).getComponent().getClassName());
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(t.getString(R.string.sure_to_exit), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(t.isFinishing());
	}

	@Test
	public void backOutsideTheBluetoothScreensDisconnectsTheSensor() throws Exception {
		signIn(1, "demo", "demo2024");
		data().setislanya(0);
		data().setBluetoothaddress("AA:BB:CC:DD:EE:FF");
		open();
		assertEquals(View.GONE, t.findViewById(R.id.button_share1).getVisibility());
		click(t, R.id.button_back);
		Intent b = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(BLEService.BLE_ACTION_NAME, b.getAction());
		assertEquals(50, b.getIntExtra("Action", 0));
		assertEquals("AA:BB:CC:DD:EE:FF", b.getStringExtra("Address"));
		assertTrue(t.isFinishing());
	}

	@Test
	public void detailsNameTheDeviceAndTheLbsSwitchIsSaved() throws Exception {
		signIn(1, "demo", "demo2024");
		server.store.device(1).put("name", "Car One");
		open();
		final View lbs = t.findViewById(R.id.cb_lbs);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(lbs.getBackground()).getCreatedFromResId() == R.mipmap.ic_home_greyswitch;
			}
		});
		assertEquals("Car One", text(t, R.id.tv_name));
		assertEquals("Car One", data().getSelectedDeviceName());
		assertEquals("358899000000011", data().getSelectedDeviceSN());
		click(t, R.id.cb_lbs);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(t.getString(R.string.lbs_positioning3), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.saveSucess);
		assertEquals("1", server.store.device(1).getString("glLbs"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(lbs.getBackground()).getCreatedFromResId() == R.mipmap.ic_home_greenswitch;
			}
		});
	}

	@Test
	public void aChangedPasswordSendsTheUserBackToLogin() throws Exception {
		signIn(1, "demo", "demo2024");
		server.store.user(1).put("pass", "changed");
		t = start(DeviceTracking.class);
		waitForToast(R.string.pwd_change_note);
		Intent i = next(t);
		assertEquals(Login.class.getName(), i.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
		assertTrue(t.isFinishing());
		assertFalse(data().isLogin());
	}

	@Test
	public void shareSendsATimedLinkAndClearDeletesIt() throws Exception {
		signIn(0, "358899000000011", "car2024");
		data().setislanya(0);
		open();
		click(t, R.id.button_share1);
		dialog().findViewById(R.id.rbtn_h2).performClick();
		dialog().findViewById(R.id.btn_b).performClick();
		final Intent[] chooser = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				chooser[0] = next(t);
				return chooser[0] != null;
			}
		});
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		String url = server.store.list("shares").getJSONObject(0).getString("url");
		assertEquals(t.getString(R.string.share_tracking_title).replace("$$", "Car 01") + url, text);
		assertEquals(2, server.store.list("shares").getJSONObject(0).getInt("term"));
		click(t, R.id.button_share1);
		dialog().findViewById(R.id.tv_clear).performClick();
		((MakeSureDialog) dialog()).btn_OK.performClick();
		waitForToast(R.string.delete_success);
		assertEquals(0, server.store.list("shares").length());
	}

	@Test
	public void addressInChinaComesFromTheServerAndFollowsTheDevice() throws Exception {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		signIn(1, "demo", "demo2024");
		open();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(t, R.id.tv_address).equals("22.58040 N, 114.13310 E");
			}
		});
		server.store.device(1).put("lat", "22.59040");
		click(t, R.id.button_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(t, R.id.tv_address).equals("22.59040 N, 114.13310 E");
			}
		});
	}

	@Test
	public void trafficSatelliteAndZoomControls() throws Exception {
		signIn(1, "demo", "demo2024");
		open();
		click(t, R.id.cb_traffic);
		assertTrue(map.isTrafficEnabled());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		click(t, R.id.cb_maptype);
		assertTrue(map.getTileOverlays().get(2).isVisible() && !map.getTileOverlays().get(0).isVisible());
		click(t, R.id.button_zoomin);
		assertEquals(17f, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void startUpSideJobs() throws Exception {
		signIn(1, "demo", "demo2024");
		data().setSIMWarningCode(2);
		open();
		assertEquals(com.fw.gps.otj.service.Alert.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(data().isLogin());
		assertEquals(5, shadowOf(t).getLastRequestedPermission().requestedPermissions.length);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}
}
