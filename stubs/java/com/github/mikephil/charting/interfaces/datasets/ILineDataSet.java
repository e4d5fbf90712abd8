// Stand-in for MPAndroidChart's ILineDataSet (not served here).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
	String getLabel();

	int getEntryCount();
}
