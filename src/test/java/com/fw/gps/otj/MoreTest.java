package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.otj.activity.CommandNew;
import com.fw.gps.otj.activity.DeviceHistory;
import com.fw.gps.otj.activity.DeviceInfo;
import com.fw.gps.otj.activity.DeviceList;
import com.fw.gps.otj.activity.DeviceMessage;
import com.fw.gps.otj.activity.DeviceTracking;
import com.fw.gps.otj.activity.DeviceZone;
import com.fw.gps.otj.activity.Findit;
import com.fw.gps.otj.activity.Login;
import com.fw.gps.otj.activity.More;
import com.fw.gps.otj.activity.Profile;
import com.fw.gps.otj.activity.Report;
import com.fw.gps.otj.activity.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	/** The grid item with this title, or null. */
	static View item(View v, String title) {
		if (v instanceof TextView && title.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = item(((ViewGroup) v).getChildAt(i), title);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Signs in with the demo account and taps Car 01 in its device list, as a user opens More. */
	static More moreOfCar01() throws Exception {
		signIn(1, "demo", "demo2024");
		DeviceList list = DeviceListTest.loadedList();
		DeviceListTest.row((ListView) list.findViewById(R.id.listView), 0).performClick();
		return (More) follow(list);
	}

	/** Taps the grid item and starts the screen it opens. */
	static Activity tap(More more, int title) {
		item(more.getWindow().getDecorView(), more.getString(title)).performClick();
		idle();
		return follow(more);
	}

	/** Taps the grid item and returns the screen it opens. */
	static String open(Activity a, int title) {
		item(a.getWindow().getDecorView(), a.getString(title)).performClick();
		idle();
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void gridOpensTheSelectedDevicesScreens() throws Exception {
		signIn(1, "demo", "demo2024");
		More more = start(More.class);
		int[] items = { R.string.Tracking, R.string.History, R.string.Electronic, R.string.Command,
				R.string.device_report, R.string.DeviceMessage, R.string.DeviceInfo };
		Class<?>[] screens = { DeviceTracking.class, DeviceHistory.class, DeviceZone.class, Setting.class,
				Report.class, DeviceMessage.class, DeviceInfo.class };
		for (int i = 0; i < items.length; i++)
			assertEquals(screens[i].getName(), open(more, items[i]));
		View grid = more.getWindow().getDecorView();
		assertNull(item(grid, more.getString(R.string.Profile)));
		assertNull(item(grid, more.getString(R.string.find_location)));
		assertNull(item(grid, more.getString(R.string.logout)));
		assertNull(item(grid, more.getString(R.string.maintenance)));
	}

	@Test
	public void deviceLoginAddsProfileAndFindForModel350() throws Exception {
		signIn(0, "358899000000022", "pet2024");
		More more = start(More.class);
		assertEquals(CommandNew.class.getName(), open(more, R.string.Command));
		assertEquals(Profile.class.getName(), open(more, R.string.Profile));
		assertEquals(Findit.class.getName(), open(more, R.string.find_location));
	}

	@Test
	public void logoutSignsOutToLogin() throws Exception {
		signIn(0, "358899000000011", "car2024");
		data().setLogin(true);
		More more = start(More.class);
		item(more.getWindow().getDecorView(), more.getString(R.string.logout)).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = waitForScreen(Login.class);
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		assertFalse(server.store.device(1).has("appID"));
		assertFalse(data().isLogin());
		assertEquals("", data().getkey2018());
		assertTrue(more.isFinishing());
	}
}
