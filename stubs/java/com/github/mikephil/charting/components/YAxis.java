// Stand-in for MPAndroidChart's YAxis (not served here).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
	private final AxisDependency axisDependency;

	public YAxis(AxisDependency axisDependency) {
		this.axisDependency = axisDependency;
	}

	public AxisDependency getAxisDependency() {
		return axisDependency;
	}

	public void setDrawZeroLine(boolean enabled) {
	}

	public enum AxisDependency {
		LEFT, RIGHT
	}
}
