/*
 * One stored temperature and humidity reading with its time and id, kept as plain strings.
 */
package com.fw.gps.model;

public class LanyaHistory {

    public int id;
    public String time;
    public String temp;
    public String hum;

    public LanyaHistory(){

    }

    public LanyaHistory(int id, String time, String temp, String hum){
        this.id = id;
        this.time = time;
        this.temp = temp;
        this.hum = hum;
    }
}
