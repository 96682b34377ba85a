/*
 * Registers the device with Google Cloud Messaging and keeps the registration id in the private
 * preferences file "gcm", so getRegistrationId can read it back later, as HomeScreen does at
 * logout. registerInBackground makes the network call on an AsyncTask and reports to an optional
 * listener.
 */
package adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmUtils {

	public static final String SENDER_ID = "731846152934";
	private static final String PREFS = "gcm";
	private static final String KEY_REG_ID = "registration_id";

	public interface RegisterListener {
		void onRegistered(String regId);

		void onError(Exception e);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// The stored registration id, "" when there is none.
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	// Registers off the main thread, stores the id, then reports on the main thread.
	public static void registerInBackground(final Context context, final RegisterListener listener) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					// commit writes synchronously, which is acceptable here because this runs on
					// the background thread.
					prefs(context).edit().putString(KEY_REG_ID, regId).commit();
					return regId;
				} catch (IOException e) {
					// Only IOException is caught; returning the exception object lets
					// onPostExecute tell it apart from a String id.
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (listener == null) return;
				if (result instanceof String) listener.onRegistered((String) result);
				else listener.onError((Exception) result);
			}
		}.execute();
	}
}
