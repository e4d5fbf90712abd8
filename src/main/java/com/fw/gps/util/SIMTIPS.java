/*
 * Shows a brief, full-width warning banner about the SIM. The constructor picks the banner text
 * from the stored SIM warning code and builds a popup that ignores touches. show() posts two
 * delayed tasks to the shared handler: message 1 shows the popup at the top of the activity's
 * decor view after 1 s, and message 0 dismisses it after 6 s. A dismiss also sets popupWindow to
 * null, so each instance can be shown only once.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fw.gps.otj.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SIMTIPS {
	PopupWindow popupWindow;
	private Handler simExpriedViewhandler = new Handler()
	   {
		   public void handleMessage(Message msg)
		   {
			   try
			   {
				   super.handleMessage(msg);
				   // The null check makes late or repeated messages harmless: after the 6 s
				   // dismiss, a second show() call finds popupWindow null and does nothing.
				   if(popupWindow !=null)
				   {
					   if(msg.what == 1)
					   {
						   // Any what other than 1 falls into the dismiss branch.
						   popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP|Gravity.CENTER, 0, 0);
					   }
					   else
					   {
						   popupWindow.dismiss();
						   popupWindow = null;
					   }
				   }
			   }
			   catch(Exception e)
			   {
				   // Any failure while showing or dismissing is printed and swallowed, so the
				   // timed tasks never crash the app.
				   e.printStackTrace();
			   }
		   };
	   };
	   private Activity activity;
	public SIMTIPS(Activity activity)
	{
		this.activity = activity;
		View layout = LayoutInflater.from(activity).inflate(R.layout.layout_simtips, null);
		TextView tv = (TextView) layout.findViewById(R.id.tv);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		int warningCode = AppData.GetInstance(activity).getSIMWarningCode();
		// Codes 2 and 3 replace "$date$" in their string with the expire time as yyyy-MM-dd. Any
		// code other than 1 to 4 keeps the layout's default text.
		switch (warningCode) {
		
		case 1:
			tv.setText(R.string.sim_warning_desc_1);
			break;
		
			
		case 2:
			// The stored expire time is passed to Date, which reads it as epoch milliseconds.
			Date date = new Date(AppData.GetInstance(activity).getSimExpireTime());
			tv.setText(activity.getResources().getString(R.string.sim_warning_desc_2).replace("$date$", sdf.format(date)));
			break;

		case 3:
			Date date1 = new Date(AppData.GetInstance(activity).getSimExpireTime());
			tv.setText(activity.getResources().getString(R.string.sim_warning_desc_3).replace("$date$", sdf.format(date1)));
			break;

		case 4:
			tv.setText(R.string.sim_warning_desc_4);
			break;

		default:
			break;
		}
		
		layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		
		popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(false);
		// With touch disabled, taps go through the banner to the activity underneath.
		popupWindow.setTouchable(false);
		// 设置PopupWindow弹出窗体的背景
		popupWindow.setBackgroundDrawable(null);

		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	public void show()
	{
		// Both delays are counted from the same show() call, so the banner stays up for about 5 s.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				simExpriedViewhandler.sendEmptyMessage(1);
			}
		}, 1000);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				simExpriedViewhandler.sendEmptyMessage(0);
			}
		}, 1000*6);
	}
}
