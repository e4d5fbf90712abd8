package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.otj.activity.BaoyangInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

/** Maintenance records: load, edit, the part costs and their total, the checks, save. */
@RunWith(RobolectricTestRunner.class)
public class BaoyangInfoTest {
	static final int CURRENT_KM = 8, NEXT_KM = 10, FUEL_FILTER = 12, OIL_FILTER = 13, AIR_CLEANER = 14, TOTAL = 28;

	@Before
	public void setUpServer() throws Exception {
		setUp();
		data().setSelectedDevice(1);
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	static BaoyangInfo open(Intent extras) {
		return start(BaoyangInfo.class, extras.setClass(RuntimeEnvironment.getApplication(), BaoyangInfo.class));
	}

	static View row(BaoyangInfo b, int i) {
		ListView lv = (ListView) b.findViewById(R.id.listView);
		return lv.getAdapter().getView(i, null, lv);
	}

	static String value(BaoyangInfo b, int i) {
		View r = row(b, i);
		View btn = r.findViewById(R.id.btn);
		return (btn == null ? "" : ((TextView) btn).getText() + " ") + ((TextView) r.findViewById(R.id.tv_value)).getText();
	}

	/** Types into the open dialog's field and presses its confirm button. */
	static AlertDialog enter(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		edit(d.getWindow().getDecorView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	static EditText edit(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = edit(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	static void tapRow(BaoyangInfo b, int i, String text) {
		((ListView) b.findViewById(R.id.listView)).performItemClick(null, i, i);
		enter(text);
	}

	static void waitForResult(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	@Test
	public void recordIsLoadedEditedAndSaved() throws Exception {
		final BaoyangInfo b = open(new Intent().putExtra("id", 1));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Spring service".equals(((TextView) b.findViewById(R.id.tv_name)).getText().toString());
			}
		});
		assertEquals("42000", value(b, CURRENT_KM));
		assertEquals("YES (25)", value(b, OIL_FILTER));
		assertEquals("NO ", value(b, FUEL_FILTER));
		tapRow(b, CURRENT_KM, "43000");
		row(b, AIR_CLEANER).findViewById(R.id.btn).performClick();
		enter("30");
		assertEquals("YES (30)", value(b, AIR_CLEANER));
		assertEquals("55.0", value(b, TOTAL));
		click(b, R.id.btn_submit);
		waitForResult(b);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		JSONObject m = server.store.find("maintains", "id", 1);
		assertEquals("43000|1|30|55.0|0|-1", m.getString("CurrentKM") + "|" + m.getString("AirCleaner") + "|"
				+ m.getString("AirCleanerVal") + "|" + m.getString("ToalCost") + "|" + m.getString("Fuelfilter") + "|"
				+ m.getString("BrakeDisc"));
	}

	@Test
	public void newRecordFromMoreChecksThenSaves() throws Exception {
		BaoyangInfo b = (BaoyangInfo) MoreTest.tap(MoreTest.moreOfCar01(), R.string.maintenance);
		String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		assertEquals(today, value(b, 2));
		click(b, R.id.btn_submit);
		assertTrue(ShadowToast.showedToast(b.getString(R.string.add_user_name_is_require)));
		click(b, R.id.ll_edit);
		enter(" Oil change ");
		click(b, R.id.btn_submit);
		assertTrue(ShadowToast.showedToast(b.getString(R.string.entered_correctly_please) + " \"" + b.getString(R.string.current_km) + "\""));

		row(b, FUEL_FILTER).findViewById(R.id.btn).performClick();
		AlertDialog d = enter("0");
		assertEquals("NO ", value(b, FUEL_FILTER));
		assertTrue(d.getWindow().getDecorView().isAttachedToWindow());
		enter("12.5");
		assertEquals("YES (12.5)", value(b, FUEL_FILTER));
		tapRow(b, CURRENT_KM, "1000");
		tapRow(b, NEXT_KM, "6000");
		click(b, R.id.btn_submit);
		waitForResult(b);
		JSONObject m = server.store.find("maintains", "id", 2);
		assertEquals("Oil change|1|" + today + "|12.5|12.5", m.getString("Name") + "|" + m.getInt("deviceID") + "|"
				+ m.getString("Date") + "|" + m.getString("FuelfilterVal") + "|" + m.getString("ToalCost"));
	}
}
