// Stand-in for the AMap SDK's AMapLocationClient (not served here): startLocation() delivers, on
// the main looper, the fix a test gave with setTestLocation, or a failed fix (error code 12) when
// there is none. The privacy calls do nothing.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	private static boolean hasTestLocation;
	private static double testLatitude;
	private static double testLongitude;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option;

	private final Runnable deliver = new Runnable() {
		@Override
		public void run() {
			AMapLocation location = new AMapLocation("lbs");
			if (hasTestLocation) {
				location.setLatitude(testLatitude);
				location.setLongitude(testLongitude);
				location.setTime(System.currentTimeMillis());
			} else {
				location.setErrorCode(12);
			}
			if (listener != null) {
				listener.onLocationChanged(location);
			}
		}
	};

	public AMapLocationClient(Context context) throws Exception {
	}

	public static void setTestLocation(double latitude, double longitude) {
		hasTestLocation = true;
		testLatitude = latitude;
		testLongitude = longitude;
	}

	public static void clearTestLocation() {
		hasTestLocation = false;
	}

	public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
	}

	public static void updatePrivacyAgree(Context context, boolean isAgree) {
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void startLocation() {
		handler.post(deliver);
	}

	public void stopLocation() {
		handler.removeCallbacks(deliver);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
