/*
 * A settings screen for a paired Bluetooth LE sensor: four rows send fixed command frames to it,
 * and one row renames it on the server. Each frame starts and ends with 0x7e and carries its
 * command code at index 2; checkSumGet fills in the checksum before the frame is broadcast for
 * BLEService with the address from AppData. Device replies come back as broadcasts to
 * messageReceiver, which matches the same code byte and shows a success or failure toast. The
 * Screend field links the screen-display dialog to the receiver, and AppData stores the new value
 * only after the device confirms it. The receiver is registered at the end of onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the activity.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.BDevice;
import com.fw.gps.otj.R;
import com.fw.gps.otj.service.BLEService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebServiceListener so the rename request in the device-name dialog can report its
 * result through onWebServiceReceive.
 */
public class lanyaSetting3 extends BActivity implements
		WebService.WebServiceListener {

	private String temperature, humidity, voltage, rssi, createTime, version,
			address;
	private String lanya, lanyaset, sensorName, tLowerLimit, sensorKey,
			hUpperLimit, tUpperLimit, hLowerLimit, lanyaVibration,
			lanyaTilt, sensorType, sensorMac;
	/**
	 * Holds the screen-display setting as "00" (off) or "01" (on). The positive button sets it
	 * when a frame is sent, and the receiver reads it later when the 0x0f reply arrives.
	 */
	String Screend;

	int leng;
	int start = 0;

	String pendingText;
	
	int unusedCounterA = 0;
	int unusedCounterB = 0;

	/**
	 * Wires the five rows to their dialogs, then registers messageReceiver. Every command dialog
	 * follows the same pattern: a zero-filled array, fixed header bytes, checksum, then a
	 * broadcast with BLE_ACTION_SEND.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lanyasetting3);

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		// Shows an off/on spinner. Confirming sends a 7-byte frame with code 0x0f whose value byte
		// is 0 or 1.
		findViewById(R.id.rl_Screend).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						LinearLayout layout = new LinearLayout(
								lanyaSetting3.this);
						layout.setOrientation(LinearLayout.VERTICAL);

						String[] screendata = new String[] {
								getResources().getString(R.string.off),
								getResources().getString(R.string.on) };
						ArrayAdapter<String> screendadapter = new ArrayAdapter<String>(
								lanyaSetting3.this, R.layout.spinner_item,
								screendata);
						final Spinner spinner1 = new Spinner(lanyaSetting3.this);
						spinner1.setAdapter(screendadapter);

						layout.addView(spinner1);

						// Falls back to the persisted setting until the first change on this
						// screen, so the spinner opens at the last confirmed state.
						if (Screend == null || 0 == Screend.length()) {
							Screend = AppData.GetInstance(lanyaSetting3.this)
									.getScreendisplay();
						}
						// Any value other than "00" selects "on", including values AppData may
						// hold in another form.
						if (Screend.equals("00")) {
							spinner1.setSelection(0);
						} else {
							spinner1.setSelection(1);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								lanyaSetting3.this);
						builder.setTitle(
								lanyaSetting3.this
										.getString(R.string.lanyaScreendisplay))
								.setView(layout)
								.setNegativeButton(
										getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(
										getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The frame layout is marker, data[1], code, 0x01,
												// value, checksum, marker. In every frame built
												// here, data[1] equals the frame length minus 3 (7
												// gives 4, 9 gives 6, 5 gives 2).
												byte[] data = new byte[7];
												data[0] = 0x7e;
												data[1] = 0x04;
												data[2] = 0x0f;
												data[3] = 0x01;

												// The spinner has only positions 0 and 1, so one of
												// the two cases always sets data[4] and Screend.
												int pos1 = spinner1
														.getSelectedItemPosition();

												switch (pos1) {
												case 0:
													data[4] = 0x00;
													Screend = "00";
													break;
												case 1:
													data[4] = 0x01;
													Screend = "01";
													break;
												}
												data[6] = 0x7e;
												
												// This must run after all payload bytes are set,
												// because the checksum covers data[1] through
												// data[4]. For "on", that is 0x04+0x0f+0x01+0x01,
												// giving 0x15 in data[5].
												checkSumGet(data);

												// Send the command through the BLE service.
												Intent intent = new Intent();
												intent.setAction(BLEService.BLE_ACTION_NAME);
												// BLE_ACTION_SEND asks BLEService to write the frame.
												// The receiver below ignores it, though it listens on
												// the same action name.
												intent.putExtra("Action",
														BLEService.BLE_ACTION_SEND);
												intent.putExtra(
														"Address",
														AppData.GetInstance(
																lanyaSetting3.this)
																.getBluetoothaddress());
												intent.putExtra("Data", data);
												// The result is not known here. It arrives later as
												// a 0x0f reply in messageReceiver.
												sendBroadcast(intent);

											}
										});
						builder.create();
						builder.show();
					}
				});
		// Shows a label and a text field prefilled with the stored sensor name. Confirming sends
		// the new name to the server rather than to the device over Bluetooth.
		findViewById(R.id.rl_devicename).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						LinearLayout layout = new LinearLayout(
								lanyaSetting3.this);
						layout.setOrientation(LinearLayout.VERTICAL);

						LinearLayout layout1 = new LinearLayout(
								lanyaSetting3.this);
						LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1);

						params1.setMargins(0, 5, 0, 0);
						layout.addView(layout1, params1);

						TextView tv1 = new TextView(lanyaSetting3.this);
						tv1.setText(R.string.lanyaEditdevicename);

						final EditText input1 = new EditText(lanyaSetting3.this);
						input1.setText(AppData.GetInstance(lanyaSetting3.this)
								.getsensorName());

						LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1);
						params3.setMargins(20, 0, 0, 0);
						LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1);
						params4.setMargins(0, 0, 0, 0);

						layout1.addView(tv1, params3);
						layout1.addView(input1, params4);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								lanyaSetting3.this);
						builder.setTitle(
								lanyaSetting3.this
										.getString(R.string.lanyaEditdevicename))
								.setView(layout)
								.setNegativeButton(
										getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(
										getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												if (input1.getText().toString() != null) {
													// Rename the sensor on the server.
													WebService ws = new WebService(
															lanyaSetting3.this,
															0, true,
															"EditSensorDevice",
															true);
													// The server call identifies the sensor by both the
													// selected tracker (DeviceID) and the Bluetooth
													// address from AppData.
													HashMap<String, Object> params = new HashMap<String, Object>();
													params.put(
															"DeviceID",
															AppData.GetInstance(
																	lanyaSetting3.this)
																	.getSelectedDevice());
													params.put(
															"SensorMac",
															AppData.GetInstance(
																	lanyaSetting3.this)
																	.getBluetoothaddress());
													params.put("SensorName",
															input1.getText()
																	.toString());
													ws.addWebServiceListener(lanyaSetting3.this);
													// Reports its outcome through onWebServiceReceive;
													// no local copy of the sensor name is updated on
													// this screen.
													ws.SyncGet(params);

												}
											}
										});
						builder.create();
						builder.show();
					}
				});
		// After a confirmation prompt, sends the phone's current time to the device as a 9-byte
		// frame with code 0x03.
		findViewById(R.id.rl_Synctime).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder;
						builder = new AlertDialog.Builder(lanyaSetting3.this);
						builder.setTitle(
								lanyaSetting3.this
										.getString(R.string.lanyaSynctime))
								.setMessage(
										getString(R.string.sure_send_command))
								.setNegativeButton(
										getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(
										getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Date d = new Date();
												// Converts milliseconds since the epoch to whole
												// seconds, narrowed to an int so it fits the four
												// payload bytes.
												int timeSeconds = (int) (d
														.getTime() / 1000);

												byte[] data = new byte[9];
												data[0] = 0x7e;
												data[1] = 0x06;
												data[2] = 0x03;
												// Splits the seconds into four big-endian bytes at
												// data[3..6]. For example, 0x12345678 gives 0x12,
												// 0x34, 0x56, 0x78, because out1 is t/256 and out2
												// is t/65536.
												int out1 = timeSeconds / 256;
												int out2 = out1 / 256;
												data[3] = (byte) (out2 / 256);
												data[4] = (byte) (out2 % 256);
												data[5] = (byte) (out1 % 256);
												data[6] = (byte) (timeSeconds % 256);
												data[8] = 0x7e;
												
												// The checksum sums data[1] through data[6] into
												// data[7], wrapping at 8 bits.
												checkSumGet(data);

												// Send the command through the BLE service.
												Intent intent = new Intent();
												intent.setAction(BLEService.BLE_ACTION_NAME);
												intent.putExtra("Action",
														BLEService.BLE_ACTION_SEND);
												intent.putExtra(
														"Address",
														AppData.GetInstance(
																lanyaSetting3.this)
																.getBluetoothaddress());
												intent.putExtra("Data", data);
												sendBroadcast(intent);
											}
										});
						builder.create();
						builder.show();
					}
				});
		// After confirmation, sends a 5-byte frame with code 0x05 and no payload.
		findViewById(R.id.rl_Clearhistoricaldata).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder;
						builder = new AlertDialog.Builder(lanyaSetting3.this);
						builder.setTitle(
								lanyaSetting3.this
										.getString(R.string.lanyaClearhistoricaldata))
								.setMessage(
										getString(R.string.sure_send_command))
								.setNegativeButton(
										getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(
										getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												byte[] data = new byte[5];
												data[0] = 0x7e;
												data[1] = 0x02;
												data[2] = 0x05;
												data[4] = 0x7e;
												
												// For this frame, data[3] becomes 0x02+0x05, which
												// is 0x07.
												checkSumGet(data);
												
												// Send the command through the BLE service.
												Intent intent = new Intent();
												intent.setAction(BLEService.BLE_ACTION_NAME);
												intent.putExtra("Action",
														BLEService.BLE_ACTION_SEND);
												intent.putExtra(
														"Address",
														AppData.GetInstance(
																lanyaSetting3.this)
																.getBluetoothaddress());
												intent.putExtra("Data", data);
												sendBroadcast(intent);

											}
										});
						builder.create();
						builder.show();
					}
				});
		// After confirmation, sends a 5-byte frame with code 0x0e and no payload; its checksum is
		// 0x02+0x0e, which is 0x10.
		findViewById(R.id.rl_Restart).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						AlertDialog.Builder builder;
						builder = new AlertDialog.Builder(lanyaSetting3.this);
						builder.setTitle(
								lanyaSetting3.this
										.getString(R.string.lanyaRestartdevice))
								.setMessage(
										getString(R.string.sure_send_command))
								.setNegativeButton(
										getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(
										getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												byte[] data = new byte[5];
												data[0] = 0x7e;
												data[1] = 0x02;
												data[2] = 0x0e;
												data[4] = 0x7e;
												
												checkSumGet(data);
												
												// Send the command through the BLE service.
												Intent intent = new Intent();
												intent.setAction(BLEService.BLE_ACTION_NAME);
												intent.putExtra("Action",
														BLEService.BLE_ACTION_SEND);
												intent.putExtra(
														"Address",
														AppData.GetInstance(
																lanyaSetting3.this)
																.getBluetoothaddress());
												intent.putExtra("Data", data);
												sendBroadcast(intent);

											}
										});
						builder.create();
						builder.show();
					}
				});

		// Register the broadcast receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BLEService.BLE_ACTION_NAME);
		// Listens on the same action name used for outgoing frames, so this screen receives its
		// own send broadcasts as well as replies.
		registerReceiver(messageReceiver, filter);

	}
	
	// Adds the payload bytes (after the header) into the checksum byte
	// just before the trailing frame marker.
	public void checkSumGet(byte[] data) {

		// The checksum slot is the byte just before the closing marker. The summing adds into it
		// with +=, so it relies on the array being freshly zero-filled; calling this twice on one
		// frame would add the sum again.
		int check = data.length - 2;

		// Covers every byte between the opening marker and the checksum slot; overflow simply
		// wraps within the byte.
		for (int i = 1; i < data.length - 2; i++) {
			data[check] += data[i];
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so no callbacks reach this activity after it is
		// destroyed.
		unregisterReceiver(messageReceiver);
	}

	/**
	 * Handles replies and disconnect notices from BLEService. It runs on the main thread, which is
	 * why it can show toasts and call finish directly.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BLEService.BLE_ACTION_NAME)) {
				int action = intent.getIntExtra("Action", 0);

				switch (action) {
				// BLE_ACTION_RECEIVE carries a reply frame from a device. Frames from addresses not
				// in BLEDeviceList are dropped.
				case BLEService.BLE_ACTION_RECEIVE:
					String address = intent.getStringExtra("Address");
					BDevice readDev = BLEService.BLEDeviceList.get(address);
					if (readDev != null) {
						byte[] data = intent.getByteArrayExtra("Data");
						// The frame must be longer than 3 bytes and bounded by 0x7E on both ends
						// before data[2] and data[3] are read. Anything else is silently dropped.
						if (data != null && data.length > 3
								&& data[0] == 0x7E
								&& data[data.length - 1] == (byte) 0x7E) {
							// Reply codes match the command codes sent above: 0x03 time, 0x05
							// clear history, 0x0E restart, 0x0f screen display. Codes that are not
							// listed produce no toast.
							byte code = data[2];
							switch (code) {
							case 0x03:
								// For the three commands without a payload, data[3] equal to 0x00
								// means success; any other value shows the failure toast.
								if (data[3] == 0x00) {
									Toast.makeText(
											lanyaSetting3.this,
											lanyaSetting3.this
													.getString(R.string.commandsendsuccess),
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(
											lanyaSetting3.this,
											lanyaSetting3.this
													.getString(R.string.command_send_failed),
											Toast.LENGTH_LONG).show();
								}
								break;
							case 0x05:
								if (data[3] == 0x00) {
									Toast.makeText(
											lanyaSetting3.this,
											lanyaSetting3.this
													.getString(R.string.commandsendsuccess),
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(
											lanyaSetting3.this,
											lanyaSetting3.this
													.getString(R.string.command_send_failed),
											Toast.LENGTH_LONG).show();
								}
								break;
							case 0x0E:
								if (data[3] == 0x00) {
									Toast.makeText(
											lanyaSetting3.this,
											lanyaSetting3.this
													.getString(R.string.commandsendsuccess),
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(
											lanyaSetting3.this,
											lanyaSetting3.this
													.getString(R.string.command_send_failed),
											Toast.LENGTH_LONG).show();
								}
								break;
							case 0x0f:
								// The screen reply carries its status one byte later, so the
								// length is checked again before reading data[4].
								if (data.length > 4 && data[4] == 0x00) {
									// Saves the value chosen in the last dialog only on a
									// confirmed reply, so AppData keeps the previous setting if
									// the device reports failure.
									AppData.GetInstance(lanyaSetting3.this)
											.setScreendisplay(Screend);
									Toast.makeText(
											lanyaSetting3.this,
											lanyaSetting3.this
													.getString(R.string.commandsendsuccess),
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(
											lanyaSetting3.this,
											lanyaSetting3.this
													.getString(R.string.command_send_failed),
											Toast.LENGTH_LONG).show();
								}
								break;
							}
						}
					}
					break;
				// BLE_ACTION_DISCONNECTED reports a disconnect. The screen closes only when the
				// disconnected device is the one selected in AppData.
				case BLEService.BLE_ACTION_DISCONNECTED:
					String disconnectedaddress = intent
							.getStringExtra("Address");
					BDevice disconnectedBleDev = BLEService.BLEDeviceList
							.get(disconnectedaddress);
					if (disconnectedBleDev != null) {
						// Requires both a known device and a match with the selected address, so
						// disconnects of other sensors leave this screen open.
						if (disconnectedaddress.equals(AppData.GetInstance(
								lanyaSetting3.this).getBluetoothaddress())) {
							lanyaSetting3.this.finish();
						}
					}
					break;
				}
			}
		}
	};

	@Override
	public void onWebServiceReceive(String method, int id,
			String returnValue) {
		// A non-zero id is ignored here, so no toast is shown.
		if (id == 0) {
			try {
				// Expects a JSON object with an integer "state", where 1 means success. If the
				// body is missing or not JSON, the stack trace is printed and no toast appears.
				JSONObject result = new JSONObject(returnValue);
				int state = result.getInt("state");
				if (state == 1) {
					Toast.makeText(this, R.string.commandsendsuccess, 3000)
							.show();
				} else {
					Toast.makeText(this, R.string.command_send_failed, 3000)
							.show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
