package com.fw.gps.otj;

import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fw.gps.model.BDevice;
import com.fw.gps.otj.activity.Main;
import com.fw.gps.otj.activity.More;
import com.fw.gps.otj.service.BLEService;
import com.fw.gps.util.Noti;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
	private ServiceController<BLEService> service;
	private final List<Intent> heard = new CopyOnWriteArrayList<Intent>();

	@Before
	public void startService() throws Exception {
		setUp();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				heard.add(i);
			}
		}, new IntentFilter(BLEService.BLE_ACTION_NAME), Context.RECEIVER_NOT_EXPORTED);
		service = PlayedSensor.service();
	}

	@After
	public void end() throws Exception {
		service.destroy();
		tearDown();
	}

	private Intent waitHeard(final int action) throws Exception {
		final Intent[] got = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent i : heard)
					if (i.getIntExtra("Action", 0) == action)
						got[0] = i;
				return got[0] != null;
			}
		});
		heard.clear();
		return got[0];
	}

	@Test
	public void scanListsAdvertsAndTellsTheScreens() throws Exception {
		PlayedSensor s = new PlayedSensor("A4:C1:38:00:00:01", null, 0);
		PlayedSensor.broadcast(10, null, null);
		byte[] advert = { 2, 1, 6, 9, (byte) 0xe2, (byte) 0xe2, 0, 0, 0x0b, (byte) 0xc2, 5, 0x33 };
		s.advertise(-61, advert);
		assertEquals("a4c138000001", waitHeard(30).getStringExtra("Address"));
		BDevice d = BLEService.BLEDeviceList.get("a4c138000001");
		assertSame(s.device, d.BLEDevice);
		assertArrayEquals(advert, d.scanRecord);
		assertEquals(-61, d.rssi);
		PlayedSensor.broadcast(20, null, null);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void connectEnablesNotificationsAndDisconnectReportsIt() throws Exception {
		PlayedSensor s = new PlayedSensor("A4:C1:38:00:00:01", null, 0).connect();
		assertEquals("a4c138000001", waitHeard(40).getStringExtra("Address"));
		assertTrue(BLEService.BLEDeviceList.get(s.key).isConnected);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, s.rx.getDescriptor(PlayedSensor.CCC).getValue());
		PlayedSensor.broadcast(50, s.key, null);
		waitHeard(41);
		assertFalse(BLEService.BLEDeviceList.get(s.key).isConnected);
		assertTrue(shadowOf(s.gatt).isClosed());
	}

	@Test
	public void sensorWithoutItsServiceFailsToConnect() throws Exception {
		PlayedSensor s = new PlayedSensor("A4:C1:38:00:00:01", null, 0);
		shadowOf(s.device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			public void onNewGattConnection(BluetoothGatt g) {
				shadowOf(g).addDiscoverableService(new BluetoothGattService(PlayedSensor.LOCKS, 0));
			}
		});
		s.connect();
		assertEquals(s.key, waitHeard(41).getStringExtra("Address"));
	}

	@Test
	public void lockedSensorAsksForTheCodeAndOpensWithIt() throws Exception {
		PlayedSensor s = new PlayedSensor("A4:C1:38:00:00:01", "Acme", 0).connect();
		waitHeard(32);
		PlayedSensor.broadcast(33, s.key, "Wrong");
		waitHeard(32);
		assertEquals(0, s.state);
		PlayedSensor.broadcast(33, s.key, "Acme");
		assertEquals(s.key, waitHeard(40).getStringExtra("Address"));
		assertEquals(1, s.state);
		assertTrue(data().getneedpassword());
	}

	@Test
	public void framesGoToTheSensorAndRepliesComeBack() throws Exception {
		PlayedSensor s = new PlayedSensor("A4:C1:38:00:00:01", null, 0).connect();
		waitHeard(40);
		Intent send = new Intent(BLEService.BLE_ACTION_NAME);
		send.putExtra("Action", 70).putExtra("Address", s.key).putExtra("Data", PlayedSensor.frame(6));
		RuntimeEnvironment.getApplication().sendBroadcast(send);
		assertEquals("7e0206087e", BLEService.byteToHex(s.next(6)));
		s.reply(6, 0, 0x19, 0x80, 2, 0);
		Intent got = waitHeard(60);
		assertEquals(s.key, got.getStringExtra("Address"));
		assertArrayEquals(PlayedSensor.frame(6, 0, 0x19, 0x80, 2, 0), got.getByteArrayExtra("Data"));
	}

	@Test
	public void foregroundNotificationOpensTheHomeOfTheLogin() {
		Notification n = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(Noti.channel_Id, n.getChannelId());
		assertEquals(More.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		data().setLoginType(0);
		service.startCommand(0, 2);
		n = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(Main.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
