/*
 * Converts distances between kilometres and miles with the factor 0.6213712 miles per kilometre,
 * returning strings as two decimals, rounded whole numbers, or full double text.
 */
package com.fw.gps.util;

import java.text.DecimalFormat;

public class AllTool {
    public static String kmToMile(double kmValue) {
        double v = kmValue * 0.6213712;
        DecimalFormat df = new DecimalFormat("#0.00");
        String s = df.format(v);
        return s;
    }

    public static String mileToKm(double mileValue) {
        double v = mileValue / 0.6213712;
        return String.valueOf(v);
    }
    public static String kmToMileMath(double kmValue) {//千米转英里，取整
        double v = kmValue * 0.6213712;
        DecimalFormat df = new DecimalFormat("#0.00");
        // Rounding happens before formatting, so 10 km gives 6.213712, rounds to 6 and prints
        // "6.00".
        String s = df.format(Math.round(v));
        return s;
    }
    public static String mileToKmMath(double mileValue) {
        double v = mileValue / 0.6213712;
        return String.valueOf(Math.round(v));
    }
}
