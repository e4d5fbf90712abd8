package com.fw.gps.otj;

import static com.fw.gps.otj.MapScreenSupport.*;
import static com.fw.gps.otj.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.fw.gps.otj.activity.Application;
import com.fw.gps.otj.activity.DeviceHistoryView;
import com.fw.gps.otj.activity.DeviceMessagePosition;
import com.fw.gps.otj.activity.Message;
import com.fw.gps.otj.activity.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;
import java.util.concurrent.Callable;

/** An alarm's position, the web page, the history replay. */
@RunWith(RobolectricTestRunner.class)
public class PositionScreensTest {
	private final Locale locale = Locale.getDefault();

	@Before
	public void open() throws Exception {
		signedIn();
	}

	@After
	public void end() throws Exception {
		tearDown();
		Locale.setDefault(locale);
		Application.Histroy = null;
	}

	private static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	@Test
	public void alarmPositionWithAddressAndDistance() throws Exception {
		signIn(1, "demo", "demo2024");
		Message m = start(Message.class);
		ListView lv = (ListView) m.findViewById(R.id.listView);
		MessageTest.waitForRows(lv, 6);
		Locale.setDefault(Locale.CHINA);
		AMapLocationClient.setTestLocation(22.555, 114.07);
		// the SOS alarm of Car 01
		final DeviceMessagePosition a = start(DeviceMessagePosition.class, MessageTest.tap(m, lv, 3));
		AMap map = map(a);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.tv_address).equals("22.54620 N, 114.06410 E")
						&& a.findViewById(R.id.ll_me).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Car 01", text(a, R.id.tv_name));
		assertNotNull(markerAt(map, 22.5462, 114.0641));
		waitForCamera(map, 22.5462, 114.0641);
		assertEquals(16, map.getCameraPosition().zoom, 0.01);
		assertTrue(text(a, R.id.tv_distance).startsWith("1."));
		click(a, R.id.ib_person);
		waitForCamera(map, 22.555, 114.07);
		click(a, R.id.rl_hidden);
		assertEquals(View.GONE, a.findViewById(R.id.ll_address).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ib_show).getVisibility());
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
	public void emptyHistoryClosesTheReplay() throws Exception {
		Application.Histroy = "{\"state\":0,\"devices\":[]}";
		DeviceHistoryView a = start(DeviceHistoryView.class);
		map(a);
		waitForToast(R.string.no_result);
		assertTrue(a.isFinishing());
	}
}
