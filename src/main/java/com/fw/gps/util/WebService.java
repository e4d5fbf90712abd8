package com.fw.gps.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fw.MProgressDialog;
import com.fw.gps.otj.R;
import com.fw.gps.otj.activity.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Client of the platform's web service: POST <address>/<method> with the parameters as form
 * fields; the reply body goes to the listeners. A failed request (no connection, status other
 * than 200) calls no listener.
 */
public class WebService {

	public interface WebServiceListener {
		void onWebServiceReceive(String method, int id, String result);
	}

	private Context context;
	private String url;
	private int id;
	private String method;
	private String progressMessage;
	private List<WebServiceListener> listeners = new ArrayList<WebServiceListener>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public WebService(Context context, int id, boolean progress, String method) {
		this(context, null, id, progress ? context.getString(R.string.loading) : null, method);
	}

	public WebService(Context context, int id, String progressMessage, String method) {
		this(context, null, id, progressMessage, method);
	}

	public WebService(Context context, int id, boolean progress, String method, boolean flag) {
		this(context, id, progress, method);
	}

	public WebService(Context context, int id, String progressMessage, String method, boolean flag) {
		this(context, id, progressMessage, method);
	}

	/** The url keeps its path and takes the scheme, host and port of the address setting. */
	public WebService(Context context, String url, int id, boolean progress, String method) {
		this(context, url, id, progress ? context.getString(R.string.loading) : null, method);
	}

	private WebService(Context context, String url, int id, String progressMessage, String method) {
		this.context = context;
		this.id = id;
		this.method = method;
		this.progressMessage = progressMessage;
		String address = System.getProperty("webservice.url", context.getString(R.string.web_service_url));
		if (url != null) {
			Uri a = Uri.parse(address);
			address = a.getScheme() + "://" + a.getEncodedAuthority() + Uri.parse(url).getEncodedPath();
		}
		this.url = address + "/" + method;
	}

	public void addWebServiceListener(WebServiceListener listener) {
		listeners.add(listener);
	}

	/** Sends on a worker thread; the listeners get the reply on the main thread. */
	public void SyncGet(final Map<String, ?> params) {
		final MProgressDialog dialog = showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = request(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (dialog != null) {
								dialog.dismiss();
							}
						} catch (Exception e) {
						}
						receive(result);
					}
				});
			}
		}).start();
	}

	/**
	 * The listeners get the reply on the calling thread before this returns. The callers run it
	 * on the main thread, where Android allows no network I/O, so a worker sends while the
	 * caller waits.
	 */
	public void SyncGetReturnByThread(final Map<String, ?> params) {
		final String[] result = new String[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				result[0] = request(params);
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			return;
		}
		receive(result[0]);
	}

	private MProgressDialog showProgress() {
		if (progressMessage == null || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return null;
		}
		try {
			MProgressDialog dialog = MProgressDialog.createDialog(context);
			dialog.setMessage(progressMessage);
			dialog.show();
			return dialog;
		} catch (Exception e) {
			return null;
		}
	}

	private String request(Map<String, ?> params) {
		try {
			List<NameValuePair> fields = new ArrayList<NameValuePair>();
			for (Map.Entry<String, ?> e : params.entrySet()) {
				fields.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			HttpResponse response = Application.getInstance().getHttpClient().execute(post);
			String text = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == 200) {
				return text;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void receive(String result) {
		if (result == null) {
			return;
		}
		for (WebServiceListener listener : listeners) {
			listener.onWebServiceReceive(method, id, result);
		}
	}
}
