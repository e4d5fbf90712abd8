package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.fw.gps.otj.activity.LanyaAddDevice;
import com.fw.gps.otj.activity.LanyaDeviceList;
import com.fw.gps.otj.activity.LanyaMain;
import com.fw.gps.otj.activity.More;
import com.fw.gps.otj.activity.TemperatureUnit;
import com.fw.gps.otj.service.BLEService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LanyaDeviceListTest {

	static ServiceController<BLEService> service;

	@Before
	public void setUpServer() throws Exception {
		setUp();
		data().setSelectedDevice(1);
	}

	@After
	public void end() throws Exception {
		stop();
	}

	static void stop() throws Exception {
		tearDown();
		if (service != null)
			service.destroy();
		service = null;
	}

	/** The host runs BLEService, then the list is opened and loads its rows. */
	static LanyaDeviceList list(int rows) throws Exception {
		service = Robolectric.buildService(BLEService.class).create().startCommand(0, 1);
		LanyaDeviceList l = start(LanyaDeviceList.class);
		waitForRows(l, rows);
		return l;
	}

	static void waitForRows(final Activity l, final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listView(l).getAdapter().getCount() == rows;
			}
		});
	}

	static ListView listView(Activity l) {
		return (ListView) l.findViewById(R.id.listView);
	}

	/**
	 * Sensor 1's advertisement at -45 dBm, as the radio hands it to the running scan: after the
	 * "e2e2" marker type 00 (with humidity), 0bb8 = 3000 mV, 0540 = 5.2 °C, 0262 = 61.0 %RH, the
	 * warn digit, then a second "e2e2" block with serial and status bytes.
	 */
	static void advert(char warn) {
		advert("A4:C1:38:00:00:01", warn);
	}

	static void advert(String mac, char warn) {
		BluetoothAdapter a = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(a).getSingleLeScanCallback().onLeScan(ShadowBluetoothDevice.newInstance(mac), -45,
				BLEService.hexToByte("0303e0e20c16e2e2" + "00010bb805400262" + warn + "000" + "e2e20000"));
		idle();
	}

	static View row(Activity l, int i) {
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		return listView(l).getChildAt(i);
	}

	@Test
	public void moreOpensSensorsAndShowsLiveReadingsFromAdverts() throws Exception {
		More more = MoreTest.moreOfCar01();
		// the system runs the BLEService that the list starts
		service = Robolectric.buildService(BLEService.class).create().startCommand(0, 1);
		LanyaDeviceList l = (LanyaDeviceList) MoreTest.tap(more, R.string.l2_sensors);
		waitForRows(l, 2);
		View r = row(l, 0);
		assertEquals("Cold box", text(r, R.id.tv_name));
		assertEquals("MAC:A4C138000002", text(row(l, 1), R.id.tv_MAC));
		assertEquals("All\r\n(2)", text(l, R.id.rbtn_all));
		assertEquals("Followed\n(1)", text(l, R.id.rbtn_online));
		assertEquals(View.GONE, r.findViewById(R.id.rl_detail).getVisibility());
		advert('0');
		r = row(l, 0);
		assertEquals(View.VISIBLE, r.findViewById(R.id.rl_detail).getVisibility());
		assertEquals("5.2 ℃", text(r, R.id.tv_Temperature));
		assertEquals("61.0 %RH", text(r, R.id.tv_Humidity));
		assertEquals("3000 mv", text(r, R.id.tv_Battery));
		assertEquals("-45dbm", text(r, R.id.tv_rssi));
	}

	@Test
	public void advertWithWarningReportsIt() throws Exception {
		list(2);
		advert('1');
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.store.list("sensorWarns").length() == 4;
			}
		});
		JSONObject w = server.store.list("sensorWarns").getJSONObject(3);
		assertEquals("a4c138000001", w.getString("sensorMac"));
		// another sensor's warning right after is reported too
		advert("A4:C1:38:00:00:02", '1');
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.store.list("sensorWarns").length() == 5;
			}
		});
		assertEquals("a4c138000002", server.store.list("sensorWarns").getJSONObject(4).getString("sensorMac"));
	}

	@Test
	public void keywordFiltersByNameAndShowsNoMatch() throws Exception {
		LanyaDeviceList l = list(2);
		type(l, R.id.ET_title, " Cab ");
		click(l, R.id.btn_sech);
		waitForRows(l, 1);
		assertEquals("Cab", text(row(l, 0), R.id.tv_name));
		assertEquals("Followed\n(0)", text(l, R.id.rbtn_online));
		type(l, R.id.ET_title, "Cold");
		click(l, R.id.btn_sech);
		waitForRows(l, 1);
		assertEquals("Followed\n(1)", text(l, R.id.rbtn_online));
		type(l, R.id.ET_title, "zzz");
		click(l, R.id.btn_sech);
		waitForText(l, R.id.rbtn_online, "Followed\n(0)");
		assertNull(row(l, 0));
		assertEquals(0, listView(l).getAdapter().getCount());
	}

	@Test
	public void followedTabAndHeartFollowAndUnfollow() throws Exception {
		LanyaDeviceList l = list(2);
		click(l, R.id.rbtn_online);
		assertEquals(1, listView(l).getAdapter().getCount());
		click(l, R.id.rbtn_all);
		assertEquals(2, listView(l).getAdapter().getCount());
		row(l, 1).findViewById(R.id.iv_heart).performClick();
		waitForText(l, R.id.rbtn_online, "Followed\n(2)");
		assertEquals(1, server.store.list("sensors").getJSONObject(1).getInt("isFollow"));
		row(l, 0).findViewById(R.id.iv_heart).performClick();
		waitForText(l, R.id.rbtn_online, "Followed\n(1)");
		assertEquals(0, server.store.list("sensors").getJSONObject(0).getInt("isFollow"));
	}

	@Test
	public void longPressDeletesTheSensorAfterConfirm() throws Exception {
		LanyaDeviceList l = list(2);
		listView(l).getOnItemLongClickListener().onItemLongClick(listView(l), row(l, 1), 1, 1);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForRows(l, 1);
		assertEquals("Cold box", text(row(l, 0), R.id.tv_name));
		assertEquals(1, server.store.list("sensors").length());
	}

	@Test
	public void tapStoresTheSensorAndOpensItsScreen() throws Exception {
		LanyaDeviceList l = list(2);
		listView(l).performItemClick(row(l, 1), 1, 1);
		idle();
		assertEquals(LanyaMain.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
		assertEquals("a4c138000002", data().getBluetoothaddress());
		assertEquals("Cab", data().getsensorName());
		assertEquals("35.0", data().gettUpperLimit());
		assertEquals("-10.0", data().gettLowerLimit());
		assertEquals("120", data().getReadInterval());
		assertEquals("600", data().getWrittenInterval());
		assertEquals(0, data().gethasHumidity());
		listView(l).performItemClick(row(l, 0), 0, 0);
		idle();
		assertEquals(1, data().gethasHumidity());
		assertEquals("a4c138000001", data().getBluetoothaddress());
	}

	@Test
	public void sensorOfUnknownTypeIsNotOpened() throws Exception {
		server.store.list("sensors").getJSONObject(1).put("sensorType", 2);
		LanyaDeviceList l = list(2);
		listView(l).performItemClick(row(l, 1), 1, 1);
		idle();
		assertNull(shadowOf(l).getNextStartedActivity());
		assertEquals(l.getString(R.string.notenabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreMenuAndBack() throws Exception {
		LanyaDeviceList l = list(2);
		View more = l.findViewById(R.id.rl_More);
		click(l, R.id.btn_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		click(l, R.id.btn_more);
		assertEquals(View.GONE, more.getVisibility());
		click(l, R.id.btn_more);
		click(l, R.id.tv_addDevice);
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(LanyaAddDevice.class.getName(), shadowOf(l).getNextStartedActivityForResult().intent.getComponent().getClassName());
		click(l, R.id.btn_left);
		assertTrue(l.isFinishing());
	}

	@Test
	public void temperatureUnitSavedShowsFahrenheit() throws Exception {
		LanyaDeviceList l = list(2);
		click(l, R.id.btn_more);
		click(l, R.id.tv_lanyaTemperatureunit);
		Activity unit = follow(l);
		assertEquals(TemperatureUnit.class, unit.getClass());
		click(unit, R.id.checkBoxTemperatureUnit2);
		click(unit, R.id.button_save);
		assertTrue(unit.isFinishing());
		assertEquals("F", data().getCorF());
		advert('0');
		assertEquals("41.4 ℉", text(row(l, 0), R.id.tv_Temperature));
		unit = start(TemperatureUnit.class);
		click(unit, R.id.checkBoxTemperatureUnit1);
		click(unit, R.id.button_back);
		assertEquals("F", data().getCorF());
	}

	@Test
	public void addedSensorIsListedOnceAndBackReachesMore() throws Exception {
		More more = MoreTest.moreOfCar01();
		service = Robolectric.buildService(BLEService.class).create().startCommand(0, 1);
		LanyaDeviceList l = (LanyaDeviceList) MoreTest.tap(more, R.string.l2_sensors);
		waitForRows(l, 2);
		click(l, R.id.btn_more);
		click(l, R.id.tv_addDevice);
		Intent request = shadowOf(l).peekNextStartedActivityForResult().intent;
		Activity add = follow(l);
		type(add, R.id.editText_MAC, "A4:C1:38:00:00:03");
		type(add, R.id.editText_KEY, "333333");
		type(add, R.id.editText_name, "Van");
		click(add, R.id.btn_add);
		waitForToast(R.string.add_device_success);
		waitFor(isFinishing(add));
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertNull(shadowOf(add).getNextStartedActivity());
		// the list gets the result, then resumes
		shadowOf(l).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		new Instrumentation().callActivityOnResume(l);
		waitForReplies();
		idle();
		assertEquals("All\r\n(3)", text(l, R.id.rbtn_all));
		assertEquals("Van", text(row(l, 2), R.id.tv_name));
		advert('0');
		assertEquals("5.2 ℃", text(row(l, 0), R.id.tv_Temperature));
		l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(l.isFinishing());
		assertNull(shadowOf(l).getNextStartedActivity());
		assertFalse(more.isFinishing());
	}

	@Test
	public void addChecksFieldsAndShowsRefusals() throws Exception {
		LanyaAddDevice add = start(LanyaAddDevice.class);
		click(add, R.id.btn_add);
		assertEquals(add.getString(R.string.lanyaenterMAC), ShadowToast.getTextOfLatestToast());
		type(add, R.id.editText_MAC, "a4c138000002");
		click(add, R.id.btn_add);
		assertEquals(add.getString(R.string.lanyaenterKEY), ShadowToast.getTextOfLatestToast());
		type(add, R.id.editText_KEY, "222222");
		click(add, R.id.btn_add);
		assertEquals(add.getString(R.string.lanyaentername), ShadowToast.getTextOfLatestToast());
		type(add, R.id.editText_name, "Cab 2");
		click(add, R.id.btn_add);
		waitForToast(R.string.add_device_is_exits);
		type(add, R.id.editText_MAC, "a4c138000003");
		type(add, R.id.editText_KEY, "999999");
		click(add, R.id.btn_add);
		waitForToast(R.string.add_device_failed);
		assertEquals(2, server.store.list("sensors").length());
		click(add, R.id.button_back);
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
	}

	@Test
	public void qrScanFillsMacAndKey() throws Exception {
		showToCamera("{\"MAC\":\"a4c138000003\",\"key\":\"333333\"}");
		LanyaAddDevice add = start(LanyaAddDevice.class);
		scan(add, R.id.ib_qr);
		assertEquals("a4c138000003", text(add, R.id.editText_MAC));
		assertEquals("333333", text(add, R.id.editText_KEY));
	}

	static Callable<Boolean> isFinishing(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}
}
