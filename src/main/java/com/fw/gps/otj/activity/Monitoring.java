/*
 * Shows the user's tracked devices as markers on a map, with a detail panel for one selected
 * device, and refreshes them on a countdown. onResume starts a thread that posts a tick to
 * mhandler each second; when the countdown hits zero, GetData asks the server for the device list,
 * onWebServiceReceive parses the reply into listDevice, and refreshhandler redraws the changed
 * devices. location_type is shared by all the listeners and decides what the map follows: 0 for
 * all points, 1 for the phone's own position, 2 for the selected device. Choosing a device by
 * marker tap or by the cycle button goes through viewDevice, which stores the choice in AppData,
 * sends a command for it and looks up its address.
 */
package com.fw.gps.otj.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.otj.R;
import com.fw.gps.otj.service.Alert;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.IFMapView;
import com.fw.map.Pop;
import com.fw.map.utils.LocationUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for both web replies (id 0 is the device list, any other id is an address) and marker
 * taps. The Handler fields are built with the activity, so their messages run on the thread that
 * created it.
 */
public class Monitoring extends BActivity implements WebService.WebServiceListener ,FMarker.OnMarkerClickListener{

    private  ImageButton btn_device;
    private  CheckBox cb_person;
    private FMarker selectedMarker;
    private FMapView mapView= null;
    /**
     * location_device is the position of the selected device, set by refreshhandler and
     * viewDevice. location_person is the phone's last valid fix from the map's own location
     * listener. Both drive map centring.
     */
    private FLatLon location_device,location_person;
    /**
     * True until the first refresh pass after creation or after a user change. That pass zooms to
     * level 16 in device mode, or fits all points in mode 0.
     */
    boolean isFirstRequest = false;
    /**
     * True until the first valid own-location fix arrives while started. In mode 0 that fix fits
     * all points once.
     */
    boolean isFirstLoc = false;

    private TextView tv_address;
    private TextView tv_name, tv_time, tv_status, tv_statusTime,tv_workModel, tv_locateType, tv_battery, tv_speed, tv_direction;
    private ImageView iv_icon, iv_status_icon;
    private RelativeLayout rl_status;

    /**
     * Seconds between automatic fetches and the live countdown. Every message to mhandler counts
     * as one tick. After a fetch cutdown is 15, so 15 more ticks bring it to 0 and fetch again.
     * Setting cutdown to 1 before posting a message forces an immediate fetch.
     */
    private TextView textView_timeout;
    private int cutdowntime = 15;
    private int cutdown = 15;

    /**
     * listDevice is rebuilt from each server reply. dictDevice keeps the last drawn Location per
     * device id, so unchanged devices can be skipped and the distance carried forward. dictMarker
     * keeps one reusable marker per device id.
     */
    private List<Location> listDevice;
    private HashMap<Integer, Location> dictDevice;
    private HashMap<Integer, FMarker> dictMarker;
    /**
     * Ticker thread started in each onResume and interrupted in onPause.
     */
    private Thread getThread = null;
    /**
     * Position in listDevice for the device cycle button. -1 means cycling has not started, so the
     * next press begins at the device stored in AppData.
     */
    private int selectedDeviceIndex=-1;

    private int location_type = 0;      //0: show all point ;     1:person       2:device

    /**
     * GetData returns without a request until the map reports it has loaded.
     */
    private boolean isMapLoad=false;

    private  int REQUEST_PERMISSION =1;
    /**
     * Tick handler fed by the ticker thread, the refresh button, the map-loaded callback and
     * onResume. Extra messages shorten the wait, because each one decrements the countdown.
     */
    private Handler mhandler = new Handler() {

        public void handleMessage(Message msg){
            try {
                super.handleMessage(msg);

                cutdown--;
                if(cutdown<=0){
                    GetData();
                    cutdown = cutdowntime;
                }
                // The countdown is shown by replacing the "#n" placeholder in the refresh_timeout
                // string.
                textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * firstLoad is passed to the WebService constructor for the first fetch after creation or
     * after a refresh press, then cleared. getAddressFistLoad makes GetAddress show the loading
     * text and repeat the lookup even for an unchanged position.
     */
    private boolean firstLoad=true;
    private boolean getAddressFistLoad = true;

    /**
     * Applies listDevice to the map and to the detail panel, then recentres according to
     * location_type. Any exception ends the pass early. Rows not yet stored in dictDevice are then
     * treated as changed on the next pass.
     */
    private  Handler refreshhandler = new Handler() {

        public void handleMessage(Message msg){
            try {
                super.handleMessage(msg);
                for(int i=0;i<listDevice.size();i++){
                    int deviceid = listDevice.get(i).deviceid;
                    // A row is redrawn only when its device is new or its status, course, latitude
                    // or longitude differs from the stored row. A change in time, speed or battery
                    // alone leaves both the marker and the panel untouched.
                    if(!(dictDevice.containsKey(deviceid)
                            && dictDevice.get(deviceid).intStatus == listDevice.get(i).intStatus
                            && dictDevice.get(deviceid).course == listDevice.get(i).course
                            && dictDevice.get(deviceid).lat == listDevice.get(i).lat
                            && dictDevice.get(deviceid).lng == listDevice.get(i).lng
                    )){

                        // The marker position is the server latitude and longitude passed through
                        // FMapView.getYWLatLon.
                        FLatLon ll =  FMapView.getYWLatLon(listDevice.get(i).lat, listDevice.get(i).lng);

                        //更新累计骑行
                        if(dictDevice.containsKey(deviceid)){
                            // The running distance is copied from the stored row and grows by the
                            // straight-line distance between the old and new positions, truncated
                            // to int. For example, a step of 12.7 adds 12. A device seen for the
                            // first time keeps whatever distance its new Location holds.
                            listDevice.get(i).distance = dictDevice.get(deviceid).distance;
                            if(listDevice.get(i).lat != dictDevice.get(deviceid).lat
                                    || listDevice.get(i).lng != dictDevice.get(deviceid).lng) {
                                int d = (int) LocationUtils.distance(listDevice.get(i).lat, listDevice.get(i).lng, dictDevice.get(deviceid).lat, dictDevice.get(deviceid).lng);
                                listDevice.get(i).distance += d;
                            }
                        }


                        // Markers are made once per device. The overlay id is the device id as a
                        // string, which viewDevice and OnMarkerClick parse back into an int.
                        FMarker marker = dictMarker.get(deviceid);
                        if(marker==null){
                            marker = new FMarker();
                            marker.setOverlayId(String.valueOf(deviceid));
                            marker.setType(FOverlay.Type_Marker_Rectangle_Triangle);
                            marker.setOnMarkerClickListener(Monitoring.this);
                            dictMarker.put(deviceid, marker);
                        }
                        marker.setTitle(listDevice.get(i).name);
                        marker.setPostion(ll);

                        // For icon codes 2031 through 2033 the angle is not set, so the marker
                        // keeps any earlier angle.
                        if(!(listDevice.get(i).icon>=2031 && listDevice.get(i).icon<=2033)){
                            marker.setAngle(listDevice.get(i).course);
                        }
                        marker.setDrawable(CaseData.returnIconInt(
                                listDevice.get(i).icon,
                                listDevice.get(i).course,
                                listDevice.get(i).intStatus));


                        // location_device follows the selected device only on passes where that
                        // device's row is redrawn.
                        if(AppData.GetInstance(Monitoring.this).getSelectedDevice()==listDevice.get(i).deviceid){
                            location_device = ll;
                        }

                        // The popup gets a snapshot of this row's fields each time the row is
                        // redrawn.
                        Pop pop =new Pop();
                        pop.setStatus(listDevice.get(i).intStatus);
                        pop.setCourse(listDevice.get(i).course);
                        pop.setStatus(listDevice.get(i).intStatus);
                        pop.setMode(listDevice.get(i).isGPS);
                        pop.setSpeed(listDevice.get(i).speed);
                        pop.setTime(listDevice.get(i).time);
                        pop.setTime1(listDevice.get(i).time1);
                        pop.setstrStatus(listDevice.get(i).strStatus);
                        pop.setName(listDevice.get(i).name);
                        pop.setSn(listDevice.get(i).sn);
                        pop.setWorkModel(listDevice.get(i).workModel);
                        pop.setBattery(listDevice.get(i).battery);
                        marker.setPopText(pop);

                        Location location = listDevice.get(i);
                        // The detail panel shows only the device stored as selected in AppData.
                        if(location.deviceid==AppData.GetInstance(Monitoring.this).getSelectedDevice()) {
                            tv_name.setText(location.name);
                            tv_battery.setText((location.battery)+"%");
                            tv_workModel.setText(location.workModel);
                            tv_time.setText(location.time);
                            tv_direction.setText(CaseData.returnCourse(location.course));
                            iv_icon.setImageResource(CaseData.returnIconInt2(location.icon));
                            // Only the codes 0, 1, 2, 4 and 5 set the text. Any other isGPS value
                            // leaves the previous text in place.
                            switch (location.isGPS) {
                                case 0:
                                    tv_locateType.setText("LBS");
                                    break;
                                case 1:
                                    tv_locateType.setText("GPS");
                                    break;
                                case 2:
                                    tv_locateType.setText("WIFI");
                                    break;
                                case 4:
                                    tv_locateType.setText("BEIDOU");
                                    break;
                                case 5:
                                    tv_locateType.setText("GLONASS");
                                    break;
                            }

                            // A status outside 0 to 4 leaves the status views as they were. The
                            // speed text is updated only in the moving case.
                            switch (location.intStatus){
                                case 0:
                                    tv_status.setText(R.string.inactive);
                                    tv_statusTime.setVisibility(View.GONE);
                                    rl_status.setBackgroundResource(R.mipmap.state_red_box);
                                    iv_status_icon.setImageResource(R.mipmap.state_red_mark);
                                    break;
                                case 1:
                                    //running
                                    tv_speed.setText(Unit.getSpeedStr(Monitoring.this,location.speed, 2));
                                    tv_statusTime.setText(R.string.movement);
                                    tv_status.setVisibility(View.GONE);
                                    tv_statusTime.setVisibility(View.VISIBLE);
                                    rl_status.setBackgroundResource(R.mipmap.state_green_box);
                                    iv_status_icon.setImageResource(R.mipmap.state_green_mark);
                                    break;
                                case 2:
                                    //stopped

                                    int m = Integer.parseInt(location.StopTime);
                                    int d = m/1440;
                                    m = m-d*24*60;
                                    int h = m/60;
                                    m= m-h*60;

                                    if(d>0){
                                        tv_statusTime.setText(d+getResources().getString(R.string.day));
                                    } else if(h>0){
                                        tv_statusTime.setText(h+getResources().getString(R.string.hour));
                                    } else{
                                        tv_statusTime.setText(m+getResources().getString(R.string.minute));
                                    }

                                    tv_status.setText(R.string.stationary);
                                    tv_status.setVisibility(View.VISIBLE);
                                    rl_status.setBackgroundResource(R.mipmap.state_blue_box);
                                    iv_status_icon.setImageResource(R.mipmap.state_blue_mark);
                                    tv_statusTime.setVisibility(View.VISIBLE);

                                    break;
                                case 3:
                                    //offine

                                    int m1 = Integer.parseInt(location.StopTime);
                                    int d1 = m1/1440;
                                    m1 = m1-d1*24*60;
                                    int h1 = m1/60;
                                    m1 = m1-h1*60;

                                    if(d1>0){
                                        tv_statusTime.setText(d1+getResources().getString(R.string.day));
                                    } else if(h1>0){
                                        tv_statusTime.setText(h1+getResources().getString(R.string.hour));
                                    } else{
                                        tv_statusTime.setText(m1+getResources().getString(R.string.minute));
                                    }

                                    tv_status.setText(R.string.offline);
                                    tv_status.setVisibility(View.VISIBLE);
                                    rl_status.setBackgroundResource(R.mipmap.state_gray_box);
                                    iv_status_icon.setImageResource(R.mipmap.state_gray_mark);
                                    tv_statusTime.setVisibility(View.VISIBLE);
                                    break;
                                case 4:
                                    //expired
                                    tv_statusTime.setText(R.string.arrears );
                                    tv_status.setVisibility(View.GONE);
                                    tv_statusTime.setVisibility(View.VISIBLE);
                                    rl_status.setBackgroundResource(R.mipmap.state_gray_box);
                                    iv_status_icon.setImageResource(R.mipmap.state_gray_mark);
                                    break;

                            }


                        }

                        // The marker is pushed to the map and the row is stored only after all
                        // updates for it succeed.
                        mapView.setMarker(marker);
                        dictDevice.put(listDevice.get(i).deviceid,listDevice.get(i));
                    }
                }


                // Device mode recentres on each pass, but zooms only on the first request. Mode 0
                // fits all points on the first request, and person mode does nothing here.
                if(location_type ==2 && location_device!=null) {
                    FMapStatus ms = new FMapStatus();
                    ms.setCenter(location_device);
                    if(isFirstRequest){
                        ms.setZoom(16);
                    }
                    mapView.setMapStatus(ms);
                }
                else if(location_type ==0 && isFirstRequest){
                    showAllPoint(1);
                }
                isFirstRequest = false;

                setDistance();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * True between onResume and onPause. Own-location fixes are always stored, but they move the
     * map only while this is true.
     */
    private boolean start;
    /**
     * Last address text shown, from either the server or the map geocoder.
     */
    String tempAddress;
    /**
     * User whose devices are on the map. onResume compares it with AppData to detect an account
     * switch.
     */
    int userId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this call
        // precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        isFirstLoc = true;
        isFirstRequest = true;
        // The collections exist before any listener or handler below can run.
        listDevice = new LinkedList<Location>();
        dictDevice = new HashMap<Integer, Location>();
        dictMarker = new HashMap<Integer, FMarker>();
        setContentView(R.layout.activity_monitoring);



        // Manual refresh. With cutdown at 1, the message sent next brings it to 0, so the fetch
        // runs at once as a first load and the address lookup is repeated.
        findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                firstLoad=true;
                getAddressFistLoad=true;
                cutdown = 1;
                mhandler.sendEmptyMessage(0);
            }
        });

        textView_timeout = (TextView)findViewById(R.id.textView_timeout);
        tv_address = (TextView)findViewById(R.id.tv_address);
        tv_name = (TextView)findViewById(R.id.tv_name);

        tv_time = (TextView)findViewById(R.id.tv_time);
        tv_status = (TextView)findViewById(R.id.tv_status);
        tv_statusTime = (TextView)findViewById(R.id.tv_statusTime);
        tv_workModel = (TextView)findViewById(R.id.tv_workModel);
        tv_locateType = (TextView)findViewById(R.id.tv_locateType);
        tv_battery =  (TextView)findViewById(R.id.tv_battery);
        tv_speed =  (TextView)findViewById(R.id.tv_speed);
        tv_direction =  (TextView)findViewById(R.id.tv_direction);
        iv_icon = (ImageView)findViewById(R.id.iv_icon);
        iv_status_icon = (ImageView)findViewById(R.id.iv_status_icon);
        rl_status= (RelativeLayout)findViewById(R.id.rl_status);

        // Toggles the detail panel, which starts hidden and unchecked.
        cb_pop = ((CheckBox)findViewById(R.id.cb_pop));
        cb_pop.setChecked(false);
        cb_pop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    findViewById(R.id.ll_detail).setVisibility(View.VISIBLE);

                } else {
                    findViewById(R.id.ll_detail).setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.ll_detail).setVisibility(View.GONE);

        tv_address.setText("");

        // The map fragment replaces the R.id.mapView container, and all map listeners below are
        // attached to this instance.
        mapView = FMapView.newInstance();
        FragmentManager fm   = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.mapView,mapView);
        transaction.commit();

        mapView.setMyLocationEnabled(true);
        // Fetching is blocked until now. The loaded callback unlocks it and forces an immediate
        // fetch by setting cutdown to 1.
        mapView.setOnFMapLoadedListener(new IFMapView.OnFMapLoadedListener() {
            @Override
            public void OnFMapLoaded() {
                isMapLoad=true;
                cutdown = 1;
                mhandler.sendEmptyMessage(0);

            }
        });
        mapView.setOnFMapStatusChangedListener(new IFMapView.OnFMapStatusChangedListener() {
            @Override
            public void OnFMapStatusChanged(FMapStatus status) {
                // keep the map centred on the followed person or device
                FLatLon ll = null;
                if(location_type ==1){
                    ll = location_person;
                }
                else if(location_type ==2){
                    ll = location_device;
                }

                if(ll!=null) {
                    // Recentres only when the WGS84 latitude or longitude differs by more than
                    // 0.00001, so a map already on target is left alone. In mode 0 nothing is
                    // forced and the user can pan freely.
                    if(Math.abs(ll.getWGS84Lat()-status.getCenter().getWGS84Lat())>0.00001
                            || Math.abs(ll.getWGS84Lon()-status.getCenter().getWGS84Lon())>0.00001
                            ) {
                        FMapStatus ms = new FMapStatus();
                        ms.setCenter(ll);
                        mapView.setMapStatus(ms);
                    }
                }
            }
        });


        mapView.setOnFMyLocationListener(new IFMapView.OnFMyLocationListener(){
            @Override
            public void onReceiveLocation(FLatLon latLon) {
                // A missing fix, or one within 0.00000001 of latitude 0 and longitude 0, counts as
                // no fix and is dropped.
                if (latLon == null ||
                        (latLon.getWGS84Lat() == 0 && latLon.getWGS84Lon() == 0) ||
                        (latLon.getWGS84Lat() < 0.00000001 && latLon.getWGS84Lon() < 0.00000001 && latLon.getWGS84Lat() > -0.00000001 && latLon.getWGS84Lon() > -0.00000001)) {
                    return ;
                }

                location_person = latLon;
                if(start) {
                    // In mode 0 only the first fix fits all points. In person mode every fix
                    // recentres the map without changing the zoom.
                    if(location_type ==0 && isFirstLoc) {
                        showAllPoint(2);
                    }
                    else if(location_type ==1){
                        FMapStatus ms = new FMapStatus();
                        ms.setCenter(location_person);
                        mapView.setMapStatus(ms);
                    }
                    isFirstLoc = false;
                    setDistance();
                }

            }
        });

        mapView.setOnPopClickListener(new IFMapView.OnPopClickListener() {
            @Override
            public void OnPopClick(FMarker marker) {
                // Tapping a popup clears the selected marker.
                selectedMarker =null;
            }
        });

        mapView.setOnGeocodeListener(new IFMapView.OnGeocodeListener() {
            @Override
            public void OnGeocode(String reulst) {
                // The map geocoder serves locales other than zh_CN. Empty results are ignored, so
                // the previous address stays on screen.
                if (reulst.length() > 0) {
                    tempAddress = reulst;
                    tv_address.setText(tempAddress);
                }


            }
        });


        findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Zooms by one level. Reaching the maximum disables zoom-in, and any zoom-in
                // re-enables zoom-out.
                mapView.setZoom(mapView.getMapStatus().getZoom()+1);
                if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel()){
                    findViewById(R.id.button_zoomin).setEnabled(false);
                }
                findViewById(R.id.button_zoomout).setEnabled(true);

            }
        });

        findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Mirror of zoom-in: reaching the minimum disables zoom-out, and zoom-in is
                // re-enabled.
                mapView.setZoom(mapView.getMapStatus().getZoom()-1);
                if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel()){
                    findViewById(R.id.button_zoomout).setEnabled(false);
                }
                findViewById(R.id.button_zoomin).setEnabled(true);


            }
        });


        ((CheckBox)findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mapView.getMapStatus();
                if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked()) {
                    // The first argument keeps the current map type. Only the second changes, to
                    // TileType_Satellite when checked and TileType_Standard otherwise.
                    mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Satellite);
                }
                else {
                    mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Standard);
                }
            }
        });


        cb_person = (CheckBox)findViewById(R.id.cb_person);
        btn_device = (ImageButton)findViewById(R.id.btn_device);
        // Checking enters person mode. It resets device cycling, hides the popup and centres at
        // zoom 16 if a fix exists. Unchecking returns to mode 0 without moving the map.
        cb_person.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cb_person.isChecked()) {
                    selectedDeviceIndex=-1;
                    selectedMarker =null;
                    btn_device.setImageResource(R.mipmap.map_change_device_nor);
                    mapView.hiddenPop();

                    if(location_person!=null) {
                        FMapStatus ms = new FMapStatus();
                        ms.setCenter(location_person);
                        ms.setZoom(16);
                        mapView.setMapStatus(ms);
                    }
                    location_type =1;
                } else {
                    location_type =0;
                }
            }
        });

        // Cycles the map through the devices. With no devices it does nothing. The first press
        // starts at the AppData device, or at index 0 if that device is not listed, and zooms to
        // 16. Later presses advance cyclically: with 3 devices, index 2 moves to (2 + 1) % 3 = 0.
        btn_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listDevice.size()==0){
                    return ;
                }
                // setChecked does not fire the checkbox's click listener, so location_type is set
                // here directly.
                cb_person.setChecked(false);
                location_type =2;
                if(selectedDeviceIndex<0){
                    selectedDeviceIndex = 0;

                    while(selectedDeviceIndex<listDevice.size()){
                        if(listDevice.get(selectedDeviceIndex).deviceid == AppData.GetInstance(Monitoring.this).getSelectedDevice()){
                            break;
                        }
                        selectedDeviceIndex++;
                    }

                    if(selectedDeviceIndex>=listDevice.size()) {
                        selectedDeviceIndex = 0;
                    }


                    // viewDevice moves location_device to the chosen marker before the map is
                    // centred on it.
                    viewDevice(listDevice.get(selectedDeviceIndex).deviceid);

                    if(location_device!=null) {
                        FMapStatus ms = new FMapStatus();
                        ms.setCenter(location_device);
                        ms.setZoom(16);
                        mapView.setMapStatus(ms);
                    }

                    btn_device.setImageResource(R.drawable.ic_home_switch);
                }else {
                    selectedDeviceIndex = (selectedDeviceIndex + 1) % listDevice.size();
                    viewDevice(listDevice.get(selectedDeviceIndex).deviceid);
                    if(location_device!=null) {
                        FMapStatus ms = new FMapStatus();
                        ms.setCenter(location_device);
                        mapView.setMapStatus(ms);
                    }
                    btn_device.setImageResource(R.mipmap.map_change_device_pre);
                }
            }
        });

        // Returns to mode 0: it clears the person and device selections, hides the popup and fits
        // all points.
        findViewById(R.id.btn_dp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cb_person.setChecked(false);
                btn_device.setImageResource(R.mipmap.map_change_device_nor);
                mapView.hiddenPop();
                selectedMarker=null;
                location_type =0;
                showAllPoint(3);
            }
        });

        findViewById(R.id.ib_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Monitoring.this, UserList.class));
            }
        });

        // Posts to shandler, which sends a command for the selected device.
        findViewById(R.id.btn_locate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shandler.sendEmptyMessage(0);
            }
        });

        // The Alert service runs only when no push id is stored. From Android O a background start
        // needs startForegroundService.
        if(AppData.GetInstance(this).getPushId().length()==0){
            Intent intent = new Intent();
            intent.setClass(this, Alert.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            }
            else {
                startService(intent);
            }

        }

        mayRequestPermissions();


    }

    /**
     * Runtime permissions apply from API 23. If all five are granted nothing happens; otherwise
     * all five are requested together.
     */
    private void mayRequestPermissions() {

        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED

        ) {

            return;
        }

        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                , Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE
                }, REQUEST_PERMISSION);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (grantResults.length == 1) {
            int grantResult = grantResults[0];
        }
    }


    CheckBox cb_pop;
    /**
     * Runs sendCommand from a message. Any exception is printed and dropped.
     */
    private Handler shandler = new Handler() {

        public void handleMessage(Message msg){
            try {
                super.handleMessage(msg);

                sendCommand();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };



    /**
     * Collects every marker position plus the phone's fix. With two or more points the map fits
     * them all. With exactly one point and a known fix, that point can only be the phone, so the
     * map centres on it at zoom 16. With no points, or one marker and no fix, the map is not
     * moved. from is used only in the log.
     */
    private void showAllPoint(int from) {
        List<FLatLon> listpoint = new LinkedList<>();
        for (Map.Entry<Integer, FMarker> entry : dictMarker.entrySet()) {
            FMarker mark = entry.getValue();
            listpoint.add(mark.getPostion());
        }

        if(location_person!=null){
            listpoint.add(location_person);
        }

        if(listpoint.size()>1) {
            mapView.showAll(listpoint);
        }
        else {
            if(location_person!=null) {
                FMapStatus ms = new FMapStatus();
                ms.setZoom(16);
                ms.setCenter(listpoint.get(0));
                mapView.setMapStatus(ms);
            }
        }
        Log.i("showAllPoint",from + ","+listpoint.size());
    }


    /**
     * Request id 0 routes the reply to the device-list branch of onWebServiceReceive. Language is
     * the default Locale string, such as en_US.
     */
    private void GetData() {
        if(!isMapLoad){
            return ;
        }
        WebService ms = new WebService(Monitoring.this, 0,firstLoad,"GetMonitorByUserID" , true);
        HashMap<String, Object> properties = new HashMap<String, Object>();
        //put the params
        properties.put("UserID", AppData.GetInstance(Monitoring.this).getUserId());
        properties.put("TimeZones", AppData.GetInstance(Monitoring.this).getTimeZone());
        properties.put("MapType", FMapView.getYWCoorType());
        properties.put("Language", Locale.getDefault().toString());
        ms.addWebServiceListener(Monitoring.this);
        ms.SyncGet(properties);
        firstLoad = false;
    }


    private FLatLon locationAddress;
    /**
     * Looks up the address of a position, skipping a repeat of the last looked-up latitude and
     * longitude unless getAddressFistLoad is set.
     */
    private void GetAddress(FLatLon latLng) {
        if(getAddressFistLoad) {
            locationAddress =null;
            tv_address.setText(getResources().getString(R.string.loading));
        }
        if(locationAddress==null || locationAddress.getLat()!=latLng.getLat() || locationAddress.getLon()!=latLng.getLon()) {

            // Matches locale strings such as zh_CN, but not zh_TW. The server request uses id 1,
            // so its reply lands in the address branch. Other locales use the map geocoder, whose
            // reply arrives in OnGeocode.
            if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) {

                WebService ms = new WebService(Monitoring.this, 1, false, "GetAddressByLatlng");
                HashMap<String, Object> properties = new HashMap<String, Object>();
                //put the params
                properties.put("Lat", String.valueOf(latLng.getLat()));
                properties.put("Lng", String.valueOf(latLng.getLon()));
                properties.put("MapType", FMapView.getYWCoorType());
                properties.put("Language", Locale.getDefault().toString());
                ms.addWebServiceListener(Monitoring.this);
                ms.SyncGet(properties);
            } else {

                mapView.getGeocode(latLng);

            }
        }
        // Recorded even when no lookup was made, so the next call compares against this position.
        locationAddress = latLng;
        getAddressFistLoad=false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Interrupting the ticker ends its loop through the InterruptedException thrown by sleep. The
     * sleep throws even if the interrupt arrived between sleeps.
     */
    protected void onPause() {
        start=false;
        if(getThread!=null){
            getThread.interrupt();
        }
        mapView.onPause();
        super.onPause();
    }

    protected void onResume() {
        super.onResume();

        // An account switch wipes the devices, markers and selection so the other user's devices
        // are not kept. userId starts at 0, so the first resume with a non-zero user id also takes
        // this path on empty collections.
        if (userId != AppData.GetInstance(Monitoring.this).getUserId()) {

            listDevice.clear();
            dictDevice.clear();
            dictMarker.clear();
            mapView.removeAll();
            mapView.hiddenPop();
            location_type = 0;
            isFirstRequest=true;
            userId = AppData.GetInstance(Monitoring.this).getUserId();
        }
        start=true;

        // Forces a fetch right away instead of waiting a full countdown.
        cutdown = 1;
        mhandler.sendEmptyMessage(0);

        // A new thread starts on every resume, and each one posts a tick every 1000 ms until
        // interrupted.
        getThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        mhandler.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        getThread.start();


        mapView.onResume();

    }


    /**
     * Selects a device that already has a marker; an unknown id returns at once. The position
     * comes from the marker, and the row comes from dictDevice through the marker's overlay id.
     */
    public void viewDevice(int deviceid) {

        FMarker mark = dictMarker.get(deviceid);

        if(mark!=null){
            selectedMarker = mark;
            location_device = mark.getPostion();
            tv_address.setText("");
            getAddressFistLoad=true;
        } else {
            return ;
        }
        Location location = dictDevice.get(Integer.parseInt(mark.getOverlayId()));
        if(location==null){
            return ;
        }

        // When the selection changes, it is stored in AppData and a command for it is sent.
        if(AppData.GetInstance(Monitoring.this).getSelectedDevice()!=location.deviceid){
            AppData.GetInstance(Monitoring.this).setSelectedDevice(location.deviceid);
            AppData.GetInstance(Monitoring.this).setSelectedDeviceName(location.name);
            AppData.GetInstance(Monitoring.this).setSelectedDeviceIcon(location.icon);
            iv_icon.setImageResource(CaseData.returnIconInt2(AppData.GetInstance(Monitoring.this).getSelectedDeviceIcon()));
            shandler.sendEmptyMessage(0);
            // The detail panel is filled when a device is drawn, so the new one is drawn again.
            dictDevice.remove(location.deviceid);
            refreshhandler.sendEmptyMessage(0);
        }

        // Runs for every call, even when the device was already selected.
        tv_name.setText(location.name);

        AppData.GetInstance(Monitoring.this).setIsXM(location.isXm==1);


        //查找设备的sendCommand
        Application application = (Application) getApplication();
        boolean found = false;
        // Copies settings for the selected device from the first matching entry of the
        // application's device list. A missing warningCode becomes -1, and simExpireTime and
        // baoyang are copied only when present. An entry that fails to parse is skipped.
        for(int i = 0; i< Application.GetDeviceListArray().length(); i++){
            JSONObject jo;
            try {
                jo = Application.GetDeviceListArray().getJSONObject(i);

                if (AppData.GetInstance(Monitoring.this).getSelectedDevice() == jo.getInt("id")) {
                    //the finded device
                    AppData.GetInstance(Monitoring.this).setCommand(jo.getString("sendCommand"));
                    if(jo.has("warningCode")) {
                        AppData.GetInstance(Monitoring.this).setSIMWarningCode(jo.getInt("warningCode"));
                    }
                    else {
                        AppData.GetInstance(Monitoring.this).setSIMWarningCode(-1);
                    }
                    // The pattern is parsed in the default time zone into epoch milliseconds. A
                    // parse failure keeps the previously stored expiry time.
                    SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    if(jo.has("simExpireTime")) {
                        try {
                            AppData.GetInstance(Monitoring.this).setSimExpireTime(sd.parse(jo.getString("simExpireTime")).getTime());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if(jo.has("baoyang")) {
                        AppData.GetInstance(Monitoring.this).setBaoyang(jo.getInt("baoyang") == 1);
                    }
                    found = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(!found){
            //如果设备不存在，就设置为默认0-0指令,
            AppData.GetInstance(Monitoring.this).setCommand("0-0-0-0-0");
        }

        // The address is looked up only here, on selection, not on later position updates.
        GetAddress(location_device);


    }



    @Override
    public void onWebServiceReceive(String method, int id, String result) {

        // Numeric fields arrive as strings and are parsed. Missing isXm becomes 0, and missing
        // work or sn becomes null. A JSONException ends parsing, leaves listDevice with the rows
        // parsed so far, and posts no refresh.
        if(id==0) {
            JSONObject json_result;
            try {
                json_result = new JSONObject(result);
                listDevice.clear();
                Location location;
                JSONArray ja = json_result.getJSONArray("devices");
                int n = ja.length();
                JSONObject jor;
                for (int i = 0; i < n; i++) {
                    jor = ja.getJSONObject(i);
                    location = new Location();
                    location.deviceid = jor.getInt("id");
                    if(jor.has("isXm")) {
                        location.isXm = jor.getInt("isXm");
                    }
                    else {
                        location.isXm = 0;
                    }
                    location.name = jor.getString("name");
                    location.time = jor.getString("positionTime");
                    location.lng = Double.parseDouble(jor.getString("lng"));
                    location.lat = Double.parseDouble(jor.getString("lat"));
                    location.course = Integer.parseInt(jor.getString("course"));
                    location.speed = Double.parseDouble(jor.getString("speed"));
                    location.isGPS = jor.getInt("isGPS");
                    location.isStop = jor.getInt("isStop") == 1;
                    location.StopTime = jor.getString("stm");
                    if(jor.has("work")) {
                        location.workModel = jor.getString("work");
                    }
                    else {
                        location.workModel = null;
                    }

                    if(jor.has("sn")) {
                        location.sn = jor.getString("sn");
                    }
                    else {
                        location.sn = null;
                    }

                    location.time1 = jor.getString("serverTime");
                    location.icon = jor.getInt("icon2");
                    location.battery = jor.getInt("battery");
                    location.strStatus = "";
                    // optString returns an empty string for a missing key. Text before the first
                    // "-" in status becomes intStatus and the second piece becomes strStatus, with
                    // work appended. For example, status 2-abc with work w gives intStatus 2 and
                    // strStatus "abc,w". Any pieces after the second are ignored.
                    if (jor.optString("work").length() > 0) {
                        if (jor.getString("status").indexOf("-") >= 0) {
                            String[] temp = jor.getString("status").split("-");
                            location.intStatus = Integer.parseInt(temp[0]);
                            if (temp.length > 1) {
                                location.strStatus = temp[1] + "," + jor.getString("work");
                            } else {
                                location.strStatus = jor.getString("work");
                            }
                        } else {
                            location.intStatus = jor.getInt("status");
                        }
                    } else {
                        if (jor.getString("status").indexOf("-") >= 0) {
                            String[] temp = jor.getString("status").split("-");
                            location.intStatus = Integer.parseInt(temp[0]);
                            if (temp.length > 1) {
                                location.strStatus = temp[1];
                            }
                        } else {
                            location.intStatus = jor.getInt("status");
                        }
                    }
                    listDevice.add(location);
                }

                refreshhandler.sendEmptyMessage(0);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else{
            // Address reply. Empty text keeps the old address.
            if(result.length()>0) {
                tv_address.setText(result);
                tempAddress = result;
            }


        }

    }





    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses return true and never reach default handling. Only the first back
        // press opens the dialog. Other keys go to default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            dialog();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming clears the application's user list and map, calls finishAll on the application,
     * and stops Alert under the same empty push id condition used to start it. Cancelling only
     * closes the dialog.
     */
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Application.UserList = new ArrayList<>();
                Application.UserMap = new HashMap<>();
                Application.getInstance().finishAll();

                if(AppData.GetInstance(Monitoring.this).getPushId().length()==0){
                    Intent intent = new Intent();
                    intent.setClass(Monitoring.this, Alert.class);
                    stopService(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Adding 0.5 before truncation rounds to nearest. At density 1.5, 9 dp becomes 13.5 + 0.5 = 14
     * px.
     */
    public int dip2px(float dipValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Despite the parameter name, the input is in pixels. At density 1.5, 14 px gives 9.33 + 0.5,
     * which truncates to 9.
     */
    public int px2dip(float dipValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dipValue / scale + 0.5f);
    }

    /**
     * A marker tap enters device mode and resets cycling, so the next cycle press starts from this
     * device. The map centres on the marker without changing the zoom.
     */
    @Override
    public void OnMarkerClick(FMarker marker) {
        selectedDeviceIndex=-1;
        cb_person.setChecked(false);
        location_type =2;
        viewDevice(Integer.parseInt(marker.getOverlayId()));
        FMapStatus ms = new FMapStatus();
        ms.setCenter(marker.getPostion());
        mapView.setMapStatus(ms);

    }

    private void setDistance() {
        // Needs both positions, and a phone fix whose WGS84 latitude and longitude are neither 0
        // nor -1.
        if(location_device!=null && location_person!=null && location_person.getWGS84Lat()!=0 &&location_person.getWGS84Lon()!=0 &&location_person.getWGS84Lat()!=-1 &&location_person.getWGS84Lon()!=-1) {

            double distance = LocationUtils.distance(location_device.getWGS84Lat(), location_device.getWGS84Lon(), location_person.getWGS84Lat(), location_person.getWGS84Lon());

        }
    }

    /**
     * Request id 101 shows the command_sending text while it runs. Replies -1, -2 and -3 show a
     * toast; any other reply, including -4, shows nothing.
     */
    private void sendCommand() {

        WebService ms = new WebService(Monitoring.this, 101, getResources().getString(R.string.command_sending), "SendCommandByAPP");
        HashMap<String, Object> properties = new HashMap<String, Object>();
        //put the params
        properties.put("SN", "");
        properties.put("DeviceID", AppData.GetInstance(Monitoring.this).getSelectedDevice());
        properties.put("CommandType", "CR");
        properties.put("Model", "0");
        properties.put("Paramter", "");
        ms.addWebServiceListener(new WebService.WebServiceListener() {
            @Override
            public void onWebServiceReceive(String method, int id, String result) {
                if (result.equals("-1")) {
                    Toast.makeText(Monitoring.this, R.string.device_notexist, Toast.LENGTH_LONG).show();
                } else if (result.equals("-2")) {
                    Toast.makeText(Monitoring.this, R.string.device_offline, Toast.LENGTH_LONG).show();
                } else if (result.equals("-3")) {
                    Toast.makeText(Monitoring.this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
                } else if (result.equals("-4")) {

                }
            }
        });
        ms.SyncGet(properties);
    }


}
