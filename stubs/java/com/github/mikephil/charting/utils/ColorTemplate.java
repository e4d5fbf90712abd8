// Stand-in for MPAndroidChart's ColorTemplate (not served here).
package com.github.mikephil.charting.utils;

public final class ColorTemplate {
	public static int getHoloBlue() {
		return 0xFF33B5E5;
	}
}
