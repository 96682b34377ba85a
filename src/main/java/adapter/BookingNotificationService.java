/*
 * Runs as a started service that needs a booking id in the "bid" extra and a stored session token.
 * It fetches that booking with GetAllCustomerTask. When the API reports success, it posts a
 * notification that opens HomeScreen and sends a local ACTION_BOOKING_UPDATED broadcast carrying
 * the id. Without a token or a bid it stops at once. The task copies bidFinal and extras when it
 * is built, so a later start command cannot change the booking or message a running task uses.
 */
package adapter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;

import com.calnovex.driver.ApiConnector;
import com.calnovex.driver.HomeScreen;
import com.calnovex.driver.JSONParser;
import com.calnovex.driver.R;
import com.calnovex.driver.SessionManager;
import com.calnovex.driver.StartMeterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingNotificationService extends Service {

	GetAllCustomerTask gtask;
	JSONParser jsonParser = new JSONParser();
	JSONObject jsonObject = null;
	String jsonString;
	String  url2 = "https://booking-api.example/api/booking/";
	private Bundle extras;
	private ProgressDialog pDialog;
	String token;
	SessionManager session;
	String accepted,bidFinal,Status;
	String statusFinal;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();


	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent can be null when the system restarts the service, so this is guarded before
		// reading extras.
		extras = intent == null ? null : intent.getExtras();

		session = new SessionManager(BookingNotificationService.this);
		HashMap<String, String> user = session.getUserDetails();
		token = user.get("token");

		if (token != null && extras != null
				&& extras.containsKey("bid")) {
			fetchBooking(extras.getLong("bid"));
		} else {
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void fetchBooking( long bid) {
		// This must be set before the task is built, because the task copies it in its field
		// initializer.
		bidFinal = Long.toString(bid);
		gtask = new GetAllCustomerTask();
		gtask.execute(new ApiConnector());
	}

	private void showNotification() {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setAutoCancel(true)
		.setSmallIcon(R.drawable.taxi)
		.setDefaults(Notification.DEFAULT_ALL)
		.setTicker("You have new notifications");

		Intent myIntent = new Intent(BookingNotificationService.this,
				StartMeterActivity.class);
		// The title and text set here are replaced below by the push message.
		builder.setContentTitle("ride_conplete")
		.setContentText("tap_details");

		Intent intent = new Intent(BookingNotificationService.this, HomeScreen.class);
		intent.putExtra("fromNotification", true);
		builder.setContentTitle(extras.getString("message"))
		.setContentText(extras.getString("message"));

		// NEW_TASK is required when starting an activity from a service, and CLEAR_TASK leaves
		// HomeScreen as the only activity in its task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// With request code 0 and FLAG_UPDATE_CURRENT, each new notification reuses the same
		// PendingIntent and updates its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(BookingNotificationService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


		builder.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id makes each new booking notification replace the previous one.
		notificationManager.notify(1234, builder.build());

		Intent broadcast = new Intent();
		broadcast.setAction("ACTION_BOOKING_UPDATED");
		broadcast.putExtra("bid", bidFinal);
		LocalBroadcastManager.getInstance(BookingNotificationService.this).sendBroadcast(broadcast);

		stopSelf();
	}

	public class GetAllCustomerTask extends AsyncTask<ApiConnector, Long, JSONObject>{

		// this push's booking and message: a later push replaces the service's own
		final String bid = bidFinal;
		final Bundle pushExtras = extras;


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(BookingNotificationService.this);
			pDialog.setMessage("Please wait...");
			pDialog.setCancelable(false);
			try {
				pDialog.show();
			} catch (WindowManager.BadTokenException e) {
				// a service has no window for the dialog: the booking is fetched without it
			}

		}

		@Override
		protected JSONObject doInBackground(ApiConnector... params) {

			// The token is passed to JSONParser as the only request parameter.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("token", token));

			jsonString = jsonParser.makeHttpRequest(url2+bid,
					"GET", nameValuePairs);


			jsonObject = null;
			try {
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}


			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			try {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
				// getString turns a boolean into text, so both true and "true" pass the check
				// below.
				Status = jsonResult.getString("success");

				if(Status.equalsIgnoreCase("true")){
					String ObjectResponse = jsonResult.getString("response");
					// getString returns a nested object as JSON text, which is parsed again here.
					JSONObject preferencesJSON = new JSONObject(ObjectResponse);
					statusFinal = preferencesJSON.getString("status");
					// Puts this task's booking id and push extras back into the fields that
					// showNotification reads, overriding any values a later push wrote there.
					bidFinal = bid;
					extras = pushExtras;
					showNotification();
				}
			} catch (Exception e) {
				Log.e("kyaaa Errror H", e.toString());
			}
			// The service stops on every path, including failure.
			stopSelf();

		}

	}
}
