// Stand-in for Google Play services (not served here): only the members this app calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient client;

		public Builder(Context context) { client = new GoogleApiClient(context); }

		public Builder addApi(Api api) { return this; }

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { client.callbacks.add(callbacks); return this; }

		/**
		 * The listener is discarded in this stub, so a failed connection is never reported; Play
		 * services calls it.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

		public GoogleApiClient build() { return client; }
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
	private boolean connecting, connected;

	private GoogleApiClient(Context context) { this.context = context; }

	public Context getContext() { return context; }

	public boolean isConnected() { return connected; }

	public boolean isConnecting() { return connecting; }

	public void connect() {
		if (connected || connecting) return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Connecting always succeeds here, one main-looper turn after connect().
				connecting = false;
				connected = true;
				for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) c.onConnected(null);
			}
		});
	}
}
