package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.otj.activity.lanyaSetting;
import com.fw.gps.otj.activity.lanyaSetting1;
import com.fw.gps.otj.activity.lanyaSetting2;
import com.fw.gps.otj.activity.lanyaSetting3;
import com.fw.gps.otj.activity.lanyaSetting4;
import com.fw.gps.otj.service.BLEService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The sensor's settings screens, with BLEService running and the sensor played through the shadows. */
@RunWith(RobolectricTestRunner.class)
public class LanyaSettingTest {
	private ServiceController<BLEService> service;

	@Before
	public void startService() throws Exception {
		setUp();
		service = PlayedSensor.service();
	}

	@After
	public void end() throws Exception {
		PlayedSensor.joinQueries();
		tearDown();
		service.destroy();
	}

	/** The seed's sensor connected, and AppData as a tap on its row in the sensor list leaves it. */
	private PlayedSensor sensor(boolean humidity) {
		data().setSelectedDevice(1);
		data().sethasHumidity(humidity ? 1 : 0);
		data().setsensorName(humidity ? "Cold box" : "Cab");
		data().settUpperLimit(humidity ? "8.0" : "35.0");
		data().settLowerLimit(humidity ? "2.0" : "-10.0");
		data().sethUpperLimit("80.0");
		data().sethLowerLimit("20.0");
		data().setReadInterval("60");
		data().setWrittenInterval("300");
		PlayedSensor s = new PlayedSensor(humidity ? "A4:C1:38:00:00:01" : "A4:C1:38:00:00:02", null, 0);
		data().setBluetoothaddress(s.key);
		return s.connect();
	}

	private static AlertDialog dialog(Activity a, int row) {
		click(a, row);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static <T extends View> List<T> views(View v, Class<T> cls, List<T> into) {
		if (cls.isInstance(v))
			into.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), cls, into);
		return into;
	}

	private static <T extends View> T view(AlertDialog d, Class<T> cls, int index) {
		return views(d.getWindow().getDecorView(), cls, new ArrayList<T>()).get(index);
	}

	/** Types the texts into the dialog's fields in order and confirms. */
	private static void confirm(AlertDialog d, String... texts) {
		for (int i = 0; i < texts.length; i++)
			view(d, EditText.class, i).setText(texts[i]);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String field(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static JSONObject stored(String mac) {
		return server.store.find("sensors", "sensorMac", mac);
	}

	private static void waitStored(final String mac, final String key, final String value) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(stored(mac).optString(key));
			}
		});
	}

	private static void assertSentNo(PlayedSensor s, int cmd) {
		for (byte[] f : s.frames)
			assertNotEquals(cmd, f[2]);
	}

	private static void assertNow(byte[] f) {
		long t = ((f[3] & 0xffL) << 24) | ((f[4] & 0xff) << 16) | ((f[5] & 0xff) << 8) | (f[6] & 0xff);
		assertEquals(System.currentTimeMillis() / 1000, t, 60);
	}

	// ---- lanyaSetting

	@Test
	public void openReadsTheSensorSettings() throws Exception {
		PlayedSensor s = sensor(true);
		lanyaSetting a = start(lanyaSetting.class);
		s.next(0x06);
		s.reply(0x06, 0, 0x19, 0x80, 0x02, 0x00, 0, 0x02, 0x2b, 0x00, 0xc8);
		s.next(0x09);
		s.reply(0x09, 0, 0x00, 0x5a, 0x02, 0x58);
		s.next(0x13);
		s.reply(0x13, 0, 0, 8, 0);
		s.next(0x0f);
		s.reply(0x0f, 0, 0, 0);
		s.next(0x0d);
		s.reply(0x0d, 0, 0, 0, 0x1b);
		s.next(0x12);
		s.reply(0x12, 0, 0, 0x02, 0xc8, 0x00, 0x0a);
		s.next(0x11);
		s.reply(0x11, 0, 0, 1, 0x01, 0xf4);
		assertEquals("55.5/20.0", data().gethUpperLimit() + "/" + data().gethLowerLimit());
		assertEquals("90/600 +8:00 00 500", data().getReadInterval() + "/" + data().getWrittenInterval() + " "
				+ data().getBleTimeZone() + " " + data().getScreendisplay() + " " + data().getLIGHT());
		click(a, R.id.rl_lanyaAlarmsettings);
		Activity alarms = follow(a);
		assertFalse(((CheckBox) alarms.findViewById(R.id.cb_lanyaLightsensoralarm)).isChecked());
		assertTrue(((CheckBox) alarms.findViewById(R.id.cb_lanyaTiltAlarm)).isChecked());
		AlertDialog d = dialog(alarms, R.id.rl_lanyaTemperatureAlarm);
		assertEquals("25.5", view(d, EditText.class, 0).getText().toString());
		assertEquals("2.0", view(d, EditText.class, 1).getText().toString());
		assertEquals(text(R.string.Moderate), view(dialog(alarms, R.id.rl_lanyaVibrationAlarm), Spinner.class, 0).getSelectedItem());
		assertEquals(text(R.string.Normal), view(dialog(alarms, R.id.rl_lanyaTiltAlarm), Spinner.class, 0).getSelectedItem());
	}

	@Test
	public void menuFollowsTheSensorType() {
		data().sethasHumidity(0);
		lanyaSetting a = start(lanyaSetting.class);
		int[] tempOnly = { R.id.rl_lanyaTemperatureAlarm, R.id.rl_Synctime, R.id.rl_devicename, R.id.rl_Clearhistoricaldata };
		int[] withHumidity = { R.id.rl_lanyaAlarmsettings, R.id.rl_lanyaGeneralsettings, R.id.rl_lanyaPasswordsetting };
		for (int id : tempOnly)
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		for (int id : withHumidity)
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		click(a, R.id.rl_lanyaBasicparameterssettings);
		assertEquals(lanyaSetting2.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		data().sethasHumidity(1);
		a = start(lanyaSetting.class);
		for (int id : tempOnly)
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		Class<?>[] opens = { lanyaSetting1.class, lanyaSetting3.class, lanyaSetting4.class };
		for (int i = 0; i < 3; i++) {
			click(a, withHumidity[i]);
			assertEquals(opens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void temperatureAlarmOfATemperatureOnlySensor() throws Exception {
		PlayedSensor s = sensor(false);
		lanyaSetting a = start(lanyaSetting.class);
		confirm(dialog(a, R.id.rl_lanyaTemperatureAlarm), "25.5", "2");
		assertArrayEquals(PlayedSensor.frame(4, 0x19, 0x80, 0x02, 0x00, 0), s.next(4));
		s.reply(4, 0);
		waitForToast(R.string.commandsendsuccess);
		assertEquals("25.5/2.0", stored(s.key).getString("tUpperLimit") + "/" + stored(s.key).getString("tLowerLimit"));
		assertEquals("25.5", data().gettUpperLimit());
	}

	@Test
	public void temperatureAlarmChecksSendNothing() throws Exception {
		PlayedSensor s = sensor(false);
		lanyaSetting a = start(lanyaSetting.class);
		confirm(dialog(a, R.id.rl_lanyaTemperatureAlarm), "", "2");
		assertEquals(text(R.string.lanyaTemperaturealarmrange1), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		confirm(dialog(a, R.id.rl_lanyaTemperatureAlarm), "140", "2");
		assertEquals(text(R.string.lanyaTemperaturealarmrange1), ShadowToast.getTextOfLatestToast());
		confirm(dialog(a, R.id.rl_lanyaTemperatureAlarm), "5", "5");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Lower Limit"));
		confirm(dialog(a, R.id.rl_lanyaTemperatureAlarm), ".", "2");
		assertEquals(text(R.string.lanyaTemperaturealarmrange1), ShadowToast.getTextOfLatestToast());
		PlayedSensor.joinQueries();
		idle();
		assertSentNo(s, 4);
	}

	@Test
	public void syncTimeAndClearHistoryOfATemperatureOnlySensor() throws Exception {
		PlayedSensor s = sensor(false);
		lanyaSetting a = start(lanyaSetting.class);
		confirm(dialog(a, R.id.rl_Synctime));
		assertNow(s.next(3));
		confirm(dialog(a, R.id.rl_Clearhistoricaldata));
		assertEquals("7e0205077e", BLEService.byteToHex(s.next(5)));
	}

	@Test
	public void renameKeepsTheNameOnTheServer() throws Exception {
		PlayedSensor s = sensor(false);
		lanyaSetting a = start(lanyaSetting.class);
		AlertDialog d = dialog(a, R.id.rl_devicename);
		assertEquals("Cab", view(d, EditText.class, 0).getText().toString());
		confirm(d, "Trailer");
		waitForToast(R.string.commandsendsuccess);
		assertEquals("Trailer", stored(s.key).getString("sensorName"));
	}

	// ---- lanyaSetting1

	@Test
	public void alarmSwitchesGoToTheSensorAndAreKept() throws Exception {
		PlayedSensor s = sensor(true);
		data().setIsHum(true);
		lanyaSetting a = start(lanyaSetting.class);
		click(a, R.id.rl_lanyaAlarmsettings);
		Activity alarms = follow(a);
		click(alarms, R.id.cb_lanyaHumidityAlarm);
		click(alarms, R.id.cb_lanyaTemperatureAlarm);
		click(alarms, R.id.cb_lanyaVibrationAlarm);
		s.settle();
		click(alarms, R.id.btn_save);
		assertArrayEquals(PlayedSensor.frame(0x0d, 1, 0, 9), s.next(0x0d));
		s.reply(0x0d, 1, 0);
		assertArrayEquals(PlayedSensor.frame(0x0d, 0), s.next(0x0d));
		s.reply(0x0d, 0, 0, 0, 9);
		assertEquals(text(R.string.commandsendsuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("false true false false true", data().IsHum() + " " + data().IsTemp() + " " + data().IsLight() + " "
				+ data().IsTilt() + " " + data().IsVib());
	}

	@Test
	public void temperatureAndHumidityLimitsGoToTheSensorThenTheServer() throws Exception {
		PlayedSensor s = sensor(true);
		data().setIsTemp(true);
		data().setIsHum(true);
		lanyaSetting a = start(lanyaSetting.class);
		click(a, R.id.rl_lanyaAlarmsettings);
		Activity alarms = follow(a);
		confirm(dialog(alarms, R.id.rl_lanyaTemperatureAlarm), "9.5", "1.5");
		assertArrayEquals(PlayedSensor.frame(4, 0x09, 0x80, 0x01, 0x80, 0), s.next(4));
		s.reply(4, 0);
		waitStored(s.key, "tUpperLimit", "9.5");
		AlertDialog d = dialog(alarms, R.id.rl_lanyaHumidityAlarm);
		assertEquals("80.0", view(d, EditText.class, 0).getText().toString());
		confirm(d, "75.5", "25");
		assertArrayEquals(PlayedSensor.frame(4, 0x02, 0xf3, 0x00, 0xfa, 1), s.next(4));
		s.reply(4, 0);
		waitStored(s.key, "hLowerLimit", "25.0");
		waitForToast(R.string.commandsendsuccess);
		JSONObject o = stored(s.key);
		assertEquals("9.5/1.5 75.5/25.0", o.getString("tUpperLimit") + "/" + o.getString("tLowerLimit") + " "
				+ o.getString("hUpperLimit") + "/" + o.getString("hLowerLimit"));
		assertEquals("9.5/1.5", data().gettUpperLimit() + "/" + data().gettLowerLimit());
	}

	@Test
	public void lateReplyKeepsTheSentTemperatureLimits() throws Exception {
		PlayedSensor s = sensor(true);
		data().setIsTemp(true);
		lanyaSetting1 a = start(lanyaSetting1.class);
		confirm(dialog(a, R.id.rl_lanyaTemperatureAlarm), "9.45", "1.5");
		assertArrayEquals(PlayedSensor.frame(4, 0x09, 0x80, 0x01, 0x80, 0), s.next(4));
		confirm(dialog(a, R.id.rl_lanyaTemperatureAlarm), "150", "1.5");
		s.reply(4, 0);
		waitStored(s.key, "tUpperLimit", "9.5");
		assertEquals("9.5/1.5", data().gettUpperLimit() + "/" + data().gettLowerLimit());
	}

	@Test
	public void humidityAlarmChecksSendNothing() throws Exception {
		PlayedSensor s = sensor(true);
		data().setIsHum(true);
		lanyaSetting1 a = start(lanyaSetting1.class);
		confirm(dialog(a, R.id.rl_lanyaHumidityAlarm), "", "20");
		assertEquals(text(R.string.lanyaHumidityalarmrange), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		confirm(dialog(a, R.id.rl_lanyaHumidityAlarm), "100.5", "20");
		assertEquals(text(R.string.lanyaHumidityalarmrange), ShadowToast.getTextOfLatestToast());
		confirm(dialog(a, R.id.rl_lanyaHumidityAlarm), "30", "40");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Lower Limit"));
		assertSentNo(s, 4);
	}

	@Test
	public void lightTiltAndVibrationLevels() throws Exception {
		PlayedSensor s = sensor(true);
		data().setIsLight(true);
		data().setIsTilt(true);
		data().setIsVib(true);
		data().setLIGHT(40);
		data().setVIB("010A");
		data().setTilt("0001");
		lanyaSetting1 a = start(lanyaSetting1.class);
		AlertDialog d = dialog(a, R.id.lanyaLightsensoralarm);
		view(d, Spinner.class, 0).setSelection(2);
		confirm(d);
		assertArrayEquals(PlayedSensor.frame(0x11, 1, 1, 0x01, 0xf4), s.next(0x11));
		s.reply(0x11, 1, 0);
		assertEquals(500, data().getLIGHT());
		d = dialog(a, R.id.rl_lanyaTiltAlarm);
		view(d, Spinner.class, 0).setSelection(1);
		confirm(d);
		assertArrayEquals(PlayedSensor.frame(0x12, 1, 0x01, 0x0a, 0x00, 0x0a), s.next(0x12));
		s.reply(0x12, 1, 0);
		d = dialog(a, R.id.rl_lanyaVibrationAlarm);
		view(d, Spinner.class, 0).setSelection(2);
		confirm(d);
		assertArrayEquals(PlayedSensor.frame(0x12, 1, 0x02, 0xc8, 0x00, 0x0a), s.next(0x12));
		s.reply(0x12, 1, 0);
		assertEquals(text(R.string.commandsendsuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("02C8 000A", data().getVIB() + " " + data().getTilt());
	}

	// ---- lanyaSetting2

	@Test
	public void collectionAndStorageIntervals() throws Exception {
		PlayedSensor s = sensor(false);
		lanyaSetting2 a = start(lanyaSetting2.class);
		assertEquals(View.GONE, a.findViewById(R.id.rl_Time).getVisibility());
		assertEquals("60 S", field(a, R.id.tv_Collection));
		AlertDialog d = dialog(a, R.id.rl_Collection);
		view(d, SeekBar.class, 0).setProgress(60);
		confirm(d);
		assertEquals("90 S", field(a, R.id.tv_Collection));
		assertArrayEquals(PlayedSensor.frame(8, 0, 0x5a, 0x01, 0x2c, 0x03, 0xe8), s.next(8));
		s.reply(8, 0);
		waitStored(s.key, "readInterval", "90");
		d = dialog(a, R.id.rl_Storage);
		view(d, SeekBar.class, 0).setProgress(570);
		confirm(d);
		assertArrayEquals(PlayedSensor.frame(8, 0, 0x5a, 0x02, 0x58, 0x03, 0xe8), s.next(8));
		s.reply(8, 0);
		waitStored(s.key, "writeInterval", "600");
		assertEquals("90/600", data().getReadInterval() + "/" + data().getWrittenInterval());
	}

	@Test
	public void intervalRefusedBySensorIsRolledBack() throws Exception {
		PlayedSensor s = sensor(false);
		lanyaSetting2 a = start(lanyaSetting2.class);
		AlertDialog d = dialog(a, R.id.rl_Collection);
		view(d, SeekBar.class, 0).setProgress(60);
		confirm(d);
		s.next(8);
		s.reply(8, 1);
		assertEquals(text(R.string.command_send_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("60 S", field(a, R.id.tv_Collection));
		confirm(dialog(a, R.id.rl_Storage));
		assertArrayEquals(PlayedSensor.frame(8, 0, 0x3c, 0x01, 0x2c, 0x03, 0xe8), s.next(8));
		assertEquals("120", stored(s.key).getString("readInterval"));
	}

	@Test
	public void timeZoneIsSetThenReadBack() throws Exception {
		PlayedSensor s = sensor(true);
		data().setBleTimeZone("+8:00");
		lanyaSetting2 a = start(lanyaSetting2.class);
		AlertDialog d = dialog(a, R.id.rl_Time);
		SeekBar bar = view(d, SeekBar.class, 0);
		assertEquals(25, bar.getProgress());
		bar.setProgress(20);
		confirm(d);
		assertEquals("UTC +5:30", field(a, R.id.tv_Time));
		assertArrayEquals(PlayedSensor.frame(0x13, 1, 5, 30), s.next(0x13));
		s.reply(0x13, 1, 0);
		assertArrayEquals(PlayedSensor.frame(0x13, 0), s.next(0x13));
		s.reply(0x13, 0, 0, 5, 30);
		assertEquals("+5:30", data().getBleTimeZone());
	}

	// ---- lanyaSetting3

	@Test
	public void screenOnOff() throws Exception {
		PlayedSensor s = sensor(true);
		data().setScreendisplay("01");
		lanyaSetting3 a = start(lanyaSetting3.class);
		AlertDialog d = dialog(a, R.id.rl_Screend);
		Spinner spinner = view(d, Spinner.class, 0);
		assertEquals(text(R.string.on), spinner.getSelectedItem());
		spinner.setSelection(0);
		confirm(d);
		assertArrayEquals(PlayedSensor.frame(0x0f, 1, 0), s.next(0x0f));
		s.reply(0x0f, 1, 0, 0);
		assertEquals(text(R.string.commandsendsuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("00", data().getScreendisplay());
	}

	@Test
	public void syncTimeClearHistoryAndRestart() throws Exception {
		PlayedSensor s = sensor(true);
		lanyaSetting3 a = start(lanyaSetting3.class);
		confirm(dialog(a, R.id.rl_Synctime));
		assertNow(s.next(3));
		s.reply(3, 0);
		assertEquals(text(R.string.commandsendsuccess), ShadowToast.getTextOfLatestToast());
		confirm(dialog(a, R.id.rl_Clearhistoricaldata));
		assertEquals("7e0205077e", BLEService.byteToHex(s.next(5)));
		s.reply(5, 1);
		assertEquals(text(R.string.command_send_failed), ShadowToast.getTextOfLatestToast());
		confirm(dialog(a, R.id.rl_Restart));
		assertEquals("7e020e107e", BLEService.byteToHex(s.next(0x0e)));
		s.reply(0x0e, 0);
		assertEquals(text(R.string.commandsendsuccess), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameOnTheServerRefusesAnEmptyName() throws Exception {
		PlayedSensor s = sensor(true);
		lanyaSetting3 a = start(lanyaSetting3.class);
		confirm(dialog(a, R.id.rl_devicename), "Freezer");
		waitForToast(R.string.commandsendsuccess);
		assertEquals("Freezer", stored(s.key).getString("sensorName"));
		confirm(dialog(a, R.id.rl_devicename), "");
		waitForToast(R.string.command_send_failed);
		assertEquals("Freezer", stored(s.key).getString("sensorName"));
	}

	// ---- lanyaSetting4

	/** A locked sensor, opened with its code as the info screen does (Action 33). */
	private PlayedSensor locked(String code, int state) throws Exception {
		data().setBluetoothaddress("a4c138000001");
		final PlayedSensor s = new PlayedSensor("A4:C1:38:00:00:01", code, state).connect();
		if (state == 0)
			PlayedSensor.broadcast(33, s.key, code);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BLEService.BLEDeviceList.get(s.key).isConnected;
			}
		});
		return s;
	}

	private static void waitUnlockedWith(final PlayedSensor s, String code) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.state == 1;
			}
		});
		assertEquals(code, s.code);
	}

	@Test
	public void removePassword() throws Exception {
		PlayedSensor s = locked("Acme", 0);
		lanyaSetting4 a = start(lanyaSetting4.class);
		assertEquals(View.GONE, a.findViewById(R.id.rl_EnablePassword).getVisibility());
		confirm(dialog(a, R.id.rl_RemovePassword));
		assertEquals(2, s.state);
		assertEquals(text(R.string.lanyaRemovePasswordSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_EnablePassword).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_ChangePassword).getVisibility());
		assertFalse(data().getneedpassword());
	}

	@Test
	public void changePasswordRelocksTheSensorWithTheNewCode() throws Exception {
		PlayedSensor s = locked("Acme", 0);
		lanyaSetting4 a = start(lanyaSetting4.class);
		confirm(dialog(a, R.id.rl_ChangePassword), "Acme", "Cold42", "Cold42");
		assertEquals(0, s.state);
		waitUnlockedWith(s, "Cold42");
		assertEquals("Cold42", data().getMiCODUS());
	}

	@Test
	public void enablePasswordOnASensorWithoutOne() throws Exception {
		data().setneedpassword(false);
		PlayedSensor s = locked("Acme", 2);
		lanyaSetting4 a = start(lanyaSetting4.class);
		assertEquals(View.GONE, a.findViewById(R.id.rl_RemovePassword).getVisibility());
		confirm(dialog(a, R.id.rl_EnablePassword), "Cold42", "Cold42");
		waitUnlockedWith(s, "Cold42");
		assertTrue(data().getneedpassword());
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_ChangePassword).getVisibility());
	}

	@Test
	public void passwordChecksLeaveTheSensorAlone() throws Exception {
		PlayedSensor s = locked("Acme", 0);
		lanyaSetting4 a = start(lanyaSetting4.class);
		String[][] tries = { { "", "Cold42", "Cold42" }, { "Acme", "12345678901234567", "12345678901234567" },
				{ "Acne", "Cold42", "Cold42" } };
		for (String[] t : tries) {
			ShadowToast.reset();
			confirm(dialog(a, R.id.rl_ChangePassword), t);
			assertEquals(text(R.string.change_password_fail), ShadowToast.getTextOfLatestToast());
		}
		confirm(dialog(a, R.id.rl_ChangePassword), "Acme", "Cold42", "Cold43");
		assertEquals(text(R.string.confirm_password_error), ShadowToast.getTextOfLatestToast());
		assertEquals("Acme 1", s.code + " " + s.state);
		assertEquals("Acme", data().getMiCODUS());
	}
}
