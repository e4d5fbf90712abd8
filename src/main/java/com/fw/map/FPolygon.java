package com.fw.map;

import java.util.List;

/**
 * A line through points (color, witdh), or a filled shape (color1 stroke, color2 fill) when
 * color3 is not 0. enableTexture draws the line with the arrow texture.
 */
public class FPolygon extends FOverlay {
	private int color;
	private int witdh;
	private int color1;
	private int color2;
	private int color3;
	private boolean enableTexture;
	private List<FLatLon> points;

	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public int getWitdh() {
		return witdh;
	}
	public void setWitdh(int witdh) {
		this.witdh = witdh;
	}
	public int getColor1() {
		return color1;
	}
	public int getColor2() {
		return color2;
	}
	public int getColor3() {
		return color3;
	}
	public void setColor1(int color1, int color2, int color3) {
		this.color1 = color1;
		this.color2 = color2;
		this.color3 = color3;
	}
	public boolean isEnableTexture() {
		return enableTexture;
	}
	public void setEnableTexture(boolean enableTexture) {
		this.enableTexture = enableTexture;
	}
	public List<FLatLon> getPoints() {
		return points;
	}
	public void setPoints(List<FLatLon> points) {
		this.points = points;
	}
}
