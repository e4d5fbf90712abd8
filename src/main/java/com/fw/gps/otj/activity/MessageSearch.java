/*
 * Lets the user search alarm messages by keyword and browse the results in a paged list, 30 rows
 * per page. Searches go to "GetWarnListSearch" as request type 0, and each reply's rows are
 * appended to `list`, which the adapter reads directly. Scrolling to the bottom asks for the next
 * page while pages remain and no request is pending. A long press asks for confirmation and sends
 * "ClearExceptionMessageByID" as request type 1; `deleteAlarm` carries the chosen row to the
 * reply. A tap opens the position screen when the row has coordinates. Both kinds of reply arrive
 * in `onWebServiceReceive`, which branches on the request type.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Alarm;
import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.map.FMapView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSearch extends BActivity implements
		WebService.WebServiceListener ,View.OnClickListener {
	private ListView listView;
	private MyListAdapter myListAdapter;
	private EditText et_search;
	private List<Alarm> list;
	/**
	 * One-based page number sent as PageNo. It is reset to 1 by each new search, raised by scroll
	 * paging, and lowered again if a reply cannot be parsed.
	 */
	private int pageIndex = 1;
	/**
	 * Total page count derived from the last reply's resSize. It stays 0 until a first reply
	 * arrives, so scrolling cannot ask for more pages before then.
	 */
	private int pageCount ;
	/**
	 * Position of the long-pressed row, or -1 when no delete is under way.
	 */
	private int selectItem = -1;
	/**
	 * Alarm whose delete request is in flight. The success reply removes this object from `list`.
	 */
	private Alarm deleteAlarm;
	/**
	 * One past the index of the last visible row, kept by onScroll and compared against the
	 * adapter count to detect the bottom.
	 */
	private int lastVisibleIndex;
	/**
	 * Trimmed keyword of the current search, reused when later pages are fetched.
	 */
	private String keyWord;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message_search);
		list = new LinkedList<Alarm>();
		listView = (ListView) findViewById(R.id.lv);
		et_search=(EditText) findViewById(R.id.et_search);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// The bottom counts as reached when scrolling stops with the last row on screen. For
			// example, with 30 rows, first visible 22 and 8 visible, lastVisibleIndex is 30, which
			// equals the count.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到底部
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastVisibleIndex == myListAdapter.getCount()) {
					// `load` blocks a second request while one is pending. `pageIndex < pageCount`
					// stops paging after the last page: with resSize 65, pageCount is 3, so pages
					// 2 and 3 are fetched and no more.
					if(pageIndex < pageCount && !load){
						pageIndex++;
						GetData(keyWord);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// Remembered so the confirm button knows which row to delete.
				selectItem = position;
				AlertDialog tempPadDialog = new AlertDialog.Builder(
						MessageSearch.this)
						.setTitle(R.string.notice)
						.setMessage(R.string.sure_to_delete)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// 创建取消监听器
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create();
				tempPadDialog.setButton(getResources().getString(
						R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WebService ws = new WebService(
								MessageSearch.this, 1, true,
								"ClearExceptionMessageByID");
						HashMap<String, Object> map = new HashMap<String, Object>();
						// Login type 0 identifies the account by user id, and any other type by
						// the selected device. TypeID sends the login type itself.
						if (AppData.GetInstance(MessageSearch.this).getLoginType() == 0) {
							map.put("ID", AppData
									.GetInstance(MessageSearch.this).getUserId());
						} else {
							map.put("ID", AppData
									.GetInstance(MessageSearch.this).getSelectedDevice());
						}
						map.put("TypeID", AppData
								.GetInstance(MessageSearch.this).getLoginType());
						// The alarm is taken from `list` at confirm time by the remembered
						// position. Request type 1 routes the reply to the delete branch.
						deleteAlarm = list.get(selectItem);
						map.put("ExceptionID",
								deleteAlarm.id);
						ws.addWebServiceListener(MessageSearch.this);
						ws.SyncGet(map);
						dialog.dismiss();
					}
				});
				tempPadDialog.setButton2(getResources().getString(
						R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				tempPadDialog.show();
				// Consumed, so the press does not also open the alarm's position.
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Only rows whose latitude and longitude are both non-zero open the map, the same
				// test getView uses to show the position icon.
				if (list.get(position).lat != 0 && list.get(position).lng != 0)
					startActivity(new Intent(MessageSearch.this, DeviceMessagePosition.class).putExtra("lat", list.get(position).lat)
							.putExtra("lng", list.get(position).lng).putExtra("name", list.get(position).deviceName));
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(this);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the editor's default handling of the action in place.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					search();
				}
				return false;
			}
		});
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_search:
			search();
			break;
		case R.id.btn_back:
			finish();
			break;
		}
		
	}
	
	private void search(){
		// Every search restarts at page 1. A blank or whitespace-only keyword does nothing else,
		// so the previous results stay shown.
		pageIndex = 1;
		keyWord = et_search.getText().toString().trim();
		if (!TextUtils.isEmpty(keyWord)) {
			// a new search starts with an empty result list
			list.clear();
			myListAdapter.notifyDataSetChanged();
			GetData(keyWord);
		}
	}

	/**
	 * True from GetData until any web-service reply arrives; the scroll listener checks it to
	 * avoid overlapping page requests.
	 */
	private boolean load = false;

	/**
	 * Requests one page with request type 0. The fixed page size of 30 must agree with the
	 * pageCount arithmetic in the reply handler, and ID is always the user id with TypeID 0.
	 */
	private void GetData(String keyword) {
		load = true;
		WebService ws = new WebService(this, 0, true,
				"GetWarnListSearch", true);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ID", AppData.GetInstance(this).getUserId());
		map.put("PageNo", pageIndex);
		map.put("PageCount", 30);
		map.put("TypeID", 0);
		map.put("TimeZones", AppData.GetInstance(this)
				.getTimeZone());
		map.put("Language", Locale.getDefault().toString());
		map.put("SearchKey", keyword);
		map.put("MapType", FMapView.getYWCoorType());
		ws.addWebServiceListener(this);
		ws.SyncGet(map);
	}

	@Override
	public void onWebServiceReceive(String methodName, int requestType,
			String result) {
		load = false;
		if (requestType == 0) {
			try {
				JSONObject json = new JSONObject(result);
				int state = json.getInt("state");
				if (state == 0) {
					JSONArray array = json.getJSONArray("arr");
					int resSize = json.getInt("resSize");
					// Ceiling division into pages of 30. For example, resSize 61 gives (61+29)/30
					// = 3, and resSize 60 gives 89/30 = 2.
					pageCount = (resSize+29)/30;
					int size = array.length();
					// Rows are appended, not replaced, so each page extends the earlier ones.
					// search() clears the list before page 1.
					for(int i = 0;i<size ;i++){
						JSONObject temp = array.getJSONObject(i);
						Alarm warnItem = new Alarm();
						warnItem.id = temp.getInt("id");
						warnItem.time = temp.getString("createDate");
						warnItem.reTime = temp.getString("deviceDate");
						warnItem.deviceName = temp.getString("name");
						warnItem.alarmType = temp.getString("warn");
						warnItem.lat = temp.getDouble("lat");
						warnItem.lng = temp.getDouble("lng");
						list.add(warnItem);
					}
					myListAdapter.notifyDataSetChanged();
				} else {
					// State 2002 means nothing matched. Every other non-zero state gets the
					// generic error message.
					if(state==2002){
						Toast.makeText(MessageSearch.this, R.string.no_result,3000).show();
					}else{
						Toast.makeText(MessageSearch.this, R.string.getdataerror,3000).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				myListAdapter.notifyDataSetChanged();
				// Stepping back one page lets the next scroll to the bottom retry the page that
				// failed.
				if (pageIndex > 1)
					pageIndex--;
				Toast.makeText(MessageSearch.this, R.string.getdataerror,3000).show();
			}
		} else {
			// Every reply that is not type 0 is the delete reply. On success the remembered alarm
			// is removed from the list.
			try {
				if (new JSONObject(result).getInt("state") == 0) {
					list.remove(deleteAlarm);
					myListAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(MessageSearch.this, R.string.getdataerror,3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(MessageSearch.this, R.string.getdataerror,3000).show();
			}
			// Cleared whatever the outcome, so a later reply cannot act on a stale row.
			deleteAlarm = null;
			selectItem = -1;
		}
	}

	// list adapter
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the position itself, not the Alarm; callers read rows from `list` directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given. Read alarms are drawn in grey (96,96,96) and
		 * unread ones in black, and the position icon is hidden unless both coordinates are
		 * non-zero.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout view;

			// 获得view
			if (convertView == null) {
				view = (RelativeLayout) LayoutInflater.from(mContext).inflate(
						R.layout.message_list_item, parent, false);
			} else {
				view = (RelativeLayout) convertView;
			}
			// 名称
			TextView deviceName = (TextView) view
					.findViewById(R.id.list_item_textView_Name);
			deviceName.setText(list.get(position).deviceName);
			if(list.get(position).read){
				deviceName.setTextColor(Color.rgb(96, 96, 96));
			}else{
				deviceName.setTextColor(Color.rgb(0, 0, 0));
			}
			// 状态
			TextView status = (TextView) view
					.findViewById(R.id.list_item_textView_Status);
			status.setText(list.get(position).alarmType);
			if(list.get(position).read){
				status.setTextColor(Color.rgb(96, 96, 96));
			}else{
				status.setTextColor(Color.rgb(0, 0, 0));
			}
			// 时间
			TextView time = (TextView) view
					.findViewById(R.id.list_item_textView_SendTime);
			time.setText(list.get(position).time);
			if(list.get(position).read){
				time.setTextColor(Color.rgb(96, 96, 96));
			}else{
				time.setTextColor(Color.rgb(0, 0, 0));
			}
			if(list.get(position).lat!=0 && list.get(position).lng!=0){
				view.findViewById(R.id.iv_position).setVisibility(View.VISIBLE);
			}else{
				view.findViewById(R.id.iv_position).setVisibility(View.GONE);
			}

			return view;
		}
	}
}
