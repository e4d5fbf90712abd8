/*
 * Shows the command records for the device selected in AppData, fetched 30 at a time from the
 * GetCommandList web method and appended to list as the user scrolls. GetData sends the request
 * for pageIndex and sets load. onWebServiceReceive clears load, appends the returned objects and
 * works out pageCount from the total. The scroll listener asks for the next page only when the
 * list comes to rest on its last row, more pages remain and no request is running. MyListAdapter
 * renders each JSONObject straight from list, and the refresh button clears it and starts again at
 * page 1.
 */
package com.fw.gps.otj.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRecord  extends BActivity implements WebService.WebServiceListener {
    private ListView listView;
    /**
     * 1-based number of the page most recently requested.
     */
    private int pageIndex = 1;
    /**
     * Total pages from the last good reply. It is 0 until then, so no scroll load can happen
     * before the first page arrives.
     */
    private int pageCount;
    private int selectItem = -1;
    private MyListAdapter myListAdapter;
    /**
     * One past the index of the last visible row; it is compared with the row count to detect the
     * bottom of the list.
     */
    private int lastVisibleIndex;
    /**
     * True while a request is outstanding; it blocks loads triggered by scrolling.
     */
    private boolean load = false;
    private List<JSONObject> list;
    Timer timer;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.settingrecord);
		list = new LinkedList<JSONObject>();
        this.listView = (ListView) this.findViewById(R.id.listView);
        myListAdapter = new MyListAdapter(this);
        this.listView.setAdapter(myListAdapter);
        this.listView.setCacheColorHint(0);
        this.listView.setTextFilterEnabled(true);
        this.listView.setOnScrollListener( new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	// For example, with the first visible row at 22 and 8 rows visible this gives 30,
            	// which equals getCount when 30 rows are loaded and the last one is showing.
            	lastVisibleIndex = firstVisibleItem+visibleItemCount;
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load the next page once the list comes to rest at its last item
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == myListAdapter.getCount()
                		&& pageIndex < pageCount && !load )
                {
                	pageIndex++;
                	GetData();
                }
            }
        });
        
        findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Empties the shown list before reloading. pageCount keeps its old value until the
            	// reply replaces it.
            	list.clear();
            	myListAdapter.notifyDataSetChanged();
            	pageIndex = 1;
            	GetData();
            }
        });
        
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	finish();
            }
        });
        GetData();
	}
	
	private class MyListAdapter extends BaseAdapter
    {
		private Context mContext;

        public MyListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the JSON row; getView reads list directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	LinearLayout item = null;
            if (convertView == null) {
            	item = (LinearLayout) LayoutInflater.from(mContext).inflate(
                        R.layout.settingrecord_list_item, parent, false);
            } else {
            	item = (LinearLayout) convertView;
            }
            TextView tvName = (TextView) item.findViewById(R.id.tv_name);
            TextView tvInfo = (TextView) item.findViewById(R.id.tv_info);
            TextView tvIssend = (TextView) item.findViewById(R.id.tv_issend);
            TextView tvSendtime = (TextView) item.findViewById(R.id.tv_sendtime);
            TextView tvIsresponse = (TextView) item.findViewById(R.id.tv_isresponse);
            TextView tvResponsetime = (TextView) item.findViewById(R.id.tv_responsetime);
            TextView tvResponse = (TextView) item.findViewById(R.id.tv_response);
            
            // A missing key throws at that point and leaves the row's later fields as they were in
            // the inflated or recycled view.
            try {
            	tvName.setText(list.get(position).getString("commandName"));
            	// isSend 1 shows the send time. Any other value blanks it, which matters because
            	// rows are reused.
            	if( list.get(position).getInt("isSend") == 1 )
                {
            		tvIssend.setText(R.string.commandsending);
            		tvSendtime.setText(list.get(position).getString("sendDate"));
                }
                else
                {
                	tvIssend.setText(R.string.command_sending);
                	tvSendtime.setText("");
                }
            	if( list.get(position).getInt("isResponse") == 1 )
                {
            		tvIsresponse.setText(R.string.commandsendsuccess);
            		tvResponsetime.setText(list.get(position).getString("responseDate"));
            		// The response section is shown or hidden on every bind, because a recycled
            		// row may still carry the other state.
            		item.findViewById(R.id.rl_isresponse).setVisibility(View.VISIBLE);
                }
                else
                {
                	item.findViewById(R.id.rl_isresponse).setVisibility(View.GONE);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            return item;
        }
    }
	
	private void GetData()
    {
		// Set before the request so scrolling cannot start a second load. onWebServiceReceive
		// clears it whatever the reply.
		load = true;
		WebService webService = new WebService(SettingRecord.this, 0, true, "GetCommandList");
    	HashMap<String, Object> parame = new HashMap<String, Object>();
    	parame.put("SN", "");
    	parame.put("DeviceID",AppData.GetInstance(SettingRecord.this).getSelectedDevice());
    	parame.put("PageNo", pageIndex);
    	// Page size; it has to match the 30 used to compute pageCount.
    	parame.put("PageCount", 30);
    	parame.put("TimeZones", AppData.GetInstance(SettingRecord.this).getTimeZone());
    	parame.put("Language", Locale.getDefault().toString());
    	webService.addWebServiceListener(this);
    	webService.SyncGet(parame);
    }

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		load = false;
		// 0 is the id given to every WebService this class creates.
		if( id == 0 )
    	{
    		try{
    			JSONObject json = new JSONObject(result);
    			int state = json.getInt("state");
    			if( state == 0)
    			{
    				JSONArray array = json.getJSONArray("commandArr");
    				int resSize = json.getInt("resSize");
    				// Ceiling division: resSize 65 gives (65 + 29) / 30 = 3 pages, and resSize 0
    				// gives 0.
    				pageCount = (resSize + 30 - 1)/30;
    				
    				for( int i = 0 , size = array.length() ; i < size ; ++i )
    				{
    					JSONObject object = array.getJSONObject(i);
    					// Appends to the rows already loaded; only refresh clears the list.
    					list.add(object);
    				}
    				myListAdapter.notifyDataSetChanged();
    			}
    			else if( state == 2002 )
    			{
    				Toast.makeText(SettingRecord.this, R.string.no_result, 3000).show();
    			}
    			else
    			{
    				Toast.makeText(SettingRecord.this, R.string.getdataerror, 3000).show();
    			}
    		}catch( JSONException e)
    		{
    			e.printStackTrace();
    			myListAdapter.notifyDataSetChanged();
    			// Steps back a page so the next scroll to the bottom requests the failed page
    			// again.
    			if( pageIndex > 1 )
    				pageIndex--;
    			Toast.makeText(SettingRecord.this, R.string.getdataerror, 3000).show();
    		}
    	}
	}
}
