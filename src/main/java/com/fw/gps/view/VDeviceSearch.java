/*
 * Shows a dialog for filtering the app's device list and picking one device. The constructor
 * inflates and wires the view, then runs a first search; show() wraps that same view in an
 * AlertDialog. search() rebuilds the shared list, which the adapter and the click handler read by
 * position. A click dismisses the dialog and reports the entry's id and name to IDeviceSearch.
 */
package com.fw.gps.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.otj.R;
import com.fw.gps.otj.activity.Application;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VDeviceSearch 
{
	Context context;
	View view;
	
	/**
	 * Filtered device entries shared by search(), the adapter and the click handler; a row's
	 * position is its index here.
	 */
	private List<JSONObject> list;
	private MyListAdapter myListAdapter;
	/**
	 * String resource id of the report being served; for the temperature report, search() narrows
	 * the devices by model.
	 */
	private int report;
	private ListView lv;
	private EditText et_search;
	/**
	 * Stays null until show() runs, so the click handler checks it before dismissing.
	 */
	private AlertDialog dialog;
	private IDeviceSearch iDeviceSearch;
	
	public VDeviceSearch(Context context, IDeviceSearch iDeviceSearch, int report)
	{
		this.context = context;
		this.iDeviceSearch = iDeviceSearch;
		this.report = report;
		this.view = LayoutInflater.from(context).inflate(R.layout.activity_report_device, null, false);
		
		this.lv = (ListView) view.findViewById(R.id.lv);
		this.et_search = (EditText) view.findViewById(R.id.et_search);
		
		this.list = new LinkedList<JSONObject>();
		this.myListAdapter = new MyListAdapter(context);
		this.lv.setAdapter(myListAdapter);
		lv.setCacheColorHint(0);
		lv.setTextFilterEnabled(true);
		lv.setCacheColorHint(0);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) 
			{
				if(dialog != null)
					dialog.dismiss();
				
				if(iDeviceSearch != null)
				{
					try 
					{
						// If the id or name key is missing, this throws before the callback runs,
						// so the selection is dropped and only a stack trace is printed.
						iDeviceSearch.onDeviceSelect(list.get(position).getInt("id"), list.get(position).getString("name"));
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
			}
		});
		
		view.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				search();
			}
		});
		
		// Must come after the adapter is created, because search() ends by notifying
		// myListAdapter. With an empty search box, every eligible device is listed.
		search();
	}
	
	private void search()
	{
		try 
		{
			// The query is trimmed and lowercased, so matching is case-insensitive; for example, "
			// AB " matches a device named "xab1".
			String content = et_search.getText().toString().trim().toLowerCase();
			
			// The list is cleared first so each search replaces the previous result instead of
			// appending to it.
			list.clear();
			if(Application.GetDeviceListArray() != null)
			{
				for(int i = 0 ; i < Application.GetDeviceListArray().length(); i++)
				{
					JSONObject deviceinfo = Application.GetDeviceListArray().getJSONObject(i);
					
					// 温度报表只显示型号 51 和 53 的设备
					if(report == R.string.report_temperature)
					{
						if(deviceinfo.getInt("model") != 51 && deviceinfo.getInt("model") != 53)
							continue;
					}
					
					// An empty query accepts every device that passed the model check; otherwise
					// the query must be a substring of name or sn.
					if(content == null || content.length() == 0 || deviceinfo.getString("name").toLowerCase().contains(content) || deviceinfo.getString("sn").toLowerCase().contains(content))
					{
						list.add(deviceinfo);
					}
				}
			}
			myListAdapter.notifyDataSetChanged();
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	public void show()
	{
		// An Android view can have only one parent, so the view is detached from any earlier
		// dialog. Without this, a second show() would throw.
		if(view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(context);
		alt_bld.setView(view).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		dialog = alt_bld.create();
		dialog.show();
	}
	
	private class MyListAdapter extends BaseAdapter
	{
		private Context mContext;

        public MyListAdapter(Context context)
        {   
        	this.mContext = context;
        }
        
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if(convertView == null)
			{
				// A row is inflated only when no recycled view is offered; recycled rows just get
				// their name text replaced.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_report_device_list_item, parent, false);
			}
			
			try 
			{
				JSONObject jo = list.get(position);
				TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				tv_name.setText(jo.getString("name"));
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
