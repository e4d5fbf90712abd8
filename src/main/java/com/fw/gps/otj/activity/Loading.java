/*
 * Splash screen. onCreate clears the push id and type in AppData, initializes Noti, and posts
 * timeOutTask on mHandler with a 1000 ms delay. The task sends MSG_INIT_OK to the same handler,
 * whose handleMessage sets islanya and starts the next screen. onDestroy removes both the pending
 * runnable and the message, so leaving early stops the next screen from starting.
 */
package com.fw.gps.otj.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Noti;

public class Loading extends BActivity {

	protected static final int MSG_INIT_OK = 0;
	
	public Handler mHandler = new Handler() {

		// msg.what is not checked; any message routes on. Login requires both isLogin() and
		// getPrivacy() to be true. Login type 0 then goes to Main and other types go to
		// DeviceTracking; otherwise the Login screen opens.
		public void handleMessage(Message msg) {

			Intent intent = new Intent();
			AppData.GetInstance(Loading.this).setislanya(1);//设置为兰雅
			if(AppData.GetInstance(Loading.this).isLogin() && AppData.GetInstance(Loading.this).getPrivacy()){//是否登录
				if(AppData.GetInstance(Loading.this).getLoginType() == 0){
					intent.setClass(Loading.this, Main.class);
				}else{
					intent.setClass(Loading.this, DeviceTracking.class);
				}
			}else{
				intent.setClass(Loading.this, Login.class);
			}
			startActivity(intent);
			// Finishing here removes the splash screen from the back stack, so Back from the next
			// screen does not return to it.
			finish();

		}
	};

	Runnable timeOutTask = new Runnable() {

		public void run() {

			Message msg = Message.obtain();
			msg.what = MSG_INIT_OK;
			mHandler.sendMessage(msg);

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.activity_loading);
		AppData.GetInstance(this).setPushId("");	
		AppData.GetInstance(this).setPushType("");	
		Noti.init(this);
		// The runnable is posted rather than sending the message directly, so the one-second delay
		// comes from postDelayed.
		mHandler.postDelayed(timeOutTask, 1000);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		// Both the runnable and its message are cleared, because the task may already have run and
		// queued MSG_INIT_OK.
		mHandler.removeCallbacks(timeOutTask);
		mHandler.removeMessages(MSG_INIT_OK);
		super.onDestroy();
	}
}
