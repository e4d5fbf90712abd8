/*
 * Shows the user's alarm messages as a paged list, 30 per request to "GetWarnList". GetData sends
 * a page request and onWebServiceReceive appends the reply to list, which the adapter reads
 * directly. Scrolling to the last row while idle loads the next page, and the refresh button or a
 * changed user id on resume restarts from page 1. A long press deletes one message through
 * "ClearExceptionMessageByID", and the reply arrives in the same onWebServiceReceive, told apart
 * by the request id. A tap opens DeviceMessagePosition when the message has coordinates.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.fw.gps.otj.service.Alert;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends BActivity implements WebService.WebServiceListener {
	/**
	 * Rows in server order, one page appended after another. Delete removes entries in place.
	 */
	private List<Alarm> list;
	/**
	 * Number of pages, derived from the server's "resSize". It stays 0 until the first page
	 * arrives, so no scroll load can start before then.
	 */
	private int pageCount;
	/**
	 * One-based page number sent as "PageNo".
	 */
	private int pageIndex = 1;
	/**
	 * firstVisibleItem plus visibleItemCount, which equals the adapter count exactly when the last
	 * row is on screen.
	 */
	private int lastVisibleIndex;

	private ListView listView;
	private MyListAdapter myListAdapter;

	private int selectItem = -1;
	private Alarm deleteAlarm;
	/**
	 * True while a request made by GetData is outstanding. Any reply clears it, the delete reply
	 * included.
	 */
	private boolean load = false;

	/**
	 * Starts at 0, so on the first resume any stored user id other than 0 triggers the first load.
	 */
	int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.message);

		list = new LinkedList<>();

		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(Message.this, MessageSearch.class));
			}
		});

		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		// A color hint of 0 is transparent, so scrolling rows draw over the layout background.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);

		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Example: 30 rows loaded, pageCount 3, pageIndex 1 and lastVisibleIndex 30
					// means the user has reached the end, so page 2 is requested. The load flag
					// blocks a second request until the reply arrives.
					if (lastVisibleIndex == myListAdapter.getCount() && pageIndex < pageCount && !load) {
						pageIndex++;
						GetData(true);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}
		});

		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View View)
			{
				// Clearing before the request keeps rows from the old list from mixing with the
				// fresh page 1.
				list.clear();
				myListAdapter.notifyDataSetChanged();
				pageIndex = 1;
				GetData(true);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position is kept in a field because the delete request is sent later from
				// the confirm button.
				selectItem = position;
				AlertDialog diaBuilder = new AlertDialog.Builder(Message.this)
						.setTitle(R.string.notice)
						.setMessage(R.string.sure_to_delete)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								dialog.dismiss();
							}
						}).create();
				diaBuilder.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Request id 1 marks the delete reply. Id 0 marks a list page.
						WebService webService = new WebService(Message.this, 1, true, "ClearExceptionMessageByID");
						HashMap<String, Object> map = new HashMap<String, Object>();
						// Login type 0 sends the user id. Other types send the selected device.
						if (AppData.GetInstance(Message.this).getLoginType() == 0)
							map.put("ID", AppData.GetInstance(Message.this).getUserId());
						else
							map.put("ID", AppData.GetInstance(Message.this).getSelectedDevice());

						map.put("TypeID", AppData.GetInstance(Message.this).getLoginType());
						// The row is read when confirm is pressed and kept in deleteAlarm, so the
						// reply can remove that exact object.
						deleteAlarm = list.get(selectItem);
						map.put("ExceptionID", deleteAlarm.id);
						webService.addWebServiceListener(Message.this);
						webService.SyncGet(map);

						dialog.dismiss();
					}
				});
				diaBuilder.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				diaBuilder.show();

				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Opens the map only when both coordinates are nonzero, the same rule getView uses
				// to show the pin icon.
				if (list.get(position).lat != 0 && list.get(position).lng != 0)
					startActivity(new Intent(Message.this, DeviceMessagePosition.class).putExtra("lat", list.get(position).lat)
							.putExtra("lng", list.get(position).lng).putExtra("name", list.get(position).deviceName));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads only when the stored user id has changed, so switching tabs keeps the loaded
		// pages and scroll position.
		if (userId != AppData.GetInstance(this).getUserId())
		{
			userId = AppData.GetInstance(this).getUserId();
			list.clear();
			myListAdapter.notifyDataSetChanged();
			pageIndex = 1;
			GetData(true);
		}
	}

	/**
	 * The request always sends the user id with TypeID 0, whatever the login type. The page size
	 * of 30 must match the 30 in the pageCount formula.
	 */
	private void GetData(boolean show)
	{
		load = true;
		WebService webService = new WebService(this, 0, show, "GetWarnList", true);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ID", AppData.GetInstance(this).getUserId());
		map.put("PageNo", pageIndex);
		map.put("PageCount", 30);
		map.put("TypeID", 0);
		map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		map.put("Language", Locale.getDefault().toString());
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	@Override
	public void onWebServiceReceive(String methodName, int id, String result) {
		load = false;
		if (id == 0)
		{
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0)
				{
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					// Ceiling division by the page size. A resSize of 61 gives (61+29)/30 = 3, 60
					// gives 2, and 0 gives 0.
					pageCount = (jsonObject.getInt("resSize") + 29) / 30;

					for (int i = 0, size = jsonArray.length(); i < size; i++)
					{
						JSONObject data = jsonArray.getJSONObject(i);
						Alarm msg = new Alarm();
						msg.id = data.getInt("id");
						msg.time = data.getString("createDate");
						msg.reTime = data.getString("deviceDate");
						msg.deviceName = data.getString("name");
						msg.alarmType = data.getString("warn");
						msg.lat = data.getDouble("olat");
						msg.lng = data.getDouble("olng");
						list.add(msg);
					}
					myListAdapter.notifyDataSetChanged();
				}
				else
				{
					// State 2002 is reported as no results. Any other nonzero state is reported as
					// a data error.
					if (state == 2002)
						Toast.makeText(this, R.string.no_result, 3000).show();
					else
						Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				myListAdapter.notifyDataSetChanged();
				// Rolls back the page increment made before the request. If page 3 fails,
				// pageIndex returns to 2 and the next idle scroll at the bottom asks for page 3
				// again.
				if (pageIndex > 1)
					pageIndex--;
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		}
		else {
			// Any id other than 0 is the delete reply. On success the message chosen by the long
			// press is removed locally, and the index is reset.
			try {
				if (new JSONObject(result).getInt("state") == 0) {
					// Removal is by object, not by position, so it still finds the right row if
					// rows shifted since the long press.
					list.remove(deleteAlarm);
					myListAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.getdataerror, 3000).show();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
			deleteAlarm = null;
			selectItem = -1;
		}
	}

	/**
	 * Binds rows straight from the outer list. getItem and getItemId both return the position.
	 */
	private class MyListAdapter extends BaseAdapter
	{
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
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			RelativeLayout layout;
			// A recycled row is reused as is, and every field is then overwritten, so no state
			// from its earlier row remains.
			if (view == null)
			{
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				layout = (RelativeLayout) mInflater.inflate(R.layout.message_list_item, parent, false);
			}
			else
			{
				layout = (RelativeLayout) view;
			}

			TextView temp = (TextView) layout.findViewById(R.id.list_item_textView_Name);
			temp.setText(list.get(position).deviceName);
			// Read messages use grey text and unread ones use black. The same rule is repeated for
			// each of the three text views.
			if (list.get(position).read)temp.setTextColor(Color.rgb(96, 96, 96));
			else temp.setTextColor(Color.rgb(0, 0, 0));

			temp = (TextView) layout.findViewById(R.id.list_item_textView_Status);
			temp.setText(list.get(position).alarmType);
			if (list.get(position).read)temp.setTextColor(Color.rgb(96, 96, 96));
			else temp.setTextColor(Color.rgb(0, 0, 0));

			temp = (TextView) layout.findViewById(R.id.list_item_textView_SendTime);
			temp.setText(list.get(position).time);
			if (list.get(position).read)temp.setTextColor(Color.rgb(96, 96, 96));
			else temp.setTextColor(Color.rgb(0, 0, 0));

			// The pin icon is hidden when either coordinate is 0, which matches the tap rule in
			// onItemClick.
			if (list.get(position).lat == 0 || list.get(position).lng == 0)
				layout.findViewById(R.id.iv_position).setVisibility(View.GONE);
			else
				layout.findViewById(R.id.iv_position).setVisibility(View.VISIBLE);

			return layout;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. Only its first press opens the exit dialog, so a held key does
		// not stack dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0)
				dialog();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Unlike Main, confirm does not kill the process. It clears the cached user data, finishes
	 * every activity tracked by Application, and stops the Alert service only when no push id is
	 * stored.
	 */
	protected void dialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Application.UserList = new ArrayList<>();
				Application.UserMap = new HashMap<>();
				Application.getInstance().finishAll();
				if(AppData.GetInstance(Message.this).getPushId().length() == 0)
				{
					Intent intent = new Intent();
					intent.setClass(Message.this, Alert.class);
					stopService(intent);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
