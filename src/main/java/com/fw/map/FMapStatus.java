/*
 * Holds a map's viewport state: the zoom level, the center point, and the northeast and southwest
 * corners.
 */
package com.fw.map;

public class FMapStatus 
{
	/**东北角坐标点。*/
	private FLatLon northeast;
	/**西南角坐标点。*/
	private FLatLon southwest;
	/**地图中心坐标点。*/
	private FLatLon center = null;
	/**地图的缩放级别。*/
	private float zoom = -1;
	
	public FLatLon getNortheast() 
	{
		return northeast;
	}
	/**
	 * Corner setters are protected, so only this package or subclasses can set them, while center
	 * and zoom have public setters.
	 */
	protected void setNortheast(FLatLon northeast) 
	{
		this.northeast = northeast;
	}
	public FLatLon getSouthwest() 
	{
		return southwest;
	}
	protected void setSouthwest(FLatLon southwest) 
	{
		this.southwest = southwest;
	}
	public FLatLon getCenter() 
	{
		return center;
	}
	public void setCenter(FLatLon center) 
	{
		this.center = center;
	}
	public float getZoom() 
	{
		return zoom;
	}
	public void setZoom(float zoom) 
	{
		this.zoom = zoom;
	}
	@Override
	public String toString()
	{
		// Missing points print as "null"; zoom prints -1 until it is set.
		return "Zoom=" + zoom + ",Center=(" + (center == null ? "null" : center.toString()) + "),NorthEast=(" 
                + (northeast == null ? "null" : northeast.toString()) + 
                "),SouthWest=(" + (southwest == null ? "null" :southwest.toString()) + ")";
	}
}
