/*
 * Driver's home screen. onCreate wires eight buttons to onClick, starts the background location
 * service and, on a first creation, shows BookingsFragment in frame_home. The first five buttons
 * swap fragments in that frame and the other three open activities. onResume refreshes the
 * ONLINE/OFFLINE label from the session and registers the booking-update receiver, which onPause
 * removes, so the receiver is live only while this screen is in the foreground.
 */
package com.calnovex.driver;

import adapter.AuthAPI;
import adapter.BackgroundLocationService;
import adapter.Endpoints;
import adapter.GcmUtils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Main screen after sign-in: hosts the bookings, market, break, map and help fragments, leads to
 * history, earnings and waiting, shows ONLINE/OFFLINE and runs the cab location service.
 */
public class HomeScreen extends FragmentActivity implements View.OnClickListener {

	// progress bar the fragments show and hide
	public static View mGoogleNow;
	SessionManager session;
	TextView tvOnlineOffline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen);
		mGoogleNow = findViewById(R.id.progressBarHome);
		tvOnlineOffline = (TextView) findViewById(R.id.tvOnlineOffline);
		session = new SessionManager(this);

		int[] buttons = { R.id.btBookingsH, R.id.btMarketH, R.id.btBreakH, R.id.btWhereH,
				R.id.btHelpH, R.id.btHistoryH, R.id.btEarningsH, R.id.btWaitingH };
		for (int b : buttons) {
			findViewById(b).setOnClickListener(this);
		}

		// Calling startService on a service that is already running delivers another start command
		// instead of creating a second instance.
		startService(new Intent(this, BackgroundLocationService.class));

		// After a configuration change the fragment manager restores the shown fragment, so adding
		// BookingsFragment again would replace the tab the driver was on.
		if (savedInstanceState == null) {
			show(new BookingsFragment());
		}
	}

	private void show(Fragment fragment) {
		// replace removes whatever fragment the frame held, and nothing is added to the back
		// stack, so Back leaves the activity instead of returning to the previous tab.
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_home, fragment).commit();
	}

	private String onOff() {
		String onOff = session.getUserDetails().get(SessionManager.KEY_ON_OFF);
		// A session with no saved state counts as ONLINE.
		return onOff == null ? "ONLINE" : onOff;
	}

	@Override
	protected void onResume() {
		super.onResume();
		tvOnlineOffline.setText(onOff());
		Endpoints.registerReciver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Endpoints.UnregisterReciver(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btBookingsH:
			show(new BookingsFragment());
			break;
		case R.id.btMarketH:
			show(MarketBookingFragment.newInstance(1));
			break;
		case R.id.btBreakH:
			show(new PobFragment());
			break;
		case R.id.btWhereH:
			show(new AccountFragment());
			break;
		case R.id.btHelpH:
			show(new HelpFragment());
			break;
		case R.id.btHistoryH:
			startActivity(new Intent(this, HistoryActivity.class));
			break;
		case R.id.btEarningsH:
			startActivity(new Intent(this, AccountActivity.class));
			break;
		case R.id.btWaitingH:
			startActivity(new Intent(this, WaitingActivity.class));
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.onlineOfline).setTitle(onOff());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.Logout) {
			logout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void logout() {
		HashMap<String, String> user = session.getUserDetails();
		// The token and GCM id are read here because logoutUser clears the session on the next
		// line.
		AuthAPI.unregisterGCM(user.get(SessionManager.KEY_TOKEN), GcmUtils.getRegistrationId(this), null);
		session.logoutUser();
		stopService(new Intent(this, BackgroundLocationService.class));
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}
}
