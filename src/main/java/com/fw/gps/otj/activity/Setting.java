/*
 * Builds the settings list for the selected device and turns each tapped label into one server
 * command. The labels come from the model number, a dash-separated flag string and the XM flag. A
 * tap is matched by its text against string resources and opens a dialog; on confirm, a command
 * name and parameter string go to sendCommand. Values from loadData preselect spinners and prefill
 * inputs, while confirm handlers store pending values in bak-prefixed twins, three of which are
 * copied back once the server accepts the command. An accepted reply-id-1 command then shows a
 * waiting dialog, starts a 30-second timer and polls GetResponse up to six times, five seconds
 * apart, ending in responseHandler. The handlers are created with the activity on the main thread,
 * so dialog showing, dismissal and polling all pass through that thread's message queue.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for the selected device. It lists the commands its model supports, collects
 * parameters in dialogs and sends them to the server. Server replies arrive in
 * onWebServiceReceive, sorted by the id given to each WebService: 0 is settings, 1 is a command
 * that is polled for a device reply, 2 is a poll result, and 10 is a command that only reports
 * whether it was queued.
 */
public class Setting extends BActivity implements WebService.WebServiceListener {
	/**
	 * Device model number. It decides which items go into the list and which dialog variant many
	 * labels open. It stays 0 when the login-type-0 scan in onCreate finds no entry whose id
	 * matches the selected device.
	 */
	private int model = 0;
	/**
	 * Labels shown in the list, in display order. A row position indexes into it, but
	 * showAlertDialog chooses what to do by comparing the label text, not the position, with
	 * string resources, so the order of the add calls in onCreate changes only the layout.
	 */
	private List<String> list;
	private ListView listView;
	private MyListAdapter myListAdapter;
	/**
	 * Set when the waiting dialog for a polled command is shown and cleared when it is dismissed.
	 * The 30-second timer checks it: a non-null value means the wait has not ended any other way,
	 * so a timeout toast is still due.
	 */
	private Dialog loadingProgressDialog;
	/**
	 * Phone numbers and the comma-separated whitelist taken from the settings reply. They prefill
	 * the SOS, whitelist and center-number dialogs, and centerPhone and bmd are replaced by their
	 * bak twins after CENTER or WHITELIST1 is accepted.
	 */
	private String sos1, sos2, sos3, bmd, centerPhone;
	/**
	 * movealm, and remove and senalm below, hold switch values parsed from the settings reply.
	 * Each is used as a spinner index, 0 for close and 1 for open, to preselect its dialog.
	 */
	int movealm;
	/**
	 * Numeric device values from the settings reply, used mostly as spinner preselections.
	 * uploadTime starts at 60, so before any reply arrives the 60/600/3600 interval spinner opens
	 * on its 60 entry.
	 */
	private int WKMD, uploadTime = 60, ZD, LA, MC, YSJSLEEP, YSJPOWER, LOWBAT, SHAVE, SOSSMS;
	/**
	 * Text values from the settings reply. upgrade also holds the Upgrade value, and it is the
	 * buffer in which the back-wake-up dialog builds its BSJUPLOAD parameter, cleared at the start
	 * of each confirm.
	 */
	private String WKMD1, overspeed, upgrade, UR, JT;
	int remove;
	int senalm;
	private int lowbat, vib, led;
	/**
	 * spinner1, input1, builder and inearLayout at class level are used only by
	 * languageAndTimeZone, which rebuilds all of them on every call. The other dialogs declare
	 * locals with the same names, which shadow these fields inside their branches.
	 */
	private Spinner spinner1;
	/**
	 * Name of the command most recently passed to sendCommand. The id-1 reply handler reads it to
	 * decide which pending bak value, if any, to copy into its live field.
	 */
	private String command;
	/**
	 * Timeout timer for the command being polled. A new one replaces it for each accepted command,
	 * and it is cancelled when a device reply, a server error state or the timeout itself ends the
	 * wait.
	 */
	Timer timer;
	/**
	 * Count of GetResponse polls made for the current command. It is set to 1 before the first
	 * poll and raised before each repeat, and polling stops once an empty reply arrives at count
	 * 6.
	 */
	private int getResponseTimes;
	/**
	 * Server id of the accepted command, parsed from the send reply. Each GetResponse poll passes
	 * it back so the server can report whether the device has answered that command.
	 */
	private int commandId;
	/**
	 * Values taken from a dialog on confirm, before the server has answered. Only bakcenterPhone,
	 * bakuploadTime and bakbmd are copied into their live fields, and only when the id-1 reply
	 * accepts CENTER, UPLOAD or WHITELIST1.
	 */
	private String baksos1, baksos2, baksos3, bakbmd, bakcenterPhone, bakUR;
	private String bakWKMD1, bakoverspeed;
	private int bakWKMD, bakuploadTime = 60, bakZD, bakLA, bakMC, bakYSJSLEEP, bakYSJPOWER, bakLOWBAT, bakSHAVE, bakSOSSMS;
	private int baklowbat, bakvib, bakled;
	private EditText input1, input2;
	private AlertDialog.Builder builder;
	private LinearLayout inearLayout;
	/**
	 * Maps a label's displayed text to its icon resource. addIcon fills it and the adapter reads
	 * it for each row, using the admin-number icon for any label not mapped here.
	 */
	private Map<String, Integer> iconMap;
	private Calendar mDate;
	/**
	 * 时钟实例
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * 设置时间文字转换器(时分)
	 */
	SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");
	/**
	 * 时间文字转换器(时分)
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

	/**
	 * Builds the label list for the selected device and wires up the list view. The model lookup
	 * comes first because every later list decision depends on it. Settings are fetched last,
	 * after the adapter exists, so their reply only fills fields and never has to touch the list.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		// Login type 0 finds the model by scanning the cached device list for the entry whose id
		// equals the selected device. Any other login type reads a model stored directly in
		// AppData, with no scan.
		if (AppData.GetInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				// An entry that lacks an id or model throws JSONException. It is logged and the
				// scan goes on with the next entry, so one bad entry does not stop the lookup.
				try {
					JSONObject itemObject = Application.GetDeviceListArray()
							.getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == itemObject
							.getInt("id")) {
						model = itemObject.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(this).getSelectedDeviceModel();
		}

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The list button opens the command record screen as a separate activity, passing no
		// extras.
		findViewById(R.id.button_list).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Setting.this, SettingRecord.class);
						startActivity(intent);
					}
				});

		// Items are shown in the order added below: command-flag items first, then the model's own
		// items, then the XM items.
		list = new LinkedList<String>();

		// The stored command string holds dash-separated flags. When the first four equal 1, they
		// add oil off, oil on, set fence and remove fence, in that order; for example, 1-0-1-1
		// adds oil off, set fence and remove fence. A string with fewer than four fields adds
		// none, and model 69 skips this step.
		if (AppData.GetInstance(this).getCommand().length() > 0
				&& model != 69) {
			String[] indexs = AppData.GetInstance(this).getCommand().split("-");
			if (indexs.length >= 4) {
				if (Integer.parseInt(indexs[0]) == 1) {
					list.add(getResources().getString(R.string.oiloff));
				}
				if (Integer.parseInt(indexs[1]) == 1) {
					list.add(getResources().getString(R.string.oilon));
				}
				if (Integer.parseInt(indexs[2]) == 1) {
					list.add(getResources().getString(R.string.setfence));
				}
				if (Integer.parseInt(indexs[3]) == 1) {
					list.add(getResources().getString(R.string.removefence));
				}
			}
		}
		// Model-specific items follow the flag items. A model not named in this chain adds nothing
		// here, so its list holds only flag and XM items, if any.
		if (model == 150) {
			list.add(getResources().getString(R.string.work_pattern));
			list.add(getResources().getString(R.string.center_number2));
			list.add(getResources().getString(R.string.sos_number));
			list.add(getResources().getString(R.string.set_overspeed));
			list.add(getResources().getString(R.string.low_battery_alarm));
			list.add(getResources().getString(R.string.vibration_alarm_switch));
			list.add(getResources().getString(R.string.led));
			list.add(getResources().getString(R.string.languageAndTimeZone));
		} else if (model == 152) {
			list.add(getResources().getString(R.string.work_pattern));
			list.add(getResources().getString(R.string.center_number2));
			list.add(getResources().getString(R.string.sos_number));
			list.add(getResources().getString(R.string.set_overspeed));
			list.add(getResources().getString(R.string.low_battery_alarm));
			list.add(getResources().getString(R.string.vibration_alarm_switch));
			list.add(getResources().getString(R.string.off_alarm_switch));
			list.add(getResources().getString(R.string.led));
			list.add(getResources().getString(R.string.languageAndTimeZone));
		} else if (model == 159) {
			list.add(getResources().getString(R.string.work_pattern));
			list.add(getResources().getString(R.string.center_number));
			list.add(getResources().getString(R.string.whitelist));
			list.add(getResources().getString(R.string.voice_monitoring));
			list.add(getResources().getString(R.string.languageAndTimeZone));
			list.add(getResources().getString(R.string.removeAlert));
			list.add(getResources().getString(R.string.alarmVibration));
			list.add(getResources().getString(R.string.alarmDisplacement));
			list.add(getResources().getString(R.string.shutdown));
		} else if (model == 350) {
			list.add(getResources().getString(R.string.work_pattern));
			list.add(getResources().getString(R.string.center_number));
			list.add(getResources().getString(R.string.sos_number));
			list.add(getResources().getString(R.string.voice_monitoring));
			list.add(getResources().getString(R.string.languageAndTimeZone));
			list.add(getResources().getString(R.string.query_set));
			list.add(getResources().getString(R.string.auto_answer_switch));
			list.add(getResources().getString(R.string.sos_sms_alert_switch));
			list.add(getResources().getString(R.string.low_power_sms_alert_switch));

		} else if (model == 69) {
			// Model 69 gets start-up and turned-off items. They open no dialog of their own: they
			// reach the last two confirmation branches of showAlertDialog, which send DY and HFY.
			list.add(getResources().getString(R.string.startup));
			list.add(getResources().getString(R.string.turnedoff));
		} else if (model == 180 || model == 181) {
			list.add(getResources().getString(R.string.work_pattern));
			list.add(getResources().getString(R.string.centernumber));
			list.add(getResources().getString(R.string.devicerestart));
			list.add(getResources().getString(R.string.devicesleep));
		} else if (model == 390 || model == 332) {
			// Models 390 and 332 share these two items. The dialogs behind them pick different
			// commands and field sets by model.
			list.add(getResources().getString(R.string.upload_interval));
			list.add(getResources().getString(R.string.return_to_wake_up));
		} else if (model == 182) {
			list.add(getResources().getString(R.string.work_pattern));
			list.add(getResources().getString(R.string.alarmVibration));
			list.add(getResources().getString(R.string.fall_off_alarm));
			list.add(getResources().getString(R.string.alarm_type));
			list.add(getResources().getString(R.string.device_reboot));
			list.add(getResources().getString(R.string.set_master_number));
			list.add(getResources().getString(R.string.voice_monitoring));
			list.add(getResources().getString(R.string.long_audio));
			list.add(getResources().getString(R.string.offline_activation));
		} else if (model == 183) {
			list.add(getResources().getString(R.string.upload_interval));
			list.add(getResources().getString(R.string.centernumber));
			list.add(getResources().getString(R.string.sos_number));
			list.add(getResources().getString(R.string.dialing));
			list.add(getResources().getString(R.string.instant_positioning));
			list.add(getResources().getString(R.string.sos_sms_alert_switch));
			list.add(getResources().getString(R.string.low_power_sms_alert_switch));
			list.add(getResources().getString(R.string.shock_alarm_SMS_switch));
			list.add(getResources().getString(R.string.long_audio));
			list.add(getResources().getString(R.string.devicerestart));
			list.add(getResources().getString(R.string.shutdown));
		} else if (model == 162) {
			list.add(getResources().getString(R.string.center_number2));
			list.add(getResources().getString(R.string.work_pattern));
			list.add(getResources().getString(R.string.regular_boot_mode));
			list.add(getResources().getString(R.string.monitor_on));
			list.add(getResources().getString(R.string.monitor_off));
		} else if (model == 160) {
			list.add(getResources().getString(R.string.tracking_mode));
			list.add(getResources().getString(R.string.power_saving));
			list.add(getResources().getString(R.string.remove_alarm));
		} else if (model == 140) {
			// Model 140 adds only the back-wake-up item, which opens the three-mode wake-up dialog
			// in showAlertDialog.
			list.add(getResources().getString(R.string.back_wake_up_set));
		}
		// The XM flag appends penetrate and long audio for any model, after the model's own items.
		if (AppData.GetInstance(this).isXM()) {
			list.add(getResources().getString(R.string.penetrate));
			list.add(getResources().getString(R.string.long_audio));
		}

		// Icons must be mapped before the adapter is attached, because getView reads iconMap for
		// each row it builds.
		addIcon();

		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		// A tap passes the row position to showAlertDialog, which reads the label from list at
		// that position.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				showAlertDialog(position);
			}
		});

		// Settings are fetched only when the list has more than two items. A list of one or two
		// items never loads them, so its dialogs start from the fields' default values.
		if (list.size() > 2)
			loadData();
	}

	/**
	 * Keys are localized label texts, so lookups succeed only because list holds the same
	 * getString results. If two resources had identical text, the later put would decide the icon
	 * for both labels.
	 */
	private void addIcon() {
		iconMap = new HashMap<String, Integer>();
		iconMap.put(getResources().getString(R.string.center_number), R.mipmap.ic_adminnumber);
		iconMap.put(getResources().getString(R.string.centernumber), R.mipmap.ic_adminnumber);
		iconMap.put(getResources().getString(R.string.center_number2), R.mipmap.ic_adminnumber);
		iconMap.put(getResources().getString(R.string.set_master_number),
				R.mipmap.ic_adminnumber);
		iconMap.put(getResources().getString(R.string.query_set), R.mipmap.ic_adminnumber);
		iconMap.put(getResources().getString(R.string.family_number), R.mipmap.ic_sos);
		iconMap.put(getResources().getString(R.string.shutdown), R.mipmap.ic_remoteshutdown);
		iconMap.put(getResources().getString(R.string.deviceinfo), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.change_password), R.mipmap.ic_changepass);
		iconMap.put(getResources().getString(R.string.voice_monitoring), R.mipmap.ic_phonecall);
		iconMap.put(getResources().getString(R.string.oiloff), R.mipmap.ic_stop_engine);
		iconMap.put(getResources().getString(R.string.oilon), R.mipmap.ic_restore_engine);
		iconMap.put(getResources().getString(R.string.alarmVibration), R.mipmap.ic_vibrationalarm);
		iconMap.put(getResources().getString(R.string.low_power_sms_alert_switch),
				R.mipmap.ic_stop_engine);
		iconMap.put(getResources().getString(R.string.device_reboot), R.mipmap.ic_remotereboot);
		iconMap.put(getResources().getString(R.string.devicerestart), R.mipmap.ic_remotereboot);
		iconMap.put(getResources().getString(R.string.long_audio), R.mipmap.ic_longaudio);
		iconMap.put(getResources().getString(R.string.regular_boot_mode), R.mipmap.ic_remoteshutdown);
		iconMap.put(getResources().getString(R.string.dialing), R.mipmap.ic_phonecall);
		iconMap.put(getResources().getString(R.string.turnedoff), R.mipmap.ic_power_cut_off);
		iconMap.put(getResources().getString(R.string.monitor_off), R.mipmap.ic_power_cut_off);
		iconMap.put(getResources().getString(R.string.upload_interval), R.mipmap.ic_upload);
		iconMap.put(getResources().getString(R.string.work_pattern), R.mipmap.ic_upload);
		iconMap.put(getResources().getString(R.string.work_model_custom), R.mipmap.ic_upload);
		iconMap.put(getResources().getString(R.string.tracking_mode), R.mipmap.ic_instant);
		iconMap.put(getResources().getString(R.string.power_saving), R.mipmap.ic_lowbatterysms);
		iconMap.put(getResources().getString(R.string.whitelist), R.mipmap.ic_sosmessage);
		iconMap.put(getResources().getString(R.string.sos_number), R.mipmap.ic_sosmessage);
		iconMap.put(getResources().getString(R.string.sos_sms_alert_switch), R.mipmap.ic_sosmessage);
		iconMap.put(getResources().getString(R.string.removeAlert), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.languageAndTimeZone), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.setfence), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.removefence), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.alarmDisplacement), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.startup), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.devicesleep), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.auto_answer_switch), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.return_to_wake_up), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.alarm_type), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.fall_off_alarm), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.offline_activation), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.monitor_on), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.remove_alarm), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.penetrate), R.mipmap.ic_deviceinfo);
		iconMap.put(getResources().getString(R.string.set_overspeed), R.mipmap.ic_power_cut_off);
		iconMap.put(getResources().getString(R.string.low_battery_alarm), R.mipmap.ic_lowbatterysms);
		iconMap.put(getResources().getString(R.string.vibration_alarm_switch), R.mipmap.ic_vibrationalarm);
		iconMap.put(getResources().getString(R.string.off_alarm_switch), R.mipmap.ic_remotereboot);
		iconMap.put(getResources().getString(R.string.led), R.mipmap.ic_remoteshutdown);

	}

	/**
	 * Requests the selected device's current settings with reply id 0; onWebServiceReceive fills
	 * the fields from the reply. It runs from onCreate and again after a polled command succeeds,
	 * so dialogs opened afterwards are preselected with the device's new values.
	 */
	private void loadData() {
		WebService _loadData = new WebService(Setting.this, 0,
				(String) getResources().getText(R.string.loading),
				"GetDeviceSetInfo");
		HashMap<String, Object> _loadDataParams = new HashMap<String, Object>();
		_loadDataParams.put("DeviceID",
				AppData.GetInstance(this).getSelectedDevice());
		_loadData.addWebServiceListener(this);
		_loadData.SyncGet(_loadDataParams);
	}

	/**
	 * Adapter over the outer list field: the row count is list.size(), and both item and id are
	 * simply the position.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each row shows the label text and its mapped icon, or the admin-number icon when the
		 * label is not in iconMap.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(
					mContext).inflate(R.layout.setting_item, parent, false);

			ImageView iv1 = (ImageView) layout.findViewById(R.id.iv1);
			if (iconMap.containsKey(list.get(position)))
				iv1.setImageResource(iconMap.get(list.get(position)));
			else
				iv1.setImageResource(R.mipmap.ic_adminnumber);

			TextView textView_name = (TextView) layout
					.findViewById(R.id.textView_name);
			textView_name.setText(list.get(position));
			return layout;
		}
	}

	/**
	 * Chooses behaviour from the tapped label and, for some labels, the model. The order of checks
	 * matters: device info, password, back wake-up, every model-160 tap, return to wake-up and
	 * upload interval come first. After them, oil off and start-up reach the final DY
	 * confirmation, oil on and turned off the HFY one, and all other labels the long inner chain.
	 */
	private void showAlertDialog(final int position) {

		if (list.get(position).equals(
				getResources().getString(R.string.deviceinfo))) {
			Intent intent = new Intent();
			intent.setClass(Setting.this, DeviceInfo.class);
			startActivity(intent);
		} else if (list.get(position).equals(
				getResources().getString(R.string.change_password))) {
			Intent intent = new Intent();
			intent.putExtra("Type", "1");
			intent.setClass(Setting.this, Password.class);
			startActivity(intent);
		} else if (list.get(position).equals(getResources().getString(R.string.back_wake_up_set))) {
			final LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(40, 20, 40, 20);
			layout.setBackgroundColor(Color.WHITE);

			// 时钟模式
			RelativeLayout relativeLayout1 = new RelativeLayout(this);
			relativeLayout1.setBackgroundColor(Color.GRAY);
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dip2px(40), 1);
			layoutParams1.setMargins(0, 5, 0, 0);
			layout.addView(relativeLayout1, layoutParams1);// 将布局添加到主布局中

			// A checkbox drawn by a drawable instead of the default box, acting as the on/off
			// toggle for clock mode. The week and timing headers below use the same styling.
			final CheckBox checkBox_clock_model = new CheckBox(this);
			checkBox_clock_model.setBackgroundResource(R.drawable.alarm_enable);
			checkBox_clock_model.setButtonDrawable(null);

			TextView textView1 = new TextView(this);
			textView1.setText(R.string.clock_model);

			RelativeLayout.LayoutParams layoutParams11 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams11.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			layoutParams11.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			layoutParams11.setMargins(20, 0, 0, 0);
			RelativeLayout.LayoutParams layoutParams12 = new RelativeLayout.LayoutParams(
					dip2px(80), dip2px(30));
			layoutParams12.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			layoutParams12.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			layoutParams12.setMargins(0, 0, 20, 0);

			relativeLayout1.addView(textView1, layoutParams11);
			relativeLayout1.addView(checkBox_clock_model, layoutParams12);

			// Shared by every time field in this dialog. It opens a 24-hour picker seeded from the
			// field's current text and writes the picked time back as HH:mm. The activity-wide
			// calendar is used as scratch space for the conversion.
			final View.OnClickListener onClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					final EditText et = (EditText) v;
					// 根据当前的时间进行默认显示
					try {
						// Text that does not parse as HH:mm, such as an empty field, falls to the
						// catch, which seeds the picker with today at 00:00.
						calendar.setTime(sdf.parse(et.getText().toString()));
					} catch (ParseException e1) {
						e1.printStackTrace();
						Date date = new Date();
						date.setHours(0);
						date.setMinutes(0);
						date.setSeconds(0);
						calendar.setTime(date);
					}
					// 创建TimePickerDialog实例，并把它显示出来
					TimePickerDialog d = new TimePickerDialog(Setting.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
									// 设定选择后的时间
									calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
									calendar.set(Calendar.MINUTE, minute);
									// 将这个传递过去的采用的数字变换为时间显示，并设置组件为其显示
									et.setText(sdf.format(calendar.getTime()));
								}
							}, calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE), true);
					// 设置清空按钮
					d.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.clean),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The clean button empties the field, which the confirm
									// handler treats as an unused slot and skips.
									et.setText("");
								}
							});
					// 设置提示信息
					d.setTitle(R.string.time_select);
					// 显示
					d.show();
				}
			};

			LinearLayout linearLayout2 = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dip2px(40), 1);
			layoutParams2.setMargins(0, 5, 0, 0);
			layout.addView(linearLayout2, layoutParams2);

			TextView t1 = new TextView(this);
			t1.setText(R.string.first_group);
			TextView t2 = new TextView(this);
			t2.setText(R.string.second_group);
			// Time fields are neither focusable nor show a cursor, so no keyboard opens; a tap
			// goes straight to the picker through the shared listener.
			final EditText input111 = new EditText(this);
			input111.setCursorVisible(false);
			input111.setFocusable(false);
			input111.setFocusableInTouchMode(false);
			input111.setOnClickListener(onClickListener);
			final EditText input112 = new EditText(this);
			input112.setCursorVisible(false);
			input112.setFocusable(false);
			input112.setFocusableInTouchMode(false);
			input112.setOnClickListener(onClickListener);

			LinearLayout.LayoutParams t1Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			t1Params.setMargins(20, 0, 0, 0);
			LinearLayout.LayoutParams editIt = new LinearLayout.LayoutParams(
					dip2px(80), dip2px(40), 1);
			editIt.setMargins(0, 0, 0, 0);
			linearLayout2.addView(t1, t1Params);
			linearLayout2.addView(input111, editIt);
			linearLayout2.addView(t2, t1Params);
			linearLayout2.addView(input112, editIt);

			LinearLayout linearLayout3 = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dip2px(40), 1);
			layoutParams3.setMargins(0, 5, 0, 0);
			layout.addView(linearLayout3, layoutParams3);

			TextView t3 = new TextView(this);
			t3.setText(R.string.third_group);
			TextView t4 = new TextView(this);
			t4.setText(R.string.fourth_group);
			final EditText input121 = new EditText(this);
			input121.setCursorVisible(false);
			input121.setFocusable(false);
			input121.setFocusableInTouchMode(false);
			input121.setOnClickListener(onClickListener);
			final EditText input122 = new EditText(this);
			input122.setCursorVisible(false);
			input122.setFocusable(false);
			input122.setFocusableInTouchMode(false);
			input122.setOnClickListener(onClickListener);

			LinearLayout.LayoutParams t3Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			t3Params.setMargins(20, 0, 0, 0);
			LinearLayout.LayoutParams editIt2 = new LinearLayout.LayoutParams(
					dip2px(80), dip2px(40), 1);
			editIt2.setMargins(0, 0, 0, 0);
			linearLayout3.addView(t3, t3Params);
			linearLayout3.addView(input121, editIt2);
			linearLayout3.addView(t4, t3Params);
			linearLayout3.addView(input122, editIt2);

			// 星期模式
			RelativeLayout relativeLayout2 = new RelativeLayout(this);
			relativeLayout2.setBackgroundColor(Color.GRAY);
			LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dip2px(40), 1);
			layoutParams4.setMargins(0, 5, 0, 0);
			layout.addView(relativeLayout2, layoutParams4);// 将布局添加到主布局中

			final CheckBox checkBox_week_model = new CheckBox(this);
			checkBox_week_model.setBackgroundResource(R.drawable.alarm_enable);
			checkBox_week_model.setButtonDrawable(null);

			TextView textView2 = new TextView(this);
			textView2.setText(R.string.week_model);

			RelativeLayout.LayoutParams layoutParams21 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams21.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			layoutParams21.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			layoutParams21.setMargins(20, 0, 0, 0);
			RelativeLayout.LayoutParams layoutParams22 = new RelativeLayout.LayoutParams(
					dip2px(80), dip2px(30));
			layoutParams22.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			layoutParams22.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			layoutParams22.setMargins(0, 0, 20, 0);

			relativeLayout2.addView(textView2, layoutParams21);
			relativeLayout2.addView(checkBox_week_model, layoutParams22);

			LinearLayout linearLayout10 = new LinearLayout(this);
			linearLayout10.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams lp10 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dip2px(40), 1);
			lp10.setMargins(0, 5, 0, 0);
			layout.addView(linearLayout10, lp10);

			LinearLayout.LayoutParams llTextViewParams0 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			llTextViewParams0.setMargins(20, 0, 0, 0);

			TextView phoneBook_weekLable = new TextView(this);
			phoneBook_weekLable.setText(R.string.week);
			linearLayout10.addView(phoneBook_weekLable, llTextViewParams0);

			LinearLayout.LayoutParams llCheckBoxParams1 = new LinearLayout.LayoutParams(
					dip2px(30), dip2px(30), 1);
			llCheckBoxParams1.setMargins(20, 0, 0, 0);

			TextView phoneBook_weekMon = new TextView(this);
			phoneBook_weekMon.setText(R.string.Mon);
			linearLayout10.addView(phoneBook_weekMon, llCheckBoxParams1);
			TextView phoneBook_weekTue = new TextView(this);
			phoneBook_weekTue.setText(R.string.Tue);
			linearLayout10.addView(phoneBook_weekTue, llCheckBoxParams1);
			TextView phoneBook_weekWed = new TextView(this);
			phoneBook_weekWed.setText(R.string.Wen);
			linearLayout10.addView(phoneBook_weekWed, llCheckBoxParams1);
			TextView phoneBook_weekThu = new TextView(this);
			phoneBook_weekThu.setText(R.string.Thurs);
			linearLayout10.addView(phoneBook_weekThu, llCheckBoxParams1);
			TextView phoneBook_weekFri = new TextView(this);
			phoneBook_weekFri.setText(R.string.Fri);
			linearLayout10.addView(phoneBook_weekFri, llCheckBoxParams1);
			TextView phoneBook_weekSat = new TextView(this);
			phoneBook_weekSat.setText(R.string.Sat);
			linearLayout10.addView(phoneBook_weekSat, llCheckBoxParams1);
			TextView phoneBook_weekSun = new TextView(this);
			phoneBook_weekSun.setText(R.string.Sun);
			linearLayout10.addView(phoneBook_weekSun, llCheckBoxParams1);

			// 点击切换星期的选中状态，选中状态记录在tag中
			View.OnClickListener weekModeClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is the selection flag. Null means unselected, and a selected day
					// stores the view itself as a non-null marker while showing the day-select
					// background.
					final TextView checkBox = (TextView) v;
					if (checkBox.getTag() == null) {
						checkBox.setBackgroundResource(R.drawable.day_select_icon);
						checkBox.setTag(checkBox);
					} else {
						checkBox.setBackgroundColor(Color.TRANSPARENT);
						checkBox.setTag(null);
					}
				}
			};

			// Index order is Monday to Sunday, so a selected day at index i adds the digit i+1 to
			// the week string; for example, Monday and Wednesday give 13.
			final TextView[] textView_week = new TextView[7];
			textView_week[0] = phoneBook_weekMon;
			textView_week[1] = phoneBook_weekTue;
			textView_week[2] = phoneBook_weekWed;
			textView_week[3] = phoneBook_weekThu;
			textView_week[4] = phoneBook_weekFri;
			textView_week[5] = phoneBook_weekSat;
			textView_week[6] = phoneBook_weekSun;

			for (int j = 0; j < textView_week.length; j++) {
				textView_week[j].setOnClickListener(weekModeClickListener);
				textView_week[j].setGravity(Gravity.CENTER);
			}

			LinearLayout linearLayout11 = new LinearLayout(this);
			LinearLayout.LayoutParams weekTimeParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, dip2px(40), 1);
			weekTimeParams.setMargins(0, 5, 0, 0);
			layout.addView(linearLayout11, weekTimeParams);

			TextView phoneBook_weekTime = new TextView(this);
			phoneBook_weekTime.setText(R.string.time);
			final EditText input_week_time = new EditText(this);
			input_week_time.setCursorVisible(false);
			input_week_time.setFocusable(false);
			input_week_time.setFocusableInTouchMode(false);
			// Week time uses the same picker. Its colon is removed on confirm, so 07:30 is sent as
			// 0730.
			input_week_time.setOnClickListener(onClickListener);
			LinearLayout.LayoutParams layoutParams112 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			layoutParams112.setMargins(20, 0, 0, 0);
			LinearLayout.LayoutParams layoutParams113 = new LinearLayout.LayoutParams(
					dip2px(80), dip2px(40), 1);
			layoutParams113.setMargins(0, 0, 0, 0);
			linearLayout11.addView(phoneBook_weekTime, layoutParams112);
			linearLayout11.addView(input_week_time, layoutParams113);

			// 定时模式
			RelativeLayout relativeLayout3 = new RelativeLayout(this);
			relativeLayout3.setBackgroundColor(Color.GRAY);
			LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dip2px(40), 1);
			layoutParams5.setMargins(0, 5, 0, 0);
			layout.addView(relativeLayout3, layoutParams5);// 将布局添加到主布局中

			final CheckBox checkBox_timing_model = new CheckBox(this);
			checkBox_timing_model.setBackgroundResource(R.drawable.alarm_enable);
			checkBox_timing_model.setButtonDrawable(null);

			TextView textView3 = new TextView(this);
			textView3.setText(R.string.timing_model);

			RelativeLayout.LayoutParams layoutParams31 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams31.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			layoutParams31.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			layoutParams31.setMargins(20, 0, 0, 0);
			RelativeLayout.LayoutParams layoutParams32 = new RelativeLayout.LayoutParams(
					dip2px(80), dip2px(30));
			layoutParams32.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			layoutParams32.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			layoutParams32.setMargins(0, 0, 20, 0);

			relativeLayout3.addView(textView3, layoutParams31);
			relativeLayout3.addView(checkBox_timing_model, layoutParams32);

			LinearLayout linearLayout12 = new LinearLayout(this);
			LinearLayout.LayoutParams timingParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, dip2px(40), 1);
			timingParams.setMargins(0, 5, 0, 0);
			layout.addView(linearLayout12, timingParams);

			TextView textView_timing_model = new TextView(this);
			textView_timing_model.setText(R.string.timing_PS);
			// The timing interval is typed as a plain number and checked on confirm to lie between
			// 0 and 999.
			final EditText input_timing_model = new EditText(this);
			input_timing_model.setFocusable(true);
			input_timing_model.setInputType(InputType.TYPE_CLASS_NUMBER);
			LinearLayout.LayoutParams layoutParams121 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			layoutParams121.setMargins(10, 0, 0, 0);
			LinearLayout.LayoutParams layoutParams122 = new LinearLayout.LayoutParams(
					dip2px(80), dip2px(40), 1);
			layoutParams122.setMargins(20, 0, 0, 0);
			linearLayout12.addView(input_timing_model, layoutParams122);
			linearLayout12.addView(textView_timing_model, layoutParams121);

			// 处理功能互斥问题
			checkBox_clock_model.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checking a mode clears the other two, while unchecking one leaves the others
					// alone. Having no mode checked is therefore possible, and it sends the
					// all-default parameter --0,, .
					if (checkBox_clock_model.isChecked()) {
						checkBox_week_model.setChecked(false);
						checkBox_timing_model.setChecked(false);
					}
				}
			});

			checkBox_week_model.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkBox_week_model.isChecked()) {
						checkBox_clock_model.setChecked(false);
						checkBox_timing_model.setChecked(false);
					}
				}
			});

			checkBox_timing_model.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkBox_timing_model.isChecked()) {
						checkBox_clock_model.setChecked(false);
						checkBox_week_model.setChecked(false);
					}
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Restores mShowing on the dialog's superclass to true so that
									// dismiss closes the dialog, even if a failed confirm had set
									// it to false to keep the dialog on screen.
									try {
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										field.set(dialog, true);
									} catch (Exception e) {
										e.printStackTrace();
									}
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// mShowing is set true first so the automatic dismiss after
									// the click closes the dialog. Each failed check sets it to
									// false, which makes that dismiss do nothing and leaves the
									// dialog open for correction. If the field lookup throws, the
									// catch prints the error and nothing is sent.
									try {
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										field.set(dialog, true);
										// The parameter is rebuilt from empty on every confirm, so
										// neither an earlier attempt nor the Upgrade value from
										// the settings reply leaks into it.
										upgrade = "";
										if (checkBox_clock_model.isChecked()) {
											// Clock mode needs at least one of its four times;
											// with all four blank, a toast asks for one and the
											// dialog stays open.
											if (
												input111.getText().toString().trim().length() == 0
													&& input112.getText().toString().trim().length() == 0
													&& input121.getText().toString().trim().length() == 0
														&& input122.getText().toString().trim().length() == 0) {
												Toast.makeText(
														Setting.this,
														R.string.select_clock_model_PS1,
														3000).show();
												field.set(dialog, false);
												return;
											} else {
												// Filled times are appended in field order, each
												// with a trailing comma, and blanks are skipped. For
												// example, 08:00 in the first field and 20:00 in the
												// third give 08:00,20:00 once the final comma is
												// cut.
												if (input111.getText().toString().trim().length() > 0)
													upgrade += input111.getText()
													.toString().trim() + ",";
												if (input112.getText().toString().trim().length() > 0)
													upgrade += input112.getText()
													.toString().trim() + ",";
												if (input121.getText().toString().trim().length() > 0)
													upgrade += input121.getText()
													.toString().trim() + ",";
												if (input122.getText().toString().trim().length() > 0)
													upgrade += input122.getText()
													.toString().trim() + ",";
												if (input111.getText().toString().trim().length() > 0
														|| input112.getText().toString().trim().length() > 0 ||
														input121.getText().toString().trim().length() > 0
														||input122.getText().toString().trim().length() > 0
														)
												{
													// On this path at least one field is filled, so
													// there is a trailing comma to remove.
													upgrade = upgrade.substring( 0, upgrade.length() - 1);
												}
											}
										}
										// Separators are added even when a mode is off, so the
										// parameter always has three sections. With clock mode
										// only, the result is 08:00,20:00--0,, .
										upgrade += "-";
										if (checkBox_timing_model.isChecked()) {
											if (input_timing_model.getText().toString()
													.trim().length() == 0) {
												Toast.makeText(Setting.this,
														R.string.select_timing_model_PS1,
														3000).show();
												field.set(dialog, false);
												return;
											} else if (Integer
													.parseInt(input_timing_model.getText()
															.toString().trim()) < 0
													|| Integer
															.parseInt(input_timing_model.getText()
																	.toString()
																	.trim()) > 999) {
												// An empty entry or a number outside 0 to 999 shows
												// a hint and keeps the dialog open.
												Toast.makeText(Setting.this,
														R.string.select_timing_model_PS2,
														3000).show();
												field.set(dialog, false);
												return;
											} else {
												// A valid timing number fills the middle section;
												// for example, timing 30 alone gives -30-0,, .
												upgrade += input_timing_model.getText()
														.toString().trim();
											}
										}
										upgrade += "-";
										if (checkBox_week_model.isChecked()) {
											String selectWeek = "";
											// Selected days are concatenated without separators,
											// Monday first.
											for (int i = 0; i < textView_week.length; i++) {
												if (textView_week[i].getTag() != null)
													selectWeek = selectWeek
															+ String.valueOf(i + 1);
											}
											// Week mode needs at least one selected day and a
											// time; if either is missing, a toast explains which
											// and the dialog stays open.
											if (selectWeek == null
													|| selectWeek.length() == 0) {
												Toast.makeText(
														Setting.this,
														R.string.select_week_model_PS1,
														3000).show();
												field.set(dialog, false);
												return;
											} else if (input_week_time.getText().toString()
													.trim().length() == 0) {
												Toast.makeText(
														Setting.this,
														R.string.select_week_model_PS2,
														3000).show();
												field.set(dialog, false);
												return;
											} else {
												// Enabled week mode is sent as 1, the day digits and
												// the time without its colon. With week mode alone,
												// Monday and Wednesday at 07:30 give --1,13,0730.
												upgrade += "1," + selectWeek
														+ ","
														+ input_week_time.getText()
																.toString().trim().replace(":", "");
											}
										} else {
											// Week mode off is sent as 0 followed by two empty
											// slots.
											upgrade += "0,,";
										}
										Toast.makeText(Setting.this, R.string.power_save_PS, 3000).show();
										// Reply id 1 means the result is followed up through
										// GetResponse polling and the waiting dialog.
										sendCommand("BSJUPLOAD", upgrade, 1);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
			builder.create();
			builder.show();
		} else if (model == 160) {
			// Every tap on a model-160 list is handled inside this branch, so the label checks
			// further down are never reached for that model. Within it, only these three labels
			// open a dialog.
			if (list.get(position).equals(getResources().getString(R.string.power_saving))) {
				// Power saving: a wake time chosen with the picker and a wake interval in hours,
				// sent together as KKSSD700 with reply id 10. The user is told only whether the
				// command was queued; there is no polling.
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(40, 20, 40, 20);

				TextView t1 = new TextView(this);
				t1.setText(R.string.power_save_PS);
				layout.addView(t1);

				final View.OnClickListener onClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						final EditText et = (EditText) v;
						// 根据当前的时间进行默认显示
						try {
							calendar.setTime(sdf.parse(et.getText().toString()));
						} catch (ParseException e1) {
							e1.printStackTrace();
							Date date = new Date();
							date.setHours(0);
							date.setMinutes(0);
							date.setSeconds(0);
							calendar.setTime(date);
						}
						// 创建TimePickerDialog实例，并把它显示出来
						TimePickerDialog d = new TimePickerDialog(Setting.this,
								new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
										// 设定选择后的时间
										calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
										calendar.set(Calendar.MINUTE, minute);
										// 将这个传递过去的采用的数字变换为时间显示，并设置组件为其显示
										et.setText(sdf.format(calendar.getTime()));
									}
								}, calendar.get(Calendar.HOUR_OF_DAY),
								calendar.get(Calendar.MINUTE), true);
						// 设置清空按钮
						d.setButton(DialogInterface.BUTTON_NEGATIVE,
								getString(R.string.clean), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										et.setText("");
									}
								});
						// 设置提示信息
						d.setTitle(R.string.time_select);
						// 显示
						d.show();
					}
				};

				TextView t11 = new TextView(this);
				t11.setText(R.string.wake_time);
				layout.addView(t11);

				final EditText input_a = new EditText(this);
				input_a.setCursorVisible(false);
				input_a.setFocusable(false);
				input_a.setFocusableInTouchMode(false);
				input_a.setOnClickListener(onClickListener);
				input_a.setHint(R.string.wake_time);
				layout.addView(input_a);

				TextView t12 = new TextView(this);
				t12.setText(R.string.wake_up_interval);
				layout.addView(t12);

				// The hint states the accepted range of 1 to 360 hours, which the confirm handler
				// enforces.
				final EditText input_b = new EditText(this);
				input_b.setHint("1~360"
						+ getResources().getString(R.string.hour));
				input_b.setInputType(InputType.TYPE_CLASS_NUMBER);
				layout.addView(input_b);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(list.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										String content;
										try {

											// This builder does not hold the dialog open. An empty
											// wake time, or an interval that is empty or out of
											// range, closes it without sending anything; an empty
											// interval fails in Integer.valueOf and is caught
											// below.
											if (TextUtils.isEmpty(input_a
													.getText().toString())) {
												return;
											}
											int value = Integer.valueOf(input_b
													.getText().toString());
											if (value < 1 || value > 360) {
												return;
											}

											// The parameter is the time and the hours joined by a
											// comma, for example 06:30,24.
											content = input_a.getText()
													.toString()
													+ ","
													+ input_b.getText()
															.toString();
											if (TextUtils.isEmpty(content)) {
												return;
											}
											sendCommand("KKSSD700", content, 10);
										} catch (NumberFormatException e) {
											e.printStackTrace();
										}
									}
								});
				builder.create();
				builder.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.remove_alarm))) {
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(40, 20, 40, 20);

				TextView t1 = new TextView(this);
				t1.setText(R.string.remove_alarm_PS);
				layout.addView(t1);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(list.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Remove alarm sends KKSCANCEL700 with an empty parameter
										// and is polled like the other id-1 commands.
										sendCommand("KKSCANCEL700", "", 1);
									}
								});
				builder.create();
				builder.show();
			} else if (list.get(position).equals(
					getResources().getString(R.string.tracking_mode))) {
				// Tracking mode takes an upload interval from 10 to 1800 and a keep time from 5 to
				// 43200. They are sent as KKSZZ700 with reply id 10, in the form interval,keep;
				// for example, 30,600.
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(40, 20, 40, 20);

				TextView t1 = new TextView(this);
				t1.setText(R.string.power_save_PS);
				layout.addView(t1);

				TextView t11 = new TextView(this);
				t11.setText(R.string.upload_interval);
				layout.addView(t11);

				final EditText input_a = new EditText(this);
				input_a.setHint(R.string.upload_interval_ps);
				input_a.setInputType(InputType.TYPE_CLASS_NUMBER);
				layout.addView(input_a);

				TextView t12 = new TextView(this);
				t12.setText(R.string.keep_time);
				layout.addView(t12);

				final EditText input_b = new EditText(this);
				input_b.setHint(getResources().getString(R.string.keep_time_ps));
				input_b.setInputType(InputType.TYPE_CLASS_NUMBER);
				layout.addView(input_b);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(list.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										String content;
										try {
											int value1 = Integer
													.valueOf(input_a.getText()
															.toString());
											// An out-of-range value returns before anything is
											// sent, and an empty field throws in Integer.valueOf
											// and is caught. Either way the dialog simply closes.
											if (value1 < 10 || value1 > 1800) {
												return;
											}
											int value2 = Integer
													.valueOf(input_b.getText()
															.toString());
											if (value2 < 5 || value2 > 43200) {
												return;
											}
											content = input_a.getText()
													.toString()
													+ ","
													+ input_b.getText()
															.toString();
											if (TextUtils.isEmpty(content)) {
												return;
											}
											sendCommand("KKSZZ700", content, 10);
										} catch (NumberFormatException e) {
											e.printStackTrace();
										}
									}
								});
				builder.create();
				builder.show();
			}
		} else if (list.get(position).equals(getResources().getString(R.string.return_to_wake_up))) {
			// Return to wake-up for models 390 and 332: up to four wake times, sent as a comma
			// list with a -0 suffix. The command name depends on the model.
			final LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.WHITE);

			// Same picker behaviour as in the back-wake-up dialog, but formatting and parsing
			// through sdftime.
			final View.OnClickListener onClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					final EditText et = (EditText) v;
					// 根据当前的时间进行默认显示
					try {
						calendar.setTime(sdftime.parse(et.getText().toString()));
					} catch (ParseException e1) {
						e1.printStackTrace();
						Date date = new Date();
						date.setHours(0);
						date.setMinutes(0);
						date.setSeconds(0);
						calendar.setTime(date);
					}
					// 创建TimePickerDialog实例，并把它显示出来
					TimePickerDialog d = new TimePickerDialog(Setting.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
									// 设定选择后的时间
									calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
									calendar.set(Calendar.MINUTE, minute);
									// 将这个传递过去的采用的数字变换为时间显示，并设置组件为其显示
									et.setText(sdftime.format(calendar.getTime()));
								}
							}, calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE), true);
					// 设置清空按钮
					d.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.clean),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									et.setText("");
								}
							});
					// 设置提示信息
					d.setTitle(R.string.time_select);
					// 显示
					d.show();
				}
			};

			LinearLayout linearLayout2 = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dip2px(40), 1);
			layoutParams2.setMargins(0, 5, 0, 0);
			layout.addView(linearLayout2, layoutParams2);

			TextView t1 = new TextView(this);
			t1.setText(R.string.first_group);
			TextView t2 = new TextView(this);
			t2.setText(R.string.second_group);
			final EditText input111 = new EditText(this);
			input111.setCursorVisible(false);
			input111.setFocusable(false);
			input111.setFocusableInTouchMode(false);
			input111.setOnClickListener(onClickListener);
			final EditText input112 = new EditText(this);
			input112.setCursorVisible(false);
			input112.setFocusable(false);
			input112.setFocusableInTouchMode(false);
			input112.setOnClickListener(onClickListener);

			LinearLayout.LayoutParams t1Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			t1Params.setMargins(20, 0, 0, 0);
			LinearLayout.LayoutParams editIt = new LinearLayout.LayoutParams(
					dip2px(80), dip2px(40), 1);
			editIt.setMargins(0, 0, 0, 0);
			linearLayout2.addView(t1, t1Params);
			linearLayout2.addView(input111, editIt);
			linearLayout2.addView(t2, t1Params);
			linearLayout2.addView(input112, editIt);

			LinearLayout linearLayout3 = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dip2px(40), 1);
			layoutParams3.setMargins(0, 5, 0, 0);
			layout.addView(linearLayout3, layoutParams3);

			TextView t3 = new TextView(this);
			t3.setText(R.string.third_group);
			TextView t4 = new TextView(this);
			t4.setText(R.string.fourth_group);
			final EditText input121 = new EditText(this);
			input121.setCursorVisible(false);
			input121.setFocusable(false);
			input121.setFocusableInTouchMode(false);
			input121.setOnClickListener(onClickListener);
			final EditText input122 = new EditText(this);
			input122.setCursorVisible(false);
			input122.setFocusable(false);
			input122.setFocusableInTouchMode(false);
			input122.setOnClickListener(onClickListener);

			LinearLayout.LayoutParams t3Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			t3Params.setMargins(20, 0, 0, 0);
			LinearLayout.LayoutParams editIt2 = new LinearLayout.LayoutParams(
					dip2px(80), dip2px(40), 1);
			editIt2.setMargins(0, 0, 0, 0);
			linearLayout3.addView(t3, t3Params);
			linearLayout3.addView(input121, editIt2);
			linearLayout3.addView(t4, t3Params);
			linearLayout3.addView(input122, editIt2);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
					.setView(layout)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									try {
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										field.set(dialog, true);
									} catch (Exception e) {
										e.printStackTrace();
									}
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									try {
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// There is no validation here: blanks are skipped and the
										// flag stays true, so confirm closes the dialog whatever
										// was entered.
										field.set(dialog, true);
										String fixTime = "";
										// For example, 08:00 and 12:00 in the first two fields
										// give 08:00,12:00, sent as 08:00,12:00-0. With all four
										// blank, the parameter is just -0.
										if (input111.getText().toString().trim().length() > 0) {
											fixTime += input111.getText().toString()
													.trim() + ",";
										}
										if (input112.getText().toString().trim().length() > 0) {
											fixTime += input112.getText().toString()
													.trim() + ",";
										}
										if (input121.getText().toString().trim().length() > 0) {
											fixTime += input121.getText().toString()
													.trim() + ",";
										}
										if (input122.getText().toString().trim().length() > 0) {
											fixTime += input122.getText().toString()
													.trim() + ",";
										}
										if (fixTime.length() > 0) {
											fixTime = fixTime.substring(0, fixTime.length() - 1);
										}
										// Model 332 sends BSJUPLOAD and model 390 sends 808CLOCK;
										// any other model reaching this dialog sends nothing.
										if (model == 332) {
											sendCommand("BSJUPLOAD", fixTime + "-0", 1);
										} else if (model == 390) {
											sendCommand("808CLOCK", fixTime + "-0", 1);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
			builder.create();
			builder.show();
		} else if (list.get(position).equals(
				getResources().getString(R.string.upload_interval))) {// 上传间隔
			// Model 390 asks for heartbeat, LBS and GPS intervals in three separate number fields.
			if (model == 390) {

				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				lp1.setMargins(5, 5, 0, 0);

				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				TextView textView1 = new TextView(this);
				textView1.setText(R.string.upload_interval_heart_beats);
				layout.addView(textView1, lp1);

				final EditText input1 = new EditText(this);
				input1.setFocusable(true);
				input1.setInputType(InputType.TYPE_CLASS_NUMBER);
				layout.addView(input1);

				TextView textView2 = new TextView(this);
				textView2.setText(R.string.upload_interval_LBS390);
				layout.addView(textView2, lp1);

				final EditText input2 = new EditText(this);
				input2.setFocusable(true);
				input2.setInputType(InputType.TYPE_CLASS_NUMBER);
				layout.addView(input2);

				TextView textView3 = new TextView(this);
				textView3.setText(R.string.upload_interval_GPS390);
				layout.addView(textView3, lp1);

				final EditText input3 = new EditText(this);
				input3.setFocusable(true);
				input3.setInputType(InputType.TYPE_CLASS_NUMBER);
				layout.addView(input3);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(list.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
											// Each field's empty test comes before its parse, and
											// || stops at the first true test, so a blank field
											// shows the error without reaching parseInt. The
											// minimums are 10 for heartbeat and 5 for LBS and GPS,
											// with no maximums. A failure keeps the dialog open.
											if (
													input1.getText().toString().length() == 0
															||Integer.parseInt(input1.getText().toString()) < 10
															|| input2.getText().toString().length() == 0
															|| Integer.parseInt(input2.getText().toString()) < 5
															|| input3.getText().toString().length() == 0
															|| Integer.parseInt(input3.getText().toString()) < 5) {
												Toast.makeText(Setting.this, R.string.parameter_error, 3000).show();
												field.set(dialog, false);
												return;
											}
											// The parameter order is LBS, GPS, heartbeat, which
											// differs from the field order. For example, heartbeat
											// 60, LBS 300 and GPS 30 are sent as 300-30-60.
											sendCommand("808UPLOAD",
													input2.getText()
															.toString() + "-"
															+ input3.getText()
															.toString() + "-"
															+ input1.getText()
															.toString(), 1);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
				builder.create();
				builder.show();
			} else if (model == 332) {
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				lp1.setMargins(5, 5, 0, 0);

				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				TextView textView2 = new TextView(this);
				textView2.setText(R.string.upload_interval_LBS332);
				layout.addView(textView2, lp1);

				final EditText input2 = new EditText(this);
				input2.setFocusable(true);
				input2.setInputType(InputType.TYPE_CLASS_NUMBER);
				layout.addView(input2);

				TextView textView3 = new TextView(this);
				textView3.setText(R.string.upload_interval_GPS332);
				layout.addView(textView3, lp1);

				final EditText input3 = new EditText(this);
				input3.setFocusable(true);
				input3.setInputType(InputType.TYPE_CLASS_NUMBER);
				layout.addView(input3);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(list.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
											// Model 332 requires LBS and GPS values of at least 6.
											// The same empty-before-parse ordering keeps blank
											// fields away from parseInt.
											if (
													input2.getText().toString().length() == 0
															|| Integer.parseInt(input2.getText().toString()) < 6
															|| input3.getText().toString().length() == 0
															|| Integer.parseInt(input3.getText().toString()) < 6) {
												Toast.makeText(Setting.this, R.string.parameter_error, 3000).show();
												field.set(dialog, false);
												return;
											}
											// Sent as LBS-GPS, for example 60-30.
											sendCommand("LS800",
													input2.getText()
															.toString() + "-"
															+ input3.getText()
															.toString(), 1);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
				builder.create();
				builder.show();
			} else if (model == 183) {
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				lp1.setMargins(5, 5, 0, 0);

				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				final EditText input2 = new EditText(this);
				input2.setFocusable(true);
				input2.setInputType(InputType.TYPE_CLASS_NUMBER);
				input2.setHint(R.string.Time10_3600seconds);
				layout.addView(input2);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(list.get(position))
						.setView(layout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception e) {
											e.printStackTrace();
										}
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
											field.setAccessible(true);
											field.set(dialog, true);
											// Model 183 takes a single interval from 10 to 3600,
											// sent as UPLOAD; an empty or out-of-range entry keeps
											// the dialog open.
											if (
													input2.getText().toString().length() == 0
															|| Integer.parseInt(input2.getText().toString()) < 10
															|| Integer.parseInt(input2.getText().toString()) > 3600) {
												Toast.makeText(Setting.this, R.string.parameter_error, 3000).show();
												field.set(dialog, false);
												return;
											}
											sendCommand("UPLOAD", input2.getText().toString(), 1);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
				builder.create();
				builder.show();
			}
		} else if (!list.get(position).equals(
				getResources().getString(R.string.oiloff))
				&& !list.get(position).equals(getResources().getString(R.string.startup))) {
			// Oil on and turned off skip this whole block and reach the HFY confirmation; oil off
			// and start-up already went to the DY confirmation one level up.
			if (!list.get(position).equals(getResources().getString(R.string.oilon))
					&& !list.get(position).equals(getResources().getString(R.string.turnedoff))) {
				// Parameterless commands only ask for confirmation, then send an empty parameter
				// with reply id 1. Set fence sends SF and remove fence sends CF.
				if (list.get(position).equals(
						getResources().getString(R.string.setfence))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(list.get(position))
							.setMessage(R.string.sure_send_command)
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											sendCommand("SF", "", 1);
										}
									});
					builder.create();
					builder.show();
				} else if (list.get(position).equals(
						getResources().getString(R.string.removefence))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(list.get(position))
							.setMessage(R.string.sure_send_command)
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											sendCommand("CF", "", 1);
										}
									});
					builder.create();
					builder.show();
				} else if (list.get(position).equals(
						getResources().getString(R.string.monitor_on))) {// 监听开
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(list.get(position))
							.setMessage(R.string.sure_send_command)
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											sendCommand("YSJLISTENON", "", 1);
										}
									});
					builder.create();
					builder.show();
				} else if (list.get(position).equals(
						getResources().getString(R.string.monitor_off))) {// 监听关
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(list.get(position))
							.setMessage(R.string.sure_send_command)
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											sendCommand("YSJLISTENOFF", "", 1);
										}
									});
					builder.create();
					builder.show();
				} else if (list.get(position).equals(
						getResources().getString(R.string.query_set))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(list.get(position))
							.setMessage(R.string.sure_send_command)
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											sendCommand("TS", "", 1);
										}
									});

					builder.create();
					builder.show();
				} else if (list.get(position).equals(
						getResources().getString(R.string.auto_answer_switch))) {
					// Close and open map to indexes 0 and 1, and the index itself is sent as the
					// GSMANT parameter. This spinner is not preselected, so it always opens on
					// close.
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					String[] items = new String[] {
							getResources().getString(R.string.close),
							getResources().getString(R.string.open) };
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item, items);
					final Spinner spinner1 = new Spinner(this);
					spinner1.setAdapter(adapter);
					layout.addView(spinner1);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(list.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											sendCommand("GSMANT",
													String.valueOf(spinner1.getSelectedItemPosition()), 1);
										}
									});
					builder.create();
					builder.show();
				} else if (list.get(position).equals(
						getResources().getString(R.string.sos_sms_alert_switch))) {
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					// 初始选中上次发送
					String[] items = new String[] {
							getResources().getString(R.string.close),
							getResources().getString(R.string.open) };
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item, items);
					final Spinner spinner1 = new Spinner(this);
					spinner1.setAdapter(adapter);
					// Preselects the SOSSMS value from the settings reply and sends the chosen
					// index as SOSSMS.
					spinner1.setSelection(SOSSMS);
					layout.addView(spinner1);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(list.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											bakSOSSMS = spinner1.getSelectedItemPosition();
											sendCommand("SOSSMS", String.valueOf(bakSOSSMS), 1);
										}
									});
					builder.create();
					builder.show();
				} else if (list.get(position).equals(
						getResources().getString(R.string.low_power_sms_alert_switch))) {
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					// 初始选中上次发送
					String[] items = new String[] {
							getResources().getString(R.string.close),
							getResources().getString(R.string.open) };
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item, items);
					final Spinner spinner1 = new Spinner(this);
					spinner1.setAdapter(adapter);
					// Preselects the LOWBAT value from the settings reply and sends the chosen
					// index as LOWBAT.
					spinner1.setSelection(LOWBAT);
					layout.addView(spinner1);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(list.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											bakLOWBAT = spinner1.getSelectedItemPosition();
											sendCommand("LOWBAT", String.valueOf(bakLOWBAT), 1);
										}
									});
					builder.create();
					builder.show();
				} else if (list.get(position).equals(
						getResources().getString(R.string.shock_alarm_SMS_switch))) {
					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					// 初始选中上次发送
					String[] items = new String[] {
							getResources().getString(R.string.close),
							getResources().getString(R.string.open) };
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item, items);
					final Spinner spinner1 = new Spinner(this);
					spinner1.setAdapter(adapter);
					// SHAVE is preselected from the settings reply and sent back the same way, as
					// a 0 or 1 index.
					spinner1.setSelection(SHAVE);
					layout.addView(spinner1);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(list.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											bakSHAVE = spinner1.getSelectedItemPosition();
											sendCommand("SHAVE", String.valueOf(bakSHAVE), 1);
										}
									});
					builder.create();
					builder.show();
				} else if (list.get(position).equals(
						getResources().getString(R.string.work_pattern))) {// 工作模式
					// Models 180 and 181 reuse uploadTime as a spinner index from 0 to 2. Any
					// value of 3 or more, including the default 60, is reset to 0 first so
					// setSelection gets a valid index. The chosen index is sent as WKMD.
					if (model == 180 || model == 181) {
						if (uploadTime >= 3) {
							uploadTime = 0;
						}
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						String[] items = new String[] {
								getResources().getString(R.string.work_pattern_1),
								getResources().getString(R.string.work_pattern_2),
								getResources().getString(R.string.work_pattern_3) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						spinner1.setSelection(uploadTime);
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												bakuploadTime = spinner1.getSelectedItemPosition();
												sendCommand("WKMD", String.valueOf(bakuploadTime), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (model == 182) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						// 初始选中上次发送
						String[] items = new String[] {
								getResources().getString(R.string.quick_positioning_mode),
								getResources().getString(R.string.smart_model),
								getResources().getString(R.string.once_a_day) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						// WKMD values 0 to 2 preselect the matching entry; any other value leaves
						// the spinner on its first entry. The chosen index is sent back as WKMD.
						switch (WKMD) {
							case 0:
								spinner1.setSelection(0);
								break;
							case 1:
								spinner1.setSelection(1);
								break;
							case 2:
								spinner1.setSelection(2);
								break;
						}
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												bakWKMD = spinner1.getSelectedItemPosition();
												switch (bakWKMD) {
													case 0:
														bakWKMD = 0;
														break;
													case 1:
														bakWKMD = 1;
														break;
													case 2:
														bakWKMD = 2;
														break;
												}
												sendCommand("WKMD", String.valueOf(bakWKMD), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (model == 162) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						// 初始选中上次发送
						String[] items = new String[] {
								getResources().getString(R.string.work_pattern_4),
								getResources().getString(R.string.work_pattern_5),
								getResources().getString(R.string.work_pattern_6) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						// YSJSLEEP values 0 to 2 preselect the matching entry, and the chosen
						// index is sent back as YSJSLEEP.
						switch (YSJSLEEP) {
							case 0:
								spinner1.setSelection(0);
								break;
							case 1:
								spinner1.setSelection(1);
								break;
							case 2:
								spinner1.setSelection(2);
								break;
						}
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												bakYSJSLEEP = spinner1.getSelectedItemPosition();
												sendCommand("YSJSLEEP", String.valueOf(bakYSJSLEEP), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (model != 150 && model != 152) {
						// Models other than 150 and 152 choose among 60, 600 and 3600. The index
						// is mapped to that number before UPLOAD is sent; the second entry, for
						// example, sends 600. After the server accepts, uploadTime becomes 600, so
						// the next opening preselects it.
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);

						// 初始选中上次发送
						String[] items = new String[] {
								getResources().getString(R.string.gps_location_60),
								getResources().getString(R.string.gps_location_600),
								getResources().getString(R.string.gps_location_3600) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						// A stored interval other than these three leaves the spinner on its first
						// entry.
						if (uploadTime == 60) {
							spinner1.setSelection(0);
						} else if (uploadTime == 600) {
							spinner1.setSelection(1);
						} else if (uploadTime == 3600) {
							spinner1.setSelection(2);
						}
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												bakuploadTime = spinner1.getSelectedItemPosition();
												if (bakuploadTime == 0) {
													bakuploadTime = 60;
												} else if (bakuploadTime == 1) {
													bakuploadTime = 600;
												} else if (bakuploadTime == 2) {
													bakuploadTime = 3600;
												}
												sendCommand("UPLOAD", String.valueOf(bakuploadTime), 1);
											}
										});
						builder.create();
						builder.show();
					} else {
						// Models 150 and 152 use 30, 3600 and 43200 instead, mapped from the index
						// and sent as UPLOAD in the same way.
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);

						// 初始选中上次发送
						String[] items = new String[] {
								getResources().getString(R.string.work_pattern_30),
								getResources().getString(R.string.work_pattern_3600),
								getResources().getString(R.string.work_pattern_43200) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						if (uploadTime == 30) {
							spinner1.setSelection(0);
						} else if (uploadTime == 3600) {
							spinner1.setSelection(1);
						} else if (uploadTime == 43200) {
							spinner1.setSelection(2);
						}
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												bakuploadTime = spinner1.getSelectedItemPosition();
												if (bakuploadTime == 0) {
													bakuploadTime = 30;
												} else if (bakuploadTime == 1) {
													bakuploadTime = 3600;
												} else if (bakuploadTime == 2) {
													bakuploadTime = 43200;
												}
												sendCommand("UPLOAD", String.valueOf(bakuploadTime), 1);
											}
										});
						builder.create();
						builder.show();
					}
				} else if (!list.get(position).equals(getResources().getString(R.string.centernumber))
						&& !list.get(position).equals(getResources().getString(R.string.set_master_number))
						&& !list.get(position).equals(getResources().getString(R.string.center_number))) {
					// Labels that reach this chain are not one of the three main-number items;
					// centernumber, set_master_number and center_number go to the final else
					// below.
					if (list.get(position).equals(
							getResources().getString(R.string.center_number2))) {// 中心号码
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						final EditText input1 = new EditText(this);
						input1.setHint(getResources().getString(R.string.phoneNumber));
						input1.setFocusable(true);
						input1.setInputType(InputType.TYPE_CLASS_PHONE);
						input1.setText(centerPhone);
						layout.addView(input1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// The number is trimmed. Models 150 and 152 send
												// CENTER, whose bak value replaces centerPhone once
												// the server accepts; other models send YSJCENTER.
												bakcenterPhone = input1.getText()
														.toString().trim();
												if (model == 150 || model == 152) {
													sendCommand("CENTER", bakcenterPhone, 1);
												} else {
													sendCommand("YSJCENTER", bakcenterPhone, 1);
												}
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.regular_boot_mode))) {
						// Regular boot mode: hour mode sends 1 to 24 unchanged, and day mode sends
						// the day count plus 100.
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						String[] items = new String[] {
								getResources().getString(R.string.regular_boot_mode_hour),
								getResources().getString(R.string.regular_boot_mode_day) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						layout.addView(spinner1);
						final EditText input1 = new EditText(this);
						input1.setFocusable(true);
						input1.setInputType(InputType.TYPE_CLASS_NUMBER);
						input1.setText(centerPhone);
						layout.addView(input1);
						// 大于100表示按天，否则按小时
						if (YSJPOWER > 100) {
							// For example, YSJPOWER 105 opens in day mode showing 5, while 12
							// opens in hour mode showing 12.
							spinner1.setSelection(1);
							input1.setHint(getResources().getString(R.string.regular_boot_mode_day_des));
							input1.setText(String.valueOf(YSJPOWER - 100));
						} else {
							input1.setText(String.valueOf(YSJPOWER));
							input1.setHint(getResources().getString(R.string.regular_boot_mode_hour_des));
						}
						// Switching mode swaps the hint between hour and day ranges and clears the
						// field, because a number valid for one mode is read differently in the
						// other. The selection reported when the dialog first lays out keeps the
						// prefilled value.
						final boolean[] laidOut = new boolean[1];
						spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int index, long itemId) {
								if (index == 1) {
									input1.setHint(R.string.regular_boot_mode_day_des);
								} else {
									input1.setHint(R.string.regular_boot_mode_hour_des);
								}
								if (laidOut[0])
									input1.setText("");
								laidOut[0] = true;
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												try {
													Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
													field.setAccessible(true);
													field.set(dialog, true);
												} catch (Exception e) {
													e.printStackTrace();
												}
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												try {
													Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
													field.setAccessible(true);
													field.set(dialog, true);
													if (input1.getText().toString().trim().length() == 0) {
														Toast.makeText(Setting.this, R.string.regular_boot_mode_error, 3000).show();
														field.set(dialog, false);
														return;
													}
													// The parse comes before the range check. An entry
													// too large for an int throws, is caught below and
													// closes the dialog without sending, because the
													// flag is already true.
													bakYSJPOWER = Integer.parseInt(input1.getText().toString().trim());
													if (spinner1.getSelectedItemPosition() == 0) {
														if (bakYSJPOWER < 1 || bakYSJPOWER > 24) {
															Toast.makeText(Setting.this, R.string.regular_boot_mode_error, 3000).show();
															field.set(dialog, false);
															return;
														}
													} else {
														// Day mode adds 100 before checking, so only 2 to 7
														// days pass: 5 becomes 105 and is accepted, while 1
														// becomes 101 and keeps the dialog open.
														bakYSJPOWER = bakYSJPOWER + 100;
														if (bakYSJPOWER < 102 || bakYSJPOWER > 107) {
															Toast.makeText(Setting.this, R.string.regular_boot_mode_error, 3000).show();
															field.set(dialog, false);
															return;
														}
													}
													sendCommand("YSJPOWER", String.valueOf(bakYSJPOWER), 1);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.whitelist))) {// 白名单
						// The stored whitelist is split on commas only when it is longer than four
						// characters; a shorter or null value leaves all five fields empty.
						// Entries prefill the fields in order, up to five.
						String[] number = null;
						if (bmd != null && bmd.length() > 4) {
							number = bmd.split(",");
						}
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						final EditText input1 = new EditText(this);
						input1.setHint(getResources().getString(R.string.phoneNumber) + "1");
						input1.setFocusable(true);
						input1.setInputType(InputType.TYPE_CLASS_PHONE);
						if (number != null && number.length >= 1) {
							input1.setText(number[0]);
						}
						layout.addView(input1);
						final EditText input2 = new EditText(this);
						input2.setHint(getResources().getString(R.string.phoneNumber) + "2");
						input2.setFocusable(true);
						input2.setInputType(InputType.TYPE_CLASS_PHONE);
						if (number != null && number.length >= 2) {
							input2.setText(number[1]);
						}
						layout.addView(input2);
						final EditText input3 = new EditText(this);
						input3.setHint(getResources().getString(R.string.phoneNumber) + "3");
						input3.setFocusable(true);
						input3.setInputType(InputType.TYPE_CLASS_PHONE);
						if (number != null && number.length >= 3) {
							input3.setText(number[2]);
						}
						layout.addView(input3);
						final EditText input4 = new EditText(this);
						input4.setHint(getResources().getString(R.string.phoneNumber) + "4");
						input4.setFocusable(true);
						input4.setInputType(InputType.TYPE_CLASS_PHONE);
						if (number != null && number.length >= 4) {
							input4.setText(number[3]);
						}
						layout.addView(input4);
						final EditText input5 = new EditText(this);
						input5.setHint(getResources().getString(R.string.phoneNumber) + "5");
						input5.setFocusable(true);
						input5.setInputType(InputType.TYPE_CLASS_PHONE);
						if (number != null && number.length >= 5) {
							input5.setText(number[4]);
						}
						layout.addView(input5);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// All five fields are joined with commas even when
												// blank, so clearing every field sends four bare
												// commas. On acceptance this string replaces bmd.
												bakbmd = input1.getText().toString()
														+ ","
														+ input2.getText().toString()
														+ ","
														+ input3.getText().toString()
														+ ","
														+ input4.getText().toString()
														+ ","
														+ input5.getText().toString();
												sendCommand("WHITELIST1", bakbmd, 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.sos_number))) {// SOS号码
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						final EditText input1 = new EditText(this);
						input1.setHint(getResources().getString(R.string.phoneNumber) + "1");
						input1.setFocusable(true);
						input1.setInputType(InputType.TYPE_CLASS_PHONE);
						input1.setText(sos1);
						layout.addView(input1);
						final EditText input2 = new EditText(this);
						input2.setHint(getResources().getString(R.string.phoneNumber) + "2");
						input2.setFocusable(true);
						input2.setInputType(InputType.TYPE_CLASS_PHONE);
						input2.setText(sos2);
						layout.addView(input2);
						final EditText input3 = new EditText(this);
						input3.setHint(getResources().getString(R.string.phoneNumber) + "3");
						input3.setFocusable(true);
						input3.setInputType(InputType.TYPE_CLASS_PHONE);
						input3.setText(sos3);
						layout.addView(input3);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// The three SOS numbers are sent as one
												// comma-separated parameter, blanks included.
												baksos1 = input1.getText().toString();
												baksos2 = input2.getText().toString();
												baksos3 = input3.getText().toString();
												sendCommand(
														"SOS",
														input1.getText().toString()
																+ ","
																+ input2.getText().toString()
																+ ","
																+ input3.getText().toString(),
														1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.vibration_alarm_switch))) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						// 初始选中上次发送
						String[] items = new String[] {
								getResources().getString(R.string.close),
								getResources().getString(R.string.open) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						// vib from the settings reply preselects the spinner, and the chosen index
						// is sent as BT.
						spinner1.setSelection(vib);
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												bakvib = spinner1.getSelectedItemPosition();
												sendCommand("BT", String.valueOf(bakvib), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.led))) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						// 初始选中上次发送
						String[] items = new String[] {
								getResources().getString(R.string.close),
								getResources().getString(R.string.open),
								getResources().getString(R.string.flash) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						// The LED spinner has three entries, close, open and flash, sent as index
						// 0 to 2 with LEDSET and preselected from led.
						spinner1.setSelection(led);
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												bakled = spinner1.getSelectedItemPosition();
												sendCommand("LEDSET", String.valueOf(bakled), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.off_alarm_switch))) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						String[] items = new String[] {
								getResources().getString(R.string.close),
								getResources().getString(R.string.open) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						// Preselects the remove value and sends the chosen index as REMOVE.
						spinner1.setSelection(remove);
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												sendCommand("REMOVE",
														String.valueOf(spinner1.getSelectedItemPosition()), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.set_overspeed))) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						final EditText input1 = new EditText(this);
						input1.setFocusable(true);
						input1.setInputType(InputType.TYPE_CLASS_NUMBER);
						input1.setHint(getResources().getString(R.string.Speedkmh));
						// A stored speed with a decimal point is rounded for display, so 80.6
						// shows as 81. The typed text is sent unchanged as OVERSED.
						if (!TextUtils.isEmpty(overspeed)) {
							if (overspeed.contains(".")) {
								input1.setText(""
										+ Math.round(Double.parseDouble(overspeed)));
							} else {
								input1.setText(overspeed);
							}
						}
						layout.addView(input1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												bakoverspeed = input1.getText().toString();
												sendCommand("OVERSED", bakoverspeed, 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.low_battery_alarm))) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						String[] items = new String[] {
								getResources().getString(R.string.close),
								getResources().getString(R.string.open) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						// The lower-case lowbat field preselects this spinner, and the index is
						// sent as LOWBAT.
						spinner1.setSelection(lowbat);
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												baklowbat = spinner1.getSelectedItemPosition();
												sendCommand("LOWBAT", String.valueOf(baklowbat), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.voice_monitoring))) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						final EditText input1 = new EditText(this);
						input1.setHint(getResources().getString(R.string.monitor_number));
						input1.setFocusable(true);
						input1.setInputType(InputType.TYPE_CLASS_PHONE);
						// Prefilled from the monitor number saved in AppData by a previous
						// confirm.
						input1.setText(AppData.GetInstance(this).getMonitorPhone());
						layout.addView(input1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// The number is saved before the empty check, so an
												// empty entry clears the saved number and sends
												// nothing. Otherwise the command depends on the
												// model: CALL for 350, JT for 182 and MONITOR for
												// the rest.
												AppData.GetInstance(Setting.this).setMonitorPhone(input1.getText().toString());
												if (input1.getText().toString().length() > 0) {
													if (model == 350) {
														sendCommand("CALL", input1.getText().toString(), 1);
													} else if (model == 182) {
														sendCommand("JT", input1.getText().toString(), 1);
													} else {
														sendCommand("MONITOR", input1.getText().toString(), 1);
													}
												}
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.dialing))) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						final EditText input1 = new EditText(this);
						input1.setHint(getResources().getString(R.string.monitor_number));
						input1.setFocusable(true);
						input1.setInputType(InputType.TYPE_CLASS_PHONE);
						input1.setText(AppData.GetInstance(this).getMonitorPhone());
						layout.addView(input1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// Follows the same save-then-send rule; a non-empty
												// number is sent as CALL.
												AppData.GetInstance(Setting.this).setMonitorPhone(input1.getText().toString());
												if (input1.getText().toString().length() > 0) {
													sendCommand("CALL", input1.getText().toString(), 1);
												}
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.removeAlert))) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						// 初始选中上次发送
						String[] items = new String[] {
								getResources().getString(R.string.close),
								getResources().getString(R.string.open) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						// Uses the same remove value and REMOVE command as the off-alarm switch.
						spinner1.setSelection(remove);
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												sendCommand("REMOVE",
														String.valueOf(spinner1.getSelectedItemPosition()), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.alarmVibration))) {
						if (model == 182) {
							LinearLayout layout = new LinearLayout(this);
							layout.setOrientation(LinearLayout.VERTICAL);

							String[] items = new String[]{
									getResources().getString(R.string.close),
									getResources().getString(R.string.open)
							};
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,items);
							final Spinner spinner1 = new Spinner(this);
							spinner1.setAdapter(adapter);
							// Only ZD values 0 and 1 preselect an entry; larger values leave the
							// spinner on close. The index is sent as ZD.
							if (ZD < 2) {
								spinner1.setSelection(ZD);
							}
							layout.addView(spinner1);

							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(list.get(position)).setView(layout)
									.setNegativeButton(getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
												}
											})
									.setPositiveButton(getString(R.string.confirm),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													bakZD = spinner1.getSelectedItemPosition();
													sendCommand("ZD", String.valueOf(bakZD), 1);
												}
											});
							builder.create();
							builder.show();
						} else {
							LinearLayout layout = new LinearLayout(this);
							layout.setOrientation(LinearLayout.VERTICAL);
							String[] items = new String[]{
									getResources().getString(R.string.close),
									getResources().getString(R.string.open)};
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
									android.R.layout.simple_spinner_item, items);
							final Spinner spinner1 = new Spinner(this);
							spinner1.setAdapter(adapter);
							// Models other than 182 preselect from senalm and send the index as
							// SENALM.
							spinner1.setSelection(senalm);
							layout.addView(spinner1);
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(list.get(position)).setView(layout)
									.setNegativeButton(getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
												}
											})
									.setPositiveButton(getString(R.string.confirm),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													sendCommand("SENALM", String.valueOf(spinner1.getSelectedItemPosition()), 1);
												}
											});
							builder.create();
							builder.show();
						}
					} else if (list.get(position).equals(
							getResources().getString(R.string.alarmDisplacement))) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						String[] items = new String[] {
								getResources().getString(R.string.close),
								getResources().getString(R.string.open) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						// movealm preselects the spinner, and the index is sent as MOVEALM.
						spinner1.setSelection(movealm);
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												sendCommand("MOVEALM",
														String.valueOf(spinner1.getSelectedItemPosition()), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.shutdown))) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// POWEROFF uses reply id 10, so there is no waiting
												// dialog or polling; the user sees only whether it
												// was queued.
												sendCommand("POWEROFF", "", 10);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.devicerestart))) {// 重启指令
						// Restart sends CQ with reply id 10 for models 180, 181 and 183, the
						// models whose lists include this label.
						if (model == 180 || model == 181 || model == 183) {
							LinearLayout layout = new LinearLayout(this);
							layout.setOrientation(LinearLayout.VERTICAL);
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(list.get(position)).setView(layout)
									.setNegativeButton(getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
												}
											}).setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											sendCommand("CQ", "", 10);
										}
									});
							builder.create();
							builder.show();
						}
					} else if (list.get(position).equals(
							getResources().getString(R.string.devicesleep))) {
						// Sleep applies to models 180 and 181 and sends OFF with reply id 10.
						if (model == 180 || model == 181) {
							LinearLayout layout = new LinearLayout(this);
							layout.setOrientation(LinearLayout.VERTICAL);
							AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
							builder1.setTitle(list.get(position)).setView(layout)
									.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									sendCommand("OFF", "", 10);
								}
							});
							builder1.create();
							builder1.show();
						}
					} else if (list.get(position).equals(
							getResources().getString(R.string.languageAndTimeZone))) {// 语言和时区
						// Delegated to its own method so that an empty time zone can reopen the
						// dialog by calling that method again.
						languageAndTimeZone();
					} else if (list.get(position).equals(
							getResources().getString(R.string.work_model_custom))) {// 自定义周期上传间隔
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						final EditText input1 = new EditText(this);
						input1.setHint(getResources().getString(R.string.upload_interval_custom));
						input1.setFocusable(true);
						input1.setInputType(InputType.TYPE_CLASS_NUMBER);
						input1.setText(WKMD1);
						layout.addView(input1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												if (TextUtils.isEmpty(input1.getText().toString())) {
													return;
												}
												bakWKMD1 = input1.getText().toString();
												if (Integer.valueOf(bakWKMD1) >= 60 && Integer.valueOf(bakWKMD1) <= 7200)
													sendCommand("WKMD1", String.valueOf(bakWKMD1), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.alarm_type))) {// 报警类型
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						// 下拉框
						String[] items = new String[] {
								getResources()
										.getString(R.string.only_servers),
								getResources()
										.getString(R.string.sms_servers),
								getResources()
										.getString(R.string.phone_servers),
								getResources()
										.getString(R.string.phone_sms) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						// MC values 0 to 3 preselect the matching entry; the chosen index is sent
						// as MC.
						if (MC < 4) {
							spinner1.setSelection(MC);
						}
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												bakMC = spinner1.getSelectedItemPosition();
												sendCommand("MC", String.valueOf(bakMC), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.fall_off_alarm))) {// 脱落报警开关
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						// 下拉框
						// 0: 关闭 1: 开启
						// 初始选中上次发送
						String[] items = new String[] {
								getResources().getString(R.string.close),
								getResources().getString(R.string.open) };
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_spinner_item, items);
						final Spinner spinner1 = new Spinner(this);
						spinner1.setAdapter(adapter);
						// LA values 0 and 1 preselect the matching entry; the chosen index is sent
						// as LA.
						if (LA < 2) {
							spinner1.setSelection(LA);
						}
						layout.addView(spinner1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												bakLA = spinner1.getSelectedItemPosition();
												sendCommand("LA", String.valueOf(bakLA), 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.device_reboot))) {// 重启指令
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// Reboot sends RESET with an empty parameter and is
												// polled with reply id 1.
												sendCommand("RESET",
														 "", 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.offline_activation))) {
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						final EditText input1 = new EditText(this);
						input1.setHint(getResources().getString(R.string.phoneNumber));
						input1.setFocusable(true);
						input1.setInputType(InputType.TYPE_CLASS_NUMBER);
						input1.setText(AppData.GetInstance(this).getPhoneNumber());
						layout.addView(input1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// Offline activation skips the server. It saves the
												// number in AppData, then opens the messaging app
												// addressed to it with the fixed body LMT,0#. The
												// success toast appears as soon as the messaging app
												// is started.
												String sms_number = input1.getText()
														.toString().trim();
												if (TextUtils.isEmpty(sms_number)) {
													return;
												}
												AppData.GetInstance(Setting.this).setPhoneNumber(sms_number);
												Intent intent = new Intent(Intent.ACTION_SENDTO,
														Uri.parse("smsto:" + sms_number));
												intent.putExtra("sms_body", "LMT,0#");
												startActivity(intent);

												Toast.makeText(Setting.this,R.string.commandsendsuccess, 1).show();
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.long_audio))) {
						// Long audio opens a separate screen instead of a dialog.
						Intent intent = new Intent();
						intent.setClass(Setting.this, Audio.class);
						startActivity(intent);
					} else if (list.get(position).equals(
							getResources().getString(R.string.penetrate))) {// 穿透指令
						LinearLayout layout = new LinearLayout(this);
						layout.setOrientation(LinearLayout.VERTICAL);
						final EditText input1 = new EditText(this);
						input1.setHint(getResources().getString(R.string.penetrate));
						input1.setFocusable(true);
						input1.setInputType(InputType.TYPE_CLASS_TEXT);
						layout.addView(input1);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setView(layout)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												String content = input1.getText().toString();
												// An empty entry opens a fresh copy of this dialog
												// for the same position instead of sending; text is
												// sent as TOUCHUAN.
												if (content.length() == 0) {
													showAlertDialog(position);
													return;
												}
												sendCommand("TOUCHUAN", content, 1);
											}
										});
						builder.create();
						builder.show();
					} else if (list.get(position).equals(
							getResources().getString(R.string.instant_positioning))) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position))
								.setMessage(R.string.sure_send_command)
								.setNegativeButton(getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										})
								.setPositiveButton(getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// CR takes no parameter and is polled with reply id
												// 1.
												sendCommand("CR", "", 1);
											}
										});
						builder.create();
						builder.show();
					}
				} else {
					// 中心号码
					LinearLayout layout = new LinearLayout(this);
					// All three main-number labels, centernumber, set_master_number and
					// center_number, end up here.
					layout.setOrientation(LinearLayout.VERTICAL);
					final EditText input1 = new EditText(this);
					input1.setHint(getResources().getString(R.string.phoneNumber));
					input1.setFocusable(true);
					input1.setInputType(InputType.TYPE_CLASS_PHONE);
					// The prefill source depends on the model: centerPhone for 180/181/183/159/350,
					// UR for 182.
					if (model == 180 || model == 181 || model == 183 || model == 159 || model == 350) {
						input1.setText(centerPhone);
					} else if (model == 182) {
						input1.setText(UR);
					}
					layout.addView(input1);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(list.get(position))
							.setView(layout)
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Models 180, 181, 183, 159 and 350 send CENTER, whose
											// value replaces centerPhone after acceptance. Model
											// 182 sends UR, and other models send nothing.
											if (model == 180 || model == 181 || model == 183 ||model == 159 || model == 350) {
												bakcenterPhone = input1.getText().toString();
												sendCommand("CENTER", bakcenterPhone, 1);
											}else if(model == 182){
												bakUR = input1.getText().toString();
												sendCommand("UR", bakUR, 1);
											}
										}
									});
					builder.create();
					builder.show();
				}
			} else {
				// Oil on and turned off send HFY after confirmation.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(list.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								sendCommand("HFY", "", 1);
							}
						});
				builder.create();
				builder.show();
			}
		} else {
			// Oil off and start-up send DY after confirmation.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(list.get(position))
					.setMessage(R.string.sure_send_command)
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									sendCommand("DY", "", 1);
								}
							});
			builder.create();
			builder.show();
		}
	}

	/**
	 * Builds the language and time-zone dialog from the class-level views, so each call replaces
	 * those created by the previous one.
	 */
	private void languageAndTimeZone() {
		// 语言和时区
		inearLayout = new LinearLayout(this);
		inearLayout.setOrientation(LinearLayout.VERTICAL);

		// 下拉框
		// 0为英文，1为中文

		String[] items = new String[] {
				getResources().getString(R.string.language_en),
				getResources().getString(R.string.language_cn) };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		spinner1 = new Spinner(this);
		spinner1.setAdapter(adapter);
		inearLayout.addView(spinner1);

		input1 = new EditText(this);
		input1.setHint(getResources().getString(R.string.timeZone));
		input1.setFocusable(true);
		input1.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		inearLayout.addView(input1);

		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.languageAndTimeZone))
				.setView(inearLayout)
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// A selection other than 0 or 1, such as -1 when nothing is
								// selected, falls back to 0.
								int language = spinner1.getSelectedItemPosition();
								switch (language) {
								case 0:
									language = 0;
									break;
								case 1:
									language = 1;
									break;
								default:
									language = 0;
									break;
								}
								String timeText = input1.getText().toString();
								// An empty time zone rebuilds and shows the dialog again instead
								// of sending. Otherwise LZ goes out as language,zone; for example,
								// 1,8.
								if (timeText.length() == 0) {
									languageAndTimeZone();
									return;
								} else {
									sendCommand("LZ", language + "," + timeText, 1);
								}
							}
						});
		builder.create();
		builder.show();
	}

	/**
	 * Sends one command for the selected device. type becomes the WebService id, which
	 * onWebServiceReceive uses to choose between polling (1) and a queued-only toast (10). command
	 * is stored first so the reply handler can tell which pending value to promote; a second send
	 * before the first reply replaces it.
	 */
	private void sendCommand(final String cmd, final String para,final int type) {
		command = cmd;
		WebService _send = new WebService(Setting.this, type,true,
				"SendCommandByAPP");
		HashMap<String, Object> _sendParams = new HashMap<String, Object>();
		_sendParams.put("SN", "");
		_sendParams.put("DeviceID", AppData.GetInstance(this)
				.getSelectedDevice());
		_sendParams.put("CommandType", cmd);
		_sendParams.put("Model", 0);
		_sendParams.put("Paramter", para);
		_send.addWebServiceListener(this);
		_send.SyncGet(_sendParams);
	}

	/**
	 * Dispatches on the id given to each WebService. 0 is settings, 1 is a command with polling,
	 * 10 is a command without polling, and 2 is a GetResponse poll result.
	 */
	public void onWebServiceReceive(String method, int id, String result) {
		// Settings reply. Values read in their own try blocks are skipped when missing, without
		// stopping the reads that follow.
		if (id == 0) {// 设备设置信息
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				// Only state 0 updates fields; any other state leaves every field unchanged.
				if (state == 0) {// OK
					try {
						// An empty bmd keeps the value already held, while centerPhone is replaced
						// even by an empty string.
						if (json.getString("bmd").length() > 0) {
							bmd = json.getString("bmd");
						}
					} catch (JSONException e) {
					}
					try {
						centerPhone = json.getString("centerPhone");
					} catch (JSONException e) {
					}
					// uploadTime arrives as text and is parsed; for example, 600 later preselects
					// the 600 entry of the interval spinner.
					try {
						if (json.getString("uploadTime").length() > 0)
							uploadTime = Integer.parseInt(json
									.getString("uploadTime"));
					} catch (JSONException e) {
					}
					try {
						if (json.getString("movealm").length() > 0)
							movealm = Integer.parseInt(json.getString("movealm"));
					} catch (JSONException e) {
					}
					try {
						if (json.getString("remove").length() > 0)
							remove = Integer.parseInt(json.getString("remove"));
					} catch (JSONException e) {
					}
					try {
						if (json.getString("senalm").length() > 0)
							senalm = Integer.parseInt(json.getString("senalm"));
					} catch (JSONException e) {
					}
					// The three SOS numbers share one try, so if sos2 is missing, sos1 is still
					// set while sos2 and sos3 keep their old values.
					try {
						sos1 = json.getString("sos1");
						sos2 = json.getString("sos2");
						sos3 = json.getString("sos3");
					} catch (JSONException e) {
					}
					try {
						if(json.has("WKMD")){
							WKMD = json.getInt("WKMD");
						}
					} catch (JSONException e) {
					}
					// From here on the reads share the outer try. has() guards keep absent keys
					// from throwing, but a present value that fails to parse ends the block and
					// skips the keys after it.
					if(json.has("WKMD1")){
						WKMD1 = json.getString("WKMD1");
					}
					if(json.has("UR")){
						UR = json.getString("UR");
					}
					if(json.has("JT")){
						JT = json.getString("JT");
					}
					// ZD, LA and MC are read only when present and non-empty, since getInt on an
					// empty string throws.
					if(json.has("ZD")&& !TextUtils.isEmpty(json.getString("ZD"))){
						ZD = json.getInt("ZD");
					}
					if(json.has("LA") && !TextUtils.isEmpty(json.getString("LA"))){

						LA = json.getInt("LA");
					}
					if(json.has("MC")&& !TextUtils.isEmpty(json.getString("MC"))){
						MC = json.getInt("MC");
					}
					if(json.has("overspeed")){
						overspeed = json.getString("overspeed");
					}
					if(json.has("lowbat")){
						if(json.getString("lowbat").length()>0)
							lowbat = Integer.parseInt(json.getString("lowbat"));
					}
					if(json.has("vib")){
						if(json.getString("vib").length()>0)
							vib = Integer.parseInt(json.getString("vib"));
					}
					if(json.has("led")){
						if(json.getString("led").length()>0)
							led = Integer.parseInt(json.getString("led"));
					}
					if(json.has("YSJSLEEP")){
						YSJSLEEP = json.getInt("YSJSLEEP");
					}

					if(json.has("YSJPOWER")){
						YSJPOWER = json.getInt("YSJPOWER");
					}
					if(json.has("SOSSMS")){
						SOSSMS = json.getInt("SOSSMS");
					}
					if(json.has("LOWBAT")){
						LOWBAT = json.getInt("LOWBAT");
					}
					if(json.has("SHAVE")){
						SHAVE = json.getInt("SHAVE");
					}
					// Upgrade has no has() check. Because it is read last, a missing key ends the
					// block only after every other field has been set.
					if(json.getString("Upgrade").length()>0){
						upgrade = json.getString("Upgrade");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 1) {// 发送指令
			// Send reply codes -1 to -5 each show their own toast and stop there. Any other reply
			// is the new command's id and starts the wait.
			if (result.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist, 3000)
						.show();
			} else if (result.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline, 3000)
						.show();
			} else if (result.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed, 3000)
						.show();
			} else if (result.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid, 3000)
						.show();
			} else if (result.equals("-5")) {
				Toast.makeText(Setting.this, R.string.commandsave, 3000).show();
			} else {
				// The pending value is promoted as soon as the server accepts the command, before
				// the device replies, and only for CENTER, UPLOAD and WHITELIST1.
				if (command.equals("CENTER"))
					centerPhone = bakcenterPhone;
				else if (command.equals("UPLOAD"))
					uploadTime = bakuploadTime;
				else if (command.equals("WHITELIST1"))
					bmd = bakbmd;
				// Shows the waiting dialog through the main-thread handler.
				loadingDialogHandler.sendEmptyMessage(0);
				// A timer left from an earlier command is cancelled so its timeout cannot fire
				// during this wait.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				// Each accepted command gets a new timer. The local copy lets the task check
				// whether it is still the current timer when it fires.
				final Timer current = new Timer();
				timer = current;
				current.schedule(new TimerTask() {
					@Override
					public void run() {
						// The timer runs on its own thread. A Toast can only be created on a
						// thread that has a Looper, so the work runs on the main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The dialog field is still set only if no device reply, server
								// error or earlier dismissal ended the wait, so a finished command
								// gets no timeout toast.
								if (loadingProgressDialog != null) {
									Toast.makeText(Setting.this,
											R.string.commandsendtimeout, 3000).show();
									loadingDialogDismissHandler.sendEmptyMessage(0);
								}
								current.cancel();
								// Clears the field only if no newer command has replaced this
								// timer in the meantime.
								if (timer == current) {
									timer = null;
								}
							}
						});
					}
				}, 30 * 1000);// 30秒
				// Polling starts at count 1 with an immediate GetResponse. With 5-second gaps and
				// a cap of six polls, the last one goes out about 25 seconds in, before the
				// 30-second timer fires.
				getResponseTimes = 1;
				// result is assumed numeric here because every error code was handled above.
				commandId = Integer.parseInt(result);
				getResponseHandler.sendEmptyMessage(0);
			}
		} else if (id == 10) {// 发送指令
			// Same error codes as for id 1, but success only shows a sending toast: no waiting
			// dialog, no timer, no polling and no promotion of bak values.
			if (result.equals("-1")) {
				Toast.makeText(Setting.this, R.string.device_notexist, 3000)
						.show();
			} else if (result.equals("-2")) {
				Toast.makeText(Setting.this, R.string.device_offline, 3000)
						.show();
			} else if (result.equals("-3")) {
				Toast.makeText(Setting.this, R.string.command_send_failed, 3000)
						.show();
			} else if (result.equals("-4")) {
				Toast.makeText(Setting.this, R.string.command_invalid, 3000)
						.show();
			} else if (result.equals("-5")) {
				Toast.makeText(Setting.this, R.string.commandsave, 3000).show();
			} else {
				Toast.makeText(Setting.this, R.string.commandsending, 3000)
						.show();
			}
		} else if (id == 2) {// 查询指令回复
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				// isResponse 0 means the device has not answered yet. The count runs from 1 to 6,
				// and an empty reply at count 6 makes responseHandler report a timeout, so at most
				// six polls are made.
				if (state == 0) {
					int isResponse = json.getInt("isResponse");
					if (isResponse == 0) {
						if (getResponseTimes < 6) {
							getResponseTimes++;
							getResponseHandler.sendEmptyMessageDelayed(0, 5000);// 等待5秒后再次查询
						} else {
							responseHandler.sendEmptyMessage(0);
						}
					} else {// 收到回复了
						responseHandler.sendEmptyMessage(1);
					}
				} else if (state == 2002) {// 没有结果
					// State 2002, and any other state except 0, ends the wait at once: the timer
					// is cancelled, the waiting dialog dismissed and a toast gives the reason.
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.no_result, 3000)
							.show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Setting.this, R.string.getdataerror, 3000)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 得到自定义的progressDialog
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {

		// Builds but does not show a dialog whose content is the dialog_view part of the inflated
		// layout. The image runs the progressdialog animation and the text shows msg; the caller
		// is responsible for showing it.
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

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}

	/**
	 * Creates and shows the waiting dialog and stores it, so the timer and the dismiss handler can
	 * find it. Any exception is printed and swallowed.
	 */
	private Handler loadingDialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = createLoadingDialog(Setting.this,
						getResources().getString(
								R.string.commandsendwaitresponse));
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dismisses the waiting dialog and clears the field, which tells the timer that the wait is
	 * over. A second call finds null and does nothing.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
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
	 * Ends a polled command. what 1 means the device replied, so settings are reloaded to pick up
	 * its new state; what 0 means the poll cap was reached. Either way the waiting dialog is
	 * dismissed and the timer cancelled.
	 */
	private Handler responseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingDialogDismissHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(Setting.this, R.string.commandsendsuccess,
							3000).show();
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadData();
				} else {
					Toast.makeText(Setting.this, R.string.commandsendtimeout,
							3000).show();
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
	 * Sends one GetResponse poll for commandId, with reply id 2 and the time zone from AppData,
	 * through the WebService thread-returning call. Its reply comes back to onWebServiceReceive,
	 * which decides whether to poll again.
	 */
	private Handler getResponseHandler = new Handler() {// 获取回复
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService _getData = new WebService(Setting.this, 2, false,
						"GetResponse");
				HashMap<String, Object> _getDataParams = new HashMap<String, Object>();
				_getDataParams.put("CommandID", commandId);
				_getDataParams.put("TimeZones", AppData.GetInstance(Setting.this).getTimeZone());
				_getData.addWebServiceListener(Setting.this);
				_getData.SyncGetReturnByThread(_getDataParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Converts dp to pixels using the screen density and rounds to the nearest pixel by adding 0.5
	 * before truncating. For example, 40 dp at density 1.5 gives 60.5, truncated to 60, and 30 dp
	 * at density 2.75 gives 82.5 + 0.5 = 83.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

}
