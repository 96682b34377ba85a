/*
 * Helpers shared by activities: a connectivity check, a logout that restarts at the login screen,
 * and a local receiver for booking updates per activity. registerReciver and UnregisterReciver
 * share the static receivers map keyed by activity, so each activity holds at most one receiver;
 * HomeScreen registers in onResume and unregisters in onPause.
 */
package adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.calnovex.driver.BookingDetail;
import com.calnovex.driver.MainActivity;
import com.calnovex.driver.SessionManager;

import java.util.HashMap;
import java.util.Map;

public class Endpoints {

	// Sent by BookingNotificationService with the booking id in "bid".
	private static final String ACTION_BOOKING_UPDATED = "ACTION_BOOKING_UPDATED";

	private static final Map<Activity, BroadcastReceiver> receivers = new HashMap<Activity, BroadcastReceiver>();

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and the lack of an active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	// Ends the session and shows the login screen on a new task.
	public static void forwardToLogin(Activity activity) {
		new SessionManager(activity).logoutUser();
		Intent i = new Intent(activity, MainActivity.class);
		// NEW_TASK together with CLEAR_TASK drops the existing back stack, so Back from the login
		// screen cannot return to signed-in screens.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(i);
		activity.finish();
	}

	// While registered, a booking update opens that booking in BookingDetail.
	public static void registerReciver(final Activity activity) {
		// Unregistering first means a second call for the same activity replaces its receiver
		// rather than leaving two, each of which would open the booking.
		UnregisterReciver(activity);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Intent i = new Intent(activity, BookingDetail.class);
				i.putExtra("bid", intent.getStringExtra("bid"));
				activity.startActivity(i);
			}
		};
		receivers.put(activity, receiver);
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
				new IntentFilter(ACTION_BOOKING_UPDATED));
	}

	public static void UnregisterReciver(Activity activity) {
		BroadcastReceiver receiver = receivers.remove(activity);
		if (receiver != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
		}
	}
}
