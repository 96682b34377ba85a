/*
 * Shows one booking. onCreate reads the id, pickup time and title from the intent and starts
 * GetAllCustomerTask2, which sends the session token in a GET for that id on a background thread.
 * On success it passes the "response" object to showBooking on the main thread. An invalid-token
 * error ends the session through Endpoints.forwardToLogin; other errors and unparsable replies
 * become toasts.
 */
package com.calnovex.driver;

import adapter.Endpoints;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One booking opened from the market list ("titleBookingList" = "market", with "pickuptime") or
 * from the history (its own title, no pickup time: then the booking's timestamp is shown).
 */
public class DutiesDetail extends Activity {

	String url2 = "https://booking-api.example/api/booking/";
	String pid, token, pickupTime;
	TextView tvId, tvPickup, tvDestination, tvStatus, tvPickupTime;
	private ProgressDialog pDialog;
	JSONParser jsonParser = new JSONParser();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duties_detail);
		tvId = (TextView) findViewById(R.id.tvIdDD);
		tvPickup = (TextView) findViewById(R.id.tvPickupDD);
		tvDestination = (TextView) findViewById(R.id.tvDestinationDD);
		tvStatus = (TextView) findViewById(R.id.tvStatusDD);
		tvPickupTime = (TextView) findViewById(R.id.tvPickupTimeDD);

		token = new SessionManager(this).getUserDetails().get("token");
		pid = getIntent().getStringExtra("pid");
		pickupTime = getIntent().getStringExtra("pickuptime");
		String title = getIntent().getStringExtra("titleBookingList");
		// A title of "market" in any letter case becomes "Market Booking"; any other value,
		// including null, is used as given.
		setTitle("market".equalsIgnoreCase(title) ? "Market Booking" : title);
		tvId.setText(pid);
		// A null pickup time leaves this view empty until showBooking may fill it from the
		// booking's timestamp.
		tvPickupTime.setText(pickupTime);
		new GetAllCustomerTask2().execute();
	}

	// Fills the views from the booking; BookingDetail adds its passenger and Start Meter.
	void showBooking(JSONObject c) throws JSONException {
		tvPickup.setText(c.getString("pickupLabel"));
		tvDestination.setText(c.getString("destinationLabel"));
		tvStatus.setText(c.getString("status"));
		// Multiplying by 1000 turns seconds into the milliseconds Date expects, so 1500 s becomes
		// 1500000 ms; the format uses the device's default time zone.
		if (pickupTime == null && c.has("timestamp")) {
			// the server sends seconds
			tvPickupTime.setText(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
					.format(new Date(c.getLong("timestamp") * 1000)));
		}
	}

	public class GetAllCustomerTask2 extends AsyncTask<ApiConnector, Long, String> {

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(DutiesDetail.this);
			pDialog.setMessage("Please wait...");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(ApiConnector... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("token", token));
			return jsonParser.makeHttpRequest(url2 + pid, "GET", nameValuePairs);
		}

		@Override
		protected void onPostExecute(String jsonString) {
			// The dialog was shown in onPreExecute, so it is dismissed before any outcome is
			// handled.
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// getString also accepts a JSON boolean true here, because org.json converts it to
				// the string "true".
				if (jsonObject.getString("success").equalsIgnoreCase("true")) {
					showBooking(jsonObject.getJSONObject("response"));
				} else {
					String message = jsonObject.getJSONObject("error").getString("message");
					if (message.equalsIgnoreCase("Invalid or no token passed")) {
						Toast.makeText(getApplicationContext(),
								"Session expired. Please login to continue", Toast.LENGTH_LONG).show();
						Endpoints.forwardToLogin(DutiesDetail.this);
					} else {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				// Catches the JSONException raised on the empty string JSONParser returns after a
				// failed request, as well as missing fields in the reply.
				Toast.makeText(getApplicationContext(), "Could not load the booking", Toast.LENGTH_LONG).show();
			}
		}
	}
}
