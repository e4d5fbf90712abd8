// Stand-in for the AMap SDK's UiSettings (not served here): keeps the flags it is given.
package com.amap.api.maps;

public class UiSettings {
	private boolean myLocationButton;
	private boolean zoomControls = true;
	private boolean scaleControls;
	private boolean compass;
	private int logoBottomMargin;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButton;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControls;
	}

	public void setScaleControlsEnabled(boolean enabled) {
		scaleControls = enabled;
	}

	public boolean isScaleControlsEnabled() {
		return scaleControls;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public boolean isCompassEnabled() {
		return compass;
	}

	public void setLogoBottomMargin(int margin) {
		logoBottomMargin = margin;
	}

	public int getLogoBottomMargin() {
		return logoBottomMargin;
	}
}
