/*
 * Replays a device's recorded track on a map fragment. Once the map has loaded, the JSON string in
 * Application.Histroy is parsed into a list of Location points. The points are drawn as a line
 * with start, end and stop markers, and each point's index becomes a position on the play seek
 * bar. Any seek bar change moves one reused marker and recenters the map, whether it comes from
 * the user, from the playback thread through the main-thread handler, or from a marker click. The
 * play checkbox starts and stops that thread.
 */
package com.fw.gps.otj.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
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
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryView extends BActivity implements FMarker.OnMarkerClickListener {
	
	private ImageButton button_back ;
	
	
	private FMapView mapView=null;
	
	/**
	 * One-shot flag: while true, the next moveToPoint zooms to 16 and opens the popup, then clears
	 * it.
	 */
	boolean isFirst =false;
	
	private CheckBox checkBox_play;
	private SeekBar seekBar_play;
 	private SeekBar seekBar_speed;
 	
 	/**
 	 * Device icon code read in onCreate; moveToPoint passes it to CaseData for the drawable and
 	 * rotates the marker by course only outside 2031 to 2033.
 	 */
 	private int icon ;
 	
 	FPolygon polygonOverlay;
	
	FMarker startMarker ;
	FMarker endMarker;
	
	/**
	 * The single moving marker, built on first use and reused. Its overlay id "marker" is how
	 * OnMarkerClick tells it apart from the track markers.
	 */
	FMarker marker;
	Drawable drawable;
	
	/**
	 * Track points in received order; seek bar progress is an index into this list, with max set
	 * to size minus one.
	 */
	private List<Location> list;
	
	
	/**
	 * The running playback thread, or null when stopped.
	 */
	private Thread playThread=null;
	/**
	 * Created on the activity's thread, so messages from the playback thread are handled there.
	 * Each message advances the seek bar by one while play is checked. At the last index it
	 * unchecks play instead, and the checkbox listener then stops the thread.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (checkBox_play.isChecked()) {
					if (seekBar_play.getProgress() < seekBar_play.getMax()) {
						seekBar_play.setProgress((seekBar_play.getProgress() + 1));
					} else {
						checkBox_play.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
 	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  
		 list= new LinkedList<Location>();
		 
		 
		setContentView(R.layout.devicehistoryview);
		
		icon = AppData.GetInstance(this).getSelectedDeviceIcon();
		
		button_back = (ImageButton) findViewById(R.id.mylocation_button_back);
		button_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		

		
 		mapView = FMapView.newInstance();
		FragmentManager fragmentManager = getFragmentManager();  
        FragmentTransaction  transaction = fragmentManager.beginTransaction();  
        transaction.replace(R.id.mapView, mapView);
        transaction.commit();
        
        // Drawing waits for the map to load. Clearing the shared string afterwards makes any later
        // load callback return early.
        mapView.setOnFMapLoadedListener(new IFMapView.OnFMapLoadedListener() {
			
			@Override
			public void OnFMapLoaded() {
				if (Application.Histroy == null) return;
				ShowHistory(Application.Histroy);
				Application.Histroy = null;
			}
		});
        
        checkBox_play = (CheckBox)findViewById(R.id.checkBox_play);
        // On checking at the last index, progress resets to 0 so playback restarts. The seek bar
        // is disabled while playing so a drag cannot race the thread.
        checkBox_play.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkBox_play.isChecked()) {
                	if(seekBar_play.getProgress() >= seekBar_play.getMax())
                	{
                		seekBar_play.setProgress(0);
                	}
                    seekBar_play.setEnabled(false);
                    play();
                } else {
                	seekBar_play.setEnabled(true);
                    stop();
                }
            }
        });
        seekBar_play = (SeekBar) findViewById(R.id.seekBar_play);
 		seekBar_speed = (SeekBar) findViewById(R.id.seekBar_Speed);
 		// Every progress change moves the marker, whatever its source.
 		seekBar_play.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

 			@Override
 			public void onStopTrackingTouch(SeekBar seekBar) {

 			}

 			@Override
 			public void onStartTrackingTouch(SeekBar seekBar) {

 			}

 			@Override
 			public void onProgressChanged(SeekBar seekBar, int progress,
 					boolean fromUser) {
 				moveToPoint(progress);
 			}
 		});
        
        findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Zooms one level; at the map's maximum the zoom-in button is disabled and
				// zoom-out is re-enabled, and the zoom-out handler mirrors this.
				mapView.setZoom(mapView.getMapStatus().getZoom()+1);
				
				if(mapView.getMapStatus().getZoom()>= mapView.getMaxZoomLevel()){
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
        
        
        
        findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mapView.setZoom(mapView.getMapStatus().getZoom()-1);
				
				if(mapView.getMapStatus().getZoom()<=mapView.getMinZoomLevel()){
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
	       
	        
        
        CheckBox cb= (CheckBox) findViewById(R.id.checkBox_maptype);
        cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FMapStatus ms=mapView.getMapStatus();
				
				if(((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()){
					// Checked selects TileType_Satellite and unchecked selects TileType_Standard; the
					// first argument keeps the current map type.
					mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Satellite);
				}else{
					mapView.setMapType(mapView.getMapType(), IFMapView.TileType_Standard);
				}

				
				
			}
		});
	        
		

	}
	
	/**
	 * Each loop pass posts one step. If the next point is a stop, the pass waits 1500 ms instead
	 * of the speed delay. An interrupt during either sleep ends the loop, which is how stop() ends
	 * playback. The seek bars are read from this background thread.
	 */
	private void play(){
		playThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(true){
					 try {
						if(list.size()>seekBar_play.getProgress()+1){
							if(list.get(seekBar_play.getProgress()+1).isStop){
								 mhandler.sendEmptyMessage(0);
								 Thread.sleep(1500);
								 continue;
							}
						}
						
						 // step delay: 20 ms at full speed, doubling five times down to zero speed
						 double tmp =(double) (100-seekBar_speed.getProgress())/100;							
						 mhandler.sendEmptyMessage(0);
						 // Example: speed progress 50 gives tmp 0.5 and a sleep of 20 × 2^2.5,
						 // about 113 ms.
						 Thread.sleep((long)(20*Math.pow(2, tmp*5)));
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
		playThread.start();
	}
	
	/**
	 * Interrupts the thread, which exits at its next sleep, and forgets it so a later play()
	 * starts a fresh one.
	 */
	private void stop(){
		if(playThread!=null) playThread.interrupt();
		playThread = null;
	}
	
	/**
	 * A state other than 0 leaves the list empty, so the activity shows no_result and finishes. A
	 * missing key or malformed JSON throws JSONException and ends the same way.
	 */
	private void ShowHistory(String str){
    	  try {
        	  JSONObject obj = new JSONObject(str);
    			
    			list.clear();
    			
    			int state= obj.getInt("state");
    			if(state==0){
    				
    				JSONArray array = obj.getJSONArray("devices");
    				int n= array.length();
    				for (int i = 0; i < n; i++) {
    					JSONObject device= array.getJSONObject(i);
    					Location loc = new Location();
    					loc.deviceid = AppData.GetInstance(this).getSelectedDevice();
    					loc.name = AppData.GetInstance(this).getSelectedDeviceName();
    					loc.time = device.getString("pt");				
    					loc.lng = Double.parseDouble(device.getString("lng"));
    					loc.lat = Double.parseDouble(device.getString("lat"));
    					loc.course = Integer.parseInt(device.getString("c"));
    					loc.speed = Double.parseDouble(device.getString("s"));
    					// A stop flag of 1 marks a stop point. intStatus is set to 2 for stops and
    					// 1 otherwise, and feeds the icon choice and the popup.
    					loc.isStop = device.getInt("stop") == 1 ? true:false;
    					loc.isGPS = device.getInt("g");
    					loc.StopTime = device.getString("stm");//stop time
    					if(loc.isStop)loc.intStatus = 2;
    					else loc.intStatus = 1;
    					loc.btype = device.getInt("btype");
    					loc.battery = device.getInt("battery");//battery
    					loc.signal = device.getInt("signal");//signal
    					loc.gps = device.getInt("satellite");//satellite
    					loc.bd = device.getInt("satellitebd");//satellitebd
    					loc.glonass = device.getInt("satellitegl");//satellitegl
    					loc.voltage = device.getString("dy");//voltage
    					loc.power = device.getInt("zdlj");
    					loc.acc = device.getInt("acc");//acc
    					loc.sfcf = device.getInt("sfcf");//sfcf
    					loc.otherInfo= device.getString("otherInfo");//additional information
    					list.add(loc);
    				}    				
    			}    			
             	if(list.size()==0){
        			Toast.makeText(DeviceHistoryView.this, R.string.no_result, 3000).show();;
        			finish();
        		}
             	else{
    			drawLine();
            	addPoints();
            	isFirst = true;
            	// Progress is reset before the max is set. moveToPoint(0) is then called directly
            	// because progress may already be 0, in which case no change event fires; isFirst
            	// makes this first view zoom in and open the popup.
            	seekBar_play.setProgress(0);
            	seekBar_play.setMax(list.size()-1);
            	if(isFirst) moveToPoint(0);
             	}
    		} catch (JSONException e) {
    			e.printStackTrace();
    			Toast.makeText(DeviceHistoryView.this, R.string.no_result, 3000).show();
    			finish();
    			
    		}
    }	
	
	
	

	/**
	 * Builds the line from converted coordinates, dropping consecutive duplicates: points A, A, B
	 * give A, B. The line is drawn only if at least two distinct points remain. The FPolygon is
	 * created once and reused on later calls.
	 */
	public void drawLine(){
		if(list.size()<2)return;
		if(polygonOverlay==null){
			polygonOverlay=new FPolygon();
			polygonOverlay.setColor(Color.rgb(0,255,51));
			polygonOverlay.setWitdh(5);
		}
		List<FLatLon> points = new ArrayList<FLatLon>();
		for(int i=0;i<list.size();i++){
			FLatLon p= FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng);
			if(points.size()<=0){
				points.add(p);
			}else if(points.get(points.size()-1).getWGS84Lat()!=p.getWGS84Lat() || points.get(points.size()-1).getWGS84Lon()!=p.getWGS84Lon()){
				points.add(p);
			}
		}
		
		if(points.size()<2)return;
		
		polygonOverlay.setPoints(points);
		mapView.setPolygon(polygonOverlay);
		
	}
	
	
	/**
	 * Places markers and stores each point's cumulative distance, truncating each segment to int
	 * before adding. Segments of 120.7 and 80.4 give distances 0, 120 and 200. Stop points get a
	 * "parking_" marker, point 0 gets the start marker and the last point gets the end marker, but
	 * only when that point is not a stop. Each marker title holds its index, which OnMarkerClick
	 * uses to seek. With fewer than two points nothing is placed.
	 */
	private void addPoints(){

		if(list.size()<2)return;
		int index =0;
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).isStop){
				FMarker marker= new FMarker();
				marker.setOverlayId("parking_" + i);
				marker.setTitle(String.valueOf(i));
				marker.setType(FOverlay.Type_Marker_Triangle);
				marker.setOnMarkerClickListener(this);
				marker.setPostion(FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng));
				marker.setDrawable(R.drawable.midd_point);	
				mapView.setMarker(marker);
				// A stop point adds its own incoming segment and records the total so far.
				if(i>0) index += (int)LocationUtils.distance(list.get(i-1).lat, list.get(i-1).lng, list.get(i).lat, list.get(i).lng);
				list.get(i).distance = index;
			}
			
			else if(i==0) {
				// An existing start marker is removed before a new one is added, so repeated calls
				// leave only one; the end marker is handled the same way.
				if(startMarker!=null){
					mapView.removeMarker(startMarker);
				}
				
				startMarker= new FMarker();
				startMarker.setOverlayId("start");
				startMarker.setTitle(String.valueOf(i));
				startMarker.setType(FOverlay.Type_Marker_Triangle);
				startMarker.setOnMarkerClickListener(this);
				startMarker.setPostion(FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng));
				startMarker.setDrawable(R.drawable.start_point);
				mapView.setMarker(startMarker);
				list.get(i).distance = 0;
			}
			else
			{
				{
					if(i==list.size()-1){
						if(endMarker!=null){
							mapView.removeMarker(endMarker);
						}
						endMarker= new FMarker();
						endMarker.setOverlayId("end");
						endMarker.setTitle(String.valueOf(i));
						endMarker.setType(FOverlay.Type_Marker_Triangle);
						endMarker.setOnMarkerClickListener(this);
						endMarker.setPostion(FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng));
						endMarker.setDrawable(R.drawable.end_point);	
						mapView.setMarker(endMarker);
					}
					// Non-stop points after the first also add their incoming segment.
					index += (int)LocationUtils.distance(list.get(i-1).lat, list.get(i-1).lng, list.get(i).lat, list.get(i).lng);
					list.get(i).distance = index;
				}
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Unchecking play stops the thread through the checkbox listener before the map pauses.
	 */
	@Override
	protected void onPause() {
		checkBox_play.setChecked(false);
		
		if(playThread!=null) playThread.interrupt();
		
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		
		mapView.onResume();
		super.onResume();
	}
	
	/**
	 * Indexes outside the list are ignored. The popup is rebuilt from the point's fields on every
	 * move, and the map is recentered on the point, setting zoom only when isFirst is set.
	 */
	private void moveToPoint(int i){
		if(list.size()<=0) return;
		if(i<0 || i>=list.size()) return;
		
		FLatLon point = FMapView.getYWLatLon(list.get(i).lat, list.get(i).lng);
		if(marker==null)
		{
			marker = new FMarker();
			marker.setOverlayId("marker");
			marker.setTitle(String.valueOf(i));
			marker.setType(FOverlay.Type_Marker_Triangle);
			marker.setOnMarkerClickListener(this);
		}
		marker.setPostion(point);
		if(icon<2031 || icon >2033){
			marker.setAngle(list.get(i).course);
		}
		marker.setDrawable(CaseData.returnIconInt(icon,list.get(i).course, list.get(i).intStatus));
		
		
		Pop p = new Pop();
		p.setName(list.get(i).name);
		p.setMileage(list.get(i).distance);
		p.setStatus(list.get(i).intStatus);
		p.setCourse(list.get(i).course);
		p.setMode(list.get(i).isGPS);
		p.setSpeed(list.get(i).speed);
		p.setTime(list.get(i).time);
		p.setOther(list.get(i).otherInfo);
		p.setPower(list.get(i).power);
		p.setGps(list.get(i).gps);
		p.setBtype(list.get(i).btype);
		p.setBattery(list.get(i).battery);
		p.setGlonass(list.get(i).glonass);
		p.setVoltage(list.get(i).voltage);
		p.setStopTime(list.get(i).StopTime);
		p.setBd(list.get(i).bd);
		p.setSignal(list.get(i).signal);
		p.setSfcf(list.get(i).sfcf);
		p.setAcc(list.get(i).acc);
		marker.setPopText(p);
		
		FMapStatus mapstatus = new FMapStatus();
		mapstatus.setCenter(point);
		if(isFirst)mapstatus.setZoom(16.0f);
		mapView.setMapStatus(mapstatus);
		
		mapView.setMarker(marker);
		
		if(isFirst){
			mapView.showPop(marker);
		}		
		isFirst =false;
	}
	
	/**
	 * A click on the moving marker just reopens its popup. A click on any other marker sets
	 * isFirst and seeks to the index in its title, and the seek bar listener then moves there. If
	 * the bar is already at that index, no change event fires and isFirst stays set for the next
	 * move.
	 */
	@Override
	public void OnMarkerClick(FMarker marker) {
		
		if(marker.getOverlayId().equals("marker")){
			mapView.showPop(marker);
		}else{
			isFirst = true;
			seekBar_play.setProgress(Integer.parseInt(marker.getTitle()));
		}

	}
	

}
