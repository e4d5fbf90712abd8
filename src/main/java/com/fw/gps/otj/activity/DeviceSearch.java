/*
 * Lets the user search the device list by text and act on a device that matches. onCreate copies
 * every JSONObject from Application.GetDeviceListArray into deviceList once. Each search, started
 * by the button or the keyboard's search key, rebuilds resultList from deviceList and tells
 * MyAdapter to redraw. The adapter reads resultList directly, so that list is the state shared by
 * searching and drawing. A tap on a row's action area copies that result's fields into AppData
 * through setSelectedDevice, then opens the matching screen.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSearch extends BActivity implements View.OnClickListener {

    private ListView lv;
    /**
     * Full set of devices, filled once by initList. Searches only read it, so devices added to
     * Application later are not seen until the screen is created again.
     */
    private List<JSONObject> deviceList;
    private EditText et_search;
    /**
     * Current matches. searchDevice clears and refills this list in place so that MyAdapter, which
     * indexes the same list, stays in step with it.
     */
    List<JSONObject> resultList = new ArrayList<>();

    private Activity mContext;
    private MyAdapter myAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_search);
        mContext = this;

        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.button_back).setOnClickListener(this);

        et_search = (EditText) findViewById(R.id.et_search);

        lv = (ListView) findViewById(R.id.lv);

        // deviceList is built before the adapter is attached. resultList starts empty, so the list
        // shows nothing until the first search.
        initList();

        myAdapter = new MyAdapter(mContext);
        lv.setAdapter(myAdapter);

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch(actionId){
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Sends the keyboard's search key through the same path as the button,
                        // including the blank-text check in onClick. Returning false lets the
                        // editor keep its default handling.
                        findViewById(R.id.btn_search).performClick();
                        break;
                }
                return false;
            }
        });
    }

    private void initList() {
        try {
            deviceList = new ArrayList<>();
            if (Application.GetDeviceListArray() != null) {
                // The array is fetched again on each pass. A JSONException on any element stops
                // the copy and keeps the devices added up to that point.
                for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
                    JSONObject deviceObj = Application.GetDeviceListArray().getJSONObject(i);
                    deviceList.add(deviceObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                String str = et_search.getText().toString().trim();
                // Blank or whitespace-only input is ignored, so the previous results stay on
                // screen.
                if (!TextUtils.isEmpty(str)) {
                    searchDevice(str);
                }
                break;
            case R.id.button_back:
                finish();
                break;
        }
    }

    void searchDevice(String str) {
        // Lower-casing both sides makes the match ignore case. The name matches on any substring,
        // but sn must equal the whole query: "ab" finds a device named "Cab 7", while "123" does
        // not find sn "12345".
        str = str.toLowerCase();
        resultList.clear();
        // A JSONException from any entry, such as one without name or sn, ends the scan and keeps
        // the matches gathered before it.
        try {
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).getString("name").toLowerCase().contains(str) || deviceList.get(i).getString("sn").toLowerCase().equals(str)) {
                    resultList.add(deviceList.get(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The toast shows only when nothing matched. The adapter is notified in both cases, so the
        // old rows are replaced by an empty list.
        if (resultList.size() <= 0) {
            Toast.makeText(this, R.string.no_result, 2000).show();
        }
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Draws rows from the activity's resultList. getItem and getItemId both return the position
     * itself.
     */
    private class MyAdapter extends BaseAdapter {
        private Context mContext;

        public MyAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            // The row count follows resultList, so the list changes on screen only after
            // notifyDataSetChanged.
            return resultList.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout root;

            // A new row is inflated only when no recycled row is given. A recycled row is reused,
            // and the fields below are set again for the new position.
            if (convertView == null) {
                root = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.devicelist_item, parent, false);

            } else {
                root = (LinearLayout) convertView;
            }

            try {
                TextView txt_name = (TextView) root.findViewById(R.id.tv_name);
                TextView txt_sn = (TextView) root.findViewById(R.id.tv_sn);
                TextView txt_time = (TextView) root.findViewById(R.id.tv_time);
                TextView txt_status = (TextView) root.findViewById(R.id.tv_status);
                RelativeLayout icon_layout = (RelativeLayout) root.findViewById(R.id.rl_status);
                LinearLayout item = (LinearLayout) root.findViewById(R.id.ll_status);
                int status;
                // Each action area stores the row position as its tag. The shared listeners read
                // the tag back to pick the entry in resultList.
                root.findViewById(R.id.ll_detail).setTag(position);
                root.findViewById(R.id.ll_detail).setOnClickListener(detail_onClick);
                root.findViewById(R.id.ll_tracking).setTag(position);
                root.findViewById(R.id.ll_tracking).setOnClickListener(tracking_onClick);
                root.findViewById(R.id.ll_playback).setTag(position);
                root.findViewById(R.id.ll_playback).setOnClickListener(playback_onClick);
                root.findViewById(R.id.ll_more).setTag(position);
                root.findViewById(R.id.ll_more).setOnClickListener(more_onClick);
                txt_name.setText(resultList.get(position).getString("name"));
                txt_sn.setText(resultList.get(position).getString("sn"));
                String tmp = resultList.get(position).getString("status");
                // With a dash, as in "2-5", the value before the first dash is used, giving 2.
                // Without one, status is read as an int, so "3" gives 3.
                if (tmp.indexOf("-") >= 0) {
                    // dash-separated status: the first part is the status code
                    String[] values = tmp.split("-");
                    status = Integer.parseInt(values[0]);
                } else
                    status = resultList.get(position).getInt("status");
                switch (status) {
                    case 3:
                        // stm is split into days, hours and minutes, treating it as minutes with
                        // 1440 per day, and only the largest nonzero unit is shown. So 1500 gives
                        // 1 day, 125 gives 2 hours and 45 gives 45 minutes.
                        int stm = resultList.get(position).getInt("stm");
                        int day = stm / (24 * 60);
                        stm = stm - day * 24 * 60;
                        int hour = stm / 60;
                        stm = stm - hour * 60;
                        if (day > 0) {
                            txt_time.setText(day + getResources().getString(R.string.day));
                        } else if (hour > 0) {
                            txt_time.setText(hour + getResources().getString(R.string.hour));
                        } else {
                            txt_time.setText(stm + getResources().getString(R.string.minute));
                        }
                        txt_status.setText(R.string.offline);
                        txt_status.setVisibility(View.VISIBLE);
                        item.setBackgroundResource(R.mipmap.bg_gray_offline);
                        icon_layout.setBackgroundResource(R.mipmap.pic_gray);
                        break;
                    case 1:
                        // The speed is truncated toward zero, so 42.9 shows as 42km/h.
                        int speed = (int) resultList.get(position).getDouble("speed");
                        txt_time.setText(speed + "km/h");
                        txt_status.setText(R.string.movement);
                        txt_status.setVisibility(View.VISIBLE);
                        item.setBackgroundResource(R.mipmap.bg_greed_moving);
                        icon_layout.setBackgroundResource(R.mipmap.pic_greed);
                        break;
                    case 2:
                        // The same split as status 3: 200 gives 3 hours, and the remaining 20
                        // minutes are not shown.
                        int stm2 = resultList.get(position).getInt("stm");
                        int day2 = stm2 / (24 * 60);
                        stm2 = stm2 - day2 * 24 * 60;
                        int hour2 = stm2 / 60;
                        stm2 = stm2 - hour2 * 60;
                        if (day2 > 0) {
                            txt_time.setText(day2 + getResources().getString(R.string.day));
                        } else if (hour2 > 0) {
                            txt_time.setText(hour2 + getResources().getString(R.string.hour));
                        } else {
                            txt_time.setText(stm2 + getResources().getString(R.string.minute));
                        }
                        txt_status.setText(R.string.stationary);
                        txt_status.setVisibility(View.VISIBLE);
                        item.setBackgroundResource(R.mipmap.bg_red_stationary);
                        icon_layout.setBackgroundResource(R.mipmap.pic_red);
                        break;
                    case 0:
                        txt_time.setText(R.string.inactive);
                        // Statuses 0 and 4 hide the status label and share the inactive artwork.
                        // Only the text differs.
                        txt_status.setVisibility(View.GONE);
                        item.setBackgroundResource(R.mipmap.bg_list_inactive);
                        icon_layout.setBackgroundResource(R.mipmap.pic_inactive);
                        break;
                    case 4:
                        txt_time.setText(R.string.arrears);
                        txt_status.setVisibility(View.GONE);
                        item.setBackgroundResource(R.mipmap.bg_list_inactive);
                        icon_layout.setBackgroundResource(R.mipmap.pic_inactive);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return root;
        }
    }

    private View.OnClickListener detail_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // getView set the tag as an int position, so the cast unboxes it. All four listeners
            // use this pattern.
            int i = (int) view.getTag();
            setSelectedDevice(i);
            // setSelectedDevice runs first, so AppData already holds this device when DeviceInfo
            // starts.
            startActivity(new Intent(DeviceSearch.this, DeviceInfo.class));
        }
    };

    private View.OnClickListener tracking_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = (int) view.getTag();
            setSelectedDevice(i);
            startActivity(new Intent(DeviceSearch.this, DeviceTracking.class));
        }
    };

    private View.OnClickListener playback_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = (int) view.getTag();
            setSelectedDevice(i);
            startActivity(new Intent(DeviceSearch.this, DeviceHistory.class));
        }
    };

    private View.OnClickListener more_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = (int) view.getTag();
            setSelectedDevice(i);
            startActivity(new Intent(DeviceSearch.this, More.class));
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen directly and consumes the event. Other keys go to the
        // parent's handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setSelectedDevice(int position) {
        try {
            // Fields are copied in order. A missing key ends the copy at that point, and the
            // setters before it have already taken effect.
            AppData.GetInstance(this).setSelectedDevice(resultList.get(position).getInt("id"));
            AppData.GetInstance(this).setSelectedDeviceName(resultList.get(position).getString("name"));
            AppData.GetInstance(this).setSelectedDeviceSN(resultList.get(position).getString("sn"));
            AppData.GetInstance(this).setSelectedDeviceIcon(resultList.get(position).getInt("icon2"));
            // simExpireTime is parsed in the default time zone. A missing or unparsable value is
            // caught here, leaving the stored expiry unchanged, so the command, model and isXm
            // fields are still stored.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long time = 0;
            try {
                time = simpleDateFormat.parse(resultList.get(position).getString("simExpireTime")).getTime();
                AppData.GetInstance(this).setSimExpireTime(time);
            }catch (Exception e) {
                e.printStackTrace();
            }
            AppData.GetInstance(this).setCommand(resultList.get(position).getString("sendCommand"));
            AppData.GetInstance(this).setSelectedDeviceModel(resultList.get(position).getInt("model"));
            // isXm is optional. When it is absent, the stored flag is left as it was; when it is
            // present, only the value 1 counts as true.
            if (resultList.get(position).has("isXm")) {
                AppData.GetInstance(this).setIsXM(resultList.get(position).getInt("isXm")==1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
