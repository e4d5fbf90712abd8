/*
 * Stand-in for the GPS platform's web service: its data store.
 * Holds the seeds (/seed.json, /seed2.json from the class path) merged into one JSON object,
 * and keeps what the handlers save until reset().
 *
 * Top-level keys of seed.json (arrays of objects unless noted):
 * - users: userID, parentID (0 = top), userName, loginName, pass, userType (1|2), email,
 *   cellPhone, firstName, address, key2018, timeZone, warnStr, headimg, baoyang (absent = 0)
 * - devices: id, userID (owner, 0 = nobody's yet), name, sn (IMEI), pass, speed, course, stm,
 *   battery (-1 none), isGPS, isStop, work, sendCommand, isXm, baoyang, warningCode,
 *   simExpireTime, simNo, iccid, plateNo, driverName, contactNo, expireTime, activation, glLbs,
 *   glWifi, lat, lng ("" = no position yet), positionTime, serverTime, icon (type code, sent as
 *   icon and icon2), model, status (0 not activated, 1 moving, 2 still, 3 offline, 4 expired)
 * - positions: deviceID, pt ("yyyy-MM-dd HH:mm:ss"), lat, lng, c, s, stop, g, stm, b
 * - geofences: geofenceID, deviceID, fenceType ("0" circle, "1" polygon), fenceName, lat, lng,
 *   radius, address, isAlarm, createTime, points ([{lat,lng}...])
 * - sims: iccid, useRate, status, activeDate, expireDate, topup (1 = needs a top-up first)
 * - service (object): emial, phone (GetService)
 * - profile (object): faq, instruction, topup, edmail, edskype, edphone, providerName,
 *   providerContact, providerEmail (GetProfile's shared part)
 * A device signed in by IMEI gets the session key "dev-<IMEI>".
 * - filled at run time: shares (share links: key "<deviceID>-<TypeID>", url, ...), codes (object:
 *   "<kind>:<address in lower case>" -> {code, time (ms)}; kinds "reg" and "reset" are used here)
 * - appInfo (object, absent in the seeds = nothing pending): the notice GetAppInfo returns.
 * CoreMethods' GetNewWarn reads the array "warnings" (from seed2): id, deviceID, warnTxt or warn,
 * warnTime or createDate.
 * Text values may hold "{base}", which url() turns into the server's scheme://host:port.
 * Uploaded files (avatars) live in files and are served under /files/<name> like the
 * class-path folder /files/.
 * Sign-up and reset codes are random; "codes" keeps them, as the mail sent to the address would.
 */
package standin.server;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
	public String newCode() {
		return String.format(Locale.ENGLISH, "%04d", new Random().nextInt(10000));
	}

	public JSONObject data;
	/** scheme://host:port of the server, for file URLs. */
	public String base = "";
	public Map<String, byte[]> files = new HashMap<String, byte[]>();

	public Store() {
		load();
	}

	public synchronized void load() {
		try {
			data = new JSONObject();
			files.clear();
			merge(read("/seed.json"));
			merge(read("/seed2.json"));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private void merge(JSONObject o) throws JSONException {
		if (o == null)
			return;
		Iterator<String> it = o.keys();
		while (it.hasNext()) {
			String k = it.next();
			Object v = o.get(k);
			Object old = data.opt(k);
			if (old instanceof JSONArray && v instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) v).length(); i++)
					((JSONArray) old).put(((JSONArray) v).get(i));
			} else if (old instanceof JSONObject && v instanceof JSONObject) {
				Iterator<String> it2 = ((JSONObject) v).keys();
				while (it2.hasNext()) {
					String k2 = it2.next();
					((JSONObject) old).put(k2, ((JSONObject) v).get(k2));
				}
			} else {
				data.put(k, v);
			}
		}
	}

	private static JSONObject read(String name) throws JSONException {
		InputStream in = Store.class.getResourceAsStream(name);
		if (in == null)
			return null;
		try {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {
			}
		}
	}

	/** The array under key, created when missing. */
	public JSONArray list(String key) {
		JSONArray a = data.optJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			try {
				data.put(key, a);
			} catch (JSONException e) {
			}
		}
		return a;
	}

	/** The object under key, created when missing. */
	public JSONObject obj(String key) {
		JSONObject o = data.optJSONObject(key);
		if (o == null) {
			o = new JSONObject();
			try {
				data.put(key, o);
			} catch (JSONException e) {
			}
		}
		return o;
	}

	/** First element of array key whose field equals value (compared as text), or null. */
	public JSONObject find(String key, String field, Object value) {
		JSONArray a = list(key);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && o.has(field) && o.optString(field).equals(String.valueOf(value)))
				return o;
		}
		return null;
	}

	public JSONObject device(int id) {
		return find("devices", "id", id);
	}

	public JSONObject user(int id) {
		return find("users", "userID", id);
	}

	public JSONObject userByName(String name) {
		JSONArray a = list("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o.optString("loginName").equalsIgnoreCase(name))
				return o;
		}
		return null;
	}

	/** A device by IMEI or plate number. */
	public JSONObject deviceByName(String name) {
		JSONArray a = list("devices");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o.optString("sn").equals(name) || (!name.isEmpty() && o.optString("plateNo").equals(name)))
				return o;
		}
		return null;
	}

	/** Removes the elements of array key whose field equals value; returns how many. */
	public int remove(String key, String field, Object value) {
		JSONArray a = list(key);
		int n = 0;
		for (int i = a.length() - 1; i >= 0; i--) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && o.optString(field).equals(String.valueOf(value))) {
				a.remove(i);
				n++;
			}
		}
		return n;
	}

	/** The ids of a user and of every user under it, the user first. */
	public java.util.List<Integer> tree(int userId) {
		java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
		ids.add(userId);
		JSONArray a = list("users");
		for (int n = 0; n < ids.size(); n++)
			for (int i = 0; i < a.length(); i++)
				if (a.optJSONObject(i).optInt("parentID") == ids.get(n) && ids.get(n) != 0)
					ids.add(a.optJSONObject(i).optInt("userID"));
		return ids;
	}

	/** The devices of a user, and of the users under it when all is true. */
	public java.util.List<JSONObject> devicesOf(int userId, boolean all) {
		java.util.List<Integer> ids = all ? tree(userId) : java.util.Collections.singletonList(userId);
		java.util.List<JSONObject> r = new java.util.ArrayList<JSONObject>();
		JSONArray a = list("devices");
		for (int i = 0; i < a.length(); i++)
			if (userId != 0 && ids.contains(a.optJSONObject(i).optInt("userID")))
				r.add(a.optJSONObject(i));
		return r;
	}

	/** An address made from the coordinates, e.g. "22.54310 N, 114.05790 E". */
	public static String address(String lat, String lng) {
		try {
			double la = Double.parseDouble(lat), lo = Double.parseDouble(lng);
			return String.format(Locale.ENGLISH, "%.5f %s, %.5f %s", Math.abs(la), la < 0 ? "S" : "N",
					Math.abs(lo), lo < 0 ? "W" : "E");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * True when the request carries a session key (key2018 or Key) that no account or device
	 * was given at login. The app's callers send none, so this only fires when one is sent.
	 */
	public boolean badKey(Map<String, String> p) {
		String k = p.containsKey("key2018") ? p.get("key2018") : p.get("Key");
		if (k == null || k.isEmpty())
			return false;
		return find("users", "key2018", k) == null
				&& !(k.startsWith("dev-") && deviceByName(k.substring(4)) != null);
	}

	/** max(idField over array key) + 1. */
	public int next(String key, String idField) {
		JSONArray a = list(key);
		int m = 0;
		for (int i = 0; i < a.length(); i++)
			m = Math.max(m, a.optJSONObject(i).optInt(idField));
		return m + 1;
	}

	/** Now in the app's date format. */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
	}

	public static int num(Map<String, String> p, String key, int def) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String str(Map<String, String> p, String key) {
		String s = p.get(key);
		return s == null ? "" : s;
	}

	public String url(String s) {
		return s == null ? "" : s.replace("{base}", base);
	}

	/** A JSON object of the keys and values given in turn. */
	public static JSONObject obj(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	public static String state(int state) {
		return "{\"state\":" + state + "}";
	}
}
