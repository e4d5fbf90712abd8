// Stand-in for MPAndroidChart's MarkerView (not served here): a RelativeLayout holding the given
// layout; refreshContent lays it out at its measured size.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout implements IMarker {
	private Chart chart;

	public MarkerView(Context context, int layoutResource) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResource, this);
	}

	public void setChartView(Chart chart) {
		this.chart = chart;
	}

	public Chart getChartView() {
		return chart;
	}

	@Override
	public MPPointF getOffset() {
		return new MPPointF(0, 0);
	}

	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}
}
