/*
 * Stand-in for the GPS platform's web service: accounts (sign-in, sign-up, password reset,
 * profile, sub-accounts), the device list and details, live positions, history, geofences,
 * share links, addresses, the update check and the new-alarm poll.
 * Replies use the keys the app reads, misspellings included.
 */
package standin.server;

import static standin.server.Store.obj;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreMethods {
	private static final String[] POS_KEYS = { "positionTime", "lat", "lng", "course", "speed", "isGPS",
			"isStop", "stm", "work", "sn", "serverTime", "battery", "status" };
	private static final String[] DETAIL_KEYS = { "sn", "simNo", "plateNo", "driverName", "contactNo",
			"expireTime", "iccid", "activation", "glLbs", "glWifi", "icon", "lat", "lng" };
	private final Store s;

	public CoreMethods(Store s) {
		this.s = s;
	}

	private static JSONObject copy(JSONObject o, String... keys) throws Exception {
		JSONObject r = new JSONObject();
		for (String k : keys)
			if (o.has(k))
				r.put(k, o.get(k));
		return r;
	}

	private static int num(Map<String, String> p, String k) {
		return Store.num(p, k, 0);
	}

	private static String str(Map<String, String> p, String k) {
		return Store.str(p, k);
	}

	/** Sets key from the request field when the field was sent. */
	private static void set(JSONObject o, String key, Map<String, String> p, String field) throws Exception {
		if (p.get(field) != null)
			o.put(key, p.get(field));
	}

	/** The account with this e-mail address or login name. */
	private JSONObject account(String name) {
		JSONArray a = s.list("users");
		for (int i = 0; i < a.length(); i++)
			if (a.optJSONObject(i).optString("email").equalsIgnoreCase(name))
				return a.optJSONObject(i);
		return s.userByName(name);
	}

	// ---- sign-in, sign-up, passwords

	public String LoginByAndroid(Map<String, String> p) throws Exception {
		String name = str(p, "Name").trim(), pass = str(p, "Pass");
		if (num(p, "LoginType") == 0) {
			JSONObject u = s.userByName(name);
			if (u == null || !u.optString("pass").equals(pass))
				return Store.state(1);
			set(u, "appID", p, "AppID");
			JSONObject i = copy(u, "userID", "userName", "timeZone", "warnStr", "email", "key2018");
			i.put("isEmailWarn", u.optString("isEmailWarn", "0")).put("isPay", "0").put("baoyang", u.optString("baoyang", "0"));
			i.put("new201710", 0).put("new201803", 0);
			return obj("state", 0, "userInfo", i).toString();
		}
		JSONObject d = s.deviceByName(name);
		if (d == null || !d.optString("pass").equals(pass))
			return Store.state(1);
		set(d, "appID", p, "AppID");
		JSONObject owner = s.user(d.optInt("userID"));
		JSONObject i = copy(d, "sn", "icon", "sendCommand", "simExpireTime", "warningCode", "model", "isXm");
		i.put("deviceID", d.getInt("id")).put("deviceName", d.optString("name"));
		i.put("timeZone", owner == null ? "China Standard Time" : owner.optString("timeZone"));
		i.put("warnStr", d.optString("warnStr", "1-1-1-1-1-1-1-1-1-1-1-1-1-0"));
		i.put("key2018", "dev-" + d.optString("sn")).put("isPay", "0").put("new201710", 0).put("new201803", 0);
		return obj("state", 0, "deviceInfo", i).toString();
	}

	public String ExitAndroid(Map<String, String> p) throws Exception {
		JSONObject o = num(p, "TypeID") == 0 ? s.user(num(p, "ID")) : s.device(num(p, "ID"));
		if (o != null)
			o.remove("appID");
		return Store.state(0);
	}

	public String UpdateAppIDByAndroid(Map<String, String> p) throws Exception {
		JSONObject o = num(p, "TypeID") == 0 ? s.user(num(p, "ID")) : s.device(num(p, "ID"));
		if (o != null)
			set(o, "appID", p, "AppID");
		return Store.state(0);
	}

	public String GetService(Map<String, String> p) throws Exception {
		return new JSONObject(s.obj("service").toString()).put("state", 0).toString();
	}

	/** Issues the code for kind ("reg" or "reset") and address: 1 sent, -3 asked within 60 s. */
	private String sendCode(String kind, String email) throws Exception {
		JSONObject c = s.obj("codes").optJSONObject(kind + ":" + email.toLowerCase());
		if (c != null && System.currentTimeMillis() - c.getLong("time") < 60000)
			return Store.state(-3);
		s.obj("codes").put(kind + ":" + email.toLowerCase(), obj("code", s.newCode(), "time", System.currentTimeMillis()));
		return Store.state(1);
	}

	/** 0 when the code matches, 1 when wrong, 2 when none was issued or it is over 10 minutes old. */
	private int checkCode(String kind, String email, String code) throws Exception {
		JSONObject c = s.obj("codes").optJSONObject(kind + ":" + email.toLowerCase());
		if (c == null || System.currentTimeMillis() - c.getLong("time") > 600000)
			return 2;
		return c.getString("code").equals(code.trim()) ? 0 : 1;
	}

	public String RegisterCheck(Map<String, String> p) throws Exception {
		String email = str(p, "Email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return Store.state(-1);
		if (account(email) != null)
			return Store.state(-2);
		return sendCode("reg", email);
	}

	public String Register(Map<String, String> p) throws Exception {
		String email = str(p, "LoginName").trim();
		if (account(email) != null)
			return Store.state(-2);
		int c = checkCode("reg", email, str(p, "checkNumber"));
		if (c != 0)
			return Store.state(c == 1 ? -1 : -3);
		s.obj("codes").remove("reg:" + email.toLowerCase());
		int id = s.next("users", "userID");
		s.list("users").put(obj("userID", id, "parentID", 0, "userName", email, "loginName", email, "pass",
				str(p, "Pass"), "userType", 2, "email", email, "cellPhone", "", "firstName", "", "address", "",
				"key2018", "key-" + id, "timeZone", str(p, "GMT"), "warnStr", "1-1-1-1-1-1-1-1-1-1-1-1-1-0",
				"headimg", ""));
		return Store.state(1);
	}

	public String ForgotCheck(Map<String, String> p) throws Exception {
		String email = str(p, "Email").trim();
		if (email.isEmpty())
			return Store.state(-1);
		if (account(email) == null)
			return Store.state(email.contains("@") ? -2 : -1);
		return sendCode("reset", email);
	}

	public String Forgot(Map<String, String> p) throws Exception {
		String email = str(p, "Email").trim(), pass = str(p, "passWord");
		if (email.isEmpty() || pass.trim().length() < 6)
			return Store.state(-1);
		JSONObject u = account(email);
		if (u == null)
			return Store.state(-2);
		int c = checkCode("reset", email, str(p, "checkNumber"));
		if (c != 0)
			return Store.state(c == 1 ? -4 : -3);
		s.obj("codes").remove("reset:" + email.toLowerCase());
		u.put("pass", pass);
		return Store.state(1);
	}

	/** Bare "1" when the old password matches and the new one is set, else "0". */
	private static String newPass(JSONObject o, Map<String, String> p) throws Exception {
		if (o == null || !o.optString("pass").equals(str(p, "OldPass")) || str(p, "NewPass").isEmpty())
			return "0";
		o.put("pass", str(p, "NewPass"));
		return "1";
	}

	public String UpdateUserPass(Map<String, String> p) throws Exception {
		return newPass(s.user(num(p, "UserID")), p);
	}

	public String UpdateDevicePass(Map<String, String> p) throws Exception {
		return newPass(s.device(num(p, "DeviceID")), p);
	}

	// ---- profile

	public String GetProfile(Map<String, String> p) throws Exception {
		boolean user = num(p, "LoginType") == 0;
		JSONObject o = user ? s.user(num(p, "ID")) : s.device(num(p, "ID"));
		if (o == null)
			return Store.state(-1);
		JSONObject r = new JSONObject();
		JSONObject pr = s.obj("profile");
		for (java.util.Iterator<String> it = pr.keys(); it.hasNext();) {
			String k = it.next();
			r.put(k, s.url(pr.optString(k)));
		}
		r.put("state", 0).put("name", o.optString(user ? "userName" : "name"));
		r.put("sn", o.optString(user ? "loginName" : "sn")).put("cellPhone", o.optString("cellPhone"));
		r.put("email", o.optString("email")).put("headimg", s.url(o.optString("headimg")));
		r.put("userType", o.optInt("userType", 2));
		return r.toString();
	}

	public String UpdateProfile(Map<String, String> p) throws Exception {
		boolean user = num(p, "LoginType") == 0;
		JSONObject o = user ? s.user(num(p, "ID")) : s.device(num(p, "ID"));
		if (o == null)
			return Store.state(-1);
		String email = str(p, "Email").trim();
		JSONObject other = email.isEmpty() ? null : s.find("users", "email", email);
		if (other != null && other != o)
			return Store.state(2003);
		set(o, user ? "userName" : "name", p, "Name");
		set(o, "cellPhone", p, "CellPhone");
		set(o, "email", p, "Email");
		String hex = str(p, "HeadImg");
		if (hex.length() > 1) {
			byte[] b = new byte[hex.length() / 2];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			String name = "head_" + (user ? "u" : "d") + num(p, "ID") + "_" + s.files.size() + ".png";
			s.files.put(name, b);
			o.put("headimg", "{base}/files/" + name);
		}
		return Store.state(2005);
	}

	// ---- sub-accounts

	private JSONObject userRow(JSONObject u) throws Exception {
		int id = u.getInt("userID");
		return copy(u, "userID", "userName", "parentID", "loginName", "userType").put("num",
				s.devicesOf(id, false).size()).put("numAll", s.devicesOf(id, true).size());
	}

	private static String users(JSONArray list) throws Exception {
		return obj("state", 0, "userState", 0, "userList", list).toString();
	}

	/** The user first, then its direct sub-accounts. */
	public String GetUserDevices(Map<String, String> p) throws Exception {
		JSONObject u = s.user(num(p, "UserID"));
		if (u == null)
			return Store.state(-1);
		JSONArray r = new JSONArray().put(userRow(u));
		JSONArray a = s.list("users");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).optInt("parentID") == u.getInt("userID"))
				r.put(userRow(a.getJSONObject(i)));
		return users(r);
	}

	/** The user and the accounts under it whose name or login name holds the key. */
	public String SearchUsers(Map<String, String> p) throws Exception {
		String key = str(p, "Searchkey").trim().toLowerCase();
		JSONArray r = new JSONArray();
		for (int id : s.tree(num(p, "UserID"))) {
			JSONObject u = s.user(id);
			if (u != null && (u.optString("userName").toLowerCase().contains(key)
					|| u.optString("loginName").toLowerCase().contains(key)))
				r.put(userRow(u));
		}
		return users(r);
	}

	/** 0 added; -1 login name taken; -2 no such parent or missing fields. */
	public String AddUser(Map<String, String> p) throws Exception {
		String login = str(p, "LoginName").trim();
		if (s.user(num(p, "ParentID")) == null || login.isEmpty() || str(p, "Pass").isEmpty())
			return Store.state(-2);
		if (account(login) != null)
			return Store.state(-1);
		int id = s.next("users", "userID");
		s.list("users").put(obj("userID", id, "parentID", num(p, "ParentID"), "userName", str(p, "UserName"),
				"loginName", login, "pass", str(p, "Pass"), "userType", num(p, "UserType") == 1 ? 1 : 2, "email", "",
				"cellPhone", str(p, "CellPhone"), "firstName", str(p, "FirstName"), "address", str(p, "Address"),
				"key2018", "key-" + id, "timeZone", "China Standard Time", "warnStr",
				"1-1-1-1-1-1-1-1-1-1-1-1-1-0", "headimg", ""));
		return Store.state(0);
	}

	/** Sets the password back to "123456" (which the app then asks to change); bare "1" or "0". */
	public String ResetUserPass(Map<String, String> p) throws Exception {
		JSONObject u = s.user(num(p, "UserID"));
		if (u == null)
			return "0";
		u.put("pass", "123456");
		return "1";
	}

	// ---- devices

	private static JSONObject row(JSONObject d) throws Exception {
		JSONObject r = new JSONObject(d.toString());
		r.remove("pass");
		r.put("icon2", d.optInt("icon"));
		return r;
	}

	/**
	 * state 0 with "arr"; 2002 (and an empty "arr") when the user has no devices; 3001 (sign in
	 * again) when the account is gone or the session key is bad.
	 */
	public String GetDeviceList(Map<String, String> p) throws Exception {
		if (s.badKey(p))
			return Store.state(3001);
		int id = num(p, "ID");
		if (s.user(id) == null)
			return Store.state(3001);
		List<JSONObject> l = s.devicesOf(id, !"false".equalsIgnoreCase(p.get("IsAll")));
		int size = Math.max(1, Store.num(p, "PageCount", l.size())), from = (Math.max(1, Store.num(p, "PageNo", 1)) - 1) * size;
		JSONArray a = new JSONArray();
		for (int i = from; i < l.size() && i < from + size; i++)
			a.put(row(l.get(i)));
		return obj("state", l.isEmpty() ? 2002 : 0, "arr", a).toString();
	}

	/**
	 * state >0 (the device id) added; -1 no such IMEI; -2 already yours; -3 someone else's; -4 wrong
	 * password; -5 device locked, -6 account locked ("locked":1 on the device or the user).
	 */
	public String AddDevice2(Map<String, String> p) throws Exception {
		JSONObject d = s.deviceByName(str(p, "IMEI").trim()), u = s.user(num(p, "UserID"));
		if (u != null && u.optInt("locked") == 1)
			return Store.state(-6);
		if (d == null || str(p, "IMEI").trim().isEmpty())
			return Store.state(-1);
		if (d.optInt("locked") == 1)
			return Store.state(-5);
		if (d.optInt("userID") == num(p, "UserID"))
			return Store.state(-2);
		if (d.optInt("userID") != 0)
			return Store.state(-3);
		if (!d.optString("pass").equals(str(p, "DevicePassword")))
			return Store.state(-4);
		if (u == null)
			return Store.state(0);
		d.put("userID", num(p, "UserID")).put("name", str(p, "DeviceName"));
		return Store.state(d.getInt("id"));
	}

	public String GetDetails(Map<String, String> p) throws Exception {
		JSONObject d = s.device(num(p, "DeviceID"));
		if (d == null)
			return Store.state(-1);
		JSONObject r = copy(d, DETAIL_KEYS).put("state", 0).put("deviceName", d.optString("name"));
		r.put("model", d.optString("model")).put("icon2", d.optInt("icon"));
		r.put("locationTime", d.optString("positionTime"));
		r.put("address", Store.address(d.optString("lat"), d.optString("lng")));
		return r.toString();
	}

	/** 2005 saved; 2003 plate number used by another device; 3001 bad session key. */
	public String UpdateDetails(Map<String, String> p) throws Exception {
		if (s.badKey(p))
			return Store.state(3001);
		JSONObject d = s.device(num(p, "DeviceID"));
		if (d == null)
			return Store.state(-1);
		String plate = str(p, "PlateNo").trim();
		JSONObject other = plate.isEmpty() ? null : s.find("devices", "plateNo", plate);
		if (other != null && other != d)
			return Store.state(2003);
		set(d, "name", p, "DeviceName");
		set(d, "iccid", p, "ICCID");
		set(d, "simNo", p, "SimNo");
		set(d, "plateNo", p, "PlateNo");
		set(d, "driverName", p, "DriverName");
		set(d, "contactNo", p, "ContactNo");
		set(d, "glLbs", p, "GlLBS");
		set(d, "glWifi", p, "GlWIFI");
		if (p.get("DeviceIcon") != null)
			d.put("icon", Store.num(p, "DeviceIcon", d.optInt("icon")));
		return Store.state(2005);
	}

	public String GetSimInfoByLK(Map<String, String> p) throws Exception {
		JSONObject sim = s.find("sims", "iccid", str(p, "ICCID").trim());
		if (sim == null)
			return Store.state(-1);
		if (sim.optInt("topup") == 1)
			return Store.state(-2);
		return obj("state", 0, "data", copy(sim, "useRate", "status", "iccid", "activeDate", "expireDate")).toString();
	}

	// ---- positions

	private JSONObject position(JSONObject d) throws Exception {
		JSONObject r = copy(d, POS_KEYS).put("icon2", d.optInt("icon"));
		r.put("course", String.valueOf(d.optInt("course"))).put("stm", String.valueOf(d.optInt("stm")));
		return r;
	}

	/** Every device of the user (and sub-accounts) that has a position; no "state" key is read. */
	public String GetMonitorByUserID(Map<String, String> p) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject d : s.devicesOf(num(p, "UserID"), true))
			if (!d.optString("lat").isEmpty())
				a.put(position(d).put("id", d.getInt("id")).put("name", d.optString("name")).put("isXm", d.optInt("isXm")));
		return obj("state", 0, "devices", a).toString();
	}

	/** state 0 with the position; 2002 when the device has none yet; 3001 bad session key. */
	public String GetTracking(Map<String, String> p) throws Exception {
		if (s.badKey(p))
			return Store.state(3001);
		JSONObject d = s.device(num(p, "DeviceID"));
		if (d == null)
			return Store.state(-1);
		if (d.optString("lat").isEmpty())
			return Store.state(2002);
		return position(d).put("state", 0).toString();
	}

	/** Plain text, no JSON. */
	public String GetAddressByLatlng(Map<String, String> p) throws Exception {
		return Store.address(str(p, "Lat"), str(p, "Lng"));
	}

	/** Points of the device from StartTime to EndTime, in time order; ShowLBS adds LBS (4), Wi-Fi (2) or both (1). */
	public String GetDevicesHistory(Map<String, String> p) throws Exception {
		String from = str(p, "StartTime").replace('/', '-'), to = str(p, "EndTime").replace('/', '-');
		int lbs = num(p, "ShowLBS"), max = Store.num(p, "SelectCount", 10000);
		JSONArray a = s.list("positions"), r = new JSONArray();
		for (int i = 0; i < a.length() && r.length() < max; i++) {
			JSONObject o = a.getJSONObject(i);
			String pt = o.optString("pt");
			int g = o.optInt("g");
			if (o.optInt("deviceID") != num(p, "DeviceID") || pt.compareTo(from) < 0 || pt.compareTo(to) > 0)
				continue;
			if ((g == 0 && lbs != 1 && lbs != 4) || (g == 2 && lbs != 1 && lbs != 2))
				continue;
			JSONObject e = new JSONObject(o.toString());
			e.put("c", String.valueOf(o.optInt("c"))).put("stm", o.optString("stm")).put("b", o.optString("b"));
			e.put("battery", o.optInt("b")).put("btype", 0).put("signal", 4).put("satellite", g == 1 ? 8 : 0);
			e.put("satellitebd", 0).put("satellitegl", 0).put("dy", "").put("zdlj", 0).put("acc", o.optInt("s") > 0 ? 1 : 0);
			e.put("sfcf", 0).put("otherInfo", "");
			r.put(e);
		}
		return obj("state", 0, "devices", r).toString();
	}

	public String SaveShareURL(Map<String, String> p) throws Exception {
		if (s.device(num(p, "DeviceID")) == null)
			return Store.state(-1);
		s.remove("shares", "key", num(p, "DeviceID") + "-" + num(p, "TypeID"));
		String url = s.base + "/share/" + num(p, "DeviceID") + "-" + num(p, "TypeID") + "-" + System.currentTimeMillis();
		s.list("shares").put(obj("key", num(p, "DeviceID") + "-" + num(p, "TypeID"), "url", url, "term", num(p, "Term"),
				"startTime", str(p, "StartTime"), "endTime", str(p, "EndTime"), "createTime", Store.now()));
		return obj("state", 0, "url", url).toString();
	}

	public String ClearShareURL(Map<String, String> p) throws Exception {
		s.remove("shares", "key", num(p, "DeviceID") + "-" + num(p, "TypeID"));
		return Store.state(0);
	}

	// ---- geofences

	/** state 0 with "geofences"; 2002 when the device has none. points go out as compact JSON text. */
	public String GetGeofence(Map<String, String> p) throws Exception {
		JSONArray a = s.list("geofences"), r = new JSONArray();
		for (int i = 0; i < a.length(); i++) {
			JSONObject g = a.getJSONObject(i);
			if (g.optInt("deviceID") == num(p, "DeviceID"))
				r.put(new JSONObject(g.toString()).put("points", g.optJSONArray("points") == null ? "[]"
						: g.getJSONArray("points").toString()));
		}
		return obj("state", r.length() == 0 ? 2002 : 0, "geofences", r).toString();
	}

	/** Bare "1" deleted, "0" not found. */
	public String DelGeofence(Map<String, String> p) throws Exception {
		JSONObject g = s.find("geofences", "geofenceID", num(p, "GeofenceID"));
		if (g == null || g.optInt("deviceID") != num(p, "DeviceID"))
			return "0";
		s.remove("geofences", "geofenceID", num(p, "GeofenceID"));
		return "1";
	}

	/** The fence to write: a new one for id 0, else the device's fence with that id (null if none). */
	private JSONObject fence(Map<String, String> p, int id) throws Exception {
		if (s.device(num(p, "DeviceID")) == null)
			return null;
		if (id == 0) {
			JSONObject g = obj("geofenceID", s.next("geofences", "geofenceID"), "deviceID", num(p, "DeviceID"),
					"createTime", Store.now());
			s.list("geofences").put(g);
			return g;
		}
		JSONObject g = s.find("geofences", "geofenceID", id);
		return g != null && g.optInt("deviceID") == num(p, "DeviceID") ? g : null;
	}

	/** Circle fence; bare text: the fence id, or "0" when not saved. */
	public String SaveGeofence2(Map<String, String> p) throws Exception {
		double radius = 0;
		try {
			radius = Double.parseDouble(str(p, "Radius"));
		} catch (NumberFormatException e) {
		}
		if (str(p, "GeofenceName").trim().isEmpty() || radius <= 0 || Store.address(str(p, "Lat"), str(p, "Lng")).isEmpty())
			return "0";
		JSONObject g = fence(p, num(p, "GeofenceID"));
		if (g == null)
			return "0";
		g.put("fenceType", "0").put("fenceName", str(p, "GeofenceName")).put("lat", str(p, "Lat")).put("lng", str(p, "Lng"));
		g.put("radius", String.valueOf(Math.round(radius))).put("isAlarm", Store.num(p, "isAlarm", 0));
		g.put("address", Store.address(str(p, "Lat"), str(p, "Lng"))).put("points", new JSONArray());
		return String.valueOf(g.getInt("geofenceID"));
	}

	/** Polygon fence from "lat,lng|lat,lng|..." (3 to 20 points); bare text as SaveGeofence2. */
	public String SavePolygon(Map<String, String> p) throws Exception {
		String[] items = str(p, "LatLngs").split("\\|");
		JSONArray pts = new JSONArray();
		double la = 0, lo = 0;
		for (String it : items) {
			String[] ll = it.split(",");
			try {
				la += Double.parseDouble(ll[0]) / items.length;
				lo += Double.parseDouble(ll[1]) / items.length;
			} catch (Exception e) {
				return "0";
			}
			pts.put(obj("lat", ll[0].trim(), "lng", ll[1].trim()));
		}
		if (str(p, "Name").trim().isEmpty() || items.length < 3 || items.length > 20)
			return "0";
		JSONObject g = fence(p, num(p, "ZoneID"));
		if (g == null)
			return "0";
		String lat = String.format(java.util.Locale.ENGLISH, "%.6f", la), lng = String.format(java.util.Locale.ENGLISH, "%.6f", lo);
		g.put("fenceType", "1").put("fenceName", str(p, "Name")).put("lat", lat).put("lng", lng).put("radius", "0");
		g.put("isAlarm", Store.num(p, "isAlarm", 0)).put("address", Store.address(lat, lng)).put("points", pts);
		return String.valueOf(g.getInt("geofenceID"));
	}

	// ---- update check and alarm poll

	/**
	 * The pending notice in the store's "appInfo" object (state 1: Msg, IsCancel, URL; state 2:
	 * Pic, Type, Seconds, URL), else "no update pending" (state 0), which shows no dialog.
	 */
	public String GetAppInfo(Map<String, String> p) throws Exception {
		JSONObject o = s.data.optJSONObject("appInfo");
		return o == null ? Store.state(0) : s.url(o.toString());
	}

	/**
	 * The newest warning after LastID for the user's devices (TypeID 0) or the device (TypeID 1),
	 * from the "warnings" array (id, deviceID, warn or warnTxt, createDate or warnTime);
	 * {"state":-1} when there is none.
	 */
	public String GetNewWarn(Map<String, String> p) throws Exception {
		if (s.badKey(p))
			return Store.state(3001);
		List<JSONObject> devs = num(p, "TypeID") == 0 ? s.devicesOf(num(p, "ID"), true)
				: java.util.Collections.singletonList(s.device(num(p, "ID")));
		JSONArray a = s.list("warnings");
		JSONObject best = null;
		for (int i = 0; i < a.length(); i++) {
			JSONObject w = a.getJSONObject(i);
			if (w.optInt("id") <= num(p, "LastID") || (best != null && w.optInt("id") <= best.optInt("id")))
				continue;
			for (JSONObject d : devs)
				if (d != null && d.optInt("id") == w.optInt("deviceID"))
					best = w;
		}
		if (best == null)
			return Store.state(-1);
		return obj("state", 0, "id", best.getInt("id"), "deviceID", best.getInt("deviceID"), "warnTxt",
				best.optString("warnTxt", best.optString("warn")), "warnTime",
				best.optString("warnTime", best.optString("createDate"))).toString();
	}
}
