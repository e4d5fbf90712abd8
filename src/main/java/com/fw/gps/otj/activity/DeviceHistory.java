/*
 * Plays back a tracked device's position history on a map. The user picks a time window with the
 * today, yesterday or custom controls. loadData sends that window to the GetDevicesHistory
 * service, and ShowHistory parses the reply into the shared list of Location points, draws the
 * route with drawLine and places start, end, parking and optional dot markers with addPoints.
 * Playback is driven through the play seek bar: each progress change calls moveToPoint, which
 * moves one marker and fills the info panel, while a background thread posts ticks to mhandler to
 * advance the progress at the chosen speed. The same window can be shared as a link through
 * SaveShareURL, the device's link cleared with ClearShareURL, or the raw reply handed to
 * DeviceHistoryView.
 */
package com.fw.gps.otj.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.FPolygon;
import com.fw.map.IFMapView;
import com.fw.map.Pop;
import com.fw.map.utils.LocationUtils;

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

public class DeviceHistory extends BActivity implements OnClickListener, FMarker.OnMarkerClickListener {


    /**
     * sdfdate and sdftime only fill the four visible date and time fields, while sdf formats the
     * window sent to the services; all three use the default locale and time zone.
     */
    SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");

    private RelativeLayout rl_share;
    private LinearLayout ll_share;
    private LinearLayout ll_cancle;
    EditText ed_share;
    private EditText et_startDate, et_startTime, et_endDate, et_endTime;

    /**
     * The window sent to loadData and SaveShareURL. It is kept in step with startCalendar and
     * endCalendar, which the picker callbacks edit and which also seed each picker's initial
     * values.
     */
    private Date startTime, endTime;
    private Calendar startCalendar = Calendar.getInstance(), endCalendar = Calendar.getInstance();

    private FMapView mapView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_devicehistory);
        // The list must exist before any listener fires, because playback, address lookup and the
        // drawing methods all read list.size().
        list = new LinkedList<>();
        findViewById(R.id.ib_left).setOnClickListener(this);
        findViewById(R.id.ib_right).setOnClickListener(this);

        rl_share = (RelativeLayout) findViewById(R.id.rl_share);
        ll_share = (LinearLayout) findViewById(R.id.ll_share);
        ll_cancle = (LinearLayout) findViewById(R.id.ll_cancle);
        ed_share = (EditText) findViewById(R.id.ed_share);
        RadioGroup rg = (RadioGroup) findViewById(R.id.rg_type);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                setRadioButton(group.getCheckedRadioButtonId());
            }
        });

        et_startDate = (EditText) findViewById(R.id.et_startDate);
        et_startTime = (EditText) findViewById(R.id.et_startTime);
        et_endDate = (EditText) findViewById(R.id.et_endDate);
        et_endTime = (EditText) findViewById(R.id.et_endTime);

        // None of the four fields can take focus, so a tap reaches the click listeners below and
        // opens a picker instead of a keyboard; their text is only ever set by code.
        et_startDate.setCursorVisible(false);
        et_startDate.setFocusable(false);
        et_startDate.setFocusableInTouchMode(false);

        et_startTime.setCursorVisible(false);
        et_startTime.setFocusable(false);
        et_startTime.setFocusableInTouchMode(false);

        et_endDate.setCursorVisible(false);
        et_endDate.setFocusable(false);
        et_endDate.setFocusableInTouchMode(false);

        et_endTime.setCursorVisible(false);
        et_endTime.setFocusable(false);
        et_endTime.setFocusableInTouchMode(false);

        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.ib_time).setOnClickListener(this);

        // Picking a start date changes the start day while keeping the start time of day already
        // held in startCalendar.
        et_startDate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(DeviceHistory.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                startCalendar.set(Calendar.YEAR, year);
                                startCalendar.set(Calendar.MONTH, monthOfYear);
                                startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                startTime = startCalendar.getTime();
                                et_startDate.setText(sdfdate.format(startTime));

                                // Choosing a start date also moves the end to the same day at
                                // 23:59, so a new start date always gives a window inside one day;
                                // the end's seconds keep whatever endCalendar held before.
                                endCalendar.set(Calendar.YEAR, year);
                                endCalendar.set(Calendar.MONTH, monthOfYear);
                                endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                                endCalendar.set(Calendar.MINUTE, 59);
                                endTime = endCalendar.getTime();
                                et_endDate.setText(sdfdate.format(endTime));
                                et_endTime.setText(sdftime.format(endTime));
                            }
                        }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        // Only hour and minute change here; the date and seconds stay as startCalendar already had
        // them.
        et_startTime.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TimePickerDialog dialog = new TimePickerDialog(DeviceHistory.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                startCalendar.set(Calendar.MINUTE, minute);
                                startTime = startCalendar.getTime();
                                et_startTime.setText(sdftime.format(startTime));
                            }
                        }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true);
                dialog.show();
            }
        });
        // Changing the end date touches only the end; nothing here checks that the end still lies
        // after the start.
        et_endDate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(DeviceHistory.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // The end's hour and minute stay as they were, so the time field
                                // needs no update in this callback.
                                endCalendar.set(Calendar.YEAR, year);
                                endCalendar.set(Calendar.MONTH, monthOfYear);
                                endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                endTime = endCalendar.getTime();
                                et_endDate.setText(sdfdate.format(endTime));
                            }
                        }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
                        endCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        // Sets only the end's hour and minute, in 24-hour mode like the start time picker.
        et_endTime.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TimePickerDialog dialog = new TimePickerDialog(DeviceHistory.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                endCalendar.set(Calendar.MINUTE, minute);
                                endTime = endCalendar.getTime();
                                et_endTime.setText(sdftime.format(endTime));
                            }
                        }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), true);
                dialog.show();
            }
        });

        // Tapping the share overlay itself hides it again; button_share below is the only way to
        // show it.
        findViewById(R.id.rl_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_share.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.button_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_share.setVisibility(View.VISIBLE);
            }
        });
        // Clearing the device's share link asks for confirmation first, and only the positive
        // button calls ClearShareURL.
        ll_cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(com.fw.gps.otj.activity.DeviceHistory.this);
                builder.setMessage(R.string.sure_to_delete_share);
                builder.setTitle(R.string.notice);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ClearShareURL();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        ll_share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is parsed as an int and a non-numeric entry becomes 0, so only terms 1
                // to 240 reach SaveShareURL: "24" sends 24, while "0", "300", "abc" or an empty
                // field show the same invalid-input toast.
                if ((ed_share.getText().toString().trim() != null) && (ed_share.getText().toString().trim().length() > 0)) {
                    int term;
                    try {
                        term = Integer.valueOf(ed_share.getText().toString().trim()).intValue();
                    } catch (NumberFormatException e) {
                        term = 0;
                    }
                    if ((term > 0) && (term < 241)) {
                        SaveShareURL(term);
                    } else {
                        Toast.makeText(DeviceHistory.this, R.string.command_invalid1, 3000).show();
                    }
                } else {
                    Toast.makeText(DeviceHistory.this, R.string.command_invalid1, 3000).show();
                }
            }
        });
        // These views make up the info panel that moveToPoint fills for the current playback
        // point.
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setText(AppData.GetInstance(this).getSelectedDeviceName());
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_mode = (TextView) findViewById(R.id.tv_mode);
        tv_speed = (TextView) findViewById(R.id.tv_speed);
        tv_mileage = (TextView) findViewById(R.id.tv_mileage);
        tv_direction = (TextView) findViewById(R.id.tv_direction);
        tv_battery = (TextView) findViewById(R.id.tv_battery);
        ll_battery = (LinearLayout) findViewById(R.id.ll_battery);
        ll_address = (LinearLayout) findViewById(R.id.ll_address);
        tv_address = (TextView) findViewById(R.id.tv_address);

        rl_showAddress = (RelativeLayout) findViewById(R.id.rl_showAddress);
        iv_showAddress = (ImageView) findViewById(R.id.iv_showAddress);
        rl_showAddress.setOnClickListener(this);

        // The address row starts hidden and is shown only after a lookup returns or when playback
        // is paused or dragged by hand.
        ll_address.setVisibility(View.GONE);

        cb_lbs = (CheckBox) findViewById(R.id.cb_lbs);
        cb_wifi = (CheckBox) findViewById(R.id.cb_wifi);
        cb_dot = (CheckBox) findViewById(R.id.cb_dot);

        // Defaults to today from 00:00:00 to 23:59:59 in local time; setRadioButton(R.id.rb_today)
        // at the end of onCreate then replaces the end with the current time.
        startTime = new Date();
        startTime.setHours(0);
        startTime.setMinutes(0);
        startTime.setSeconds(0);
        endTime = new Date();
        endTime.setHours(23);
        endTime.setMinutes(59);
        endTime.setSeconds(59);

        startCalendar.setTime(startTime);
        endCalendar.setTime(endTime);

        mapView = FMapView.newInstance();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.mapView, mapView);
        transaction.commit();
        mapView.setOnFMapLoadedListener(new IFMapView.OnFMapLoadedListener() {
            @Override
            public void OnFMapLoaded() {
            }
        });
        // Reverse-geocode results requested through mapView.getGeocode in GetAddress arrive here;
        // an empty address is ignored and the previous text stays.
        mapView.setOnGeocodeListener(new IFMapView.OnGeocodeListener() {
            @Override
            public void OnGeocode(String address) {
                if (address.length() > 0) {
                    tv_address.setText(address);
                    setAddressView(true);
                }
            }
        });

        checkBox_play = (CheckBox) findViewById(R.id.checkBox_play);
        // Checking the box starts playback and unchecking it pauses; onClick, mhandler and onPause
        // also stop playback by unchecking it, which runs this listener.
        checkBox_play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (checkBox_play.isChecked()) {
                    // If the last point was already reached, playback restarts from the first
                    // point.
                    if (seekBar_play.getProgress() >= seekBar_play.getMax()) {
                        seekBar_play.setProgress(0);
                    }
                    // The seek bar cannot be dragged while the play thread is advancing it.
                    seekBar_play.setEnabled(false);
                    // Without loaded history the box still shows as checked but no play thread is
                    // started.
                    if (hashistory) {
                        play();
                    }
                } else {
                    // Pausing looks up the address of the current point, stops the tick thread and
                    // opens the address row.
                    getAddress();
                    seekBar_play.setEnabled(true);

                    stop();

                    //暂停之后显示地址
                    setAddressView(true);
                }

            }
        });

        seekBar_play = (SeekBar) findViewById(R.id.seekBar_play);
        seekBar_speed = (SeekBar) findViewById(R.id.seekBar_Speed);

        // Speed runs from 0 to 5; speeds 0 to 3 slow movement by interpolating between points in
        // mhandler, while 4 and 5 shorten the tick interval in play.
        seekBar_speed.setMax(5);
        seekBar_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // A manual drag shows the address only while paused; during playback the row is
                // hidden.
                if (!checkBox_play.isChecked()) {
                    getAddress();
                    //手动点击之后显示地址
                    setAddressView(true);
                } else {
                    setAddressView(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                // Every progress change, whether from a drag, from mhandler or from a marker tap,
                // ends here with fraction 0, which also resets playPosition in moveToPoint.
                moveToPoint(arg1, 0);
            }
        });

        findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zooms one level; at the map's maximum the zoom-in button is disabled, and the
                // zoom-out button is always re-enabled.
                mapView.setZoom(mapView.getMapStatus().getZoom() + 1.f);
                if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel()) {
                    findViewById(R.id.button_zoomin).setEnabled(false);
                }
                findViewById(R.id.button_zoomout).setEnabled(true);
            }
        });
        findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mirror of zoom-in: at the minimum level zoom-out is disabled and zoom-in is
                // re-enabled.
                mapView.setZoom(mapView.getMapStatus().getZoom() - 1.f);
                if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel()) {
                    findViewById(R.id.button_zoomout).setEnabled(false);
                }
                findViewById(R.id.button_zoomin).setEnabled(true);
            }
        });
        ((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                FMapStatus mapStatus = mapView.getMapStatus();
                CheckBox cb = ((CheckBox) findViewById(R.id.checkBox_maptype));
                if (cb.isChecked()) {
                    // The second argument selects the map layer: TileType_Satellite while the box is
                    // checked, TileType_Standard otherwise.
                    mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Satellite);
                } else {
                    mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Standard);
                }
            }
        });
        // Toggling the dot markers rebuilds every overlay from list; removeAll also clears the
        // playback marker, which the next call of moveToPoint sets again.
        cb_dot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                mapView.removeAll();
                drawLine();
                addPoints();
            }
        });

        // Starts with the today preset, which also fills the four date and time fields.
        setRadioButton(R.id.rb_today);
    }

    /**
     * Applies a preset window. Today and yesterday fill the fields and lock them, while the custom
     * choice only unlocks the fields and keeps the last values as its starting point.
     */
    private void setRadioButton(int id) {
        if (id == R.id.rb_today) {
            et_startDate.setEnabled(false);
            et_startTime.setEnabled(false);
            et_endDate.setEnabled(false);
            et_endTime.setEnabled(false);

            // Today runs from midnight to the current time, with seconds forced to 59.
            startTime = new Date();
            startTime.setHours(0);
            startTime.setMinutes(0);
            startTime.setSeconds(0);
            endTime = new Date();
            endTime.setSeconds(59);
            et_startDate.setText(sdfdate.format(startTime));
            et_startTime.setText(sdftime.format(startTime));
            et_endDate.setText(sdfdate.format(endTime));
            et_endTime.setText(sdftime.format(endTime));
            startCalendar.setTime(startTime);
            endCalendar.setTime(endTime);
        } else if (id == R.id.rb_yesterday) {
            et_startDate.setEnabled(false);
            et_startTime.setEnabled(false);
            et_endDate.setEnabled(false);
            et_endTime.setEnabled(false);

            // Yesterday builds today's full day and then moves both calendars back one day of the
            // year, so Calendar handles month and year rollover; the Date fields are then read
            // back from the calendars.
            startTime = new Date();
            startTime.setHours(0);
            startTime.setMinutes(0);
            startTime.setSeconds(0);
            endTime = new Date();
            endTime.setHours(23);
            endTime.setMinutes(59);
            endTime.setSeconds(59);
            startCalendar.setTime(startTime);
            startCalendar.add(Calendar.DAY_OF_YEAR, -1);
            endCalendar.setTime(endTime);
            endCalendar.add(Calendar.DAY_OF_YEAR, -1);

            startTime = startCalendar.getTime();
            endTime = endCalendar.getTime();
            et_startDate.setText(sdfdate.format(startTime));
            et_startTime.setText(sdftime.format(startTime));
            et_endDate.setText(sdfdate.format(endTime));
            et_endTime.setText(sdftime.format(endTime));
        } else if (id == R.id.rb_customer) {
            et_startDate.setEnabled(true);
            et_startTime.setEnabled(true);
            et_endDate.setEnabled(true);
            et_endTime.setEnabled(true);
        }
    }

    /**
     * Handles the header buttons, search, and the address toggle, all registered on this activity
     * in onCreate.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_left:
                finish();
                break;
            case R.id.ib_time:
                // Unchecking play stops the tick thread through its listener before the time panel
                // replaces the playback panel.
                checkBox_play.setChecked(false);
                findViewById(R.id.ll_time).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_playback).setVisibility(View.GONE);
                break;
            case R.id.btn_search:
                loadData();
                break;
            case R.id.ib_right:
                // DeviceHistoryView clears Histroy once shown, so it is set again on each tap.
                if (hashistory) {
                    Application.Histroy = history;
                    startActivity(new Intent(this, DeviceHistoryView.class));
                }
                break;
            case R.id.rl_showAddress:
                checkBox_play.setChecked(false);
                getAddress();
                break;
            default:
                break;
        }

    }

    /**
     * Task id passed to the WebService for the clear-share request.
     */
    private final int _ClearShareURL = 4;

    /**
     * Clears the device's share link of TypeID 1, the same type SaveShareURL creates. Only a reply
     * with state 0 gives feedback, and a reply that is not JSON is only printed.
     */
    private void ClearShareURL() {
        WebService ws = new WebService(this, _ClearShareURL, true, "ClearShareURL");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        map.put("TypeID", 1);

        ws.addWebServiceListener(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReceive(String method, int taskID, String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    int state = response.getInt("state");
                    if (state == 0) {
                        Toast.makeText(DeviceHistory.this, R.string.delete_success, 3000).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        ws.SyncGet(map);
    }

    /**
     * Holds the last link returned by SaveShareURL.
     */
    String shareUrl;

    /**
     * Requests a share link for the current startTime to endTime window, valid for term units
     * between 1 and 240 as checked by the share button. A successful reply opens the system share
     * chooser with a text message.
     */
    private void SaveShareURL(final int term) {
        WebService ws = new WebService(this, 1, true, "SaveShareURL");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("TypeID", 1);
        map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        map.put("StartTime", sdf.format(startTime));
        map.put("EndTime", sdf.format(endTime));
        map.put("SpeedUnit", AppData.GetInstance(this).getUnit());
        map.put("LoginAPP", Application.App);
        map.put("Language", Locale.getDefault().toString());
        map.put("Term", term);
        map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
        ws.addWebServiceListener(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReceive(String method, int taskID, String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    int state = response.getInt("state");
                    if (state == 0) {
                        shareUrl = response.getString("url");
                        String sharetitle = getString(R.string.share_history_title);
                        // The "$$" placeholder in the title string is replaced by the device name,
                        // and the link is appended directly after the title.
                        sharetitle = sharetitle.replace("$$", AppData.GetInstance(DeviceHistory.this).getSelectedDeviceName());
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, sharetitle + shareUrl);

                        startActivity(Intent.createChooser(intent, getString(R.string.share_history_description)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        ws.SyncGet(map);
    }

    /**
     * Only the first lookup shows the loading text; later lookups keep the old address until the
     * new one arrives.
     */
    private boolean getAddressFistLoad = true;

    /**
     * The last point sent for lookup, kept so the same point is not looked up twice in a row.
     */
    private FLatLon locationAddress;

    /**
     * Looks up the address of the point at playProgress, the one shown by the playback marker; it
     * does nothing while list is empty.
     */
    private void getAddress() {
        if (list.size() > 0) {
            FLatLon point = FMapView.getYWLatLon(list.get(playProgress).lat, list.get(playProgress).lng);
            GetAddress(point);
        }
    }

    /**
     * Shows or hides the address row and flips the arrow icon to match.
     */
    private void setAddressView(boolean b) {
        if (b) {
            ll_address.setVisibility(View.VISIBLE);
            iv_showAddress.setImageResource(R.mipmap.ic_uparrow);
        } else {
            ll_address.setVisibility(View.GONE);
            iv_showAddress.setImageResource(R.mipmap.ic_downarrow);
        }
    }

    /**
     * Chooses the reverse-geocoding source and skips repeated lookups. Results land asynchronously
     * in tv_address, either from the web service listener or from the map's geocode listener set
     * in onCreate.
     */
    private void GetAddress(FLatLon point) {
        if (getAddressFistLoad) {
            locationAddress = null;
            tv_address.setText(R.string.loading);
        }

        // An exact match of both coordinates with the last point sends no request, and the text
        // already shown stays.
        if (locationAddress == null || locationAddress.getLat() != point.getLat() || locationAddress.getLon() != point.getLon()) {
            // A default locale string containing both "zh" and "cn", in any case, uses the
            // GetAddressByLatlng service; any other locale uses the map's own geocoder.
            if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) {
                WebService ws = new WebService(this, 200, false, "GetAddressByLatlng");
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("Lat", String.valueOf(point.getLat()));
                map.put("Lng", String.valueOf(point.getLon()));
                map.put("MapType", FMapView.getYWCoorType());
                map.put("Language", Locale.getDefault().toString());

                ws.addWebServiceListener(new WebService.WebServiceListener() {
                    public void onWebServiceReceive(String method, int taskID, String result) {
                        if (result.length() > 0) {
                            tv_address.setText(result);
                            setAddressView(true);
                        }
                    }
                });
                ws.SyncGet(map);
            } else {
                mapView.getGeocode(point);
            }
        }
        // The point is stored even when no request was sent, so the next call compares against it.
        locationAddress = point;
        getAddressFistLoad = false;
    }

    private List<Location> list;

    /**
     * Fetches the history for the current window and, on a non-empty reply, hands it to
     * ShowHistory and switches to the playback panel.
     */
    private void loadData() {

        // The old points and overlays are cleared before the request, so a new route is never
        // mixed with the previous one.
        list.clear();
        mapView.removeAll();
        WebService ws = new WebService(this, 0, true, "GetDevicesHistory", true);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        map.put("StartTime", sdf.format(startTime));
        map.put("EndTime", sdf.format(endTime));
        map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
        // ShowLBS encodes the two check boxes: both give 1, WIFI alone gives 2, LBS alone gives 4,
        // and neither gives 0.
        int showlbs = 0;
        if (cb_lbs.isChecked() || cb_wifi.isChecked()) {
            if (cb_lbs.isChecked() && cb_wifi.isChecked()) {
                showlbs = 1;
            } else if (!cb_lbs.isChecked() && cb_wifi.isChecked()) {
                showlbs = 2;
            } else if (cb_lbs.isChecked() && !cb_wifi.isChecked()) {
                showlbs = 4;
            }
        }
        map.put("ShowLBS", showlbs);
        map.put("MapType", FMapView.getYWCoorType());
        // Asks the service for at most 10000 points.
        map.put("SelectCount", 10000);
        // hashistory stays false until a reply with points arrives, so the forward button and
        // playback do nothing while the request runs or after it fails.
        hashistory = false;
        ws.addWebServiceListener(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReceive(String method, int taskID, String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    int state = response.getInt("state");
                    int len = 0;
                    if (state == 0) {
                        JSONArray devices = response.getJSONArray("devices");
                        len = devices.length();
                    }
                    // A state other than 0 and an empty devices array both end in the no-result
                    // toast, and the time panel stays visible.
                    if (len == 0) {
                        Toast.makeText(DeviceHistory.this, R.string.no_result, Toast.LENGTH_LONG).show();
                    } else {
                        hashistory = true;
                        // The raw reply is kept so the forward button can pass it to
                        // DeviceHistoryView without a new request.
                        history = result;
                        ShowHistory(result);

                        // set playback view visibility
                        findViewById(R.id.ll_time).setVisibility(View.GONE);
                        findViewById(R.id.ll_playback).setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        ws.SyncGet(map);

    }

    private CheckBox checkBox_play;
    private SeekBar seekBar_play;
    private SeekBar seekBar_speed;
    /**
     * hashistory marks that list holds a loaded route; isFirst makes the next moveToPoint recentre
     * at zoom 14 instead of only panning.
     */
    boolean hashistory = false;
    String history;
    boolean isFirst = false;
    private Thread playThread = null;
    /**
     * Runs on the activity's main thread, where the views are changed, and advances playback by
     * one tick for each empty message posted by the play thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (checkBox_play.isChecked()) {
                    if (seekBar_play.getProgress() < seekBar_play.getMax()) {

                        // For speeds 0 to 3 each tick adds 2^speed / 8 of a leg: speed 0 adds
                        // 0.125, taking 8 ticks per point, speed 2 adds 0.5, and speed 3 adds 1.
                        // Once the sum reaches 1 the progress moves on and moveToPoint resets
                        // playPosition to 0.
                        if (seekBar_speed.getProgress() <= 3) {
                            double d = Math.pow(2, 3);
                            double dd = Math.pow(2, seekBar_speed.getProgress());
                            double step = dd / d;
                            playPosition = playPosition + step;
                            if (playPosition >= 1) {
                                seekBar_play.setProgress(seekBar_play.getProgress() + 1);
                            } else {
                                moveToPoint(playProgress, playPosition);
                            }
                        } else {
                            // Speeds 4 and 5 move one whole point per tick; play shortens their
                            // tick interval instead.
                            seekBar_play.setProgress(seekBar_play.getProgress() + 1);
                        }
                    } else {
                        // At the last point the box is unchecked, which stops the thread and shows
                        // the address.
                        checkBox_play.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Starts a new thread that posts a tick to mhandler and then sleeps. The loop ends only when
     * stop or onPause interrupts it, since the interrupt raises InterruptedException during sleep.
     */
    private void play() {

        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        long diat = 0;
                        // When the next point is a parking point and the current leg has not
                        // started, the thread waits 1500 ms, so playback pauses before each stop.
                        if (list.size() > (seekBar_play.getProgress() + 1) && list.get(seekBar_play.getProgress() + 1).isStop && playPosition == 0) {
                            diat = 1500;
                        } else {
                            if (seekBar_speed.getProgress() <= 3) {
                                diat = 120;
                            } else {
                                if (seekBar_speed.getProgress() == 4) {
                                    diat = 100;
                                } else if (seekBar_speed.getProgress() == 5) {
                                    diat = 90;
                                }
                            }
                        }
                        mhandler.sendEmptyMessage(0);
                        Thread.sleep(diat);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        playThread.start();

    }

    /**
     * Interrupting ends the play loop at its next sleep; the reference is dropped so a later play
     * starts a fresh thread.
     */
    private void stop() {
        if (playThread != null) {
            playThread.interrupt();
        }
        playThread = null;
    }

    /**
     * Kept so addPoints can remove the previous start and end markers before placing new ones.
     */
    FMarker startMarker;
    FMarker endMarker;

    /**
     * Turns each entry of devices into a Location, reading pt, lng, lat, c, s, stop, g and stm. A
     * missing or malformed key throws JSONException, which shows the no-result toast but leaves
     * points parsed earlier in list.
     */
    private void ShowHistory(String result) {
        try {
            JSONObject response = new JSONObject(result);

            // Resetting these means drawLine builds a new polygon and addPoints does not try to
            // remove markers that loadData already cleared with removeAll.
            polygonOverlay = null;
            startMarker = null;
            endMarker = null;

            int state = response.getInt("state");
            if (state == 0) {
                JSONArray devices = response.getJSONArray("devices");
                int len = devices.length();
                for (int i = 0; i < len; i++) {
                    JSONObject info = devices.getJSONObject(i);
                    Location location = new Location();
                    location.deviceid = AppData.GetInstance(this).getSelectedDevice();
                    location.name = AppData.GetInstance(this).getSelectedDeviceName();
                    location.time = info.getString("pt");
                    location.lng = Double.parseDouble(info.getString("lng"));
                    location.lat = Double.parseDouble(info.getString("lat"));
                    location.course = Integer.parseInt(info.getString("c"));
                    location.speed = Double.parseDouble(info.getString("s"));
                    location.isStop = info.getInt("stop") == 1;
                    location.isGPS = info.getInt("g");
                    location.StopTime = info.getString("stm");
                    // intStatus 2 marks a parking point and 1 a moving one; moveToPoint passes it
                    // to the icon lookup and the pop-up.
                    if (location.isStop) {
                        location.intStatus = 2;
                    } else {
                        location.intStatus = 1;
                    }
                    // Battery is read only when "b" is non-empty; otherwise the Location keeps its
                    // own battery value.
                    if (info.getString("b").length() > 0 && info.getString("b") != null) {
                        location.battery = info.getInt("b");
                    }
                    list.add(location);
                }
            }
            // If nothing was parsed the activity closes after the toast.
            if (list.size() == 0) {
                Toast.makeText(com.fw.gps.otj.activity.DeviceHistory.this, R.string.no_result, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            drawLine();
            addPoints();
            // isFirst makes the first moveToPoint centre the map on the point at zoom 14.
            isFirst = true;

            seekBar_play.setProgress(0);
            // The maximum is size - 1, so each progress value indexes list directly.
            seekBar_play.setMax(list.size() - 1);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(com.fw.gps.otj.activity.DeviceHistory.this, R.string.no_result, Toast.LENGTH_LONG).show();
        }
    }

    FPolygon polygonOverlay;

    /**
     * Draws the route as one polyline through all points. The overlay is created once per load and
     * reused when cb_dot triggers a redraw.
     */
    public void drawLine() {
        if (list.size() < 2) {
            return;
        }
        if (polygonOverlay == null) {
            polygonOverlay = new FPolygon();
            polygonOverlay.setColor(Color.rgb(0, 255, 51));
            polygonOverlay.setWitdh(5);
            polygonOverlay.setEnableTexture(true);
        }

        // skip consecutive duplicate points
        List<FLatLon> points = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            FLatLon p = FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng);
            if (points.size() > 0) {
                // Only consecutive repeats are skipped, compared exactly on WGS84 coordinates:
                // points A, A, B, A become A, B, A.
                if (points.get(points.size() - 1).getWGS84Lat() != p.getWGS84Lat() || points.get(points.size() - 1).getWGS84Lon() != p.getWGS84Lon()) {
                    points.add(p);
                }
            } else {
                points.add(p);
            }
        }

        // A route whose points all sit on one spot draws no line.
        if (points.size() < 2) {
            return;
        }

        polygonOverlay.setPoints(points);
        mapView.setPolygon(polygonOverlay);
    }

    /**
     * Places markers and fills each Location's running distance. Every marker's title is its index
     * in list, which OnMarkerClick turns back into a seek position.
     */
    private void addPoints() {
        if (list.size() < 2) {
            return;
        }
        // The running total adds each leg truncated to an int, and moveToPoint divides it by 1000
        // before display. With legs of 120.7 and 80.9 the second point gets 120 and the third 200.
        int distance = 0;
        for (int i = 0; i < list.size(); i++) {
            // if parking
            if (list.get(i).isStop) {
                // A parking point keeps the course from the server, adds its incoming leg and
                // records the distance reached so far.
                FMarker markerpoint = new FMarker();
                markerpoint.setOverlayId("parking_" + i);
                markerpoint.setTitle(String.valueOf(i));
                markerpoint.setType(FOverlay.Type_Marker_Triangle);
                markerpoint.setOnMarkerClickListener(this);
                FLatLon parkPoint = FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng);
                markerpoint.setPostion(parkPoint);
                markerpoint.setDrawable(R.drawable.midd_point);
                mapView.setMarker(markerpoint);
                if (i > 0) {
                    distance += (int) LocationUtils.distance(list.get(i - 1).lat,
                            list.get(i - 1).lng, list.get(i).lat, list.get(i).lng);
                }
                list.get(i).distance = distance;
            } else {
                // get every point course
                if (i < list.size() - 1) {
                    list.get(i).course = (int) LocationUtils.getAngle(list.get(i).lat, list.get(i).lng,
                            list.get(i + 1).lat, list.get(i + 1).lng);
                }
                // The start marker is placed only when the first point is not a parking point,
                // since a parking point takes the other branch.
                if (i == 0) {
                    if (startMarker != null) {
                        mapView.removeMarker(startMarker);
                    }

                    startMarker = new FMarker();
                    startMarker.setOverlayId("start");
                    startMarker.setTitle(String.valueOf(i));
                    startMarker.setType(FOverlay.Type_Marker_Triangle);
                    startMarker.setOnMarkerClickListener(this);
                    startMarker.setPostion(FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng));
                    startMarker.setDrawable(R.drawable.start_point);
                    mapView.setMarker(startMarker);
                    list.get(i).distance = 0;
                } else {
                    if (i == list.size() - 1) {
                        if (endMarker != null) {
                            mapView.removeMarker(endMarker);
                        }
                        endMarker = new FMarker();
                        endMarker.setOverlayId("end");
                        endMarker.setTitle(String.valueOf(i));
                        endMarker.setType(FOverlay.Type_Marker_Triangle);
                        endMarker.setOnMarkerClickListener(this);
                        endMarker.setPostion(FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng));
                        endMarker.setDrawable(R.drawable.end_point);
                        mapView.setMarker(endMarker);
                    } else if (cb_dot.isChecked()) {
                        FMarker point = new FMarker();
                        point.setOverlayId("marker_" + i);
                        point.setTitle(String.valueOf(i));
                        point.setType(FOverlay.Type_Marker_Circle);//blue circle
                        FLatLon p0 = FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng);
                        point.setPostion(p0);
                        point.setDrawable(R.mipmap.ic_playback_bluedrop);
                        mapView.setMarker(point);
                    }
                    // A moving point adds its incoming leg; a parking point adds its leg in the
                    // branch above, so every leg is counted once.
                    distance += (int) LocationUtils.distance(list.get(i - 1).lat,
                            list.get(i - 1).lng, list.get(i).lat, list.get(i).lng);
                    list.get(i).distance = distance;
                }
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unchecking play stops playback through its listener; the extra interrupt also reaches a
     * thread that is still referenced, and the map is paused with the activity.
     */
    protected void onPause() {
        checkBox_play.setChecked(false);
        if (playThread != null) {
            playThread.interrupt();
        }
        mapView.onPause();
        super.onPause();
    }

    protected void onResume() {
        // The map resumes before the activity's own resume completes.
        mapView.onResume();
        super.onResume();
    }

    /**
     * The single playback marker, created on the first moveToPoint and then moved.
     */
    FMarker marker;

    /**
     * playProgress is the index of the current point and playPosition the fraction, from 0 to 1,
     * of the way to the next point.
     */
    private int playProgress;
    private double playPosition;

    /**
     * Places the playback marker at a point, or part way along the leg after it, fills the info
     * panel and pop-up from that point, and pans the map when needed. It returns early for an
     * empty list or an index out of range.
     */
    private void moveToPoint(int position, double v) {
        setAddressView(false);

        playProgress = position;
        playPosition = v;
        if (list.size() <= 0) {
            return;
        }
        if (playProgress < 0 || playProgress >= list.size()) {
            return;
        }
        // interpolate between the current point and the next one
        FLatLon point;
        // Between points lat and lng are interpolated linearly: from lat 10 to lat 11 with
        // playPosition 0.25 the marker sits at lat 10.25. The last point, and fractions of exactly
        // 0 or 1, use the point itself.
        if (playPosition == 0 || playPosition == 1 || playProgress >= list.size() - 1) {
            point = FMapView.getYWLatLon(list.get(playProgress).lat, list.get(playProgress).lng);
        } else {
            double lat = list.get(playProgress).lat + (list.get(playProgress + 1).lat - list.get(playProgress).lat) * playPosition;
            double lng = list.get(playProgress).lng + (list.get(playProgress + 1).lng - list.get(playProgress).lng) * playPosition;
            point = FMapView.getYWLatLon(lat, lng);
        }

        // The marker keeps the id "marker", which OnMarkerClick ignores, and keeps the title it
        // was created with.
        if (marker == null) {
            marker = new FMarker();
            marker.setOverlayId("marker");
            marker.setTitle(String.valueOf(position));
            marker.setType(FOverlay.Type_Marker_Triangle);
            marker.setOnMarkerClickListener(this);
        }
        marker.setPostion(point);
        marker.setDrawable(CaseData.returnIconInt(AppData.GetInstance(this).getSelectedDeviceIcon(),
                list.get(playProgress).course, list.get(playProgress).intStatus));
        // Icon ids 2031 to 2033 are drawn without rotation; all other icons turn to the point's
        // course.
        if (AppData.GetInstance(this).getSelectedDeviceIcon() <= 2033 && AppData.GetInstance(this).getSelectedDeviceIcon() >= 2031) {
        } else {
            marker.setAngle(list.get(playProgress).course);
        }
        Pop p = new Pop();
        p.setName(list.get(playProgress).name);
        p.setMileage(list.get(playProgress).distance);
        p.setStatus(list.get(playProgress).intStatus);
        p.setCourse(list.get(playProgress).course);
        p.setMode(list.get(playProgress).isGPS);
        p.setSpeed(list.get(playProgress).speed);
        p.setTime(list.get(playProgress).time);
        p.setOther(list.get(playProgress).otherInfo);

        String otherInfo = list.get(playProgress).otherInfo;
        p.setstrStatus(list.get(playProgress).strStatus);
        p.setPower(list.get(playProgress).power);
        p.setGps(list.get(playProgress).gps);
        p.setBtype(list.get(playProgress).btype);
        p.setBattery(list.get(playProgress).battery);
        p.setGlonass(list.get(playProgress).glonass);
        p.setVoltage(list.get(playProgress).voltage);
        p.setStopTime(list.get(playProgress).StopTime);
        p.setBd(list.get(playProgress).bd);
        p.setSignal(list.get(playProgress).signal);
        p.setSfcf(list.get(playProgress).sfcf);
        p.setAcc(list.get(playProgress).acc);

        marker.setPopText(p);

        // Mode codes 0, 1, 2, 4 and 5 map to LBS, GPS, WIFI, BEIDOU and GLONASS; any other code
        // leaves the previous text.
        switch (p.getMode()) {
            case 0:
                tv_mode.setText("LBS");
                break;
            case 1:
                tv_mode.setText("GPS");
                break;
            case 2:
                tv_mode.setText("WIFI");
                break;
            case 4:
                tv_mode.setText("BEIDOU");
                break;
            case 5:
                tv_mode.setText("GLONASS");
                break;
        }

        // A battery value of -1 hides the battery row.
        if (p.getBattery() == -1) {
            ll_battery.setVisibility(View.GONE);
        } else {
            ll_battery.setVisibility(View.VISIBLE);
            tv_battery.setText(p.getBattery() + "%");
        }

        tv_speed.setText(Unit.getSpeedStr(this, p.getSpeed(), 1));
        // A mileage of -1 leaves the previous mileage text.
        if (p.getMileage() != -1) {
            tv_mileage.setText(Unit.getDistanceStr(this, (double) p.getMileage() / 1000.0, 2));
        }
        tv_direction.setText(CaseData.returnCourse(list.get(position).course));
        tv_time.setText(p.getTime());
        // After a load or a marker tap the map centres at zoom 14. Otherwise, above zoom 5, the
        // map recentres only when the point leaves the middle 60% of the view: with the view from
        // lat 10 to 11, a point at 10.9 gives 0.9 and recentres.
        if (isFirst) {
            FMapStatus mapStatus = new FMapStatus();
            mapStatus.setCenter(point);
            mapStatus.setZoom(14.f);
            mapView.setMapStatus(mapStatus);
        } else {
            if (mapView.getMapStatus().getZoom() > 5) {
                FLatLon sw = mapView.getMapStatus().getSouthwest();
                FLatLon ne = mapView.getMapStatus().getNortheast();
                double lt = (point.getWGS84Lat() - sw.getWGS84Lat()) / (ne.getWGS84Lat() - sw.getWGS84Lat());
                double ln = (point.getWGS84Lon() - sw.getWGS84Lon()) / (ne.getWGS84Lon() - sw.getWGS84Lon());
                if (lt < 0.2 || lt > 0.8 || ln < 0.2 || ln > 0.8) {
                    FMapStatus mapStatus = new FMapStatus();
                    mapStatus.setCenter(point);
                    mapView.setMapStatus(mapStatus);
                }
            }
        }
        mapView.setMarker(marker);
        // Cleared after the first placement so later moves only pan the map when needed.
        isFirst = false;
    }

    /**
     * Tapping any marker but the playback one seeks to the index stored in its title and recentres
     * the map at zoom 14 through isFirst.
     */
    @Override
    public void OnMarkerClick(FMarker marker) {
        if (!marker.getOverlayId().equals("marker")) {
            isFirst = true;
            seekBar_play.setProgress(Integer.parseInt(marker.getTitle()));
        }
    }

    // LBS 显示
    CheckBox cb_lbs;
    CheckBox cb_wifi;
    CheckBox cb_dot;

    int LBS = 0; // 显示LBS
    int WIFI = 0;// 显示WIFI

    ImageView iv_showAddress;

    TextView tv_name;
    TextView tv_time;
    // 状态
    TextView tv_mode;
    TextView tv_battery;
    LinearLayout ll_battery;
    LinearLayout ll_address;
    // 速度
    TextView tv_speed;
    // 里程
    TextView tv_mileage;
    // 方向
    TextView tv_direction;
    // 地址
    TextView tv_address;
    RelativeLayout rl_showAddress;
}
