package com.fw.gps.otj;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.fw.gps.otj.MediaSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fw.gps.otj.activity.DeviceInfo;
import com.fw.gps.otj.activity.Monitor;
import com.fw.gps.otj.activity.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Record (More's call item): calling the tracker's SIM, and Monitor's call-back number. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	@Test
	public void callFromMoreShowsTrackerSimAndDialsIt() throws Exception {
		Record r = (Record) MoreTest.tap(MoreTest.moreOfCar01(), R.string.l2_call);
		click(r, R.id.rv1);
		final View panel = r.findViewById(R.id.rl1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return panel.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("13800000011", text(r, R.id.phonenumber));
		click(r, R.id.rv12);
		Intent dial = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000011", dial.getDataString());
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void callWithoutSimOffersToSetIt() throws Exception {
		data().setSelectedDevice(2);
		Record r = start(Record.class);
		click(r, R.id.rv1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dialog() != null && dialog().isShowing();
			}
		});
		assertEquals(r.getString(R.string.sim_null_note), shadowOf(dialog()).getTitle().toString());
		press(BUTTON_POSITIVE);
		assertEquals(DeviceInfo.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, r.findViewById(R.id.rl1).getVisibility());
	}

	@Test
	public void monitorSavesNumberAndSendsIt() throws Exception {
		data().setSelectedDevice(2);
		Record r = start(Record.class);
		click(r, R.id.rv2);
		Monitor m = (Monitor) follow(r);
		type(m, R.id.editText_monitor, "13900001111");
		click(m, R.id.btn_monitor);
		waitForToast(R.string.commandsending);
		assertCommand("MONITOR", "13900001111");
		assertEquals("13900001111", data().getMonitorPhone());
	}

	@Test
	public void monitorNeedsNumber() {
		data().setSelectedDevice(2);
		data().setMonitorPhone("13900001111");
		Monitor m = start(Monitor.class);
		assertEquals("13900001111", text(m, R.id.editText_monitor));
		int before = commands();
		type(m, R.id.editText_monitor, "");
		click(m, R.id.btn_monitor);
		assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.monitorNumber_null)));
		assertEquals(before, commands());
		assertEquals("", data().getMonitorPhone());
	}
}
