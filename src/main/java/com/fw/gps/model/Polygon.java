/*
 * A single latitude and longitude vertex of a polygon.
 */
package com.fw.gps.model;

public class Polygon {
    public double lat;
    public double lng;
}
