package com.fw.gps.otj;

import static com.fw.gps.otj.DeviceListTest.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.fw.gps.otj.activity.Application;
import com.fw.gps.otj.activity.DeviceList;
import com.fw.gps.otj.activity.UserList;
import com.fw.gps.otj.activity.UserSearch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
		signIn(1, "Demo Fleet");
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	static View userRow(Activity a, int i) {
		return row((ListView) a.findViewById(R.id.lv), i);
	}

	static UserList tree() throws Exception {
		UserList a = start(UserList.class);
		waitForRows(a, R.id.lv, 2);
		return a;
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void waitForFinish(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	@Test
	public void treeShowsOwnerAndSubAccounts() throws Exception {
		data().setUserId(2);
		DeviceList list = start(DeviceList.class);
		click(list, R.id.btn_user);
		UserList a = (UserList) follow(list);
		waitForRows(a, R.id.lv, 2);
		assertEquals("Demo Fleet(4/5)", text(userRow(a, 0), R.id.tv_name));
		assertEquals("North Branch(1/1)", text(userRow(a, 1), R.id.tv_name));
		assertEquals(50, userRow(a, 1).getPaddingLeft());
		assertEquals(1, data().getUserId());
		click(a, R.id.btn_left);
		assertTrue(a.isFinishing());
	}

	@Test
	public void arrowExpandsAndCollapses() throws Exception {
		UserList a = tree();
		userRow(a, 1).findViewById(R.id.ib_arrow).performClick();
		waitForRows(a, R.id.lv, 3);
		assertEquals("South Depot(0/0)", text(userRow(a, 2), R.id.tv_name));
		assertEquals(100, userRow(a, 2).getPaddingLeft());
		userRow(a, 1).findViewById(R.id.ib_arrow).performClick();
		assertEquals(2, rows(a, R.id.lv));
	}

	@Test
	public void nameSwitchesToThatUsersDevices() throws Exception {
		UserList a = tree();
		userRow(a, 1).findViewById(R.id.ib_arrow).performClick();
		waitForRows(a, R.id.lv, 3);
		userRow(a, 2).findViewById(R.id.tv_name).performClick();
		waitForToast(R.string.nodevice);
		assertFalse(a.isFinishing());
		userRow(a, 1).findViewById(R.id.iv_account).performClick();
		waitForFinish(a);
		assertEquals(2, data().getUserId());
		assertEquals("North Branch", data().getUserName());
		assertEquals("Truck 05", Application.GetDeviceListArray().getJSONObject(0).getString("name"));
	}

	@Test
	public void resetPasswordAfterConfirm() throws Exception {
		UserList a = tree();
		userRow(a, 1).findViewById(R.id.ib_password).performClick();
		assertEquals(a.getString(R.string.reset_user_password_alert),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		waitForToast(R.string.reset_password_success);
		assertEquals("123456", server.store.user(2).getString("pass"));
		server.store.remove("users", "userID", 2);
		userRow(a, 1).findViewById(R.id.ib_password).performClick();
		confirm();
		waitForToast(R.string.reset_user_password_failed);
	}

	@Test
	public void searchOpensResultsAndSwitchesUser() throws Exception {
		UserList a = tree();
		type(a, R.id.et_search, " NORTH ");
		((EditText) a.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("NORTH", next.getStringExtra("keyWord"));
		UserSearch s = start(UserSearch.class, next);
		waitForRows(s, R.id.lv, 1);
		assertEquals("North Branch(1/1)", text(userRow(s, 0), R.id.tv_name));
		userRow(s, 0).findViewById(R.id.ib_password).performClick();
		confirm();
		waitForToast(R.string.reset_password_success);
		userRow(s, 0).findViewById(R.id.tv_name).performClick();
		waitForFinish(s);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals(2, data().getUserId());
		assertEquals("North Branch", data().getUserName());
		shadowOf(a).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}

	/** Types the dialog's fields (null leaves one as it is), confirms, and returns the toast. */
	static String addUser(AlertDialog d, String... values) {
		int[] ids = { R.id.et_name, R.id.et_login_username, R.id.et_set_password, R.id.et_confirm_password };
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null)
				((EditText) d.findViewById(ids[i])).setText(values[i]);
		}
		ShadowToast.reset();
		confirm();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void addSubUserChecksEachFieldThenAdds() throws Exception {
		UserSearch s = start(UserSearch.class, new Intent().putExtra("keyWord", "south"));
		waitForRows(s, R.id.lv, 1);
		userRow(s, 0).findViewById(R.id.ib_add).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.add_user_name_is_require), addUser(d));
		assertEquals(s.getString(R.string.add_user_login_name_is_require), addUser(d, "East Yard"));
		assertEquals(s.getString(R.string.add_user_password_is_require), addUser(d, null, "east"));
		assertEquals(s.getString(R.string.intput_password_length_error), addUser(d, null, null, "e24", "e24"));
		assertEquals(s.getString(R.string.confirm_password_error), addUser(d, null, null, "east2024", "east2025"));
		assertTrue(d.isShowing());
		addUser(d, null, null, null, "east2024");
		waitForToast(R.string.add_user_success);
		assertFalse(d.isShowing());
		JSONObject u = server.store.userByName("east");
		assertEquals("East Yard", u.getString("userName"));
		assertEquals(3, u.getInt("parentID"));
		userRow(s, 0).findViewById(R.id.ib_add).performClick();
		addUser(ShadowAlertDialog.getLatestAlertDialog(), "Copy", "north", "pass2024", "pass2024");
		waitForToast(R.string.add_user_failed_1);
		click(s, R.id.button_back);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
		assertTrue(s.isFinishing());
	}
}
