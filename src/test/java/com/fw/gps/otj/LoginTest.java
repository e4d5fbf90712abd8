package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fw.gps.otj.activity.DeviceTracking;
import com.fw.gps.otj.activity.Loading;
import com.fw.gps.otj.activity.Login;
import com.fw.gps.otj.activity.Main;
import com.fw.gps.otj.activity.Password;
import com.fw.gps.otj.activity.Provider;
import com.fw.gps.util.CrashHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	@Test
	public void splashOpensLoginWithoutSavedLogin() {
		Loading loading = start(Loading.class);
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue(loading.isFinishing());
	}

	@Test
	public void accountLoginOpensMainWithFirstDevice() throws Exception {
		Login login = start(Login.class);
		login.getTabHost().setCurrentTab(1);
		type(login, R.id.editText_UserName, "demo");
		type(login, R.id.editText_Password, "demo2024");
		click(login, R.id.button_login);
		Intent next = waitForStarted(login);
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertEquals(0, data().getLoginType());
		assertEquals(1, data().getSelectedDevice());
	}

	@Test
	public void splashOpensMainOrTrackingForSavedLogin() {
		data().setLogin(true);
		data().setLoginType(0);
		assertEquals(Main.class.getName(), splashNext());
		data().setLoginType(1);
		assertEquals(DeviceTracking.class.getName(), splashNext());
	}

	private String splashNext() {
		Loading loading = start(Loading.class);
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		return shadowOf(loading).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void wrongPasswordShowsItsToast() throws Exception {
		Login login = login("demo", "wrong1");
		waitForToast(R.string.username_or_password_error);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyNameOrPasswordShowsToastAndSendsNothing() {
		login("", "demo2024");
		assertEquals(text(R.string.username_cannot_be_null), ShadowToast.getTextOfLatestToast());
		login("demo", "");
		assertEquals(text(R.string.password_cannot_be_null), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void deviceLoginByImeiOpensTracking() throws Exception {
		Login login = start(Login.class);
		login.getTabHost().setCurrentTab(0);
		type(login, R.id.editText_UserName, "358899000000011");
		type(login, R.id.editText_Password, "car2024");
		click(login, R.id.button_login);
		Intent next = waitForStarted(login);
		assertEquals(DeviceTracking.class.getName(), next.getComponent().getClassName());
		assertEquals(1, data().getLoginType());
		assertEquals(1, data().getSelectedDevice());
	}

	@Test
	public void tooSimplePasswordOpensPasswordScreen() throws Exception {
		server.store.user(2).put("pass", "123456");
		Login login = login("north", "123456");
		Intent next = waitForStarted(login);
		assertEquals(Password.class.getName(), next.getComponent().getClassName());
		assertEquals("0", next.getStringExtra("Type"));
		assertEquals(text(R.string.password_simple_ps), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rememberMeRefillsTheFields() throws Exception {
		waitForStarted(login("demo", "demo2024"));
		Login again = start(Login.class);
		assertEquals("demo", field(again, R.id.editText_UserName));
		assertEquals("demo2024", field(again, R.id.editText_Password));
		click(again, R.id.checkBox_Remember);
		click(again, R.id.button_login);
		waitForStarted(again);
		Login third = start(Login.class);
		assertEquals("", field(third, R.id.editText_UserName));
		assertEquals("", field(third, R.id.editText_Password));
	}

	@Test
	public void rememberMeAfterDeviceLoginRefillsTheAccountTab() throws Exception {
		signIn(1, "demo", "demo2024");
		signIn(0, "358899000000011", "car2024");
		Login again = start(Login.class);
		assertEquals("demo", field(again, R.id.editText_UserName));
		assertEquals("demo2024", field(again, R.id.editText_Password));
	}

	@Test
	public void privacyDisagreeClosesLoginAgreeRunsInit() {
		data().setPrivacy(false);
		Login login = start(Login.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(login.isFinishing());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
		try {
			login = start(Login.class);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertFalse(login.isFinishing());
			assertTrue(data().getPrivacy());
			assertTrue(((CheckBox) login.findViewById(R.id.checkBox_privacy)).isChecked());
			assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void qrScanFillsTheName() throws Exception {
		showToCamera("358899000000011");
		Login login = start(Login.class);
		login.getTabHost().setCurrentTab(0);
		scan(login, R.id.ib_qr);
		assertEquals("358899000000011", field(login, R.id.editText_UserName));
	}

	@Test
	public void forgotOnDeviceTabOpensContactWithEmailAndPhone() throws Exception {
		Login login = start(Login.class);
		login.getTabHost().setCurrentTab(0);
		click(login, R.id.tv_forgot);
		waitForStarted(login);
		Activity contact = follow(login);
		assertEquals(Provider.class, contact.getClass());
		assertEquals("support@mail.example", field(contact, R.id.tv_email));
		assertEquals("400-000-0000", field(contact, R.id.tv_phone));
	}

	static Login login(String name, String pass) {
		Login login = start(Login.class);
		type(login, R.id.editText_UserName, name);
		type(login, R.id.editText_Password, pass);
		click(login, R.id.button_login);
		return login;
	}

	static String field(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}
}
