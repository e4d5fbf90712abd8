package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.otj.activity.DeviceMessage;
import com.fw.gps.otj.activity.DeviceMessagePosition;
import com.fw.gps.otj.activity.Message;
import com.fw.gps.otj.activity.MessageSearch;
import com.fw.gps.otj.service.Alert;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Alarm messages: the account's list, search, one device's list, delete and exit. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The texts of row i as the list draws it. */
	static String row(ListView lv, int i) {
		View v = lv.getAdapter().getView(i, null, lv);
		return text(v);
	}

	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static void waitForRows(final ListView lv, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == n;
			}
		});
	}

	/** Taps row i; returns what the list asked to start (the alarm's position), or null. */
	static Intent tap(Activity a, ListView lv, int i) {
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The visibility of row i's position icon. */
	static int icon(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv).findViewById(R.id.iv_position).getVisibility();
	}

	static void assertPosition(Intent i, double lat, double lng, String name) {
		assertEquals(DeviceMessagePosition.class.getName(), i.getComponent().getClassName());
		assertEquals(lat, i.getDoubleExtra("lat", 0), 0);
		assertEquals(lng, i.getDoubleExtra("lng", 0), 0);
		assertEquals(name, i.getStringExtra("name"));
	}

	static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void addAlarms(int device, int n) throws Exception {
		JSONArray a = server.store.list("warnings");
		for (int i = 0; i < n; i++)
			a.put(new JSONObject().put("id", 100 + i).put("deviceID", device).put("warn", "Test alarm " + i)
					.put("createDate", "2024-04-01 10:00:00").put("deviceDate", "2024-04-01 10:00:00"));
	}

	/** Scrolls the list to its last row and lets it come to rest, as a fling would. */
	static void scrollToEnd(ListView lv) throws Exception {
		lv.setSelection(lv.getCount() - 1);
		lv.layout(0, 0, 480, 800);
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) f.get(lv);
		l.onScroll(lv, lv.getFirstVisiblePosition(), lv.getChildCount(), lv.getCount());
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void accountAlarmsLoadAndPageOnScroll() throws Exception {
		addAlarms(2, 30);
		signIn(1, "demo", "demo2024");
		Message m = start(Message.class);
		ListView lv = list(m, R.id.listView);
		waitForRows(lv, 30);
		assertEquals("Car 01|Geofence in alarm|2024-05-10 09:00:05|", row(lv, 0));
		assertEquals(View.VISIBLE, icon(lv, 0));
		scrollToEnd(lv);
		waitForRows(lv, 36);
		assertEquals("Pet 02|Test alarm 29|2024-04-01 10:00:00|", row(lv, 35));
		// an alarm without a position shows no icon and opens nothing
		assertEquals(View.GONE, icon(lv, 35));
		assertNull(tap(m, lv, 35));
	}

	@Test
	public void refreshReloadsFirstPage() throws Exception {
		signIn(1, "demo", "demo2024");
		Message m = start(Message.class);
		ListView lv = list(m, R.id.listView);
		waitForRows(lv, 6);
		server.store.remove("warnings", "id", 6);
		click(m, R.id.button_refresh);
		waitForRows(lv, 5);
		assertTrue(row(lv, 0).contains("Speeding alarm"));
	}

	@Test
	public void longPressDeletesAlarmOnServer() throws Exception {
		signIn(1, "demo", "demo2024");
		Message m = start(Message.class);
		ListView lv = list(m, R.id.listView);
		waitForRows(lv, 6);
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1));
		confirm();
		waitForRows(lv, 5);
		assertNull(server.store.find("warnings", "id", 3));
		assertTrue(row(lv, 1).contains("Low battery alarm"));
	}

	@Test
	public void refusedDeleteKeepsTheAlarm() throws Exception {
		signIn(1, "demo", "demo2024");
		Message m = start(Message.class);
		ListView lv = list(m, R.id.listView);
		waitForRows(lv, 6);
		// already cleared elsewhere, so the server answers -1
		server.store.remove("warnings", "id", 3);
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1));
		confirm();
		waitForToast(R.string.getdataerror);
		assertEquals(6, lv.getAdapter().getCount());
		assertTrue(row(lv, 1).contains("Speeding alarm"));
	}

	@Test
	public void accountWithoutAlarmsGetsNoResult() throws Exception {
		waitForStarted(LoginTest.login("south", "south2024"));
		start(Message.class);
		waitForToast(R.string.no_result);
	}

	@Test
	public void searchSendsKeywordAndNothingWhenBlank() throws Exception {
		signIn(1, "demo", "demo2024");
		Message m = start(Message.class);
		waitForRows(list(m, R.id.listView), 6);
		click(m, R.id.btn_search);
		MessageSearch s = (MessageSearch) follow(m);
		ShadowDialog.reset();
		type(s, R.id.et_search, "  ");
		click(s, R.id.btn_search);
		assertNull(ShadowDialog.getLatestDialog());
		type(s, R.id.et_search, "SPEED");
		((EditText) s.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView lv = list(s, R.id.lv);
		waitForRows(lv, 1);
		assertEquals("Car 01|Speeding alarm|2024-05-10 08:40:03|", row(lv, 0));
		assertEquals(View.VISIBLE, icon(lv, 0));
		assertPosition(tap(s, lv, 0), 22.5579, 114.0906, "Car 01");
	}

	@Test
	public void deviceAlarmsOfSelectedDeviceNotificationAndLink() throws Exception {
		signIn(1, "demo", "demo2024");
		// More and the push notice start it with no extra: the selected device (Car 01).
		DeviceMessage d = start(DeviceMessage.class);
		waitForRows(list(d, R.id.listView), 3);
		assertEquals(View.VISIBLE, icon(list(d, R.id.listView), 0));
		assertPosition(tap(d, list(d, R.id.listView), 0), 22.561, 114.108, "Car 01");

		Intent alert = new Intent(RuntimeEnvironment.getApplication(), DeviceMessage.class).putExtra("deviceId", 2);
		ListView lv = list(start(DeviceMessage.class, alert), R.id.listView);
		waitForRows(lv, 1);
		assertTrue(row(lv, 0).startsWith("Pet 02|Low battery alarm"));

		Intent link = new Intent(RuntimeEnvironment.getApplication(), DeviceMessage.class)
				.setData(Uri.parse("gps://alarm?objId=3"));
		lv = list(start(DeviceMessage.class, link), R.id.listView);
		waitForRows(lv, 1);
		assertTrue(row(lv, 0).startsWith("Van 03|Power cut alarm"));
	}

	@Test
	public void backAsksThenClosesEveryScreenAndStopsPolling() throws Exception {
		signIn(1, "demo", "demo2024");
		Message m = start(Message.class);
		DeviceMessage d = start(DeviceMessage.class);
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(m.isFinishing());
		confirm();
		assertTrue(m.isFinishing());
		assertTrue(d.isFinishing());
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(Alert.class.getName(), stopped.getComponent().getClassName());
	}
}
