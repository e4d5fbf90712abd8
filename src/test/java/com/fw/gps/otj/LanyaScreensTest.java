package com.fw.gps.otj;

import static com.fw.gps.otj.LanyaDeviceListTest.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fw.gps.otj.activity.DeviceTracking;
import com.fw.gps.otj.activity.LanyaDeviceInfo;
import com.fw.gps.otj.activity.LanyaDeviceList;
import com.fw.gps.otj.activity.LanyaMain;
import com.fw.gps.otj.activity.LanyaMessage;
import com.fw.gps.otj.activity.LanyaSimCard;
import com.fw.gps.otj.activity.LanyaTimemassage;
import com.fw.gps.otj.activity.More;
import com.fw.gps.otj.activity.lanyaSetting;
import com.fw.gps.otj.service.BLEService;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class LanyaScreensTest {

	static final byte[] CHALLENGE = "0123456789abcdef".getBytes();

	@Before
	public void setUpServer() throws Exception {
		setUp();
		data().setSelectedDevice(1);
		// a selection fires onItemSelected once, from layout, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void end() throws Exception {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		LanyaDeviceListTest.stop();
	}

	/** The sensor's unlock characteristic: a read gives its challenge, a write hands it the answer. */
	static class Unlock extends BluetoothGattCharacteristic {
		byte[] answer;

		Unlock() {
			super(BLEService.UNLOCK_UUID, PROPERTY_READ | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE);
		}

		public byte[] getValue() {
			return CHALLENGE;
		}

		public boolean setValue(byte[] value) {
			answer = value;
			return true;
		}
	}

	/**
	 * Taps row i of the sensor list and opens the given tab of the LanyaMain it leads to; waits
	 * for the tab's first load (today or the last 7 days: no readings).
	 */
	static Activity openSensor(int i, int tab) throws Exception {
		LanyaDeviceList l = list(2);
		advert('0');
		listView(l).performItemClick(row(l, i), i, i);
		idle();
		Intent in = content((LanyaMain) follow(l), tab);
		Activity a = start(cls(in), in);
		waitForToast(R.string.no_result);
		return a;
	}

	static Intent content(LanyaMain main, int tab) {
		main.getTabHost().setCurrentTab(tab);
		return shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
	}

	@SuppressWarnings("unchecked")
	static Class<Activity> cls(Intent in) {
		try {
			return (Class<Activity>) Class.forName(in.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void pickDate(Activity a, int id, int y, int m, int d) {
		click(a, id);
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(y, m - 1, d);
		dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void mainHasInfoAlarmAndPositionTabsAndBackAsksBeforeExit() throws Exception {
		LanyaMain main = start(LanyaMain.class);
		assertTrue(data().isLogin());
		Class<?>[] screens = { LanyaDeviceInfo.class, LanyaMessage.class, DeviceTracking.class };
		for (int i = 0; i < screens.length; i++)
			assertEquals(screens[i].getName(), content(main, i).getComponent().getClassName());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sure_to_exit), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void infoShowsTheSensorsSettingsAndRefreshRereadsThem() throws Exception {
		Activity info = openSensor(0, 0);
		assertEquals("Cold box", text(info, R.id.tv_title));
		assertEquals("MTH100", text(info, R.id.tv_lanyaDeviceModel));
		assertEquals("A4C138000001", text(info, R.id.tv_lanyaMAC));
		assertEquals("60 S", text(info, R.id.tv_lanyaReadInterval));
		assertEquals("300 S", text(info, R.id.tv_lanyaWrittenInterval));
		assertEquals("8.0 ℃", text(info, R.id.tv_lanyaTemperatureUpperLimit));
		assertEquals("20.0 %RH", text(info, R.id.tv_lanyaHumidityLowerLimit));
		data().settUpperLimit("9.5");
		data().setCorF("F");
		click(info, R.id.btn_refresh2);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("49.1 ℉", text(info, R.id.tv_lanyaTemperatureUpperLimit));
		assertEquals("35.6 ℉", text(info, R.id.tv_lanyaTemperatureLowerLimit));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(info, R.id.btn_setting);
		assertEquals(View.VISIBLE, info.findViewById(R.id.rl_More).getVisibility());
		click(info, R.id.rl_More);
		assertEquals(View.GONE, info.findViewById(R.id.rl_More).getVisibility());
	}

	@Test
	public void infoOfTemperatureOnlySensorHidesHumidity() throws Exception {
		Activity info = openSensor(1, 0);
		assertEquals("MTS100", text(info, R.id.tv_lanyaDeviceModel));
		assertEquals(View.GONE, info.findViewById(R.id.rl_lanyaHumidityUpperLimit).getVisibility());
		assertEquals("-10.0 ℃", text(info, R.id.tv_lanyaTemperatureLowerLimit));
	}

	@Test
	public void historyChartShowsReadingsOfTheChosenDays() throws Exception {
		Activity info = openSensor(0, 0);
		pickDate(info, R.id.tv_hisrory_start, 2024, 5, 9);
		pickDate(info, R.id.tv_hisrory_end, 2024, 5, 10);
		assertEquals("2024-05-09", text(info, R.id.tv_hisrory_start));
		click(info, R.id.btn_sech);
		final LineChart chart = (LineChart) info.findViewById(R.id.lineChart);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chart.getData() != null;
			}
		});
		LineData d = chart.getData();
		assertEquals(2, d.getDataSetCount());
		LineDataSet t = (LineDataSet) d.getDataSetByIndex(0), h = (LineDataSet) d.getDataSetByIndex(1);
		assertEquals(5, t.getValues().size());
		assertEquals(4.8f, t.getValues().get(0).getY(), 0.001f);
		assertEquals(66.5f, h.getValues().get(3).getY(), 0.001f);
		assertEquals(YAxis.AxisDependency.RIGHT, h.getAxisDependency());
		pickDate(info, R.id.tv_hisrory_start, 2024, 5, 10);
		click(info, R.id.btn_sech);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((LineDataSet) chart.getData().getDataSetByIndex(0)).getValues().size() == 2;
			}
		});
	}

	@Test
	public void historyRangeIsChecked() throws Exception {
		Activity info = openSensor(0, 0);
		pickDate(info, R.id.tv_hisrory_start, 2024, 5, 11);
		pickDate(info, R.id.tv_hisrory_end, 2024, 5, 10);
		click(info, R.id.btn_sech);
		assertEquals(info.getString(R.string.waring_start_time_is_after_end), ShadowToast.getTextOfLatestToast());
		pickDate(info, R.id.tv_hisrory_start, 2024, 4, 9);
		click(info, R.id.btn_sech);
		assertEquals(info.getString(R.string.Timeislimitedtoonemonth), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectUnlocksTheSensorAndOpensItsSettings() throws Exception {
		Activity info = openSensor(0, 0);
		final BluetoothGattCharacteristic lock = characteristic(BLEService.LOCK_UUID, new byte[] { 0 });
		final Unlock unlock = new Unlock();
		final BluetoothDevice dev = BLEService.BLEDeviceList.get("a4c138000001").BLEDevice;
		shadowOf(dev).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			public void onNewGattConnection(BluetoothGatt gatt) {
				BluetoothGattService uart = new BluetoothGattService(UUID.fromString("6e40e2e0-b5a3-f393-e0a9-e50e24dcca9e"), 0);
				BluetoothGattCharacteristic rx = characteristic(UUID.fromString("6e40e2e1-b5a3-f393-e0a9-e50e24dcca9e"), null);
				rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0x10));
				uart.addCharacteristic(rx);
				uart.addCharacteristic(characteristic(UUID.fromString("6e40e2e2-b5a3-f393-e0a9-e50e24dcca9e"), null));
				BluetoothGattService locks = new BluetoothGattService(BLEService.EDDYSTONE_SERVICE_UUID, 0);
				locks.addCharacteristic(lock);
				locks.addCharacteristic(unlock);
				shadowOf(gatt).addDiscoverableService(uart);
				shadowOf(gatt).addDiscoverableService(locks);
			}
		});
		click(info, R.id.btn_setting);
		click(info, R.id.rl_connectble);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(info.getString(R.string.ble_unlock), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(1)).setText("Acme2");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf("Acme2".getBytes(), 16), "AES"));
		assertArrayEquals(aes.doFinal(CHALLENGE), unlock.answer);
		lock.setValue(new byte[] { 1 });
		waitForToast(R.string.blu_connected);
		assertEquals(lanyaSetting.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Acme2", data().getMiCODUS());
		// the link is gone before the stack reports it (else the shadow's disconnect() reports again)
		BluetoothGatt gatt = shadowOf(dev).getBluetoothGatts().get(0);
		ReflectionHelpers.setField(shadowOf(gatt), "isConnected", false);
		shadowOf(dev).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertTrue(ShadowToast.showedToast(info.getString(R.string.blu_disconnected)));
		assertTrue(info.isFinishing());
	}

	static BluetoothGattCharacteristic characteristic(UUID id, byte[] value) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0x11);
		c.setValue(value);
		return c;
	}

	@Test
	public void infoBackDisconnectsAndCloses() throws Exception {
		Activity info = openSensor(0, 0);
		click(info, R.id.ib_back);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(50, last.getIntExtra("Action", 0));
		assertEquals("a4c138000001", last.getStringExtra("Address"));
		assertTrue(info.isFinishing());
	}

	static View alarm(Activity a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.listView);
		return lv.getAdapter().getView(i, null, lv);
	}

	static void waitForAlarms(final Activity a, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount() == n;
			}
		});
	}

	@Test
	public void alarmsOfACustomPeriodAndOfOneType() throws Exception {
		Activity msg = openSensor(0, 1);
		click(msg, R.id.btn_date);
		AlertDialog period = ShadowAlertDialog.getLatestAlertDialog();
		Spinner days = (Spinner) ((ViewGroup) shadowOf(period).getView()).getChildAt(0);
		days.setSelection(3);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		Activity range = follow(msg);
		assertEquals(LanyaTimemassage.class, range.getClass());
		pickDate(range, R.id.rl_starttime, 2024, 5, 9);
		pickDate(range, R.id.rl_endtime, 2024, 5, 10);
		click(range, R.id.btn_confirm);
		assertTrue(range.isFinishing());
		period.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForAlarms(msg, 3);
		assertEquals(msg.getString(R.string.HHALARMS), text(alarm(msg, 0), R.id.list_item_textView_Name));
		assertEquals("66.5", text(alarm(msg, 0), R.id.list_item_textView_Temperature));
		assertEquals(View.GONE, alarm(msg, 2).findViewById(R.id.ll_Temperature).getVisibility());
		((Spinner) msg.findViewById(R.id.Spinner_alarm)).setSelection(2);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		waitForAlarms(msg, 1);
		assertEquals(msg.getString(R.string.HTALARMS), text(alarm(msg, 0), R.id.list_item_textView_Name));
		assertEquals("2", data().getalarmchosing());
	}

	@Test
	public void customRangeIsChecked() throws Exception {
		Activity range = start(LanyaTimemassage.class);
		pickDate(range, R.id.rl_starttime, 2024, 5, 11);
		pickDate(range, R.id.rl_endtime, 2024, 5, 10);
		click(range, R.id.btn_confirm);
		assertEquals(range.getString(R.string.waring_start_time_is_after_end), ShadowToast.getTextOfLatestToast());
		pickDate(range, R.id.rl_starttime, 2024, 4, 9);
		click(range, R.id.btn_confirm);
		assertEquals(range.getString(R.string.Timeislimitedtoonemonth), ShadowToast.getTextOfLatestToast());
		assertFalse(range.isFinishing());
		click(range, R.id.button_back);
		assertTrue(range.isFinishing());
	}

	static Activity simCard(int status) {
		return start(LanyaSimCard.class, new Intent(RuntimeEnvironment.getApplication(), LanyaSimCard.class).putExtra("status", status)
				.putExtra("iccid", "89860000000000000011").putExtra("activeDate", "2024-05-01")
				.putExtra("expireDate", "2026-12-31 00:00:00").putExtra("useRate", "35%"));
	}

	/** Shows the SIM card's QR code to the scanner that More's SIM card item opens. */
	static void scanSim(More more, String iccid) throws Exception {
		showToCamera(iccid);
		scan(more, MoreTest.item(more.getWindow().getDecorView(), more.getString(R.string.l2_sim)));
	}

	static void assertTopUpPage(Activity a) throws Exception {
		waitForStarted(a);
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(server.getUrl().replaceAll("/[^/]*$", "") + "/files/topup.html", page.getDataString());
	}

	@Test
	public void simCardScannedInMoreShowsItsDataOrTheTopUpPage() throws Exception {
		More more = MoreTest.moreOfCar01();
		scanSim(more, "89860000000000000011");
		waitForStarted(more);
		Activity sim = follow(more);
		assertEquals("89860000000000000011", text(sim, R.id.tv_ICCID));
		assertEquals("65.0 %", text(sim, R.id.tV_rr));
		assertEquals(sim.getString(R.string.sim1), text(sim, R.id.tv_Status));
		click(sim, R.id.btn_recharge);
		assertTopUpPage(sim);
		assertEquals(View.GONE, simCard(4).findViewById(R.id.btn_recharge).getVisibility());
		scanSim(more, "89860000000000000099");
		assertTopUpPage(more);
		scanSim(more, "89860000000000000000");
		waitForToast(R.string.getdataerror1);
	}
}
