/*
 * Shows one device's voice messages: a paged history, polled every 5 s for newer messages while
 * the screen is visible. A long press deletes a message, and a button sends a RECORD command and
 * then waits for the device's answer. Every server call goes through WebService with a request id,
 * and replies come back to onWebServiceReceive, which picks the branch by that id. mDataArrays
 * feeds the adapter, and lastVoiceId marks the newest message seen, which is where polling
 * continues from. The command flow shares commandId, getResponseTimes, timer and
 * loadingProgressDialog between the reply handler, a timer thread and several main-thread
 * Handlers.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.fw.audio.AudioAdapter;
import com.fw.audio.AudioModel;
import com.fw.audio.MListView;
import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends BActivity implements WebService.WebServiceListener, View.OnClickListener {

	private Activity mContext;
	Button btn_command;

	/**
	 * Comes from the "DeviceID" intent extra, or from the selected device stored in AppData when
	 * the extra is missing.
	 */
	private int DeviceID;
	private List<AudioModel> mDataArrays = new ArrayList<AudioModel>();
	private AudioAdapter mAdapter;
	private MListView mListView;

	private int icon;

	/**
	 * While -1, GetVoiceNew does nothing. It is set from the first history item parsed, from each
	 * new message, or to 0 when the history is empty, so polling can start.
	 */
	private int lastVoiceId = -1;

	private Thread getThread = null;

	/**
	 * Starts at page 1; each pull-to-refresh asks for the next, older page.
	 */
	private int pageIndex = 1;

	/**
	 * True while an older page is being loaded. The reply then ends the refresh instead of
	 * scrolling to the bottom.
	 */
	private boolean downRefresh = false;

	/**
	 * Index into mDataArrays of the row long-pressed for deletion. The list position is shifted
	 * down by one to get it, and it is reset to -1 once the delete reply arrives.
	 */
	private int selectItem;

	/**
	 * Request ids used to route replies. getDetails also uses id 0 but has its own listener, so it
	 * does not reach this class's handler.
	 */
	private final int _GetVoiceList = 0;
	private final int _GetVoiceNew = 2;
	private final int _SendCommand = 5;
	private final int _GetResponse = 4;
	private final int _DelVoice = 6;
	private final int _SendCommand2 = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);

		mContext = this;

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_command).setOnClickListener(this);
		DeviceID = getIntent().getIntExtra("DeviceID", -1);
		if (DeviceID == -1) {
			DeviceID = AppData.GetInstance(mContext).getSelectedDevice();
		}

		GetVoiceList();

		icon = AppData.GetInstance(this).getSelectedDeviceIcon();
		mListView = (MListView) findViewById(R.id.listview);
		mAdapter = new AudioAdapter(this, icon, mDataArrays);

		mListView.setAdapter(mAdapter);
		// Scrolls to the last row, where the newest message sits.
		mListView.setSelection(mListView.getCount() - 1);
		mListView.setOnRefreshListener(new MListView.OnRefreshListener() {

			@Override
			public void toRefresh() {
				pageIndex++;
				GetVoiceList();
				downRefresh = true;
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) {
				selectItem = position - 1;

				android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(Audio.this).setMessage(R.string.sure_to_delete).setOnCancelListener(

				new android.content.DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				AlertDialog alertDialog = dlg.create();
				alertDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						WebService ws = new WebService(Audio.this, _DelVoice, true, "DelDeviceVoice");
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("VoiceID", mDataArrays.get(selectItem).getId());
						ws.addWebServiceListener(Audio.this);
						ws.SyncGet(item);
						dialog.dismiss();
					}
				});
				alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		getDetails();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_command:
			android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(Audio.this).setMessage(R.string.record_note).setOnCancelListener(

			new android.content.DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			AlertDialog alertDialog = dlg.create();
			alertDialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Sends RECORD with an empty parameter; the reply is handled under
					// _SendCommand.
					SendCommand("RECORD", "");
					dialog.dismiss();
				}
			});
			alertDialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for page pageIndex with 30 messages per page.
	 */
	private void GetVoiceList() {
		// GetVoiceList
		WebService ws = new WebService(this, _GetVoiceList, null, "GetVoiceList");
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("DeviceID", DeviceID);
		item.put("PageNo", pageIndex);
		item.put("PageCount", 30);
		ws.addWebServiceListener(this);
		ws.SyncGet(item);
	}

	/**
	 * Asks for messages after lastVoiceId, and skips the request until history loading has set
	 * that id.
	 */
	private void GetVoiceNew() {
		if (lastVoiceId == -1) {
			return;
		}
		WebService ws = new WebService(this, _GetVoiceNew, false, "GetVoiceNew");
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("DeviceID", DeviceID);
		item.put("VoiceId", lastVoiceId);
		ws.addWebServiceListener(this);
		ws.SyncGet(item);
	}

	/**
	 * Sends the command with an empty SN and Model 0. The reply text is either a negative error
	 * code or the new command's id.
	 */
	private void SendCommand(String cmd, String param) {
		WebService ws = new WebService(this, _SendCommand, true, "SendCommandByAPP");
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("SN", "");
		item.put("DeviceID", DeviceID);
		item.put("CommandType", cmd);
		item.put("Model", 0);
		item.put("Paramter", param);
		ws.addWebServiceListener(this);
		ws.SyncGet(item);
	}

	private ProgressDialog loadingProgressDialog;

	@Override
	public void onWebServiceReceive(String method, int id, String requestEntity) {
		JSONObject args = null;
		try {
			// Each item is inserted at the front of the list. For example, a reply [A, B] on top
			// of an existing [C] gives [B, A, C].
			if (id == _GetVoiceList) {
				args = new JSONObject(requestEntity);
				int result = args.getInt("state");
				if (result == 0) {
					JSONArray arr = args.getJSONArray("arr");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject object = arr.getJSONObject(i);

						AudioModel model = new AudioModel();

						model.setId(object.getString("VoiceId"));
						// Taken only while the list is empty, that is, from the first item of the
						// first page parsed.
						if (mDataArrays.size() == 0) {
							lastVoiceId = Integer.parseInt(model.getId());
						}
						model.setPath(object.getString("Path"));
						model.setDate(object.getString("CreateTime"));
						model.setTime(object.getString("Length"));
						// Source "1" marks a message as not from me; any other value marks it as
						// mine.
						if (object.getString("Source").equals("1")) {
							model.setFromMe(false);
						} else {
							model.setFromMe(true);
						}
						if (mDataArrays.size() == 0) {
							lastVoiceId = Integer.parseInt(model.getId());
						}
						mDataArrays.add(0, model);
					}
					mAdapter.notifyDataSetChanged();
					// After an older page, the pull-to-refresh is ended. On the first load, the
					// list scrolls to the newest row instead.
					if (downRefresh) {
						mListView.onRefreshFinished();
						downRefresh = false;
					} else {
						mListView.setSelection(mListView.getCount() - 1);
					}
				} else if (result == 2002) {
					Toast.makeText(this, R.string.no_result, 3000).show();
					if (downRefresh) {
						mListView.onRefreshFinished();
						downRefresh = false;
					}
					if (lastVoiceId == -1) {
						lastVoiceId = 0;
					}
				}
			} else if (id == _GetVoiceNew) {
				args = new JSONObject(requestEntity);
				int result = args.getInt("state");
				// New messages are added at the end. lastVoiceId follows each one, so after the
				// loop it holds the last item's id. A missing Length defaults to "30".
				if (result == 0) {
					JSONArray arr = args.getJSONArray("arr");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject object = arr.getJSONObject(i);

						AudioModel model = new AudioModel();

						model.setId(object.getString("VoiceId"));
						model.setPath(object.getString("Path"));
						model.setDate(object.getString("CreateTime"));
						if (object.getString("Source").equals("1")) {
							model.setFromMe(false);
						} else {
							model.setFromMe(true);
						}
						if (object.has("Length")) {
							model.setTime(object.getString("Length"));
						} else {
							model.setTime("30");
						}
						lastVoiceId = Integer.parseInt(model.getId());
						mDataArrays.add(model);
					}
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				}
			} else if (id == _SendCommand) {
				// Codes -1 to -5 each show their own toast. Any other reply is taken as the
				// command id, and the response wait starts.
				if (requestEntity.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist, 3000).show();
				} else if (requestEntity.equals("-2")) {
					Toast.makeText(this, R.string.device_offline, 3000).show();
				} else if (requestEntity.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed, 3000).show();
				} else if (requestEntity.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid, 3000).show();
				} else if (requestEntity.equals("-5")) {
					Toast.makeText(this, R.string.commandsave, 3000).show();
				} else {
					// Shows the waiting spinner, cancels any earlier timer, and starts a 50 s
					// timeout for this command.
					loadingDialogHandler.sendEmptyMessage(0);
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					final Timer current = new Timer();
					timer = current;
					current.schedule(new TimerTask() {
						public void run() {
							// The timer thread has no Looper of its own, and Toast needs one, so
							// the toast is shown on the main thread through responseHandler.
							if (loadingProgressDialog != null) {
								responseHandler.sendEmptyMessage(R.string.commandsendtimeout);
							}
							current.cancel();
							current.purge();
						}
					}, 50000);

					// Resets the poll counter and sends the first GetResponse right away.
					getResponseTimes = 0;
					commandId = Integer.parseInt(requestEntity);
					getResponseHandler.sendEmptyMessage(0);

				}
			} else if (id == _GetResponse) {
				args = new JSONObject(requestEntity);
				int result = args.getInt("state");
				// Every path that stops waiting cancels the timer and posts a string id to
				// responseHandler, which closes the spinner and shows that text.
				if (result == 0) {
					int isresponse = args.getInt("isResponse");
					if (isresponse == 0) {
						// After the first poll, up to 3 more are made 5 s apart, 4 in all. The
						// 50 s timer can still end the wait first.
						if (getResponseTimes < 3) {
							getResponseTimes++;
							getResponseHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							responseHandler.sendEmptyMessage(R.string.commandsendtimeout);

						}
					} else {
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						responseHandler.sendEmptyMessage(R.string.commandsendsuccess);
					}
				} else if (result == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					responseHandler.sendEmptyMessage(R.string.no_result);
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					responseHandler.sendEmptyMessage(R.string.getdataerror);
				}
			} else if (id == _DelVoice) {
				// Removes the row recorded at the long click when the reply's state is 0.
				if (new JSONObject(requestEntity).getInt("state") == 0)
					mDataArrays.remove(selectItem);
				else
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				// Reset on success and on failure alike, and the adapter is refreshed either way.
				selectItem = -1;
				mAdapter.notifyDataSetChanged();
			} else if (id == _SendCommand2) {
				if (requestEntity.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist, 3000).show();
				} else if (requestEntity.equals("-2")) {
					Toast.makeText(this, R.string.device_offline, 3000).show();
				} else if (requestEntity.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed, 3000).show();
				} else if (requestEntity.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid, 3000).show();
				} else if (requestEntity.equals("-5")) {
					Toast.makeText(this, R.string.commandsave, 3000).show();
				} else {
					Toast.makeText(this, R.string.commandsending, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Timeout timer of the command currently awaited; it is replaced each time a new command is
	 * accepted.
	 */
	Timer timer;
	private int commandId;
	private int getResponseTimes;

	/**
	 * Each message from the polling thread runs GetVoiceNew here, on the main thread.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				GetVoiceNew();
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}
	};

	/**
	 * msg.what is a string resource id used directly as the toast text. The spinner is closed
	 * through a separate message.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				loadingDialogDismissHandler.sendEmptyMessage(0);
				Toast.makeText(Audio.this, msg.what, 3000).show();
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}
	};

	/**
	 * Builds a spinner that cannot be cancelled. A non-null loadingProgressDialog means a response
	 * is still awaited, and the timer task checks this before showing its timeout.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Audio.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置为圆圈形式
				loadingProgressDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}
	};

	/**
	 * Nulling the field after dismissing means a timer that fires later finds null and shows no
	 * second toast.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;// 置空
				}
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}
	};

	/**
	 * Each message sends one GetResponse poll for commandId, with the stored time zone.
	 */
	private Handler getResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService ws = new WebService(Audio.this, _GetResponse, false, "GetResponse");
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("CommandID", commandId);
				item.put("TimeZones", AppData.GetInstance(Audio.this).getTimeZone());
				ws.addWebServiceListener(Audio.this);
				ws.SyncGetReturnByThread(item);
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}
	};

	/**
	 * Uses the selected device from AppData, not DeviceID, and stores its icon2 as the selected
	 * device icon. The adapter received its icon earlier in onCreate, so a new value only shows
	 * the next time the screen is created.
	 */
	private void getDetails() {
		WebService ws = new WebService(this, 0, true, "GetDetails");

		Map<String, Object> item = new HashMap<String, Object>();
		item.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		item.put("TimeZones", AppData.GetInstance(this).getTimeZone());

		ws.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String method, int id, String returnResult) {
				JSONObject args = null;
				int result;
				try {
					args = new JSONObject(returnResult);
					result = args.getInt("state");

					if (id == 0) {
						if (result == 0) {
							int icon2 = args.getInt("icon2");
							AppData.GetInstance(Audio.this).setSelectedDeviceIcon(icon2);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		ws.SyncGet(item);
	}

	@Override
	protected void onResume() {

		// Posts to mhandler every 5 s until interrupted, and a new thread starts on each resume.
		// When onPause interrupts it, the sleep throws, either at once or at its next call, and
		// the loop ends.
		getThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {

						mhandler.sendEmptyMessage(0);

						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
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
		// Stops any message that is playing when the screen leaves the foreground.
		mAdapter.stopPlay();
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
}
