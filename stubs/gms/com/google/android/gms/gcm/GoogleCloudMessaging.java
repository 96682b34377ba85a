// Stand-in for Google Play services (not served here): only the members this app calls.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) instance = new GoogleCloudMessaging();
		return instance;
	}

	// Each registration gives a new id.
	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}

	public void unregister() throws IOException { }
}
