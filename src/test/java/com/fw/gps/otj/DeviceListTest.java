package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.otj.activity.AddDevice;
import com.fw.gps.otj.activity.DeviceHistory;
import com.fw.gps.otj.activity.DeviceInfo;
import com.fw.gps.otj.activity.DeviceList;
import com.fw.gps.otj.activity.DeviceSearch;
import com.fw.gps.otj.activity.DeviceTracking;
import com.fw.gps.otj.activity.Login;
import com.fw.gps.otj.activity.More;
import com.fw.gps.otj.activity.Report;
import com.fw.gps.otj.service.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
		signIn(1, "Demo Fleet");
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	/** The state a login as the given account leaves behind. */
	static void signIn(int userId, String name) {
		data().setUserId(userId);
		data().setOUserId(userId);
		data().setUserName(name);
		data().setTimeZone("China Standard Time");
	}

	/** Row i of the list as laid out on screen. */
	static View row(ListView lv, int i) {
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		return lv.getChildAt(i);
	}

	static int rows(Activity a, int id) {
		return ((ListView) a.findViewById(id)).getAdapter().getCount();
	}

	static DeviceList loadedList() throws Exception {
		final DeviceList a = start(DeviceList.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(a, R.id.listView) > 0;
			}
		});
		return a;
	}

	static void waitForRows(final Activity a, final int id, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(a, id) == n;
			}
		});
	}

	@Test
	public void listShowsDevicesAndStatusCounts() throws Exception {
		DeviceList a = loadedList();
		assertEquals("All\r\n(5)", text(a, R.id.rbtn_all));
		assertEquals("Online\n(2)", text(a, R.id.rbtn_online));
		assertEquals("Offline\n(1)", text(a, R.id.rbtn_offline));
		assertEquals("Inactive\n(2)", text(a, R.id.rbtn_inactive));
		assertEquals("Demo Fleet", text(a, R.id.tv_title));
		assertEquals(5, rows(a, R.id.listView));
		View car = row((ListView) a.findViewById(R.id.listView), 0);
		assertEquals("Car 01", text(car, R.id.tv_name));
		assertEquals("48.50km/h", text(car, R.id.tv_time));
		assertEquals("Battery: 88%", text(car, R.id.tv_battery));
	}

	@Test
	public void statusTabsFilterTheList() throws Exception {
		DeviceList a = loadedList();
		click(a, R.id.rbtn_offline);
		assertEquals(1, rows(a, R.id.listView));
		assertEquals("Van 03", text(row((ListView) a.findViewById(R.id.listView), 0), R.id.tv_name));
		click(a, R.id.rbtn_inactive);
		assertEquals(2, rows(a, R.id.listView));
		click(a, R.id.rbtn_online);
		assertEquals(2, rows(a, R.id.listView));
	}

	@Test
	public void textFilterMatchesNameOrImeiWithCase() throws Exception {
		DeviceList a = loadedList();
		type(a, R.id.et_search, "Van");
		assertEquals(1, rows(a, R.id.listView));
		type(a, R.id.et_search, "0000055");
		assertEquals("Truck 05", text(row((ListView) a.findViewById(R.id.listView), 0), R.id.tv_name));
		type(a, R.id.et_search, "Tracker");
		assertEquals(View.VISIBLE, row((ListView) a.findViewById(R.id.listView), 0).findViewById(R.id.tv_status).getVisibility());
		type(a, R.id.et_search, "van");
		assertEquals(0, rows(a, R.id.listView));
		type(a, R.id.et_search, "");
		assertEquals(5, rows(a, R.id.listView));
	}

	@Test
	public void refreshShowsTheServersChanges() throws Exception {
		final DeviceList a = loadedList();
		Thread.sleep(300);
		idle();
		server.store.device(1).put("name", "Car 01 renamed");
		click(a, R.id.btn_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Car 01 renamed".equals(text(row((ListView) a.findViewById(R.id.listView), 0), R.id.tv_name));
			}
		});
	}

	@Test
	public void addDeviceReloadsTheList() throws Exception {
		DeviceList a = loadedList();
		click(a, R.id.btn_left);
		Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(next.getBooleanExtra("fromList", false));
		final AddDevice add = start(AddDevice.class, next);
		type(add, R.id.editText_Name, "New 06");
		type(add, R.id.editText_SerialNumber, "358899000000066");
		type(add, R.id.editText_pass, "new2024");
		click(add, R.id.btn_add);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		shadowOf(a).receiveResult(next, Activity.RESULT_OK, null);
		waitForRows(a, R.id.listView, 6);
		assertEquals("All\r\n(6)", text(a, R.id.rbtn_all));
	}

	/** Each label of Pet 02's row selects Pet 02 and opens its screen. */
	static void labelsOpenPet02sScreens(Activity a, View r) {
		int[] ids = { R.id.ll_detail, R.id.ll_tracking, R.id.ll_playback, R.id.ll_more };
		Class<?>[] screens = { DeviceInfo.class, DeviceTracking.class, DeviceHistory.class, More.class };
		for (int i = 0; i < ids.length; i++) {
			data().setSelectedDevice(0);
			r.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			assertEquals(2, data().getSelectedDevice());
		}
	}

	@Test
	public void rowLabelsOpenThatDevicesScreens() throws Exception {
		TestSupport.signIn(1, "demo", "demo2024");
		DeviceList a = loadedList();
		View r = row((ListView) a.findViewById(R.id.listView), 1);
		labelsOpenPet02sScreens(a, r);
		assertEquals("Pet 02", data().getSelectedDeviceName());
		assertEquals("358899000000022", data().getSelectedDeviceSN());
		assertEquals(2031, data().getSelectedDeviceIcon());
	}

	@Test
	public void backAsksThenExits() throws Exception {
		DeviceList a = loadedList();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.sure_to_exit), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(Alert.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void goneAccountGoesToLoginAndNoDevicesToasts() throws Exception {
		signIn(3, "South Depot");
		start(DeviceList.class);
		waitForToast(R.string.getdataerror);
		signIn(99, "Gone");
		DeviceList a = start(DeviceList.class);
		Intent next = waitForStarted(a);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void searchFindsCachedDevicesByNameOrWholeImei() throws Exception {
		DeviceList list = loadedList();
		click(list, R.id.btn_search);
		DeviceSearch a = (DeviceSearch) follow(list);
		type(a, R.id.et_search, "VAN");
		click(a, R.id.btn_search);
		assertEquals(1, rows(a, R.id.lv));
		type(a, R.id.et_search, "358899000000044");
		click(a, R.id.btn_search);
		assertEquals("Tracker 04", text(row((ListView) a.findViewById(R.id.lv), 0), R.id.tv_name));
		type(a, R.id.et_search, "35889900000004");
		((TextView) a.findViewById(R.id.et_search)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals(0, rows(a, R.id.lv));
		assertTrue(ShadowToast.showedToast(a.getString(R.string.no_result)));
	}

	@Test
	public void searchResultActionsSelectTheDevice() throws Exception {
		loadedList();
		DeviceSearch a = start(DeviceSearch.class);
		type(a, R.id.et_search, "pet");
		click(a, R.id.btn_search);
		View r = row((ListView) a.findViewById(R.id.lv), 0);
		labelsOpenPet02sScreens(a, r);
		click(a, R.id.button_back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void reportDevicePickerFiltersAndPicks() throws Exception {
		loadedList();
		Report a = start(Report.class);
		click(a, R.id.rl_device);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = (ListView) d.findViewById(R.id.lv);
		assertEquals(5, lv.getAdapter().getCount());
		((TextView) d.findViewById(R.id.et_search)).setText("0000033");
		d.findViewById(R.id.btn_search).performClick();
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(row(lv, 0), 0, 0);
		idle();
		assertFalse(d.isShowing());
		assertEquals("Van 03", text(a, R.id.tv_name));
	}
}
