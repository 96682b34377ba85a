/*
 * Drives HomeScreen in Robolectric against the local TaxiServer. setUp resets the server and
 * writes a signed-in session for driver 1001. Each test taps a home button through home(), then
 * checks server records, the session and the views. The break flows reopen HomeScreen; the map
 * test fakes GPS and the geocoder.
 */
package com.calnovex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.MySupportMapFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import taxiserver.TaxiServer;

/** Break (PobFragment), where am I (AccountFragment), help (HelpFragment), all from HomeScreen. */
@RunWith(AppTestRunner.class)
public class BreakMapHelpTest {
	/**
	 * Matches the shape NNNN-NN-NN NN:NN:NN that the tests expect for break start and stop times.
	 */
	static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

	/** The host's geocoder, answering with the address a test gives. */
	@Implements(Geocoder.class)
	public static class Geo {
		/**
		 * Static, so a test sets it before the activity geocodes; nothing here resets it between
		 * tests.
		 */
		static List<Address> found;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return found;
		}
	}

	/** Driver 1001 signed in, as login and shift start leave the session. */
	static void signIn() {
		SessionManager s = new SessionManager(RuntimeEnvironment.getApplication());
		s.saveToken(TaxiServer.token("1001"), "1001", "501", "https://login.example/images/drivers/1001.png");
		s.saveDriverName("Ravi", "9876543210");
		s.saveLastName("Kumar");
		s.saveOnlineOffline("ONLINE");
		s.saveSignUpDone("SignUpDone");
	}

	@Before
	public void setUp() {
		// The server is reset before each test, so collections such as "breaks" start from the
		// data file's records.
		AppRun.server();
		signIn();
	}

	/** HomeScreen (opened by this intent, or as launched) with one of its buttons tapped. */
	private static HomeScreen home(Intent intent, int button) {
		// setup runs create, start and resume, so onResume has already set the label and
		// registered the receiver before the tap.
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class, intent).setup().get();
		home.findViewById(button).performClick();
		// Idles the main looper so the fragment transaction committed by the click runs before the
		// caller inspects views.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	private static Map<String, String> session() {
		return new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails();
	}

	@Test
	public void lunchBreakGoesOffline() {
		HomeScreen home = home(null, R.id.btBreakH);
		assertFalse(home.findViewById(R.id.btStopBreak).isShown());
		home.findViewById(R.id.btStartBreak).performClick();
		AlertDialog purposes = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the purposes list is the lunch break, and clicking it starts the break with no
		// further input.
		assertEquals("Lunch Break", purposes.getListView().getAdapter().getItem(1));
		shadowOf(purposes).clickOnItem(1);
		// Starting a break reopens HomeScreen; the test waits for that intent because the request
		// runs on a background thread.
		Intent next = AppRun.nextActivity(home);
		assertTrue(AppRun.opens(next, HomeScreen.class));
		Map<String, String> b = TaxiServer.records("breaks").get(0);
		assertEquals("1001", b.get("driver_id"));
		assertEquals("Lunch Break", b.get("reason"));
		assertTrue(b.get("start").matches(TIME));
		assertEquals("offline", TaxiServer.find("users", "id", "1001").get("state"));
		assertEquals("OFFLINE", session().get("OnOff"));
		// The break id saved in the session must equal the id of the server's new record.
		assertEquals(b.get("id"), session().get("breakid"));
		home = home(next, R.id.btBreakH);
		assertEquals("OFFLINE", ((TextView) home.findViewById(R.id.tvOnlineOffline)).getText().toString());
		assertFalse(home.findViewById(R.id.btStartBreak).isShown());
		assertTrue(home.findViewById(R.id.btStopBreak).isShown());
	}

	@Test
	public void otherPurposeSendsTypedTextAndStopBreakGoesOnline() {
		HomeScreen home = home(null, R.id.btBreakH);
		home.findViewById(R.id.btStartBreak).performClick();
		// Item 4 opens a second dialog whose first child view is the text field for the purpose.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(other).getView()).getChildAt(0)).setText("Fuel stop");
		other.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		home = home(AppRun.nextActivity(home), R.id.btBreakH);
		// b refers to the server's stored record itself, so the assertions after stopping read the
		// updated stop field from the same map.
		Map<String, String> b = TaxiServer.records("breaks").get(0);
		assertEquals("Fuel stop", b.get("reason"));
		assertEquals("", b.get("stop"));

		home.findViewById(R.id.btStopBreak).performClick();
		Intent next = AppRun.nextActivity(home);
		assertTrue(AppRun.opens(next, HomeScreen.class));
		assertEquals(1, TaxiServer.records("breaks").size());
		assertTrue(b.get("stop").matches(TIME));
		assertEquals("online", TaxiServer.find("users", "id", "1001").get("state"));
		assertEquals("ONLINE", session().get("OnOff"));
		home = home(next, R.id.btBreakH);
		assertEquals("ONLINE", ((TextView) home.findViewById(R.id.tvOnlineOffline)).getText().toString());
		assertTrue(home.findViewById(R.id.btStartBreak).isShown());
		assertFalse(home.findViewById(R.id.btStopBreak).isShown());
	}

	@Test
	public void breakServerErrorSavesNoBreakId() {
		SessionManager s = new SessionManager(RuntimeEnvironment.getApplication());
		// The session describes a break already in progress with id 77, offline.
		s.saveOnlineOffline("OFFLINE");
		s.saveStartStopButton("ON");
		s.saveBreakId("77");
		TaxiServer.records("breaks").add(new HashMap<>(Map.of("id", "9"))); // no driver: calculate_break.php answers 500
		HomeScreen home = home(null, R.id.btBreakH);
		home.findViewById(R.id.btStopBreak).performClick();
		// Waits for either the error toast or a started activity, so the test does not hang
		// whichever outcome the app produces.
		AppRun.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("All Null") || shadowOf(home).peekNextStartedActivity() != null);
		// A failed stop must leave the saved break id unchanged.
		assertEquals("77", session().get("breakid"));
	}

	@Test
	@Config(shadows = Geo.class)
	public void whereAmIMarksTheFixWithItsAddress() {
		// Enables the GPS provider and pushes this fix, which the screen then reads as the last
		// known location.
		AppRun.gps(28.6139, 77.2090);
		Address a = new Address(Locale.getDefault());
		a.setAddressLine(0, "Janpath");
		a.setLocality("New Delhi");
		a.setAdminArea("Delhi");
		a.setCountryName("India");
		// The shadow geocoder answers with this one address for any coordinates.
		Geo.found = List.of(a);
		HomeScreen home = home(null, R.id.btWhereH);
		GoogleMap map = ((MySupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_main_map_detailAA)).getMap();
		assertEquals(1, map.getMarkers().size());
		LatLng at = map.getMarkers().get(0).getPosition();
		assertEquals(28.6139, at.latitude, 1e-9);
		assertEquals(77.2090, at.longitude, 1e-9);
		assertEquals(at.latitude, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(at.longitude, map.getCameraPosition().target.longitude, 1e-9);
		// The camera must be centred on the marker at zoom 16.
		assertEquals(16f, map.getCameraPosition().zoom, 0);
		// The address parts are joined with commas in the order line, locality, admin area,
		// country.
		assertEquals("Janpath,New Delhi,Delhi,India", ((TextView) home.findViewById(R.id.tvorigindd_account)).getText().toString());

		// Removing the active network makes the connectivity check report offline, so tapping the
		// button again should show the no-network dialog with its try-again view.
		shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		home.findViewById(R.id.btWhereH).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog noNetwork = ShadowDialog.getLatestDialog();
		assertTrue(noNetwork.isShowing());
		assertNotNull(noNetwork.findViewById(R.id.tv_try_again));
	}

	@Test
	public void helpOpensBlankActivity() {
		HomeScreen home = home(null, R.id.btHelpH);
		home.findViewById(R.id.tvCallH).performClick();
		Intent next = AppRun.nextActivity(home);
		assertTrue(AppRun.opens(next, BlankActivity.class));
		// BlankActivity is created from the captured intent so its toast can be read.
		Robolectric.buildActivity(BlankActivity.class, next).setup();
		assertEquals("Success1", ShadowToast.getTextOfLatestToast());
	}
}
