/*
 * Keeps the app's saved settings, login session and selected-device details in one private
 * SharedPreferences file named "config". GetInstance builds one shared instance under a lock.
 * Apart from getStringData, each getter reads one fixed key with its own default, and the matching
 * setter writes that same key and commits it at once. Nothing but the literal key string and the
 * value type links a getter to its setter, so both must stay in step. getStringData and
 * setStringData build their key from two parts at call time, and Histroy is an in-memory static
 * that is never written to the file.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fw.gps.otj.activity.Application;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppData {
    /**
     * Holds the shared instance after the first GetInstance call. Nothing here clears it, so it
     * lives as long as the process and later context arguments have no effect.
     */
    private static AppData _object;
    /**
     * Makes the null check and the creation one step, so two threads calling GetInstance together
     * cannot each build an instance. It guards only creation, not the reads and writes that
     * follow.
     */
    private static Lock lockHelper = new ReentrantLock();

    /**
     * Lives only in memory. Unlike every other value in this class it never reaches the
     * preferences file, so it is null again after the process restarts.
     */
    public static String Histroy = null;

    /**
     * Only the first call uses the context argument. Every later call returns the same object,
     * even if it passes a different context.
     */
    public static AppData GetInstance(Context context) {
        lockHelper.lock();
        if (_object == null) {
            _object = new AppData(context);
        }
        lockHelper.unlock();
        return _object;
    }

    private SharedPreferences sp;

    /**
     * The passed context is only a fallback: when Application.getInstance().getContext() returns
     * non-null, that context opens the file instead. The constructor is public, so constructing
     * directly gives a separate object over the same "config" file.
     */
    public AppData(Context context){
        Context theContext = Application.getInstance().getContext();
        if(theContext != null){
            context = theContext;
        }
        // MODE_PRIVATE limits the file to this app. Every accessor below shares this one file, so
        // each key string must be unique within the class or two settings would overwrite each
        // other.
        sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public boolean isLogin() {
        // Returns false until setLogin(true) has been stored.
        return sp.getBoolean("Login", false);
    }

    public void setLogin(boolean isLogin) {
        // commit writes to disk before returning, so the value is already saved when the setter
        // returns. Its boolean result is dropped here and in every setter below, so callers never
        // learn whether the write succeeded.
        sp.edit().putBoolean("Login", isLogin).commit();
    }

    public int getVoiceShowDevice() {
        return sp.getInt("VoiceShowDevice", 0);
    }

    public void setVoiceShowDevice(int value) {
        sp.edit().putInt("VoiceShowDevice", value).commit();
    }

    public String getPushType() {
        return sp.getString("PushType", "");
    }

    public void setPushType(String value) {
        sp.edit().putString("PushType", value).commit();
    }

    public String getPushId() {
        return sp.getString("PushId", "");
    }

    public void setPushId(String value) {
        sp.edit().putString("PushId", value).commit();
    }

    /**
     * Defaults to 1, not 0, when no map type has been saved.
     */
    public int getMapType() {
        return sp.getInt("mapType", 1);
    }

    public void setMapType(int type) {
        sp.edit().putInt("mapType", type).commit();
    }

    /**
     * Reads true when nothing has been stored, so a fresh install reports this flag as set until
     * setPrivacy(false) is called.
     */
    public boolean getPrivacy() {
        return sp.getBoolean("Privacy", true);
    }

    public void setPrivacy(boolean flag) {
        sp.edit().putBoolean("Privacy", flag).commit();
    }

    public int getUnit() {
        return sp.getInt("Unit", 0);
    }

    public void setUnit(int i) {
        sp.edit().putInt("Unit", i).commit();
    }

    /**
     * Returns 0 when no user id has been saved, so callers cannot tell "unset" from a stored 0.
     */
    public int getUserId() {
        return sp.getInt("userId", 0);
    }

    public void setUserId(int i) {
        sp.edit().putInt("userId", i).commit();
    }

    public String getUserName() {
        return sp.getString("userName", "");
    }

    public void setUserName(String name) {
        sp.edit().putString("userName", name).commit();
    }

    public String getLoginName() {
        return sp.getString("loginName", "");
    }

    public void setLoginName(String name) {
        sp.edit().putString("loginName", name).commit();
    }

    public String getUserPass() {
        return sp.getString("userPass", "");
    }

    public void setUserPass(String pass) {
        sp.edit().putString("userPass", pass).commit();
    }

    public String getTimeZone() {
        return sp.getString("timeZone", "");
    }

    public void setTimeZone(String timeZone) {
        sp.edit().putString("timeZone", timeZone).commit();
    }

    public int getSelectedDevice() {
        return sp.getInt("selectedDevice", 0);
    }

    public void setSelectedDevice(int selectedDevice) {
        sp.edit().putInt("selectedDevice", selectedDevice).commit();
    }

    public int getSelectedDeviceIcon() {
        return sp.getInt("selectedDeviceIcon", 0);
    }

    public void setSelectedDeviceIcon(int icon) {
        sp.edit().putInt("selectedDeviceIcon", icon).commit();
    }

    public String getSelectedDeviceName() {
        return sp.getString("selectedDeviceName", "");
    }

    public void setSelectedDeviceName(String selectedDeviceName) {
        sp.edit().putString("selectedDeviceName", selectedDeviceName).commit();
    }

    public String getSelectedDeviceSN() {
        return sp.getString("selectedDeviceSN", "");
    }

    public void setSelectedDeviceSN(String sn) {
        sp.edit().putString("selectedDeviceSN", sn).commit();
    }

    /**
     * Defaults to -1, which keeps an unset code apart from a stored 0.
     */
    public int getSIMWarningCode() {
        return sp.getInt("SIMWarningCode", -1);
    }

    public void setSIMWarningCode(int warningCode) {
        sp.edit().putInt("SIMWarningCode", warningCode).commit();
    }

    /**
     * Stored as a long and read back with getLong, so the setter and getter must both keep the
     * long type. Returns 0 when unset.
     */
    public long getSimExpireTime() {
        return sp.getLong("SimExpireTime", 0);
    }

    public void setSimExpireTime(long simExpireTime) {
        sp.edit().putLong("SimExpireTime", simExpireTime).commit();
    }

    public String getCommand() {
        return sp.getString("command", "");
    }

    public void setCommand(String command) {
        sp.edit().putString("command", command).commit();
    }

    /**
     * Defaults to true, so remembering the login is on until setLoginRemember(false) is stored.
     */
    public boolean getLoginRemember() {
        return sp.getBoolean("loginRemember", true);
    }

    public void setLoginRemember(boolean loginRemember) {
        sp.edit().putBoolean("loginRemember", loginRemember).commit();
    }

    /**
     * Defaults to true when nothing has been stored.
     */
    public boolean getneedpassword() {
        return sp.getBoolean("needpassword", true);
    }

    public void setneedpassword(boolean needpassword) {
        sp.edit().putBoolean("needpassword", needpassword).commit();
    }

    /**
     * Defaults to 1 when no login type has been saved.
     */
    public int getLoginType() {
        return sp.getInt("loginType", 1);
       
    }

    public void setLoginType(int loginType) {
        sp.edit().putInt("loginType", loginType).commit();
    }

    public int getislanya() {
        return sp.getInt("islanya", 0);
    }

    public void setislanya(int islanya) {
        sp.edit().putInt("islanya", islanya).commit();
    }

    public int gethasHumidity() {
        return sp.getInt("hasHumidity", 0);
    }

    public void sethasHumidity(int hasHumidity) {
        sp.edit().putInt("hasHumidity", hasHumidity).commit();
    }

    /**
     * Returns the literal "0000" when unset rather than an empty string. Both lanya list getters
     * and getAlarmSet use the same placeholder.
     */
    public String getDeviceListArray() {
        return sp.getString("deviceListArray", "0000");
    }

    public void setDeviceListArray(String deviceListArray) {
        sp.edit().putString("deviceListArray", deviceListArray).commit();
    }

    /**
     * Uses the key "lanyadeviceListArray", while the next pair uses "lanyadeviceListArray1". They
     * are two separate stored values, so renaming either key orphans whatever was saved under it.
     */
    public String GetlanyaDeviceListArray() {
        return sp.getString("lanyadeviceListArray", "0000");
    }

    public void SetlanyaDeviceListArray(String lanyadeviceListArray) {
        sp.edit().putString("lanyadeviceListArray", lanyadeviceListArray).commit();
    }

    public String GetlanyaDeviceListArray1() {
        return sp.getString("lanyadeviceListArray1", "0000");
    }

    public void SetlanyaDeviceListArray1(String lanyadeviceListArray1) {
        sp.edit().putString("lanyadeviceListArray1", lanyadeviceListArray1).commit();
    }

    public boolean getAlarmAlert() {
        return sp.getBoolean("AlarmAlert", false);
    }

    public void setAlarmAlert(boolean alarmalert) {
        sp.edit().putBoolean("AlarmAlert", alarmalert).commit();
    }

    public boolean getAlertSound() {
        return sp.getBoolean("AlertSound", false);
    }

    public void setAlertSound(boolean alertsound) {
        sp.edit().putBoolean("AlertSound", alertsound).commit();
    }

    public boolean getAlertVibration() {
        return sp.getBoolean("AlertVibration", false);
    }

    public void setAlertVibration(boolean alertvibration) {
        sp.edit().putBoolean("AlertVibration", alertvibration).commit();
    }

    public String getMonitorPhone() {
        return sp.getString("MonitorPhone", "");
    }

    public void setMonitorPhone(String monitorPhone) {
        sp.edit().putString("MonitorPhone", monitorPhone).commit();
    }

    /**
     * Returns "Acme" when nothing has been stored.
     */
    public String getMiCODUS() {
        return sp.getString("MiCODUS", "Acme");
    }

    public void setMiCODUS(String mc) {
        sp.edit().putString("MiCODUS", mc).commit();
    }

    public int getSelectedDeviceModel() {
        return sp.getInt("SelectedDeviceModel", 0);
    }

    public void setSelectedDeviceModel(int selectedDeviceModel) {
        sp.edit().putInt("SelectedDeviceModel", selectedDeviceModel).commit();
    }

    public String getPhoneNumber() {
        return sp.getString("PhoneNumber", "");
    }

    public void setPhoneNumber(String phoneNumber) {
        sp.edit().putString("PhoneNumber", phoneNumber).commit();
    }

    public int getnew201710() {
        return sp.getInt("new201710", 0);
    }

    public void setnew201710(int new201710) {
        sp.edit().putInt("new201710", new201710).commit();
    }

    public String getkey2018() {
        return sp.getString("key2018", "");
    }

    public void setkey2018(String key2018) {
        sp.edit().putString("key2018", key2018).commit();
    }

    public int getnew201803() {
        return sp.getInt("new201803", 0);
    }

    public void setnew201803(int new201803) {
        sp.edit().putInt("new201803", new201803).commit();
    }

    /**
     * The key is spelled "OuserId", with a lowercase u, unlike the method name. The setter uses
     * the same spelling, so a rename must keep the key string or values saved earlier are lost.
     */
    public int getOUserId() {
        return sp.getInt("OuserId", 0);
    }

    public void setOUserId(int userId) {
        sp.edit().putInt("OuserId", userId).commit();
    }

    public boolean isPay() {
        return sp.getBoolean("isPay", false);
    }

    public void setIsPay(boolean isPay) {
        sp.edit().putBoolean("isPay", isPay).commit();
    }

    public String getRiskUrl() {
        return sp.getString("RiskUrl", "");
    }

    public void setRiskUrl(String url) {
        sp.edit().putString("RiskUrl", url).commit();
    }

    public void setHasRisk(boolean hasRisk) {
        sp.edit().putBoolean("HasRisk", hasRisk).commit();
    }

    public boolean HasRisk() {
        return sp.getBoolean("HasRisk", false);
    }

    public void setIsXM(boolean isXM) {
        sp.edit().putBoolean("isXm", isXM).commit();
    }

    /**
     * Reads the key "isXm", which differs in case from the method name. The setter writes the
     * identical spelling, and both must change together.
     */
    public boolean isXM() {
       return sp.getBoolean("isXm", false);
    }

    public String getSelectedModelName() {
        return sp.getString("SelectedModelName", "");
    }

    public void setSelectedModelName(String selectedModelName) {
        sp.edit().putString("SelectedModelName", selectedModelName).commit();
    }

    /**
     * Stored as a String whose default is "0", not as an int. Callers must parse it and must
     * always write it with setalarmchosing as a string.
     */
    public String getalarmchosing() {
        return sp.getString("alarmchosing", "0");

    }

    public void setalarmchosing(String alarmchosing) {
        sp.edit().putString("alarmchosing", alarmchosing).commit();
    }

    public String getBluetoothaddress() {
        return sp.getString("Bluetoothaddress", "");
    }

    public void setBluetoothaddress(String Bluetoothaddress) {
        sp.edit().putString("Bluetoothaddress", Bluetoothaddress).commit();
    }

    public String getsensorKey() {
        return sp.getString("sensorKey", "");
    }

    public void setsensorKey(String sensorKey) {
        sp.edit().putString("sensorKey", sensorKey).commit();
    }

    /**
     * IsHum, IsTilt, IsVib, IsLight and IsTemp are five independent boolean keys, each false until
     * set. Nothing here links them to the matching string or int values further down.
     */
    public void setIsHum(boolean IsHum) {
        sp.edit().putBoolean("IsHum", IsHum).commit();
    }

    public boolean IsHum() {
        return sp.getBoolean("IsHum", false);
    }

    public void setIsTilt(boolean IsTilt) {
        sp.edit().putBoolean("IsTilt", IsTilt).commit();
    }

    public boolean IsTilt() {
        return sp.getBoolean("IsTilt", false);
    }

    public void setIsVib(boolean IsVib) {
        sp.edit().putBoolean("IsVib", IsVib).commit();
    }

    public boolean IsVib() {
        return sp.getBoolean("IsVib", false);
    }

    public void setIsLight(boolean IsLight) {
        sp.edit().putBoolean("IsLight", IsLight).commit();
    }

    public boolean IsLight() {
        return sp.getBoolean("IsLight", false);
    }

    public void setIsTemp(boolean IsTemp) {
        sp.edit().putBoolean("IsTemp", IsTemp).commit();
    }

    public boolean IsTemp() {
        return sp.getBoolean("IsTemp", false);
    }

    public String getsensorName() {
        return sp.getString("sensorName", "");
    }

    public void setsensorName(String sensorName) {
        sp.edit().putString("sensorName", sensorName).commit();
    }


    /**
     * The four limits are kept as strings, "" when unset, so callers must parse them and handle
     * the empty case before comparing numbers.
     */
    public String gettUpperLimit() {
        return sp.getString("tUpperLimit", "");
    }

    public void settUpperLimit(String tUpperLimit) {
        sp.edit().putString("tUpperLimit", tUpperLimit).commit();
    }

    public String gettLowerLimit() {
        return sp.getString("tLowerLimit", "");
    }

    public void settLowerLimit(String tLowerLimit) {
        sp.edit().putString("tLowerLimit", tLowerLimit).commit();
    }

    public String gethUpperLimit() {
        return sp.getString("hUpperLimit", "");
    }

    public void sethUpperLimit(String hUpperLimit) {
        sp.edit().putString("hUpperLimit", hUpperLimit).commit();
    }

    public String gethLowerLimit() {
        return sp.getString("hLowerLimit", "");
    }

    public void sethLowerLimit(String hLowerLimit) {
        sp.edit().putString("hLowerLimit", hLowerLimit).commit();
    }

    public String getStorage() {
        return sp.getString("Storage", "");
    }

    public void setStorage(String Storage) {
        sp.edit().putString("Storage", Storage).commit();
    }

    public String getScreendisplay() {
        return sp.getString("Screendisplay", "");
    }

    public void setScreendisplay(String Screendisplay) {
        sp.edit().putString("Screendisplay", Screendisplay).commit();
    }

    public String getBleTimeZone() {
        return sp.getString("BleTimeZone", "");
    }

    public void setBleTimeZone(String BleTimeZone) {
        sp.edit().putString("BleTimeZone", BleTimeZone).commit();
    }

    public String getReadInterval() {
        return sp.getString("ReadInterval", "");
    }

    public void setReadInterval(String ReadInterval) {
        sp.edit().putString("ReadInterval", ReadInterval).commit();
    }

    public String getWrittenInterval() {
        return sp.getString("WrittenInterval", "");
    }

    public void setWrittenInterval(String WrittenInterval) {
        sp.edit().putString("WrittenInterval", WrittenInterval).commit();
    }

    public String getstartdate() {
        return sp.getString("startdate", "");
    }

    public void setstartdate(String startdate) {
        sp.edit().putString("startdate", startdate).commit();
    }

    public String getenddate() {
        return sp.getString("enddate", "");
    }

    public void setenddate(String enddate) {
        sp.edit().putString("enddate", enddate).commit();
    }
    public String getcreateTime() {
        return sp.getString("createTime", "");
    }

    public void setcreateTime(String createTime) {
        sp.edit().putString("createTime", createTime).commit();
    }
    /**
     * LIGHT is stored as an int, while VIB and Tilt below are strings. Reading a key with a
     * different type than it was written with makes SharedPreferences throw ClassCastException, so
     * each key must keep one type.
     */
    public int getLIGHT() {
        return sp.getInt("LIGHT", 0);
    }

    public void setLIGHT(int LIGHT) {
        sp.edit().putInt("LIGHT", LIGHT).commit();
    }
    public String getVIB() {
        return sp.getString("VIB", "");
    }

    public void setVIB(String VIB) {
        sp.edit().putString("VIB", VIB).commit();
    }
    public String getTilt() {
        return sp.getString("Tilt", "");
    }

    public void setTilt(String Tilt) {
        sp.edit().putString("Tilt", Tilt).commit();
    }
    /**
     * The key is the plain concatenation of the two parts with no separator. For example,
     * ("ab","c") and ("a","bc") both read and write "abc". Returns "" when nothing is stored under
     * that key.
     */
    public String getStringData(String sData,String eData)
    {
        return  sp.getString(sData+eData,"");
    }
    /**
     * Builds the same concatenated key as getStringData, so a value is read back only with the
     * exact same combined string.
     */
    public void setStringData(String sData,String eData,String value) {
        sp.edit().putString(sData+eData,value).commit();
    }
    /**
     * Returns "0000" when no alarm set string has been stored.
     */
    public String getAlarmSet(){
        return sp.getString("activity_alarmset","0000");
    }
    public void setAlarmSet(String Alarm){
        sp.edit().putString("activity_alarmset",Alarm).commit();
    }
    public String getAlarmSet2(){
        // Before any value is stored, callers receive the thirteen fields AlarmSet reads,
        // "0-0-0-1-1-1-1-1-1-1-1-1-1".
        return sp.getString("alarmset2","0-0-0-1-1-1-1-1-1-1-1-1-1");
    }
    public void setAlarmSet2(String Alarm2){
        sp.edit().putString("alarmset2",Alarm2).commit();
    }


    public String getUserLoginUser(){
        return sp.getString("UserLoginUser","");
    }
    public void setUserLoginUser(String Name){
        sp.edit().putString("UserLoginUser",Name).commit();
    }
    /**
     * Kept as a string flag whose default is "0", not a boolean, so callers compare text.
     */
    public String getisEmailWarn(){
        return sp.getString("isEmailWarn","0");
    }
    public void setisEmailWarn(String isEmailWarn){
        sp.edit().putString("isEmailWarn",isEmailWarn).commit();
    }
    public String getemail(){
        return sp.getString("email","");
    }
    public void setemail(String email){
        sp.edit().putString("email",email).commit();
    }

    public String getUserLoginPass(){
        return sp.getString("UserLoginPass","");
    }
    public void setUserLoginPass(String Pass){
        sp.edit().putString("UserLoginPass",Pass).commit();
    }
    public String getIdLoginUser(){
        return sp.getString("IdLoginUser","");
    }
    public void setIdLoginUser(String Name){
        sp.edit().putString("IdLoginUser",Name).commit();
    }
    public String getIdLoginPass(){
        return sp.getString("IdLoginPass","");
    }
    public void setIdLoginPass(String Pass){
        sp.edit().putString("IdLoginPass",Pass).commit();
    }
    public boolean getBaoyang(){
        return sp.getBoolean("Baoyang", false);
    }
    public void setBaoyang(boolean Baoyang) {
        sp.edit().putBoolean("Baoyang", Baoyang).commit();
    }
        /**
         * Defaults to "C" when no choice has been saved.
         */
        public String getCorF(){
        return sp.getString("CorF","C");
    }
    public void setCorF(String CorF) {
        sp.edit().putString("CorF", CorF).commit();
    }
}
