/*
 * Hosts the signed-in main screen as a TabActivity with four tabs: Monitoring, DeviceList, Message
 * and Profile. It registers with Application in onCreate and unregisters in onDestroy. On every
 * resume it listens for the package's ".device" broadcast, which switches back to the first tab.
 * Each resume also re-sends the stored login through checkPassword. A rejected login sends the
 * user to Login, and an accepted one refreshes the stored key2018. Back opens a confirm dialog
 * whose confirm button ends the process.
 */
package com.fw.gps.otj.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.otj.R;
import com.fw.gps.otj.service.Alert;
import com.fw.gps.util.AD;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends TabActivity {
	private TabHost tabhost;
	/**
	 * Request code passed to requestPermissions in mayRequestPermissions.
	 */
	private int REQUEST_PERMISSION = 1;

	/**
	 * Switches to tab index 0, the Monitoring tab, because tabs are indexed in the order they are
	 * added in onCreate. It only receives while registered, from onResume to onPause.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(getPackageName() + ".device"))
			{
				tabhost.setCurrentTab(0);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Paired with removeActivity in onDestroy, so Application tracks this activity only while
		// it exists.
		Application.getInstance().addActivity(this);

		tabhost = getTabHost();
		View tabItem;
		TextView text;
		ImageView image;
		Intent intent;

		// Each tab inflates its own indicator view, because one view cannot sit in two parents.
		// The four blocks differ only in label, icon, tag and target activity.
		tabItem = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
		text = (TextView) tabItem.findViewById(R.id.tab_item_view_textview);
		image = (ImageView) tabItem.findViewById(R.id.tab_item_view_imageview);
		text.setText(R.string.Home);
		image.setImageResource(R.drawable.main_tab_home);
		intent = new Intent().setClass(this, Monitoring.class);
		tabhost.addTab(tabhost.newTabSpec("tab_home").setIndicator(tabItem).setContent(intent));

		tabItem = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
		text = (TextView) tabItem.findViewById(R.id.tab_item_view_textview);
		image = (ImageView) tabItem.findViewById(R.id.tab_item_view_imageview);
		text.setText(R.string.DeviceList);
		image.setImageResource(R.drawable.main_tab_list);
		intent = new Intent().setClass(this, DeviceList.class);
		tabhost.addTab(tabhost.newTabSpec("tab_list").setIndicator(tabItem).setContent(intent));

		tabItem = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
		text = (TextView) tabItem.findViewById(R.id.tab_item_view_textview);
		image = (ImageView) tabItem.findViewById(R.id.tab_item_view_imageview);
		text.setText(R.string.Message);
		image.setImageResource(R.drawable.main_tab_message);
		intent = new Intent().setClass(this, Message.class);
		tabhost.addTab(tabhost.newTabSpec("tab_message").setIndicator(tabItem).setContent(intent));

		tabItem = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
		text = (TextView) tabItem.findViewById(R.id.tab_item_view_textview);
		image = (ImageView) tabItem.findViewById(R.id.tab_item_view_imageview);
		text.setText(R.string.Profile);
		image.setImageResource(R.drawable.main_tab_profile);
		intent = new Intent();
		intent.setClass(this, Profile.class);
		tabhost.addTab(tabhost.newTabSpec("tab_monitoring").setIndicator(tabItem).setContent(intent));

		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String arg0)
			{

			}

		});

		// Marks the session as logged in. checkPassword clears this flag when the server later
		// rejects the stored credentials.
		AppData.GetInstance(this).setLogin(true);

		mayRequestPermissions();
		new AD(this).init(AppData.GetInstance(this).getLoginName());
	}

	/**
	 * Below API 23 permissions are granted at install time, so it returns early. Otherwise it asks
	 * for all five permissions in one request if any one of them is missing, and returns without
	 * prompting when all are held.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void mayRequestPermissions()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return;
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
				checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED)
			return;

		requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.VIBRATE }, REQUEST_PERMISSION);
	}

	/**
	 * Re-sends the stored name, password, login type, push id and push channel to
	 * "LoginByAndroid". The result decides whether this session stays open.
	 */
	private void checkPassword()
	{
		// ZONE_OFFSET and DST_OFFSET are in milliseconds and are summed to whole minutes. For
		// UTC+5:30 that is 19800000 ms, which gives 330 minutes, hour 5, minute 30 and "5:30". For
		// UTC-3:30 it gives -210, hour -3 and "-3:30", because integer division keeps the sign and
		// abs drops it from the minutes.
		int zoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
		int dstOffset = Calendar.getInstance().get(Calendar.DST_OFFSET);
		int offset = (zoneOffset + dstOffset) / 60 / 1000;
		int Hour = offset / 60;
		int _Min = Math.abs(offset % 60);

		WebService webService = new WebService(this, 0, false, "LoginByAndroid");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Name", AppData.GetInstance(this).getLoginName());
		map.put("Pass", AppData.GetInstance(this).getUserPass());
		map.put("LoginType", AppData.GetInstance(this).getLoginType());
		// Locale.ENGLISH keeps the padded minute in ASCII digits whatever the device locale is.
		map.put("GMT", Hour + ":" + String.format(Locale.ENGLISH, "%02d", _Min));
		map.put("LoginAPP", Application.App);

		map.put("AppID", AppData.GetInstance(this).getPushId());
		map.put("ChannelType", AppData.GetInstance(this).getPushType());

		webService.addWebServiceListener(new WebService.WebServiceListener() {
			@Override
			public void onWebServiceReceive(String methodName, int id, String result)
			{
				try {
					JSONObject jsonObject = new JSONObject(result);
					int state = jsonObject.getInt("state") ;

					// A nonzero state means the stored login was refused. It shows a toast,
					// empties the cached user list and map, clears key2018 and the login flag, and
					// then opens Login.
					if (state != 0)
					{
						Toast.makeText(Main.this, R.string.pwd_change_note, Toast.LENGTH_LONG).show();
						Application.UserList = new ArrayList<>();
						Application.UserMap = new HashMap<>();
						AppData.GetInstance(Main.this).setkey2018("");
						AppData.GetInstance(Main.this).setLogin(false);
						// The Alert service is stopped only when no push id is stored.
						if(AppData.GetInstance(Main.this).getPushId().length() == 0)
						{
							Intent intent = new Intent();
							intent.setClass(Main.this, Alert.class);
							stopService(intent);
						}
						Intent intent = new Intent();
						intent.setClass(Main.this, Login.class);
						// NEW_TASK with CLEAR_TASK removes the existing task's activities, so Back
						// from Login cannot return to these tabs.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();

					}
					else
					{
						try {
							JSONObject userObject;
							// Login type 0 reads the "userInfo" object. Any other type reads
							// "deviceInfo".
							if (AppData.GetInstance(Main.this).getLoginType() == 0)
								userObject = new JSONObject(jsonObject.getString("userInfo"));
							else
								userObject = new JSONObject(jsonObject.getString("deviceInfo"));

							// An absent key2018 resets the stored value to empty, so a stale key
							// from an earlier login does not persist.
							if (userObject.has("key2018"))
								AppData.GetInstance(Main.this).setkey2018(userObject.getString("key2018"));
							else {
								AppData.GetInstance(Main.this).setkey2018("");
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		webService.SyncGet(map);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 1) {
			int grantResult = grantResults[0];
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first Back press, with repeat count 0, opens the exit dialog. Back is always
		// consumed; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			dialog();

		// Returning true for every Back event, repeats included, stops the default Back handling
		// from finishing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume. Registering and unregistering each time keeps
		// exactly one registration while the activity is in the foreground.
		unregisterReceiver(deviceReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(getPackageName() + ".device");
		registerReceiver(deviceReceiver, filter);

		// Runs on every resume, including the first one after onCreate, so returning to the app
		// re-checks the credentials.
		checkPassword();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Application.getInstance().removeActivity(this);
	}

	/**
	 * Confirm kills this app's own process with killProcess instead of finishing activities.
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
				Process.killProcess(Process.myPid());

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
