/*
 * Shows a name, email and phone passed as intent extras and closes on the left button. Profile
 * opens it for both the provider row and the contact row.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.gps.otj.R;

public class Provider extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_provider);
		findViewById(R.id.btn_left).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_name)).setText(getIntent()
				.getStringExtra("name"));
		((TextView) findViewById(R.id.tv_email)).setText(getIntent()
				.getStringExtra("email"));
		((TextView) findViewById(R.id.tv_phone)).setText(getIntent()
				.getStringExtra("phone"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
