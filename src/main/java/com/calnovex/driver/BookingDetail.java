package com.calnovex.driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the driver's bookings, fetched from the server as DutiesDetail does; Start Meter keeps the
 * passenger's id and mobile in the session and opens the meter for this booking.
 */
public class BookingDetail extends DutiesDetail implements View.OnClickListener {

	String passengerId, passengerMobile;
	TextView tvPassenger;
	Button btStartMeter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BookingsFragment sends the id as "pid"; a pushed booking arrives as "bid"
		if (!getIntent().hasExtra("pid")) {
			getIntent().putExtra("pid", getIntent().getStringExtra("bid"));
		}
		super.onCreate(savedInstanceState);
		setTitle("Booking");
		findViewById(R.id.bookingBD).setVisibility(View.VISIBLE);
		tvPassenger = (TextView) findViewById(R.id.tvPassengerBD);
		btStartMeter = (Button) findViewById(R.id.btStartMeterBD);
		btStartMeter.setOnClickListener(this);
	}

	@Override
	void showBooking(JSONObject c) throws JSONException {
		super.showBooking(c);
		passengerId = c.getString("p_id");
		passengerMobile = c.getString("mobile");
		tvPassenger.setText(passengerId + " " + passengerMobile);
		btStartMeter.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		SessionManager session = new SessionManager(this);
		session.saveBookingP_id(passengerId);
		session.savepass_mobile(passengerMobile);
		Intent i = new Intent(this, StartMeterActivity.class);
		i.putExtra("bid", pid);
		startActivity(i);
		finish();
	}
}
