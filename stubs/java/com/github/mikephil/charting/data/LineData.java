// Stand-in for MPAndroidChart's LineData (not served here): keeps its data sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
	private final List<ILineDataSet> dataSets;

	public LineData(List<ILineDataSet> dataSets) {
		this.dataSets = dataSets;
	}

	public int getDataSetCount() {
		return dataSets.size();
	}

	public ILineDataSet getDataSetByIndex(int index) {
		return dataSets.get(index);
	}

	public void notifyDataChanged() {
	}
}
