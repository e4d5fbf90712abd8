/*
 * Shows a mileage or parking report for one device over a chosen date range, fetched from a web
 * service and listed in a ListView. The radio group picks which request runs on search and how the
 * adapter reads the shared list: mileage fills it with Item rows, parking fills it with the raw
 * JSONObject rows. Changing the report type or the device clears the list, so rows of one kind are
 * not drawn with the other kind's layout. Dates default to two days back, and both date pickers
 * are capped at that day. A search is only sent when start is not after end and the span is at
 * most 7 days.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;
import com.fw.gps.view.IDeviceSearch;
import com.fw.gps.view.VDeviceSearch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Report extends BActivity implements View.OnClickListener {

	private Activity mContext;

	private ImageView iv_icon;
	private TextView tv_name;
	private TextView tv_sn;
	private TextView tv_start;
	private TextView tv_end;
	private ListView lv;
	private RadioGroup radioGroup;

	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();

	/**
	 * Bounds of the requested range; the date pickers change only their year, month and day, so
	 * start keeps 00:00:00 and end keeps 23:59:59.
	 */
	private Date startTime;
	private Date endTime;
	/**
	 * Set once in onCreate to the start of the default day; passed to both pickers as their latest
	 * selectable date.
	 */
	private Date maxTime;
	private int DeviceId;// 选择的设备Id

	private MyListAdapter myListAdapter;

	/**
	 * Holds Item objects after a mileage fetch or JSONObject objects after a parking fetch;
	 * getView casts by the current radio selection.
	 */
	private List<Object> list;

	/**
	 * sdfdate formats the date labels; sdf formats the timestamps sent to the service.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		mContext = this;
		list = new LinkedList<Object>();
		DeviceId = getIntent().getIntExtra("DeviceID", -1);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_sn = (TextView) findViewById(R.id.tv_sn);
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		tv_start = (TextView) findViewById(R.id.tv_start);
		tv_end = (TextView) findViewById(R.id.tv_end);
		radioGroup = (RadioGroup) findViewById(R.id.rg_type);

		findViewById(R.id.rl_device).setOnClickListener(this);
		findViewById(R.id.ll_start).setOnClickListener(this);
		findViewById(R.id.ll_end).setOnClickListener(this);

		// Builds today at 00:00:00 with the Date setters; the milliseconds of the current instant
		// are left as they were.
		startTime = new Date();
		startTime.setHours(0);
		startTime.setMinutes(0);
		startTime.setSeconds(0);

		endTime = new Date();
		endTime.setHours(23);
		endTime.setMinutes(59);
		endTime.setSeconds(59);

		// 默认为两天前
		startCalendar.setTime(startTime);
		// Both bounds move back two days, e.g. from day 10 to day 8 00:00:00 through day 8
		// 23:59:59.
		startCalendar.add(Calendar.DAY_OF_YEAR, -2);

		endCalendar.setTime(endTime);
		endCalendar.add(Calendar.DAY_OF_YEAR, -2);

		startTime = startCalendar.getTime();
		endTime = endCalendar.getTime();
		maxTime = startCalendar.getTime();
		tv_start.setText(sdfdate.format(startTime));
		tv_end.setText(sdfdate.format(endTime));

		// Replaces the intent extra read above with the device selected in AppData.
		DeviceId = AppData.GetInstance(this).getSelectedDevice();
		tv_name.setText(AppData.GetInstance(this).getSelectedDeviceName());
		iv_icon.setImageResource(CaseData.returnIconInt2(AppData.GetInstance(this).getSelectedDeviceIcon()));
		tv_sn.setText(AppData.GetInstance(this).getSelectedDeviceSN());

		lv = (ListView) findViewById(R.id.lv);
		myListAdapter = new MyListAdapter(this);
		lv.setAdapter(myListAdapter);
		lv.setCacheColorHint(0);
		lv.setTextFilterEnabled(true);

		// Clearing on every type change keeps getView from casting an Item as a JSONObject or the
		// reverse.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				list.clear();
				myListAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_search:
			// A reversed range is rejected first; only a forward range reaches the span check.
			if (startTime.after(endTime)) {
				AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.waring).setMessage(R.string.select_right_time).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						dialogInterface.dismiss();
					}
				});
				b.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.show();
			} else if ((endTime.getTime() - startTime.getTime()) / (1000.0 * 60 * 60 * 24) > 7) {
				AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.waring).setMessage(R.string.report_temperature_limit).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						dialogInterface.dismiss();
					}
				});
				b.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.show();
			} else {
				// Any selection other than rb_parking runs the mileage report.
				if (radioGroup.getCheckedRadioButtonId() == R.id.rb_parking) {
					getParking();
				} else {
					getMileage();
				}
			}
			break;
		case R.id.rl_device: // select device
			showDeviceList();
			break;
		case R.id.ll_start: // select start time
			DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Only the date fields are set, so the time of day from onCreate is kept.
					startCalendar.set(Calendar.YEAR, year);
					startCalendar.set(Calendar.MONTH, monthOfYear);
					startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					startTime = startCalendar.getTime();
					tv_start.setText(sdfdate.format(startTime));
				}
			}, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			// The cap is applied to the picker after the dialog is shown.
			dialog.getDatePicker().setMaxDate(maxTime.getTime());
			break;
		case R.id.ll_end: // select end time
			DatePickerDialog dialog2 = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					endCalendar.set(Calendar.YEAR, year);
					endCalendar.set(Calendar.MONTH, monthOfYear);
					endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					endTime = endCalendar.getTime();
					tv_end.setText(sdfdate.format(endTime));
				}
			}, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH));
			dialog2.show();
			dialog2.getDatePicker().setMaxDate(maxTime.getTime());
			break;
		}
	}

	/**
	 * Sends the device id, the range formatted by sdf and the stored time zone to GetReport; the
	 * listener rebuilds the list as one total row (type 0), a separator (type -1), then one trip
	 * row (type 1) per report.
	 */
	private void getMileage() {
		WebService webService = new WebService(mContext, 0, true, "GetReport");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("DeviceID", DeviceId);
		properties.put("StartDates", sdf.format(startTime));
		properties.put("EndDates", sdf.format(endTime));
		properties.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webService.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String servicename, int id, String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int state = jsonObject.getInt("state");
					// The list is cleared before the state check, so an error state or an empty
					// report leaves the list empty.
					list.clear();
					if (state == 0) {
						JSONArray jsonArray = jsonObject.getJSONArray("reports");
						if (jsonArray.length() > 0) {// 有数据
							Item itemTotal = new Item();
							itemTotal.type = 0;
							itemTotal.startTime = jsonObject.getString("allStartTime");
							itemTotal.endTime = jsonObject.getString("allEndTime");
							itemTotal.startAddress = jsonObject.getString("allStartAddress");
							itemTotal.endAddress = jsonObject.getString("allEndAddress");
							// Distance arrives as a string and is parsed; the total row also
							// carries the overall stop count in parkingTime.
							itemTotal.distance = Double.parseDouble(jsonObject.getString("allDistance"));
							itemTotal.duration = jsonObject.getInt("allDiffMinute");
							itemTotal.parkingTime = jsonObject.getInt("allStopNum");
							list.add(itemTotal);

							Item separate = new Item();
							separate.type = -1;
							list.add(separate);

							for (int i = 0; i < jsonArray.length(); i++) {
								Item item = new Item();
								JSONObject jObject = jsonArray.getJSONObject(i);
								item.type = 1;
								item.startTime = jObject.getString("startTime");
								item.endTime = jObject.getString("endTime");
								item.startAddress = jObject.getString("startAddress");
								item.endAddress = jObject.getString("endAddress");

								item.distance = Double.parseDouble(jObject.getString("distance"));
								item.duration = jObject.getInt("timediffMinute");
								list.add(item);
							}
						} else {
							Toast.makeText(mContext, R.string.no_result, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(mContext, R.string.getdataerror, Toast.LENGTH_LONG).show();
					}
					// Runs for success, empty and error states alike so the list view matches the
					// cleared or refilled list.
					myListAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					myListAdapter.notifyDataSetChanged();
					Toast.makeText(mContext, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			}
		});
		webService.SyncGet(properties);
	}

	/**
	 * Same request fields as getMileage but against GetStopReport; each report object is stored
	 * as-is for getView to read.
	 */
	private void getParking() {
		WebService webService = new WebService(mContext, 0, true, "GetStopReport");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("DeviceID", DeviceId);
		properties.put("StartDates", sdf.format(startTime));
		properties.put("EndDates", sdf.format(endTime));
		properties.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webService.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String servicename, int id, String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int state = jsonObject.getInt("state");
					if (state == 0) {
						// Here the list is cleared only on a zero state; on any other state the
						// previous rows stay displayed.
						list.clear();
						JSONArray jsonArray = jsonObject.getJSONArray("reports");
						if (jsonArray.length() > 0) {// 有数据
							for (int i = 0; i < jsonArray.length(); i++) {
								list.add(jsonArray.getJSONObject(i));
							}
						} else {
							Toast.makeText(mContext, R.string.no_result, Toast.LENGTH_LONG).show();
						}
						myListAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(mContext, R.string.getdataerror, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					myListAdapter.notifyDataSetChanged();
					Toast.makeText(mContext, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			}
		});
		webService.SyncGet(properties);
	}

	/**
	 * Opens the device chooser; a selection updates the id and name and clears the old report
	 * rows.
	 */
	private void showDeviceList() {
		new VDeviceSearch(this, new IDeviceSearch() {
			@Override
			public void onDeviceSelect(int deviceid, String deviceName) {
				DeviceId = deviceid;
				tv_name.setText(deviceName);
				list.clear();
				myListAdapter.notifyDataSetChanged();
			}
		}, R.string.mileage_count).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) { // 监控/拦截/屏蔽返回键
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On request code 1 with RESULT_OK, the device is reread from AppData and the old rows are
		// dropped.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			DeviceId = AppData.GetInstance(this).getSelectedDevice();
			tv_name.setText(AppData.GetInstance(this).getSelectedDeviceName());
			list.clear();
			myListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * One mileage row: type 0 is the total, 1 a trip, -1 the separator; duration is in minutes and
	 * parkingTime is used only by the total row.
	 */
	private class Item {
		public int type;
		public double distance;
		public String startTime;
		public String endTime;
		public String startAddress;
		public String endAddress;
		public int duration;
		public int parkingTime;
	}

	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the list entry.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Picks the layout from the radio selection and the entry type; the view's tag stores that
		 * type (0, 1 or -1 for mileage, 2 for parking) so a recycled view is reused only when its
		 * tag matches.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (radioGroup.getCheckedRadioButtonId() == R.id.rb_mileage) {
				Item item = (Item) list.get(position);
				// Types 0 and 1 share a layout but have different tags, so a total-row view is not
				// reused for a trip row; a new one is inflated instead.
				if (convertView != null && (Integer) convertView.getTag() == item.type) {
					view = convertView;
				} else {
					// The separator row uses its own layout and gets no text set.
					if (item.type == 0 || item.type == 1) {
						view = LayoutInflater.from(mContext).inflate(R.layout.activity_report_mileage_list_item1, parent, false);
					} else {
						view = LayoutInflater.from(mContext).inflate(R.layout.activity_report_mileage_list_item0, parent, false);

					}
					view.setTag(item.type);
				}
				if (item.type == 0 || item.type == 1) {
					TextView tv_startTime = (TextView) view.findViewById(R.id.tv_startTime);
					TextView tv_startAddress = (TextView) view.findViewById(R.id.tv_startAddress);
					TextView tv_endTime = (TextView) view.findViewById(R.id.tv_endTime);
					TextView tv_endAddress = (TextView) view.findViewById(R.id.tv_endAddress);
					TextView tv_mileage = (TextView) view.findViewById(R.id.tv_mileage);
					TextView tv_duration = (TextView) view.findViewById(R.id.tv_duration);
					TextView tv_parkingTime = (TextView) view.findViewById(R.id.tv_parkingTime);
					tv_startTime.setText(item.startTime);
					tv_startAddress.setText(item.startAddress);
					tv_endTime.setText(item.endTime);
					tv_endAddress.setText(item.endAddress);
					tv_mileage.setText(Unit.getDistanceStr(Report.this, item.distance, 2));

					tv_parkingTime.setText(String.valueOf(item.parkingTime));

					// The stop-count line is hidden on trip rows and shown on the total row; both
					// states are set because views are recycled.
					if (item.type == 1) {
						view.findViewById(R.id.ll_parkingTime).setVisibility(View.GONE);
					} else {
						view.findViewById(R.id.ll_parkingTime).setVisibility(View.VISIBLE);
					}

					// Splits minutes into days, hours and minutes, e.g. 1565 gives day 1, hour 2
					// (125 / 60), minute 5; hours appear when nonzero or when days are shown, and
					// minutes always appear.
					int day = item.duration / (24 * 60);
					int hour = (item.duration - day * 24 * 60) / 60;
					int minute = item.duration - day * 24 * 60 - hour * 60;
					tv_duration.setText(((day > 0 ? day + getResources().getString(R.string.day) : "") + (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "") + minute + getResources().getString(R.string.minute)));

				}
			} else {
				if (convertView != null && (Integer) convertView.getTag() == 2) {
					view = convertView;
				} else {
					view = LayoutInflater.from(mContext).inflate(R.layout.activity_report_parking_list_item, parent, false);
					view.setTag(2);
				}
				try {
					// Items here are the raw report objects stored by getParking.
					JSONObject item = (JSONObject) list.get(position);
					TextView tv_start = (TextView) view.findViewById(R.id.tv_start);
					TextView tv_end = (TextView) view.findViewById(R.id.tv_end);
					TextView tv_duration = (TextView) view.findViewById(R.id.tv_duration);
					TextView tv_address = (TextView) view.findViewById(R.id.tv_address);
					tv_start.setText(item.getString("startTime"));
					tv_end.setText(item.getString("endTime"));
					tv_address.setText(item.getString("address"));
					// timediffMinute is read as a string and parsed, then split the same way as
					// mileage durations.
					int t = Integer.parseInt(item.getString("timediffMinute"));
					int day = t / (24 * 60);
					int hour = (t - day * 24 * 60) / 60;
					int minute = t - day * 24 * 60 - hour * 60;
					tv_duration.setText(((day > 0 ? day + getResources().getString(R.string.day) : "") + (hour > 0 || day > 0 ? hour + getResources().getString(R.string.hour) : "") + minute + getResources().getString(R.string.minute)));
					// Overwrites the address set above; an empty address falls back to a
					// longitude/latitude line.
					if (item.getString("address").length() > 0) {
						tv_address.setText(item.getString("address"));
					} else {
						tv_address.setText(getResources().getString(R.string.lng) + ":" + item.getString("longitude") + "  " + getResources().getString(R.string.lat) + ":" + item.getString("latitude"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return view;
		}
	}
}
