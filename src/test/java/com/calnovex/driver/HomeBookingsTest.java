/*
 * Robolectric tests for the home screen and the booking screens reached from it, run against the
 * in-process TaxiServer with a session saved as login and shift start leave it. Each test builds
 * HomeScreen, waits for list adapters to reach a row count, clicks rows, buttons and menu items,
 * and follows the recorded intents into detail activities. The home field keeps the last built
 * HomeScreen controller so the After method can pause it. Server records are edited in place
 * (statuses, labels, a null record, a new token) to drive the refresh, paging, filtering and
 * expired-session paths.
 */
package com.calnovex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import adapter.BackgroundLocationService;
import taxiserver.TaxiServer;

/** Home, my bookings, booking detail, market, duty detail, history. */
@RunWith(AppTestRunner.class)
public class HomeBookingsTest {
	/**
	 * Controller of the HomeScreen most recently built by home(), null until a test builds one;
	 * home() replaces it, so only the latest one is paused after the test.
	 */
	private ActivityController<HomeScreen> home;

	@Before
	public void setUp() {
		AppRun.server();
		signIn(TaxiServer.token("1001"));
	}

	@After
	public void leave() {
		if (home != null) home.pause(); // stops the market's reload timer
	}

	/** The session as login (saveToken) and shift start leave it. */
	private static void signIn(String token) {
		// Writes the keys a login and a shift start would, so HomeScreen opens online without
		// passing through those screens; the token argument lets a test choose a current or a
		// stale token.
		SessionManager s = new SessionManager(RuntimeEnvironment.getApplication());
		s.saveToken(token, "1001", "501", "http://login.example/images/drivers/1001.png");
		s.saveOnlineOffline("ONLINE");
		s.saveDriverName("Ravi", "9876543210");
		s.saveLastName("Kumar");
		s.saveSignUpDone("SignUpDone");
	}

	/**
	 * A negative row count skips the wait; otherwise waits until the list shows exactly that many
	 * rows, e.g. home(4) for the driver's four bookings.
	 */
	private HomeScreen home(int rows) {
		home = Robolectric.buildActivity(HomeScreen.class).setup();
		if (rows >= 0) rows(home.get(), rows);
		return home.get();
	}

	private static ListView rows(Activity a, int n) {
		// Polls until the list has an adapter with n rows; HistoryActivity has its own list id,
		// and the home fragments share lvBookingsssM.
		AppRun.until(() -> {
			ListView lv = (ListView) a.findViewById(a instanceof HistoryActivity ? R.id.listViewH : R.id.lvBookingsssM);
			return lv.getAdapter() != null && lv.getAdapter().getCount() == n;
		});
		return (ListView) a.findViewById(a instanceof HistoryActivity ? R.id.listViewH : R.id.lvBookingsssM);
	}

	private static View row(ListView lv, int pos) {
		// Asks the adapter for a new view with no view to recycle, so rows that are off screen can
		// be read too.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Intent tap(Activity a, ListView lv, int pos) {
		// Clicks with the row view, position and adapter item id, as the list's item listener
		// receives them; the intent it records is returned unstarted.
		lv.performItemClick(row(lv, pos), pos, lv.getAdapter().getItemId(pos));
		return AppRun.nextActivity(a);
	}

	/**
	 * Sends a down, ten moves 20 ms apart and an up at 400 ms, each move a tenth of the way
	 * further, e.g. 10 to 400 moves through 49, 88 and so on up to 400.
	 */
	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10, fromY + (toY - fromY) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 10, toY, 0));
	}

	/** Scrolls the list to its last row and lets it settle, as a fling by the user would. */
	private static void scrollToEnd(ListView lv) {
		lv.smoothScrollToPosition(lv.getAdapter().getCount() - 1);
		// Two seconds of main-looper time let the smooth scroll finish and the list's scroll
		// listener see its last row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Today shifted by the given number of days in the given pattern, e.g. day(3, "yyyy-MM-dd")
	 * for a pickup three days ahead.
	 */
	private static String day(int plus, String pattern) {
		return LocalDate.now().plusDays(plus).format(DateTimeFormatter.ofPattern(pattern));
	}

	@Test
	public void homeReachesEachFragmentAndScreen() {
		// -1 skips the row wait, as this test checks only the header, the started location service
		// and the screens each button reaches.
		HomeScreen h = home(-1);
		assertEquals("ONLINE", ((TextView) h.findViewById(R.id.tvOnlineOffline)).getText().toString());
		assertEquals(BackgroundLocationService.class.getName(),
				shadowOf(h).getNextStartedService().getComponent().getClassName());
		assertTrue(h.getSupportFragmentManager().findFragmentById(R.id.frame_home) instanceof BookingsFragment);
		int[] buttons = { R.id.btMarketH, R.id.btBreakH, R.id.btWhereH, R.id.btHelpH, R.id.btBookingsH };
		Class<?>[] shown = { MarketBookingFragment.class, PobFragment.class, AccountFragment.class, HelpFragment.class,
				BookingsFragment.class };
		for (int i = 0; i < buttons.length; i++) {
			h.findViewById(buttons[i]).performClick();
			// Idling the main looper lets the fragment transaction commit before frame_home is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(shown[i], h.getSupportFragmentManager().findFragmentById(R.id.frame_home).getClass());
		}
		int[] screens = { R.id.btHistoryH, R.id.btEarningsH, R.id.btWaitingH };
		Class<?>[] opened = { HistoryActivity.class, AccountActivity.class, WaitingActivity.class };
		// These three buttons open activities rather than fragments; each recorded intent is
		// checked for its target class.
		for (int i = 0; i < screens.length; i++) {
			h.findViewById(screens[i]).performClick();
			assertTrue(AppRun.opens(AppRun.nextActivity(h), opened[i].asSubclass(Activity.class)));
		}
	}

	@Test
	public void myBookingsLastFirstPullShowsPrebookingsAndRowOpensDetail() throws Exception {
		HomeScreen h = home(4);
		ListView lv = rows(h, 4);
		String[] ids = { "5004", "5003", "5002", "5001" };
		// The newest booking comes first, so the ids run from 5004 down to 5001.
		for (int i = 0; i < 4; i++) assertEquals(ids[i], text(row(lv, i), R.id.locationBBB));
		assertEquals(day(3, "yyyy-MM-dd") + " 11:15:00", text(row(lv, 0), R.id.tv_pickup_time));
		assertEquals("Karol Bagh", text(row(lv, 0), R.id.tvIdB));
		drag(lv, 10, 400); // pull to refresh
		((BookingsFragment) h.getSupportFragmentManager().findFragmentById(R.id.frame_home)).gtask2.get(9, TimeUnit.SECONDS);
		assertEquals(4, lv.getAdapter().getCount()); // the shown rows change on the UI thread only, not in the background
		// Once the main thread runs the result, the list shrinks to the two prebookings, 5003 then
		// 5002.
		rows(h, 2);
		assertEquals("5003", text(row(lv, 0), R.id.locationBBB));
		assertEquals("5002", text(row(lv, 1), R.id.locationBBB));
		// The Refresh menu item toasts and reloads the full list of four.
		shadowOf(h).clickMenuItem(R.id.Refreshff);
		assertEquals("Refreshing", ShadowToast.getTextOfLatestToast());
		rows(h, 4);
		// Position 3 holds the oldest booking, 5001, whose id reaches BookingDetail as the pid
		// extra.
		Intent detail = tap(h, lv, 3);
		assertTrue(AppRun.opens(detail, BookingDetail.class));
		assertEquals("5001", detail.getStringExtra("pid"));
	}

	@Test
	public void myBookingsPageByPage() {
		// Eight more accepted bookings with ids 5201 to 5208 and pickup timestamps, in seconds, 4
		// + i days from now; ten rows make a full page.
		for (int i = 1; i <= 8; i++) // 12 bookings: a full page and 2 more
			TaxiServer.records("bookings").add(new HashMap<>(Map.of("id", "520" + i, "driver_id", "1001", "pickupLabel", "Saket",
					"destinationLabel", "Aerocity", "status", "accepted", "timestamp", "" + (System.currentTimeMillis() / 1000 + 86400 * (4 + i)))));
		HomeScreen h = home(10);
		BookingsFragment b = (BookingsFragment) h.getSupportFragmentManager().findFragmentById(R.id.frame_home);
		assertEquals("5206", text(row(rows(h, 10), 0), R.id.locationBBB));
		// next and previous are the fragment's paging buttons; previous returns to a full first
		// page of ten.
		b.next.performClick();
		assertEquals("5208", text(row(rows(h, 2), 0), R.id.locationBBB));
		b.previous.performClick();
		rows(h, 10);
	}

	@Test
	public void bookingDetailStartMeterSavesPassengerAndOpensMeter() {
		HomeScreen h = home(4);
		BookingDetail d = Robolectric.buildActivity(BookingDetail.class, tap(h, rows(h, 4), 3)).setup().get();
		// Waits for the start-meter button to turn enabled, taken here as the sign that the
		// booking's details have arrived.
		AppRun.until(() -> d.btStartMeter.isEnabled());
		assertEquals("Connaught Place, New Delhi", d.tvPickup.getText().toString());
		assertEquals("Indira Gandhi International Airport T3", d.tvDestination.getText().toString());
		assertEquals("accepted", d.tvStatus.getText().toString());
		assertEquals("2001 9811122233", d.tvPassenger.getText().toString());
		// Starting the meter passes the booking id as bid and stores the passenger id and mobile
		// in the session.
		d.btStartMeter.performClick();
		Intent meter = AppRun.nextActivity(d);
		assertTrue(AppRun.opens(meter, StartMeterActivity.class));
		assertEquals("5001", meter.getStringExtra("bid"));
		SessionManager s = new SessionManager(d);
		assertEquals("2001", s.getUserDetails().get(SessionManager.KEY_BOOKING_P_ID));
		assertEquals("9811122233", s.getUserDetails().get(SessionManager.KEY_PASS_MOBILE));
	}

	@Test
	public void marketPagesReloadsWhileShownAndRowOpensDuty() throws Exception {
		HomeScreen h = home(4);
		h.findViewById(R.id.btMarketH).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MarketBookingFragment m = (MarketBookingFragment) h.getSupportFragmentManager().findFragmentById(R.id.frame_home);
		// The market list pages by ten: the first page starts at 6001, the next holds two rows
		// from 6011, and after that short page the next button is hidden.
		ListView lv = rows(h, 10);
		assertEquals("6001", text(row(lv, 0), R.id.idD));
		assertEquals(day(0, "dd-MM-yyyy") + " 12:00:00", text(row(lv, 0), R.id.tv_pickup_time_M));
		m.next.performClick();
		rows(h, 2);
		assertEquals("6011", text(row(lv, 0), R.id.idD));
		assertEquals(View.GONE, m.next.getVisibility());
		m.previous.performClick();
		rows(h, 10);
		// The reload timer and its executor are private fields, so they are read by reflection to
		// check the schedule now and the shutdown later.
		Field f = MarketBookingFragment.class.getDeclaredField("scheduledFuture");
		f.setAccessible(true);
		ScheduledFuture<?> timer = (ScheduledFuture<?>) f.get(m); // the reload, due again within 10 s
		assertTrue(!timer.isDone() && timer.getDelay(TimeUnit.MILLISECONDS) <= 10000);
		f = MarketBookingFragment.class.getDeclaredField("scheduler");
		f.setAccessible(true);
		ExecutorService pool = (ExecutorService) f.get(m);
		Intent duty = tap(h, lv, 1);
		assertTrue(AppRun.opens(duty, DutiesDetail.class));
		assertEquals("6002", duty.getStringExtra("pid"));
		assertEquals("market", duty.getStringExtra("titleBookingList"));
		assertEquals(day(0, "dd-MM-yyyy") + " 12:30:00", duty.getStringExtra("pickuptime"));
		// Leaving the market for bookings must cancel the pending reload and shut its executor
		// down.
		h.findViewById(R.id.btBookingsH).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(timer.isCancelled());
		assertTrue(pool.isShutdown()); // and its thread ends: each start makes a new one
	}

	@Test
	public void marketLoadsAgainAfterAFailedFirstLoad() {
		HomeScreen h = home(4);
		TaxiServer.records("bookings").add(null); // a broken record: the server answers 500, not JSON
		h.findViewById(R.id.btMarketH).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MarketBookingFragment m = (MarketBookingFragment) h.getSupportFragmentManager().findFragmentById(R.id.frame_home);
		// Waits for the failed first load to finish before removing the broken record; the refresh
		// must then load the first page normally.
		AppRun.until(() -> m.gtask.getStatus() == AsyncTask.Status.FINISHED);
		TaxiServer.records("bookings").remove(null);
		shadowOf(h).clickMenuItem(R.id.Refreshff);
		assertEquals("6001", text(row(rows(h, 10), 0), R.id.idD));
	}

	@Test
	public void dutyDetailShowsTheMarketBooking() {
		HomeScreen h = home(4);
		h.findViewById(R.id.btMarketH).performClick();
		// Row 3 of the first market page (6004) opens DutiesDetail; the status text filling in
		// marks its load as done.
		DutiesDetail d = Robolectric.buildActivity(DutiesDetail.class, tap(h, rows(h, 10), 3)).setup().get();
		AppRun.until(() -> d.tvStatus.getText().length() > 0);
		assertEquals("Market Booking", d.getTitle().toString());
		assertEquals("6004", d.tvId.getText().toString());
		assertEquals("Vasant Kunj", d.tvPickup.getText().toString());
		assertEquals("Aerocity", d.tvDestination.getText().toString());
		assertEquals(day(0, "dd-MM-yyyy") + " 13:45:00", d.tvPickupTime.getText().toString());
	}

	@Test
	public void historyPagesOnScrollAndRowOpensDuty() {
		HomeScreen h = home(4);
		h.findViewById(R.id.btHistoryH).performClick();
		HistoryActivity hist = Robolectric.buildActivity(HistoryActivity.class, AppRun.nextActivity(h)).setup().get();
		// History loads ten rows with a Page 1 toast; scrolling to the end loads the remaining
		// two, and a further scroll only toasts that there are no more.
		ListView lv = rows(hist, 10);
		assertEquals("Page 1", ShadowToast.getTextOfLatestToast());
		assertEquals("4002", text(row(lv, 0), R.id.idD));
		scrollToEnd(lv);
		rows(hist, 12);
		assertEquals("Page 2", ShadowToast.getTextOfLatestToast());
		assertEquals("4011", text(row(lv, 11), R.id.idD));
		scrollToEnd(lv);
		assertEquals("No more bookings", ShadowToast.getTextOfLatestToast());
		// The first history row, 4002, opens DutiesDetail titled as a booking detail rather than a
		// market booking.
		DutiesDetail d = Robolectric.buildActivity(DutiesDetail.class, tap(hist, lv, 0)).setup().get();
		AppRun.until(() -> d.tvStatus.getText().length() > 0);
		assertEquals("Booking Detail", d.getTitle().toString());
		assertEquals("completed", d.tvStatus.getText().toString());
		assertEquals(day(0, "dd-MM-yyyy") + " 08:10:00", d.tvPickupTime.getText().toString());
	}

	@Test
	public void pagingAndFilterRules() {
		// market: the scroll listener loads the next page at the end of a full page; a short page has no more
		HomeScreen h = home(4);
		h.findViewById(R.id.btMarketH).performClick();
		ListView lv = rows(h, 10);
		scrollToEnd(lv);
		rows(h, 2);
		assertEquals("6012", text(row(lv, 1), R.id.idD));
		scrollToEnd(lv);
		assertEquals("No more bookings", ShadowToast.getTextOfLatestToast());
		assertEquals(2, lv.getAdapter().getCount());
		// pull to refresh keeps pending prebookings ("Pending" too) with a destination over 4 characters
		TaxiServer.find("bookings", "id", "5002").put("status", "Pending");
		// 5003's destination becomes exactly four characters, so after the pull only 5002 is left.
		TaxiServer.find("bookings", "id", "5003").put("destinationLabel", "Home");
		h.findViewById(R.id.btBookingsH).performClick();
		ListView b = rows(h, 4);
		drag(b, 10, 400);
		rows(h, 1);
		assertEquals("5002", text(row(b, 0), R.id.locationBBB));
		// and only for a 4-character driver id
		TaxiServer.records("users").add(new HashMap<>(Map.of("id", "101", "type", "drv")));
		TaxiServer.find("bookings", "id", "5002").put("driver_id", "101");
		signIn(TaxiServer.token("101"));
		ListView c = rows(home(1), 1);
		drag(c, 10, 400);
		rows(home.get(), 0);
		assertTrue(home.get().findViewById(R.id.emptyElementMB).isShown());
	}

	/**
	 * Checks the expired-session route: login opens, the toast shows, the screen finishes and the
	 * saved token is removed.
	 */
	private static void sentToLogin(Activity a) {
		assertTrue(AppRun.opens(AppRun.nextActivity(a), MainActivity.class));
		assertEquals("Session expired. Please login to continue", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertNull(new SessionManager(a).getUserDetails().get(SessionManager.KEY_TOKEN));
	}

	@Test
	public void rejectedTokenSendsEachScreenToLogin() {
		// Keeps the current token, so each screen below can be signed in again with it after the
		// previous one cleared the session.
		String old = new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("token");
		TaxiServer.token("1001"); // signed in elsewhere: the saved token is no longer the driver's
		HomeScreen h = home(0); // my bookings has no such branch: its list stays empty
		h.findViewById(R.id.btMarketH).performClick();
		sentToLogin(h);
		Intent[] opens = { new Intent().putExtra("pid", "5001"), new Intent().putExtra("pid", "6001"), new Intent() };
		Class<?>[] screens = { BookingDetail.class, DutiesDetail.class, HistoryActivity.class };
		// Each screen is built with the stale token restored and must send the driver to login on
		// its own.
		for (int i = 0; i < 3; i++) {
			signIn(old);
			opens[i].setClass(RuntimeEnvironment.getApplication(), screens[i]);
			sentToLogin(Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opens[i]).setup().get());
		}
	}
}
