/*
 * Holds the process-wide singleton and the state that screens share. onCreate records the instance
 * and the application context, builds one pooled HTTP client, and sets up the global image loader
 * with an icon fallback and memory and disk caching. It then calls init. init registers the crash
 * handler, the debug flag and the map and location SDKs, but only when the privacy flag stored in
 * AppData is set. Three device lists are cached in static fields: each getter parses the JSON text
 * kept in AppData on first use, and each setter updates both the cache and the stored text. A list
 * of open activities lets them all be finished together.
 */
package com.fw.gps.otj.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.amap.api.location.AMapLocationClient;
import com.fw.gps.model.UserModel;
import com.fw.gps.otj.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CrashHandler;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用类
 */
public class Application extends MultiDexApplication implements OnMapsSdkInitializedCallback {
	/** 是否为调试模式 */
	public static boolean isLog;
	public boolean m_bKeyRight = true;
	/** 实例 */
	private static Application mInstance;
	/** 存储所有activity */
	private List<Activity> activities = new ArrayList<Activity>();

	public static Map<Integer, UserModel> UserMap = new HashMap<Integer, UserModel>();
	public static List<UserModel> UserList = new ArrayList<UserModel>();
	public static String App = "OTJ GPS";

	private HttpClient httpClient;

	public static String Histroy;

	/**
	 * Cached parse of the stored device list. It stays null until first read or set, and also
	 * after a failed parse, so the next call parses again.
	 */
	private static JSONArray _deviceListArray;

	/**
	 * Needs onCreate to have set mInstance first. The stored text must be a JSON object whose
	 * "arr" key holds an array; if parsing fails, the stack trace is printed and null is returned.
	 */
	public static JSONArray GetDeviceListArray() {
		if (_deviceListArray == null) {
			try {
				JSONObject json = new JSONObject(AppData.GetInstance(mInstance).getDeviceListArray());
				_deviceListArray = json.getJSONArray("arr");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return _deviceListArray;
	}

	/**
	 * Pass both the array and the JSON text that holds it under "arr". Later runs rebuild the
	 * cache from that text, not from the array.
	 */
	public void SetDeviceListArray(JSONArray arr, String json) {
		_deviceListArray = arr;
		AppData.GetInstance(mInstance).setDeviceListArray(json);
	}

	/**
	 * Two more cached lists that follow the same lazy-parse and persist pattern, each with its own
	 * AppData entry.
	 */
	private static JSONArray _lanyadeviceListArray;
	private static JSONArray _lanyadeviceListArray1;

	public static JSONArray GetlanyaDeviceListArray() {
		if (_lanyadeviceListArray == null) {
			try {
				JSONObject json = new JSONObject(AppData.GetInstance(mInstance).GetlanyaDeviceListArray());
				_lanyadeviceListArray = json.getJSONArray("arr");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return _lanyadeviceListArray;
	}

	public void SetlanyaDeviceListArray(JSONArray arr, String json) {
		_lanyadeviceListArray = arr;
		AppData.GetInstance(mInstance).SetlanyaDeviceListArray(json);
	}

	public static JSONArray GetlanyaDeviceListArray1() {
		if (_lanyadeviceListArray1 == null) {
			try {
				JSONObject json = new JSONObject(AppData.GetInstance(mInstance).GetlanyaDeviceListArray1());
				_lanyadeviceListArray1 = json.getJSONArray("arr");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return _lanyadeviceListArray1;
	}

	public void SetlanyaDeviceListArray1(JSONArray arr, String json) {
		_lanyadeviceListArray1 = arr;
		AppData.GetInstance(mInstance).SetlanyaDeviceListArray1(json);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before anything else so that the static getters, which read AppData through
		// mInstance, work from here on.
		mInstance = this;
		context = getApplicationContext();

		// A single client serves the whole app, and its thread-safe connection manager lets
		// several threads share it.
		httpClient = createHttpClient();

		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.icon).showImageOnFail(R.drawable.icon)
				.cacheInMemory(true).cacheOnDisc(true).build();

		// ImageLoader配置信息
		ImageLoaderConfiguration imageconfig = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(options)
				.discCacheSize(50 * 1024 * 1024)
				.discCacheFileCount(100)
				.writeDebugLogs()
				.build();

		// 全局初始化此配置
		ImageLoader.getInstance().init(imageconfig);
		// init is public and does nothing until AppData reports the privacy flag. Calling it again
		// after that flag is set runs the SDK setup then.
		init();

	}

	public void init() {
		if (AppData.GetInstance(this).getPrivacy()) {
			CrashHandler crashHandler = CrashHandler.getInstance();
			// 注册crashHandler
			crashHandler.init(getApplicationContext());
			// 判断APP是否为调试模式
			isLog = Application.isApkDebugable(this);
			// Requests the latest map renderer; the renderer actually chosen is reported back
			// through onMapsSdkInitialized.
			MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
			// Tells the location SDK that the privacy notice was shown and accepted.
			AMapLocationClient.updatePrivacyShow(getApplicationContext(), true, true);
			AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Returns true when the FLAG_DEBUGGABLE bit is set in the app's flags; any exception gives
	 * false.
	 */
	public static boolean isApkDebugable(Context context) {
		try {
			ApplicationInfo info = context.getApplicationInfo();
			return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
		}
		return false;
	}

	private Context context;

	public static Application getInstance() {

		return mInstance;
	}

	public static Application getSelectedDeviceIcon() {

		return mInstance;
	}

	/** 将Activity加入到列表里 */
	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** 将Activity从列表里移除（关闭该Activity时调用） */
	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** 关闭所有activity */
	public void finishAll() {
		try {
			// Activities that are already finishing are skipped. If the list changes during the
			// loop, the ConcurrentModificationException restarts the whole pass, and activities
			// finished in the first pass are skipped by isFinishing.
			for (Activity activity : activities) {
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		} catch (ConcurrentModificationException e) {
			finishAll();
		}
	}

	private HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
		HttpProtocolParams.setUseExpectContinue(params, true);

		// Connect and read timeouts are both 20 s, and the socket buffer is 8 KB.
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain and TLS schemes are registered on their default ports, 80 and 443.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(manager, params);
	}

	private void shutdownHttpClient() {
		if (httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
		// Only logs which renderer the maps SDK picked.
		switch (renderer) {
			case LATEST:
				Log.d("MapsDemo", "The latest version of the renderer is used.");
				break;
			case LEGACY:
				Log.d("MapsDemo", "The legacy version of the renderer is used.");
				break;
			default:
				break;
		}
	}

}
