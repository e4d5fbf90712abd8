package com.fw.gps.otj;

import static com.fw.gps.otj.MessageTest.waitForRows;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.otj.activity.Report;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Mileage and parking reports of a chosen device over a date range. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
		signIn(1, "demo", "demo2024");
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	/** Taps the start or end field and sets the date in the picker. */
	static DatePickerDialog pick(Report r, int field, int y, int m, int d) {
		click(r, field);
		DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
		p.updateDate(y, m - 1, d);
		p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return p;
	}

	static Report range(int from, int to) {
		Report r = start(Report.class);
		pick(r, R.id.ll_start, 2024, 5, from);
		pick(r, R.id.ll_end, 2024, 5, to);
		return r;
	}

	@Test
	public void mileageOfSelectedDeviceThenOfPickedDevice() throws Exception {
		Report r = range(10, 10);
		assertEquals("Car 01", text(r, R.id.tv_name));
		assertEquals("358899000000011", text(r, R.id.tv_sn));
		click(r, R.id.btn_search);
		ListView lv = (ListView) r.findViewById(R.id.lv);
		waitForRows(lv, 4);
		assertEquals("8.98km|1h 40min|1", cells(lv, 0, R.id.tv_mileage, R.id.tv_duration, R.id.tv_parkingTime));
		assertEquals("2024-05-10 09:20:00|2024-05-10 10:00:00|40min", cells(lv, 3, R.id.tv_startTime, R.id.tv_endTime, R.id.tv_duration));

		click(r, R.id.rl_device);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView devices = (ListView) d.findViewById(R.id.lv);
		devices.performItemClick(null, 1, 1);
		assertEquals("Pet 02", text(r, R.id.tv_name));
		assertEquals(0, lv.getAdapter().getCount());
		click(r, R.id.btn_search);
		waitForRows(lv, 3);
		assertEquals("2024-05-10 07:30:00|2024-05-10 08:00:00|0.18km", cells(lv, 2, R.id.tv_startTime, R.id.tv_endTime, R.id.tv_mileage));
	}

	@Test
	public void parkingListsStops() throws Exception {
		Report r = range(9, 10);
		click(r, R.id.rb_parking);
		click(r, R.id.btn_search);
		ListView lv = (ListView) r.findViewById(R.id.lv);
		waitForRows(lv, 1);
		assertEquals("2024-05-10 09:20:00|20min|22.56100 N, 114.10800 E", cells(lv, 0, R.id.tv_end, R.id.tv_duration, R.id.tv_address));
	}

	@Test
	public void dateChecksAndEmptyRange() throws Exception {
		Report r = start(Report.class);
		Calendar max = Calendar.getInstance();
		max.add(Calendar.DAY_OF_YEAR, -2);
		DatePickerDialog p = pick(r, R.id.ll_start, 2024, 5, 12);
		assertEquals(max.get(Calendar.DAY_OF_YEAR), dayOf(p.getDatePicker().getMaxDate()));
		pick(r, R.id.ll_end, 2024, 5, 11);
		click(r, R.id.btn_search);
		assertEquals(r.getString(R.string.select_right_time), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		pick(r, R.id.ll_start, 2024, 5, 1);
		click(r, R.id.btn_search);
		assertEquals(r.getString(R.string.report_temperature_limit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		pick(r, R.id.ll_start, 2024, 5, 11);
		click(r, R.id.btn_search);
		waitForToast(R.string.no_result);
	}

	/** The texts of the given views of row i, joined by "|". */
	static String cells(ListView lv, int i, int... ids) {
		View v = lv.getAdapter().getView(i, null, lv);
		String s = "";
		for (int id : ids)
			s += (s.isEmpty() ? "" : "|") + ((TextView) v.findViewById(id)).getText();
		return s;
	}

	static int dayOf(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		return c.get(Calendar.DAY_OF_YEAR);
	}
}
