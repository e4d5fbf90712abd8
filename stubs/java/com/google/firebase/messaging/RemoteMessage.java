// Stand-in for Firebase Cloud Messaging's RemoteMessage. Built from a Bundle as a push arrives:
// "from", the notification's "gcm.notification.title" and "gcm.notification.body", and the
// other string values as the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			if (!key.equals("from") && !key.startsWith("gcm.") && bundle.get(key) instanceof String) {
				data.put(key, bundle.getString(key));
			}
		}
		return data;
	}

	/**
	 * Null when the message carries no notification title or body.
	 */
	public Notification getNotification() {
		if (bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body")) {
			return new Notification();
		}
		return null;
	}

	public class Notification {
		public String getTitle() {
			return bundle.getString("gcm.notification.title");
		}

		public String getBody() {
			return bundle.getString("gcm.notification.body");
		}
	}
}
