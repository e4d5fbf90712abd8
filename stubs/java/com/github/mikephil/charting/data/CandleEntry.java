// Stand-in for MPAndroidChart's CandleEntry (not served here): only its type is used.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {
	public CandleEntry(float x, float y) {
		super(x, y);
	}
}
