package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.fw.gps.otj.activity.DeviceList;
import com.fw.gps.otj.activity.Login;
import com.fw.gps.otj.activity.Main;
import com.fw.gps.otj.activity.Message;
import com.fw.gps.otj.activity.Monitoring;
import com.fw.gps.otj.activity.Profile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	@Test
	public void tabsOpenTheirScreensAndPermissionsAreAsked() throws Exception {
		signIn(1, "demo", "demo2024");
		Main main = start(Main.class);
		waitForReplies();
		assertFalse(main.isFinishing());
		assertTrue(data().isLogin());
		assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE", "android.permission.VIBRATE")));
		TabHost tabs = main.getTabHost();
		Class<?>[] screens = { Monitoring.class, DeviceList.class, Message.class, Profile.class };
		for (int i = 0; i < screens.length; i++) {
			tabs.setCurrentTab(i);
			Intent tab = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
			assertEquals(screens[i].getName(), tab.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity screen = start((Class<Activity>) screens[i], tab);
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void passwordChangedOnServerSendsBackToLogin() throws Exception {
		signIn(1, "demo", "demo2024");
		server.store.user(1).put("pass", "changed2024");
		Main main = start(Main.class);
		waitForScreen(Login.class);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.pwd_change_note)));
		assertFalse(data().isLogin());
		assertTrue(main.isFinishing());
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		signIn(1, "demo", "demo2024");
		Main main = start(Main.class);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sure_to_exit), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void updateNoticeShowsOnlyWhenPending() throws Exception {
		signIn(1, "demo", "demo2024");
		start(Main.class);
		waitForReplies();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		server.store.data.put("appInfo", new JSONObject().put("state", 1).put("Msg", "Version 2.0 is out")
				.put("IsCancel", 0).put("URL", "{base}/files/update.html"));
		final Main main = start(Main.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 2.0 is out", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(server.store.base + "/files/update.html", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
