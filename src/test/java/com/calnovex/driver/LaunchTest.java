/*
 * Robolectric tests of SplashScreenActivity, the launcher, against the in-process TaxiServer with
 * a fixed GPS position. Each test sets up a starting state (server version, network, saved
 * session, booking records), builds the launcher and checks which activity it records next, or,
 * with no network, that a try-again dialog shows and nothing opens. launch prints the landing
 * screen's short class name, so a run reports where the app goes from each state.
 */
package com.calnovex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import taxiserver.TaxiServer;

/** The launcher. Also the start command: it prints where the app lands. */
@RunWith(AppTestRunner.class)
public class LaunchTest {
	@Before
	public void setUp() {
		AppRun.server();
		AppRun.gps(28.6139, 77.2090);
	}

	private Intent launch() {
		Intent next = AppRun.nextActivity(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
		System.out.println("Launched SplashScreenActivity; it landed on " + next.getComponent().getShortClassName());
		return next;
	}

	@Test
	public void sameVersionAndNoTokenOpensLogin() {
		Intent next = launch();
		assertTrue(AppRun.opens(next, MainActivity.class));
		MainActivity login = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.etEmail).isShown());
		assertTrue(login.findViewById(R.id.etpassword).isShown());
		assertTrue(login.findViewById(R.id.btSignIn).isShown());
	}

	@Test
	public void otherVersionOpensUpdate() {
		// A server version other than the app's own sends the launcher to the update screen.
		TaxiServer.setConfig("dversionupdate", "2.0");
		assertTrue(AppRun.opens(launch(), UpdateAppActivity.class));
	}

	@Test
	public void noNetworkShowsTryAgain() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A null active network is how the shadow reports that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_try_again));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void savedTripNoLongerRunningLeavesTheSplashForHome() {
		SessionManager s = new SessionManager(RuntimeEnvironment.getApplication());
		s.saveToken(TaxiServer.token("1001"), "1001", "501", "");
		s.saveSignUpDone("SignUpDone");
		// Saves a running journey for booking 5001; whether that booking is completed, gone from
		// the server, or its status request fails, the launcher lands on HomeScreen.
		s.saveMeterStatus("journey", "5001");
		TaxiServer.find("bookings", "id", "5001").put("status", "completed"); // checked out while the app was closed
		assertTrue(AppRun.opens(launch(), HomeScreen.class));
		TaxiServer.records("bookings").remove(TaxiServer.find("bookings", "id", "5001")); // gone from the server
		assertTrue(AppRun.opens(launch(), HomeScreen.class));
		TaxiServer.records("bookings").add(0, null); // a broken record: the status request gets a 500, not JSON
		assertTrue(AppRun.opens(launch(), HomeScreen.class));
	}
}
