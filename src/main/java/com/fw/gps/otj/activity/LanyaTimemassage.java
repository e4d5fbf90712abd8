/*
 * Lets the user pick a start and an end date with DatePickerDialogs, both defaulting to today and
 * shown as "date 00:00" and "date 23:59". startCalendar and endCalendar hold the picked dates and
 * seed the next dialog. startdate and enddate hold the formatted strings that are checked and
 * saved. On confirm, the range is rejected with a toast if the start is after the end or the end
 * is more than 30 days after the start. Otherwise both strings go into AppData and the activity
 * finishes.
 */
package com.fw.gps.otj.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LanyaTimemassage extends BActivity implements WebService.WebServiceListener {
	private Date endTime;
	private Date endtime,starttime;
	private Calendar endCalendar;
	private Date Time; 
	private Calendar startCalendar,start0Calendar;
	private String enddate,startdate;
	TextView tv_starttime;
	TextView tv_endtime;
	
	private int pageCount;
	private int pageIndex = 1;
	private int DAYS;
	private int lastVisibleIndex;

	/**
	 * The "yyyy-MM-dd" pattern has no time fields, so parsing a formatted string yields midnight.
	 * That makes every date comparison below a whole-day comparison.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");
	private Spinner Spinner_alarm;
	private int selectItem = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lanyatimemassage);
		tv_starttime = (TextView)findViewById(R.id.tv_starttime);
		tv_endtime = (TextView)findViewById(R.id.tv_endtime);
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
		Time = startCalendar.getTime();
		endTime = endCalendar.getTime();
		enddate = sdfdate.format(endTime);
		startdate = sdfdate.format(Time);
		tv_starttime.setText(startdate + " 00:00");
		tv_endtime.setText(enddate + " 23:59");

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// 开始时间
		findViewById(R.id.rl_starttime).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new DatePickerDialog(LanyaTimemassage.this,
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker datePicker, int year, int month, int day) {
										// getInstance keeps the current time of day, and only the
										// date fields are replaced. DatePicker months are 0-based,
										// which matches Calendar.MONTH, so the month is passed
										// through unchanged.
										startCalendar = Calendar.getInstance();
										startCalendar.set(Calendar.YEAR, year);
										startCalendar.set(Calendar.MONTH, month);
										startCalendar.set(Calendar.DAY_OF_MONTH, day);
										Time = startCalendar.getTime();
										startdate = sdfdate.format(Time);
										tv_starttime.setText(startdate + " 00:00");
										;
									}
								},
								startCalendar.get(Calendar.YEAR),
								startCalendar.get(Calendar.MONTH),
								startCalendar.get(Calendar.DAY_OF_MONTH)).show();
					}
				});
		// 结束时间
		findViewById(R.id.rl_endtime).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new DatePickerDialog(LanyaTimemassage.this,
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker datePicker,
											int year, int month, int day) {
										endCalendar = Calendar.getInstance();
										endCalendar.set(Calendar.YEAR, year);
										endCalendar.set(Calendar.MONTH, month);
										endCalendar.set(Calendar.DAY_OF_MONTH,
												day);
										endTime = endCalendar.getTime();
										enddate = sdfdate.format(endTime);
										tv_endtime.setText(enddate + " 23:59");
									}
								}, endCalendar.get(Calendar.YEAR),
								endCalendar.get(Calendar.MONTH),
								endCalendar.get(Calendar.DAY_OF_MONTH)).show();
					}
				});
		findViewById(R.id.btn_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 限制时间间隔为1个月
						start0Calendar = (Calendar) startCalendar.clone();
						start0Calendar.add(Calendar.DAY_OF_YEAR, 30);
						Date start = null,end = null,start0 = null;
						try {
							start = sdfdate.parse(startdate);
							end = sdfdate.parse(enddate);
							// Formatting and then reparsing drops the time of day, so start0 is
							// midnight like start and end. This keeps the 30-day check from
							// depending on the clock time.
							start0 = sdfdate.parse(sdfdate.format(start0Calendar.getTime()));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// Equal start and end days pass this check, so a one-day range is allowed.
						if(start.getTime() > end.getTime()){
							Toast.makeText(LanyaTimemassage.this, R.string.waring_start_time_is_after_end,
									Toast.LENGTH_LONG).show();;
						}else{
							// Only an end strictly later than start + 30 days is rejected. For
							// example, starting on the 1st of a 31-day month puts start0 on the
							// 31st: an end on the 31st is saved, but the next day is refused.
							if(start0.getTime() < end.getTime()){
								Toast.makeText(LanyaTimemassage.this, R.string.Timeislimitedtoonemonth,
										Toast.LENGTH_LONG).show();
							}else{
								// This is the only path that writes to AppData. It stores the
								// plain "yyyy-MM-dd" strings without the 00:00 and 23:59 suffixes
								// shown on screen.
								AppData.GetInstance(LanyaTimemassage.this).setenddate(enddate);
								AppData.GetInstance(LanyaTimemassage.this).setstartdate(startdate);
								finish();
							}
						}
					}
				});

	}

	@Override
	public void onWebServiceReceive(String method, int id, String text) {
		// Only id 0 is handled: state 1 shows commandsendsuccess, and any other state shows
		// command_send_failed.
		switch (id) {
			case 0:
				try {
					JSONObject result = new JSONObject(text);
					int state = result.getInt("state");
					if (state == 1) {
						Toast.makeText(LanyaTimemassage.this,
								R.string.commandsendsuccess, 3000).show();
					} else {
						Toast.makeText(LanyaTimemassage.this,
								R.string.command_send_failed, 3000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
	}
}
