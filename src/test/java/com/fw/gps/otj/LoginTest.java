package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fw.gps.otj.activity.Loading;
import com.fw.gps.otj.activity.Login;
import com.fw.gps.otj.activity.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() {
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
}
