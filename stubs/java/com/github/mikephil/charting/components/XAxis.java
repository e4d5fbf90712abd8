// Stand-in for MPAndroidChart's XAxis (not served here).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
	private XAxisPosition position = XAxisPosition.TOP;

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	public XAxisPosition getPosition() {
		return position;
	}

	public void setLabelRotationAngle(float angle) {
	}

	public enum XAxisPosition {
		TOP, BOTTOM, BOTH_SIDED
	}
}
