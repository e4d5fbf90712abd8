/*
 * Shortens text for display: (3, "abcdef") gives "abc...". Null, empty or short text comes back
 * unchanged.
 */
package com.fw.gps.util;

import android.text.TextUtils;

public class TextUtil {

	public static String MaxTextLengthChange(int size, String str) {
		
		String strNew = str;
		
		if (TextUtils.isEmpty(str))
		{
			return strNew;
		}
		
		if (str.length() > size)
		{
			strNew = str.substring(0, size);
			strNew = strNew + "...";
		}
		
		return strNew;
	}

}
