package com.fw.gps.otj;

import static com.fw.gps.otj.DeviceListTest.*;
import static com.fw.gps.otj.TestSupport.*;
import static com.fw.gps.otj.UserListTest.confirm;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.view.ViewGroup;

import com.fw.gps.otj.activity.DeviceInfo;
import com.fw.gps.otj.activity.LastedPostion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
		signIn(1, "Demo Fleet");
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	/** Opens the details of the device and waits until they are loaded. */
	static DeviceInfo details(int device) throws Exception {
		data().setSelectedDevice(device);
		DeviceInfo a = start(DeviceInfo.class);
		waitForIdleService();
		return a;
	}

	/** Waits until no request's wait dialog is showing. */
	static void waitForIdleService() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	/** Waits for the toast of a save and for the reload after it. */
	static void waitForSave(int toast) throws Exception {
		waitForToast(toast);
		waitForIdleService();
		ShadowToast.reset();
	}

	@Test
	public void detailsShowTheDevice() throws Exception {
		DeviceInfo a = details(1);
		assertEquals("Car 01", text(a, R.id.tv_name));
		assertEquals("358899000000011", text(a, R.id.tv_imei));
		assertEquals("150", text(a, R.id.tv_model));
		assertEquals("13800000011", text(a, R.id.tv_sim));
		assertEquals("89860000000000000011", text(a, R.id.tv_iccid));
		assertEquals("AB-1234", text(a, R.id.tv_plate));
		assertEquals("Lee", text(a, R.id.tv_driver_name));
		assertEquals("13900000011", text(a, R.id.tv_contact));
		assertEquals("2024-05-01", text(a, R.id.tv_activation));
		assertEquals("2027-05-10", text(a, R.id.tv_expiration));
		assertEquals("2024-05-10 10:00:00", text(a, R.id.tv_latest_postion));
		assertTrue(((CheckBox) a.findViewById(R.id.cb_lbs)).isChecked());
		assertTrue(((CheckBox) a.findViewById(R.id.cb_wifi)).isChecked());
		click(a, R.id.ib_back);
		assertTrue(a.isFinishing());
		details(99);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.getdataerror)));
	}

	@Test
	public void editsAreSavedAndReloaded() throws Exception {
		DeviceInfo a = details(2);
		int[] rows = { R.id.rl_plate, R.id.rl_plate, R.id.rl_name, R.id.rl_sim, R.id.rl_driver_name, R.id.rl_contact };
		String[] values = { "AB-1234", " PT-2 ", "Pet two", "13800000022", "Kim", "13900000022" };
		for (int i = 0; i < rows.length; i++) {
			click(a, rows[i]);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(values[i]);
			confirm();
			waitForSave(i == 0 ? R.string.carno_exists : R.string.saveSucess);
		}
		assertEquals("PT-2", server.store.device(2).getString("plateNo"));
		a = details(2);
		assertEquals("Pet two", text(a, R.id.tv_name));
		assertEquals("PT-2", text(a, R.id.tv_plate));
		assertEquals("13800000022", text(a, R.id.tv_sim));
		assertEquals("Kim", text(a, R.id.tv_driver_name));
		assertEquals("13900000022", text(a, R.id.tv_contact));
		assertEquals("Pet two", data().getSelectedDeviceName());
	}

	@Test
	public void iconAndPositioningSwitchesAreSaved() throws Exception {
		DeviceInfo a = details(1);
		click(a, R.id.rl_icon);
		RadioGroup rg = (RadioGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rg);
		assertEquals(R.id.rb_arrow, rg.getCheckedRadioButtonId());
		rg.check(R.id.rb_cow);
		confirm();
		waitForSave(R.string.saveSucess);
		assertEquals(2032, server.store.device(1).getInt("icon"));
		assertEquals(2032, data().getSelectedDeviceIcon());
		click(a, R.id.cb_lbs);
		waitForSave(R.string.saveSucess);
		click(a, R.id.cb_wifi);
		waitForSave(R.string.saveSucess);
		assertEquals("1", server.store.device(1).getString("glLbs"));
		assertEquals("1", server.store.device(1).getString("glWifi"));
		assertFalse(((CheckBox) details(1).findViewById(R.id.cb_wifi)).isChecked());
	}

	@Test
	public void lastPositionShowsTimeCoordinatesAndAddress() throws Exception {
		DeviceInfo a = details(1);
		click(a, R.id.rl_latest_postion);
		LastedPostion p = (LastedPostion) follow(a);
		assertEquals("2024-05-10 10:00:00", text(p, R.id.tv_time));
		assertEquals("22.5804", text(p, R.id.tv_lat));
		assertEquals("114.1331", text(p, R.id.tv_lon));
		assertEquals("22.58040 N, 114.13310 E", text(p, R.id.tv_address));
		click(p, R.id.btn_left);
		assertTrue(p.isFinishing());
	}
}
