/*
 * Runs a startup gate each time this activity resumes. It checks the network, the location
 * provider and Google Play services, then asks a server for the required driver app version. It
 * either opens an update screen or goes on to check the saved login. That check validates the
 * stored token through AuthAPI and routes to the login, home or second signup screen. If the
 * session records an ongoing metered journey, it first asks the server for that booking's status
 * and can reopen the meter screen. Background tasks hand results back through shared activity
 * fields, and every forwarding path finishes this activity.
 */
package com.calnovex.driver;

import adapter.AlertCustomDialog;
import adapter.AuthAPI;
import adapter.Endpoints;
import adapter.GPSTracker;
import adapter.NetworkUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.okhttp.Request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

	/**
	 * Request code handed to the Play services error dialog; the next two codes are only local
	 * tags that showErrorDialog switches on.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final int ERROR_NO_CONNECTION = 9001;
	private static final int ERROR_NO_PLAY_SERVICES = 9002;
	
	/**
	 * Shared client used by CheckVersion; the static validate method builds its own client
	 * instead.
	 */
	private final HttpClient httpclient = new DefaultHttpClient();

	String tokenS, cabid, bookingInfo;
	private String contentS = null;
	private String contentR = null;
	private boolean error = false;

	String imei;
	HashMap<String, String> user;
	SessionManager session;
	boolean isSplashEnabled;
	GPSTracker gps;
	String driverId, driver_id, bid, accepted, breakTF, break_id, state, StatusS;
	private ProgressDialog pDialog;
	JSONArray data = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.spashscreen);// Splashscreen layout
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Gates run in a fixed order: network, location provider, then Play services. The version
		// request starts only when all three pass, and each failure shows its own prompt instead.
		if (NetworkUtils.isConnectingToInternet(this)) {
			//check gps stuff
			gps = new GPSTracker(this);
			if(gps.canGetLocation()) {
				if(checkPlayServices()) {
					// The session must exist before CheckVersion finishes, because its success
					// path calls checkLogin, which reads this field.
					session = new SessionManager(getApplicationContext());
					if (Endpoints.isConnectingToInternet(SplashScreenActivity.this)) {
						CheckVersion checkV = new CheckVersion();
						checkV.execute();
					} else {
						Toast.makeText(getApplicationContext(),
								"No Internet connection", Toast.LENGTH_LONG)
								.show();
					}
				}
			} else {
				gps.showSettingsAlert();
			}
		} else {
			showErrorDialog(ERROR_NO_CONNECTION);
		}
		
		
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. A recoverable error shows the Play services
	 * dialog, and any other error shows the unsupported-device dialog.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            showErrorDialog(ERROR_NO_PLAY_SERVICES);
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Only the two local codes are handled; any other value shows nothing.
	 */
	private void showErrorDialog(int errorCode) {
		if(errorCode == ERROR_NO_PLAY_SERVICES) {
			String msg = "this device is not supported";
			new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Dismissing the unsupported-device dialog closes the splash, since
						// nothing can proceed without Play services.
						finish();
					}
					}).show();
		} else if(errorCode == ERROR_NO_CONNECTION) {
			AlertCustomDialog.showInternetError(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on every pause means any interruption, including leaving for a settings or
		// error prompt, ends the splash rather than returning to it later.
		finish();
	}

	private void checkLogin() {
		if (Endpoints.isConnectingToInternet(SplashScreenActivity.this)) {
			
			// Reads the saved token, driver id and meter state; user stays in the field because
			// GetPreviousjoureny later reads distMeter and fareMeter from it.
			user = session.getUserDetails();
			tokenS = user.get("token");
			driverId = user.get("driverId");
			meterStatus = user.get("stattusMeter");
			
			// A missing token skips the server check and opens MainActivity through the local
			// forwardToLogin, while rejected tokens use Endpoints.forwardToLogin instead.
			if (tokenS != null ) {
				AuthAPI.OnAuthResultListener listener = new AuthAPI.OnAuthResultListener() {
					@Override
					public void onSuccess(String token) {
						// A session left in the "journey" meter state takes the restore path. The
						// saved booking_id is placed in meter_bid before GetPreviousjoureny
						// starts, because that task posts it.
						if(meterStatus != null && meterStatus.equalsIgnoreCase("journey")) {
							meter_bid = user.get("booking_id");
							GetPreviousjoureny getPreviousS = new GetPreviousjoureny();
							getPreviousS.execute();
						} else {
							// A fresh SessionManager re-reads the stored flag. Only a
							// case-insensitive match of "SignUpDone" goes home, and null or any
							// other value goes to SignUpTwo.
							session = new SessionManager(SplashScreenActivity.this);
							String signUpDone = session
									.getUserDetails().get(
											"signUpDone");
							if (signUpDone != null
									&& (signUpDone
											.equalsIgnoreCase("SignUpDone"))) {
								forwardToMain();
							} else {
								forwardToSignUpTwo();
							}
						}
					}
					
					@Override
					public void onFailure(Exception e) {
						// IOException is treated as a connectivity problem; every other failure,
						// including a server rejection wrapped as a plain Exception, sends the
						// driver to log in.
						if (e instanceof IOException) {
							showErrorDialog(ERROR_NO_CONNECTION);
						} else {
							Endpoints.forwardToLogin(SplashScreenActivity.this);
						}
					}
				};
				AuthAPI.validate(tokenS, listener);
			} else {
				forwardToLogin();
			}

		} else {
			Toast.makeText(getApplicationContext(), "No Internet connection",
					Toast.LENGTH_LONG).show();
		}
	}

	private void forwardToLogin() {
		Intent intent = new Intent(this, MainActivity.class);
		// Clearing the task and starting a new one removes the splash and anything below it from
		// the back stack, so Back cannot return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	private void forwardToMain() {
		Intent intent = new Intent(this, HomeScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	private void forwardToSignUpTwo() {
		Intent intent = new Intent(this, SignUpTwo.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	private final int SPLASH_DISPLAY_LENGTH = 3000;
	HttpPost httppost;
	StringBuffer buffer;
	HttpResponse response,httpresponse;
	InputStream content;
	String responseS, stringResponse;
	List<NameValuePair> nameValuePairs;
	Request request;
	String token, Status, ObjectResponse;
	JSONObject jsonObjectID;
	String jsonString;
	/**
	 * Posts an empty form (the list is sized for four entries but none are added) to the version
	 * endpoint and parses the body as JSON. Any exception in the outer block is swallowed, so a
	 * failure returns whatever jsonObjectID already holds, which is null unless an earlier run set
	 * it.
	 */
	public class CheckVersion extends AsyncTask<Void, Long, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected JSONObject doInBackground(Void... params) {

			try {
				httppost = new HttpPost("https://login.taxiapp.example/appversioning.php");

				try {
					nameValuePairs = new ArrayList<NameValuePair>(4);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				StringBuilder str = new StringBuilder();

				// Execute HTTP Post Request
				try {
					httpresponse = httpclient.execute(httppost);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				StatusLine statusLine = httpresponse.getStatusLine();
				// On a non-200 status str stays empty, so building a JSONObject from "" throws and
				// the result falls back as described above.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpresponse.getEntity();
					try {
						content = entity.getContent();
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					// Lines are appended without separators, which is harmless for a JSON body.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					try {
						while ((line = reader.readLine()) != null) {
							str.append(line);
						}
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("Log", "Failed to download file..");
				}
				jsonString = str.toString();
				jsonObjectID = new JSONObject(jsonString);
			} catch (Exception e) {
			}
			return jsonObjectID;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObjectID) {

			try {
				// A null result means the request or parse failed; the user is told to retry and
				// the splash closes.
				if(jsonObjectID!=null){
					Status = jsonObjectID.getString("success");
					ObjectResponse = jsonObjectID.getString("response"); // true or false
					
					Log.e("versioncheck", jsonString);
					
					// getString coerces a JSON boolean to text, so "true" matches whether the
					// server sends a boolean or a string.
					if (Status.equalsIgnoreCase("true")) {
						// retrieve ojbect returned in the response
						JSONObject jo = new JSONObject(ObjectResponse);
						String versionupdate = jo.getString("dversionupdate");
						String VersionNameS = null;
						try {
							 VersionNameS=getPackageManager().getPackageInfo(
										getPackageName(), 0).versionName;
						} catch (Exception k) {
							  Toast.makeText(SplashScreenActivity.this, k.toString(), Toast.LENGTH_LONG).show();
							  k.printStackTrace();
						}
					
						// Proceeds when the server value is empty or equals the installed
						// versionName, ignoring case. For example, server "2.1" with installed
						// "2.0" opens UpdateAppActivity. If versionName could not be read it stays
						// null, equalsIgnoreCase(null) is false, and only an empty server value
						// proceeds.
						if(versionupdate.equalsIgnoreCase(VersionNameS) || versionupdate.equalsIgnoreCase("")) {
							checkLogin();
						} else {
							Intent intent = new Intent(getApplicationContext(),
									UpdateAppActivity.class);
							startActivity(intent);
							finish();
						}
						
					} else {
						// The error object is parsed only when both success and response are
						// "false"; its error field holds nested JSON with a message. Only the
						// token message navigates away, and the other known messages just toast
						// and leave the splash showing.
						if (Status.equalsIgnoreCase("false")
								&& ObjectResponse.equalsIgnoreCase("false")) {
							// retrieve ojbect returned in the response
							String error = jsonObjectID.getString("error");
							JSONObject jo = new JSONObject(error);
							String message = jo.getString("message");
							if(message.equalsIgnoreCase("Invalid or no token passed")) {
								Toast.makeText(
										getApplicationContext(),
										"Session expired. Please login to continue",
										Toast.LENGTH_LONG).show();
								Endpoints.forwardToLogin(SplashScreenActivity.this);
							} else if(message.equalsIgnoreCase("No such driver exists")) {
								Toast.makeText(
										SplashScreenActivity.this,
										"No such driver exists",
										Toast.LENGTH_LONG).show();
							} else if(message.equalsIgnoreCase("No driver id passed")) {
								Toast.makeText(
										SplashScreenActivity.this,
										"No driver id passed",
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										message + "other message",
										Toast.LENGTH_LONG).show();
							}
						} else {
							// Any other success/response combination only toasts the raw status.
							Toast.makeText(
									SplashScreenActivity.this,
									"Status" + Status,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(SplashScreenActivity.this, "Please try again", Toast.LENGTH_LONG).show();
					finish();
				}

			} catch (JSONException e) {
				// A missing key or malformed nested JSON toasts the exception text and leaves the
				// splash on screen without navigating.
				Toast.makeText(SplashScreenActivity.this, e.toString(), Toast.LENGTH_LONG).show();
			}
		
		}
	}

	/* functiont to validate token */
	public static void validate(final String token, final AuthAPI.OnAuthResultListener listener) {

		// GETs the validation endpoint with the token appended to the path and reads a boolean
		// success field. Failures are raised through publishProgress so the listener's onFailure
		// runs on the main thread. Success returns the token so onPostExecute calls onSuccess.
		AsyncTask<Void, Exception, String> validateTask = new AsyncTask<Void, Exception, String>() {

			@Override
			protected String doInBackground(Void... params) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet("https://cab.taxiapp.example/api/auth/validate/token/" + token);

				try {
					HttpResponse response = httpClient.execute(get);
					String responseS = IoUtils.inputStreamToString(response.getEntity().getContent());

					JSONObject responseObject = new JSONObject(responseS);
					boolean success = responseObject.getBoolean("success");
					if(success) {
						return token;
					} else {
						String error = responseObject.getString("error");
						// A rejected token becomes a plain Exception carrying the server's error
						// text, which callers treat as a non-network failure.
						publishProgress(new Exception(error));
						return null;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					publishProgress(e);
				} catch (IOException e) {
					e.printStackTrace();
					publishProgress(e);
				} catch (JSONException e) {
					e.printStackTrace();
					publishProgress(e);
				}

				return null;
			};

			@Override
			protected void onProgressUpdate(Exception... values) {
				super.onProgressUpdate(values);
				listener.onFailure(values[0]);
			};

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A null result means a failure was already published through onProgressUpdate, so
				// onSuccess is skipped.
				if (result != null) {
					listener.onSuccess(result);
				}
			};

		};
		validateTask.execute();
	}
	String jsonStringg;
	JSONArray jsonResponseArray;
	/**
	 * Copied from the session's "stattusMeter" entry in checkLogin and compared against "journey"
	 * in the token success callback.
	 */
	String meterStatus;
	/**
	 * Booking id of the interrupted journey; set just before GetPreviousjoureny runs and posted as
	 * its id parameter.
	 */
	String meter_bid;

	/* functions to get driver status from previous booking id */
	private ProgressDialog pDialogGetStatus;
	JSONParser jsonParser = new JSONParser();
	JSONObject jsonObject = null;
	/**
	 * Shows a non-cancelable progress dialog, posts the token and saved booking id to the status
	 * endpoint, and routes on the reported status. The finally block dismisses the dialog on every
	 * path through onPostExecute.
	 */
	public class GetPreviousjoureny extends AsyncTask<ApiConnector, Long, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialogGetStatus = new ProgressDialog(SplashScreenActivity.this);
			pDialogGetStatus.setMessage("Restoring previous data");
			pDialogGetStatus.setCancelable(false);
			pDialogGetStatus.setCanceledOnTouchOutside(false);
			pDialogGetStatus.show();
		}

		@Override
		protected JSONObject doInBackground(ApiConnector... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			nameValuePairs.add(new BasicNameValuePair("token", tokenS));
            nameValuePairs.add(new BasicNameValuePair("id", meter_bid));

			jsonString = jsonParser.makeHttpRequest(
					"https://login.taxiapp.example/app_api/get_status.php", "POST",nameValuePairs);
			try {				
				// If the body does not parse, jsonObject keeps its previous value, null on a first
				// run, and onPostExecute handles that through its catch.
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		protected void onPostExecute(JSONObject jsonResult) {
		
			try {
				// A null result throws NullPointerException here, which the catch below turns into
				// forwardToMain.
				Status = jsonResult.getString("success");
				ObjectResponse = jsonResult.getString("response"); // true or
																	// false

				if (Status.equalsIgnoreCase("true")) {
					// retrieve ojbect returned in the response
					JSONObject jo = new JSONObject(ObjectResponse);
					String myStatus = jo.getString("status");

					// A booking still in "journey" reopens the meter with the saved distance and
					// fare plus the booking id; any other status goes to the home screen.
					if(myStatus.equalsIgnoreCase("journey")) {
						Intent i = new Intent(SplashScreenActivity.this, StartMeterActivity.class);
						i.putExtra("distance", user.get("distMeter"));
						i.putExtra("fare", user.get("fareMeter"));
						i.putExtra("bid", meter_bid);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						finish();
					} else {
						forwardToMain();
					}
				} else {
					// With both fields "false", only the token message forces a new login and "No
					// such driver exists" only toasts. Any other message toasts and goes home.
					// Other combinations fall through with no navigation.
					if (Status.equalsIgnoreCase("false")
							&& ObjectResponse.equalsIgnoreCase("false")) {
						// retrieve ojbect returned in the response
						String error = jsonResult.getString("error");
						JSONObject jo = new JSONObject(error);
						String message = jo.getString("message");
						if(message.equalsIgnoreCase("Invalid or no token passed")) {
							Toast.makeText(
									SplashScreenActivity.this,
									"Session expired. Please login to continue",
									Toast.LENGTH_LONG).show();
							Endpoints.forwardToLogin(SplashScreenActivity.this);
						} else if(message.equalsIgnoreCase("No such driver exists")) {
							Toast.makeText(
									SplashScreenActivity.this,
									"No such driver exists",
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									SplashScreenActivity.this,
									message + "other message",
									Toast.LENGTH_LONG).show();
							forwardToMain();
						}
					}
				} 

			} catch (Exception e) {
				// Any exception, including a missing key or null result, falls back to the home
				// screen.
				Log.e("kyaaa Errror H",e.toString());
				forwardToMain();
			} finally {
				if(pDialogGetStatus.isShowing()) {
					pDialogGetStatus.dismiss();
				}
			}
		}

	}
	
	ProgressDialog dialog = null;
	
}
