/*
 * Sends commands to the selected device through "SendCommandByAPP" and reports the server's reply.
 * The main button saves the entered phone number in AppData and sends it with "MONITOR". A
 * language/time-zone dialog sends "LZ" with "language,timeZone". Request types keep the replies
 * apart: 0 is device details (GetDetails), 1 is the immediate result of sending a command, and 2
 * is a poll of "GetResponse". A poll that finds no response yet schedules another through
 * getResponseHandler every 5 seconds. The handlers show and dismiss a loading dialog, cancel
 * `timer` and reload details once the device has answered.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class Monitor extends BActivity implements WebService.WebServiceListener{

	/**
	 * `timer` is cancelled and purged wherever polling ends, but only when it is non-null.
	 */
	Timer timer;boolean call;
	private EditText editText_monitor;
	private String command;
	/**
	 * SIM number from the last GetDetails reply that carried a non-empty simNo.
	 */
	private String phone;
	/**
	 * Sent as CommandID in every GetResponse poll.
	 */
	private int commandId;
	/**
	 * Counts how many follow-up polls have been scheduled for the current command.
	 */
	private int getResponseTimes;
	private EditText input1,input2;
	/**
	 * Non-null only while the loading dialog is showing; the dismiss handler sets it back to null.
	 */
	private Dialog loadingProgressDialog;
	private AlertDialog.Builder builder;
	private LinearLayout inearLayout;
	private Spinner spinner1;
	private Calendar mDate;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monitor);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Monitor.this.finish();
			}
		});
		editText_monitor = (EditText) findViewById(R.id.editText_monitor);
		editText_monitor.setHint(R.string.monitorNumber_null_note);
		editText_monitor.setFocusable(true);
		editText_monitor.setInputType(InputType.TYPE_CLASS_PHONE);
		editText_monitor.setText(AppData.GetInstance(this).getMonitorPhone());
		// 为Btton实例化对象
		View button_monitor = findViewById(R.id.btn_monitor);

		// 为Btton注册监听器
		button_monitor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppData.GetInstance(Monitor.this).setMonitorPhone(
						editText_monitor.getText().toString());
				// The number is saved before this check, so an empty entry is also stored in
				// AppData before the warning appears.
				if (editText_monitor.getText().toString().length() > 0) {
					sendCommand("MONITOR",
							editText_monitor.getText().toString(), 1);
				} else {
					Toast.makeText(Monitor.this,
							R.string.monitorNumber_null,3000).show();
				}
			}
		});
	}
	
	/**
	 * Request type 0. Its reply can only update `phone`.
	 */
	private void loadData() {
		WebService ws = new WebService(this, 0, null,
				"GetDetails");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		map.put("TimeZones", AppData.GetInstance(this)
				.getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(map);
	}

	/**
	 * Builds a new dialog from code on every call. Spinner positions 0 and 1 are the two language
	 * strings.
	 */
	private void languageAndTimeZone() {
		inearLayout = new LinearLayout(this);
		//设置layout方向  默认为android.widget.LinearLayout.HORIZONTAL水平
		inearLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
		
		//spinner
		String[] languages = new String[2];
		languages[0] = getResources().getString(R.string.language_en);
		languages[1] = getResources().getString(R.string.language_cn);
		
		ArrayAdapter<String> language = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_spinner_item,
				languages);
		spinner1 = new Spinner(this);  
		spinner1.setAdapter(language);
		inearLayout.addView(spinner1);
		
		//TimeZone
		input1 = new EditText(this);
		input1.setHint(getResources().getString(R.string.timeZone));
		input1.setFocusable(true);
		input1.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		inearLayout.addView(input1);


		builder = new AlertDialog.Builder(this);
		
		
		builder.setTitle(getResources().getString(R.string.languageAndTimeZone)).setView(
				inearLayout).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int i = spinner1.getSelectedItemPosition();
						int language = 0;
						switch(spinner1.getSelectedItemPosition()){
						case 0:
							language = 0;
							break;
						case 1:
							language = 1;
							break;
						}
						String timeZone = input1.getText().toString();
						// An empty time zone opens a fresh dialog instead of sending. Otherwise
						// the parameter joins language and zone, e.g. "1,8".
						if(timeZone.length() == 0){
							languageAndTimeZone();
						}else{
							sendCommand("LZ", language+","+timeZone, 1);
						}
					}
				});
		builder.create();
		builder.show();
	}
	
	/**
	 * requestType picks the reply branch in onWebServiceReceive. SN is sent empty and Model as 0.
	 */
	private void sendCommand(String command, String parameter, int requestType) {

		this.command = command;
		WebService ws = new WebService(this, requestType, true,
				"SendCommandByAPP");
		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("SN", "");
		map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		map.put("CommandType", command);
		map.put("Model", 0);
		map.put("Paramter", parameter);

		ws.addWebServiceListener(this);
		ws.SyncGet(map);
	}
	
	@Override
	public void onWebServiceReceive(String methodName, int requestType,
			String result) {
		if (requestType == 0) {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					// `phone` changes only when simNo exists and is non-empty.
					if (json.has("simNo")&&json.getString("simNo") != null&&json.getString("simNo").length() > 0)
						phone = json.getString("simNo");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestType == 1) {
			// The raw reply string is compared with the codes -1 to -5. Any other text, success
			// included, shows the "sending" message.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist,3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline,3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed,3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid,3000).show();
			} else if (result.equals("-5")) {
				Toast.makeText(this, R.string.commandsave,3000).show();
			} else {
				Toast.makeText(this, R.string.commandsending,3000).show();
			}
		} else if (requestType == 2) {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					int isResponse = json.getInt("isResponse");
					if (isResponse == 0) {
						// Each reply without a response schedules another poll 5 seconds later
						// while fewer than 6 have been scheduled. Once getResponseTimes reaches 6,
						// the next such reply reports a timeout, about 30 seconds after the first
						// poll.
						if (getResponseTimes < 6) {
							getResponseTimes++;
							getResponseHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							responseHandler.sendEmptyMessage(0);
						}
					} else {
						responseHandler.sendEmptyMessage(1);
					}
				} else {
					// On any non-zero state, polling stops and the loading dialog closes. 2002
					// shows "no result" and other states a generic error.
					if(state==2002){
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
						Toast.makeText(this, R.string.no_result,3000).show();
					}else{
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
						Toast.makeText(this, R.string.getdataerror,3000).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created on the activity's thread, so the dialog is built and shown on the UI thread
	 * whichever thread sends the message.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = createLoadingDialog(Monitor.this,
						getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler loadingDialogDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * what == 1 means the device answered: report success, stop the timer and reload details. Any
	 * other value reports a timeout. The loading dialog is dismissed in both cases.
	 */
	private Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingDialogDismissHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(Monitor.this, R.string.commandsendsuccess,3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadData();
				} else {
					Toast.makeText(Monitor.this, R.string.commandsendtimeout,3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Each message sends one GetResponse poll as request type 2, through SyncGetReturnByThread.
	 * Its reply arrives in onWebServiceReceive and may schedule the next poll.
	 */
	private Handler getResponseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService ws = new WebService(Monitor.this, 2,
						false, "GetResponse");
				HashMap<String, Object> map = new HashMap<String, Object>();

				map.put("CommandID", commandId);
				map.put("TimeZones",
						AppData.GetInstance(Monitor.this)
								.getTimeZone());

				ws.addWebServiceListener(Monitor.this);
				ws.SyncGetReturnByThread(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	public static Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息

		// The dialog cannot be dismissed with the back key. Its content is the inflated
		// dialog_view layout, with -1 (MATCH_PARENT) in both directions.
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(-1,
				-1));// 设置布局
		return loadingDialog;
	}
	
	/** 
	 * 根据手机的分辨率从dp转成为px
	 * @param dpValue
	 */
	public int dip2px(float dpValue) {
	    // Adds 0.5 before truncating, which rounds to the nearest pixel. For example, 15dp at
	    // density 1.5 gives 22.5 + 0.5 = 23px.
	    final float scale = getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}
	/** 
	 * 根据手机的分辨率从px(像素)转成为dp
	 * @param pxValue
	 */
	public int px2dip( float pxValue) {
		// Same rounding in the other direction. For example, 100px at density 1.5 gives 66.67 +
		// 0.5, which truncates to 67dp.
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
