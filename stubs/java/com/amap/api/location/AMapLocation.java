// Stand-in for the AMap SDK's AMapLocation (not served here): a Location with an error code
// (0 is a good fix).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private int errorCode;

	public AMapLocation(String provider) {
		super(provider);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
