/*
 * Stand-in for the GPS platform's web service: device commands (menus, sending, replies, history,
 * saved values and settings), photos and voice messages, alarms and alarm settings, mileage and
 * parking reports, OBD data, maintenance records and the Bluetooth sensors of a tracker.
 * Devices are other machines: a command for a device that is online is recorded and answered at
 * once, as the device would. Replies use the keys the app reads, misspellings included.
 *
 * Top-level keys of seed2.json:
 * - commandSets: model2 (the model as text, "*" = any other model), set [{name, pic, type,
 *   command, request, config}] (GetDeviceSetFormat; pic and command may hold "{base}")
 * - commandValues (object): device id -> {command -> saved value} (GetCommandSet)
 * - deviceSettings (object): device id -> {key -> value} (GetDeviceSetInfo)
 * - commands: id, deviceID, commandType, paramter, commandName, isSend, sendDate, isResponse,
 *   responseDate, response
 * - warnings: id, deviceID, warn, createDate, deviceDate, lat, lng (GetNewWarn reads them too)
 * - obd: deviceID and the keys of GetOBDData; maintains: id, deviceID and the keys of
 *   GetMaintainOne
 * - photos: id, deviceID, file (under /files/), createTime, mode, channel
 * - voices: id, deviceID, file, createTime, length (s), source (1 = from the device)
 * - sensorStock: sensorMac, sensorKey, sensorType (the sensors that exist and may be added)
 * - sensors: deviceID and the keys of GetSensorDevices; sensorData: deviceID, sensorMac, temp, hum,
 *   time; sensorWarns: id, deviceID, sensorMac, warnType, warnContent, lat, lng, address, createTime
 * Sensor MACs are kept as 12 lower-case hex digits. Times are the server's; TimeZones is ignored.
 */
package standin.server;

import static standin.server.Store.obj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceMethods {
	/** Command -> GetDeviceSetInfo key it sets once the device has answered (besides SAME). */
	private static final String[] SETS = { "CENTER", "centerPhone", "YSJCENTER", "centerPhone", "UPLOAD",
			"uploadTime", "OVERSED", "overspeed", "BT", "vib", "LEDSET", "led", "REMOVE", "remove", "MOVEALM",
			"movealm", "SENALM", "senalm", "WHITELIST1", "bmd", "LOWBAT", "lowbat" };
	/** Commands kept in GetDeviceSetInfo under their own name. */
	private static final String SAME = "WKMD1?|UR|JT|ZD|LA|MC|YSJSLEEP|YSJPOWER|SOSSMS|LOWBAT|SHAVE|808(DGXC|SYXC)(SC)?";
	private static final String[] INDEX_KEYS = { "fdjzs", "cs", "dpdy", "fdjfh", "lqywd", "sjyh", "acc" };
	private static final String[] DATA_KEYS = { "fdjzs", "cs", "dpdy", "fdjfh", "lqywd", "sjyh", "jqwd", "kqll",
			"jqgjdyl", "jqmwz", "ryyljl", "vin", "zlc", "xhlc", "yl" };
	private final Store s;

	public DeviceMethods(Store s) {
		this.s = s;
	}

	private static int num(Map<String, String> p, String k) {
		return Store.num(p, k, 0);
	}

	private static String str(Map<String, String> p, String k) {
		return Store.str(p, k).trim();
	}

	/** The elements of array key whose deviceID is the device's. */
	private List<JSONObject> of(String key, int device) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		JSONArray a = s.list(key);
		for (int i = 0; i < a.length(); i++)
			if (a.optJSONObject(i).optInt("deviceID") == device)
				r.add(a.optJSONObject(i));
		return r;
	}

	/** A copy of o with the keys given ("" for missing ones), or with all its keys. */
	private static JSONObject copy(JSONObject o, String... keys) throws Exception {
		JSONObject r = keys.length == 0 ? new JSONObject(o.toString()) : new JSONObject();
		for (String k : keys)
			r.put(k, o.has(k) ? o.get(k) : "");
		return r;
	}

	/**
	 * The elements of array key for DeviceID (and SensorMac when sensor) whose field lies from
	 * StartDates to EndDates, oldest first.
	 */
	private List<JSONObject> range(Map<String, String> p, String key, String field, boolean sensor) {
		String from = day(str(p, "StartDates"), "00:00:00"), to = day(str(p, "EndDates"), "23:59:59");
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : of(key, num(p, "DeviceID")))
			if (o.optString(field).compareTo(from) >= 0 && o.optString(field).compareTo(to) <= 0
					&& (!sensor || o.optString("sensorMac").equals(mac(str(p, "SensorMac")))))
				l.add(o);
		sort(l, field, false);
		return l;
	}

	/** The object for the device in the object key, created when missing. */
	private JSONObject sub(String key, int device) throws Exception {
		JSONObject o = s.obj(key).optJSONObject(String.valueOf(device));
		if (o == null) {
			o = new JSONObject();
			s.obj(key).put(String.valueOf(device), o);
		}
		return o;
	}

	/** Sorts by field, newest (largest) first when desc. */
	private static void sort(List<JSONObject> l, final String field, final boolean desc) {
		Collections.sort(l, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				int c = a.optString(field).compareTo(b.optString(field));
				if (a.opt(field) instanceof Number)
					c = Double.compare(a.optDouble(field), b.optDouble(field));
				return desc ? -c : c;
			}
		});
	}

	/** Page PageNo (1-based) of PageCount rows. */
	private static List<JSONObject> page(List<JSONObject> l, Map<String, String> p) {
		int size = Math.max(1, Store.num(p, "PageCount", 30)), from = (Math.max(1, Store.num(p, "PageNo", 1)) - 1) * size;
		return l.subList(Math.min(from, l.size()), Math.min(from + size, l.size()));
	}

	/** "yyyy/MM/dd[ HH[:mm[:ss]]]" or with "-", completed from end ("00:00:00" or "23:59:59"). */
	private static String day(String t, String end) {
		t = t.trim().replace('/', '-');
		if (t.length() <= 10)
			return t + " " + end;
		return t.length() >= 19 ? t.substring(0, 19) : t + end.substring(t.length() - 11);
	}

	private static int toInt(String v) {
		try {
			return (int) Double.parseDouble(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static long time(String t) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(t).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	private static String text(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(ms));
	}

	// ---- commands

	private JSONArray set(String model) {
		JSONArray a = s.list("commandSets");
		JSONArray any = new JSONArray();
		for (int i = 0; i < a.length(); i++) {
			if (a.optJSONObject(i).optString("model2").equals(model))
				return a.optJSONObject(i).optJSONArray("set");
			if (a.optJSONObject(i).optString("model2").equals("*"))
				any = a.optJSONObject(i).optJSONArray("set");
		}
		return any;
	}

	/**
	 * Code 1 with the command menu of the device's model (the "*" menu for other models), labelled
	 * with the Model sent, which is the key the app files it under.
	 */
	public String GetDeviceSetFormat(Map<String, String> p) throws Exception {
		JSONObject d = s.device(num(p, "DeviceID"));
		String model = p.containsKey("Model") ? str(p, "Model") : d == null ? "" : d.optString("model");
		JSONArray set = new JSONArray(set(d == null ? model : d.optString("model")).toString());
		for (int i = 0; i < set.length(); i++)
			for (String k : new String[] { "pic", "command" })
				set.getJSONObject(i).put(k, s.url(set.getJSONObject(i).optString(k)));
		JSONArray list = new JSONArray().put(obj("model2", model, "set", set));
		return obj("Code", d == null ? 0 : 1, "list", list).toString();
	}

	/** Code 1 with the values the device holds, as {Command, Value}. */
	public String GetCommandSet(Map<String, String> p) throws Exception {
		if (s.device(num(p, "DeviceID")) == null)
			return obj("Code", 0, "List", new JSONArray()).toString();
		JSONObject v = sub("commandValues", num(p, "DeviceID"));
		JSONArray a = new JSONArray();
		for (java.util.Iterator<String> it = v.keys(); it.hasNext();) {
			String k = it.next();
			a.put(obj("Command", k, "Value", v.optString(k)));
		}
		return obj("Code", 1, "List", a).toString();
	}

	/**
	 * Plain text: the new command id; -1 no such device, -2 not activated (never online), -3 the
	 * device's service expired, -4 no valid command code, -5 device offline (kept, sent when it is
	 * back).
	 */
	public String SendCommandByAPP(Map<String, String> p) throws Exception {
		JSONObject d = s.device(num(p, "DeviceID"));
		String type = str(p, "CommandType"), par = Store.str(p, "Paramter");
		if (d == null)
			return "-1";
		if (!type.matches("[A-Za-z0-9_]+"))
			return "-4";
		int st = d.optInt("status");
		if (st == 0)
			return "-2";
		if (st == 4)
			return "-3";
		boolean on = st != 3;
		String name = type;
		JSONArray set = set(d.optString("model"));
		for (int i = 0; i < set.length(); i++)
			if (set.getJSONObject(i).optString("command").equals(type))
				name = set.getJSONObject(i).optString("name");
		int id = s.next("commands", "id");
		String now = Store.now();
		s.list("commands").put(obj("id", id, "deviceID", d.getInt("id"), "commandType", type, "paramter", par,
				"commandName", par.isEmpty() ? name : name + " (" + par + ")", "isSend", on ? 1 : 0, "sendDate",
				on ? now : "", "isResponse", on ? 1 : 0, "responseDate", on ? now : "", "response",
				on ? type + ":OK" : ""));
		if (!on)
			return "-5";
		answer(d, type, par);
		return String.valueOf(id);
	}

	/** What the device does on a command: keeps the value, and takes a photo or records a clip. */
	private void answer(JSONObject d, String type, String par) throws Exception {
		int id = d.getInt("id");
		JSONObject v = sub("commandValues", id), set = sub("deviceSettings", id);
		String val = par.replace('|', ',');
		if (type.equals("YLMANAGER")) {
			String[] slot = new String[9];
			for (String e : (v.optString("YLMANAGER") + "-" + val).split("-")) {
				int i = e.matches("\\d+(,.*)?") ? toInt(e.split(",")[0]) : -1;
				if (i >= 0 && i < 9)
					slot[i] = e.split(",").length == 3 ? e : null;
			}
			String r = "";
			for (String e : slot)
				if (e != null)
					r += (r.isEmpty() ? "" : "-") + e;
			v.put(type, r);
		} else if (!par.isEmpty())
			v.put(type, val);
		for (int i = 0; i < SETS.length; i += 2)
			if (SETS[i].equals(type))
				set.put(SETS[i + 1], par);
		if (type.matches(SAME))
			set.put(type, par);
		// models 180/181 report their work mode (WKMD) as uploadTime, where Setting reads it
		if (type.equals("WKMD") && d.optString("model").matches("18[01]"))
			set.put("uploadTime", par);
		if (type.equals("SOS")) {
			String[] n = (val + ",,").split(",", -1);
			set.put("sos1", n[0]).put("sos2", n[1]).put("sos3", n[2]);
		}
		String now = Store.now();
		if (type.equals("808PHOTO1") || type.equals("808PHOTO5"))
			s.list("photos").put(obj("id", s.next("photos", "id"), "deviceID", id, "file", "photo1.png",
					"createTime", now, "mode", 1, "channel", type.equals("808PHOTO1") && par.equals("2") ? 2 : 1));
		if (type.equals("RECORD"))
			s.list("voices").put(obj("id", s.next("voices", "id"), "deviceID", id, "file", "voice1.wav",
					"createTime", now, "length", 1, "source", 1));
	}

	/** state 0 with isResponse (1 once the device answered) and its reply; 2002 no such command. */
	public String GetResponse(Map<String, String> p) throws Exception {
		JSONObject c = s.find("commands", "id", num(p, "CommandID"));
		if (c == null)
			return Store.state(2002);
		return obj("state", 0, "isResponse", c.optInt("isResponse"), "response", c.optString("response")).toString();
	}

	/** The device's commands, newest first, paged; 2002 when there are none. */
	public String GetCommandList(Map<String, String> p) throws Exception {
		List<JSONObject> l = of("commands", num(p, "DeviceID"));
		if (l.isEmpty())
			return Store.state(2002);
		sort(l, "id", true);
		JSONArray a = new JSONArray();
		for (JSONObject c : page(l, p))
			a.put(copy(c, "commandName", "isSend", "sendDate", "isResponse", "responseDate", "response"));
		return obj("state", 0, "resSize", l.size(), "commandArr", a).toString();
	}

	/** state 0 with the settings the device reported (Upgrade always present). */
	public String GetDeviceSetInfo(Map<String, String> p) throws Exception {
		if (s.device(num(p, "DeviceID")) == null)
			return Store.state(-1);
		JSONObject r = copy(sub("deviceSettings", num(p, "DeviceID")));
		if (!r.has("Upgrade"))
			r.put("Upgrade", "");
		return r.put("state", 0).toString();
	}

	// ---- photos and voice messages

	/** state 0 with the device's photos, newest first; 2002 when there are none. */
	public String GetDevicePhoto(Map<String, String> p) throws Exception {
		List<JSONObject> l = of("photos", num(p, "DeviceID"));
		if (l.isEmpty())
			return Store.state(2002);
		sort(l, "createTime", true);
		JSONArray a = new JSONArray();
		for (JSONObject o : l)
			a.put(obj("id", o.optString("id"), "url", s.base + "/files/" + o.optString("file"), "createTime",
					o.optString("createTime"), "mode", o.optInt("mode"), "channel", o.optInt("channel")));
		return obj("state", 0, "photos", a).toString();
	}

	/** Plain text: 1 deleted, 0 none of IDs (comma-separated) found. */
	public String DelDevicePhoto(Map<String, String> p) throws Exception {
		int n = 0;
		for (String id : str(p, "IDs").split(","))
			if (!id.trim().isEmpty())
				n += s.remove("photos", "id", id.trim());
		return n > 0 ? "1" : "0";
	}

	private JSONObject voice(JSONObject o) throws Exception {
		return obj("VoiceId", o.optString("id"), "Path", s.base + "/files/" + o.optString("file"), "CreateTime",
				o.optString("createTime"), "Length", o.optString("length"), "Source", o.optString("source"));
	}

	/** state 0 with page PageNo of the device's clips, newest first; 2002 when the page is empty. */
	public String GetVoiceList(Map<String, String> p) throws Exception {
		List<JSONObject> l = of("voices", num(p, "DeviceID"));
		sort(l, "id", true);
		JSONArray a = new JSONArray();
		for (JSONObject o : page(l, p))
			a.put(voice(o));
		return a.length() == 0 ? Store.state(2002) : obj("state", 0, "arr", a).toString();
	}

	/** state 0 with the device's clips after VoiceId, oldest first. */
	public String GetVoiceNew(Map<String, String> p) throws Exception {
		List<JSONObject> l = of("voices", num(p, "DeviceID"));
		sort(l, "id", false);
		JSONArray a = new JSONArray();
		for (JSONObject o : l)
			if (o.optInt("id") > num(p, "VoiceId"))
				a.put(voice(o));
		return obj("state", 0, "arr", a).toString();
	}

	/** state 0 deleted, -1 not found. */
	public String DelDeviceVoice(Map<String, String> p) throws Exception {
		return Store.state(s.remove("voices", "id", str(p, "VoiceID")) > 0 ? 0 : -1);
	}

	/** Plain text: 1 deleted, 0 not found. */
	public String DelDeviceVoiceTxt(Map<String, String> p) throws Exception {
		return s.remove("voices", "id", str(p, "ID")) > 0 ? "1" : "0";
	}

	// ---- alarms and alarm settings

	/** The devices of the account (TypeID 0, with its sub-accounts) or the device (TypeID 1). */
	private List<Integer> scope(Map<String, String> p) {
		List<Integer> r = new ArrayList<Integer>();
		if (num(p, "TypeID") == 0) {
			for (JSONObject d : s.devicesOf(num(p, "ID"), true))
				r.add(d.optInt("id"));
		} else if (s.device(num(p, "ID")) != null)
			r.add(num(p, "ID"));
		return r;
	}

	private String warnings(Map<String, String> p, String key, String lat, String lng) throws Exception {
		List<Integer> devs = scope(p);
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = s.list("warnings");
		for (int i = 0; i < a.length(); i++) {
			JSONObject w = a.getJSONObject(i);
			JSONObject d = s.device(w.optInt("deviceID"));
			String k = key.toLowerCase(Locale.ENGLISH);
			if (d != null && devs.contains(w.optInt("deviceID")) && (k.isEmpty()
					|| (w.optString("warn") + "\n" + d.optString("name") + "\n" + d.optString("sn")).toLowerCase(Locale.ENGLISH).contains(k)))
				l.add(w);
		}
		if (l.isEmpty())
			return Store.state(2002);
		sort(l, "createDate", true);
		JSONArray r = new JSONArray();
		for (JSONObject w : page(l, p))
			r.put(obj("id", w.optInt("id"), "createDate", w.optString("createDate"), "deviceDate",
					w.optString("deviceDate"), "name", s.device(w.optInt("deviceID")).optString("name"), "warn",
					w.optString("warn"), lat, w.optDouble("lat", 0), lng, w.optDouble("lng", 0)));
		return obj("state", 0, "resSize", l.size(), "arr", r).toString();
	}

	/** The alarms of the account (TypeID 0) or the device (TypeID 1), newest first, paged. */
	public String GetWarnList(Map<String, String> p) throws Exception {
		return warnings(p, "", "olat", "olng");
	}

	/** As GetWarnList, kept to those whose alarm text, device name or IMEI holds SearchKey. */
	public String GetWarnListSearch(Map<String, String> p) throws Exception {
		if (str(p, "SearchKey").isEmpty())
			return Store.state(2002);
		return warnings(p, str(p, "SearchKey"), "lat", "lng");
	}

	/** state 0 deleted, -1 no such alarm for ID/TypeID. */
	public String ClearExceptionMessageByID(Map<String, String> p) throws Exception {
		JSONObject w = s.find("warnings", "id", num(p, "ExceptionID"));
		if (w == null || !scope(p).contains(w.optInt("deviceID")))
			return Store.state(-1);
		s.remove("warnings", "id", w.optInt("id"));
		return Store.state(0);
	}

	/** state 0 saved as the account's (TypeID 0) or device's (TypeID 1) warnStr; -1 not found. */
	public String SetWarn(Map<String, String> p) throws Exception {
		JSONObject o = num(p, "TypeID") == 0 ? s.user(num(p, "ID")) : s.device(num(p, "ID"));
		if (o == null || !str(p, "WarnStr").matches("[01](-[01])*"))
			return Store.state(-1);
		o.put("warnStr", str(p, "WarnStr"));
		return Store.state(0);
	}

	/**
	 * Sends a code, kept in codes under "warn:<address in lower case>": 1 sent, -1 bad address, -2
	 * in use, -3 asked within 60 s.
	 */
	public String WarnEmailCheck(Map<String, String> p) throws Exception {
		String email = str(p, "Email");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return Store.state(-1);
		if (s.find("users", "email", email) != null)
			return Store.state(-2);
		JSONObject c = s.obj("codes").optJSONObject("warn:" + email.toLowerCase(Locale.ENGLISH));
		if (c != null && System.currentTimeMillis() - c.getLong("time") < 60000)
			return Store.state(-3);
		s.obj("codes").put("warn:" + email.toLowerCase(Locale.ENGLISH), obj("code", s.newCode(), "time", System.currentTimeMillis()));
		return Store.state(1);
	}

	/**
	 * Binds Email to account UserID with the code: 1 done, -1 wrong code, -2 address in use, -3 no
	 * code or over 10 minutes old, 0 no such account. Empty Email and CheckNumber remove it (1).
	 */
	public String SaveUserEmail(Map<String, String> p) throws Exception {
		JSONObject u = s.user(num(p, "UserID"));
		String email = str(p, "Email");
		if (u == null)
			return Store.state(0);
		if (email.isEmpty()) {
			u.put("email", "");
			return Store.state(1);
		}
		JSONObject other = s.find("users", "email", email);
		if (other != null && other != u)
			return Store.state(-2);
		JSONObject c = s.obj("codes").optJSONObject("warn:" + email.toLowerCase(Locale.ENGLISH));
		if (c == null || System.currentTimeMillis() - c.getLong("time") > 600000)
			return Store.state(-3);
		if (!c.getString("code").equals(str(p, "CheckNumber")))
			return Store.state(-1);
		s.obj("codes").remove("warn:" + email.toLowerCase(Locale.ENGLISH));
		u.put("email", email);
		return Store.state(1);
	}

	// ---- reports

	private static double km(JSONObject a, JSONObject b) {
		double la1 = Math.toRadians(a.optDouble("lat")), la2 = Math.toRadians(b.optDouble("lat"));
		double dl = Math.toRadians(b.optDouble("lng") - a.optDouble("lng"));
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
		return Double.isNaN(h) ? 0 : 2 * 6371.0 * Math.asin(Math.sqrt(h));
	}

	private static String where(JSONObject o) {
		return Store.address(o.optString("lat"), o.optString("lng"));
	}

	private static int minutes(JSONObject a, JSONObject b) {
		return (int) ((time(b.optString("pt")) - time(a.optString("pt"))) / 60000);
	}

	/**
	 * Trips from the positions in the range: a stop point (stop 1) ends a trip and the next one
	 * starts from the point after it. Distances in km.
	 */
	public String GetReport(Map<String, String> p) throws Exception {
		List<JSONObject> l = range(p, "positions", "pt", false);
		JSONArray r = new JSONArray();
		double all = 0;
		int mins = 0, stops = 0, start = 0;
		for (int i = 0; i < l.size(); i++) {
			boolean stop = l.get(i).optInt("stop") == 1;
			stops += stop ? 1 : 0;
			if (!stop && i < l.size() - 1)
				continue;
			if (i > start) {
				double km = 0;
				for (int j = start; j < i; j++)
					km += km(l.get(j), l.get(j + 1));
				km = Math.round(km * 100) / 100.0;
				JSONObject a = l.get(start), b = l.get(i);
				r.put(obj("startTime", a.optString("pt"), "endTime", b.optString("pt"), "startAddress", where(a),
						"endAddress", where(b), "distance", km, "timediffMinute", minutes(a, b)));
				all += km;
				mins += minutes(a, b);
			}
			start = i + 1;
		}
		JSONObject o = obj("state", 0, "reports", r);
		if (r.length() > 0) {
			JSONObject a = r.getJSONObject(0), b = r.getJSONObject(r.length() - 1);
			o.put("allStartTime", a.get("startTime")).put("allEndTime", b.get("endTime"));
			o.put("allStartAddress", a.get("startAddress")).put("allEndAddress", b.get("endAddress"));
			o.put("allDistance", Math.round(all * 100) / 100.0).put("allDiffMinute", mins).put("allStopNum", stops);
		}
		return o.toString();
	}

	/** The stop points in the range; each lasts its stm minutes. */
	public String GetStopReport(Map<String, String> p) throws Exception {
		JSONArray r = new JSONArray();
		for (JSONObject o : range(p, "positions", "pt", false))
			if (o.optInt("stop") == 1) {
				int m = toInt(o.optString("stm"));
				r.put(obj("startTime", o.optString("pt"), "endTime", text(time(o.optString("pt")) + m * 60000L),
						"address", where(o), "timediffMinute", m, "longitude", o.optString("lng"), "latitude",
						o.optString("lat")));
			}
		return obj("state", 0, "reports", r).toString();
	}

	// ---- OBD and maintenance

	private String obd(Map<String, String> p, String[] keys) throws Exception {
		List<JSONObject> l = of("obd", num(p, "DeviceID"));
		if (l.isEmpty())
			return Store.state(2002);
		return copy(l.get(0), keys).toString();
	}

	/** The dashboard values (no "state" key); {"state":2002} for a device without OBD data. */
	public String GetOBDIndex(Map<String, String> p) throws Exception {
		return obd(p, INDEX_KEYS);
	}

	/** The OBD data stream (no "state" key); {"state":2002} for a device without OBD data. */
	public String GetOBDData(Map<String, String> p) throws Exception {
		return obd(p, DATA_KEYS);
	}

	/** state 0 with the record's fields; 2002 (Name "") when there is none. */
	public String GetMaintainOne(Map<String, String> p) throws Exception {
		JSONObject m = s.find("maintains", "id", num(p, "ID"));
		if (m == null)
			return obj("state", 2002, "Name", "").toString();
		return copy(m).put("state", 0).toString();
	}

	/**
	 * Plain text: 1 saved (ID 0 adds a record), 0 refused (no such record or device, or Name,
	 * Date, CurrentKM or NextOinlChangeKM empty).
	 */
	public String SaveMaintain(Map<String, String> p) throws Exception {
		JSONObject m = num(p, "ID") == 0 ? null : s.find("maintains", "id", num(p, "ID"));
		if ((m == null && num(p, "ID") != 0) || s.device(num(p, "DeviceID")) == null || str(p, "Name").isEmpty()
				|| str(p, "Date").isEmpty() || str(p, "CurrentKM").isEmpty() || str(p, "NextOinlChangeKM").isEmpty())
			return "0";
		if (m == null) {
			m = obj("id", s.next("maintains", "id"));
			s.list("maintains").put(m);
		}
		for (Map.Entry<String, String> e : p.entrySet())
			if (!e.getKey().equals("ID") && !e.getKey().equals("TimeZones"))
				m.put(e.getKey(), e.getValue());
		m.put("deviceID", num(p, "DeviceID")).remove("DeviceID");
		return "1";
	}

	// ---- Bluetooth sensors

	private static String mac(String m) {
		return m.replace(":", "").replace("-", "").trim().toLowerCase(Locale.ENGLISH);
	}

	private JSONObject sensor(Map<String, String> p) {
		for (JSONObject o : of("sensors", num(p, "DeviceID")))
			if (o.optString("sensorMac").equals(mac(str(p, "SensorMac"))))
				return o;
		return null;
	}

	/** state 1 with the tracker's sensors (arr may be empty); -1 no such tracker. */
	public String GetSensorDevices(Map<String, String> p) throws Exception {
		if (s.device(num(p, "DeviceID")) == null)
			return Store.state(-1);
		JSONArray a = new JSONArray();
		for (JSONObject o : of("sensors", num(p, "DeviceID"))) {
			JSONObject r = copy(o);
			r.remove("deviceID");
			a.put(r);
		}
		return obj("state", 1, "arr", a).toString();
	}

	/**
	 * 1 added; -1 already on this tracker; -2 no such sensor (MAC not in sensorStock); -3 wrong
	 * key or no such tracker.
	 */
	public String AddSensorDevice(Map<String, String> p) throws Exception {
		JSONObject st = s.find("sensorStock", "sensorMac", mac(str(p, "SensorMac")));
		if (st == null)
			return Store.state(-2);
		if (sensor(p) != null)
			return Store.state(-1);
		if (s.device(num(p, "DeviceID")) == null || !st.optString("sensorKey").equals(str(p, "SensorKey")))
			return Store.state(-3);
		s.list("sensors").put(obj("deviceID", num(p, "DeviceID"), "sensorMac", st.optString("sensorMac"), "sensorName",
				str(p, "SensorName"), "sensorKey", st.optString("sensorKey"), "sensorType", st.optInt("sensorType"),
				"isFollow", 0, "tUpperLimit", "30.0", "tLowerLimit", "0.0", "hUpperLimit", "80.0", "hLowerLimit",
				"20.0", "readInterval", "60", "writeInterval", "300", "version", "1.2", "voltage", "3000",
				"temperature", "", "humidity", "", "createTime", Store.now()));
		return Store.state(1);
	}

	/** state 1 removed (with its readings and alarms), 0 not found. */
	public String DelSensorDevice(Map<String, String> p) throws Exception {
		JSONObject o = sensor(p);
		if (o == null)
			return Store.state(0);
		for (String k : new String[] { "sensors", "sensorData", "sensorWarns" }) {
			JSONArray a = s.list(k);
			for (int i = a.length() - 1; i >= 0; i--)
				if (a.getJSONObject(i).optInt("deviceID") == num(p, "DeviceID")
						&& a.getJSONObject(i).optString("sensorMac").equals(o.optString("sensorMac")))
					a.remove(i);
		}
		return Store.state(1);
	}

	/** state 1 saved (IsFollow 1 follow, 0 not), 0 not found. */
	public String FollowSensorDevice(Map<String, String> p) throws Exception {
		JSONObject o = sensor(p);
		if (o == null)
			return Store.state(0);
		o.put("isFollow", num(p, "IsFollow") == 1 ? 1 : 0);
		return Store.state(1);
	}

	/** state 1 renamed, 0 not found or empty name. */
	public String EditSensorDevice(Map<String, String> p) throws Exception {
		JSONObject o = sensor(p);
		if (o == null || str(p, "SensorName").isEmpty())
			return Store.state(0);
		o.put("sensorName", str(p, "SensorName"));
		return Store.state(1);
	}

	/** state 1 saved (LimitType 0 temperature, 1 humidity), 0 not found or not lower < upper. */
	public String UpdateSensorDeviceLimit(Map<String, String> p) throws Exception {
		JSONObject o = sensor(p);
		String t = num(p, "LimitType") == 1 ? "h" : "t";
		try {
			if (o == null || Double.parseDouble(str(p, "LowerLimit")) >= Double.parseDouble(str(p, "UpperLimit")))
				return Store.state(0);
		} catch (NumberFormatException e) {
			return Store.state(0);
		}
		o.put(t + "UpperLimit", str(p, "UpperLimit")).put(t + "LowerLimit", str(p, "LowerLimit"));
		return Store.state(1);
	}

	private String interval(Map<String, String> p, String field, String key) throws Exception {
		JSONObject o = sensor(p);
		int v = Store.num(p, field, 0);
		if (o == null || v < 30 || v > 3600)
			return Store.state(0);
		o.put(key, String.valueOf(v));
		return Store.state(1);
	}

	/** state 1 saved (30..3600 s), 0 otherwise. */
	public String UpdateReadInterval(Map<String, String> p) throws Exception {
		return interval(p, "ReadInterval", "readInterval");
	}

	/** state 1 saved (30..3600 s), 0 otherwise. */
	public String UpdateWriteInterval(Map<String, String> p) throws Exception {
		return interval(p, "WriteInterval", "writeInterval");
	}

	/**
	 * Records the alarms a sensor's broadcast showed. WarnTypes "a,b,c": a temperature (low or high
	 * against the limits), b tilt, c light. state 1, 0 for an unknown sensor.
	 */
	public String AddSensorDeviceWarn2(Map<String, String> p) throws Exception {
		JSONObject o = sensor(p), d = s.device(num(p, "DeviceID"));
		if (o == null || d == null)
			return Store.state(0);
		String[] w = (str(p, "WarnTypes") + ",0,0,0").split(",");
		String temp = o.optString("temperature");
		String low = o.optDouble("temperature", 0) < o.optDouble("tLowerLimit", 0) ? "1" : "2";
		String[] types = { low, "6", "5" };
		for (int i = 0; i < 3; i++)
			if (w[i].trim().equals("1"))
				s.list("sensorWarns").put(obj("id", s.next("sensorWarns", "id"), "deviceID", num(p, "DeviceID"),
						"sensorMac", o.optString("sensorMac"), "warnType", types[i], "warnContent", i == 0 ? temp : "",
						"lat", d.optString("lat"), "lng", d.optString("lng"), "address", where(d), "createTime", Store.now()));
		return Store.state(1);
	}

	/** state 1 with the sensor's readings from StartDates to EndDates (whole days), oldest first; 2002 none. */
	public String GetSensorDevicesData(Map<String, String> p) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject o : range(p, "sensorData", "time", true))
			a.put(copy(o, "temp", "hum", "time"));
		if (a.length() == 0)
			return Store.state(2002);
		return obj("state", 1, "arr", a).toString();
	}

	/**
	 * state 1 with the sensor's alarms of WarnType (0 = all) from StartDates to EndDates, oldest
	 * first (the app shows them in reverse); 2002 none.
	 */
	public String GetSensorDeviceWarns(Map<String, String> p) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject o : range(p, "sensorWarns", "createTime", true))
			if (num(p, "WarnType") == 0 || o.optString("warnType").equals(String.valueOf(num(p, "WarnType"))))
				a.put(copy(o, "sensorMac", "warnType", "warnContent", "lat", "lng", "address", "createTime"));
		if (a.length() == 0)
			return Store.state(2002);
		return obj("state", 1, "arr", a).toString();
	}
}
