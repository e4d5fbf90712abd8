/*
 * Holds a marker's icon resource, position, title, pop, rotation angle and click listener as plain
 * state, which FMapView stores by overlay id and hands to the child map.
 */
package com.fw.map;

public class FMarker extends FOverlay{
	private int drawable;
	private FLatLon postion;
	private String title;
	private Pop pop;
	private String address;
    /**
     * Starts at -1 until setAngle is called.
     */
    private float angle = -1;
    private int nowDrawable;

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * Protected, so only classes in com.fw.map and subclasses can read or set it.
     */
    protected int getNowDrawable() {
        return nowDrawable;
    }

    protected void setNowDrawable(int nowDrawable) {
        this.nowDrawable = nowDrawable;
    }

    //Marker的点击回调
	public OnMarkerClickListener onMarkerClickListener;
	public interface OnMarkerClickListener {
		public void OnMarkerClick(FMarker fMarker);
	}

	/**
	 * 
	 * 设置点击回调
	 * @param onMarkerClickListener
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
		this.onMarkerClickListener = onMarkerClickListener;
	}
	/*
	 * ***********************************getter and setter********************************************
	 */
	public int getDrawable() {
		return drawable;
	}
	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}
	public FLatLon getPostion() {
		return postion;
	}
	public void setPostion(FLatLon postion) {
		this.postion = postion;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Pop getPop() {
		return pop;
	}
	/**
	 * Despite the name, it replaces the whole Pop object that setAddress writes into.
	 */
	public void setPopText(Pop pop) {
		this.pop = pop;
	}
	public String getAddress() {
		return address;
	}
	/**
	 * Also forwards the address to the pop, so setPopText must have been called first.
	 */
	public void setAddress(String address) {
		this.address=address;
		pop.setAddress(address);
	}

}
