/*
 * Full-screen viewer that loads the image at the intent's "url" extra into one ImageView through
 * Universal Image Loader with AnimateFirstDisplayListener. Tapping the image or the back button
 * closes it.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.fw.gps.otj.R;
import com.fw.gps.util.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageShow extends Activity {

	private ImageView imgview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_show);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		imgview = (ImageView) findViewById(R.id.iv);

		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"), imgview,
				new AnimateFirstDisplayListener());

		// Tapping the image itself closes the viewer, the same as the back button.
		imgview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

}
