package com.fw.gps.otj;

import static com.fw.gps.otj.CommandSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fw.gps.otj.activity.CommandNew;
import com.fw.gps.otj.activity.DeviceInfo;
import com.fw.gps.otj.activity.NavigationView;
import com.fw.gps.otj.activity.Password;
import com.fw.gps.otj.activity.Pic;
import com.fw.gps.otj.activity.Wifihot;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CommandNewTest {
	private CommandNew a;

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	/** Selects the device (made online when status is given) and opens its command menu. */
	private ListView open(int id, int... status) throws Exception {
		JSONObject d = server.store.device(id);
		device(id, d.getInt("model"), status.length > 0 ? status[0] : d.getInt("status"));
		a = start(CommandNew.class);
		return rows(a.findViewById(R.id.lv));
	}

	private Intent opened(ListView lv, String row, Class<?> cls) {
		tap(lv, row);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void menuShowsTheModelsCommandsThenChangePassword() throws Exception {
		ListView lv = open(2);
		List<String> n = names(lv);
		assertEquals(15, n.size());
		assertEquals("Locate now", n.get(0));
		assertEquals(str(R.string.change_password), n.get(14));
		ImageView iv = (ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv);
		assertEquals(R.mipmap.ic_instant, shadowOf(iv.getDrawable()).getCreatedFromResId());
		// a device the server does not know gets no menu
		data().setSelectedDevice(99);
		final CommandNew b = start(CommandNew.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !busy();
			}
		});
		assertEquals(0, ((ListView) b.findViewById(R.id.lv)).getAdapter().getCount());
	}

	@Test
	public void confirmedCommandIsSentAndAnswered() throws Exception {
		ListView lv = open(2);
		int n = commands().length();
		Dialog d = tap(lv, "Locate now");
		assertEquals("Ask the tracker for its position now?", shadowOf((AlertDialog) d).getMessage().toString());
		confirm(d);
		assertEquals("CR:", sent(n));
		waitForToast(R.string.commandsendsuccess);
	}

	@Test
	public void refusedSendsSayWhy() throws Exception {
		int[][] cases = { { 4, R.string.device_offline }, { 5, R.string.command_send_failed }, { 3, R.string.commandsave } };
		for (int[] c : cases) {
			confirm(tap(open(c[0]), "Locate now"));
			waitForToast(c[1]);
		}
		// offline: the command waits on the server; the wait dialog closes after 5 s
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.commandsendwaitresponse), shadowOf((ProgressDialog) wait).getMessage().toString());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !wait.isShowing();
			}
		});
		ListView lv = open(1);
		server.store.list("devices").remove(0);
		confirm(tap(lv, "Locate now"));
		waitForToast(R.string.device_notexist);
	}

	@Test
	public void formRefusesBadFieldsThenSendsItsValues() throws Exception {
		ListView lv = open(2);
		int n = commands().length();
		Dialog d = tap(lv, "Upload interval");
		assertEquals("60", state(d));
		fill(d, "5");
		confirm(d);
		waitForToast(R.string.entered_correctly_please);
		d = tap(lv, "Upload interval");
		fill(d, "99999999999");
		confirm(d);
		d = tap(lv, "Upload interval");
		fill(d, "30");
		confirm(d);
		assertEquals("UPLOAD:30", sent(n));
		d = tap(lv, "Language and time zone");
		assertEquals("0;8", state(d));
		fill(d, "1;9");
		confirm(d);
		assertEquals("LZ:1|9", sent(n + 1));
		confirm(tap(lv, "Quiet hours"));
		waitForToast(R.string.no_empty);
		d = tap(lv, "Quiet hours");
		fill(d, "22:00;07:30");
		confirm(d);
		assertEquals("SILENCETIME:22:00|07:30", sent(n + 2));
		assertEquals(n + 3, commands().length());
	}

	@Test
	public void localRowsOpenTheirScreens() throws Exception {
		ListView lv = open(2);
		opened(lv, "Device info", DeviceInfo.class);
		assertEquals("1", opened(lv, str(R.string.change_password), Password.class).getStringExtra("Type"));
		opened(lv, "Wi-Fi hotspot", Wifihot.class);
		opened(lv, "Photos", Pic.class);
		Intent guide = opened(lv, "User guide", NavigationView.class);
		assertEquals(server.getUrl().replaceAll("(//[^/]*).*", "$1") + "/files/instruction.html", guide.getStringExtra("url"));
		assertEquals("User guide", guide.getStringExtra("search"));
	}

	@Test
	public void offlineActivationTextsTheNumberAndKeepsIt() throws Exception {
		ListView lv = open(2);
		Dialog d = tap(lv, "Offline activation");
		confirm(d);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertNull(sms.getLastSentTextMessageParams());
		d = ShadowDialog.getLatestDialog();
		fill(d, "13912345678");
		confirm(d);
		assertEquals("13912345678", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("LMT,0#", sms.getLastSentTextMessageParams().getText());
		assertEquals("13912345678", data().getPhoneNumber());
	}

	@Test
	public void workMode808ChecksTheChosenModeThenSends() throws Exception {
		ListView lv = open(2);
		int n = commands().length();
		Dialog d = tap(lv, "Work mode");
		assertEquals("30;600", state(d));
		fill(d, "5;600");
		confirm(d);
		waitForToast(R.string.tracking_mode_moving);
		d.findViewById(R.id.rl_power_saving).performClick();
		confirm(d);
		waitForToast(R.string.workmodel_start_upload_time);
		fill(d, "08:30;73");
		confirm(d);
		waitForToast(R.string.workmodel_upload_interval);
		assertTrue(showing(d));
		fill(d, "08:30;12");
		confirm(d);
		assertEquals("808GZMS:2,08:30,12", sent(n));
		assertEquals(n + 1, commands().length());
	}

	@Test
	public void gl300BackupAndRebootDialogs() throws Exception {
		ListView lv = open(4, 1);
		int n = commands().length();
		Dialog d = tap(lv, "Backup battery");
		assertEquals("0", state(d));
		fill(d, "1");
		confirm(d);
		assertEquals("GTCFG:1", sent(n));
		d = tap(lv, "Auto reboot");
		assertEquals("1;60;30;02:00", state(d));
		fill(d, "1;60;31");
		confirm(d);
		waitForToast(R.string.parameter_error);
		fill(d, "1;60;20");
		confirm(d);
		assertEquals("GTDOG:60,1,25,20,02:00", sent(n + 1));
		assertEquals(n + 2, commands().length());
	}

	@Test
	public void gl500WorkModeChecksThenSends() throws Exception {
		ListView lv = open(4, 1);
		int n = commands().length();
		Dialog d = tap(lv, "Work mode");
		assertEquals("0;1;08:30;3;1;5;7", state(d));
		fill(d, "0;1;08:30;101");
		confirm(d);
		waitForToast(R.string.parameter_error);
		fill(d, "0;1;08:30;4");
		confirm(d);
		assertEquals("GTCFG:0,1,10101010101010,08:30,1,2,5,24,4,60", sent(n));
		assertEquals(n + 1, commands().length());
	}

	@Test
	public void at4WorkModeChecksThenSends() throws Exception {
		ListView lv = open(5, 1);
		int n = commands().length();
		Dialog d = tap(lv, "Work mode");
		assertEquals("0;30;600", state(d));
		fill(d, "0;5;600");
		confirm(d);
		waitForToast(R.string.parameter_error);
		fill(d, "1");
		assertEquals("1;;", state(d));
		fill(d, "1;07:15;73");
		confirm(d);
		fill(d, "1;07:15;24");
		confirm(d);
		assertEquals("KKSMODE:2,07:15,24", sent(n));
		assertEquals(n + 1, commands().length());
	}

	@Test
	public void familyNumbersSaveAndDeleteBySlot() throws Exception {
		ListView lv = open(2);
		int n = commands().length();
		Dialog d = tap(lv, "Family numbers");
		EditText phone0 = (EditText) d.findViewById(R.id.et_phone_0);
		assertEquals("13800000001", phone0.getText().toString());
		((EditText) d.findViewById(R.id.et_phone_2)).setText("13900000003");
		d.findViewById(R.id.btn_save_2).performClick();
		waitForToast(R.string.no_empty);
		((EditText) d.findViewById(R.id.et_name_2)).setText(" Gran ");
		d.findViewById(R.id.btn_save_2).performClick();
		assertEquals("YLMANAGER:2,13900000003,Gran", sent(n));
		d.findViewById(R.id.btn_del_0).performClick();
		confirm(ShadowDialog.getLatestDialog());
		assertEquals("", phone0.getText().toString());
		assertEquals("YLMANAGER:0", sent(n + 1));
	}
}
