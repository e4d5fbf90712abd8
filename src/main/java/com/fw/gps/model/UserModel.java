/*
 * Plain data record for one user account: login, ids, type, counts, level and open flag.
 */
package com.fw.gps.model;

public class UserModel {

    public String loginName;
    public int userType;
    public int userID;
    public String userName;
    public int parentID;
    public int numAll;
    public int num;
    public int level;
    public int isOpen;

}
