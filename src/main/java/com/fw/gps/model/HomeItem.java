package com.fw.gps.model;

import android.view.View;

/**
 * One cell of the More grid; title 0 marks an empty cell.
 */
public class HomeItem {
	public int icon;
	public int title;
	public View.OnClickListener listener;
}
