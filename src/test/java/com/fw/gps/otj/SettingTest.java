package com.fw.gps.otj;

import static com.fw.gps.otj.CommandSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.otj.activity.Audio;
import com.fw.gps.otj.activity.Setting;
import com.fw.gps.otj.activity.SettingRecord;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private Setting s;
	private ListView lv;

	@Before
	public void setUpServer() throws Exception {
		setUp();
	}

	@After
	public void end() throws Exception {
		tearDown();
	}

	/** Device 1 as the model, reporting the settings (key, value, ...), on its settings screen. */
	private void open(int model, Object... settings) throws Exception {
		JSONObject set = server.store.obj("deviceSettings").getJSONObject("1");
		for (int i = 0; i < settings.length; i += 2)
			set.put((String) settings[i], settings[i + 1]);
		device(1, model, 1);
		s = start(Setting.class);
		lv = rows(s.findViewById(R.id.listView));
	}

	/**
	 * Taps the row and checks its prefilled fields, then fills and confirms each input in turn:
	 * all but the last are refused, keeping the dialog open with the toast when it is not 0.
	 * Returns what the last one sent.
	 */
	private String row(int row, String prefill, int toast, String... inputs) throws Exception {
		int n = commands().length();
		Dialog d = tap(lv, str(row));
		assertEquals(str(row), prefill, state(d));
		for (int i = 0; i < inputs.length; i++) {
			ShadowToast.reset();
			fill(d, inputs[i]);
			confirm(d);
			if (i == inputs.length - 1)
				break;
			if (toast != 0) {
				waitForToast(toast);
				assertTrue(showing(d));
			}
			Dialog now = ShadowDialog.getLatestDialog();
			d = now != d && now.isShowing() ? now : showing(d) ? d : tap(lv, str(row));
		}
		String r = sent(n);
		assertEquals(n + 1, commands().length());
		return r;
	}

	/** Opens the model with the settings, then checks rows given as {row, prefill, "refused/../sent", command, toast}. */
	private void check(int model, Object[] settings, Object... r) throws Exception {
		open(model, settings);
		for (int i = 0; i < r.length; i += 5)
			assertEquals(r[i + 3], row((Integer) r[i], (String) r[i + 1], (Integer) r[i + 4], ((String) r[i + 2]).split("/", -1)));
	}

	private List<String> strs(int... ids) {
		List<String> r = new ArrayList<String>();
		for (int id : ids)
			r.add(str(id));
		return r;
	}

	@Test
	public void menuOfTheModelThenAnAnsweredCommandReloadsTheSettings() throws Exception {
		data().setCommand("1-0-1-0");
		data().setIsXM(true);
		open(150);
		assertEquals(strs(R.string.oiloff, R.string.setfence, R.string.work_pattern, R.string.center_number2,
				R.string.sos_number, R.string.set_overspeed, R.string.low_battery_alarm, R.string.vibration_alarm_switch,
				R.string.led, R.string.languageAndTimeZone, R.string.penetrate, R.string.long_audio), names(lv));
		ImageView icon = (ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv1);
		assertEquals(R.mipmap.ic_stop_engine, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("LEDSET:2", row(R.string.led, "1", 0, "2"));
		waitForToast(R.string.commandsendsuccess);
		rows(lv);
		assertEquals("2", state(tap(lv, str(R.string.led))));
		// offline: the server keeps the command
		server.store.device(1).put("status", 3);
		confirm(tap(lv, str(R.string.setfence)));
		waitForToast(R.string.commandsave);
		click(s, R.id.button_list);
		assertEquals(SettingRecord.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		click(s, R.id.button_back);
		assertTrue(s.isFinishing());
		// signed in by account, the model comes from the device list
		data().setLoginType(0);
		data().setDeviceListArray("{\"arr\":[{\"id\":1,\"model\":152}]}");
		s = start(Setting.class);
		assertTrue(names(rows(s.findViewById(R.id.listView))).contains(str(R.string.off_alarm_switch)));
	}

	@Test
	public void confirmRowsSendTheirCommand() throws Exception {
		data().setCommand("1-1-1-1");
		check(150, none(), R.string.oiloff, "", "", "DY:", 0, R.string.oilon, "", "", "HFY:", 0,
				R.string.setfence, "", "", "SF:", 0, R.string.removefence, "", "", "CF:", 0);
		check(69, none(), R.string.startup, "", "", "DY:", 0, R.string.turnedoff, "", "", "HFY:", 0);
		check(162, none(), R.string.monitor_on, "", "", "YSJLISTENON:", 0, R.string.monitor_off, "", "", "YSJLISTENOFF:", 0);
		check(350, none(), R.string.query_set, "", "", "TS:", 0);
		check(182, none(), R.string.device_reboot, "", "", "RESET:", 0);
		check(160, none(), R.string.remove_alarm, "", "", "KKSCANCEL700:", 0);
		check(183, none(), R.string.instant_positioning, "", "", "CR:", 0, R.string.devicerestart, "", "", "CQ:", 0,
				R.string.shutdown, "", "", "POWEROFF:", 0);
		check(180, none(), R.string.devicesleep, "", "", "OFF:", 0);
		waitForToast(R.string.commandsending);
	}

	@Test
	public void switchRowsShowTheDevicesValueAndSendTheChoice() throws Exception {
		check(150, new Object[] { "vib", "1", "led", "2", "lowbat", "0", "uploadTime", "43200" },
				R.string.vibration_alarm_switch, "1", "0", "BT:0", 0, R.string.led, "2", "0", "LEDSET:0", 0,
				R.string.low_battery_alarm, "0", "1", "LOWBAT:1", 0, R.string.work_pattern, "2", "0", "UPLOAD:30", 0);
		check(152, new Object[] { "remove", "1" }, R.string.off_alarm_switch, "1", "0", "REMOVE:0", 0);
		check(159, new Object[] { "remove", "1", "senalm", "1", "movealm", "1", "uploadTime", "600" },
				R.string.removeAlert, "1", "0", "REMOVE:0", 0, R.string.alarmVibration, "1", "0", "SENALM:0", 0,
				R.string.alarmDisplacement, "1", "0", "MOVEALM:0", 0, R.string.work_pattern, "1", "2", "UPLOAD:3600", 0);
		check(350, new Object[] { "SOSSMS", 1, "LOWBAT", 1 }, R.string.auto_answer_switch, "0", "1", "GSMANT:1", 0,
				R.string.sos_sms_alert_switch, "1", "0", "SOSSMS:0", 0,
				R.string.low_power_sms_alert_switch, "1", "0", "LOWBAT:0", 0);
		check(183, new Object[] { "SHAVE", 1 }, R.string.shock_alarm_SMS_switch, "1", "0", "SHAVE:0", 0);
		check(182, new Object[] { "WKMD", 2, "ZD", "1", "LA", 1, "MC", 3 }, R.string.work_pattern, "2", "1", "WKMD:1", 0,
				R.string.alarmVibration, "1", "0", "ZD:0", 0, R.string.fall_off_alarm, "1", "0", "LA:0", 0,
				R.string.alarm_type, "3", "1", "MC:1", 0);
		check(180, new Object[] { "uploadTime", "2" }, R.string.work_pattern, "2", "1", "WKMD:1", 0);
		assertEquals("1", state(tap(lv, str(R.string.work_pattern))));
		check(162, new Object[] { "YSJSLEEP", 2 }, R.string.work_pattern, "2", "0", "YSJSLEEP:0", 0);
	}

	@Test
	public void numberRowsShowTheDevicesValueAndSendWhatIsTyped() throws Exception {
		data().setMonitorPhone("13900000009");
		data().setIsXM(true);
		check(150, new Object[] { "overspeed", "100.5" }, R.string.center_number2, "13800000100", "139", "CENTER:139", 0,
				R.string.sos_number, "13800000101;13800000102;", "1;2;3", "SOS:1,2,3", 0,
				R.string.set_overspeed, "101", "90", "OVERSED:90", 0,
				R.string.languageAndTimeZone, "0;", "1;/1;8", "LZ:1,8", 0,
				R.string.penetrate, "", "/STATUS#", "TOUCHUAN:STATUS#", 0);
		// device 1 keeps the centre number each model sends
		check(162, none(), R.string.center_number2, "139", "138", "YSJCENTER:138", 0);
		check(159, new Object[] { "bmd", "111,222,333,444,555" }, R.string.center_number, "138", "159", "CENTER:159", 0,
				R.string.whitelist, "111;222;333;444;555", "1;;3;;", "WHITELIST1:1,,3,,", 0,
				R.string.voice_monitoring, "13900000009", "7", "MONITOR:7", 0);
		check(350, none(), R.string.center_number, "159", "350", "CENTER:350", 0,
				R.string.voice_monitoring, "7", "/13900000009", "CALL:13900000009", 0);
		check(182, new Object[] { "UR", "13800000182" }, R.string.set_master_number, "13800000182", "182", "UR:182", 0,
				R.string.voice_monitoring, "13900000009", "8", "JT:8", 0);
		check(183, none(), R.string.centernumber, "350", "183", "CENTER:183", 0,
				R.string.dialing, "8", "9", "CALL:9", 0);
	}

	private Object[] none() {
		return new Object[0];
	}

	@Test
	public void checkedRowsRefuseValuesOutOfRange() throws Exception {
		check(390, none(), R.string.upload_interval, ";;", "9;30;10/300;30;10", "808UPLOAD:30-10-300", R.string.parameter_error,
				R.string.return_to_wake_up, ";;;", "", "808CLOCK:-0", 0);
		check(332, none(), R.string.upload_interval, ";", "5;30/60;30", "LS800:60-30", R.string.parameter_error,
				R.string.return_to_wake_up, ";;;", "08:00;;20:00;", "BSJUPLOAD:08:00,20:00-0", 0);
		check(183, none(), R.string.upload_interval, "", "5/60", "UPLOAD:60", R.string.parameter_error);
		check(162, new Object[] { "YSJPOWER", 103 }, R.string.regular_boot_mode, "1;3", "1;9/1;5", "YSJPOWER:105",
				R.string.regular_boot_mode_error);
		check(160, none(), R.string.power_saving, ";", ";24/06:30;361/06:30;24", "KKSSD700:06:30,24", 0,
				R.string.tracking_mode, ";", "9;600/30;4/30;600", "KKSZZ700:30,600", 0);
	}

	@Test
	public void wakeUpScheduleChecksTheChosenModeThenSends() throws Exception {
		open(140);
		int n = commands().length();
		Dialog d = tap(lv, str(R.string.back_wake_up_set));
		List<CheckBox> mode = views(d.getWindow().getDecorView(), CheckBox.class);
		List<EditText> f = views(d.getWindow().getDecorView(), EditText.class);
		mode.get(0).performClick();
		confirm(d);
		waitForToast(R.string.select_clock_model_PS1);
		mode.get(2).performClick();
		assertFalse(mode.get(0).isChecked());
		f.get(5).setText("1000");
		confirm(d);
		waitForToast(R.string.select_timing_model_PS2);
		mode.get(1).performClick();
		confirm(d);
		waitForToast(R.string.select_week_model_PS1);
		for (TextView t : views(d.getWindow().getDecorView(), TextView.class))
			if (t.getText().toString().matches(str(R.string.Mon) + "|" + str(R.string.Wen)))
				t.performClick();
		confirm(d);
		waitForToast(R.string.select_week_model_PS2);
		pick(f.get(4), "07:15");
		confirm(d);
		assertEquals("BSJUPLOAD:--1,13,0715", sent(n));
		waitForToast(R.string.power_save_PS);
	}

	@Test
	public void localRowsTextTheDeviceOrRecord() throws Exception {
		data().setPhoneNumber("");
		open(182);
		Dialog d = tap(lv, str(R.string.offline_activation));
		confirm(d);
		assertNull(shadowOf(s).getNextStartedActivity());
		d = tap(lv, str(R.string.offline_activation));
		fill(d, "13912345678");
		confirm(d);
		Intent sms = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13912345678", sms.getDataString());
		assertEquals("LMT,0#", sms.getStringExtra("sms_body"));
		assertEquals("13912345678", data().getPhoneNumber());
		waitForToast(R.string.commandsendsuccess);
		tap(lv, str(R.string.long_audio));
		assertEquals(Audio.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}
}
