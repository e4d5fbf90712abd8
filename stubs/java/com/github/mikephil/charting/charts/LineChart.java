// Stand-in for MPAndroidChart's LineChart (not served here): keeps its data and axes; the
// drawing options do nothing, as nothing is drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends Chart {
	private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
	private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
	private LineData data;
	private boolean dragEnabled = true;

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public LineData getData() {
		return data;
	}

	public void setData(LineData data) {
		this.data = data;
	}

	@Override
	public void notifyDataSetChanged() {
	}

	public void setDrawGridBackground(boolean enabled) {
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	public void setScaleEnabled(boolean enabled) {
	}

	public void setPinchZoom(boolean enabled) {
	}
}
