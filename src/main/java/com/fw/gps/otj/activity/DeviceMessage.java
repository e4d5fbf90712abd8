/*
 * Shows the alarm messages for one device as a paged list, loaded 30 at a time through the
 * "GetWarnList" web service. Replies arrive in onWebServiceReceive, where the request code picks
 * the branch: 0 appends a page to the shared list, and 2 confirms a delete. The list, pageIndex,
 * pageCount and load flag are shared by the scroll listener, the refresh button and the reply
 * handler. Together they make sure only one page request is in flight and the next page is
 * requested only after the last row is on screen. A long press deletes a message through
 * "ClearExceptionMessageByID". A tap opens DeviceMessagePosition when the message has coordinates.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Alarm;
import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends BActivity implements WebService.WebServiceListener{

	private MyListAdapter myListAdapter;
	private List<Alarm> list;
	private ListView listView;
	/**
	 * lastVisibleIndex is one past the last row on screen, so it equals the adapter count exactly
	 * when the final row is visible.
	 */
	private int deviceId,lastVisibleIndex;
	/**
	 * pageIndex is 1-based; pageCount stays 0 until the first reply sets it, so scrolling cannot
	 * request page 2 before page 1 has arrived.
	 */
	private int pageIndex=1,pageCount;
	/**
	 * selectItem is -1 whenever no delete is pending.
	 */
	private int selectItem=-1;
	/**
	 * The row's Alarm object is held until the delete reply, so removal is by object, not by a
	 * position that may have shifted.
	 */
	private Alarm deleteAlarm;

	/**
	 * load is true from GetData until the next reply of any kind.
	 */
	private boolean load = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicemessage);
		list = new LinkedList<Alarm>();
		// The selected device is the default; a launch URI or a non-zero "deviceId" extra replaces
		// it.
		deviceId = AppData.GetInstance(this).getSelectedDevice();

		Uri uri = this.getIntent().getData();
		if (uri != null) {

			String scheme = uri.toString();

			// objId must be present and numeric, otherwise Integer.parseInt throws.
			deviceId = Integer.parseInt(uri.getQueryParameter("objId"));
		} else {

			// An extra of 0 is treated as absent and keeps the selected device.
			if (this.getIntent().getIntExtra("deviceId", 0) != 0)
				deviceId = this.getIntent().getIntExtra("deviceId", 0);
		}
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// For example, if rows 20 to 29 are visible, this gives 20 + 10 = 30, which
				// matches a count of 30 after the first page.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page is fetched only when scrolling stops with the last row shown, more
				// pages remain and no request is in flight; the load check stops a second
				// increment of pageIndex.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == myListAdapter.getCount()) {
					if(pageIndex<pageCount && !load){
						pageIndex++;
						GetData();
					}
				}
			}
		});


		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old rows are cleared and the adapter is notified before page 1 is fetched
				// again, so stale rows are not shown while waiting.
				list.clear();
				myListAdapter.notifyDataSetChanged();
				pageIndex=1;
				GetData();
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Kept so that the confirm button knows which row to delete.
				selectItem = position;
				AlertDialog dlg = new AlertDialog.Builder(DeviceMessage.this).setTitle(R.string.notice).setMessage(R.string.sure_to_delete).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).create();
				dlg.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
						// Request code 2 routes the reply to the delete branch of
						// onWebServiceReceive.
						WebService ws = new WebService(DeviceMessage.this, 2, true, "ClearExceptionMessageByID");
						HashMap<String, Object> params = new HashMap<String, Object>();
						// Login type 0 sends the user id; any other type sends the device id.
						// TypeID carries the login type itself.
						if (AppData.GetInstance(DeviceMessage.this).getLoginType() == 0) {
							params.put("ID", AppData.GetInstance(DeviceMessage.this).getUserId());
						} else {
							params.put("ID",deviceId);
						}
						params.put("TypeID", AppData.GetInstance(DeviceMessage.this).getLoginType());
						// The row is resolved from selectItem when the user confirms, not when the
						// dialog opens.
						deleteAlarm = list.get(selectItem);
						params.put("ExceptionID", deleteAlarm.id);
						ws.addWebServiceListener(DeviceMessage.this);
						ws.SyncGet(params);
						dlg.dismiss();
					}
				});
				dlg.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
						dlg.dismiss();
					}
				});

				dlg.show();
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both coordinates must be non-zero, the same rule that shows the pin icon in
				// getView.
				if (list.get(position).lat != 0 && list.get(position).lng != 0)
					startActivity(new Intent(DeviceMessage.this, DeviceMessagePosition.class).putExtra("lat", list.get(position).lat)
							.putExtra("lng", list.get(position).lng).putExtra("name", list.get(position).deviceName));
			}
		});
		GetData();
	}

	/**
	 * Requests page pageIndex of 30 items with request code 0. The page size must match the 30
	 * used for pageCount in onWebServiceReceive.
	 */
	private void GetData(){
		load = true;
		WebService ws = new WebService(this, 0, true, "GetWarnList",true);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", deviceId);
		params.put("PageNo", pageIndex);
		params.put("PageCount",30);
		params.put("TypeID", 1);
		params.put("TimeZones",AppData.GetInstance(this).getTimeZone());
		params.put("Language", Locale.getDefault().toString());
		ws.addWebServiceListener(this);
		ws.SyncGet(params);
	}

	/**
	 * Reads the activity's list directly, so every change to it must be followed by
	 * notifyDataSetChanged.
	 */
	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context mContext) {
			this.mContext = mContext;

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RelativeLayout view;
			if (convertView == null) {
				view = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.message_list_item, parent, false);
			} else {
				view = (RelativeLayout) convertView;
			}
			TextView tv = (TextView) view.findViewById(R.id.list_item_textView_Name);
			tv.setText(list.get(position).deviceName);
			// Read rows are grey (96,96,96) and unread rows black. The colour is set on every call
			// because a recycled view keeps the colour of its previous row.
			if(list.get(position).read){
				tv.setTextColor(Color.rgb(96, 96, 96));
			}
			else{
				tv.setTextColor(Color.rgb(0, 0, 0));
			}
			tv = (TextView) view.findViewById(R.id.list_item_textView_Status);
			tv.setText(list.get(position).alarmType);
			if(list.get(position).read){
				tv.setTextColor(Color.rgb(96, 96, 96));
			}
			else{
				tv.setTextColor(Color.rgb(0, 0, 0));
			}
			tv = (TextView) view.findViewById(R.id.list_item_textView_SendTime);
			tv.setText(list.get(position).time);
			if(list.get(position).read){
				tv.setTextColor(Color.rgb(96, 96, 96));
			}
			else{
				tv.setTextColor(Color.rgb(0, 0, 0));
			}
			// The pin icon marks rows that can be opened on the map.
			if(list.get(position).lat!=0 && list.get(position).lng!=0){
				view.findViewById(R.id.iv_position).setVisibility(View.VISIBLE);

			}
			else {
				view.findViewById(R.id.iv_position).setVisibility(View.GONE);
			}
			return view;
		}

	}

	@Override
	public void onWebServiceReceive(String method, int RequestCode, String Result) {
		// Cleared for every reply, including delete replies and failed pages, so paging can
		// resume.
		load = false;
		switch (RequestCode) {
		case 0:
			try {
				JSONObject jObj = new JSONObject(Result);
				int State = jObj.getInt("state");
				if (State == 0) {
					JSONArray jArray = jObj.getJSONArray("arr");
					// Ceiling division: a resSize of 61 gives (61 + 29) / 30 = 3 pages.
					pageCount = (jObj.getInt("resSize")+30-1) / 30;
					int lenth = jArray.length();
					for (int i = 0; i < lenth; i++) {
						JSONObject jObjItem = jArray.getJSONObject(i);
						Alarm item = new Alarm();
						item.id = jObjItem.getInt("id");
						item.time = jObjItem.getString("createDate");
						item.reTime = jObjItem.getString("deviceDate");
						item.deviceName = jObjItem.getString("name");
						item.lat = jObjItem.getDouble("olat");
						item.lng = jObjItem.getDouble("olng");
						item.alarmType = jObjItem.getString("warn");
						// Items are appended, so pages build up in order until refresh clears
						// them.
						list.add(item);
					}
					myListAdapter.notifyDataSetChanged();

				} else if (State == 2002) {
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				myListAdapter.notifyDataSetChanged();
				// Steps back to the failed page so the next scroll to the bottom requests it
				// again.
				if (pageIndex > 1)
					pageIndex--;
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
			break;
			// The remembered alarm is removed only when the reply's state is 0.
			case 2:
				try {
					if (new JSONObject(Result).getInt("state") == 0) {
						list.remove(deleteAlarm);
						myListAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.getdataerror, 3000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
				// The pending delete is cleared whatever the outcome.
				deleteAlarm = null;
				selectItem=-1;
				break;
		}

	}
}
