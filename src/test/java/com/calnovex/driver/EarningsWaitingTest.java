/*
 * Robolectric tests that sign the driver in against the in-process TaxiServer, reach the earnings
 * and waiting screens through HomeScreen's buttons, and check what those screens show and open.
 * Each test starts from setUp's server and signed-in session. The helpers build each next activity
 * from the intent its predecessor recorded, so a screen is reached only by the route a user takes.
 * The clock helper moves the time the instrumented app classes read, which drives the report links
 * and the waiting timer. The waiting tests then check the rows the timer adds and that a newly
 * built WaitingActivity shows the stored rows again.
 */
package com.calnovex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import taxiserver.TaxiServer;

/** Earnings (AccountActivity), report page (WebViewAccount), waiting timer (WaitingActivity), from HomeScreen.
 *  The app's own classes are instrumented, so that their System.currentTimeMillis is the host's clock. */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.calnovex.driver")
public class EarningsWaitingTest {
	/**
	 * The server is started before the sign-in, so the session is set up against it; every test
	 * here then begins signed in as driver 1001.
	 */
	@Before
	public void setUp() {
		AppRun.server();
		BreakMapHelpTest.signIn();
	}

	/** The activity that HomeScreen's button opens, as the host records it. */
	private static Intent fromHome(int button) {
		// setup() runs create, start and resume before the click; the intent that comes back is
		// only recorded, not started, so callers build the target activity from it themselves.
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		home.findViewById(button).performClick();
		return AppRun.nextActivity(home);
	}

	/**
	 * Returns the earnings screen only once the previous-month figure has text, taken as the sign
	 * that its data has arrived; tests that read the figures rely on this wait.
	 */
	private static AccountActivity account() {
		Intent next = fromHome(R.id.btEarningsH);
		assertTrue(AppRun.opens(next, AccountActivity.class));
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
		AppRun.until(() -> text(a, R.id.tv_prev_month_value).length() > 0);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Set by each tap to the intent that opened WebViewAccount, so a test can build that report
	 * page afterwards; every tap overwrites it.
	 */
	private static Intent opened;

	/** Taps a figure; the report url of the WebViewAccount it opens. */
	private static String tap(Activity a, int id) {
		a.findViewById(id).performClick();
		opened = AppRun.nextActivity(a);
		assertTrue(AppRun.opens(opened, WebViewAccount.class));
		return opened.getStringExtra("url");
	}

	/** Driver 1001's income from the trips finished on the day or month that the prefix names. */
	private static String income(Object prefix) {
		// Sums the amount of each completed booking of driver 1001 whose finished value starts
		// with the prefix; a YearMonth prints as yyyy-MM, so for example the prefix 2025-06
		// matches every finish in that month.
		double s = 0;
		for (Map<String, String> b : TaxiServer.records("bookings"))
			if ("1001".equals(b.get("driver_id")) && "completed".equals(b.get("status")) && b.get("finished").startsWith(prefix.toString()))
				s += Double.parseDouble(b.get("amount"));
		// Locale.US keeps the decimal point whatever the host locale, e.g. a total of 1234.5 gives
		// ₹ 1234.50.
		return String.format(Locale.US, "₹ %.2f", s);
	}

	/** Puts the app's clock at this local time. */
	private static void clock(int year, int month, int day, int hour, int minute) {
		// Converts the local date-time through the default zone to epoch milliseconds, so the app
		// sees the wall-clock hour and minute passed in, e.g. clock(2025, 6, 10, 10, 5) reads as
		// 10:05.
		SystemClock.setCurrentTimeMillis(LocalDate.of(year, month, day).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	/**
	 * Texts of the layout's children in order; a child that is not a TextView makes the cast fail.
	 */
	private static List<String> rows(Activity a, int layout) {
		List<String> l = new ArrayList<>();
		ViewGroup g = a.findViewById(layout);
		for (int i = 0; i < g.getChildCount(); i++) l.add(((TextView) g.getChildAt(i)).getText().toString());
		return l;
	}

	@Test
	public void earningsShowDriverAndIncome() {
		AccountActivity a = account();
		assertEquals("Ravi Kumar", text(a, R.id.tvName_account));
		assertEquals("9876543210", text(a, R.id.tvMobA_account));
		// Day figures are compared with fixed strings, while the month figures are compared with
		// sums recomputed from the bookings for the current and the previous YearMonth.
		assertEquals("₹ 243.50", text(a, R.id.tv_today_value));
		assertEquals("₹ 530.25", text(a, R.id.tv_prev_day_value));
		assertEquals(income(YearMonth.now()), text(a, R.id.tv_this_month_value));
		assertEquals(income(YearMonth.now().minusMonths(1)), text(a, R.id.tv_prev_month_value));
		// Advances the main looper in 200 ms steps until the progress bar is gone; the profile
		// image must then hold a drawable.
		AppRun.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // Picasso hands on its batch after 200 ms
			return a.findViewById(R.id.progressBarA).getVisibility() == View.GONE;
		});
		assertNotNull(((ImageView) a.findViewById(R.id.ivProfilePicP)).getDrawable());
	}

	@Test
	public void reportPageLoadsTheTappedDaysUrl() {
		// Puts the app's clock at the host's current time, so that LocalDate.now() here and the
		// app agree on today's day, month and year in the url.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		LocalDate d = LocalDate.now();
		String url = tap(account(), R.id.tv_today);
		assertEquals("https://login.taxiapp.example/supervisor/daily.php?id=1001&day=" + d.getDayOfMonth() + "&month=" + d.getMonthValue()
				+ "&year=" + d.getYear(), url);
		// The report page is built from the recorded intent; it toasts the url, and the WebView's
		// last loaded url must be that same url.
		WebViewAccount w = Robolectric.buildActivity(WebViewAccount.class, opened).setup().get();
		assertEquals(url, ShadowToast.getTextOfLatestToast());
		assertEquals(url, shadowOf(w.webView).getLastLoadedUrl());
	}

	@Test
	public void previousDayAndMonthNameTheRealDateAndNoImageToasts() {
		// A session saved with an empty image url, which makes the earnings screen toast that the
		// server has no image.
		new SessionManager(RuntimeEnvironment.getApplication()).saveToken(TaxiServer.token("1001"), "1001", "501", "");
		AccountActivity a = account();
		assertEquals("no image on server ", ShadowToast.getTextOfLatestToast());
		String daily = "https://login.taxiapp.example/supervisor/daily.php?id=1001", monthly = daily.replace("daily", "monthly");
		// The clock is moved after the screen is open, because the links are computed at tap time;
		// 1 March 2024 gives a previous day of 29 February, 2024 being a leap year.
		clock(2024, 3, 1, 10, 0);
		assertEquals(daily + "&day=29&month=2&year=2024", tap(a, R.id.tv_prev_day));
		clock(2025, 1, 1, 10, 0);
		// 1 January 2025 gives 31 December 2024, crossing both the month and the year.
		assertEquals(daily + "&day=31&month=12&year=2024", tap(a, R.id.tv_prev_day));
		// The previous month of January 2025 wraps to month 12 of 2024, while this month stays
		// month 1 of 2025.
		assertEquals(monthly + "&month=12&year=2024", tap(a, R.id.tv_prev_month));
		assertEquals(monthly + "&month=1&year=2025", tap(a, R.id.tv_this_month));
	}

	@Test
	public void waitingPeriodIsTimedStoredAndShownAgain() {
		Intent next = fromHome(R.id.btWaitingH);
		assertTrue(AppRun.opens(next, WaitingActivity.class));
		WaitingActivity w = Robolectric.buildActivity(WaitingActivity.class, next).setup().get();
		// A wait from 10:05 to 10:30 adds one row of start, stop and minutes (25) to linearLayout1
		// and sets the total; a new screen from the same intent must show that row in
		// linearLayout2, so the period is stored beyond the screen.
		clock(2025, 6, 10, 10, 5);
		w.findViewById(R.id.btStartWaiting).performClick();
		clock(2025, 6, 10, 10, 30);
		w.findViewById(R.id.btStopWaiting).performClick();
		assertEquals(List.of("10:05", "10:30", "25"), rows(w, R.id.linearLayout1));
		assertEquals("25", text(w, R.id.tvWttime));
		WaitingActivity again = Robolectric.buildActivity(WaitingActivity.class, next).setup().get();
		assertEquals(List.of("10:05", "10:30", "25"), rows(again, R.id.linearLayout2));
		assertEquals("25", text(again, R.id.tvWttime));
	}

	@Test
	public void timerRefusesOutOfTurnCountsAcrossHoursAndDeletes() {
		WaitingActivity w = Robolectric.buildActivity(WaitingActivity.class).setup().get();
		clock(2025, 6, 10, 9, 50);
		// A stop before any start, and a second start before a stop, are both refused with a
		// toast.
		w.findViewById(R.id.btStopWaiting).performClick();
		assertEquals("Please press start waiting button first", ShadowToast.getTextOfLatestToast());
		w.findViewById(R.id.btStartWaiting).performClick();
		w.findViewById(R.id.btStartWaiting).performClick();
		assertEquals("Please press stop waiting button first", ShadowToast.getTextOfLatestToast());
		// 9:50 to 11:10 crosses an hour: 10 minutes to 10:00, 60 to 11:00 and 10 more make 80.
		clock(2025, 6, 10, 11, 10);
		w.findViewById(R.id.btStopWaiting).performClick();
		assertEquals(List.of("09:50", "11:10", "80"), rows(w, R.id.linearLayout1));
		assertEquals("80", text(w, R.id.tvWttime));
		// button3 deletes the stored periods, so a newly built screen shows no rows in
		// linearLayout2.
		w.findViewById(R.id.button3).performClick();
		assertEquals(List.of(), rows(Robolectric.buildActivity(WaitingActivity.class).setup().get(), R.id.linearLayout2));
		// after the delete, a wait from 23:50 to 0:15 counts 25 min, and only it
		clock(2025, 6, 10, 23, 50);
		w.findViewById(R.id.btStartWaiting).performClick();
		// The stop falls on the next calendar day: 10 minutes to midnight plus 15 after it gives
		// 25.
		clock(2025, 6, 11, 0, 15);
		w.findViewById(R.id.btStopWaiting).performClick();
		assertEquals("25", text(w, R.id.tvWttime));
		WaitingActivity again = Robolectric.buildActivity(WaitingActivity.class).setup().get();
		assertEquals(List.of("23:50", "00:15", "25"), rows(again, R.id.linearLayout2));
		assertEquals("25", text(again, R.id.tvWttime));
	}
}
