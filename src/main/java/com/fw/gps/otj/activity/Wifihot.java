/*
 * Shows and edits a tracked device's Wi-Fi hotspot setting: an on/off flag, a name of up to 10
 * characters, an 8-digit password and a read-only count of connected devices. On create it
 * requests the device's command settings and fills the fields from the "808WIFI" and "wnum"
 * entries. The name dialog, the password dialog and the checkbox all funnel into SendCommand,
 * which posts "flag,name,pwd" as command 808WIFI. A numeric reply is a command id, which
 * getResponseHandler polls every 5 seconds while a spinner shows and a 50-second Timer stands by
 * to close it. Every reply lands in onWebServiceReceive, routed by its request id.
 */
package com.fw.gps.otj.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wifihot extends BActivity implements WebServiceListener {

	/**
	 * Id returned by the send request; each GetResponse poll sends it as CommandID.
	 */
	private int commandId;// 指令id
	/**
	 * Retry polls made for the current command, reset to 0 on each send; polling gives up once it
	 * reaches 6.
	 */
	private int getResponseTimes;// 请求响应次数

	/**
	 * Working name and password checked by the dialogs; both stay null until the settings reply or
	 * an edit fills them.
	 */
	String name;// wifi名称
	String pwd;// wifi密码
	/**
	 * Shown as the connected-device count; set to "0" when the wnum entry is empty.
	 */
	String Wnum;// wifi连接设备数
	/**
	 * While the settings reply is parsed, holds only the current list item's Command→Value pair.
	 */
	private Map<String, String> CommandSetMap = new HashMap<String, String>();
	CheckBox checkBox_wifihot;
	private TextView tv_wifi_name, tv_wifi_pwd, tv_wifi_connet_devc;

	/**
	 * Non-null only while the spinner is showing; the dismiss handler sets it back to null.
	 */
	private ProgressDialog loadingProgressDialog;// 正在发送命令的滚动框

	public Wifihot() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifihot);
		checkBox_wifihot = (CheckBox) findViewById(R.id.checkBox_wifihot);
		tv_wifi_name = (TextView) findViewById(R.id.tv_wifi_name);
		tv_wifi_pwd = (TextView) findViewById(R.id.tv_wifi_pwd);
		tv_wifi_connet_devc = (TextView) findViewById(R.id.tv_wifi_connet_devc);
		// Both fields are still null on a fresh create; intData refills these views once the
		// settings reply arrives.
		tv_wifi_name.setText(name);
		tv_wifi_pwd.setText(pwd);

		// The reply comes back through onWebServiceReceive under _GetCommandSet.
		GetCommandSet();

		// The name dialog is prefilled with the shown name; confirming stores it and sends only if
		// the password is already valid.
		findViewById(R.id.ll_wifi_name).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout lay = new LinearLayout(Wifihot.this);
						lay.setOrientation(LinearLayout.VERTICAL);
						final EditText txt = new EditText(Wifihot.this);
						txt.setFocusable(true);
						lay.addView(txt);
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								Wifihot.this);
						txt.setText(tv_wifi_name.getText().toString());
						alertDialog.setTitle(R.string.wifi_name);
						alertDialog.setView(lay)
								.setNegativeButton(
										Wifihot.this.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(
										Wifihot.this
												.getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Length is checked before trimming, so trailing
												// spaces count; e.g. "MyHotspot12" (11 chars) is
												// rejected with pls_less_10.
												if (txt.getText().toString()
														.length() < 11) {
													name = txt.getText()
															.toString().trim();
													if (pwd != null && pwd.length() == 8) {
														SendCommand();
													} else {
														Toast.makeText(
																Wifihot.this,
																R.string.pls_wifi_name_pwd,
																3000).show();
													}
												} else {
													Toast.makeText(
															Wifihot.this,
															R.string.pls_less_10,
															3000).show();
												}
											}
										});
						alertDialog.create();
						alertDialog.show();
					}
				});

		findViewById(R.id.ll_wifi_pwd).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout lay = new LinearLayout(Wifihot.this);
						lay.setOrientation(LinearLayout.VERTICAL);
						final EditText txt = new EditText(Wifihot.this);
						txt.setFocusable(true);
						lay.addView(txt);
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								Wifihot.this);
						txt.setText(tv_wifi_pwd.getText().toString());
						// Restricts the keyboard to digits; confirm then demands exactly 8
						// characters.
						txt.setInputType(InputType.TYPE_CLASS_NUMBER);
						alertDialog.setTitle(R.string.wifi_pwd);
						alertDialog.setView(lay)
								.setNegativeButton(
										Wifihot.this.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(
										Wifihot.this
												.getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (txt.getText().toString()
														.length() == 8) {
													pwd = txt.getText()
															.toString().trim();
													// An empty name passes this check, but SendCommand
													// then rejects it through its length > 0 test.
													if (name != null && name.length() < 11) {
														SendCommand();
													} else {
														Toast.makeText(
																Wifihot.this,
																R.string.pls_less_10,
																3000).show();
													}
												} else {
													Toast.makeText(
															Wifihot.this,
															R.string.pls_wifi_name_pwd,
															3000).show();
												}
											}
										});
						alertDialog.create();
						alertDialog.show();
					}
				});

		// 设置checkBox监听事件改变
		checkBox_wifihot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs the checkbox has already toggled, so SendCommand sends
				// the new flag.
				if (pwd != null && pwd.length() == 8) {
					if (name != null && name.length() < 11) {
						SendCommand();
					} else {
						Toast.makeText(Wifihot.this, R.string.pls_less_10, 3000)
								.show();
					}
				} else {
					Toast.makeText(Wifihot.this, R.string.pls_wifi_name_pwd,
							3000).show();
				}
			}
		});

		// 历史记录
		findViewById(R.id.btn_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the history of sent settings.
				startActivity(new Intent(Wifihot.this, SettingRecord.class));
			}
		});
		// 返回按钮
		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

	}

	/**
	 * 发送wifi名称和密码
	 */
	private void SendCommand() {
		// Shows the values first, then re-checks both rules, because three different callers reach
		// this method.
		tv_wifi_name.setText(name);
		tv_wifi_pwd.setText(pwd);
		if (pwd != null && pwd.length() == 8) {
			if (name != null && name.length() > 0 && name.length() < 11) {
				String parameter = "";// 参数
				// 参数
				parameter = ((checkBox_wifihot.isChecked() ? "1" : "0") + ","
						+ name + "," + pwd);
				// _SendCommand makes onWebServiceReceive treat the reply as a send result.
				WebService webService = new WebService(Wifihot.this,
						_SendCommand, true, "SendCommandByAPP");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("SN", "");// SN号
				map.put("DeviceID", AppData.GetInstance(Wifihot.this)
						.getSelectedDevice());// 设备id
				// The same command code keys the hotspot entry in the settings reply.
				map.put("CommandType", "808WIFI");// 命令码
				map.put("Model", 0);// 命令通道
				map.put("Paramter", parameter);// 参数
				webService.addWebServiceListener(Wifihot.this);
				webService.SyncGet(map);
			} else {
				Toast.makeText(Wifihot.this, R.string.pls_less_10, 3000).show();
			}
		} else {
			Toast.makeText(Wifihot.this, R.string.pls_wifi_name_pwd, 3000)
					.show();
		}
	}

	/**
	 * 获取设备的指令设置
	 */
	private void GetCommandSet() {

		WebService webService = new WebService(Wifihot.this, _GetCommandSet,
				false, "GetCommandSet");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(Wifihot.this)
				.getSelectedDevice());
		webService.addWebServiceListener(Wifihot.this);
		webService.SyncGet(map);
	}

	/**
	 * Current 50-second safety timer; replaced on each accepted send and cancelled when polling
	 * ends.
	 */
	Timer timer;
	/**
	 * These request ids route each reply in onWebServiceReceive and must stay distinct.
	 */
	private final int _SendCommand = 0;
	private final int _GetResponse = 3;
	private final int _GetCommandSet = 2;

	@Override
	public void onWebServiceReceive(String method, final int id, String result) {
		try {
			if (id == _SendCommand) {
				// Codes -1 to -6 are status results shown as toasts and start no polling; any
				// other reply is taken as a command id.
				if (result.equals("-1")) {// 设备不存在
					Toast.makeText(Wifihot.this, R.string.device_notexist, 3000)
							.show();
				} else if (result.equals("-2")) {// 设备离线
					Toast.makeText(Wifihot.this, R.string.device_offline, 3000)
							.show();
				} else if (result.equals("-3")) {// 发送失败
					Toast.makeText(Wifihot.this, R.string.command_send_failed,
							3000).show();
				} else if (result.equals("-4")) {// 命令无效
					Toast.makeText(Wifihot.this, R.string.command_invalid, 3000)
							.show();
				} else if (result.equals("-5")) {// 指令已保存
					Toast.makeText(Wifihot.this, R.string.commandsave, 3000)
							.show();
				} else if (result.equals("-6")) {// 保存成功
					Toast.makeText(Wifihot.this, R.string.command_save_success,
							3000).show();
				} else {
					// Cancels any earlier timer first, so only the latest send's timer can close
					// the spinner.
					loadingDialogHandler.sendEmptyMessage(0);// 显示命令已发送等待接受返回命令的对话框
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					// The task cancels its own timer through this local, even after the field
					// points at a newer one.
					final Timer current = new Timer();
					timer = current;
					current.schedule(new TimerTask() {
						@Override
						public void run() {
							if (loadingProgressDialog != null) {
								loadingDialogDismissHandler.sendEmptyMessage(0);// 关闭滚动条
							}
							current.cancel();
							current.purge();
						}
					}, 50000);
					getResponseTimes = 0;// 请求响应次数
					commandId = Integer.parseInt(result);// 返回的是成功并返回指令id
					// Fires the first GetResponse poll right away.
					getResponseHandler.sendEmptyMessage(0);
				}
			} else if (id == _GetCommandSet) {
				// The reply is expected as {"Code":1,"List":[{"Command":…,"Value":…},…]}.
				JSONObject object = new JSONObject(result);
				if (object.getInt("Code") == 1) {
					JSONArray array = object.getJSONArray("List");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						// Clearing on every item means the containsKey checks below only see the
						// current item.
						CommandSetMap.clear();// 清除数组里的所有内容，重新添加
						CommandSetMap.put(item.getString("Command"),
								item.getString("Value"));

						if (CommandSetMap.containsKey("808WIFI")) {
							String mPara[];
							if ((CommandSetMap.get("808WIFI")) != null
									&& CommandSetMap.get("808WIFI").length() > 0) {
								// The appended ",1" keeps indexes 1 and 2 present, since
								// String.split drops trailing empty strings; e.g. "1,," becomes
								// "1,,,1", which splits to ["1","","","1"] instead of ["1"].
								String str = CommandSetMap.get("808WIFI")
										+ ",1";
								mPara = str.split(",");
							} else {
								// An empty value falls back to flag off, with name and password
								// left unchanged.
								String str = "0,,,1";
								mPara = str.split(",");
							}

							// Empty fields leave the previously held name or password as it was.
							if (mPara[1] != null && (mPara[1] != "")
									&& (mPara[1].length()) > 0) {
								this.name = mPara[1];// 记录wifi名称
							}
							if (mPara[2] != null && (mPara[2] != "")
									&& (mPara[2].length()) > 0) {
								this.pwd = mPara[2];// 记录wifi密码
							}
							intData();
							// Field 0 holds the on/off flag; only "1" checks the box.
							checkBox_wifihot.setChecked((mPara[0].equals("1")));
						}
						if (CommandSetMap.containsKey("wnum")) {
							if ((CommandSetMap.get("wnum")) != null
									&& CommandSetMap.get("wnum").length() > 0) {
								this.Wnum = CommandSetMap.get("wnum");
							} else {
								this.Wnum = "0";
							}
							intData();
						}
					}
				}

			} else if (id == _GetResponse) {
				// state 0 means the query itself succeeded, and isResponse then tells whether the
				// device has answered.
				JSONObject object = new JSONObject(result);

				int code = object.getInt("state");// 主状态码
				if (code == 0) {
					code = object.getInt("isResponse");
					if (code == 0) {// 设备未返回
						// Trace: polls run with getResponseTimes 0 through 6, so 7 polls about 5
						// seconds apart; the seventh reports failure.
						if (getResponseTimes < 6) {// 响应次数小于6
							getResponseTimes += 1;
							getResponseHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							responseHandler.sendEmptyMessage(0);
						}
					} else {// 设备返回
						responseHandler.sendEmptyMessage(1);
					}
				} else if (code == 2002) {// 无结果
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);// 关闭滚动条
					Toast.makeText(Wifihot.this, R.string.no_result, 3000)
							.show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);// 关闭滚动条
					Toast.makeText(Wifihot.this, R.string.getdataerror, 3000)
							.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// It is sent again in each branch; later messages find the dialog already null and
				// do nothing.
				loadingDialogDismissHandler.sendEmptyMessage(0);
				if (msg.what == 1) {// 设置成功
					Toast.makeText(Wifihot.this, R.string.commandsendsuccess,
							3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
				} else {// 设置失败
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Copies name, password and device count into their views after each parsed settings entry.
	 */
	private void intData() {
		tv_wifi_name.setText(name);
		tv_wifi_pwd.setText(pwd);
		tv_wifi_connet_devc.setText(Wnum);
	}

	// 显示命令已发送
	@SuppressLint("HandlerLeak")
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				loadingProgressDialog = new ProgressDialog(Wifihot.this);
				loadingProgressDialog.setMessage(Wifihot.this.getResources()
						.getString(R.string.commandsendwaitresponse));
				// Non-cancelable, so the spinner stays until a response, failure or the timer
				// closes it.
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 关闭正在发送命令的对话框
	@SuppressLint("HandlerLeak")
	private Handler loadingDialogDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// The null check makes repeated dismiss messages harmless.
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler getResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// 获取设备返回数据
				WebService webService = new WebService(Wifihot.this,
						_GetResponse, false, "GetResponse");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("CommandID", commandId);// 指令id
				map.put("TimeZones", AppData.GetInstance(Wifihot.this)
						.getTimeZone());
				webService.addWebServiceListener(Wifihot.this);
				webService.SyncGetReturnByThread(map);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
