package com.fw.gps.otj;

import static com.fw.gps.otj.MessageTest.confirm;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fw.gps.otj.activity.AlarmSet;
import com.fw.gps.util.Noti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

/** Alarm settings: the switches, sound and vibration, and the alert e-mail. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSetTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	static CheckBox box(AlarmSet a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	static String warnStr() {
		return server.store.user(1).optString("warnStr");
	}

	static void waitForWarnStr(final String s) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.equals(warnStr()) && s.equals(data().getAlarmSet2());
			}
		});
	}

	/** Posts a notice as the Alert service does and returns what the system got. */
	static List<Notification> notify(Context c, int id) {
		Noti.send(c, id, null, "Car 01", "SOS alarm");
		return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void switchesAreSavedReloadedAndDriveNotices() throws Exception {
		signIn(1, "demo", "demo2024");
		AlarmSet a = start(AlarmSet.class);
		assertEquals(View.GONE, a.findViewById(R.id.ll_alertemail).getVisibility());
		assertTrue(box(a, R.id.checkBox_alarmSOS).isChecked());
		box(a, R.id.checkBox_alarmSOS).performClick();
		waitForWarnStr("1-1-1-0-1-1-1-1-1-1-1-1-1-0");
		waitForToast(R.string.saveSucess);
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(Noti.channel_Sound_Vibration_Id, notify(c, 1).get(0).getChannelId());

		box(a, R.id.checkBox_alarmAlert).performClick();
		assertFalse(box(a, R.id.checkBox_alertSound).isChecked());
		assertFalse(box(a, R.id.checkBox_alertVibration).isEnabled());
		waitForWarnStr("0-0-0-0-1-1-1-1-1-1-1-1-1-0");
		assertFalse(data().getAlarmAlert());
		assertEquals(1, notify(c, 2).size());

		a = start(AlarmSet.class);
		assertFalse(box(a, R.id.checkBox_alarmAlert).isChecked());
		assertFalse(box(a, R.id.checkBox_alertSound).isEnabled());
		assertFalse(box(a, R.id.checkBox_alarmSOS).isChecked());
	}

	@Test
	public void freshSettingsOpenAndRefusalShowsError() throws Exception {
		AlarmSet a = start(AlarmSet.class);
		assertTrue(box(a, R.id.checkBox_alarmSpeeding).isChecked());
		assertFalse(box(a, R.id.checkBox_alarmAlert).isChecked());
		box(a, R.id.checkBox_alarmSpeeding).performClick();
		waitForToast(R.string.getdataerror);
		assertEquals("0-0-0-1-1-1-1-1-1-1-1-1-1", data().getAlarmSet2());
	}

	@Test
	public void alertEmailIsBoundWithMailedCode() throws Exception {
		server.store.user(1).put("isEmailWarn", "1");
		signIn(1, "demo", "demo2024");
		AlarmSet a = start(AlarmSet.class);
		TextView shown = (TextView) a.findViewById(R.id.tv_alertemail1);
		assertEquals("demo@mail.example", shown.getText().toString());
		click(a, R.id.tv_alertemail1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_setemail).getVisibility());
		type(a, R.id.editText_UserName, "me@mail.example");
		click(a, R.id.button_Code);
		waitForToast(R.string.code_sendSuccess);
		final View send = a.findViewById(R.id.button_Code);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !send.isEnabled();
			}
		});
		type(a, R.id.editText_Code, server.store.obj("codes").getJSONObject("warn:me@mail.example").getString("code"));
		click(a, R.id.button_Confirm);
		waitForToast(R.string.change_email_success);
		assertEquals("me@mail.example", shown.getText().toString());
		assertEquals("me@mail.example", server.store.user(1).getString("email"));
		assertEquals("me@mail.example", data().getemail());
		waitForToast(R.string.saveSucess);
		assertEquals(View.GONE, a.findViewById(R.id.rl_setemail).getVisibility());
		click(a, R.id.checkBox_alertemail);
		waitForWarnStr("1-1-1-1-1-1-1-1-1-1-1-1-1-1");
		assertTrue(box(start(AlarmSet.class), R.id.checkBox_alertemail).isChecked());
	}

	@Test
	public void emailChecksAndRefusals() throws Exception {
		server.store.user(1).put("isEmailWarn", "1");
		signIn(1, "demo", "demo2024");
		AlarmSet a = start(AlarmSet.class);
		click(a, R.id.button_Code);
		waitForToast(R.string.emailFormatError);
		type(a, R.id.editText_UserName, "north@mail.example");
		click(a, R.id.button_Code);
		waitForToast(R.string.email_is_exits);
		type(a, R.id.editText_UserName, "me@mail.example");
		click(a, R.id.button_Confirm);
		waitForToast(R.string.intput_code_empty);
		click(a, R.id.button_Code);
		waitForToast(R.string.code_sendSuccess);
		String code = server.store.obj("codes").getJSONObject("warn:me@mail.example").getString("code");
		type(a, R.id.editText_Code, code.equals("0000") ? "1111" : "0000");
		click(a, R.id.button_Confirm);
		waitForToast(R.string.code_error);
		assertEquals("demo@mail.example", server.store.user(1).getString("email"));
	}

	@Test
	public void deleteAlertEmail() throws Exception {
		server.store.user(1).put("isEmailWarn", "1");
		signIn(1, "demo", "demo2024");
		AlarmSet a = start(AlarmSet.class);
		click(a, R.id.iv_alertemaildel);
		confirm();
		waitForToast(R.string.deleteSuccess);
		assertEquals("", server.store.user(1).getString("email"));
		assertEquals("", ((TextView) a.findViewById(R.id.tv_alertemail1)).getText().toString());
		assertEquals("", data().getemail());
	}

	@Test
	public void emailSwitchAsksForAddressOrSaves() throws Exception {
		server.store.user(1).put("isEmailWarn", "1").put("email", "");
		signIn(1, "demo", "demo2024");
		AlarmSet a = start(AlarmSet.class);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_alertemail).getVisibility());
		click(a, R.id.checkBox_alertemail);
		View panel = a.findViewById(R.id.rl_setemail);
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.performClick();
		assertEquals(View.GONE, panel.getVisibility());
		click(a, R.id.checkBox_alertemail);
		waitForWarnStr("1-1-1-1-1-1-1-1-1-1-1-1-1-0");
	}
}
