package com.fw.gps.otj;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fw.gps.model.BDevice;
import com.fw.gps.otj.service.BLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Bluetooth sensor played through Robolectric's Bluetooth shadows: it advertises, offers its
 * GATT services (frames written to TX, replies notified on RX; a lock and an unlock characteristic
 * keyed by its lock code with AES as the protocol has it), and its radio calls back later on the
 * main looper, as a real one does.
 */
public class PlayedSensor {
	static final UUID UART = UUID.fromString("6e40e2e0-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID RX = UUID.fromString("6e40e2e1-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID TX = UUID.fromString("6e40e2e2-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final UUID LOCKS = UUID.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295");
	static final UUID LOCK = UUID.fromString("a3c87506-8ed3-4bdf-8a39-a01bebede295");
	static final UUID UNLOCK = UUID.fromString("a3c87507-8ed3-4bdf-8a39-a01bebede295");
	static final byte[] CHALLENGE = "challenge-16byte".getBytes();

	public final String key;
	public final BluetoothDevice device;
	public final BluetoothGattCharacteristic rx;
	public final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
	public BluetoothGatt gatt;
	/** Lock code (null: no lock service) and lock state (0 locked, 1 unlocked, 2 unlocked for good). */
	public volatile String code;
	public volatile byte state;
	private int read;
	private BluetoothGattCallback app;

	public PlayedSensor(String mac, String lockCode, int lockState) {
		key = mac.replace(":", "").toLowerCase();
		code = lockCode;
		state = (byte) lockState;
		device = ShadowBluetoothDevice.newInstance(mac);
		final BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		rx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		uart.addCharacteristic(rx);
		uart.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE) {
			@Override
			public boolean setValue(byte[] v) {
				frames.add(v.clone());
				return super.setValue(v);
			}
		});
		int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
		final BluetoothGattService locks = new BluetoothGattService(LOCKS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		locks.addCharacteristic(new BluetoothGattCharacteristic(LOCK, rw, rw) {
			@Override
			public byte[] getValue() {
				return new byte[] { state };
			}

			@Override
			public boolean setValue(byte[] v) {
				if (v.length == 17) {
					code = new String(aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(v, 1, 17), code)).trim();
					state = 0;
				} else {
					state = v[0];
				}
				return true;
			}
		});
		locks.addCharacteristic(new BluetoothGattCharacteristic(UNLOCK, rw, rw) {
			@Override
			public byte[] getValue() {
				return CHALLENGE;
			}

			@Override
			public boolean setValue(byte[] v) {
				if (Arrays.equals(v, aes(Cipher.ENCRYPT_MODE, CHALLENGE, code)))
					state = 1;
				return true;
			}
		});
		shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			public void onNewGattConnection(BluetoothGatt g) {
				gatt = g;
				shadowOf(g).addDiscoverableService(uart);
				if (code != null)
					shadowOf(g).addDiscoverableService(locks);
				app = shadowOf(g).getGattCallback();
				shadowOf(g).setGattCallback(new Radio());
			}
		});
	}

	/** AES/ECB of 16 bytes with the code zero-padded to 16 bytes, as the lock service uses it. */
	static byte[] aes(int mode, byte[] data, String code) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(Arrays.copyOf(code.getBytes("utf-8"), 16), "AES"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Starts BLEService as the sensor list does. */
	public static ServiceController<BLEService> service() {
		return Robolectric.buildService(BLEService.class).create().startCommand(0, 1);
	}

	/** Sends an Action broadcast on BLEService's channel, as the screens do. */
	public static void broadcast(int action, String address, String lockCode) {
		Intent i = new Intent(BLEService.BLE_ACTION_NAME);
		i.putExtra("Action", action);
		i.putExtra("Address", address);
		i.putExtra("LockCode", lockCode);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		TestSupport.idle();
	}

	/** Sends one advertisement to the running scan. */
	public void advertise(int rssi, byte[] record) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, rssi, record);
		TestSupport.idle();
	}

	/** Scan, advert and connect (Action 10, 31), as the sensor list and the info screen do. */
	public PlayedSensor connect() {
		broadcast(10, null, null);
		advertise(-60, new byte[] { 2, 1, 6 });
		broadcast(31, key, null);
		return this;
	}

	/** The next frame the app writes to TX with this command code (others are skipped). */
	public byte[] next(int cmd) throws Exception {
		while (true) {
			TestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return frames.size() > read;
				}
			});
			byte[] f = frames.get(read++);
			if (f[2] == cmd)
				return f;
		}
	}

	/** Notifies a reply frame on RX, as the sensor does after a command. */
	public void reply(int cmd, int... payload) {
		byte[] f = frame(cmd, payload);
		rx.setValue(f);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, f);
		TestSupport.idle();
	}

	/** 7E LEN CMD payload CS 7E with LEN = length - 3 and CS the sum of bytes 1 to length - 3. */
	static byte[] frame(int cmd, int... payload) {
		byte[] f = new byte[payload.length + 5];
		f[0] = f[f.length - 1] = 0x7e;
		f[1] = (byte) (payload.length + 2);
		f[2] = (byte) cmd;
		for (int i = 0; i < payload.length; i++)
			f[3 + i] = (byte) payload[i];
		for (int i = 1; i < f.length - 2; i++)
			f[f.length - 2] += f[i];
		return f;
	}

	/** Waits for the settings screen's start-up queries to end (its thread sends 7, 500 ms apart). */
	public static void joinQueries() throws InterruptedException {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement f : e.getValue())
				if (f.getClassName().startsWith("com.fw.gps.otj.activity.lanyaSetting$")) {
					e.getKey().join();
					break;
				}
	}

	/** Lets the settings screen's start-up queries end and drops them from the frames to read. */
	public void settle() throws InterruptedException {
		joinQueries();
		TestSupport.idle();
		read = frames.size();
	}

	/**
	 * The radio: the app's GATT callbacks come later on the main looper, not inside the call, and
	 * only while BLEService still holds this sensor (none reach a later test).
	 */
	private class Radio extends BluetoothGattCallback {
		private final Handler h = new Handler(Looper.getMainLooper());

		private void post(final Runnable r) {
			h.post(new Runnable() {
				public void run() {
					BDevice d = BLEService.BLEDeviceList.get(key);
					if (d != null && d.BLEDevice == device)
						r.run();
				}
			});
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
			post(new Runnable() {
				public void run() {
					app.onConnectionStateChange(g, status, state);
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			post(new Runnable() {
				public void run() {
					app.onServicesDiscovered(g, status);
				}
			});
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] v, final int status) {
			post(new Runnable() {
				public void run() {
					app.onCharacteristicRead(g, c, v, status);
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			post(new Runnable() {
				public void run() {
					app.onCharacteristicWrite(g, c, status);
				}
			});
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] v) {
			post(new Runnable() {
				public void run() {
					app.onCharacteristicChanged(g, c, v);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
			post(new Runnable() {
				public void run() {
					app.onDescriptorWrite(g, d, status);
				}
			});
		}
	}
}
