// Stand-in for MPAndroidChart's AxisBase (not served here): keeps the label count and formatter;
// the drawing options do nothing, as nothing is drawn.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
	private int labelCount = 6;
	private ValueFormatter valueFormatter;

	public void setDrawGridLines(boolean enabled) {
	}

	public void setGranularity(float granularity) {
	}

	public void setGranularityEnabled(boolean enabled) {
	}

	public void setLabelCount(int count) {
		labelCount = count;
	}

	public int getLabelCount() {
		return labelCount;
	}

	// No scale is computed here.
	public float getAxisMinimum() {
		return 0;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		valueFormatter = formatter;
	}

	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}
}
