/*
 * Robolectric tests of the driver app's booking push service, its push id registration with the
 * server, the session store and helpers the screens share. Each test calls AppRun.server() first
 * and then builds its own session, since some tests need the driver signed out. signIn writes the
 * session a login leaves, push starts BookingNotificationService as a push would and waits for its
 * booking request, and nextStarted looks for a started screen on an activity and then on the
 * application. Order matters: a screen must be set up before a push for it to receive the booking,
 * and sign-in must come before a push so the request has a token.
 */
package com.calnovex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.AuthAPI;
import adapter.BookingNotificationService;
import adapter.GcmUtils;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import taxiserver.TaxiServer;

/** The booking push, the push id, and the helpers the screens share. */
@RunWith(AppTestRunner.class)
public class PushHelpersTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by the tests to read the notifications the push service posts and to clear them
	 * between pushes.
	 */
	private final NotificationManager nm = app.getSystemService(NotificationManager.class);

	@Before
	public void setUp() {
		AppRun.server();
	}

	/** The session as login and shift start leave it for driver 1001. */
	private SessionManager signIn(String regId) {
		SessionManager s = new SessionManager(app);
		s.saveToken(TaxiServer.token("1001"), "1001", "501", "http://login.example/images/drivers/1001.png");
		// Every caller here passes an empty push id, so the session starts without a registration
		// id.
		s.saveReg_id(regId);
		s.saveOnlineOffline("ONLINE");
		s.saveDriverName("Ravi", "9876543210");
		s.saveLastName("Kumar");
		s.saveSignUpDone("SignUpDone");
		return s;
	}

	private static Map<String, String> driver() {
		return TaxiServer.find("users", "id", "1001");
	}

	/**
	 * The booking id goes in as a long extra, while the screen it opens receives "bid" as a
	 * String, as checked at the first test's end.
	 */
	private Intent pushIntent(long bid, String message) {
		return new Intent(app, BookingNotificationService.class).putExtra("bid", bid).putExtra("message", message);
	}

	/** Starts the service as a push does and waits until its booking request, if any, is done. */
	private void push(long bid, String message) {
		BookingNotificationService s = Robolectric.buildService(BookingNotificationService.class, pushIntent(bid, message)).create().startCommand(0, 1).get();
		// Waits until the service either started no request (gtask null, e.g. with no token) or
		// its task has left RUNNING; asserting earlier would race the booking request.
		AppRun.until(() -> ReflectionHelpers.getField(s, "gtask") == null
				|| ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(s, "gtask")).getStatus() != AsyncTask.Status.RUNNING);
		// Runs the main looper so the task's results, the notification and any broadcast to an
		// open screen, are handled before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// A start may go through the application context instead of the activity, so both are
		// checked; null means neither started a screen.
		return i != null ? i : shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void bookingPushNotifiesAndOpensTheBookingWhileAScreenListens() {
		signIn("");
		ActivityController<WaitingActivity> waiting = Robolectric.buildActivity(WaitingActivity.class).setup();
		// WaitingActivity is resumed here, so the push both notifies and opens BookingDetail
		// through it.
		push(5001L, "New booking: Connaught Place");
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("New booking: Connaught Place", shadowOf(n).getContentTitle());
		assertEquals("New booking: Connaught Place", shadowOf(n).getContentText());
		assertTrue(AppRun.opens(shadowOf(n.contentIntent).getSavedIntent(), HomeScreen.class));
		Intent open = AppRun.nextActivity(waiting.get());
		assertTrue(AppRun.opens(open, BookingDetail.class));
		assertEquals("5001", open.getStringExtra("bid"));

		waiting.pause(); // UnregisterReciver
		nm.cancelAll();
		push(5002L, "Booking changed");
		// With the screen paused, the push still notifies but, as the next line checks, opens
		// nothing.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertNull(nextStarted(waiting.get()));
	}

	@Test
	public void bookingPushNeedsASessionAndAKnownBooking() {
		SessionManager s = signIn("");
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		AppRun.until(() -> !ShadowDialog.getLatestDialog().isShowing()); // its income request done before signIn makes a new token
		s.logoutUser();
		push(5001L, "logged out"); // no token: nothing is fetched
		signIn("");
		push(9999L, "unknown"); // the server has no such booking
		// Neither push posted a notification or opened a screen from the account page.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertNull(nextStarted(account));
	}

	@Test
	public void secondPushWhileTheServiceRunsAndAStickyRestart() {
		signIn("");
		ActivityController<WaitingActivity> waiting = Robolectric.buildActivity(WaitingActivity.class).setup();
		ServiceController<BookingNotificationService> c = Robolectric.buildService(BookingNotificationService.class, pushIntent(5001L, "first")).create().startCommand(0, 1);
		// The second start comes before the first one's request is awaited, so both requests run
		// together.
		c.withIntent(pushIntent(5002L, "second")).startCommand(0, 2);
		String first = AppRun.nextActivity(waiting.get()).getStringExtra("bid");
		// The two bookings may open in either order, hence comparing them as sets.
		assertEquals(new HashSet<>(Arrays.asList("5001", "5002")), new HashSet<>(Arrays.asList(first, AppRun.nextActivity(waiting.get()).getStringExtra("bid"))));
		// Only one notification is listed, and it carries the later push's title.
		assertEquals("second", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
		// No assertion follows: the test only needs this call with a null intent to return without
		// throwing.
		c.get().onStartCommand(null, 0, 3); // the host restarts the sticky service without an intent
	}

	@Test
	public void pushIdRegisteredWithTheServerAndRemovedAtLogout() {
		assertEquals("", GcmUtils.getRegistrationId(app));
		MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The login screen fetches its push id in the background, so the session holds none yet
		// and the next line waits for it.
		assertEquals("", new SessionManager(app).getUserDetails().get(SessionManager.KEY_REG_ID));
		AppRun.until(() -> !GcmUtils.getRegistrationId(app).isEmpty());
		((EditText) login.findViewById(R.id.etEmail)).setText("ravi.kumar@example.com");
		((EditText) login.findViewById(R.id.etpassword)).setText("driver123");
		login.findViewById(R.id.btSignIn).performClick();
		assertTrue(AppRun.opens(AppRun.nextActivity(login), SignUpTwo.class));
		String regId = GcmUtils.getRegistrationId(app);
		// Signing in sent the push id to the server, which keeps it on driver 1001's record.
		assertEquals(regId, driver().get("gcm"));
		String[] got = new String[1];
		// Each callback writes to got[0], an array so the anonymous class can set it; the test
		// waits until it is set.
		AuthAPI.OnGcmRegListener l = new AuthAPI.OnGcmRegListener() {
			public void onRegistered() { got[0] = "registered"; }
			public void onUnregistered() { got[0] = "unregistered"; }
			public void onError(Exception e) { got[0] = e.getMessage(); }
		};
		AuthAPI.registerGCM(new SessionManager(app).getUserDetails().get(SessionManager.KEY_TOKEN), regId, l);
		AppRun.until(() -> got[0] != null);
		assertEquals("registered", got[0]);
		// A successful registration also records the device type on the server.
		assertEquals("android", driver().get("gcm_type"));

		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.Logout);
		assertTrue(AppRun.opens(AppRun.nextActivity(home), MainActivity.class));
		assertFalse(new SessionManager(app).isLoggedIn());
		// Logout removes the push id from the server in the background, so the test waits for the
		// field to go.
		AppRun.until(() -> !driver().containsKey("gcm"));

		got[0] = null;
		AuthAPI.unregisterGCM("no-such-token", regId, l);
		AppRun.until(() -> got[0] != null);
		assertEquals("Invalid or no token passed", got[0]);
		got[0] = null;
		AuthAPI.registerGCM("no-such-token", regId, l); // the server refuses: no success reported
		AppRun.until(() -> got[0] != null);
		assertEquals("Invalid or no token passed", got[0]);
	}

	@Test
	public void sessionChecksLoginAndKeepsItsTwoFilesApart() {
		SessionManager s = new SessionManager(app);
		s.checkLogin();
		assertTrue(AppRun.opens(shadowOf(app).getNextStartedActivity(), MainActivity.class));
		signIn("");
		s.checkLogin();
		assertTrue(AppRun.opens(shadowOf(app).getNextStartedActivity(), HomeScreen.class));

		// The ride time, 33.5, is read back below as raw long bits, hence Double.longBitsToDouble
		// on the map values.
		s.saveDistancefareDouble(12.345, 187.6, 25, 20, 33.5);
		s.saveDistancefareDoubleForNotification(12.345, 187.6);
		Map<String, Long> d = s.getDisFareDetails();
		assertEquals(12.345, s.getDoubleDis(), 0);
		assertEquals(187.6, s.getDoubleFare(), 0);
		assertEquals(33.5, Double.longBitsToDouble(d.get(SessionManager.KEY_RIDE_TIME_DOUBLE)), 0);
		assertEquals(12.345, Double.longBitsToDouble(d.get(SessionManager.KEY_DIST_DOUBLE_NOTF)), 0);
		assertEquals(187.6, Double.longBitsToDouble(d.get(SessionManager.KEY_FARE_DOUBLE_NOTF)), 0);

		// logoutUser drops the token but keeps the distance and fare, while logoutUser2 clears the
		// fare and leaves a login in place.
		s.logoutUser();
		assertFalse(s.isLoggedIn());
		assertNull(s.getUserDetails().get(SessionManager.KEY_TOKEN));
		assertEquals(12.345, new SessionManager(app).getDoubleDis(), 0);
		s.logoutUser2();
		assertEquals(0, new SessionManager(app).getDoubleFare(), 0);
		signIn("");
		s.logoutUser2();
		assertTrue(new SessionManager(app).isLoggedIn());

		s.createLoginSession("ravi.kumar@example.com", "driver123", TaxiServer.token("1001"));
		assertFalse(app.getSharedPreferences("AndroidHivePref", 0).getAll().containsValue("driver123")); // no password kept
	}

	@Test
	public void ioUtilsAndErrorStrings() throws Exception {
		// Lines are joined with no separator and the trailing newline is dropped, so three lines
		// give "onetwothree".
		assertEquals("onetwothree", IoUtils.inputStreamToString(new ByteArrayInputStream("one\ntwo\nthree\n".getBytes())));

		File log = new File(Environment.getExternalStorageDirectory(), "cabapp/log.txt");
		Exception e = new Exception("boom");
		IoUtils.logExceptionToSdCard(e);
		IoUtils.logExceptionToSdCard(e);
		StringBuilder trace = new StringBuilder();
		for (StackTraceElement t : e.getStackTrace()) trace.append(t).append(System.lineSeparator());
		// Each call appends the stack trace, one frame per line, so two calls leave it twice in
		// the file.
		assertEquals(trace.toString() + trace, new String(Files.readAllBytes(log.toPath())));

		// commit writes at once, so the delete below sees both keys and must remove only "token".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "t").putString("keep", "k").commit();
		IoUtils.deleteTokenFromPrefs(app);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("token"));
		assertEquals("k", PreferenceManager.getDefaultSharedPreferences(app).getString("keep", null));
		assertNull(IoUtils.getSelectedCabType(app));
		IoUtils.saveSelectedCabType(app, "Sedan");
		assertEquals("Sedan", IoUtils.getSelectedCabType(app));

		int[] ids = { R.string.connection_error_missing, R.string.connection_error_outdated, R.string.connection_error_disabled,
				R.string.connection_error_sign_in_required, R.string.connection_error_invalid_account,
				R.string.connection_error_needs_resolution, R.string.connection_error_network, R.string.connection_error_internal,
				R.string.connection_error_invalid, R.string.connection_error_misconfigured,
				R.string.connection_error_license_check_failed };
		// Codes 1 to 11 map to the strings in the array's order: code 1 to ids[0], code 11 to
		// ids[10].
		for (int code = 1; code <= 11; code++) {
			assertEquals(app.getString(ids[code - 1]), LocationServiceErrorMessages.getErrorString(app, code));
		}
		// 0, 12 and -1 fall outside that range and all give the unknown-error string.
		for (int code : new int[] { 0, 12, -1 }) {
			assertEquals(app.getString(R.string.connection_error_unknown), LocationServiceErrorMessages.getErrorString(app, code));
		}
	}

	@Test
	public void internetDialogClosesToHomeOrTriesAgain() {
		// With no active network the splash screen shows the internet dialog checked below.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_close).performClick();
		// Close starts the launcher's home screen (ACTION_MAIN with CATEGORY_HOME) and dismisses
		// the dialog.
		Intent home = nextStarted(splash);
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_try_again).performClick();
		// Try again starts the splash screen anew, which checks the connection once more.
		assertTrue(AppRun.opens(nextStarted(splash), SplashScreenActivity.class));
	}
}
