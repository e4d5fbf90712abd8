// Stand-in for the AMap SDK's AMapLocationClientOption (not served here): keeps the mode.
package com.amap.api.location;

public class AMapLocationClientOption {
	private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		locationMode = mode;
		return this;
	}

	public AMapLocationMode getLocationMode() {
		return locationMode;
	}

	public enum AMapLocationMode {
		Battery_Saving, Device_Sensors, Hight_Accuracy
	}
}
