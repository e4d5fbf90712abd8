/*
 * Shows the alarm history of one Bluetooth sensor as a list, loading it from the
 * "GetSensorDeviceWarns" web call. The date range and alarm type live in AppData, where the date
 * dialog and the type spinner write them and GetData reads them. Every new query clears the list,
 * resets pageIndex to 1 and calls GetData. onWebServiceReceive turns the JSON reply into
 * lanyaAlarm rows, which MyListAdapter draws. Leaving by the search button or the back key
 * broadcasts a disconnect for the sensor to BLEService.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.lanyaAlarm;
import com.fw.gps.otj.R;
import com.fw.gps.otj.service.Alert;
import com.fw.gps.otj.service.BLEService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanyaMessage extends BActivity implements WebService.WebServiceListener{

	
	/**
	 * Rows shown by MyListAdapter, which reads this list directly; each new query clears it before
	 * GetData appends the reply.
	 */
	private List<lanyaAlarm> list;
	private MyListAdapter myListAdapter;
	private ListView listView;
	/**
	 * Page number, starting at 1; scroll paging raises it and a failed parse lowers it again,
	 * never below 1.
	 */
	private int pageIndex = 1;
	private int pageCount = 0;
	/**
	 * Set by onScroll to firstVisibleItem + visibleItemCount, so it equals the adapter count when
	 * the last row is on screen.
	 */
	private int lastVisibleIndex;
	/**
	 * Row removed by a reply with a nonzero request code; -1 means no row is marked.
	 */
	private int selectItem = -1;
	private Spinner Spinner_alarm;
	private String startdate;
	private String enddate;
	private Calendar startCalendar;
	private Date Time; 
	 /**
	  * Gives day strings only; GetData adds " 00:00" to the start date and " 23:59" to the end
	  * date.
	  */
	 SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Starts at 0 and is compared with AppData in onResume to decide whether to reload.
	 */
	int userId;
	/**
	 * Index 0 to 3 of the last range option picked, used to preselect the spinner when the date
	 * dialog opens again.
	 */
	int days = 0;
	private Date starttime;
	private Date endTime;
	private Date endtime;
	/**
	 * True from GetData until onWebServiceReceive runs; while set, scroll paging asks for no new
	 * page.
	 */
	private boolean load = false;
	private int DAYS;
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.lanyamessage);
		
		// Start and end are both today, so the first query covers one day, from today 00:00 to
		// today 23:59.
		startCalendar = Calendar.getInstance();
		Time = startCalendar.getTime();
		enddate = sdfdate.format(Time);
					
		AppData.GetInstance(LanyaMessage.this).setenddate(enddate);
		
		startdate = sdfdate.format(Time);
	
		AppData.GetInstance(LanyaMessage.this).setstartdate(startdate);	
		
		// "0" is position 0 of the alarm spinner, the all-alarms entry, and is sent as WarnType 0.
		AppData.GetInstance(LanyaMessage.this).setalarmchosing("0");
		
		list = new LinkedList<lanyaAlarm>();
		
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tells BLEService to run BLE_ACTION_DISCONNECT for this sensor address before
				// leaving. The back key sends the same broadcast, so keep the two in step.
				Intent intent = new Intent();
				intent.setAction(BLEService.BLE_ACTION_NAME);
				intent.putExtra("Action", BLEService.BLE_ACTION_DISCONNECT);
				intent.putExtra("Address", AppData.GetInstance(LanyaMessage.this).getBluetoothaddress());
				LanyaMessage.this.sendBroadcast(intent);
				LanyaMessage.this.finish();
			}
		});
	
		
		listView = (ListView) findViewById(R.id.listView);
	
		TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
		// Title is the sensor name held in AppData.
		textView_Title.setText(AppData.GetInstance(LanyaMessage.this).getsensorName());
		
		
		((ImageButton) findViewById(R.id.btn_date)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {		
				// The dialog and its spinner are built again on every tap; only the days field
				// carries the last choice across.
				final LinearLayout layout = new LinearLayout(LanyaMessage.this);
				layout.setOrientation(LinearLayout.VERTICAL);
								
				String[] data = new String[]{"7 "+getResources().getString(R.string.weekly_options),
											"15 "+getResources().getString(R.string.weekly_options),
											"30 "+ getResources().getString(R.string.weekly_options),
											getResources().getString(R.string.customer)};
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(LanyaMessage.this, R.layout.spinner_item,data);
				
				final Spinner spinner =  new Spinner(LanyaMessage.this);
				spinner.setAdapter(adapter);
				
				// days only takes the values 0 to 3, so each case selects the same position.
				switch (days) {
				case 0:
					spinner.setSelection(0);
					break;
				case 1:
					spinner.setSelection(1);
					break;
				case 2:
					spinner.setSelection(2);
					break;
				case 3:
					spinner.setSelection(3);
					break;

				default:
					break;
				}
				
				// The spinner reports its preset selection once when shown; this flag lets the
				// custom option skip that first report, so reopening the dialog with the custom
				// option selected does not launch LanyaTimemassage at once.
				final boolean[] initial = new boolean[]{true};
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						final boolean first = initial[0];
						initial[0] = false;
						
						switch (spinner.getSelectedItemPosition()) {
						  case 0:
							// Options 0 to 2 write the new start date to AppData as soon as they
							// are picked; Cancel only dismisses and leaves that date in place.
							startCalendar = Calendar.getInstance();
							{								
								// Goes back 7 days from now: if today is the 20th, the start date
								// becomes the 13th; the end date in AppData is left as it is.
								startCalendar.add(Calendar.DAY_OF_YEAR, -7);
								
								Time = startCalendar.getTime();
															
								startdate = sdfdate.format(Time);
							
								days =0;
								
								AppData.GetInstance(LanyaMessage.this).setstartdate(startdate);	
								
								}
							break;
						  case 1:
							startCalendar = Calendar.getInstance();
							{								
								startCalendar.add(Calendar.DAY_OF_YEAR, -15);
								
								Time = startCalendar.getTime();
															
								startdate = sdfdate.format(Time);
							
								days = 1;
								
								AppData.GetInstance(LanyaMessage.this).setstartdate(startdate);	
								
								}
							break;
						 case 2:
							startCalendar = Calendar.getInstance();
							{								
								startCalendar.add(Calendar.DAY_OF_YEAR, -30);
								
								Time = startCalendar.getTime();
															
								startdate = sdfdate.format(Time);
							
								days = 2;
								
								AppData.GetInstance(LanyaMessage.this).setstartdate(startdate);	
								
								}
							break;
						 case 3:
							// Skips the initial report described above; a real pick of this option
							// opens LanyaTimemassage.
							if (first) {
								break;
							}
							Intent intent = new Intent();
							days = 3;
							intent.setClass(LanyaMessage.this,LanyaTimemassage.class);
							startActivity(intent);
							break;
						 default:
							break;
						}	
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				
				layout.addView(spinner);
				
				 AlertDialog.Builder builder = new AlertDialog.Builder(LanyaMessage.this);
				 builder.setTitle(LanyaMessage.this.getString(R.string.Timeselection)).setView(layout).setNegativeButton(LanyaMessage.this.getString(R.string.cancel),new
							DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,int id) {
											dialog.dismiss();
								}
					}).setPositiveButton(LanyaMessage.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {								
						@Override
						public void onClick(DialogInterface dialog, int which) {				
							
							// Confirm reloads from page 1 with whatever dates AppData now holds.
							list.clear();
							myListAdapter.notifyDataSetChanged();
							pageIndex = 1;
							GetData(true);										
						}
					});
				 
				 builder.create();
				 builder.show();				 		  
			}
		});
				
		
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);

		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		// Scroll paging: a new page is asked for only when scrolling stops with the last row
		// visible.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible row 10 with 8 rows visible gives 18; with 18 rows in the
				// adapter the end has been reached.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView viewlist,
					int scrollState) {
				// Load the next page once scrolling stops at the end of the list
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastVisibleIndex == myListAdapter.getCount()) {
					if (pageIndex < pageCount && !load) {
						pageIndex ++;
						GetData(true); }
					
				}
			}
		});

		String item[];
		
		Spinner_alarm = (Spinner) findViewById(R.id.Spinner_alarm);
		
		// With humidity, 8 entries; otherwise 3. Positions 1 to 7 match the warnType codes that
		// getView labels, and the position is sent as WarnType.
		if (AppData.GetInstance(LanyaMessage.this).gethasHumidity() ==1) {
			 item = new String[] {
						getResources().getString(R.string.ALLALARMS),
						getResources().getString(R.string.LTALARMS),
						getResources().getString(R.string.HTALARMS),
						getResources().getString(R.string.LHALARMS),
						getResources().getString(R.string.HHALARMS),
						getResources().getString(R.string.LIGHTALARMS),
						getResources().getString(R.string.TILTALARMS),
						getResources().getString(R.string.VIBALARMS)};
		}else{
			  item = new String[]{
						 getResources().getString(R.string.ALLALARMS),
						 getResources().getString(R.string.LTALARMS),
						 getResources().getString(R.string.HTALARMS),
				};
		}
		
		 ArrayAdapter<String> adapter_item = new ArrayAdapter<String>(this, R.layout.spinner_item,item);
			
		 Spinner_alarm.setAdapter(adapter_item);
		 
		 // Android reports the initial selection to the listener set below once the spinner is
		 // laid out, so that listener also starts a load when the screen first appears.
		 Spinner_alarm.setSelection(Integer.valueOf(AppData.GetInstance(LanyaMessage.this).getalarmchosing()));
		
		 Spinner_alarm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					
					// Saves the choice first, since GetData reads the alarm type back from
					// AppData.
					AppData.GetInstance(LanyaMessage.this).setalarmchosing(String.valueOf(Spinner_alarm.getSelectedItemPosition()));
					
					list.clear();
					myListAdapter.notifyDataSetChanged();
					
					pageIndex =1;
					
					GetData(true);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		 
		 findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					list.clear();
					myListAdapter.notifyDataSetChanged();
					pageIndex = 1;
					GetData(true);									
				}
			});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// userId starts at 0, so the first resume reloads whenever the AppData user id is not 0;
		// later resumes reload only after the user changes.
		if (userId != AppData.GetInstance(LanyaMessage.this).getUserId()) {
			userId = AppData.GetInstance(LanyaMessage.this).getUserId();
			
			list.clear();
			myListAdapter.notifyDataSetChanged();
			pageIndex = 1;
			GetData(true);
		}
	}

	private void GetData(boolean l) {
		// Cleared again in onWebServiceReceive whatever the outcome of the reply.
		load =true;
		// Request code 0 marks this reply as the page load in onWebServiceReceive; the flag l is
		// handed to WebService unchanged.
		WebService web_service = new WebService(this, 0, l,
				"GetSensorDeviceWarns", true);
		HashMap<String, Object> pros = new HashMap<String, Object>();
		pros.put("DeviceID", AppData.GetInstance(LanyaMessage.this).getSelectedDevice());
		pros.put("SensorMac", AppData.GetInstance(LanyaMessage.this).getBluetoothaddress());
		pros.put("WarnType", Integer.valueOf(AppData.GetInstance(LanyaMessage.this).getalarmchosing()));
		pros.put("TimeZones", AppData.GetInstance(LanyaMessage.this).getTimeZone());
		// The end date gets the day's last minute, so the range includes the whole end day.
		pros.put("EndDates", AppData.GetInstance(LanyaMessage.this).getenddate()+" 23:59");
		pros.put("StartDates", AppData.GetInstance(LanyaMessage.this).getstartdate()+" 00:00");
	
		// Locale string such as "en_US" from the device default.
		pros.put("Language",Locale.getDefault().toString());
		web_service.addWebServiceListener(this);
		web_service.SyncGet(pros);
	}

	public void onWebServiceReceive(String method, int RequestCode, String result) {
		load = false;
			// Code 0 is the alarm page from GetData; state 1 carries rows, 2002 means nothing
			// found and any other state is an error.
			if (RequestCode == 0) {
				try {
					JSONObject o = new JSONObject(result);
					int state = o.getInt("state");
					if (state == 1) {
						JSONArray arr = o.getJSONArray("arr");
						int len = arr.length();
						// Entries are added in reverse order of the response
						for (int i = 0; i < len; i++) {
							// Reads from the end: with len 3 the rows are added in order 2, 1, 0.
							JSONObject jb = arr.getJSONObject(len - i - 1);
							com.fw.gps.model.lanyaAlarm item = new com.fw.gps.model.lanyaAlarm();
							// getString throws if a key is missing; rows added before that one
							// stay in the list and the catch below still runs.
							item.sensorMac = jb.getString("sensorMac").toUpperCase();
							item.warnType = jb.getString("warnType");
							item.warnContent = jb.getString("warnContent");
							item.lat = jb.getString("lat");
							item.lng = jb.getString("lng");
							item.address = jb.getString("address");
							item.createTime =  jb.getString("createTime");
							
							list.add(item);
						}						
						myListAdapter.notifyDataSetChanged();						
					}
					else if (state == 2002) {
						Toast.makeText(LanyaMessage.this, R.string.no_result, 3000).show();
					} else {
						Toast.makeText(LanyaMessage.this, R.string.getdataerror, 3000).show();
					}
				} catch (JSONException e) {
					// On a bad reply the page number steps back, so the same page is asked for
					// again next time.
					e.printStackTrace();
					myListAdapter.notifyDataSetChanged();
					if (pageIndex > 1)
						pageIndex--;
					Toast.makeText(LanyaMessage.this, R.string.getdataerror, 3000).show();
				}
			} else {
				// The bounds check makes a stale or -1 index do nothing; the marker is then reset
				// to -1.
				if (selectItem >= 0 && selectItem < list.size()) {
					list.remove(selectItem);
				}
				selectItem = -1;
				myListAdapter.notifyDataSetChanged();
			}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the key press, not the release, and sends the same disconnect broadcast as
		// the search button before closing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent();
			intent.setAction(BLEService.BLE_ACTION_NAME);
			intent.putExtra("Action", BLEService.BLE_ACTION_DISCONNECT);
			intent.putExtra("Address", AppData.GetInstance(LanyaMessage.this).getBluetoothaddress());
			sendBroadcast(intent);
		
			LanyaMessage.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Exit prompt: Confirm empties Application's user list and map and finishes all activities
	 * through Application.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Application.UserList = new ArrayList<>();
				Application.UserMap = new HashMap<>();
				Application.getInstance().finishAll();
				// The Alert service is stopped only when no push id is stored.
				if (AppData.GetInstance(LanyaMessage.this).getPushId().length() == 0) {
					Intent intent = new Intent();
					intent.setClass(LanyaMessage.this, Alert.class);
					stopService(intent);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Draws rows straight from the outer list; getItem returns the position, not the lanyaAlarm.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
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

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout listItem;
			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null) {
				listItem = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.lanyamessage_list_item, parent, false);
			} else {
				listItem = (RelativeLayout) convertView;
			}
						
			    TextView textView_Name = (TextView) listItem.findViewById(R.id.list_item_textView_Name);
				TextView textView_Status = (TextView) listItem.findViewById(R.id.list_item_textView_Status);
				TextView temperature_Tx = (TextView) listItem.findViewById(R.id.list_item_IV_Temperature);
				TextView temperature = (TextView) listItem.findViewById(R.id.list_item_textView_Temperature);
				TextView add = (TextView) listItem.findViewById(R.id.list_item_textView_add);
				LinearLayout ll_Temperature = (LinearLayout) listItem.findViewById(R.id.ll_Temperature);
				TextView unittext = (TextView) listItem.findViewById(R.id.unit);
				LinearLayout ll_add = (LinearLayout) listItem.findViewById(R.id.ll_add);
				
				
				add.setText(list.get(position).address);	
				textView_Status.setText(list.get(position).createTime);	
				temperature.setText(list.get(position).warnContent);
				
				// The value row is hidden when warnContent is null or empty, and the address row
				// likewise when address is empty.
				if (list.get(position).warnContent == null	|| list.get(position).warnContent.length() == 0 ) {
					ll_Temperature.setVisibility(View.GONE);
				} else {
					ll_Temperature.setVisibility(View.VISIBLE);
				}
				if (list.get(position).address == null || list.get(position).address.length() == 0 ) {					
					ll_add.setVisibility(View.GONE);
				} else {
					ll_add.setVisibility(View.VISIBLE);
				 
				}
				
		    
		 
				// Codes 1 to 4 are temperature and humidity alarms with their units, 5 is light in
				// mv, and 6 and 7 clear the label and unit.
				switch (list.get(position).warnType) {
				case "1":
			    	textView_Name.setText( getResources().getString(R.string.LTALARMS));
			    	temperature_Tx.setText("Temperature");	 
			    	unittext.setText(" ℃");
				    break;
				case "2":
					textView_Name.setText( getResources().getString(R.string.HTALARMS));
				    temperature_Tx.setText("Temperature");	
				    unittext.setText(" ℃");
				    break;
				
				case "3":
					textView_Name.setText( getResources().getString(R.string.LHALARMS));
					temperature_Tx.setText("Humidity");	
					unittext.setText(" %RH");
				    break;
					
				case "4":
					textView_Name.setText( getResources().getString(R.string.HHALARMS));
					temperature_Tx.setText("Humidity");	
					unittext.setText(" %RH");
				    break;
					
				case "5":
					textView_Name.setText( getResources().getString(R.string.LIGHTALARMS));
					temperature_Tx.setText("Light");
					unittext.setText(" mv");
				    break;
				case "6":
					textView_Name.setText( getResources().getString(R.string.TILTALARMS));
					temperature_Tx.setText("");
					unittext.setText("");
				    break;
				case "7":
					textView_Name.setText( getResources().getString(R.string.VIBALARMS));
					temperature_Tx.setText("");
					unittext.setText("");
				    break;
				}
			
			return listItem;
		}

	}
}
