/*
 * Declares the callback that receives a chosen device's id and name.
 */
package com.fw.gps.view;

public interface IDeviceSearch
{
    /**
     * 设备选择事件
     */
	public void onDeviceSelect(int id, String name);
}
