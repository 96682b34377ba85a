package com.calnovex.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import taxiserver.TaxiServer;

/** What the tests share: the replacement server, the host's GPS, waiting for background work. */
final class AppRun {
	private AppRun() {
	}

	/** The server on this machine, with the data file's records, answering https alone: the app sends nothing in the clear. */
	static void server() {
		TaxiServer.start();
		TaxiServer.reset();
		TaxiServer.httpsOnly = true;
	}

	/** Idles the main looper until the condition holds (AsyncTasks run on real threads). */
	static void until(BooleanSupplier condition) {
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		fail("timed out");
	}

	/** Waits for the next activity that the app starts from this activity or the application, as the host records it. */
	static Intent nextActivity(Activity from) {
		final Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
				|| (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	static boolean opens(Intent intent, Class<? extends Activity> activity) {
		return intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName());
	}

	/** A GPS fix, as the host's location manager reports it. */
	static void gps(double latitude, double longitude) {
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
	}
}
