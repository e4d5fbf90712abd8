package com.fw.gps.otj;

import static com.fw.gps.otj.MapScreenSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.fw.gps.otj.activity.Application;
import com.fw.gps.otj.activity.DeviceHistoryView;
import com.fw.gps.otj.activity.DeviceInfo;
import com.fw.gps.otj.activity.DeviceMessagePosition;
import com.fw.gps.otj.activity.LastedPostion;
import com.fw.gps.otj.activity.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.server.CoreMethods;

/** One reported position, the latest position as text, the web page, the history replay. */
@RunWith(RobolectricTestRunner.class)
public class PositionScreensTest {
	private final Locale locale = Locale.getDefault();

	@Before
	public void open() throws Exception {
		signedIn();
	}

	@After
	public void end() {
		tearDown();
		Locale.setDefault(locale);
		Application.Histroy = null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	@Test
	public void reportedPositionWithAddressAndDistance() throws Exception {
		Locale.setDefault(Locale.CHINA);
		AMapLocationClient.setTestLocation(22.55, 114.07);
		final DeviceMessagePosition a = start(DeviceMessagePosition.class, intent(DeviceMessagePosition.class)
				.putExtra("lat", 22.5431).putExtra("lng", 114.0579).putExtra("name", "Car 01"));
		AMap map = map(a);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.tv_address).equals("22.54310 N, 114.05790 E")
						&& a.findViewById(R.id.ll_me).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Car 01", text(a, R.id.tv_name));
		assertNotNull(markerAt(map, 22.5431, 114.0579));
		waitForCamera(map, 22.5431, 114.0579);
		assertEquals(16, map.getCameraPosition().zoom, 0.01);
		assertTrue(text(a, R.id.tv_distance).startsWith("1."));
		click(a, R.id.ib_person);
		waitForCamera(map, 22.55, 114.07);
		click(a, R.id.rl_hidden);
		assertEquals(View.GONE, a.findViewById(R.id.ll_address).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ib_show).getVisibility());
	}

	@Test
	public void latestPositionAsTextFromDeviceInfo() throws Exception {
		final DeviceInfo info = start(DeviceInfo.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(info, R.id.tv_latest_postion).length() > 0;
			}
		});
		click(info, R.id.rl_latest_postion);
		LastedPostion a = (LastedPostion) follow(info);
		assertEquals("2024-05-10 10:00:00", text(a, R.id.tv_time));
		assertEquals("22.5804", text(a, R.id.tv_lat));
		assertEquals("114.1331", text(a, R.id.tv_lon));
		assertEquals("22.58040 N, 114.13310 E", text(a, R.id.tv_address));
		click(a, R.id.btn_left);
		assertTrue(a.isFinishing());
	}

	@Test
	public void webPageForUrlKeepsLinksInside() throws Exception {
		String url = server.store.base + "/files/icon.png", link = server.store.base + "/files/photo1.png";
		NavigationView a = start(NavigationView.class, intent(NavigationView.class).putExtra("search", "Help")
				.putExtra("url", url));
		assertEquals("Help", text(a, R.id.textView_Title));
		WebView w = (WebView) a.findViewById(R.id.webView);
		ShadowWebView web = shadowOf(w);
		assertEquals(url, web.getLastLoadedUrl());
		assertTrue(w.getSettings().getJavaScriptEnabled());
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(w, link));
		assertEquals(link, web.getLastLoadedUrl());
		web.setCanGoBack(true);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(a.isFinishing());
	}

	@Test
	public void replayOfHistoryGivenByTheHost() throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		q.put("DeviceID", "1");
		q.put("StartTime", "2024/05/10 00:00:00");
		q.put("EndTime", "2024/05/10 23:59:59");
		q.put("ShowLBS", "1");
		Application.Histroy = new CoreMethods(server.store).GetDevicesHistory(q);
		final DeviceHistoryView a = start(DeviceHistoryView.class);
		final AMap map = map(a);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !map.getPolylines().isEmpty();
			}
		});
		assertNull(Application.Histroy);
		// 12 points, two of them at the parking place
		assertEquals(11, map.getPolylines().get(0).getOptions().getPoints().size());
		final SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar_play);
		((SeekBar) a.findViewById(R.id.seekBar_Speed)).setProgress(100);
		click(a, R.id.checkBox_play);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getInfoWindowMarker() != null;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !((CheckBox) a.findViewById(R.id.checkBox_play)).isChecked();
			}
		});
		assertEquals(11, bar.getProgress());
		waitForCamera(map, 22.5804, 114.1331);
		map.clickMarker(markerAt(map, 22.561, 114.108));
		assertEquals(6, bar.getProgress());
		click(a, R.id.mylocation_button_back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void emptyHistoryClosesTheReplay() throws Exception {
		Application.Histroy = "{\"state\":0,\"devices\":[]}";
		DeviceHistoryView a = start(DeviceHistoryView.class);
		map(a);
		waitForToast(R.string.no_result);
		assertTrue(a.isFinishing());
	}
}
