/*
 * Shows the page given in the "url" extra inside a WebView, with the "search" extra as the title.
 * JavaScript, DOM storage, databases and geolocation are enabled, and every link loads inside the
 * same view. Back first steps through the WebView history and closes the screen only when no
 * earlier page remains.
 */
package com.fw.gps.otj.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.gps.otj.R;

public class NavigationView extends BActivity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigationview);

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		((TextView) findViewById(R.id.textView_Title)).setText(getIntent()
				.getStringExtra("search"));

		webView = (WebView) findViewById(R.id.webView);

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);

		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// The geolocation database is kept in the app-private "database" directory.
		String dir = this.getApplicationContext()
				.getDir("database", Context.MODE_PRIVATE).getPath();

		// 启用地理定位
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setGeolocationDatabasePath(dir);

		webView.requestFocus();

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this WebView, and returning true stops the system from
				// handling it.
				view.loadUrl(url);
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Geolocation is granted to every requesting origin, but with retain set to false
				// the grant is not remembered.
				callback.invoke(origin, true, false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});

		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves to the previous page while there is one; otherwise it falls through to the
		// activity's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
