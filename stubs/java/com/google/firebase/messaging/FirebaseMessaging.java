// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the push token), which cannot start
// in this build. The token fetch fails as it does on a phone without Google Play services.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public Task<String> getToken() {
		return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
	}
}
