/*
 * Runs the settings screen for one Bluetooth sensor and talks to it only through broadcasts that
 * use BLEService's action name. Outgoing frames go out as SEND broadcasts carrying the Bluetooth
 * address stored in AppData, and replies come back as RECEIVE broadcasts that
 * HandleCommandBroadcast matches by the command byte at index 2. On creation a background thread
 * sends seven query frames, the rows that fit the sensor's humidity flag are shown, and each row
 * opens a sub-screen or a dialog that builds a command frame. Decoded reply values are stored in
 * AppData, and a confirmed temperature-limit write is also posted to the web service, whose answer
 * arrives in onWebServiceReceive. Each frame built here starts and ends with 0x7e, holds its
 * length minus three at index 1 and has a checksum from checkSumGet just before the closing 0x7e.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.MProgressDialog;
import com.fw.gps.model.BDevice;
import com.fw.gps.otj.R;
import com.fw.gps.otj.service.BLEService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the listener for every WebService request it starts, so each web reply
 * returns to onWebServiceReceive tagged with its request id.
 */
public class lanyaSetting extends BActivity implements WebService.WebServiceListener {

	int start=0;
	int pendingCount=0;
	int retryCount=0;
	String text;
	int leng;
	private String lanyaset, sensorKey, sensorMac,sensorName,sensorType,version,temperature,humidity,
			tUpperLimit,tLowerLimit,hUpperLimit,hLowerLimit,createTime, lanyaTilt,lanyaVibration,address,
			rssi,lanya,voltage;

	/**
	 * The activity's own SEND and DISCONNECT requests use the same action name, so this receiver
	 * also sees them; their Action values match no case and are ignored, as is a missing Action,
	 * which defaults to 0.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(BLEService.BLE_ACTION_NAME))
			{
				int nAction = intent.getIntExtra("Action", 0);
				switch (nAction)
				{
				case BLEService.BLE_ACTION_DISCONNECTED:
					HandleBLEDeviceDisconnectActionBroadcast(intent
							.getStringExtra("Address"));
					break;

				case BLEService.BLE_ACTION_RECEIVE:
					HandleCommandBroadcast(intent);
					break;

				}
			}
		}
	};

	private MProgressDialog mProgressDialog = null;
	/**
	 * Scratch frame written by loadData's background thread for each query before it is broadcast.
	 */
	byte[] bytes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.lanyasetting);

		View button_back = findViewById(R.id.button_back);
		button_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Asks BLEService to drop the link to the stored address before closing, so the
				// sensor is not left connected once the screen is gone.
				Intent intent =new Intent();
				intent.setAction(BLEService.BLE_ACTION_NAME);
				intent.putExtra("Action", BLEService.BLE_ACTION_DISCONNECT);
				intent.putExtra("Address", AppData.GetInstance(lanyaSetting.this).getBluetoothaddress());
				lanyaSetting.this.sendBroadcast(intent);
				lanyaSetting.this.finish();
			}
		});

		// Starts the query thread at once; replies are decoded later by the receiver, which
		// refreshes AppData and the limit fields.
		loadData();

		((TextView) findViewById(R.id.textView_Title)).setText(AppData.GetInstance(this).getsensorName());
		// These cached limits prefill the temperature-alarm dialog until a reply to the limits
		// query replaces them.
		tUpperLimit = AppData.GetInstance(this).gettUpperLimit();
		tLowerLimit = AppData.GetInstance(this).gettLowerLimit();

		// A value of 0 marks a temperature-only sensor: it gets the temperature alarm, time sync,
		// rename and clear-history rows, while any other value shows the alarm, general and
		// password sub-screens instead.
		if ( AppData.GetInstance(this).gethasHumidity() == 0) {
			findViewById(R.id.rl_lanyaAlarmsettings).setVisibility(View.GONE);
			findViewById(R.id.rl_lanyaGeneralsettings).setVisibility(View.GONE);
			findViewById(R.id.rl_lanyaPasswordsetting).setVisibility(View.GONE);
			findViewById(R.id.rl_lanyaTemperatureAlarm).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_Synctime).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_devicename).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_Clearhistoricaldata).setVisibility(View.VISIBLE);
			findViewById(R.id.IV_lanyaBasicparameterssettings).setBackgroundResource(R.mipmap.ic_set_parameter);
			findViewById(R.id.v1).setVisibility(View.VISIBLE);
			findViewById(R.id.v2).setVisibility(View.VISIBLE);
			findViewById(R.id.v3).setVisibility(View.GONE);
			findViewById(R.id.v5).setVisibility(View.GONE);
			findViewById(R.id.v6).setVisibility(View.VISIBLE);
			findViewById(R.id.v7).setVisibility(View.GONE);
		} else {
			findViewById(R.id.rl_lanyaAlarmsettings).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_lanyaGeneralsettings).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_lanyaPasswordsetting).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_lanyaTemperatureAlarm).setVisibility(View.GONE);
			findViewById(R.id.rl_Synctime).setVisibility(View.GONE);
			findViewById(R.id.rl_devicename).setVisibility(View.GONE);
			findViewById(R.id.IV_lanyaBasicparameterssettings).setBackgroundResource(R.mipmap.ic_set_parameters);
			findViewById(R.id.rl_Clearhistoricaldata).setVisibility(View.GONE);
			findViewById(R.id.v1).setVisibility(View.GONE);
			findViewById(R.id.v2).setVisibility(View.GONE);
			findViewById(R.id.v3).setVisibility(View.VISIBLE);
			findViewById(R.id.v5).setVisibility(View.VISIBLE);
			findViewById(R.id.v6).setVisibility(View.GONE);
			findViewById(R.id.v7).setVisibility(View.GONE);
		}

		findViewById(R.id.rl_lanyaAlarmsettings).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();

				intent.setClass(lanyaSetting.this, lanyaSetting1.class);

				lanyaSetting.this.startActivity(intent);
			}
		});

		findViewById(R.id.rl_lanyaBasicparameterssettings).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(lanyaSetting.this, lanyaSetting2.class);
				lanyaSetting.this.startActivity(intent);
			}
		});

		findViewById(R.id.rl_lanyaGeneralsettings).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(lanyaSetting.this, lanyaSetting3.class);
				lanyaSetting.this.startActivity(intent);
			}
		});

		findViewById(R.id.rl_lanyaPasswordsetting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(lanyaSetting.this, lanyaSetting4.class);
				lanyaSetting.this.startActivity(intent);
			}
		});

		findViewById(R.id.rl_Synctime).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting.this);
				builder.setTitle(getString(R.string.lanyaSynctime)).setNegativeButton(lanyaSetting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
				).setPositiveButton(lanyaSetting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Current time in whole seconds since the epoch, narrowed to an int.
						int longtime=(int)(new Date().getTime()/1000);
						byte[] bytes = new byte[9];
						bytes[0] = 0x7e;
						bytes[1] = 0x06;
						bytes[2] = 0x03;
						// Splits the seconds big-endian over bytes 3 to 6; for example 65793
						// (0x00010101) becomes 0, 1, 1, 1.
						bytes[3] = (byte) (longtime/256/256/256);
						bytes[4] = (byte) (longtime/256/256%256);
						bytes[5] = (byte) (longtime/256%256);
						bytes[6] = (byte) (longtime%256);
						bytes[8] = 0x7e;
						// Fills bytes[7] with the sum of bytes 1 to 6; bytes[1] is 6, the frame
						// length 9 minus three.
						checkSumGet(bytes);
						Intent intent = new Intent();
						intent.setAction(BLEService.BLE_ACTION_NAME);
						intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
						intent.putExtra("Address", AppData.GetInstance(lanyaSetting.this).getBluetoothaddress());
						intent.putExtra("Data", bytes);
						lanyaSetting.this.sendBroadcast(intent);
					}
				});
				builder.create();
				builder.show();
			}
		});

		findViewById(R.id.rl_Clearhistoricaldata).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting.this);
				builder.setTitle(getString(R.string.lanyaClearhistoricaldata)).setNegativeButton(lanyaSetting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
				).setPositiveButton(lanyaSetting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Five-byte frame with command 0x05 and no payload; bytes[3] stays zero
						// until checkSumGet fills it.
						byte[] bytes = new byte[5];
						bytes[0] = 0x7e;
						bytes[1] = 0x02;
						bytes[2] = 0x05;
						bytes[4] = 0x7e;
						// Here the checksum is 0x02 + 0x05 = 0x07.
						checkSumGet(bytes);
						Intent intent = new Intent();
						intent.setAction(BLEService.BLE_ACTION_NAME);
						intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
						intent.putExtra("Address", AppData.GetInstance(lanyaSetting.this).getBluetoothaddress());
						intent.putExtra("Data", bytes);
						lanyaSetting.this.sendBroadcast(intent);
					}
				});
				builder.create();
				builder.show();
			}
		});

		findViewById(R.id.rl_devicename).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				LinearLayout iLL = new LinearLayout(lanyaSetting.this);
				iLL.setOrientation(LinearLayout.VERTICAL);

				LinearLayout nameLL = new LinearLayout(lanyaSetting.this);
				LinearLayout.LayoutParams nameLLLP = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				nameLLLP.setMargins(0, 5, 0, 0);
				iLL.addView(nameLL, nameLLLP);

				TextView textviewname = new TextView(lanyaSetting.this);
				textviewname.setText(R.string.lanyaEditdevicename);

				final EditText editTextname = new EditText(lanyaSetting.this);
				editTextname.setText(AppData.GetInstance(lanyaSetting.this).getsensorName());

				LinearLayout.LayoutParams name1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				name1.setMargins(20, 0, 0, 0);

				LinearLayout.LayoutParams name2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				name2.setMargins(0, 0, 0, 0);

				nameLL.addView(textviewname, name1);
				nameLL.addView(editTextname, name2);

				AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting.this);
				builder.setTitle(getString(R.string.lanyaEditdevicename)).setView(iLL).setNegativeButton(lanyaSetting.this.getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}
				).setPositiveButton(lanyaSetting.this.getString(R.string.confirm), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if (editTextname.getText().toString() != null) {
							// Request id 5 routes the server's answer to the id 5 branch of
							// onWebServiceReceive.
							final WebService webService6 = new WebService(lanyaSetting.this, 5, true,
									"EditSensorDevice", true);
							HashMap<String, Object> rpc6 = new HashMap<String, Object>();
							rpc6.put("DeviceID", AppData
									.GetInstance(lanyaSetting.this).getSelectedDevice());
							rpc6.put("SensorMac", AppData
									.GetInstance(lanyaSetting.this).getBluetoothaddress());
							rpc6.put("SensorName", editTextname.getText().toString());

							webService6.addWebServiceListener(lanyaSetting.this);
							webService6.SyncGet(rpc6);
						}
					}
				});
				builder.create();
				builder.show();
			}
		});
		
		findViewById(R.id.rl_lanyaTemperatureAlarm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				LinearLayout iLL = new LinearLayout(lanyaSetting.this);
				iLL.setOrientation(LinearLayout.VERTICAL);
	             
				LinearLayout nameLL = new LinearLayout(lanyaSetting.this);
				LinearLayout.LayoutParams nameLLLP = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				nameLLLP.setMargins(0, 5, 0, 0);
				LinearLayout passwordLL = new LinearLayout(lanyaSetting.this);
				LinearLayout.LayoutParams passwordLLLP = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				passwordLLLP.setMargins(0, 5, 0, 0);
				
				iLL.addView(nameLL, nameLLLP);
				iLL.addView(passwordLL, passwordLLLP);

				TextView textviewupperlimit = new TextView(lanyaSetting.this);
				textviewupperlimit.setText(R.string.lanyaTemperatureUpperLimit);
				TextView textviewlowerlimit = new TextView(lanyaSetting.this);
				textviewlowerlimit.setText(R.string.lanyaTemperatureLowerLimit);

				final EditText editTextupperlimit = new EditText(lanyaSetting.this);
				final EditText editTextlowerlimit = new EditText(lanyaSetting.this);
				// Prefilled from the fields, which hold either the AppData values or values
				// decoded from the latest limits reply.
				editTextupperlimit.setText(tUpperLimit);
				editTextlowerlimit.setText(tLowerLimit);

				LinearLayout.LayoutParams name1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				name1.setMargins(20, 0, 0, 0);
				
				LinearLayout.LayoutParams name2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
				name2.setMargins(0, 0, 0, 0);
				
				nameLL.addView(textviewupperlimit, name1);
				nameLL.addView(editTextupperlimit, name2);
				passwordLL.addView(textviewlowerlimit, name1);
				passwordLL.addView(editTextlowerlimit, name2);
				editTextupperlimit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				editTextlowerlimit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

				AlertDialog.Builder builder = new AlertDialog.Builder(lanyaSetting.this);
				builder.setTitle(getString(R.string.lanyaTemperatureAlarm)).setView(iLL).setNegativeButton(lanyaSetting.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
				).setPositiveButton(lanyaSetting.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String tUpperLimit2 = new String();
						String tLowerLimit2 = new String();
						String tUpperLimit1 = new String();
						String tLowerLimit1 = new String();
						tUpperLimit1 = editTextupperlimit.getText().toString();
						tLowerLimit1 = editTextlowerlimit.getText().toString();
						
						// Blank or non-numeric input in either box shows the range message and
						// sends nothing.
						if(tUpperLimit1.length() == 0 || tUpperLimit1 == null || tLowerLimit1.length() == 0 || tLowerLimit1 == null || !isNumber(tUpperLimit1) || !isNumber(tLowerLimit1)) {
							Toast.makeText(lanyaSetting.this, R.string.lanyaTemperaturealarmrange1, 1).show();
						}
						else {
							BigDecimal b1 = new BigDecimal(tUpperLimit1);
							BigDecimal b2 = new BigDecimal(tLowerLimit1);
							// Rounds each limit half-up to one decimal, so an entry of 25.46
							// becomes 25.5 before the checks and the encoding.
							double f1 = b1.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
							double f2 = b2.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
							tUpperLimit2 = String.valueOf(f1);
							tLowerLimit2 = String.valueOf(f2);
							// Both limits must lie strictly between -4.0 and 140; a bound such as
							// exactly 140 or -4.0 is rejected.
							if(Double.valueOf(tLowerLimit2) >= 140 || Double.valueOf(tUpperLimit2) >= 140 || Double.valueOf(tLowerLimit2) <= -4.0 || Double.valueOf(tUpperLimit2) <= -4.0) {
								Toast.makeText(lanyaSetting.this, R.string.lanyaTemperaturealarmrange1, 1).show();
							}
							else {
								// The lower limit must be strictly below the upper one, so equal
								// values are refused too.
								if(Double.valueOf(tLowerLimit2) >= Double.valueOf(tUpperLimit2)) {
									Toast.makeText(lanyaSetting.this, "The \"Lower Limit\" value can't be larger than \"Upper Limit\"!", 1).show();
								}
								else {
									// The fields take the new limits before the frame is sent,
									// because the 0x04 reply handler saves and uploads the field
									// values, not the dialog text.
									tUpperLimit = tUpperLimit2;
									tLowerLimit = tLowerLimit2;
									byte[] bytes = new byte[10];
									bytes[0] = 0x7e;
									bytes[1] = 0x07;
									bytes[2] = 0x04;
									// Limits are sent as value times 256 split into a high and a
									// low byte; 25.5 gives 6528, so bytes 3 and 4 are 25 and 128.
									int t1=(int)(Double.valueOf(tUpperLimit)*256);
									int t2=(int)(Double.valueOf(tLowerLimit)*256);
									bytes[3] = (byte) (t1/256);
									bytes[4] = (byte) (t1%256);
									bytes[5] = (byte) (t2/256);
									bytes[6] = (byte) (t2%256);
									bytes[7] = (byte)0;
									bytes[9] = 0x7e;
									// The checksum lands in bytes[8] and covers bytes 1 to 7,
									// including the zero at bytes[7].
									checkSumGet(bytes);
									Intent intent = new Intent();
									intent.setAction(BLEService.BLE_ACTION_NAME);
									intent.putExtra("Action", BLEService.BLE_ACTION_SEND);
									intent.putExtra("Address", AppData.GetInstance(lanyaSetting.this).getBluetoothaddress());
									intent.putExtra("Data", bytes);
									lanyaSetting.this.sendBroadcast(intent);
								}
							}
						}
					}
				});
				builder.create();
				builder.show();
			}
		});

		// Registered at the end of onCreate and unregistered in onDestroy, so the receiver lives
		// exactly as long as the activity.
		registerReceiver(messageReceiver, new IntentFilter(
				BLEService.BLE_ACTION_NAME));
	}
	
	/**
	 * Posts the confirmed limits to UpdateSensorDeviceLimit for the selected device and sensor
	 * address; the caller passes LimitType 0 for temperature, and request id 1 routes the reply to
	 * the id 1 branch of onWebServiceReceive.
	 */
	private void UpDeviceLimit1(int i, String upperLimit, String lowerLimit) {
		final WebService webService = new WebService(this, 1, true,
				"UpdateSensorDeviceLimit", true);

		HashMap<String, Object> rpc = new HashMap<String, Object>();

		rpc.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		rpc.put("SensorMac", AppData.GetInstance(this).getBluetoothaddress());
		rpc.put("LimitType", i);
		rpc.put("UpperLimit", upperLimit);
		rpc.put("LowerLimit", lowerLimit);
		webService.addWebServiceListener(this);
		webService.SyncGet(rpc);

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the receiver registered in onCreate would keep a reference to the destroyed
		// activity.
		unregisterReceiver(messageReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Handles only the key-down edge of Back and does what the on-screen back button does,
		// returning true so the default Back handling does not run as well.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
		{
			Intent intent =new Intent();
			intent.setAction(BLEService.BLE_ACTION_NAME);
			intent.putExtra("Action", BLEService.BLE_ACTION_DISCONNECT);
			intent.putExtra("Address", AppData.GetInstance(this).getBluetoothaddress());
			sendBroadcast(intent);
			finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Closes the screen only when the disconnected address is a device BLEService knows and is the
	 * one this screen is configuring; disconnects of other sensors are ignored.
	 */
	private void HandleBLEDeviceDisconnectActionBroadcast(String address)
	{
		BDevice _BDevice = BLEService.BLEDeviceList.get(address);
		
		if (_BDevice != null)
		{
			if (address.equals(AppData.GetInstance(this).getBluetoothaddress()))
			{
				finish();
			}
		}
	}

	/**
	 * Clears the field after dismissing, so repeated calls from several reply cases do nothing
	 * after the first.
	 */
	private void stopProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * The id is the number given when the WebService was built: 1 for the limit upload and 5 for
	 * the rename, and each shows a toast chosen by the JSON state, where 1 means success.
	 */
	@Override
	public void onWebServiceReceive(String methodName,
									int id, String webServiceData) {
		if (id == 0) {
			try {
				JSONObject jb = new JSONObject(webServiceData);
				jb.getInt("state");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (id == 1) {

			try {
				JSONObject jb = new JSONObject(webServiceData);
				int state = jb.getInt("state");
				if (state == 1) {
					Toast.makeText(this, R.string.commandsendsuccess, 3000).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 5)
		{
			try {
				JSONObject jb = new JSONObject(webServiceData);
				int state = jb.getInt("state");
				if (state == 1) {

					Toast.makeText(this, R.string.commandsendsuccess, 3000).show();
				} else {
					Toast.makeText(this, R.string.command_send_failed, 3000).show();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ignores data from any address that BLEService's device list does not hold, so only frames
	 * from a known sensor are decoded.
	 */
	private void HandleCommandBroadcast(Intent intent) {
		String address = intent.getStringExtra("Address");
		BDevice _BDevice = BLEService.BLEDeviceList.get(address);
		if (_BDevice == null) {
			return;
		}
		byte[] bytes = intent.getByteArrayExtra("Data");
		// A frame must be at least four bytes and start and end with 0x7e, so bytes[2] and
		// bytes[3] can be read safely below.
		if(bytes != null && bytes.length >= 4 && bytes[0]== 0x7e && bytes[bytes.length-1]==0x7e){

			// Cases are the command codes of the queries and commands sent from this screen,
			// written in decimal: 6, 9, 13, 15, 17, 18 and 19 match loadData's 0x06, 0x09, 0x0d,
			// 0x0f, 0x11, 0x12 and 0x13.
			switch (bytes[2]) {
				case 4:
					// Only a temperature-only sensor has this screen's alarm row; other 0x04 replies are lanyaSetting1's.
					if (AppData.GetInstance(this).gethasHumidity() != 0) break;
					// A zero status byte confirms the limit write; only then are the new limits
					// saved locally and uploaded.
					if (bytes[3] == 0) {
						AppData.GetInstance(this).settUpperLimit(tUpperLimit);
						AppData.GetInstance(this).settLowerLimit(tLowerLimit);
						UpDeviceLimit1(0, tUpperLimit, tLowerLimit);
					} else {
						Toast.makeText(this, getString(R.string.command_send_failed), 1).show();
					}
					break;
				case 6:
					// hexCovers checks that the hex string reaches index 16, so the substrings
					// below cannot throw.
					if (bytes[3] == 0 && hexCovers(bytes, 16)) {
						String value1 = BLEService.byteToHex(bytes).substring(8, 12);
						String value2 = BLEService.byteToHex(bytes).substring(12, 16);

						// Reverses the times-256 encoding of the alarm dialog; hex 1980 is 6528,
						// and 6528 / 256 gives 25.5.
						float valu1 = Integer.parseInt(value1, 16) / 256f;
						float valu2 = Integer.parseInt(value2, 16) / 256f;

						tUpperLimit=Float.toString(valu1);
						AppData.GetInstance(this).settUpperLimit(tUpperLimit);

						tLowerLimit=Float.toString(valu2);
						AppData.GetInstance(this).settLowerLimit(tLowerLimit);

						// Humidity limits are read only for sensors flagged with humidity and only
						// when the hex string reaches index 26.
						if (AppData.GetInstance(this).gethasHumidity() != 0 && hexCovers(bytes, 26)) {

							String value3 = BLEService.byteToHex(bytes).substring(19, 22);
							String value4 = BLEService.byteToHex(bytes).substring(23, 26);

							// Three hex digits in tenths, so 2BC (700) becomes 70.0.
							float valu3 = Integer.parseInt(value3, 16) / 10f;
							float valu4 = Integer.parseInt(value4, 16) / 10f;

							hUpperLimit=Float.toString(valu3);
							AppData.GetInstance(this).sethUpperLimit(hUpperLimit);

							hLowerLimit=Float.toString(valu4);
							AppData.GetInstance(this).sethLowerLimit(hLowerLimit);
						}
					} else {
						// Shows a fixed message when the status byte is non-zero or the reply is
						// too short.
						Toast.makeText(this, "获取温湿度报警阈值失败", 1).show();
					}
					// Runs whether or not decoding succeeded, so any progress dialog is closed
					// once a reply arrives.
					stopProgressDialog();
					break;
				case 9:
					// Each interval is three hex digits, stored as a decimal string; for example
					// 03C is saved as 60.
					if (bytes[3] == 0 && hexCovers(bytes, 16)) {
						String value1 = BLEService.byteToHex(bytes).substring(9, 12);
						String value2 = BLEService.byteToHex(bytes).substring(13, 16);
						int hexvalue1 = Integer.parseInt(value1, 16);
						int hexvalue2 = Integer.parseInt(value2, 16);

						AppData.GetInstance(lanyaSetting.this).setReadInterval(Integer.toString(hexvalue1));
						AppData.GetInstance(lanyaSetting.this).setWrittenInterval(Integer.toString(hexvalue2));
					}
					stopProgressDialog();
					break;
				case 13:
					// This reply keeps its status in bytes[4], so the length check comes first to
					// keep the index in range.
					if (bytes.length > 4 && bytes[4] == 0 && hexCovers(bytes, 14)) {
						int hexvalue = Integer.parseInt(BLEService.byteToHex(bytes).substring(11, 14),16);
						// Reads the value as flags: 16 or more sets humidity, then the 8, 4, 2 and
						// 1 bits set temperature, light, tilt and vibration. For example 0x19 (25)
						// gives humidity, temperature and vibration on, and light and tilt off.
						if(hexvalue>=16){
							AppData.GetInstance(this).setIsHum(true);}
						else {
							AppData.GetInstance(this).setIsHum(false);}
						if(hexvalue%16>=8){
							AppData.GetInstance(this).setIsTemp(true);}
						else {
							AppData.GetInstance(this).setIsTemp(false);}
						if (hexvalue%8>=4){
							AppData.GetInstance(this).setIsLight(true);}
						else {
							AppData.GetInstance(this).setIsLight(false);}
						if (hexvalue%4>=2){
							AppData.GetInstance(this).setIsTilt(true);}
						else {
							AppData.GetInstance(this).setIsTilt(false);}
						if (hexvalue%2>=1){
							AppData.GetInstance(this).setIsVib(true);}
						else {
							AppData.GetInstance(this).setIsVib(false);}
					}
					stopProgressDialog();
					break;
				case 15:
					// Two hex digits "00" store "00", and any other value is saved as "01".
					if (bytes.length > 4 && bytes[4] == 0 && hexCovers(bytes, 12)) {
						if(BLEService.byteToHex(bytes).substring(10, 12).equals("00")){
							AppData.GetInstance(this).setScreendisplay("00");
						}else{
							AppData.GetInstance(this).setScreendisplay("01");
						}
					}
					stopProgressDialog();
					break;
				case 17:
					// Needs both status bytes 3 and 4 to be zero; the light value is three hex
					// digits.
					if (bytes.length > 4 && bytes[4] == 0 && bytes[3] == 0 && hexCovers(bytes, 16)) {
						int lightValue = Integer.parseInt(BLEService.byteToHex(bytes).substring(13, 16), 16);
						AppData.GetInstance(this).setLIGHT(lightValue);
					}
					stopProgressDialog();
					break;
				case 18:
					// Vibration and tilt are each four hex digits, stored in upper case.
					if (bytes.length > 4 && bytes[4] == 0 && bytes[3] == 0 && hexCovers(bytes, 18)) {
						String Value = BLEService.byteToHex(bytes);
						String VIB=Value.substring(10, 14).toUpperCase();
						String Tilt=Value.substring(14, 18).toUpperCase();

						AppData.GetInstance(this).setVIB(VIB);
						AppData.GetInstance(this).setTilt(Tilt);
					}
					stopProgressDialog();
					break;
				case 19:
					if (bytes[3] == 0) {
						if (bytes.length > 6 && bytes[4] == 0) {
							// Builds the zone from signed bytes 5 and 6: 8 and 0 give "+8:00", and
							// -5 and 30 give "-5:30"; a non-negative hour gets an explicit plus
							// sign.
							AppData.GetInstance(this).setBleTimeZone("" + (bytes[5] >= 0 ? "+" + bytes[5] : "" + bytes[5]) + ":" + String.format("%02d", bytes[6]));
						} else {
							// Shows a fixed message when the reply is too short or bytes[4] is
							// non-zero; a non-zero bytes[3] skips both branches silently.
							Toast.makeText(this, "获取时区失败", 1).show();
						}
					}
					stopProgressDialog();
					break;
			}
		}
	}

	/**
	 * Accepts any string that BigDecimal can parse, such as "-3.5" or "1e2"; empty or non-numeric
	 * text returns false.
	 */
	private static boolean isNumber(String s) {
		try {
			new BigDecimal(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Reports whether the hex form of the frame is long enough for a substring that ends at
	 * endIndex.
	 */
	private static boolean hexCovers(byte[] bytes, int endIndex) {
		String hex = BLEService.byteToHex(bytes);
		return hex != null && hex.length() >= endIndex;
	}

	/**
	 * Sends the seven queries from a background thread with a 500 ms pause after each, so the
	 * whole burst takes about 3.5 seconds and does not block the UI thread.
	 */
	private void loadData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < 7; i++) {
					Intent BLEMessage = new Intent();
					switch (i) {
						case 0:
							bytes = new byte[5];
							bytes[0] = 0x7e;
							bytes[1] = 0x02;
							bytes[2] = 0x06;
							// The checksum is fixed rather than computed: 0x02 + 0x06 = 0x08, and
							// for the next query 0x02 + 0x09 = 0x0b.
							bytes[3] = 0x08;
							bytes[4] = 0x7e;
							BLEMessage.setAction(BLEService.BLE_ACTION_NAME);
							BLEMessage.putExtra("Action", BLEService.BLE_ACTION_SEND);
							BLEMessage.putExtra("Address", AppData.GetInstance(lanyaSetting.this).getBluetoothaddress());
							BLEMessage.putExtra("Data", bytes);
							lanyaSetting.this.sendBroadcast(BLEMessage);
							break;
						case 1:
							bytes = new byte[5];
							bytes[0] = 0x7e;
							bytes[1] = 0x02;
							bytes[2] = 0x09;
							bytes[3] = 0x0b;
							bytes[4] = 0x7e;
							BLEMessage.setAction(BLEService.BLE_ACTION_NAME);
							BLEMessage.putExtra("Action", BLEService.BLE_ACTION_SEND);
							BLEMessage.putExtra("Address", AppData.GetInstance(lanyaSetting.this).getBluetoothaddress());
							BLEMessage.putExtra("Data", bytes);
							lanyaSetting.this.sendBroadcast(BLEMessage);
							break;
						case 2:
							bytes = new byte[6];
							bytes[0] = 0x7e;
							bytes[1] = 0x03;
							bytes[2] = 0x13;
							bytes[3] = 0x00;
							bytes[5] = 0x7e;
							// For this frame the checksum becomes 0x03 + 0x13 + 0x00 = 0x16 at
							// bytes[4].
							checkSumGet(bytes);
							BLEMessage.setAction(BLEService.BLE_ACTION_NAME);
							BLEMessage.putExtra("Action", BLEService.BLE_ACTION_SEND);
							BLEMessage.putExtra("Address", AppData.GetInstance(lanyaSetting.this).getBluetoothaddress());
							BLEMessage.putExtra("Data", bytes);
							lanyaSetting.this.sendBroadcast(BLEMessage);
							break;
						case 3:
							bytes = new byte[6];
							bytes[0] = 0x7e;
							bytes[1] = 0x03;
							bytes[2] = 0x0f;
							bytes[3] = 0x00;
							bytes[5] = 0x7e;
							checkSumGet(bytes);
							BLEMessage.setAction(BLEService.BLE_ACTION_NAME);
							BLEMessage.putExtra("Action", BLEService.BLE_ACTION_SEND);
							BLEMessage.putExtra("Address", AppData.GetInstance(lanyaSetting.this).getBluetoothaddress());
							BLEMessage.putExtra("Data", bytes);
							lanyaSetting.this.sendBroadcast(BLEMessage);
							break;
						case 4:
							bytes = new byte[6];
							bytes[0] = 0x7e;
							bytes[1] = 0x03;
							bytes[2] = 0x0d;
							bytes[3] = 0x00;
							bytes[5] = 0x7e;
							checkSumGet(bytes);
							BLEMessage.setAction(BLEService.BLE_ACTION_NAME);
							BLEMessage.putExtra("Action", BLEService.BLE_ACTION_SEND);
							BLEMessage.putExtra("Address", AppData.GetInstance(lanyaSetting.this).getBluetoothaddress());
							BLEMessage.putExtra("Data", bytes);
							lanyaSetting.this.sendBroadcast(BLEMessage);
							break;
						case 5:
							bytes = new byte[6];
							bytes[0] = 0x7e;
							bytes[1] = 0x03;
							bytes[2] = 0x12;
							bytes[3] = 0x00;
							bytes[5] = 0x7e;
							checkSumGet(bytes);
							BLEMessage.setAction(BLEService.BLE_ACTION_NAME);
							BLEMessage.putExtra("Action", BLEService.BLE_ACTION_SEND);
							BLEMessage.putExtra("Address", AppData.GetInstance(lanyaSetting.this).getBluetoothaddress());
							BLEMessage.putExtra("Data", bytes);
							lanyaSetting.this.sendBroadcast(BLEMessage);
							break;
						case 6:
							bytes = new byte[6];
							bytes[0] = 0x7e;
							bytes[1] = 0x03;
							bytes[2] = 0x11;
							bytes[3] = 0x00;
							bytes[5] = 0x7e;
							checkSumGet(bytes);
							BLEMessage.setAction(BLEService.BLE_ACTION_NAME);
							BLEMessage.putExtra("Action", BLEService.BLE_ACTION_SEND);
							BLEMessage.putExtra("Address", AppData.GetInstance(lanyaSetting.this).getBluetoothaddress());
							BLEMessage.putExtra("Data", bytes);
							lanyaSetting.this.sendBroadcast(BLEMessage);
							break;
						default:
							break;
					}
					// The pause spaces the queries so the service gets them one at a time; an
					// interrupt only skips the current wait.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	// Adds bytes 1 .. length-3 onto the checksum byte that sits just before the trailing 0x7e.
	public void checkSumGet(byte[] bytes) {
		// The sum is added onto the existing byte, so the checksum slot must be zero on entry, as
		// it is in every freshly allocated frame here; byte addition wraps modulo 256.
		int checksumIndex = bytes.length - 2;

		for (int i = 1; i < bytes.length - 2; i++) {
			bytes[checksumIndex] += bytes[i];
		}
	}
}
