package com.calnovex.driver;

import adapter.Endpoints;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One of the driver's bookings, fetched from the server; Start Meter keeps the passenger's id and
 * mobile in the session and opens the meter for this booking.
 */
public class BookingDetail extends Activity implements View.OnClickListener {

	String url2 = "http://booking-api.example/api/booking/";
	String bid, token, passengerId, passengerMobile;
	SessionManager session;
	TextView tvPickup, tvDestination, tvStatus, tvPassenger;
	Button btStartMeter;
	private ProgressDialog pDialog;
	JSONParser jsonParser = new JSONParser();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_detail);
		tvPickup = (TextView) findViewById(R.id.tvPickupBD);
		tvDestination = (TextView) findViewById(R.id.tvDestinationBD);
		tvStatus = (TextView) findViewById(R.id.tvStatusBD);
		tvPassenger = (TextView) findViewById(R.id.tvPassengerBD);
		btStartMeter = (Button) findViewById(R.id.btStartMeterBD);
		btStartMeter.setOnClickListener(this);

		session = new SessionManager(this);
		HashMap<String, String> user = session.getUserDetails();
		token = user.get("token");
		// BookingsFragment sends the id as "pid"; a pushed booking arrives as "bid"
		bid = getIntent().getStringExtra("pid");
		if (bid == null) {
			bid = getIntent().getStringExtra("bid");
		}
		new GetBooking().execute();
	}

	@Override
	public void onClick(View v) {
		session.saveBookingP_id(passengerId);
		session.savepass_mobile(passengerMobile);
		Intent i = new Intent(this, StartMeterActivity.class);
		i.putExtra("bid", bid);
		startActivity(i);
		finish();
	}

	public class GetBooking extends AsyncTask<Void, Long, String> {

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(BookingDetail.this);
			pDialog.setMessage("Please wait...");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("token", token));
			return jsonParser.makeHttpRequest(url2 + bid, "GET", nameValuePairs);
		}

		@Override
		protected void onPostExecute(String jsonString) {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.getString("success").equalsIgnoreCase("true")) {
					JSONObject c = jsonObject.getJSONObject("response");
					tvPickup.setText(c.getString("pickupLabel"));
					tvDestination.setText(c.getString("destinationLabel"));
					tvStatus.setText(c.getString("status"));
					passengerId = c.getString("p_id");
					passengerMobile = c.getString("mobile");
					tvPassenger.setText(passengerId + " " + passengerMobile);
					btStartMeter.setEnabled(true);
				} else {
					String message = jsonObject.getJSONObject("error").getString("message");
					if (message.equalsIgnoreCase("Invalid or no token passed")) {
						Toast.makeText(getApplicationContext(),
								"Session expired. Please login to continue", Toast.LENGTH_LONG).show();
						Endpoints.forwardToLogin(BookingDetail.this);
					} else {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Could not load the booking", Toast.LENGTH_LONG).show();
			}
		}
	}
}
