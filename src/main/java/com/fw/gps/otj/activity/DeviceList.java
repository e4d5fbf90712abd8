/*
 * Shows the signed-in user's devices as a list built from a device array cached on Application,
 * filtered by a status tab and by search text. loadData asks the GetDeviceList web service for the
 * data. onWebServiceReceive stores the returned array on Application and messages refreshHandler,
 * which calls setViewType to rebuild list from that cache, recount the tab labels and refresh the
 * adapter. setViewType calls loadData itself while the cache is null, so the first display starts
 * a fetch. Tapping a row copies its fields into AppData through setSelectedDevice before the next
 * screen starts, and those screens read the selection from there.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.otj.service.Alert;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends BActivity implements View.OnClickListener,WebService.WebServiceListener{
	private TextView tv_title;
	private ListView listView;
	private RadioGroup rg;
	private RadioButton rbtn_all,rbtn_online,rbtn_offline,rbtn_inactive;
	private EditText et_search;
	private int userId;
	private MyListAdapter myListAdapter;
	/**
	 * Rows the adapter shows, a filtered subset of the cached array; row views carry indexes into
	 * it as tags, so a click reads the same row that was drawn.
	 */
	private List<JSONObject> list;
	/**
	 * Current tab: 0 all, 1 online, 2 offline, 3 inactive; kept so search edits and fresh data
	 * rebuild the same tab.
	 */
	private int viewType = 0;
	/**
	 * Tab counts shown in the radio button labels, recomputed on every setViewType pass.
	 */
	int all,online, offline, inactive;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devicelist);
        
        rg = (RadioGroup) findViewById(R.id.rg);
        rbtn_all = (RadioButton) findViewById(R.id.rbtn_all);
        rbtn_online = (RadioButton) findViewById(R.id.rbtn_online);
        rbtn_offline = (RadioButton) findViewById(R.id.rbtn_offline);
        rbtn_inactive = (RadioButton) findViewById(R.id.rbtn_inactive);
        tv_title = (TextView) findViewById(R.id.tv_title);
        et_search  = (EditText) findViewById(R.id.et_search);
        
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DeviceList.this,
						DeviceSearch.class));
			}
		});
		
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DeviceList.this, AddDevice.class);
				intent.putExtra("fromList", true);
				// Request code 1 is the only one onActivityResult acts on, forcing a reload after
				// a device is added.
				startActivityForResult(intent, 1);
			}
		});
		findViewById(R.id.btn_user).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(DeviceList.this,
						UserList.class));
			}
		});
		findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reloads with force set to true, unlike the loads from onResume and an empty
				// cache, which pass false.
				loadData(true);
			}
		});
        
		// Created before setViewType runs, since setViewType clears it and the adapter's getCount
		// reads it.
		list = new LinkedList<JSONObject>();
		
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);

		// 防止拖动listview时背景变黑
		listView.setCacheColorHint(0);

		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(0);
		
		// Checked before the change listener is attached, so only the explicit setViewType(0)
		// below builds the first list.
		rbtn_all.setChecked(true);
		// Must follow the adapter setup because setViewType ends with
		// myListAdapter.notifyDataSetChanged; with no cache yet it triggers loadData(false).
		setViewType(0);
		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rbtn_all:
					setViewType(0);
					break;
				case R.id.rbtn_online:
					setViewType(1);
					break;
				case R.id.rbtn_offline:
					setViewType(2);
					break;
				case R.id.rbtn_inactive:
					setViewType(3);
					break;
				}
			}
		});
		
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each edit rebuilds the current tab from the cache; addToList reads the search
				// box directly.
				setViewType(viewType);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 	super.onActivityResult(requestCode, resultCode, data);
	 	// Only an OK result from the add-device screen reloads; the tracking screen's request code
	 	// 0 is ignored.
	 	if(requestCode==1&&resultCode==RESULT_OK){
	 		loadData(true);
	 	}
    }
    
	/**
	 * Rebuilds list from the cached array in one pass, counting each device into online, offline
	 * or inactive and adding it when it matches the tab. Example: statuses "1", "3-5", "0", "4"
	 * with tab 1 give all 4, online 1, offline 1, inactive 2, and list holds only the first device
	 * if the search box is empty.
	 */
	private void setViewType(int type) {
		list.clear();
		// all is not reset here; it is overwritten from the array length, so with a null cache the
		// labels keep their old numbers.
		online = offline = inactive = 0;
		viewType = type;
		try {
			if (Application.GetDeviceListArray()!=null) {
				
				all = Application.GetDeviceListArray().length();
				
				for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
					JSONObject obj = Application.GetDeviceListArray().getJSONObject(i);
					
					int status = 1;
					
					// status may come as "<status>-<extra>"
					if (obj.getString("status").indexOf("-")>=0) {
						// A dashed status uses only the part before the first dash, so "2-15"
						// counts as 2.
						status = Integer.parseInt(obj.getString("status").split("-")[0]);
					}else {
						status = obj.getInt("status");
					}
					
					
					// 1 and 2 count as online, 0 and 4 as inactive, and 3 or any other code as
					// offline.
					switch (status) {
					case 1:
					case 2:
						online++;
						break;
					case 0:
					case 4:
						inactive++;
						break;
					case 3:
					default:
						offline++;
						break;
					}
					
					switch (type) {
					case 0:
						addToList(obj);
						break;
					case 1:
						if (status == 1 || status == 2)
							addToList(obj);
						break;
					case 2:
						// Mirrors the default branch above so unknown codes appear in the offline
						// tab as well as its count.
						if (status != 0 && status != 1 && status != 2 && status != 4)
							addToList(obj);
						break;
					case 3:
						if (status == 0 || status == 4)
							addToList(obj);
						break;
					}
				}

				// Labels put the count on a second line; the all label uses \r\n where the others
				// use \n.
				rbtn_all.setText(getString(R.string.all) + "\r\n" + "(" + String.valueOf(all)+")");
				rbtn_online.setText(getString(R.string.online) + "\n" + "(" + String.valueOf(online) + ")");
				rbtn_offline.setText(getString(R.string.offline) + "\n"  + "(" + String.valueOf(offline) + ")");
				rbtn_inactive.setText(getString(R.string.inactive) + "\n"  + "(" + String.valueOf(inactive) + ")");
			}else{
				// With no cache the list stays empty until the reply arrives and refreshHandler
				// calls setViewType again.
				loadData(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		myListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Keeps the device when the trimmed search text is empty or is a case-sensitive substring of
	 * its name or sn; for example "12" keeps sn "8612340".
	 */
	private void addToList(JSONObject obj) throws JSONException{
		String text = et_search.getText().toString().trim();
		if (text.length() > 0) {
			if (obj.getString("name").indexOf(text) >= 0 ||
					obj.getString("sn").indexOf(text) >= 0) {
				list.add(obj);
			}
		} else {
			list.add(obj);
		}
	}
    
	/**
	 * 加载设备列表
	 */
	private void loadData(boolean force) {
		WebService ws = new WebService(this, 1, force, "GetDeviceList", true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", AppData.GetInstance(this).getUserId());
		params.put("PageNo", 1);
		// PageNo 1 with a PageCount of 999999 asks for every device in a single page.
		params.put("PageCount", 999999);
		params.put("TypeID", 0);
		params.put("IsAll", true);
		// Sends the locale as Locale.toString gives it, such as "en_US".
		params.put("Language", Locale.getDefault().toString());
		ws.addWebServiceListener(this);
		// The reply comes back through onWebServiceReceive, registered just above.
		ws.SyncGet(params);
	}
	
	
	//退出拦截
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        //按下的如果是BACK，同时没有重复
	        if (keyCode == KeyEvent.KEYCODE_BACK
	                && event.getRepeatCount() == 0) {
	            // Only the first BACK press of a hold opens the confirmation; repeats are
	            // swallowed without a dialog.
	            dialog();
	        }
	        // Returns true for every BACK press, so the activity never finishes itself on BACK;
	        // leaving goes through the dialog.
	        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	    }
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DeviceList.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						// Resets the static user caches before finishAll so a later session starts
						// empty.
						Application.UserList=new ArrayList<>();
						Application.UserMap=new HashMap<>();
						Application.getInstance().finishAll();
						// The Alert service is stopped only when no push id is stored; otherwise
						// it keeps running after exit.
						if(AppData.GetInstance(DeviceList.this).getPushId().length()==0){
							Intent intent2 = new Intent();
			                intent2.setClass(DeviceList.this, Alert.class);
			                stopService(intent2); 
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	
	private View.OnClickListener detail_onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the row position set in getView, an index into list.
			int position = (Integer) v.getTag();
			setSelectedDevice(position);
			startActivity(new Intent(DeviceList.this, DeviceInfo.class));
		}
	};

	private View.OnClickListener tracking_onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			setSelectedDevice(position);
			Intent intent = new Intent();
			AppData.GetInstance(DeviceList.this).setislanya(1);
			intent.setClass(DeviceList.this, DeviceTracking.class);
			// Request code 0 is ignored by onActivityResult, so returning from tracking does not
			// reload.
			startActivityForResult(intent,0);
		}
	};

	private View.OnClickListener playback_onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			setSelectedDevice(position);
			startActivity(new Intent(DeviceList.this, DeviceHistory.class));
		}
	};

	private View.OnClickListener more_onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			setSelectedDevice(position);
			startActivity(new Intent(DeviceList.this, More.class));
		}
	};

	/**
	 * Copies the row's fields into AppData. id, name, sn, icon2, sendCommand and model are
	 * required: a missing one throws and skips every later setter, leaving AppData partly holding
	 * the previous device. The optional keys are set only when present, so without them the
	 * previous device's values stay.
	 */
	private void setSelectedDevice(int position) {
		try {
			AppData.GetInstance(this).setSelectedDevice(
					list.get(position).getInt("id"));
			AppData.GetInstance(this).setSelectedDeviceName(
					list.get(position).getString("name"));
			AppData.GetInstance(this).setSelectedDeviceSN(
					list.get(position).getString("sn"));
			AppData.GetInstance(this).setSelectedDeviceIcon(
					list.get(position).getInt("icon2"));
			if (list.get(position).has("warningCode")) {
				AppData.GetInstance(this).setSIMWarningCode(
						list.get(position).getInt("warningCode"));
			}
			// simExpireTime is read as "yyyy-MM-dd HH:mm:ss" in the default time zone and stored
			// as epoch milliseconds; a parse failure skips only this value.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			if (list.get(position).has("simExpireTime")) {
				try {
					AppData.GetInstance(this).setSimExpireTime(
							formatter.parse(
									list.get(position).getString(
											"simExpireTime")).getTime());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			AppData.GetInstance(this).setCommand(list.get(position).getString("sendCommand"));
			AppData.GetInstance(this).setSelectedDeviceModel(list.get(position).getInt("model"));
			if(list.get(position).has("isXm")){
				// Only 1 maps to true; any other number stores false.
				AppData.GetInstance(this).setIsXM(list.get(position).getInt("isXm")==1);
			}
			if(list.get(position).has("baoyang")){
				AppData.GetInstance(this).setBaoyang(list.get(position).getInt("baoyang")==1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created with the activity on the main thread, so setViewType runs there whatever thread
	 * delivered the reply.
	 */
	private Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Rebuilds the tab the user is on, now from the freshly cached array.
				setViewType(viewType);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	};

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			// Returns the position rather than the row; the click listeners index list themselves.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout linearLayout = null;
			// Reuses a recycled row when given one; tags and listeners below are set again every
			// time so a recycled row points at its new position.
			if (convertView == null)
				linearLayout = (LinearLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.devicelist_item, parent, false);
			else
				linearLayout = (LinearLayout) convertView;

			try {
				TextView tv_device_name = (TextView) linearLayout
						.findViewById(R.id.tv_name);
				TextView tv_device_sn = (TextView) linearLayout
						.findViewById(R.id.tv_sn);
				TextView tv_device_time = (TextView) linearLayout
						.findViewById(R.id.tv_time);
				TextView tv_device_status = (TextView) linearLayout
						.findViewById(R.id.tv_status);
				
				RelativeLayout rl_status = (RelativeLayout) linearLayout.findViewById(R.id.rl_status);
				ImageView iv_icon = (ImageView) linearLayout
						.findViewById(R.id.iv_icon);
				ImageView iv_status_icon = (ImageView) linearLayout
						.findViewById(R.id.iv_status_icon);
				TextView tv_battery = (TextView) linearLayout
						.findViewById(R.id.tv_battery);
				
				// A tap anywhere else on the row acts like the more area and opens More.
				linearLayout.setOnClickListener(more_onClick);
				
				linearLayout.setTag(position);
				linearLayout.findViewById(R.id.ll_detail).setTag(position);
				linearLayout.findViewById(R.id.ll_detail).setOnClickListener(detail_onClick);
				linearLayout.findViewById(R.id.ll_tracking).setTag(position);
				linearLayout.findViewById(R.id.ll_tracking).setOnClickListener(tracking_onClick);
				linearLayout.findViewById(R.id.ll_playback).setTag(position);
				linearLayout.findViewById(R.id.ll_playback).setOnClickListener(playback_onClick);
				linearLayout.findViewById(R.id.ll_more).setTag(position);
				linearLayout.findViewById(R.id.ll_more).setOnClickListener(more_onClick);

				tv_device_name.setText(list.get(position).getString("name"));
				tv_device_sn.setText(list.get(position).getString("sn"));
				// Same status parsing as setViewType, so a row shows the state it was counted
				// under.
				int status=1;
				if(list.get(position).getString("status").indexOf("-")>=0){
					status = Integer.parseInt(list.get(position).getString("status")
							.split("-")[0]);
				}else{
					status = list.get(position).getInt("status");
				}
				
				if(list.get(position).getString("battery").length()>=0){
					if (list.get(position).getString("battery").equals("-1")) {
						tv_battery.setText("");
					} else {
						tv_battery.setText(getResources().getString(R.string.battery)+list.get(position).getString("battery")+"%");
					}
					status = Integer.parseInt(list.get(position).getString("status")
							.split("-")[0]);
				}else{
					tv_battery.setText("");
				}
				
				// icon2 is turned into a drawable by CaseData, the same value setSelectedDevice
				// stores.
				iv_icon.setImageResource(CaseData.returnIconInt2(list.get(position).getInt("icon2")));

				
				// A status outside 0 to 4 sets nothing here, so a recycled row keeps its previous
				// row's status text and images.
				switch (status) {
				case 0:
					tv_device_status.setText(R.string.inactive);
					tv_device_status.setVisibility(View.VISIBLE);
					tv_device_time.setVisibility(View.GONE);
					rl_status.setBackgroundResource(R.mipmap.state_red_box);
					iv_status_icon.setImageResource(R.mipmap.state_red_mark);
					break;
				case 1:
					tv_device_time.setText(Unit.getSpeedStr(DeviceList.this,//速度字符串
							list.get(position).getDouble("speed"),2));
					tv_device_status.setText(R.string.movement);
					tv_device_status.setVisibility(View.VISIBLE);
					rl_status.setBackgroundResource(R.mipmap.state_green_box);
					iv_status_icon.setImageResource(R.mipmap.state_green_mark);
					tv_device_time.setVisibility(View.VISIBLE);
					break;
				case 2:
					// stm is split into days, hours and minutes and only the largest nonzero unit
					// is shown; 1500 gives day 1, and 130 gives day 0, hour 2, minute 10, shown as
					// 2 hours.
					int stm = list.get(position).getInt("stm");
					int day = stm / 1440;
					int hour = (stm - day * 24 * 60) / 60;
					int minute = stm - day * 24 * 60 - hour * 60;
					if (day > 0)
						tv_device_time.setText(day + getResources().getString(R.string.day));
					else if (hour > 0)
						tv_device_time.setText(hour + getResources().getString(R.string.hour));
					else
						tv_device_time.setText(minute + getResources().getString(R.string.minute));
					tv_device_status.setText(R.string.stationary);
					tv_device_status.setVisibility(View.VISIBLE);
					rl_status.setBackgroundResource(R.mipmap.state_blue_box);
					iv_status_icon.setImageResource(R.mipmap.state_blue_mark);
					tv_device_time.setVisibility(View.VISIBLE);
					break;
				case 3:
					stm = list.get(position).getInt("stm");
					day = stm / 1440;
					hour = (stm - day * 24 * 60) / 60;
					minute = stm - day * 24 * 60 - hour * 60;
					if (day > 0)
						tv_device_time.setText(day
								+ getResources().getString(R.string.day));
					else if (hour > 0)
						tv_device_time.setText(hour
								+ getResources().getString(R.string.hour));
					else
						tv_device_time.setText(minute
								+ getResources().getString(R.string.minute));
					tv_device_status.setText(R.string.offline);
					tv_device_status.setVisibility(View.VISIBLE);
					rl_status.setBackgroundResource(R.mipmap.state_gray_box);
					iv_status_icon.setImageResource(R.mipmap.state_gray_mark);
					tv_device_time.setVisibility(View.VISIBLE);
					break;
				case 4:
					// For status 4 the time line shows the arrears text and the status label is
					// hidden.
					tv_device_time.setText(R.string.arrears);
					tv_device_status.setVisibility(View.GONE);
					tv_device_time.setVisibility(View.VISIBLE);
					rl_status.setBackgroundResource(R.mipmap.state_gray_box);
					iv_status_icon.setImageResource(R.mipmap.state_gray_mark);
					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return linearLayout;
		}
	}

	@Override
	public void onWebServiceReceive(String methodName, int id,
			String result) {
		try {
			// state 0 means data, 3001 sends the user back to Login, and any other state only
			// shows an error toast.
			JSONObject jsonobj = new JSONObject(result);
			int state = jsonobj.getInt("state");
			if (state == 0) {//加载数据
				JSONArray jsonArray = jsonobj.getJSONArray("arr");
				Application app = (Application) DeviceList.this.getApplication();
				// The raw reply is handed over with the parsed array.
				app.SetDeviceListArray(jsonArray,result);
				// The rebuild goes through the handler instead of calling setViewType directly
				// here.
				refreshHandler.sendEmptyMessage(0);
			}else if(state==3001){
				logout();
			}else{
				Toast.makeText(DeviceList.this,R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {

	}
	
	private void logout() {
		Intent intent = new Intent();
		intent.setClass(DeviceList.this, Login.class);
		// CLEAR_TASK with NEW_TASK makes Login the root of a fresh task, so BACK from Login cannot
		// return to this list.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | 
						Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	
    	// Title
    	String title = AppData.GetInstance(this).getUserName();
    	if(title!=null&&title.length()>0){
    		// Names over 13 characters become their first 10 plus "...", so a 15-character name
    		// shows as 13.
    		if(title.length()>13){
    			title=title.substring(0, 10)+"...";
    		}
    		tv_title.setText(title);
    	}
    	
    	// Every resume reloads without force, so returning from other screens refreshes the list
    	// and counts.
    	loadData(false);
    }
}
