package com.fw.gps.otj;

import static com.fw.gps.otj.DeviceListTest.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fw.gps.otj.activity.AddDevice;
import com.fw.gps.otj.activity.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
		signIn(1, "Demo Fleet");
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	/** Fills the three fields, taps Add and returns the toast it gives. */
	static String add(AddDevice a, String name, String imei, String pass) throws Exception {
		type(a, R.id.editText_Name, name);
		type(a, R.id.editText_SerialNumber, imei);
		type(a, R.id.editText_pass, pass);
		ShadowToast.reset();
		click(a, R.id.btn_add);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitForMain(final Activity a) throws Exception {
		waitForStarted(a);
		assertEquals(Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void addOpensMainKeepingOrPickingTheSelection() throws Exception {
		data().setSelectedDevice(2);
		AddDevice a = start(AddDevice.class);
		assertEquals(a.getString(R.string.add_device_success), add(a, "New 06", "358899000000066", "new2024"));
		waitForMain(a);
		assertEquals(2, data().getSelectedDevice());
		assertEquals("Pet 02", data().getSelectedDeviceName());
		assertEquals("358899000000022", data().getSelectedDeviceSN());
		server.reset();
		signIn(3, "South Depot");
		data().setSelectedDevice(0);
		a = start(AddDevice.class);
		add(a, "New 06", "358899000000066", "new2024");
		waitForMain(a);
		assertEquals(6, data().getSelectedDevice());
		assertEquals("New 06", data().getSelectedDeviceName());
		assertEquals("358899000000066", data().getSelectedDeviceSN());
		assertEquals(3, server.store.device(6).getInt("userID"));
	}

	@Test
	public void emptyFieldsAndEachFailureGiveTheirToast() throws Exception {
		AddDevice a = start(AddDevice.class, new Intent().putExtra("fromList", true));
		assertEquals(a.getString(R.string.intput_device_name_empty), add(a, "", "", ""));
		assertEquals(a.getString(R.string.intput_device_sn_empty), add(a, "X", "", ""));
		assertEquals(a.getString(R.string.intput_device_password), add(a, "X", "358899000000066", ""));
		assertEquals(a.getString(R.string.add_device_not_exits), add(a, "X", "358899000000099", "x"));
		assertEquals(a.getString(R.string.add_device_is_exits), add(a, "X", "358899000000011", "car2024"));
		assertEquals(a.getString(R.string.add_device_is_exits), add(a, "X", "358899000000055", "trk2024"));
		assertEquals(a.getString(R.string.add_device_password_error), add(a, "X", "358899000000066", "wrong"));
		server.store.device(6).put("locked", 1);
		assertEquals(a.getString(R.string.add_device_locked), add(a, "X", "358899000000066", "new2024"));
		server.store.device(6).remove("locked");
		server.store.user(1).put("locked", 1);
		assertEquals(a.getString(R.string.add_account_lock), add(a, "X", "358899000000066", "new2024"));
		signIn(99, "Gone");
		assertEquals(a.getString(R.string.add_device_failed), add(a, "X", "358899000000066", "new2024"));
		assertFalse(a.isFinishing());
		click(a, R.id.button_back);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void qrCodeFillsTheImei() throws Exception {
		showToCamera("358899000000066");
		AddDevice a = start(AddDevice.class);
		scan(a, R.id.ib_qr);
		assertEquals("358899000000066", text(a, R.id.editText_SerialNumber));
	}
}
