/*
 * Shows one selected device's live position on a map next to the phone's own position, and keeps
 * it fresh by polling the server. Each onResume starts a thread that posts to mhandler once a
 * second. mhandler counts cutdown down from cutdowntime and calls GetData when it reaches zero.
 * The answer comes back to onWebServiceReceive under request id 0, which fills the shared Location
 * and posts to refreshhandler; that handler moves the marker, fills the detail panel, asks for an
 * address and moves the camera according to location_type. Phone fixes from the map's own-location
 * listener land in location_person, and both points feed showAllPoint, drawLine and setDistance.
 * The screen also offers share-link dialogs, LBS/WIFI switches saved through updateDetails, a CR
 * command behind the locate button, and a credential re-check on every resume that can send the
 * user back to Login.
 */
package com.fw.gps.otj.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.otj.R;
import com.fw.gps.otj.service.Alert;
import com.fw.gps.otj.service.BLEService;
import com.fw.gps.util.AD;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.SIMTIPS;
import com.fw.gps.util.Unit;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.gps.view.MakeSureDialog;
import com.fw.map.FLatLon;
import com.fw.map.FMapStatus;
import com.fw.map.FMapView;
import com.fw.map.FMarker;
import com.fw.map.FOverlay;
import com.fw.map.FPolygon;
import com.fw.map.IFMapView;
import com.fw.map.Pop;
import com.fw.map.utils.LocationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the anonymous Handler subclasses below, each of which holds an
 * implicit reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class DeviceTracking extends BActivity implements OnClickListener, WebService.WebServiceListener, FMarker.OnMarkerClickListener {
	/**
	 * Read from AppData in every onResume and sent as DeviceID by GetData and both share requests;
	 * it also forms the marker's overlay id. It stays 0 until the first onResume.
	 */
	private int deviceId = 0;

    private FMapView mapView = null;
	
    /**
     * Poll period, counted in ticks of the one-second ticker thread, so the device is polled about
     * every five seconds.
     */
    private int cutdowntime = 5;
    /**
     * Ticks left before the next GetData. Setting it to 1 and posting one message makes the very
     * next tick poll.
     */
    private int cutdown = cutdowntime;
    /**
     * isFirstRequest lets refreshhandler zoom to 16 or fit both points once, on the first applied
     * response; the refresh button sets it again. isFirstLoc does the same for the first accepted
     * phone fix.
     */
    boolean isFirstRequest = false, isFirstLoc = false;;
    
    /**
     * Ticker thread, replaced on every onResume and interrupted in onPause so that only one runs
     * while the screen is visible.
     */
    private Thread getThread = null;
    /**
     * Besides the listed values, 3 is set while cb_dp is checked; it shows both points joined by a
     * line and leaves the camera free after the first fit.
     */
    private int location_type = 0;// 1：定位自己，2：定位设备：0：自行切换
    
    /**
     * Device position converted with FMapView.getYWLatLon from the last tracking response; null
     * until the first refresh succeeds.
     */
    private FLatLon location_device;
    /**
     * Phone position from the map's own-location listener; fixes at or near 0,0 are never stored.
     */
    private FLatLon location_person;
    
	private ImageView iv_status_icon,iv_icon;
	private RelativeLayout rl_status;
	private TextView tv_name, tv_status, tv_statusTime, tv_direction, tv_speed, tv_time, tv_workModel, tv_address, tv_locateType, tv_battery;
	ImageView cb_lbs,cb_wifi;
    /**
     * Device model number. It chooses between the Setting and CommandNew screens and is sent with
     * the CR command.
     */
    int model;
    /**
     * Flags of 0 or 1 loaded from glLbs/glWifi by getDetails, changed through dialog1 and sent
     * back as GlLBS/GlWIFI.
     */
    int showLBS, showWIFI;
    /**
     * Current share dialog. It is kept so that opening it again cancels the old one and so that
     * its buttons can close it.
     */
    Dialog dialog;
    /**
     * Holds the state of the latest tracking response. It is created on the first successful
     * response and then reused, which lets the distance field add up across polls.
     */
    private Location location;
    private CheckBox cb_person, cb_device,cb_dp;
    private TextView textView_timeout;
	private String tempAddress;

	/**
	 * Request code passed to requestPermissions.
	 */
	private int REQUEST_PERMISSION = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        isFirstRequest = true;
        isFirstLoc = true;
        setContentView(R.layout.activity_device_tracking);
        cb_lbs=(ImageView) findViewById(R.id.cb_lbs);
		cb_wifi=(ImageView) findViewById(R.id.cb_wifi);
		// At this point both flags still hold their default of 0, so this branch chooses the green
		// image. getDetails repaints each switch once the server values arrive.
		if(showLBS==1){
			cb_lbs.setBackgroundResource(R.mipmap.ic_home_greyswitch);
		}else{
			cb_lbs.setBackgroundResource(R.mipmap.ic_home_greenswitch);
		}
		if(showWIFI==1){
			cb_wifi.setBackgroundResource(R.mipmap.ic_home_greyswitch);
		}else{
			cb_wifi.setBackgroundResource(R.mipmap.ic_home_greenswitch);
		}
		// dialog1 takes a code: 0 sets LBS to 0, 1 sets LBS to 1, 2 sets WIFI to 0 and 3 sets WIFI
		// to 1. A switch now at 1 therefore proposes 0, and one at 0 proposes 1.
		cb_lbs.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(showLBS==1){
					dialog1(0);
				}else{
					dialog1(1);
				}
			}
		});
		cb_wifi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(showWIFI==1){
					dialog1(2);
				}else{
					dialog1(3);
				}

			}
		});
        // Login type 1 with getislanya equal to 1 hides the title bar, which holds the back and
        // refresh buttons.
        if (AppData.GetInstance(this).getLoginType() == 1) {
        	if (AppData.GetInstance(this).getislanya() == 1) {
				findViewById(R.id.rl_Title).setVisibility(View.GONE);
			}
		}
        // Login type 0 hides the share and explain buttons. The share button still gets a listener
        // below, but the user cannot reach it.
        if (AppData.GetInstance(this).getLoginType() == 0){
        	findViewById(R.id.button_share1).setVisibility(View.GONE);
        	findViewById(R.id.button_explain1).setVisibility(View.GONE);
		}
        findViewById(R.id.btn_locate).setOnClickListener(this);
        findViewById(R.id.rl_Command).setOnClickListener(this);
        findViewById(R.id.rl_History).setOnClickListener(this);
        findViewById(R.id.rl_Electronic).setOnClickListener(this);
        findViewById(R.id.rl_More).setOnClickListener(this);
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.button_refresh).setOnClickListener(this);
        findViewById(R.id.btn_nav).setOnClickListener(this);

        
        findViewById(R.id.btn_panoview).setOnClickListener(this);
        findViewById(R.id.button_share1).setOnClickListener(this);
        
        // Both boxes use the activity's onClick and not a checked-change listener. onClick reads
        // isChecked after the toggle, and calling setChecked on them from code does not reach
        // onClick.
        findViewById(R.id.cb_person).setOnClickListener(this);
        findViewById(R.id.cb_device).setOnClickListener(this);
        
        cb_person = (CheckBox) findViewById(R.id.cb_person);
        cb_device = (CheckBox) findViewById(R.id.cb_device);
        cb_dp = (CheckBox) findViewById(R.id.cb_dp);

        // Login type 0 finds the model in the cached device list by the selected id and stops at
        // the first match. If nothing matches, or an entry fails to parse, model keeps its
        // previous value (0 on a new activity). Other login types read the stored model.
        if (AppData.GetInstance(this).getLoginType() == 0){
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				try {
					JSONObject tempDev = Application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == tempDev.getInt("id")) {
						model = tempDev.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else {
        	model=AppData.GetInstance(this).getSelectedDeviceModel();
		}
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_statusTime = (TextView) findViewById(R.id.tv_statusTime);
        tv_workModel = (TextView) findViewById(R.id.tv_workModel);
        tv_locateType = (TextView) findViewById(R.id.tv_locateType);
        tv_battery = (TextView) findViewById(R.id.tv_battery);
        tv_speed = (TextView) findViewById(R.id.tv_speed);
        tv_direction = (TextView) findViewById(R.id.tv_direction);
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		iv_status_icon = (ImageView) findViewById(R.id.iv_status_icon);
        // Starts with the stored device icon; refreshhandler replaces it with the icon from each
        // tracking response.
        iv_icon.setImageResource(CaseData.returnIconInt2(AppData.GetInstance(DeviceTracking.this).getSelectedDeviceIcon()));
		rl_status = (RelativeLayout) findViewById(R.id.rl_status);
        tv_address.setText(R.string.loading);
        cb_pop = (CheckBox) findViewById(R.id.cb_pop);
        // The detail panel ll_detail starts visible, and this box shows or hides it.
        cb_pop.setChecked(true);
        cb_pop.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.ll_detail).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ll_detail).setVisibility(View.GONE);
                }
            }
        });
        
        textView_timeout = (TextView) findViewById(R.id.textView_timeout);

        // The map runs as a fragment placed in the R.id.mapView container, and the listeners below
        // are registered on that fragment instance.
        mapView = FMapView.newInstance();
		FragmentManager fmanager = getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();
		transaction.replace(R.id.mapView, mapView);
		transaction.commit();
        mapView.setMyLocationEnabled(true);
		// While following the phone (type 1) or the device (type 2), any camera change that moves
		// the centre more than 0.00001 degrees from the followed point snaps back. For example, a
		// followed lat of 22.54321 against a centre of 22.54400 differs by 0.00079, so the map
		// recenters. Types 0 and 3 leave the camera free.
		mapView.setOnFMapStatusChangedListener(new IFMapView.OnFMapStatusChangedListener() {
			@Override
			public void OnFMapStatusChanged(FMapStatus status) {
				FLatLon targetLatLng = null;
				if (location_type == 1) {
					targetLatLng = location_person;
				} else if (location_type == 2) {
					targetLatLng = location_device;
				}
				if (targetLatLng != null) {
					if (Math.abs(targetLatLng.getWGS84Lat() - status.getCenter().getWGS84Lat()) > 0.00001
							|| Math.abs(targetLatLng.getWGS84Lon() - status.getCenter().getWGS84Lon()) > 0.00001){
						FMapStatus newStatus = new FMapStatus();
						newStatus.setCenter(targetLatLng);
						mapView.setMapStatus(newStatus);
					}
				}
			}
		});
		mapView.setOnFMyLocationListener(new IFMapView.OnFMyLocationListener() {
			@Override
			public void onReceiveLocation(FLatLon location) {
                // Drops null fixes and any fix whose coordinates both lie within 1e-8 of zero, the
                // exact 0,0 case included, so a fix without a position never replaces
                // location_person.
                if (location == null || (location.getWGS84Lat() == 0 && location.getWGS84Lon() == 0) || ((location.getWGS84Lat() < .00000001 && location.getWGS84Lon() < .00000001) && (location.getWGS84Lat() > -.00000001 && location.getWGS84Lon() > -.00000001))) {
                    return;
                }

				location_person = location;

				// start is true only between onResume and onPause. Fixes that arrive while paused
				// update location_person but do not move the camera or redraw.
				if (start) {
					// Because && binds tighter than ||, this is the first fix in mode 0 or mode 3;
					// that fix fits both points. Mode 1 recenters on every fix. isFirstLoc is
					// cleared after the first accepted fix in any mode.
					if (location_type == 0 && isFirstLoc || location_type == 3 && isFirstLoc) {
						showAllPoint();
					} else if (location_type == 1) {

						FMapStatus status = new FMapStatus();
						status.setCenter(location_person);
						mapView.setMapStatus(status);
					}

					isFirstLoc = false;

					drawLine();

					setDistance();
				}
			}
		});
        
        // Answers the mapView.getGeocode calls that GetAddress makes for locales other than zh-CN;
        // an empty address leaves the old text.
        mapView.setOnGeocodeListener(new IFMapView.OnGeocodeListener() {
			
			@Override
			public void OnGeocode(String Address) {
				if (Address.length() > 0) {
					tv_address.setText(Address);
					tempAddress = Address;
				}
			}
		});
        
        // Each tap changes zoom by one level. The button is disabled at the map's maximum, and the
        // opposite button is enabled again.
        findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.setZoom(mapView.getMapStatus().getZoom() + 1);
                if (mapView.getMapStatus().getZoom() >= mapView.getMaxZoomLevel()) {
                    findViewById(R.id.button_zoomin).setEnabled(false);
                }
                findViewById(R.id.button_zoomout).setEnabled(true);
            }
        });
		
		findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                mapView.setZoom(mapView.getMapStatus().getZoom() - 1);
                if (mapView.getMapStatus().getZoom() <= mapView.getMinZoomLevel()) {
                    findViewById(R.id.button_zoomout).setEnabled(false);
                }
                findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
        
        ((CheckBox)findViewById(R.id.cb_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mapView.getMapStatus();
				// Only the tile style changes; the current map type passed back keeps the base
				// map.
				if (((CheckBox)findViewById(R.id.cb_maptype)).isChecked()) {
					mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Satellite);
				} else {
					mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Standard);
				}
			}
		});
        
        ((CheckBox)findViewById(R.id.cb_traffic)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mapView.setTrafficEnabled(((CheckBox)findViewById(R.id.cb_traffic)).isChecked());
			}
		});
        
        // performClick toggles the box and runs onClick, so the screen starts in device-follow
        // mode (type 2) if the layout leaves the box unchecked.
        findViewById(R.id.cb_device).performClick();
        
        // The Alert service runs only when there is no push id. From API 26, a service started
        // this way must be a foreground service and must call startForeground soon after it
        // starts.
        if (AppData.GetInstance(this).getPushId().length() == 0) {
			Intent service = new Intent();
			service.setClass(this, Alert.class);
			if (Build.VERSION.SDK_INT >= 26){
                startForegroundService(service);
            } else {
                startService(service);
            }
		}
        
        AppData.GetInstance(this).setLogin(true);

		//版本兼容处理
		mayRequestPermissions();


		AD ad = new AD(DeviceTracking.this);
        ad.init(AppData.GetInstance(this).getLoginName());

        // A positive SIM warning code shows the SIMTIPS prompt on top of the map.
        if(AppData.GetInstance(this).getSIMWarningCode() > 0){
			SIMTIPS simtips = new SIMTIPS(DeviceTracking.this);
			simtips.show();
		}

		// Checking this box unchecks the other two with setChecked, which does not reach onClick,
		// so location_type stays 3. Unchecking it returns to free mode 0. Both paths fit both
		// points and then draw or remove the connecting line.
		cb_dp.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (cb_dp.isChecked()) {
					cb_device.setChecked(false);
					cb_person.setChecked(false);
					location_type = 3;
					showAllPoint();
				} else {
					location_type = 0;
					showAllPoint();
				}
				drawLine();
			}
		});

        // Loads the name, SIM fields and LBS/WIFI flags; updateDetails sends these back, so it
        // needs them first.
        getDetails();
    }

	/**
	 * Below API 23 permissions are granted at install. Otherwise, if any one of the five is
	 * missing, all five are requested together under REQUEST_PERMISSION.
	 */
	private void mayRequestPermissions(){
		if (Build.VERSION.SDK_INT < 23){
			return;
		}
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED
		){
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE}, REQUEST_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
		}else {
		}
	}

	/**
	 * Cancels any open share dialog, then builds a full-width dialog with two time groups kept
	 * exclusive by RGListener. Confirm turns the choice into hours for SaveShareURL. The clear
	 * link asks for confirmation and then calls ClearShareURL.
	 */
	private void ShareDialog(){
        if(dialog != null) dialog.cancel();

        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_share, null);

        dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialog.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // These sizes take effect only through onWindowAttributesChanged, just before the dialog
        // is shown.
        lp.width = ViewGroup.LayoutParams.FILL_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        final RadioGroup rg_time_a = (RadioGroup) v.findViewById(R.id.rg_time_a);
        final RadioGroup rg_time_b = (RadioGroup) v.findViewById(R.id.rg_time_b);

        //不显示永久分享
        v.findViewById(R.id.rbtn_forever).setVisibility(View.GONE);

        RGListener rgl = new RGListener(rg_time_a, rg_time_b);
        rg_time_a.setOnCheckedChangeListener(rgl);
        rg_time_b.setOnCheckedChangeListener(rgl);

        Button btn_a = (Button) v.findViewById(R.id.btn_a);
        Button btn_b = (Button) v.findViewById(R.id.btn_b);

        btn_a.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btn_b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Group A gives 1, 2, 3, 5 or 10 hours, and group B gives 24, 48 or 72. RGListener
                // keeps at most one group checked, so only one switch sets hour; picking 2 days,
                // for example, gives 48. With nothing checked, hour stays 0.
                int hour = 0;
                switch (rg_time_a.getCheckedRadioButtonId()){
                    case R.id.rbtn_h1: hour = 1 ; break;
                    case R.id.rbtn_h2: hour = 2 ; break;
                    case R.id.rbtn_h3: hour = 3 ; break;
                    case R.id.rbtn_h5: hour = 5 ; break;
                    case R.id.rbtn_h10: hour = 10 ; break;
                }

                switch (rg_time_b.getCheckedRadioButtonId()){
                    case R.id.rbtn_d1: hour = 24; break;
                    case R.id.rbtn_d2: hour = 48; break;
                    case R.id.rbtn_d3: hour = 72; break;
                    case R.id.rbtn_forever: hour = 0; break;
                }

                if(hour == -1) return;

                SaveShareURL(hour);
                dialog.cancel();
            }
        });

        TextView tv_clear = (TextView) v.findViewById(R.id.tv_clear);
        tv_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share dialog closes at once. The link is cleared only if the user then
                // presses OK in the confirmation.
                final MakeSureDialog mMakeSureDialog = new MakeSureDialog(DeviceTracking.this, R.string.clear_share_PS);
                mMakeSureDialog.show();
                mMakeSureDialog.btn_OK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClearShareURL();
                        mMakeSureDialog.cancel();
                    }
                });
                dialog.cancel();
            }
        });

        dialog.onWindowAttributesChanged(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Logs in again with the stored name and password on every resume, to find out whether the
     * credentials are still accepted and to refresh key2018.
     */
    private void checkPassword() {
    	Calendar mCalendar = Calendar.getInstance();

		// Offset in milliseconds, converted to hours and minutes. UTC+5:30 gives 19800000, which
		// is 330 minutes, so mhour is 5 and mminu is 30, sent as "5:30". UTC-3:30 gives -210
		// minutes, so mhour is -3 and mminu is -30, sent as "-3:30".
		int mGMTOffset = mCalendar.get(Calendar.ZONE_OFFSET) + mCalendar.get(Calendar.DST_OFFSET);
		int mhour = mGMTOffset / (60 * 1000) / 60;
		int mminu = mGMTOffset / (60 * 1000) - mhour * 60;

        WebService service = new WebService(this, 0, false, "LoginByAndroid");

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("Name", AppData.GetInstance(this).getLoginName());
        map.put("Pass", AppData.GetInstance(this).getUserPass());
        map.put("LoginType", AppData.GetInstance(this).getLoginType());
        map.put("GMT", mhour + ":" + String.format(Locale.ENGLISH, "%02d", Math.abs(mminu)));
        map.put("LoginAPP", Application.App);
        map.put("AppID", AppData.GetInstance(this).getPushId());
        map.put("ChannelType", AppData.GetInstance(this).getPushType());

        service.addWebServiceListener(new WebServiceListener() {
            @Override
            public void onWebServiceReceive(String methodName, int id, String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A non-zero state means the stored credentials were rejected. The handler
                    // clears the cached user lists, key2018 and the login flag, stops Alert if it
                    // was started for lack of a push id, and restarts Login in a cleared task.
                    if (object.getInt("state") != 0) {
                        
                        
                        Toast.makeText(DeviceTracking.this, R.string.pwd_change_note, Toast.LENGTH_LONG).show();
                        Application.UserList = new ArrayList<>();
                        Application.UserMap = new HashMap<>();
                        AppData.GetInstance(DeviceTracking.this).setkey2018("");
                        AppData.GetInstance(DeviceTracking.this).setLogin(false);
                        if (AppData.GetInstance(DeviceTracking.this).getPushId().length() == 0) {
                            Intent service = new Intent();
                            service.setClass(DeviceTracking.this, Alert.class);
                            stopService(service);
                        }
                        
                        Intent intent = new Intent();
                        intent.setClass(DeviceTracking.this, Login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                        return;
                    }

                    // On success, key2018 comes from userInfo for login type 0 and from deviceInfo
                    // otherwise; if the key is absent it is stored as empty.
                    try {
                        JSONObject info;
                        if (AppData.GetInstance(DeviceTracking.this).getLoginType() == 0) {
                            info = new JSONObject(object.getString("userInfo"));
                         } else {
                            info = new JSONObject(object.getString("deviceInfo"));
                        }
                        if (info.has("key2018")) {
                            AppData.GetInstance(DeviceTracking.this).setkey2018(info.getString("key2018"));
                        } else {
                            AppData.GetInstance(DeviceTracking.this).setkey2018("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        service.SyncGet(map);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Both branches finish. Outside getislanya 1, a disconnect broadcast carrying the stored
        // Bluetooth address goes to BLEService first.
        case R.id.button_back:
            if (AppData.GetInstance(this).getislanya() != 1) {
				Intent intentBl = new Intent();
				intentBl.setAction(BLEService.BLE_ACTION_NAME);
				intentBl.putExtra("Action",BLEService.BLE_ACTION_DISCONNECT);
				intentBl.putExtra("Address",AppData.GetInstance(this).getBluetoothaddress());
				sendBroadcast(intentBl);
				finish();
			}else {
				finish();
			}
            break;
        // Sets the first-load flags again, so the next response passes firstLoad to GetData, zooms
        // or fits the camera, and reloads the address. Setting cutdown to 1 before posting a tick
        // makes mhandler poll at once.
        case R.id.button_refresh:
            firstLoad = true;
            isFirstRequest = true;
			getAddressFistLoad=true;
            cutdown = 1;
            mhandler.sendEmptyMessage(0);
            break;
        case R.id.btn_locate:
            // The CR command is sent through shandler, which catches and logs any exception it
            // raises.
            shandler.sendEmptyMessage(0);
            break;
        case R.id.rl_History:
            startActivity(new Intent(this, DeviceHistory.class));
            break;
        case R.id.rl_Command:
        	// Models 150 and 152 open Setting; every other model opens CommandNew.
        	if (model == 150 || model == 152) {
        		startActivity(new Intent(this, Setting.class));
			} else {
				startActivity(new Intent(this, CommandNew.class));
			}
            break;
        case R.id.rl_Electronic:
            startActivity(new Intent(this, DeviceZone.class));
            break;
        case R.id.rl_More:
            // A device login has no list below this screen; its menu (Profile, logout) is More.
            if (AppData.GetInstance(this).getLoginType() == 1) {
                startActivity(new Intent(this, More.class));
                break;
            }
            // Any other login type simply closes this screen.
            finish();
            break;
        case R.id.btn_nav:
            try {
                // There is nothing to navigate to before the first device position is known.
                if(location_device == null) return;
                Uri uri = null;
                // In locales containing both "zh" and "hk" with a google coordinate type, the geo
                // URI uses GCJ02 coordinates; every other case uses WGS84. If no app can open the
                // URI, the exception is logged.
                if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("hk")){
                    if (FMapView.getYWCoorType().toLowerCase().equals("google")) {
                        uri = Uri.parse("geo:" + location_device.getGCJ02Lat() + "," + location_device.getGCJ02Lon() + "?q=" + location_device.getGCJ02Lat() + "," + location_device.getGCJ02Lon());
                    } else {
                        uri = Uri.parse("geo:" + location_device.getWGS84Lat() + "," + location_device.getWGS84Lon() + "?q=" + location_device.getWGS84Lat() + "," + location_device.getWGS84Lon());
                    }
                }else {
                    uri = Uri.parse("geo:" + location_device.getWGS84Lat() + "," + location_device.getWGS84Lon() + "?q=" + location_device.getWGS84Lat() + "," + location_device.getWGS84Lon());
                }
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(mapIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            break;
        case R.id.btn_panoview:
           startActivity(new Intent(this, PanoViewG.class));
            break;
        case R.id.button_share1:
            ShareDialog();
            break;
        case R.id.cb_person:
            // Checking unchecks the other two boxes, centers at zoom 16 on the phone if a fix
            // exists, and sets follow mode 1 even without a fix; the next fix then recenters
            // through the location listener. Unchecking returns to free mode 0.
            if (cb_person.isChecked()) {
            	cb_device.setChecked(false);
            	cb_dp.setChecked(false);
                if (location_person != null) {
                    FMapStatus status = new FMapStatus();
                    status.setZoom(16);
                    status.setCenter(location_person);
                    mapView.setMapStatus(status);
                }
                location_type = 1;
            } else {
                location_type = 0;
            }
            break;
        case R.id.cb_device:
            // Works like cb_person, but for the device position and mode 2. refreshhandler then
            // recenters on every response.
            if (cb_device.isChecked()) {
            	cb_person.setChecked(false);
            	cb_dp.setChecked(false);
                if (location_device != null) {
                    FMapStatus status = new FMapStatus();
                    status.setZoom(16);
                    status.setCenter(location_device);
                    mapView.setMapStatus(status);
                }
                location_type = 2;
            } else {
                location_type = 0;
            }
            break;
        default:
            break;
        }
    }
    
    private void setDistance() {
        // Runs only when both positions exist and the phone's coordinates are neither 0 nor -1.
        if (location_device != null && location_person != null
                && location_person.getWGS84Lat() != 0 && location_person.getWGS84Lon() != 0
                && location_person.getWGS84Lat() != -1 && location_person.getWGS84Lon() != -1) {
            LocationUtils.distance(location_device.getWGS84Lat(), location_device.getWGS84Lon(), location_person.getWGS84Lat(), location_person.getWGS84Lon());
            LocationUtils.bearing(location_person.getWGS84Lat(), location_person.getWGS84Lon(), location_device.getWGS84Lat(), location_device.getWGS84Lon());

        }
    }
    
    /**
     * Blue line between the device and the phone. It is kept so later calls replace its points in
     * place and so it can be removed when cb_dp is unchecked.
     */
    FPolygon polygonOverlay;
    
    /**
     * Draws only while cb_dp is checked and both points are known. Unchecking removes the overlay
     * and drops the reference, so the next check creates a fresh one.
     */
    public void drawLine() {
    	if (cb_dp.isChecked()) {
			if (location_device != null && location_person != null) {
				if (polygonOverlay == null) {
					polygonOverlay = new FPolygon();
					polygonOverlay.setColor(Color.rgb(0, 153, 252));
					polygonOverlay.setWitdh(5);
				}
				List<FLatLon> points = new ArrayList<FLatLon>();
				points.add(location_device);
				points.add(location_person);
				polygonOverlay.setPoints(points);
				mapView.setPolygon(polygonOverlay);
			}
		} else {
			if (polygonOverlay != null) {
				mapView.removePolygon(polygonOverlay);
				polygonOverlay = null;
			}
		}
	}
    
    /**
     * Fits both points when both are known. With only one, it centers on that point at zoom 16;
     * with none, it does nothing.
     */
    private void showAllPoint() {	 
        if (location_person != null && location_device != null) {
            List<FLatLon> points = new LinkedList<FLatLon>();
            points.add(location_device);
            points.add(location_person);
            mapView.showAll(points);
        } else if (location_device != null) {
            FMapStatus status = new FMapStatus();
            status.setZoom(16);
            status.setCenter(location_device);
            mapView.setMapStatus(status);
        } else if (location_person != null) {
            FMapStatus status = new FMapStatus();
            status.setZoom(16);
            status.setCenter(location_person);
            mapView.setMapStatus(status);
        }
    }
    
    // Keeps the two time groups mutually exclusive
    class RGListener implements RadioGroup.OnCheckedChangeListener{
        RadioGroup groupA , groupB;
        /**
         * clearCheck on the other group fires this listener again for that group. The flag makes
         * that nested call do nothing, so it never clears the group the user just picked.
         */
        boolean changeedGroup;
        public RGListener(RadioGroup a , RadioGroup b){ groupA = a; groupB = b;}
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (changeedGroup == false){
                changeedGroup = true;
                if (group == groupA) groupB.clearCheck();
                else groupA.clearCheck();
                changeedGroup = false;
            }
        }
    };

    private void ClearShareURL() {
        // Requests whose results come back to this activity pass a request id: 0 for tracking,
        // _SaveShareURL or _ClearShareURL for sharing, 200 for addresses. onWebServiceReceive
        // branches on that code.
        WebService service = new WebService(this, _ClearShareURL, true, "ClearShareURL");
        // Uses deviceId, which onResume sets, with TypeID 0. The result arrives in
        // onWebServiceReceive under _ClearShareURL.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", deviceId);
        map.put("TypeID", 0);
        service.addWebServiceListener(this);
        service.SyncGet(map);
    }

    /**
     * Clears shareUrl first so an old link cannot be reused if this request fails. Term is the
     * chosen number of hours, and StartTime and EndTime are sent empty.
     */
    private void SaveShareURL(int hour) {
        shareUrl = "";
        WebService service = new WebService(this, _SaveShareURL, true, "SaveShareURL");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", deviceId);
        map.put("TypeID", 0);
        map.put("StartTime", "");
        map.put("EndTime", "");
        map.put("Term", hour);
        service.addWebServiceListener(this);
        service.SyncGet(map);
    }
    
    private void GetData() {
    	// firstLoad is true only for the first poll after creation or a refresh; it is passed to
    	// WebService and then cleared. The answer comes back under request id 0.
    	WebService service = new WebService(this, 0, firstLoad, "GetTracking");

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", deviceId);
        map.put("Model", 0);
        map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
        map.put("MapType", FMapView.getYWCoorType());
		map.put("Language", Locale.getDefault().toString());

        service.addWebServiceListener(this);
        service.SyncGet(map);
        firstLoad = false;
    }
    
    /**
     * Sends a CR command for the selected device under request id 101, with its own listener.
     * Result -1 means the device does not exist, -2 offline and -3 failure, each shown as a toast;
     * any other result shows nothing.
     */
    private void sendCommand() {
        WebService service = new WebService(this, 101, getResources().getString(R.string.command_sending), "SendCommandByAPP");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("SN", "");
        map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        map.put("CommandType", "CR");
        map.put("Model", model + "");
        map.put("Paramter", "");
        service.addWebServiceListener(new WebServiceListener() {

            @Override
            public void onWebServiceReceive(String methodName, int id, String result) {
                if (result.equals("-1")) {
                    Toast.makeText(DeviceTracking.this, R.string.device_notexist, Toast.LENGTH_LONG).show();
                } else if (result.equals("-2")) {
                    Toast.makeText(DeviceTracking.this, R.string.device_offline, Toast.LENGTH_LONG).show();
                } else if (result.equals("-3")) {
                    Toast.makeText(DeviceTracking.this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
                } else if (result.equals("-4")) {

                }
            }
        });
        service.SyncGet(map);
    }

	/**
	 * Detail fields filled by getDetails. updateDetails sends them back unchanged, so that a
	 * switch change does not overwrite them.
	 */
	String DeviceName;
	String ICCID;
	String SimNo;
	String PlateNo;
	String DriverName;
	String ContactNo;

	CheckBox cb_pop;

	/**
	 * Created on the main thread, so every tick runs there and can touch views. Starting from 5,
	 * ticks show 4, 3, 2 and 1; the fifth tick reaches 0, polls, resets to 5 and shows 5.
	 */
	private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                cutdown--;
                if (cutdown <= 0) {
                    GetData();
                    cutdown = cutdowntime;
                }
                // The #n marker in the label is replaced by the seconds left.
                textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private boolean firstLoad=true;
    /**
     * Runs sendCommand on the main thread and logs any exception instead of letting it escape.
     */
    private Handler shandler = new Handler() {
        @Override

        public void handleMessage(android.os.Message msg) {
            try {
                super.handleMessage(msg);
                sendCommand();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
	/**
	 * When true, the next GetAddress shows the loading text and queries again even if the position
	 * has not changed; that call clears the flag.
	 */
	private boolean getAddressFistLoad=true;
	/**
	 * The last position passed to GetAddress, used to skip address lookups for a device that has
	 * not moved.
	 */
	private FLatLon locationAddress;
	/**
	 * True only between onResume and onPause; it gates the phone-fix handling.
	 */
	private boolean start;
	/**
	 * Created on the first refresh with the id "marker_" plus deviceId, then moved and redrawn on
	 * every refresh.
	 */
	FMarker marker;
	Pop pop;
	/**
	 * Request ids that send share answers to their own branches of onWebServiceReceive.
	 */
	private final int _SaveShareURL = 3;
	private final int _ClearShareURL = 4;
	String shareUrl;

	/**
	 * Applies the latest Location to the marker, the detail panel and the camera. It runs after
	 * every response to request id 0.
	 */
	private Handler refreshhandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				// Until a successful response has filled location, this dereference throws and the
				// catch at the end skips the whole refresh.
				FLatLon device = FMapView.getYWLatLon(location.lat, location.lng);

				// When the device has moved since the last refresh, a green segment is drawn from
				// the old position to the new one, so the path builds up on the map.
				if (location_device != null && (location_device.getLon() != device.getLon() || location_device.getLat() != device.getLat())){
				    DeviceTracking.this.drawLine(location_device, device);
				}
				location_device = device;

				GetAddress(location_device);

				if (marker == null) {
					marker = new FMarker();
					marker.setOverlayId("marker_" + deviceId);
					marker.setType(FOverlay.Type_Marker_Triangle);
					marker.setOnMarkerClickListener(DeviceTracking.this);
				}
				marker.setPostion(location_device);
				// icon is the value getDetails stored, not location.icon. Icons 2031 to 2033 are
				// drawn unrotated, and all others turn with the course.
				if (icon<2031 || icon>2033){
                    marker.setAngle(location.course);
                }
				marker.setDrawable(CaseData.returnIconInt(location.icon,location.course,location.intStatus));

				// Name colour follows the status: 1 moving, 2 still, anything else offline.
				if(location.intStatus == 1) tv_name.setTextColor(getResources().getColor(R.color.status_move));
				else if(location.intStatus == 2) tv_name.setTextColor(getResources().getColor(R.color.status_still));
				else tv_name.setTextColor(getResources().getColor(R.color.status_offline));

				if (pop == null){
					pop = new Pop();
				}

				pop.setMileage(location.distance);
				pop.setBattery(location.battery);
				pop.setStatus(location.intStatus);
				pop.setCourse(location.course);
				pop.setstrStatus(location.strStatus);
				pop.setName(location.name);
				pop.setStopTime(location.StopTime);
				pop.setMode(location.isGPS);
				pop.setSpeed(location.speed);
				pop.setTime(location.time);
				pop.setSn(location.sn);
				pop.setWorkModel(location.workModel);
				pop.setTime1(location.time1);


				tv_battery.setText(location.battery + "%");
				tv_workModel.setText(location.workModel);
				tv_time.setText(location.time);
				tv_direction.setText(CaseData.returnCourse(location.course));
				iv_icon.setImageResource(CaseData.returnIconInt2(location.icon));

				// Codes 0, 1, 2, 4 and 5 map to labels; any other code leaves the previous text.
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
					default:
						break;
				}

				switch (location.intStatus) {
					case 1:// 正在移动
						tv_speed.setText(Unit.getSpeedStr(DeviceTracking.this, location.speed, 2));
						tv_statusTime.setText(R.string.movement);
						tv_status.setVisibility(View.GONE);
						tv_statusTime.setVisibility(View.VISIBLE);
						rl_status.setBackgroundResource(R.mipmap.state_green_box);
						iv_status_icon.setImageResource(R.mipmap.state_green_mark);
						break;
					case 2:// 停止
						// StopTime is a count of minutes, and only the largest non-zero unit is
						// shown. For example, 1500 gives 1 day, and 135 gives 0 days and 2 hours,
						// so it shows "2" plus the hour text. Text that is not numeric throws, and
						// the catch then skips the rest of the refresh.
						int time=Integer.parseInt(location.StopTime);
						int day=time/1440;
						int hour=(time-day*24*60)/60;
						int minute=time-day*24*60-hour*60;
						if (day>0) {
							tv_statusTime.setText(day+getResources().getString(R.string.day));
						}else if (hour>0) {
							tv_statusTime.setText(hour+getResources().getString(R.string.hour));
						}else {
							tv_statusTime.setText(minute+getResources().getString(R.string.minute));
						}
						tv_status.setText(R.string.stationary);
						tv_status.setVisibility(View.VISIBLE);
						rl_status.setBackgroundResource(R.mipmap.state_blue_box);
						iv_status_icon.setImageResource(R.mipmap.state_blue_mark);
						tv_statusTime.setVisibility(View.VISIBLE);
						break;
					case 0://熄火
						tv_status.setText(R.string.inactive);
						tv_statusTime.setVisibility(View.GONE);
						rl_status.setBackgroundResource(R.mipmap.state_red_box);
						iv_status_icon.setImageResource(R.mipmap.state_red_mark);
						break;
					case 3://离线
						int time1=Integer.parseInt(location.StopTime);
						int day1=time1/1440;
						int hour1=(time1-day1*24*60)/60;
						int minute1=time1-day1*24*60-hour1*60;
						if (day1>0) {
							tv_statusTime.setText(day1+getResources().getString(R.string.day));
						}else if (hour1>0) {
							tv_statusTime.setText(hour1+getResources().getString(R.string.hour));
						}else {
							tv_statusTime.setText(minute1+getResources().getString(R.string.minute));
						}
						tv_status.setText(R.string.offline);
						tv_status.setVisibility(View.VISIBLE);
						rl_status.setBackgroundResource(R.mipmap.state_gray_box);
						iv_status_icon.setImageResource(R.mipmap.state_gray_mark);
						tv_statusTime.setVisibility(View.VISIBLE);
						break;
					case 4:// 透支
						tv_statusTime.setText(R.string.arrears);
						tv_status.setVisibility(View.GONE);
						tv_statusTime.setVisibility(View.VISIBLE);
						rl_status.setBackgroundResource(R.mipmap.state_gray_box);
						iv_status_icon.setImageResource(R.mipmap.state_gray_mark);
						break;
					default:
						break;
				}

				mapView.setMarker(marker);

				// Mode 2 recenters on every refresh and zooms to 16 only the first time. Modes 0
				// and 3 fit both points only on the first refresh. Mode 1 leaves the camera to the
				// phone listener.
				if (location_type == 2) {
					FMapStatus status = new FMapStatus();
					status.setCenter(location_device);
					if (isFirstRequest) {
						status.setZoom(16);
					}
					mapView.setMapStatus(status);
				} else if (location_type == 0 && isFirstRequest) {
					showAllPoint();
				} else if (location_type == 3 && isFirstRequest) {
					showAllPoint();
				}

				// Cleared after the first applied refresh, so later refreshes no longer change the
				// zoom.
				isFirstRequest = false;
				drawLine();
				setDistance();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

    @Override
    public void onWebServiceReceive(String methodName, int id, String result) {
        // The tracking answer. A changed position adds the distance from the previous point,
        // truncated to int, to location.distance; an identical position adds 0. The first success
        // creates location, so nothing is added that time.
        if (id == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getInt("state") == 0) {
					double lat = Double.parseDouble(jsonObject.getString("lat"));
					double lng = Double.parseDouble(jsonObject.getString("lng"));

                    int distance = 0;
                    if (location != null) {
                        if (lat != location.lat || lng != location.lng) {
                            distance = (int) LocationUtils.distance(lat, lng, location.lat, location.lng);
                        }
                    } else {
                        location = new Location();
                    }
					location.lng = lng;
					location.lat = lat;

                    if (distance > 0) {
                        location.distance += distance;
                    }

					// The id and name come from AppData, not from the response.
					location.deviceid = AppData.GetInstance(this).getSelectedDevice();
					location.name = AppData.GetInstance(this).getSelectedDeviceName();
					location.time = jsonObject.getString("positionTime");
					if (jsonObject.has("work")) {
						location.workModel = jsonObject.getString("work");
					} else {
						location.workModel = null;
					}
					if (jsonObject.has("sn")) {
						location.sn = jsonObject.getString("sn");
					} else {
						location.sn = null;
					}
					location.course = Integer.parseInt(jsonObject.getString("course"));
					location.speed = Double.parseDouble(jsonObject.getString("speed"));
					location.isStop = jsonObject.getInt("isStop") == 1;
					location.StopTime = jsonObject.getString("stm");
					location.isGPS = jsonObject.getInt("isGPS");
					location.battery = jsonObject.getInt("battery");
					location.time1 = jsonObject.getString("serverTime");

					String workModel = jsonObject.optString("work", "");

                    // With a non-empty work value, a status of "3-Low" and work "Sleep" gives
                    // intStatus 3 and strStatus "Low,Sleep". Without a hyphen, status is read as a
                    // plain int and strStatus becomes "," plus work.
                    if (workModel.length() > 0) {
						location.strStatus = "," + workModel;
						location.icon = jsonObject.getInt("icon2");
						if (jsonObject.getString("status").indexOf("-") >= 0) {
							String status[] = jsonObject.getString("status").split("-");
							location.intStatus = Integer.parseInt(status[0]);
							if (status.length > 1) {
								location.strStatus = status[1] + "," + workModel;
							} else {
								location.strStatus = workModel;
							}
						} else {
							location.intStatus = jsonObject.getInt("status");
						}
                    } else {
						location.strStatus = "";
						location.icon = jsonObject.getInt("icon2");
						if (jsonObject.getString("status").indexOf("-") >= 0) {
							String status[] = jsonObject.getString("status").split("-");
							location.intStatus = Integer.parseInt(status[0]);
							if (status.length > 1) {
								location.strStatus = status[1];
							}
						} else {
							location.intStatus = jsonObject.getInt("status");
						}
                    }
                }else if(jsonObject.getInt("state") == 3001){
					Intent intent = new Intent();
					intent.setClass(this, Login.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}

                // Posted after any answer that parses, failed states included. The refresh then
                // redraws from the previous Location, or throws inside its catch if there is none
                // yet.
                refreshhandler.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(id == _SaveShareURL){
            try {
                JSONObject jsonObject = new JSONObject(result);
                // On success, the device name replaces $$ in the title text, the link is appended,
                // and the result goes to the system share chooser.
                if(jsonObject.getInt("state") == 0){
                    shareUrl = jsonObject.getString("url");
                    String shareText = getString(R.string.share_tracking_title).replace("$$", AppData.GetInstance(this).getSelectedDeviceName());
                    Intent intent =new Intent(Intent. ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT,shareText + shareUrl);
                    startActivity(Intent.createChooser(intent, getString(R.string.share_tracking_description)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(id == _ClearShareURL){
            try {
                JSONObject jsonObject = new JSONObject(result);
                if(jsonObject.getInt("state") == 0){
                    Toast.makeText(this, R.string.delete_success, 3000).show();
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
        	// The remaining id here is 200 from GetAddressByLatlng, whose raw result is the
        	// address text; an empty result leaves the old address.
        	if (result.length() > 0) {
				tempAddress = result;
				tv_address.setText(result);
        	}
		}
    }
    
    /**
     * Draws a green segment between two points as a new overlay on every call. No reference to it
     * is kept here.
     */
    public void drawLine(FLatLon a,FLatLon b) {
        FPolygon polygonOverlay = new FPolygon();
		polygonOverlay.setColor(Color.rgb(0, 255, 51));
		polygonOverlay.setWitdh(5);
        List<FLatLon> points = new ArrayList<FLatLon>();
        points.add(a);
        points.add(b);
        polygonOverlay.setPoints(points);
        mapView.setPolygon(polygonOverlay);
    }

	private void GetAddress(FLatLon mLocation) {

		// After a refresh or on first use, the old address is dropped and the loading text shown,
		// so the lookup below runs.
		if (getAddressFistLoad){
			locationAddress=null;
			tv_address.setText(R.string.loading);
		}

        // Looks up an address only on first use or when the position differs from the last one
        // looked up. zh-CN locales ask the server under id 200; other locales use the map's
        // geocoder, which answers through OnGeocode.
        if (locationAddress != null && (locationAddress.getLat() != mLocation.getLat() || locationAddress.getLon() != mLocation.getLon())
                ||locationAddress == null) {
            if (Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")) {
				WebService ws = new WebService(this, 200, false, "GetAddressByLatlng");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("Lat", String.valueOf(mLocation.getLat()));
				map.put("Lng", String.valueOf(mLocation.getLon()));
				map.put("MapType", FMapView.getYWCoorType());
				map.put("Language", Locale.getDefault().toString());

				ws.addWebServiceListener(this);
				ws.SyncGet(map);
			} else {
				mapView.getGeocode(mLocation);
			}
        }
		locationAddress = mLocation;
		
		getAddressFistLoad=false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Clearing start stops phone fixes from moving the camera. Interrupting the ticker makes
        // its sleep throw, which ends the loop.
        start = false;

    	if (getThread != null){
            getThread.interrupt();
        }
		mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        start = true;
    	// The device id and name are read on every resume, so a device chosen on another screen
    	// takes effect when the user returns.
    	deviceId = AppData.GetInstance(this).getSelectedDevice();
		tv_name.setText(AppData.GetInstance(this).getSelectedDeviceName());

        // Forces a poll on the first tick. The new thread posts another tick at once, so the
        // countdown starts from 4.
        cutdown = 1;
        mhandler.sendEmptyMessage(0);
		getThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The loop ends only when onPause interrupts the thread during sleep.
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
		// Runs on every resume and may leave this screen for Login if the stored credentials are
		// refused.
		checkPassword();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside BLE mode (islanya not 1), Back tells BLEService to act on the stored address
		// with BLE_ACTION_DISCONNECT and closes. In BLE mode, only login type 1 gets the exit
		// prompt, and other types stay put. Only Back is consumed; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  //这里是监听返回键
			if (AppData.GetInstance(this).getislanya() != 1) {
				Intent intentBl = new Intent();
				intentBl.setAction(BLEService.BLE_ACTION_NAME);
				intentBl.putExtra("Action",BLEService.BLE_ACTION_DISCONNECT);
				intentBl.putExtra("Address",AppData.GetInstance(this).getBluetoothaddress());
				sendBroadcast(intentBl);
				finish();
			}else {
				if (AppData.GetInstance(this).getLoginType()==1){
					dialog();
				}
			}
		}
		// A held Back key (repeat count above 0) is also consumed and does nothing.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

    /**
     * Picks one of four messages from the code described at the switch listeners. Confirm sets the
     * flag and saves through updateDetails; the switch images change only when getDetails reloads
     * after a successful save.
     */
    protected void dialog1(final int show) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(show == 0 ? getResources().getString(R.string.lbs_positioning2) : show == 1 ? getResources().getString(R.string.lbs_positioning3) : show==2 ? getResources().getString(R.string.wifi_positioning2):getResources().getString(R.string.wifi_positioning3));
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (show == 0){
                    showLBS = 0;
                } else if (show == 1){
                    showLBS = 1;
                } else if (show == 2) {
					showWIFI = 0;
				}else {
					showWIFI = 1;
				}
                updateDetails();
            }
        });
        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

	/**
	 * Confirm clears the cached user lists, finishes every activity through finishAll, and stops
	 * Alert if it was started for lack of a push id.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Application.UserList = new ArrayList<>();
				Application.UserMap = new HashMap<>();
				Application.getInstance().finishAll();
				if (AppData.GetInstance(DeviceTracking.this).getPushId().length() == 0) {
					Intent service = new Intent();
					service.setClass(DeviceTracking.this, Alert.class);
					stopService(service);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

    /**
     * Icon id from getDetails; it is sent back by updateDetails and decides marker rotation.
     */
    private int icon ;

	/**
	 * Sends the stored detail fields with the current LBS/WIFI flags. State 2003 reports that the
	 * plate number exists, 2005 means saved and reloads the details, and any other state shows a
	 * failure toast.
	 */
	private void updateDetails() {
        WebService service = new WebService(this, 0, true, "UpdateDetails");

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        map.put("DeviceIcon", String.valueOf(icon));
        map.put("DeviceName", DeviceName);
        map.put("ICCID", ICCID);
        map.put("SimNo", SimNo);
        map.put("PlateNo", PlateNo);
        map.put("DriverName", DriverName);
        map.put("ContactNo", ContactNo);
        map.put("GlLBS", showLBS);
        map.put("GlWIFI", showWIFI);

        service.addWebServiceListener(new WebServiceListener() {
            @Override
            public void onWebServiceReceive(String methodName, int id, String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int state = jsonObject.getInt("state");
                    if (state == 2003) {
                        Toast.makeText(DeviceTracking.this, R.string.carno_exists, Toast.LENGTH_LONG).show();
                        return;
                    } else if (state == 2005) {
                        Toast.makeText(DeviceTracking.this, R.string.saveSucess, Toast.LENGTH_LONG).show();
                        getDetails();
                        return;
                    }
                    Toast.makeText(DeviceTracking.this, R.string.savefailed, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        service.SyncGet(map);
    }

    /**
     * Loads the device details under request id 0 through its own listener. State 0 stores the
     * name and SN in AppData, fills the detail fields, sets both flags and switch images from
     * glLbs/glWifi ("0" shows grey), and stores icon; any other state shows an error toast.
     */
    private void getDetails() {
        WebService service = new WebService(this, 0, true, "GetDetails");

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        map.put("TimeZones", AppData.GetInstance(this).getTimeZone());

        service.addWebServiceListener(new WebServiceListener() {
            @Override
            public void onWebServiceReceive(String methodName, int id, String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int state = jsonObject.getInt("state");
                    if (id == 0) {
                        if (state == 0) {
                            tv_name.setText(jsonObject.getString("deviceName"));
                            AppData.GetInstance(DeviceTracking.this).setSelectedDeviceName(jsonObject
                                    .getString("deviceName"));
                            AppData.GetInstance(DeviceTracking.this).setSelectedDeviceSN(jsonObject
                                    .getString("sn"));
                            DeviceName = jsonObject.getString("deviceName");
                            ICCID = jsonObject.getString("iccid");
                            SimNo = jsonObject.getString("simNo");
                            PlateNo = jsonObject.getString("plateNo");
                            DriverName = jsonObject.getString("driverName");
                            ContactNo = jsonObject.getString("contactNo");
                            if (jsonObject.getString("glLbs").equals("0")) {
                                showLBS = 0;
                                cb_lbs.setBackgroundResource(R.mipmap.ic_home_greyswitch);
                            }else {
                                showLBS=1;
                                cb_lbs.setBackgroundResource(R.mipmap.ic_home_greenswitch);
                            }
                            if (jsonObject.getString("glWifi").equals("0")) {
                                showWIFI = 0;
                                cb_wifi.setBackgroundResource(R.mipmap.ic_home_greyswitch);
                            }else {
                                showWIFI=1;
                                cb_wifi.setBackgroundResource(R.mipmap.ic_home_greenswitch);
                            }
                            icon = jsonObject.getInt("icon");
                        } else {
                            Toast.makeText(DeviceTracking.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        service.SyncGet(map);
    }

	@Override
	public void OnMarkerClick(FMarker marker) {


	}
}
