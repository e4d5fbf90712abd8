package com.fw.gps.otj;

import static com.fw.gps.otj.CommandSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.otj.activity.CommandNew;
import com.fw.gps.otj.activity.SettingRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingRecordTest {

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	/** Row i as "name|sent state|send time|reply state|reply time" (reply fields empty when hidden). */
	private String row(ListView lv, int i) {
		View v = lv.getAdapter().getView(i, null, lv);
		String r = text(v, R.id.tv_name) + "|" + text(v, R.id.tv_issend) + "|" + text(v, R.id.tv_sendtime);
		if (v.findViewById(R.id.rl_isresponse).getVisibility() == View.VISIBLE)
			r += "|" + text(v, R.id.tv_isresponse) + "|" + text(v, R.id.tv_responsetime);
		return r;
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void historyLoadsThirtyAtATimeAndRefreshes() throws Exception {
		for (int i = 0; i < 33; i++)
			commands().put(new JSONObject().put("id", 100 + i).put("deviceID", 1).put("commandName", "C" + i)
					.put("isSend", i == 32 ? 0 : 1).put("sendDate", "2024-05-11 10:00:00").put("isResponse", 0));
		data().setSelectedDevice(1);
		SettingRecord r = start(SettingRecord.class);
		final ListView lv = rows(r.findViewById(R.id.listView));
		assertEquals(30, lv.getAdapter().getCount());
		assertEquals("C32|" + str(R.string.command_sending) + "|", row(lv, 0));
		// the user scrolls to the end and the list comes to rest
		lv.setSelection(29);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(lv, "mOnScrollListener"))
				.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 35;
			}
		});
		assertEquals("Locate now|" + str(R.string.commandsending) + "|2024-05-10 09:10:00", row(lv, 33));
		assertEquals("Upload interval (30)|" + str(R.string.commandsending) + "|2024-05-09 09:00:00|"
				+ str(R.string.commandsendsuccess) + "|2024-05-09 09:00:04", row(lv, 34));
		click(r, R.id.button_refresh);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() == 30;
			}
		});
		click(r, R.id.button_back);
		assertTrue(r.isFinishing());
		// a device with no commands
		data().setSelectedDevice(5);
		start(SettingRecord.class);
		waitForToast(R.string.no_result);
	}

	@Test
	public void commandSentFromTheMenuShowsInTheHistory() throws Exception {
		device(2, 350, 2);
		CommandNew a = start(CommandNew.class);
		ListView lv = rows(a.findViewById(R.id.lv));
		int n = commands().length();
		confirm(tap(lv, "Restart"));
		sent(n);
		waitForToast(R.string.commandsendsuccess);
		click(a, R.id.btn_right);
		Activity r = follow(a);
		String top = row(rows(r.findViewById(R.id.listView)), 0);
		assertTrue(top, top.matches("Restart\\|" + str(R.string.commandsending) + "\\|[-0-9: ]+\\|"
				+ str(R.string.commandsendsuccess) + "\\|[-0-9: ]+"));
		click(a, R.id.btn_left);
		assertTrue(a.isFinishing());
	}
}
