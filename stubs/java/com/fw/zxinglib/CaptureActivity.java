// Stand-in for the maker's QR-scanner module (the camera is a device): in place of a camera frame
// it decodes the picture whose file path the system property "capture.image" names, and returns
// the text as the "result" extra with RESULT_OK, or RESULT_CANCELED when nothing decodes.
package com.fw.zxinglib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		String path = System.getProperty("capture.image");
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			int w = bitmap.getWidth(), h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			try {
				String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
						new RGBLuminanceSource(w, h, pixels)))).getText();
				setResult(RESULT_OK, new Intent().putExtra("result", text));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
