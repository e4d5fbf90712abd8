/*
 * Runs as a foreground service that polls the server for new warnings and shows each one as a
 * notification. onCreate registers a receiver for a package-specific broadcast action and wraps
 * that action in a PendingIntent; onStart and onStartCommand schedule it on a repeating 20-second
 * alarm. Each broadcast goes to mhandler, which sends a GetNewWarn request carrying alarmId as
 * LastID. onWebServiceReceive answers both that request and the relogin request, storing the
 * newest warning id back into alarmId. onDestroy cancels the alarm and unregisters the receiver.
 */
package com.fw.gps.otj.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fw.gps.otj.activity.Application;
import com.fw.gps.otj.activity.DeviceMessage;
import com.fw.gps.otj.activity.Main;
import com.fw.gps.otj.activity.More;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Noti;
import com.fw.gps.util.WebService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements WebService.WebServiceListener {

	/**
	 * _GetNewWarn has no initializer, so it is 0, and only _Login is 100; onWebServiceReceive
	 * tells the two kinds of reply apart by these task ids.
	 */
	private static int _GetNewWarn, _Login = 100;	
	private Thread getThread = null;	
	private Notification.Builder builder = null;
	/**
	 * Id of the last warning reported by the server; it starts at 0 and is sent as LastID on every
	 * poll.
	 */
	private int alarmId;
	private NotificationManager notificationManager;
	AlarmManager alarm;
	PendingIntent pendingIntent;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
		alarm = (AlarmManager)getSystemService(ALARM_SERVICE);						
		String action = getPackageName() + ".MService";						
		Intent intent = new Intent();
		intent.setAction(action);		
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras;
		// API 23 and later also get FLAG_IMMUTABLE.
		int flags = (Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE: PendingIntent.FLAG_UPDATE_CURRENT;
		pendingIntent = PendingIntent.getBroadcast(this, 0, intent, flags);							
		IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		// The alarm's broadcasts reach the service through this receiver, so it must stay
		// registered until onDestroy unregisters it.
		registerReceiver(serverBroadcastReceive, filter);
					
		Intent alertIntent = new Intent(); 
		if(AppData.GetInstance(this).getLoginType() == 0)
			alertIntent.setClass(this, Main.class);
		else 
			alertIntent.setClass(this, More.class);
		
		alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);		
	}
	
	@Override
	public void onStart(Intent intents, int startId)
	{
		super.onStart(intents, startId);
		
		if(getThread != null)
		{	
			try
			{
				getThread.start(); 
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		// Poll for new warnings every 20 seconds
		if(alarm != null) {
			// The first broadcast fires at once and then every 20,000 ms; setting it again with
			// the same PendingIntent replaces the earlier alarm rather than adding a second one.
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20 * 1000, pendingIntent);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		
		Intent alertIntent = new Intent(); 
		if(AppData.GetInstance(this).getLoginType() == 0)
			alertIntent.setClass(this, Main.class);
		else 
			alertIntent.setClass(this, More.class);
		PendingIntent activity;
		if (Build.VERSION.SDK_INT  >= 23) {
			activity = PendingIntent.getActivity(this, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}else {
			activity =  PendingIntent.getActivity(this, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {	
			// From Android O on, a notification needs a channel, so the one named by
			// Noti.channel_Id is used.
			notification = new Notification.Builder(this).setChannelId(Noti.channel_Id).setAutoCancel(true).setContentIntent(activity).setWhen(System.currentTimeMillis()).build();
		}else {
			notification = new Notification.Builder(this).setAutoCancel(true).setContentIntent(activity).setWhen(System.currentTimeMillis()).build();
		}
		int notificationid = 1;
		notification.defaults = Notification.DEFAULT_VIBRATE;
		// Id 1 keeps the service in the foreground behind a notification with no title or text
		// that opens Main or More.
		startForeground(notificationid, notification);
		if(getThread != null)
		{	
			try
			{
				getThread.start(); 
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if(alarm != null) {
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 20 * 1000, pendingIntent);
		}
				
		// The default onStartCommand also calls onStart, so the alarm is scheduled a second time,
		// which replaces the first.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private BroadcastReceiver serverBroadcastReceive = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.i("Service.Alert", "BroadcastReceiver");
			// The poll is handed to mhandler rather than run inside onReceive.
			mhandler.sendEmptyMessage(0);			
		}
	};
	@Override
	public void onDestroy()
	{
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		if(getThread != null)
			getThread.interrupt();
		
		if(alarm != null)
			alarm.cancel(pendingIntent);
		// Must match the registerReceiver call in onCreate.
		unregisterReceiver(serverBroadcastReceive);
		super.onDestroy();
	}

	
	public void onWebServiceReceive(String method, int taskId, String result)
	{
		try
		{
			JSONObject obj = new JSONObject(result);
			if(taskId == _GetNewWarn)
			{
				if(obj.getInt("state") == 0)
				{
					// The id is kept so the next poll sends it as LastID.
					alarmId = obj.getInt("id");
					
		
					// The channel id is built from the settings; with sound and vibration both on
					// it is "Notification_Sound_Vibration".
					String _ID = "Notification";				
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if(AppData.GetInstance(this).getAlertSound()){
							_ID += "_Sound";
						}
						if(AppData.GetInstance(this).getAlertVibration()) {
							_ID += "_Vibration";
						}

						if(builder != null) {
							builder.setChannelId(_ID);
						}
					}
		
		
					Intent alertIntent = new Intent(); 

					// For login types other than 0 the name stays empty, so the text is warnTxt
					// alone.
					String name = "";
					if (AppData.GetInstance(this).getLoginType() == 0) {
						alertIntent.setClass(this, DeviceMessage.class);
					alertIntent.putExtra("deviceId", obj.getInt("deviceID"));

					// Prefix the warning with the name of the matching device
					for (int i = 0; i < Application.GetDeviceListArray().length(); i++)
					{
						try
						{
							JSONObject device = Application.GetDeviceListArray().getJSONObject(i);

							if(obj.getInt("deviceID") == device.getInt("id"))
							{
								name = device.getString("name");
								break;
							}
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}

					}

					} else {
						alertIntent.setClass(this, DeviceMessage.class);
					}

					alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent activity;
					if (Build.VERSION.SDK_INT >= 23) {
						// Each warning gets its own request code, so warnings do not overwrite
						// each other's PendingIntent extras; warning 42 gives 100042.
						activity = PendingIntent.getActivity(this, alarmId + 100000 , alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					} else {
						activity = PendingIntent.getActivity(this, alarmId + 100000 , alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
		
					// The notification id also comes from the warning id (42 gives 10042), so
					// separate warnings appear as separate notifications.
					Noti.send(this,
							alarmId + 10000,
							activity,
							name + obj.getString("warnTxt"),
							obj.getString("warnTime"));
					
				}
				else if(obj.getInt("state") == 3001) {
					// State 3001 leads to a relogin only when a key2018 value is stored; either
					// way, processing of this reply stops here.
					if(!TextUtils.isEmpty(AppData.GetInstance(this).getkey2018())){
						relogin();
					}
					return;
				} else {
					try{
						
						// For any other state, alarmId follows the reply's id when one is present.
						if(obj.has("id")) {
							alarmId = obj.getInt("id");
						}
					} catch(JSONException e1)
					{
					}
				}		
			}		
			else if (taskId == _Login) {				
				if(obj.getInt("state") == 0)
				{
					if(AppData.GetInstance(this).getLoginType() == 0)
					{
						try
						{
							JSONObject userInfo = new JSONObject(obj.getString("userInfo"));			
							if(userInfo.has("key2018")){
								AppData.GetInstance(this).setkey2018(userInfo.getString("key2018"));
							} else {
								AppData.GetInstance(this).setkey2018("");
							}			
							return;
						} catch	(JSONException e) {
							e.printStackTrace();
						}
					} else {
						try
						{
							JSONObject deviceInfo =  new JSONObject(obj.getString("deviceInfo"));
							if(deviceInfo.has("key2018")){
								AppData.GetInstance(this).setkey2018(deviceInfo.getString("key2018"));
							} else {
								AppData.GetInstance(this).setkey2018("");
							}
							return;
						} catch	(JSONException e) {
							e.printStackTrace();
						}	
					}
				}
				else {
					// Any non-zero login state ends the whole app process.
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}					
			}
		
			
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}		
	
	private void relogin(){
		
		Calendar mCal = Calendar.getInstance();
		// Total offset in minutes; for UTC-3:30, min is -210, hour is -3 because integer division
		// truncates, and the GMT string below becomes "-3:30".
		int min = (mCal.get(Calendar.ZONE_OFFSET) + mCal.get(Calendar.DST_OFFSET)) / (60*1000);
		int hour = min / 60;
		
		WebService login = new WebService(this, _Login, false, "LoginByAndroid");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Name", AppData.GetInstance(this).getLoginName());
		parameters.put("Pass", AppData.GetInstance(this).getUserPass());
		parameters.put("LoginType", AppData.GetInstance(this).getLoginType());		
		parameters.put("GMT", hour + ":" + String.format("%02d",Math.abs(min -  hour * 60))); 
		parameters.put("LoginAPP", Application.App);
		parameters.put("AppID", AppData.GetInstance(this).getPushId());
		parameters.put("ChannelType", AppData.GetInstance(this).getPushType());
		login.addWebServiceListener(this);
		// The reply comes back through onWebServiceReceive with taskId _Login.
		login.SyncGet(parameters);
	}
	
	private Handler mhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
		
				// When the alarm-alert setting is off, the poll is skipped but the alarm keeps
				// firing.
				if(!AppData.GetInstance(Alert.this).getAlarmAlert())
					return;
				
					
				WebService getNewWarn = new WebService(Alert.this, _GetNewWarn, false, "GetNewWarn");
				HashMap<String, Object> parameters = new HashMap<String, Object>();
	        	// Login type 0 polls by user id; any other type polls by the selected device.
	        	if(AppData.GetInstance(Alert.this).getLoginType() == 0 )
	                parameters.put("ID", AppData.GetInstance(Alert.this).getUserId());
	        	else
	        		parameters.put("ID", AppData.GetInstance(Alert.this).getSelectedDevice());
	        	parameters.put("TypeID", AppData.GetInstance(Alert.this).getLoginType());
	            parameters.put("LastID", alarmId);
	            parameters.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
	            parameters.put("Language",Locale.getDefault().toString());
				getNewWarn.addWebServiceListener(Alert.this);
				getNewWarn.SyncGet(parameters);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
	};
	
	
	
}
