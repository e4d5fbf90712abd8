/*
 * Displays one position whose time, latitude, longitude and address arrive as Intent string extras
 * and are shown unchanged. The activity is its own click listener, and btn_left closes it.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.gps.otj.R;

public class LastedPostion extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_latest_position);
		findViewById(R.id.btn_left).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_time)).setText(getIntent().getStringExtra("time"));
		((TextView)findViewById(R.id.tv_lat)).setText(getIntent().getStringExtra("lat"));
		((TextView)findViewById(R.id.tv_lon)).setText(getIntent().getStringExtra("lon"));
		((TextView)findViewById(R.id.tv_address)).setText(getIntent().getStringExtra("address"));
	}

	@Override
	public void onClick(View v) {
		// Only btn_left is registered with this listener, so the default branch does nothing.
		switch (v.getId()) {
		case R.id.btn_left:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
