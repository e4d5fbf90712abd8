package com.fw.gps.otj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Base of the app's screens. It sets no content, so subclasses can still request window
 * features, and keeps the screen in Application's list for finishAll.
 */
public class BActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		Application.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/** True when v is an EditText and the touch falls outside it. */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v instanceof EditText) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			return event.getX() <= l[0] || event.getX() >= l[0] + v.getWidth()
					|| event.getY() <= l[1] || event.getY() >= l[1] + v.getHeight();
		}
		return false;
	}
}
