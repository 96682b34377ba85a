/*
 * Robolectric tests of login, shift start and the launcher after sign-in, run against the
 * in-process TaxiServer with a fixed GPS position. Tests reach the login screen through the
 * launcher and wait for a push registration id before typing; a sign-in opens SignUpTwo, whose
 * shift send leads to HomeScreen. The click helper uses the shadow's checked click, so a disabled
 * or hidden view fails the test, and then waits for a new toast or for the activity to finish.
 * Assertions read both the app's SessionManager and the server's users and shifts records, so each
 * check covers what is saved on both sides.
 */
package com.calnovex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adapter.GcmUtils;
import taxiserver.TaxiServer;

/** Login, shift start, and the launcher once a shift is started. */
@RunWith(AppTestRunner.class)
public class LoginTest {
	static final String EMAIL = "ravi.kumar@example.com", PASSWORD = "driver123";

	@Before
	public void setUp() {
		AppRun.server();
		AppRun.gps(28.6139, 77.2090);
	}

	/** The screen the launcher opens. */
	private static Intent launch() {
		return AppRun.nextActivity(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
	}

	private static Map<String, String> session() {
		return new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails();
	}

	private static Map<String, String> driver() {
		return TaxiServer.find("users", "id", "1001");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks as a user does (only an enabled, shown view), then waits for a toast or the next screen. */
	private static void click(Activity a, int id) {
		// Counts the toasts before the click; the wait ends at the next toast or when the activity
		// finishes, so the helper serves refusals and successful moves on alike.
		int toasts = ShadowToast.shownToastCount();
		assertTrue(shadowOf((View) a.findViewById(id)).checkedPerformClick());
		AppRun.until(() -> ShadowToast.shownToastCount() > toasts || a.isFinishing());
	}

	/** From the launcher with no saved driver: the login screen, once Play services gave it a push id. */
	private static MainActivity loginScreen() {
		Intent next = launch();
		assertTrue(AppRun.opens(next, MainActivity.class));
		MainActivity login = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Waits for a stored registration id, since sign-in sends it and driverSignsIn compares it
		// with the server's gcm field.
		AppRun.until(() -> !GcmUtils.getRegistrationId(login).isEmpty());
		return login;
	}

	private static MainActivity signIn(String email, String password) {
		MainActivity login = loginScreen();
		type(login, R.id.etEmail, email);
		type(login, R.id.etpassword, password);
		click(login, R.id.btSignIn);
		return login;
	}

	/** The shift screen that the driver's sign-in opens, once its profile has loaded. */
	private static SignUpTwo shiftScreen(Intent next) {
		SignUpTwo shift = Robolectric.buildActivity(SignUpTwo.class, next).setup().get();
		// linS turns visible once the driver's profile has loaded.
		AppRun.until(() -> shift.findViewById(R.id.linS).getVisibility() == View.VISIBLE);
		return shift;
	}

	@Test
	public void driverSignsIn() {
		MainActivity login = signIn(EMAIL, PASSWORD);
		Intent next = AppRun.nextActivity(login);
		assertTrue(AppRun.opens(next, SignUpTwo.class));
		assertEquals("1001", next.getStringExtra("id"));
		Map<String, String> user = session();
		// The server must hold a token equal to the saved one; the ids and the image url saved in
		// the session are those of driver 1001.
		assertNotNull(driver().get("token"));
		assertEquals(driver().get("token"), user.get("token"));
		assertEquals("1001", user.get("driverId"));
		assertEquals("501", user.get("cabId"));
		assertEquals("https://login.example/images/drivers/1001.png", user.get("image_url"));
		assertEquals(GcmUtils.getRegistrationId(login), driver().get("gcm"));
	}

	@Test
	public void driverStartsShiftAndLauncherReturnsHome() {
		Intent next = AppRun.nextActivity(signIn(EMAIL, PASSWORD));
		SimpleDateFormat sent = new SimpleDateFormat("h:mm a  yyyy-MM-dd", Locale.US); // start field, two spaces, date
		String before = sent.format(new Date());
		SignUpTwo shift = shiftScreen(next);
		List<String> now = List.of(before, sent.format(new Date())); // the minute may turn meanwhile
		assertEquals("Ravi Kumar", text(shift, R.id.tvDisplayName));
		assertEquals("9876543210", text(shift, R.id.tvMob));
		View wheel = shift.findViewById(R.id.progressBarSS);
		AppRun.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso hands on its results in batches
			return wheel.getVisibility() == View.GONE;
		});
		assertNotNull(((ImageView) shift.findViewById(R.id.ivProfilePicS)).getDrawable());
		assertEquals(0, ShadowToast.shownToastCount());

		assertTrue(shadowOf((View) shift.findViewById(R.id.etEndtimeS)).checkedPerformClick());
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 18:05 on the picker is written to the end field in 12-hour form, as 6:05 PM.
		picker.updateTime(18, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("6:05 PM", text(shift, R.id.etEndtimeS));

		click(shift, R.id.btSignUp2S);
		assertTrue(AppRun.opens(AppRun.nextActivity(shift), HomeScreen.class));
		List<Map<String, String>> shifts = TaxiServer.records("shifts");
		assertEquals(1, shifts.size());
		assertEquals("1001", shifts.get(0).get("driver_id"));
		String start = shifts.get(0).get("start_time");
		assertTrue(now.contains(start));
		// start_time is the start field, two spaces and a ten-character yyyy-MM-dd date, so
		// cutting the last ten characters leaves the field text with its two spaces; end_time is
		// 6:05 PM, one space and that same date.
		assertEquals(text(shift, R.id.etStartTimeS) + "  ", start.substring(0, start.length() - 10));
		assertEquals("6:05 PM " + start.substring(start.length() - 10), shifts.get(0).get("end_time"));
		assertEquals("SignUpDone", session().get("signUpDone"));

		// next time the app starts: home again, while the server knows the token
		assertTrue(AppRun.opens(launch(), HomeScreen.class));
		// the driver signed in elsewhere: this token is no longer known, the session is cleared and login opens
		TaxiServer.token("1001");
		// The launch with an unknown token clears token and signUpDone; the further launch checks
		// that login still opens with the session left empty.
		assertTrue(AppRun.opens(launch(), MainActivity.class));
		assertNull(session().get("token"));
		assertNull(session().get("signUpDone"));
		assertTrue(AppRun.opens(launch(), MainActivity.class));
	}

	@Test
	public void loginChecksFieldsAsTypedAndAsksBeforeExit() {
		MainActivity login = loginScreen();
		EditText email = login.findViewById(R.id.etEmail), password = login.findViewById(R.id.etpassword);
		View signIn = login.findViewById(R.id.btSignIn);
		// Errors appear as text is typed; sign-in is enabled only while both fields pass, and a
		// seven-letter password with a trailing space still fails.
		type(login, R.id.etEmail, "driver@");
		assertEquals("Email id is not valid!", email.getError().toString());
		type(login, R.id.etEmail, EMAIL);
		assertNull(email.getError());
		type(login, R.id.etpassword, "abcdefg");
		assertEquals("Password should be more than 7 characters!", password.getError().toString());
		assertFalse(signIn.isEnabled());
		type(login, R.id.etpassword, "abcdefg "); // checked trimmed
		assertFalse(signIn.isEnabled());
		type(login, R.id.etpassword, "abcdefgh");
		assertNull(password.getError());
		assertTrue(signIn.isEnabled());
		type(login, R.id.etEmail, "driver@");
		assertFalse(signIn.isEnabled());

		login.onBackPressed(); // asks first
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to Exit?", shadowOf(ask).getMessage().toString());
		// The negative button keeps the screen; the positive one finishes it and starts the home
		// screen through CATEGORY_HOME.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(login.isFinishing());
		login.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		assertTrue(shadowOf(login).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void refusedLoginsShowTheirToastAndSaveNothing() {
		String[][] cases = { { EMAIL, "driver124", "Invaild password entered" },
				{ "nobody@example.com", PASSWORD, "Invalid username entered" },
				{ "meera.shah@example.com", "meera1234", "Cann't login as Passenger" } };
		// Each refusal keeps the login screen, opens nothing and saves no token.
		for (String[] c : cases) {
			MainActivity login = signIn(c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertFalse(login.isFinishing());
			assertNull(shadowOf(login).getNextStartedActivity());
			assertNull(session().get("token"));
		}
		MainActivity login = loginScreen();
		type(login, R.id.etEmail, EMAIL);
		type(login, R.id.etpassword, PASSWORD);
		// With no active network, sign-in only toasts, and the server never gets a token for the
		// driver.
		shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		click(login, R.id.btSignIn);
		assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
		assertNull(driver().get("token"));
	}

	@Test
	public void failedShiftSendIsNotTakenForDone() {
		SignUpTwo shift = shiftScreen(AppRun.nextActivity(signIn(EMAIL, PASSWORD)));
		View wheel = shift.findViewById(R.id.progressBarSS), send = shift.findViewById(R.id.btSignUp2S);
		AppRun.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the photo has loaded
			return wheel.getVisibility() == View.GONE;
		});
		type(shift, R.id.etEndtimeS, "6:05 PM");
		// The trust store property is restored in finally, so later https connections in this JVM
		// work again.
		String trusted = System.getProperty("javax.net.ssl.trustStore");
		System.setProperty("javax.net.ssl.trustStore", "none"); // the network fails: no https connection can be made
		try {
			assertTrue(shadowOf(send).checkedPerformClick());
			// The send button turns enabled again once the failed request ends, which is what the
			// wait relies on.
			AppRun.until(send::isEnabled);
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trusted);
		}
		assertFalse(shift.isFinishing());
		assertNull(shadowOf(shift).getNextStartedActivity());
		assertNull(session().get("signUpDone"));
		click(shift, R.id.btSignUp2S); // sent again, now the network is back
		assertTrue(AppRun.opens(AppRun.nextActivity(shift), HomeScreen.class));
		// Exactly one shift record: the failed send stored none.
		assertEquals(1, TaxiServer.records("shifts").size());
	}

	@Test
	public void shiftScreenRefusesEmptyEndLogoutAndStaleToken() {
		Intent next = AppRun.nextActivity(signIn(EMAIL, PASSWORD));
		SignUpTwo shift = shiftScreen(next);
		// An empty end time refuses the send before any shift is stored, and logout is refused on
		// this screen with the session kept.
		click(shift, R.id.btSignUp2S);
		assertEquals("One or more Field cannot be empty", ShadowToast.getTextOfLatestToast());
		assertTrue(TaxiServer.records("shifts").isEmpty());
		assertTrue(shadowOf(shift).clickMenuItem(R.id.Logout));
		assertEquals("cannot logout from this screen", ShadowToast.getTextOfLatestToast());
		assertNotNull(session().get("token"));

		TaxiServer.token("1001"); // signed in elsewhere
		// A new shift screen built while the token is stale sends the driver to login and clears
		// the saved token.
		SignUpTwo stale = Robolectric.buildActivity(SignUpTwo.class, next).setup().get();
		Intent login = AppRun.nextActivity(stale);
		assertTrue(AppRun.opens(login, MainActivity.class));
		assertEquals("Session expired. Please login to continue", ShadowToast.getTextOfLatestToast());
		assertNull(session().get("token"));
	}
}
