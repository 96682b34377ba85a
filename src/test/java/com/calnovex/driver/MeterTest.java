package com.calnovex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.BackgroundLocationService;
import adapter.BackgroundMeterService;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.common.GooglePlayServicesUtil;

import taxiserver.TaxiServer;

/** The taxi meter, the meter service and the cab location service. */
@RunWith(AppTestRunner.class)
public class MeterTest {
	static final double LAT = 28.6139, LNG = 77.2090;
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<StartMeterActivity> meter;
	ServiceController<BackgroundMeterService> service;

	@Before
	public void setUp() {
		AppRun.server();
		AppRun.gps(LAT, LNG);
		SessionManager s = new SessionManager(app);
		s.saveToken(TaxiServer.token("1001"), "1001", "501", "");
		s.saveOnlineOffline("ONLINE");
		s.saveDriverName("Ravi", "9876543210");
		s.saveSignUpDone("SignUpDone");
	}

	@After
	public void tearDown() {
		// the support library keeps one LocalBroadcastManager with this test's receivers: the next test starts without them
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** A GPS fix 3 s after the last (the meter asks for one every 3 s); then the main looper runs. */
	static void fix(double lat, double lng) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) meter.get().findViewById(id)).getText().toString();
	}

	void click(int id) {
		meter.get().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The toll or parking dialog, with this amount typed. */
	void amount(int id, String value) {
		click(id);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(1)).setText(value);
		ok();
	}

	Intent nextService(Class<?> c) {
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	void startMeter() {
		startMeter("5001");
	}

	/** Signed in: BookingDetail of this booking, its Start Meter, then the meter's Start Meter, Yes; the host runs the meter service. */
	void startMeter(String bid) {
		BookingDetail detail = Robolectric.buildActivity(BookingDetail.class,
				new Intent(app, BookingDetail.class).putExtra("bid", bid)).setup().get();
		AppRun.until(() -> detail.findViewById(R.id.btStartMeterBD).isEnabled());
		detail.findViewById(R.id.btStartMeterBD).performClick();
		Intent next = AppRun.nextActivity(detail);
		assertTrue(AppRun.opens(next, StartMeterActivity.class));
		meter = Robolectric.buildActivity(StartMeterActivity.class, next).setup();
		assertEquals("Start Meter", text(R.id.start_updatess));
		click(R.id.start_updatess);
		ok();
		AppRun.until(() -> text(R.id.start_updatess).equals("Stop Meter") && text(R.id.tvbaseFare).equals("1.0"));
		assertTrue(stopped(BackgroundLocationService.class));
		service = Robolectric.buildService(BackgroundMeterService.class, nextService(BackgroundMeterService.class)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the app has stopped a service of this class since the last look (the host then destroys it). */
	boolean stopped(Class<?> c) {
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
			if (c.getName().equals(i.getComponent().getClassName())) return true;
		}
		return false;
	}

	static float dist(double lat1, double lat2) {
		float[] r = new float[1];
		Location.distanceBetween(lat1, LNG, lat2, LNG, r);
		return r[0];
	}

	@Test
	@Config(qualifiers = "de-rDE") // a phone whose numbers take a decimal comma: the fare is still shown and parsed
	public void meterChargesTheBookingsTariff() {
		startMeter();
		StartMeterActivity a = meter.get();
		assertEquals(LAT, a.mGoogleMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(LNG, a.mGoogleMap.getCameraPosition().target.longitude, 1e-9);
		Map<String, String> user = new SessionManager(app).getUserDetails();
		assertEquals("50", user.get("baseFare"));
		assertEquals("12", user.get("perkmPrefs"));
		assertEquals("1", user.get("perminPrefs"));
		assertEquals("[0_2, 2_10, 10_1000]", user.get("perkmtiAp"));
		assertEquals("[0, 1.5]", user.get("permintiAVp"));
		assertEquals("journey", TaxiServer.find("bookings", "id", "5001").get("status"));

		// Tariff 1 (data.txt): basef 50, perkm 12, permin 1, km tiers 0_2, 2_10, 10_1000 valued 50, 12, 10, minute tiers
		// 0_10, 10_1000 valued 0, 1.5; tax 5.8%. The ride time is 1 min (the minute the meter starts in).
		fix(LAT + 0.009, LNG);
		// d = 997.47 m, within 2 km and 10 min: the base fare only, (50 + 0) * 1.058 = 52.90
		assertEquals("1.0 ", text(R.id.label_lat_lng));
		assertEquals("52.9", text(R.id.tvTotalFareee));
		fix(LAT + 0.03, LNG);
		assertEquals("3.32 ", text(R.id.label_lat_lng));
		// d = 997.47 + 2327.42 m = 3.32489 km: the first tier's value is the base (50), its rate perkm: 50 + 12 * 2 = 74;
		// the second tier 12 * (3.32489 - 2) = 15.899; time: the first minute tier's value is its base (0), its rate
		// permin: 0 + 1 * 1 = 1; (74 + 15.899 + 1) * 1.058 = 96.17 (with perkm and permin unset, 69.72)
		assertEquals("96.17", text(R.id.tvTotalFareee));
		amount(R.id.tvToll, "20");
		amount(R.id.tvParking, "10");
		assertEquals("20.0", text(R.id.tvTollValue));
		assertEquals("10.0", text(R.id.tvParkingValue));
		fix(LAT + 0.03, LNG); // no move: the same fare, with toll and parking
		assertEquals("126.17", text(R.id.tvTotalFareee));
	}

	@Test
	public void restartMidTripRestoresTheMeterThenUnpaidGoesToCashAndCheckOut() {
		startMeter();
		amount(R.id.tvToll, "20");
		amount(R.id.tvParking, "10");
		fix(LAT + 0.03, LNG);
		// the app restarts mid-trip: the launcher restores the meter
		StartMeterActivity closed = meter.get();
		String closedTotal = text(R.id.tvTotalFareee);
		meter.pause().stop().destroy();
		service.destroy();
		Intent next = AppRun.nextActivity(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
		assertTrue(AppRun.opens(next, StartMeterActivity.class));
		meter = Robolectric.buildActivity(StartMeterActivity.class, next).setup();
		assertEquals("20.0", text(R.id.tvTollValue));
		assertEquals("10.0", text(R.id.tvParkingValue));
		AppRun.until(() -> text(R.id.tvbaseFare).equals("2.0")); // 1 min restored, and the minute the meter goes on in
		assertEquals("Stop Meter", text(R.id.start_updatess));
		service = Robolectric.buildService(BackgroundMeterService.class, nextService(BackgroundMeterService.class)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		fix(LAT + 0.039, LNG);
		assertEquals(LAT + 0.039, meter.get().changedLocation.getLatitude(), 0); // the restored meter asks for fixes
		assertEquals(closedTotal, ((TextView) closed.findViewById(R.id.tvTotalFareee)).getText().toString()); // the closed one no longer meters
		assertEquals(String.format(Locale.US, "%.2f ", (dist(LAT, LAT + 0.03) + dist(LAT + 0.03, LAT + 0.039)) / 1000), text(R.id.label_lat_lng));
		String total = text(R.id.tvTotalFareee);
		stopped(Void.class); // forget the stops so far

		click(R.id.start_updatess);
		AppRun.until(() -> message().endsWith("Pay through cash"));
		assertEquals("User does not have sufficient balance in his wallet. Pay through cash", message());
		assertEquals("User does not have sufficient balance in his wallet", ShadowToast.getTextOfLatestToast());
		assertTrue(stopped(BackgroundMeterService.class));
		service.destroy();
		ok();
		AppRun.until(() -> text(R.id.start_updatess).equals("Check Out"));
		Map<String, String> b = TaxiServer.find("bookings", "id", "5001");
		assertEquals(Double.parseDouble(total), Double.parseDouble(b.get("amount")), 0.001);
		assertEquals(text(R.id.label_lat_lng).trim(), b.get("distance"));
		assertEquals("20.00", b.get("toll"));
		assertEquals("10.00", b.get("parking"));
		assertEquals("2", b.get("ride_time"));
		nextService(BackgroundLocationService.class);

		click(R.id.start_updatess);
		ok();
		assertTrue(AppRun.opens(AppRun.nextActivity(meter.get()), HomeScreen.class));
		assertEquals("completed", b.get("status"));
		assertEquals(0.0, new SessionManager(app).getDoubleDis(), 0);
		assertEquals(0.0, new SessionManager(app).getDoubleFare(), 0);

		// the next booking (5004, tariff 2 in data.txt: base fare 80) starts its own meter and pays its own trip
		meter.pause().stop().destroy();
		startMeter("5004");
		assertEquals("80", new SessionManager(app).getUserDetails().get("baseFare"));
		fix(LAT + 0.048, LNG); // 1 km on from where the first trip ended: the base fare only
		assertEquals("1.0 ", text(R.id.label_lat_lng));
		assertEquals("84.64", text(R.id.tvTotalFareee)); // 80 * 1.058
		click(R.id.start_updatess);
		AppRun.until(() -> message().endsWith("Pay through cash"));
		ok();
		AppRun.until(() -> text(R.id.start_updatess).equals("Check Out"));
		assertEquals("84.64", TaxiServer.find("bookings", "id", "5004").get("amount"));
		assertEquals(Double.parseDouble(total), Double.parseDouble(b.get("amount")), 0.001);
	}

	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The host's geocoder, answering this address for any fix. */
	@Implements(Geocoder.class)
	public static class Geo {
		static final List<Address> ADDRESSES = new ArrayList<>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return ADDRESSES;
		}
	}

	@Test
	@Config(shadows = Geo.class, instrumentedPackages = "com.calnovex.driver") // the app's System.currentTimeMillis: Robolectric's clock
	public void meterDialogsAndButtons() {
		startMeter();
		amount(R.id.tvToll, "");
		assertEquals("This Field cannt be Empty", ShadowToast.getTextOfLatestToast());
		assertEquals("0.0", text(R.id.tvTollValue));

		click(R.id.tvWaiting);
		AlertDialog w = ShadowAlertDialog.getLatestAlertDialog();
		w.findViewById(R.id.btStartWaiting).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		w.findViewById(R.id.btStopWaiting).performClick();
		assertEquals("05", ((TextView) w.findViewById(R.id.tvWttime)).getText().toString());
		assertEquals("5", text(R.id.tvWaitingCh));
		assertEquals("5.0", text(R.id.tvTotalFareee));
		fix(LAT + 0.009, LNG); // the fare keeps the waiting charge: 52.9 + 5
		assertEquals("57.9", text(R.id.tvTotalFareee));
		// reopened, the stored wait is not counted again; a wait from 23:58 to 0:01 counts 3 min
		w.findViewById(R.id.btcross).performClick();
		SystemClock.setCurrentTimeMillis(LocalDate.of(2025, 6, 10).atTime(23, 58).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		click(R.id.tvWaiting);
		w = ShadowAlertDialog.getLatestAlertDialog();
		w.findViewById(R.id.btStartWaiting).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		w.findViewById(R.id.btStopWaiting).performClick();
		assertEquals("08", ((TextView) w.findViewById(R.id.tvWttime)).getText().toString());
		assertEquals("8", text(R.id.tvWaitingCh));

		Address a = new Address(Locale.US);
		a.setAddressLine(0, "Janpath");
		a.setAddressLine(1, "Connaught Place");
		a.setLocality("New Delhi");
		a.setCountryName("India");
		Geo.ADDRESSES.add(a);
		click(R.id.tvlabel_address);
		AppRun.until(() -> text(R.id.address).equals("Janpath, New Delhi, India"));

		click(R.id.btShowHide);
		assertEquals(View.GONE, meter.get().findViewById(R.id.showHideCalLayout).getVisibility());
		assertEquals(View.GONE, meter.get().findViewById(R.id.btcallMeter).getVisibility());
		click(R.id.btShowHide);
		assertEquals(View.VISIBLE, meter.get().findViewById(R.id.showHideCalLayout).getVisibility());
		click(R.id.btcallMeter);
		Intent call = shadowOf(meter.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+910000000000", call.getDataString());
	}

	/** The host without Play services. */
	@Implements(GooglePlayServicesUtil.class)
	public static class NoPlay {
		@Implementation
		protected static int isGooglePlayServicesAvailable(Context context) {
			return 1; // SERVICE_MISSING
		}
	}

	@Test
	@Config(shadows = NoPlay.class)
	public void meterWithoutPlayServicesCloses() {
		assertTrue(Robolectric.buildActivity(StartMeterActivity.class, new Intent(app, StartMeterActivity.class).putExtra("bid", "5001")).create().get().isFinishing());
	}

	List<Intent> broadcasts() {
		List<Intent> sent = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter("new location"));
		return sent;
	}

	@Test
	public void meterServicePostsTheTrackSendsEmergencyContactsOnceAndNotifies() {
		List<Intent> sent = broadcasts();
		startMeter();
		assertEquals(String.valueOf(LAT), new SessionManager(app).getUserDetails().get("startLat"));
		AppRun.until(() -> "9811100001".equals(ReflectionHelpers.getField(service.get(), "emergency_mobile1")));
		List<Map<String, String>> track = TaxiServer.records("track");
		fix(LAT + 0.009, LNG);
		AppRun.until(() -> track.size() == 1 && "".equals(ReflectionHelpers.getField(service.get(), "emergency_mobile1")));
		fix(LAT + 0.009, LNG);
		AppRun.until(() -> track.size() == 2);
		assertEquals("5001", track.get(0).get("booking_id"));
		assertEquals("1001", track.get(0).get("driver_id"));
		assertEquals(String.valueOf(LAT + 0.009), track.get(0).get("latitude"));
		assertEquals(String.valueOf(LNG), track.get(0).get("longitude"));
		assertEquals("9811100001", track.get(0).get("emergency1"));
		assertEquals("9811100002", track.get(0).get("emergency2"));
		assertEquals("", track.get(1).get("emergency1"));
		assertEquals(2, sent.size());
		assertEquals(dist(LAT, LAT + 0.009), sent.get(1).getDoubleExtra("distance", 0), 0);
		assertEquals(LAT + 0.009, sent.get(1).getDoubleExtra("latitude", 0), 0);
		// at the second fix, the distance and fare the activity saved at the first
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		View v = n.contentView.apply(app, new FrameLayout(app));
		// the meters to 2 decimals, in km
		assertEquals(997.47 / 1000 + " Km", ((TextView) v.findViewById(R.id.notify_distance)).getText().toString());
		assertEquals("\u20b9 52.9", ((TextView) v.findViewById(R.id.notify_totalfare)).getText().toString());
		// the service's own meter, saved as text: 10 for the first 1000 m, then 0.01 a metre
		Map<String, String> user = new SessionManager(app).getUserDetails();
		assertEquals(String.valueOf((double) dist(LAT, LAT + 0.009)), user.get("distMeter"));
		assertEquals("10.0", user.get("fareMeter"));
		fix(LAT + 0.03, LNG);
		fix(LAT + 0.039, LNG);
		double d = (double) dist(LAT, LAT + 0.009) + dist(LAT + 0.009, LAT + 0.03) + dist(LAT + 0.03, LAT + 0.039);
		assertEquals(10 + (d - 1000) * 0.01, Double.parseDouble(new SessionManager(app).getUserDetails().get("fareMeter")), 0.005);
		// Play services suspends the connection, then the service is started again: it connects anew and meters on
		ScheduledFuture<?> refresh = ReflectionHelpers.getField(service.get(), "scheduledFuture");
		ExecutorService pool = ReflectionHelpers.getField(service.get(), "scheduler");
		service.get().onConnectionSuspended(1);
		assertTrue(refresh.isCancelled()); // the contact refresh stops with the connection, and starts again with it
		assertTrue(pool.isShutdown()); // and its thread ends: onConnected makes a new one
		service.startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		fix(LAT + 0.048, LNG);
		assertEquals(d + dist(LAT + 0.039, LAT + 0.048), sent.get(sent.size() - 1).getDoubleExtra("distance", 0), 1e-3);
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void meterServiceOnACommaLocalePhoneWithNoLastFixInAFreshProcess() {
		// no GPS fix yet when the service connects; a new process after the app restarted mid-trip (no activity handed over)
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		ReflectionHelpers.setStaticField(BackgroundMeterService.class, "meterActivity", null);
		new SessionManager(app).saveB_id("5001");
		new SessionManager(app).saveBookingP_id("2001");
		List<Intent> sent = broadcasts();
		service = Robolectric.buildService(BackgroundMeterService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		AppRun.until(() -> "9811100001".equals(ReflectionHelpers.getField(service.get(), "emergency_mobile1")));
		fix(LAT, LNG); // the first fix is the start
		assertEquals(String.valueOf(LAT), new SessionManager(app).getUserDetails().get("startLat"));
		fix(LAT + 0.009, LNG);
		assertEquals(2, sent.size());
		assertEquals(0, sent.get(0).getDoubleExtra("distance", -1), 0);
		assertEquals(dist(LAT, LAT + 0.009), sent.get(1).getDoubleExtra("distance", 0), 0);
		assertEquals("10.0", new SessionManager(app).getUserDetails().get("fareMeter"));
	}

	@Test
	public void cabLocationServiceFromHomeScreenPostsEachFix() {
		List<Intent> sent = broadcasts();
		Robolectric.buildActivity(HomeScreen.class).setup();
		ServiceController<BackgroundLocationService> loc = Robolectric.buildService(BackgroundLocationService.class, nextService(BackgroundLocationService.class)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		fix(LAT, LNG + 0.01);
		Map<String, String> cab = TaxiServer.find("cabs", "id", "501");
		AppRun.until(() -> cab.get("longitude").equals(String.valueOf(LNG + 0.01)));
		assertEquals(String.valueOf(LAT), cab.get("latitude"));
		assertEquals(90, Double.parseDouble(cab.get("rotation")), 0.1); // heading east from the last fix
		assertEquals(String.valueOf(LNG + 0.01), PreferenceManager.getDefaultSharedPreferences(app).getString("userLong", null));
		assertEquals(String.valueOf(LAT), PreferenceManager.getDefaultSharedPreferences(app).getString("userLat", null));
		assertEquals(1, sent.size());
		assertEquals(LNG + 0.01, sent.get(0).getDoubleExtra("longitude", 0), 0);

		loc.get().onConnectionSuspended(1); // the client is dropped; the host starts the service again
		loc.startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		fix(LAT, LNG + 0.02);
		AppRun.until(() -> cab.get("longitude").equals(String.valueOf(LNG + 0.02)));
	}
}
