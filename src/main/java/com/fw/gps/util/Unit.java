package com.fw.gps.util;

import android.content.Context;

import com.fw.gps.otj.R;

import java.util.Locale;

/**
 * Speeds and distances in the unit chosen at login (AppData.getUnit: 0 km, 1 mile, other
 * nautical mile). Input is in km or km/h.
 */
public class Unit {

	/** The number only, with a '.' separator. */
	public static String getDistanceStr1(Context context, double km, int decimals) {
		int unit = AppData.GetInstance(context).getUnit();
		double value = unit == 0 ? km : unit == 1 ? km * 0.621371 : km * 0.539957;
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	public static String getDistanceStr(Context context, double km, int decimals) {
		int unit = AppData.GetInstance(context).getUnit();
		return getDistanceStr1(context, km, decimals) + context.getString(unit == 0 ? R.string.unit_km_desc
				: unit == 1 ? R.string.unit_mi_desc : R.string.unit_nmi_desc);
	}

	public static String getSpeedStr(Context context, double kmh, int decimals) {
		int unit = AppData.GetInstance(context).getUnit();
		return getDistanceStr1(context, kmh, decimals) + context.getString(unit == 0 ? R.string.unit_km_sp
				: unit == 1 ? R.string.unit_mi_sp : R.string.unit_nmi_sp);
	}
}
