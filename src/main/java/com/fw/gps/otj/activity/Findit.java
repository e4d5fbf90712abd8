/*
 * Activity for viewing and changing four device settings (DGXC, DGXCSC, SYXC, SYXCSC) and sending
 * each change to the server as a command. On start it requests GetDeviceSetInfo, and the reply
 * fills the four fields that pre-fill the edit dialogs. Confirming a dialog calls
 * SendCommandByAPP. If the reply is a command id, the activity shows a blocking progress dialog,
 * starts a 50 s Timer and polls GetResponse until the device answers or the retries run out. Every
 * web reply comes back through onWebServiceReceive, which tells the requests apart by their
 * request id.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.audio.AudioModel;
import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Findit extends Activity implements WebService.WebServiceListener, View.OnClickListener {

	private Activity mContext;

	private List<AudioModel> mDataArrays = new ArrayList<AudioModel>();
	/**
	 * Request ids passed to WebService so onWebServiceReceive can tell which request a response
	 * belongs to.
	 */
	private final int _GetDeviceSetInfo = 0, _GetResponse = 3, _SendCommand = 5;
	int HANDREC;
	/**
	 * DeviceID is where commands are sent, commandId is the id returned by the last accepted send
	 * and polled by getResponseHandler, and getResponseTimes counts the polls made for that
	 * command.
	 */
	private int DeviceID, selectItem, commandId, getResponseTimes;
	/**
	 * Last values from GetDeviceSetInfo, all 0 until it answers. DGXC and SYXC are spinner
	 * positions (0 = close, 1 = open). DGXCSC and SYXCSC are the numbers shown in the text-entry
	 * dialogs.
	 */
	private int SYXC, SYXCSC, DGXC, DGXCSC;
	ImageButton btn_confirm;
	private int lastVoiceId = -1;
	private Thread getThread = null;
	private int model = 0;
	private int HaveRead = 0;
	/**
	 * Timeout timer for the command being waited on. A new send cancels it and replaces it, and
	 * any final response cancels it.
	 */
	Timer timer;

	RelativeLayout rl_pet_sound_control, rl_pet_sound, rl_pet_light_control, rl_pet_light;
	ImageView iv_pet_sound_control, iv_pet_sound, iv_pet_light_control, iv_pet_light;
	TextView tv_pet_sound_control, tv_pet_sound, tv_pet_light_control, tv_pet_light;
	/**
	 * Non-null only while a command response is awaited. The timeout task reads it to decide
	 * whether to show its message.
	 */
	private ProgressDialog loadingProgressDialog;
	
	String AMIC = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.findit);
		// For login type 0 the device model comes from the shared device list, found by matching
		// the selected device id. A JSONException on one entry is logged and the scan moves on to
		// the next entry.
		if (AppData.GetInstance(this).getLoginType() == 0 ) {

			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				JSONObject obj;
				try {
					obj = Application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == obj.getInt("id")) {
						model = obj.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} else {
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}
		mContext = this;

		findViewById(R.id.btn_left).setOnClickListener(this);
		

		iv_pet_sound_control = (ImageView) findViewById(R.id.iv_pet_sound_control);
		iv_pet_sound_control.setOnClickListener(this);
		iv_pet_sound = (ImageView) findViewById(R.id.iv_pet_sound);
		iv_pet_sound.setOnClickListener(this);

		iv_pet_light_control = (ImageView) findViewById(R.id.iv_pet_light_control);
		iv_pet_light_control.setOnClickListener(this);
		iv_pet_light = (ImageView) findViewById(R.id.iv_pet_light);
		iv_pet_light.setOnClickListener(this);
		
		tv_pet_sound_control=(TextView) findViewById(R.id.tv_pet_sound_control);
		tv_pet_sound_control.setOnClickListener(this);
		tv_pet_sound=(TextView)findViewById(R.id.tv_pet_sound);
		tv_pet_sound.setOnClickListener(this);

		tv_pet_light_control=(TextView) findViewById(R.id.tv_pet_light_control);
		tv_pet_light_control.setOnClickListener(this);
		tv_pet_light=(TextView)findViewById(R.id.tv_pet_light);
		tv_pet_light.setOnClickListener(this);
		
		rl_pet_sound_control=(RelativeLayout)findViewById(R.id.rl_pet_sound_control);
		rl_pet_sound_control.setOnClickListener(this);
		rl_pet_sound=(RelativeLayout)findViewById(R.id.rl_pet_sound);
		rl_pet_sound.setOnClickListener(this);
		
		rl_pet_light_control=(RelativeLayout) findViewById(R.id.rl_pet_light_control);
		rl_pet_light_control.setOnClickListener(this);
		rl_pet_light=(RelativeLayout)findViewById(R.id.rl_pet_light);
		rl_pet_light.setOnClickListener(this);
		btn_confirm = (ImageButton) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(this);

		// loadData reads the device id from AppData rather than DeviceID, so calling it before
		// DeviceID is set below does not matter.
		loadData();
		

		Uri data = getIntent().getData();
		// A link Uri supplies the id in its objId query parameter. Integer.parseInt throws
		// NumberFormatException if that parameter is absent or not numeric.
		if (data != null) {
			String scheme = data.toString();
			DeviceID = Integer.parseInt(data.getQueryParameter("objId"));
		} else {
			DeviceID = getIntent().getIntExtra("DeviceID", -1);
		}
		// -1 is the default from getIntExtra, so having no intent value falls back to the device
		// selected in AppData.
		if (DeviceID == -1) {
			DeviceID = AppData.GetInstance(mContext).getSelectedDevice();
		}
	}

	@Override
	public void onClick(View view) {
		// Each setting has an icon, a label and a row, and all three open the same dialog.
		switch (view.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_confirm:
			Intent i = new Intent();
			i.setClass(Findit.this, SettingRecord.class);
			this.startActivity(i);
			break;
		case R.id.iv_pet_light_control:
		case R.id.rl_pet_light_control:
		case R.id.tv_pet_light_control:
			DGXCSC();
			break;
		case R.id.rl_pet_light:
		case R.id.iv_pet_light:
		case R.id.tv_pet_light:
			DGXC();
			break;

		case R.id.iv_pet_sound_control:
		case R.id.rl_pet_sound_control:
		case R.id.tv_pet_sound_control:
			SYXCSC();
			break;
		case R.id.iv_pet_sound:
		case R.id.rl_pet_sound:
		case R.id.tv_pet_sound:
			SYXC();
			break;
		default:
			break;
		}
	}

	/**
	 * Two-entry spinner dialog. The position sent is the value itself, so choosing close sends "0"
	 * and open sends "1", and the current DGXC value is preselected.
	 */
	private void DGXC() {
		final LinearLayout lr = new LinearLayout(this);
		lr.setOrientation(LinearLayout.VERTICAL);
		String[] state = { getResources().getString(R.string.close),
				getResources().getString(R.string.open) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, state);

		final Spinner sp = new Spinner(this);
		sp.setAdapter(adapter);
		sp.setSelection(DGXC);
		lr.addView(sp);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pet_light)).setView(lr)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int id = sp.getSelectedItemPosition();
								SendCommand("808DGXC", String.valueOf(id));
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * Text-entry dialog pre-filled with DGXCSC. The only check is for empty text; anything else is
	 * sent as typed. AlertDialog dismisses on the positive button, so an empty entry closes the
	 * dialog after the toast.
	 */
	private void DGXCSC() {
		final LinearLayout lr = new LinearLayout(this);
		lr.setOrientation(LinearLayout.VERTICAL);
		final EditText ed = new EditText(this);
		ed.setHint(getResources().getString(R.string.pls_input_second));
		ed.setFocusable(true);
		ed.setText(String.valueOf(DGXCSC));
		ed.setInputType(InputType.TYPE_CLASS_PHONE);
		lr.addView(ed);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pet_light_control)).setView(lr)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String sc = ed.getText().toString();
								if(sc.length()==0||sc==null){
									Toast.makeText(Findit.this,
											R.string.pls_input_second, 3000)
											.show();
									return;
								}
									SendCommand("808DGXCSC", sc);
							
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * Same flow as DGXC, but for the SYXC setting and its own title and command key.
	 */
	private void SYXC() {
		final LinearLayout lr = new LinearLayout(this);
		lr.setOrientation(LinearLayout.VERTICAL);
		String[] state = { getResources().getString(R.string.close),
				getResources().getString(R.string.open) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, state);

		final Spinner sp = new Spinner(this);
		sp.setAdapter(adapter);
		sp.setSelection(SYXC);
		lr.addView(sp);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pet_sound)).setView(lr)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int id = sp.getSelectedItemPosition();
								SendCommand("808SYXC", String.valueOf(id));
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * Same flow as DGXCSC, but for the SYXCSC value and its own title and command key.
	 */
	private void SYXCSC() {
		final LinearLayout lr = new LinearLayout(this);
		lr.setOrientation(LinearLayout.VERTICAL);
		final EditText ed = new EditText(this);
		ed.setHint(getResources().getString(R.string.pls_input_second));
		ed.setFocusable(true);
		ed.setText(String.valueOf(SYXCSC));
		ed.setInputType(InputType.TYPE_CLASS_PHONE);
		lr.addView(ed);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.pet_sound_control)).setView(lr)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String sc = ed.getText().toString();
								if(sc.length()==0||sc==null){
									Toast.makeText(Findit.this,
											R.string.pls_input_second, 3000)
											.show();
									return;
								}
									SendCommand("808SYXCSC", sc);
							
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * 获取设备设置信息
	 */
	private void loadData() {
		// Its reply is handled in onWebServiceReceive under _GetDeviceSetInfo. responseHandler
		// also calls this after a confirmed command, so the dialogs then show the new values.
		WebService dataTask = new WebService(this, _GetDeviceSetInfo,
				(String) getResources().getText(R.string.loading), "GetDeviceSetInfo");
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		dataTask.addWebServiceListener(Findit.this);
		dataTask.SyncGet(p);
	}

	/**
	 * 向设备发送命令
	 */
	private void SendCommand(String CommandByMinute, String Paramter) {
		// CommandType is the same key that GetDeviceSetInfo returns (for example "808DGXC"), so a
		// confirmed command appears in the next settings load. SN and Model are always sent as ""
		// and 0.
		WebService dataTask = new WebService(this, _SendCommand, true,
				"SendCommandByAPP");
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("SN", "");
		p.put("DeviceID", DeviceID);
		p.put("CommandType", CommandByMinute);
		p.put("Model", 0);
		p.put("Paramter", Paramter);
		dataTask.addWebServiceListener(Findit.this);
		dataTask.SyncGet(p);
	}

	@Override
	public void onWebServiceReceive(String webServiceName, int id,
			String response) {
		
		// Settings apply only when state is 0. A key that is missing or empty keeps its earlier
		// value.
		if (id == _GetDeviceSetInfo) {
			try {
				JSONObject jb = new JSONObject(response);
				if (jb.getInt("state") == 0) {
					if (jb.has("808DGXC") && jb.getString("808DGXC").length() > 0)
						DGXC = Integer.parseInt(jb.getString("808DGXC"));
					if (jb.has("808DGXCSC")
							&& jb.getString("808DGXCSC").length() > 0)
						DGXCSC = Integer.parseInt(jb.getString("808DGXCSC"));
					if (jb.has("808SYXC") && jb.getString("808SYXC").length() > 0)
						SYXC = Integer.parseInt(jb.getString("808SYXC"));
					if (jb.has("808SYXCSC")
							&& jb.getString("808SYXCSC").length() > 0)
						SYXCSC = Integer.parseInt(jb
								.getString("808SYXCSC"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == _SendCommand) {
			// Negative codes are outcomes: -1 to -4 show an error, and -5 shows
			// R.string.commandsave without polling. Any other reply is taken as the numeric
			// command id to poll.
			if (response.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (response.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			} else if (response.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000)
						.show();
			} else if (response.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			} else if (response.equals("-5")) {
				lastClickTime = System.currentTimeMillis();
				Toast.makeText(this, R.string.commandsave, 3000).show();
			} else {
				lastClickTime = System.currentTimeMillis();
				loadingDialogHandler.sendEmptyMessage(0);
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				// The task keeps its own Timer in current. It can then cancel itself and clear the
				// field only if no later send has replaced timer meanwhile.
				final Timer current = new Timer();
				timer = current;
				current.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the Timer's own thread, which has no Looper, so the
						// Toast is created on the main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The message appears only if the progress dialog still exists,
								// meaning no final response has arrived. The task does not dismiss
								// the dialog itself.
								if (loadingProgressDialog != null) {
									Toast.makeText(Findit.this,
											R.string.commandsendtimeout, 3000).show();
								}
								current.cancel();
								current.purge();
								if (timer == current) {
									timer = null;
								}
							}
						});
					}

				}, 50 * 1000);
				// Resets the poll count and stores the id, for example reply "1234" gives
				// commandId 1234. It then starts the first GetResponse request at once.
				getResponseTimes = 0;
				commandId = Integer.parseInt(response);
				getResponseHandler.sendEmptyMessage(0);
			}
		} else if (id == _GetResponse) {
			try {
				JSONObject json = new JSONObject(response);
				int state = json.getInt("state");
				if (state == 0) {
					int isResponse = json.getInt("isResponse");
					if (isResponse == 0) {// 发送后的命令没有得到回复
						// Up to 6 retries, 5 s apart, after the first poll: 7 requests and about
						// 30 s of waiting before the timeout message.
						if (getResponseTimes < 6) {
							getResponseTimes++;
							getResponseHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							responseHandler.sendEmptyMessage(0);
						}
					} else {
						responseHandler.sendEmptyMessage(1);
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Only receives the empty messages posted every 5 s by the thread started in onResume; the
	 * base handleMessage does nothing with them.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Set when a command is accepted or stored (-5). FAST_CLICK_DELAY_TIME is 1 * 60 * 1000 =
	 * 60000 ms.
	 */
	private long lastClickTime = 0L;
	private static final int FAST_CLICK_DELAY_TIME = 1 * 60 * 1000; // 1分钟

	/**
	 * Created during field setup on the main thread, so its messages run there. Each message
	 * builds and shows a new non-cancelable spinner dialog.
	 */
	private Handler loadingDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				
				loadingProgressDialog = new ProgressDialog(Findit.this);
				loadingProgressDialog.setMessage(getResources().getString(
						R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	/**
	 * Dismisses the dialog and sets the field to null, which also stops the 50 s timeout message.
	 * A repeated message finds null and does nothing.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * what 1 means the device answered: show success, stop the timer and reload settings. Any
	 * other value means the polls ran out. The dialog is dismissed either way, and the second
	 * dismiss message has no effect.
	 */
	private Handler responseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingDialogDismissHandler.sendEmptyMessage(0);

				if (msg.what == 1) {

					Toast.makeText(Findit.this, R.string.commandsendsuccess,
							3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					loadData();
				} else {
					Toast.makeText(Findit.this, R.string.commandsendtimeout,
							3000).show();
				
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Each message sends one GetResponse request for commandId with the stored time zone. The
	 * reply returns to onWebServiceReceive under _GetResponse, and delayed messages sent from
	 * there trigger the next poll.
	 */
	private Handler getResponseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService dataTask = new WebService(mContext, _GetResponse,
						false, "GetResponse");
				Map<String, Object> p = new HashMap<String, Object>();
				p.put("CommandID", commandId);
				p.put(
						"TimeZones",
						AppData.GetInstance(mContext)
								.getTimeZone());
				dataTask.addWebServiceListener(Findit.this);
				dataTask.SyncGetReturnByThread(p);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {
		// A new thread is started on each resume and interrupted in onPause. If the interrupt
		// arrives outside sleep, the interrupt flag makes the next sleep throw, so the loop still
		// ends.
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						mhandler.sendEmptyMessage(0);
					Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
		getThread.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (getThread != null) {
			getThread.interrupt();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
