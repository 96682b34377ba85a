/*
 * Collects a driver's working hours for the current day and submits them as a sign-up step. On
 * creation the activity reads the token, driver id and image URL from the session, loads the
 * profile picture, puts the current time in the start field and runs GetAllCustomerTask, which
 * fetches the profile, shows name and mobile and stores them in the session. The end time comes
 * from a time-picker dialog, and the button runs SendStartStopTime, which posts both times with
 * today's date and, on a success reply, records sign-up as done and opens HomeScreen. The UI
 * callbacks and the background tasks share fields such as token, Driver_id, date, hour and minute.
 */
package com.calnovex.driver;

import adapter.BackgroundLocationService;
import adapter.ProgressWheel;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, and onClick handles only the sign-up button; the
 * end-time field has its own anonymous listener.
 */
public class SignUpTwo extends Activity implements View.OnClickListener {

	// Declaration of variables
	Button btSignUp2;
	EditText etStartTime;
	EditText etEndTime;
	StringBuffer buffer;
	private ProgressDialog pDialog;
	ProgressDialog dialog = null;
	List<NameValuePair> nameValuePairs;
	/**
	 * Driver_id and token come from the session in onCreate; Driver_id goes into the profile URL
	 * and into the submitted form.
	 */
	String Driver_id, StatusS, ObjectResponse;
	/**
	 * Today's date as yyyy-MM-dd, set once in onCreate and appended to both submitted times.
	 */
	String date;
	HttpClient httpclient;
	HttpPost httppost;
	SessionManager session;
	HttpResponse httpresponse;
	InputStream content;
	JSONObject jsonObject = null;
	JSONArray daArray = null;
	/**
	 * Base driver endpoint; GetAllCustomerTask appends Driver_id to it, while GetAllCustomerTask2
	 * requests it as it stands.
	 */
	String jsonString, url2 = "https://cab.taxiservice.example/api/driver/";
	JSONObject jsonObjectID;
	JSONArray jsonResponseArray, data;
	JSONParser jsonParser = new JSONParser();
	TextView tvDisplayName, tvMobile;
	/**
	 * progressWheel covers the profile image load and progresswheel the profile fetch; the two
	 * names differ only in case.
	 */
	ProgressWheel progressWheel, progresswheel;
	String Status;
	/**
	 * Kept from onCreateOptionsMenu so the profile task can retitle the online item; if the menu
	 * does not exist yet, that lookup throws into the task's catch.
	 */
	private Menu menu;
	LinearLayout linS;
	ImageView ivProfilePic;
	MenuItem menuitem;
	String token;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int END_TIME_DIALOG_ID = 1111;
	static final int START_TIME_DIALOG_ID = 1112;
	/**
	 * Seeded with the current time in 24-hour form, then overwritten by each picker; they also
	 * seed a picker the first time its dialog is created.
	 */
	private int hour;
	private int minute;

	// Called when activity loads
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The form layout is inflated into a wrapper's scroll view so the whole form can scroll.
		setContentView(R.layout.scroll);
		ScrollView scrollable_contents = (ScrollView) findViewById(R.id.scrollableContentssssssssss);
		getLayoutInflater().inflate(R.layout.activity_sign_up_two,
				scrollable_contents);
		session = new SessionManager(this);
		HashMap<String, String> user = session.getUserDetails();

		progresswheel = (ProgressWheel) findViewById(R.id.progressBarDD);
		// Creating typeface variable
		String fontPath = "fonts/RobotoCondensed-Regular.ttf";
		Typeface font2 = Typeface.createFromAsset(getAssets(), fontPath);
		token = user.get("token");
		Driver_id = user.get("driverId");
		linS = (LinearLayout) findViewById(R.id.linS);
		ivProfilePic = (ImageView) findViewById(R.id.ivProfilePicS);
		progressWheel = (ProgressWheel) findViewById(R.id.progressBarSS);
		progressWheel.setVisibility(View.VISIBLE);
		String image_url = user.get("image_url");

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		date = sdf.format(calendar.getTime());

		// With an empty URL Picasso is skipped and the wheel is hidden at once; otherwise the
		// wheel stays until either callback hides it.
		if (!image_url.equalsIgnoreCase("")) {

			Picasso.with(this).load(image_url).into(ivProfilePic, new Callback() {
				@Override
				public void onSuccess() {
					progressWheel.setVisibility(View.GONE);

				}

				@Override
				public void onError() {
					Toast.makeText(getApplicationContext(),
							"Image couldn't be loaded", Toast.LENGTH_LONG)
							.show();
					progressWheel.setVisibility(View.GONE);
				}
			});

		} else {
			progressWheel.setVisibility(View.GONE);
		}

		btSignUp2 = (Button) findViewById(R.id.btSignUp2S);
		etStartTime = (EditText) findViewById(R.id.etStartTimeS);
		// The start field is disabled, so it keeps the time written by updateStartTime and cannot
		// be edited.
		etStartTime.setEnabled(false);
		etEndTime = (EditText) findViewById(R.id.etEndtimeS);
		// Not focusable, so a tap goes to the click listener and opens the picker instead of a
		// keyboard.
		etEndTime.setFocusable(false);
		tvDisplayName = (TextView) findViewById(R.id.tvDisplayName);
		tvMobile = (TextView) findViewById(R.id.tvMob);
		btSignUp2.setTypeface(font2);
		etStartTime.setTypeface(font2);
		etEndTime.setTypeface(font2);
		tvDisplayName.setTypeface(font2);
		tvMobile.setTypeface(font2);
		etEndTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog calls onCreateDialog only the first time for an id and reuses that
				// dialog on later taps.
				showDialog(END_TIME_DIALOG_ID);

			}
		});

		// get current time
		final Calendar now = Calendar.getInstance();
		hour = now.get(Calendar.HOUR_OF_DAY);
		minute = now.get(Calendar.MINUTE);

		// Setting Current Time
		updateStartTime(hour, minute);

		// When Sign up Button is clicked
		btSignUp2.setOnClickListener(this);

		GetAllCustomerTask task = new GetAllCustomerTask();
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		// Installs a thread policy that permits all operations before the profile fetch starts;
		// the request itself runs in doInBackground.
		StrictMode.setThreadPolicy(policy);
		task.execute(new ApiConnector());
	}

	// When Sign Up Button is Presses
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btSignUp2S:
			// Both fields must be non-empty and the device must be online before the request
			// starts; either failure only shows a toast.
			if (etStartTime.getText().length() > 0 && etEndTime.getText().length() > 0) {
				if (adapter.Endpoints.isConnectingToInternet(this)) {
					SendStartStopTime task = new SendStartStopTime();
					task.execute();
				} else
					Toast.makeText(getApplicationContext(),
							"No Internet connection", Toast.LENGTH_LONG).show();

			} else
				Toast.makeText(getApplicationContext(),
						"One or more Field cannot be empty", Toast.LENGTH_LONG)
						.show();
			break;
		default:
			break;
		}

	}

	// Calling Time Picker Dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		// Both ids open a 12-hour picker seeded from hour and minute; any other id returns null.
		switch (id) {

		case END_TIME_DIALOG_ID:
			// set time picker as current time
			return new TimePickerDialog(this, endTimePickerListener, hour, minute,
					false);

		case START_TIME_DIALOG_ID:
			// set time picker as current time
			return new TimePickerDialog(this, startTimePickerListener, hour,
					minute, false);

		}
		return null;
	}

	/**
	 * Stores the chosen time in the shared hour and minute before formatting it into the end
	 * field.
	 */
	private TimePickerDialog.OnTimeSetListener endTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;
			updateEndTime(hour, minute);
		}
	};

	/**
	 * Pads to two digits: 7 gives "07" and 12 gives "12".
	 */
	private static String utilTime(int value) {
		return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
	}

	private void updateEndTime(int hours, int mins) {
		String timeSet = "";
		// Converts 24-hour time to 12-hour: 0 becomes 12 AM, 12 stays 12 PM, 13 to 23 become 1 to
		// 11 PM, and 1 to 11 stay AM. For example 14:05 gives "2:05 PM" and 9:07 gives "9:07 AM";
		// the hour is not padded but the minutes are.
		if (hours > 12) {
			hours -= 12;
			timeSet = "PM";
		} else if (hours == 0) {
			hours += 12;
			timeSet = "AM";
		} else if (hours == 12)
			timeSet = "PM";
		else
			timeSet = "AM";
		String minutes = "";
		if (mins < 10)
			minutes = "0" + mins;
		else
			minutes = String.valueOf(mins);

		// Append in a StringBuilder
		String aTime = new StringBuilder().append(hours).append(':').append(minutes).append(" ").append(timeSet).toString();

		etEndTime.setText(aTime);
	}
	private TimePickerDialog.OnTimeSetListener startTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour,
							  int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;
			updateStartTime(hour, minute);
		}
	};

	/**
	 * Same 12-hour conversion as updateEndTime, writing to the start field; onCreate calls it with
	 * the current time.
	 */
	private void updateStartTime(int hours, int mins) {
		String timeSet = "";
		if (hours > 12) {
			hours -= 12;
			timeSet = "PM";
		} else if (hours == 0) {
			hours += 12;
			timeSet = "AM";
		} else if (hours == 12)
			timeSet = "PM";
		else
			timeSet = "AM";
		String minutes = "";
		if (mins < 10)
			minutes = "0" + mins;
		else
			minutes = String.valueOf(mins);

		// Append in a StringBuilder
		String aTime = new StringBuilder().append(hours).append(':').append(minutes).append(" ").append(timeSet).toString();

		etStartTime.setText(aTime);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		setTitle("");
		ActionBar actionbar = getActionBar();
		// Black action bar with an empty white title and an up arrow.
		actionbar.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#000000")));
		actionbar.setTitle(Html
				.fromHtml("<font color='#ffffff'>"
						+ "" + "</font>"));
		actionbar.setDisplayHomeAsUpEnabled(true);
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Logout is intercepted here and answered with a toast only; other items go to the
		// superclass.
		case R.id.Logout:
			Toast.makeText(getApplicationContext(),
					"cannot logout from this screen", Toast.LENGTH_LONG).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Fetches the driver's profile by id and fills the header views and the session from it.
	 */
	public class GetAllCustomerTask extends
			AsyncTask<ApiConnector, Long, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The form stays hidden while the fetch runs and is shown again first thing in
			// onPostExecute.
			progresswheel.setVisibility(View.VISIBLE);
			linS.setVisibility(View.GONE);
		}

		@Override
		protected JSONObject doInBackground(ApiConnector... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
			pairs.add(new BasicNameValuePair("token", token));
			// The driver id is appended to the base URL and the token goes as a parameter. If
			// parsing fails, the jsonObject field keeps its previous value, which is null on the
			// first run, and onPostExecute's catch logs and shows the resulting exception.
			jsonString = jsonParser.makeHttpRequest(url2 + Driver_id, "GET", pairs);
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
				progresswheel.setVisibility(View.GONE);
				linS.setVisibility(View.VISIBLE);
				// The reply carries success and response as strings; on success, response is
				// itself JSON text and is parsed a second time below.
				Status = jsonResult.getString("success");
				ObjectResponse = jsonResult.getString("response");

				if (Status.equalsIgnoreCase("true")) {
					JSONObject preferencesJSON = new JSONObject(ObjectResponse);
					String displayName = preferencesJSON.getString("displayName");
					String mobile = preferencesJSON.getString("mobile");
					// A successful load marks the driver ONLINE in the session and on the menu
					// item.
					session.saveOnlineOffline("ONLINE");
					session.saveDriverName(displayName, mobile);
					String lastname = preferencesJSON.getString("lastname");
					session.saveLastName(lastname);
					menuitem = menu.findItem(R.id.onlineOfline);
					menuitem.setTitle("ONLINE");

					tvDisplayName.setText(displayName + " " + lastname);
					tvMobile.setText(mobile);

				} else if (Status.equalsIgnoreCase("false")
						&& ObjectResponse.equalsIgnoreCase("false")) {
					String error = jsonResult.getString("error");
					JSONObject jsonObject = new JSONObject(error);
					String message = jsonObject.getString("message");

					// An expired or missing token sends the user back to login.
					if (message.equalsIgnoreCase("Invalid or no token passed")) {
						Toast.makeText(SignUpTwo.this,
								"Session expired. Please login to continue",
								Toast.LENGTH_LONG).show();
						adapter.Endpoints.forwardToLogin(SignUpTwo.this);

					} else if (message.equalsIgnoreCase("Driver not found")) {
						Toast.makeText(SignUpTwo.this,
								"Driver not found",
								Toast.LENGTH_LONG).show();

					} else {
						Toast.makeText(SignUpTwo.this,
								message + "other message", Toast.LENGTH_LONG)
								.show();
					}

				}
			} catch (Exception e) {
				// A missing key, null result or non-JSON text all end here and are logged and shown.
				Log.e("kyaaa Errror H", e.toString());
				Toast.makeText(SignUpTwo.this, "Profile couldn't be loaded",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Requests the base endpoint with the token; on a "true" success it logs the session out and
	 * stops the background location service.
	 */
	public class GetAllCustomerTask2 extends
			AsyncTask<ApiConnector, Long, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(SignUpTwo.this);
			pDialog.setMessage("Please wait...");
			// The dialog cannot be cancelled by the user and is dismissed only in onPostExecute.
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(ApiConnector... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();

			pairs.add(new BasicNameValuePair("token", token));
			jsonString = jsonParser.makeHttpRequest(url2, "GET", pairs);
			try {
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject = null;
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			try {
				// The dialog is dismissed before the reply is read, so a null result still closes
				// it and the exception is only logged.
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
				Status = jsonResult.getString("success");

				if (Status.equalsIgnoreCase("true")) {
					session = new SessionManager(SignUpTwo.this);
					session.logoutUser();
					stopService(new Intent(getApplicationContext(),
							BackgroundLocationService.class));
				}

			} catch (Exception e) {
				Log.e("kyaaa Errror H", e.toString());
			}
		}
	}

	/**
	 * Posts the chosen start and end times and acts on the reply.
	 */
	public class SendStartStopTime extends AsyncTask<Void, Long, String> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Disabled to block repeated submissions while the request runs; onPostExecute enables
			// it again.
			btSignUp2.setEnabled(false);

			dialog = ProgressDialog.show(SignUpTwo.this, "", "Loading...",
					true);
			dialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Kept apart from the jsonString field, which holds the profile reply, so a failed
			// request returns null.
			String jsonString = null;
			try {
				httpclient = new DefaultHttpClient();
				httppost = new HttpPost("https://login.taxiservice.example/signin_time.php");

				// Four form fields: driver_id, start_time as the field text, two spaces and date,
				// end_time as the field text, one space and date, and token.
				nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("driver_id", Driver_id));
				nameValuePairs.add(new BasicNameValuePair("start_time",
						etStartTime.getText().toString() + "  " + date));
				nameValuePairs.add(new BasicNameValuePair("end_time",
						etEndTime.getText().toString() + " " + date));
				nameValuePairs.add(new BasicNameValuePair("token", token));

				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				StringBuilder builder = new StringBuilder();

				try {
					httpresponse = httpclient.execute(httppost);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// httpresponse is a field; when execute throws on the first attempt it stays null
				// and getStatusLine throws into the outer catch, so null is returned.
				StatusLine statusLine = httpresponse.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200) {

					HttpEntity entity = httpresponse.getEntity();
					try {
						content = entity.getContent();
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// Reads the body line by line and joins the lines without newlines, which is
					// enough for a JSON reply.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;

					try {
						while ((line = reader.readLine()) != null) {
							builder.append(line);
						}
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("Log", "Failed to download file..");
				}
				// Shuts down the client's connection manager once the body is read; each submit
				// builds a new client.
				httpclient.getConnectionManager().shutdown();

				// jsonString is assigned before the array parse, so the body is still returned
				// when it holds an object rather than an array and the parse throws into the empty
				// catch. A non-200 status leaves the builder empty; a failed request never gets here.
				jsonString = builder.toString();
				daArray = new JSONArray(jsonString);

			} catch (Exception e) {

			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Re-enabled before parsing so every outcome, including an exception, frees the
			// button.
			btSignUp2.setEnabled(true);
			try {
				// A null or non-object result throws here and ends in the "Sign up failed" toast.
				jsonObjectID = new JSONObject(result);
				StatusS = jsonObjectID.getString("success");
				ObjectResponse = jsonObjectID.getString("response");
				if (StatusS.equalsIgnoreCase("true")) {

					// Records that sign-up is finished, then opens the home screen and finishes
					// this activity.
					session.saveSignUpDone("SignUpDone");
					Intent i = new Intent(SignUpTwo.this, HomeScreen.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (!btSignUp2.isEnabled()) {
						btSignUp2.setEnabled(true);
					}

				} else if (StatusS.equalsIgnoreCase("false")
						&& ObjectResponse.equalsIgnoreCase("false")) {

					// As in the profile task, error is JSON text whose message picks the toast; a
					// missing token or an unknown driver also sends the user to login.
					String error = jsonObjectID.getString("error");
					JSONObject jsonObject = new JSONObject(error);
					String message = jsonObject.getString("message");
					if (message.equalsIgnoreCase("Invalid or no token passed")) {
						Toast.makeText(getApplicationContext(),
								"Session expired. Please login to continue",
								Toast.LENGTH_LONG).show();
						adapter.Endpoints.forwardToLogin(SignUpTwo.this);

					} else if (message.equalsIgnoreCase("No start time passed")) {
						Toast.makeText(SignUpTwo.this,
								"No start time passed", Toast.LENGTH_LONG)
								.show();

					} else if (message.equalsIgnoreCase("No end time passed")) {
						Toast.makeText(SignUpTwo.this, "No end time passed",
								Toast.LENGTH_LONG).show();

					} else if (message.equalsIgnoreCase("No such driver exists")) {
						Toast.makeText(SignUpTwo.this, "No such driver exists",
								Toast.LENGTH_LONG).show();
						adapter.Endpoints.forwardToLogin(SignUpTwo.this);

					} else if (message.equalsIgnoreCase("No driver id passed")) {
						Toast.makeText(SignUpTwo.this, "No driver id passed",
								Toast.LENGTH_LONG).show();

					} else {

						Toast.makeText(getApplicationContext(),
								message + "other message", Toast.LENGTH_LONG)
								.show();
					}

				} else
					Toast.makeText(SignUpTwo.this, "Status" + StatusS,
							Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(SignUpTwo.this, "Sign up failed. Please try again",
						Toast.LENGTH_LONG).show();
			}

			// Reached on every path, so the loading dialog closes even after an exception or after
			// finish.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

}
