/*
 * Runs the driver login screen. Two text watchers check the email and password, and the sign-in
 * button is enabled only while both are valid. When the device is online, a click starts
 * GetAllCustomerTask, which posts the credentials, the GCM registration id and the IMEI off the UI
 * thread; for a "drv" account it saves the session token and opens SignUpTwo. Other paths send the
 * same login through OkHttp in post, or register the GCM id against a token and then fetch the cab
 * link (registerGcm, then registerGCM, then GetCabId). All of these share the activity's fields:
 * one progress-dialog slot, one Apache HttpClient and the parsed reply values, so each
 * onPostExecute reads what its doInBackground left behind.
 */
package com.calnovex.driver;

import adapter.AuthAPI;
import adapter.Endpoints;
import adapter.GcmUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.validator.routines.EmailValidator;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
	
	/*******************************OkHTTP***********************************/
	public static final MediaType JSON = MediaType
			.parse("application/json; charset=utf-8");
	/**
	 * OkHttp client, request and call, built fresh on each post(url); the enqueued callback checks
	 * this call field for cancellation.
	 */
	OkHttpClient client;
	Request request;
	Call call;
	
	/**
	 * Login inputs and device ids sent with every login form: username is trimmed, password is
	 * sent as typed, imei is read once in onCreate, and regId is refreshed from GcmUtils on each
	 * click.
	 */
	String username,password,imei,regId;
	String jsonString,ioEString;
	/**
	 * Values taken from a successful login reply; GetCabId later posts driver_id and token from
	 * here.
	 */
	String type,driver_id,token,cabid;
	/**
	 * Single progress-dialog slot shared by post, registerGCM, GetAllCustomerTask and GetCabId:
	 * each start overwrites it, and each finish dismisses whatever dialog it holds at that moment.
	 */
	ProgressDialog dialog =null;
	
	
	
	/**
	 * Last Apache response of the login task; Status and ObjectResponse hold the reply's success
	 * and response strings for whichever handler parsed last.
	 */
	HttpResponse response;
	String Status;
	String ObjectResponse;
	String responseS;
	
	
	Button btSignIn;
	/******************************************************/
	
	private final HttpClient httpclient = new DefaultHttpClient();
	/**
	 * Parameter object of the shared httpclient: GetAllCustomerTask sets a 60 s connect timeout
	 * and a 40 s socket timeout here, so they also govern later GetCabId requests that reuse the
	 * same client.
	 */
	final HttpParams paramsP = httpclient.getParams();
	
	StringBuffer buffer;  
	String cabID;
	
	
	
	/**
	 * Stores the GCM id, plus the login token, driver id, cab id and image URL; it is created in
	 * onCreate before the click listener that starts any task is attached.
	 */
	SessionManager session;
	
	/**
	 * Set by GetAllCustomerTask.doInBackground when the login request fails; its onPostExecute
	 * reads it to choose between parsing the reply and showing the connect-error toast.
	 */
	private boolean error = false;
	JSONParser jsonParser = new JSONParser();
        /**
         * Parsed login reply. doInBackground returns this field, so after a failed request it
         * still holds any earlier reply, which onPostExecute skips because error is set.
         */
        JSONObject jsonObject = null;
	
	
        
	/**
	 * Request code passed to the Play Services resolution dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Codes that showErrorDialog maps to messages; checkPlayServices passes ERROR_NO_PLAY_SERVICES
	 * when the problem cannot be fixed by the user.
	 */
	private static final int ERROR_NO_PLAY_SERVICES = 9002;
	private static final int ERROR_NO_CONNECTION = 9001;
    private static final String TAG = "MainActivity";
	/**
	 * OkHttp timeouts in milliseconds used by post: 500 ms to connect and 500 ms per read.
	 */
	private static final long DEFAULT_CONNECT_TIMEOUT=500;
	private static final long DEFAULT_READ_TIMEOUT=500;
	/**
	 * Apache timeouts in milliseconds for the login task: 60000 ms to connect and a 40000 ms
	 * socket wait.
	 */
	private static final int REGISTRATION_TIMEOUT=60000;
	private static final int WAIT_TIMEOUT=40000;
	
	
	String url2 ="https://app.example/api/auth/login";
	String url3 = "https://app.example/get_driver_id.php";
	JSONArray daArray = null;
	JSONArray data;
	
	String jsonStringg;
	List<NameValuePair> nameValuePairs;
	HttpPost httppost;
        HttpResponse httpresponse;
        InputStream content;
	
	private String contentS= null;
	private String contentR= null;
	/**
	 * Endpoint that GetAllCustomerTask posts the login form to; post(url) takes its endpoint from
	 * the caller instead.
	 */
	String login_url = "https://login.example/app_api/link_cab.php";
	
	
	/**
	 * Parsed GetCabId reply; set to null on any failure in doInBackground.
	 */
	JSONObject jsonObjectID;
	String stringResponse; 
    
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns on the title-bar spinner that registerGCM later hides through
		// setProgressBarIndeterminateVisibility; requestWindowFeature must run before
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);

		String fontPath = "fonts/RobotoCondensed-Regular.ttf";
		 
		// Loading Font Face
		Typeface font2 = Typeface.createFromAsset(getAssets(), fontPath);
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Device id read once here and sent as the imei form field by both login paths.
		imei = tm.getDeviceId();
		tm.getLine1Number();
		
		btSignIn = (Button) findViewById(R.id.btSignIn);
		// The button starts disabled; only checkSignUpButton enables it, once both watchers have
		// marked their field valid.
		btSignIn.setEnabled(false);
		etEmail  = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.etpassword);
		
		
		btSignIn.setTypeface(font2);
		etEmail.setTypeface(font2);
		etPassword.setTypeface(font2);
		
		
		etEmail.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed before validation, so leading or trailing spaces alone never
				// make an address invalid; onClick trims again before sending.
				final String email = s.toString().trim();
		    	emailValid = emailValidator.isValid(email);
		    	if(emailValid)
		    	{
		    		etEmail.setError(null);
		    	}
		    	else
		    		etEmail.setError("Email id is not valid!");
		    	
		        checkSignUpButton(); //checking if both fields are filled to enable SignUp Button
		    }
		});
		
		etPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				final String pass = s.toString().trim();				
				// Length is measured after trimming. For example, "  abcdefg  " trims to 7
				// characters and is rejected, while onClick sends the password untrimmed.
				if(pass.length()<8)
				{
					passwordValid=false;
					etPassword.setError("Password should be more than 7 characters!");
				}
				else
				{
					passwordValid=true;
					etPassword.setError(null);
				}
				checkSignUpButton();//checking if both fields are filled to enable SignUp Button
			}
		});

		// The session must exist before checkPlayServices runs, because the GCM id is saved
		// through it right away.
		session = new SessionManager(getApplicationContext());
		if (checkPlayServices()) {
			Log.e(TAG, "google play present");
			// An id from an earlier registration is reused; only an empty id starts a background
			// registration.
			regId = GcmUtils.getRegistrationId(this);
			session.saveReg_id(regId);
			if (regId.isEmpty()) {
				Log.e(TAG, "regId = empty");
				// The listener only logs the new id, so regId and the session keep the empty value
				// here; onClick reads the id from GcmUtils again.
				GcmUtils.registerInBackground(this, new GcmUtils.RegisterListener() {
					@Override
					public void onRegistered(String regId) {
						Log.e(TAG, "regId = " + regId);
					}

					@Override
					public void onError(Exception e) {

					}
				});
			}
		}

		
		btSignIn.setOnClickListener(this);
	}	
	
	Person person;

	// ASYNCTASK POST REQUEST
		GetAllCustomerTask gtask;
		
	/**
	 * Validity flags for the input fields; the two watchers in onCreate set emailValid and
	 * passwordValid, and those are the flags checkSignUpButton reads.
	 */
	private boolean fnameValid=false, lnameValid=false, emailValid=false, phoneValid=false, passwordValid=false;
	/**
	 * One EmailValidator instance, used by the email watcher on every edit.
	 */
	private final EmailValidator emailValidator = EmailValidator.getInstance();
	EditText etEmail,etPassword;
	
	

	@Override
	public void onClick(View v) {
		
		// In the shown code only btSignIn registers this listener, and the id check stops any
		// other view from starting a login.
		if(v.getId()==R.id.btSignIn){ //in case user clicks Button SignIn
			
		// The email is sent trimmed, as it was validated.
		username = etEmail.getText().toString().trim();
		password = etPassword.getText().toString();
		
		// An offline click only shows a toast; no task is created.
		if(Endpoints.isConnectingToInternet(this)){ //checking for internet connectivity
			
				// Installs a permit-all StrictMode policy on the UI thread. It is applied after
				// getRegistrationId runs, so it affects only later work on this thread.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			    regId = GcmUtils.getRegistrationId(this);
				StrictMode.setThreadPolicy(policy);

				// A new task is built for each click because an AsyncTask instance can execute
				// only once. doInBackground never reads the ApiConnector argument; it uses the
				// username, password, regId and imei fields.
				gtask = new GetAllCustomerTask();
				gtask.execute(new ApiConnector());
				
			}else
			{
				Toast.makeText(getApplicationContext(), "No Internet connection",Toast.LENGTH_LONG).show();
			}
	}
	}
	
	

	/**
	 * Called after every edit of either field. For example, a valid email with a 7-character
	 * password keeps the button disabled.
	 */
	private void checkSignUpButton() { //checking if both fields are filled
		if (emailValid && passwordValid) {
			btSignIn.setEnabled(true); //if both fields are filled enable SignUp button
		} else
			btSignIn.setEnabled(false); //if both fields are not filled disable SignUp button
	}

	/**
	 * Back never closes the screen directly. It asks for confirmation, and Yes sends the user to
	 * the home screen and finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage("Are you sure you want to Exit?");

		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The HOME-category intent with NEW_TASK brings up the launcher before finish
				// removes this screen.
				Intent i  = new Intent(Intent.ACTION_MAIN); //exiting application to home screen
				i.addCategory(Intent.CATEGORY_HOME);
		    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(i);
		        finish();
			}
		});

		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, whatever its id, goes to the exit confirmation and is reported as
		// handled.
		onBackPressed();
		return true;
	}
	
	
	// ********************OkHttp Call
	
	public void post(String url) throws IOException {

        // Shows a blocking dialog and disables sign-in before the request, so the button cannot be
        // tapped again while the call is pending; the callbacks restore both.
        dialog = ProgressDialog.show(MainActivity.this, "", "Loading...",
				true);
		dialog.setCanceledOnTouchOutside(false);
         btSignIn.setEnabled(false);

		// Builds a new client for each call, with the 500 ms connect and read limits from the
		// constants.
		client = new OkHttpClient();

		//setting TIMEOUT for OkHttp Connection
		client.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
		client.setReadTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS);

		//passing form fields using RequestBody
         RequestBody body= new FormEncodingBuilder()
                 .add("username", username)
                 .add("type", "android")
                 .add("password", password)
                 .add("code", regId)
                 .add("imei", imei)
                 .build();

		//passing OkHttp Post Request

        request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        //getting Response from the Request

        call = client.newCall(request); //New Call

        // enqueue returns at once, and OkHttp runs onResponse or onFailure on a background thread;
        // the dialog and button updates are therefore posted with runOnUiThread.
        call.enqueue(new Callback() {
             @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        // A cancelled call skips reading, parsing and the cleanup block below.
                        if(!call.isCanceled()) {
                            // The body is read before the status check, so it is consumed for
                            // failed statuses too; only a 2xx reply is parsed.
                            responseS = response.body().string();
                            if (response.isSuccessful()) {
                                jsonObject = new JSONObject(responseS);

                                // success is read as text, so a JSON true and the string "true"
                                // both match below, because getString converts booleans to
                                // strings.
                                Status = jsonObject.getString("success");
                                ObjectResponse = jsonObject.getString("response");

                                if (Status.equalsIgnoreCase("true")) { //if success is true
                                    JSONObject preferencesJSON = new JSONObject(ObjectResponse); //getting the response object
                                    type = preferencesJSON.getString("type");
                                    token = preferencesJSON.getString("token");
                                    // Only the "drv" type logs in: its token, driver id, cab id
                                    // and image URL are saved before SignUpTwo opens with the
                                    // driver id, and finish removes the login screen.
                                    if (type.equalsIgnoreCase("drv")) {
                                        driver_id = preferencesJSON.getString("driver id");
                                        cabid = preferencesJSON
                                                .getString("cab_id");
                                        String image_url = preferencesJSON
                                                .getString("image");

                                        session.saveToken(token, driver_id,
                                                cabid, image_url);
                                        Intent i = new Intent(MainActivity.this,
                                                SignUpTwo.class);
                                        i.putExtra("id", driver_id);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                        finish();

                                    } else if (type.equalsIgnoreCase("psn")) {

                                        Toast.makeText(getApplicationContext(),
                                                "Cann't login as Passenger",
                                                Toast.LENGTH_LONG).show();

                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                "Not Driver Not Pass",
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else if (Status.equalsIgnoreCase("false")) {
                                    // The error field holds a JSON object (or its text), which is
                                    // parsed again to read message; on this path, messages other
                                    // than the two known ones show nothing.
                                    String error = jsonObject.getString("error");

                                    JSONObject errorprefJSON = new JSONObject(error);
                                    error = errorprefJSON.getString("message");

                                    if (error.equalsIgnoreCase("Invalid password")) {

                                        Toast.makeText(MainActivity.this,
                                                "Invaild password entered",
                                                Toast.LENGTH_LONG).show();

                                    } else if (error
                                            .equalsIgnoreCase("User not found")) {
                                        Toast.makeText(MainActivity.this,
                                                "Invalid username entered",
                                                Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    // A success value other than true or false gets the
                                    // empty-field toast.
                                    Toast.makeText(MainActivity.this,
                                            "0ne or more field cannot be empty",
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                            //run on ui thread
                            runOnUiThread(new Runnable() { //ui thread to disable progress threads
                                @Override
                                public void run() {
                                    btSignIn.setEnabled(true);

                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    catch (IOException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

             @Override
                public void onFailure(Request request, IOException e) {
                    // On failure only the exception text is kept, in ioEString; no toast is shown,
                    // and the button and dialog are restored.
                    ioEString = e.toString();
                    runOnUiThread(new Runnable() { //ui thread to disable progress threads
                        @Override
                        public void run() {
                            btSignIn.setEnabled(true);

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
         });
    }
	
		/**
		 * Saves the current GCM id and sends it to the server with the login token; once the
		 * server confirms, it fetches the cab link with GetCabId.
		 */
		private void registerGcm(String token){
			String regId = GcmUtils.getRegistrationId(this);
			session.saveReg_id(regId);
			registerGCM(token,regId, new AuthAPI.OnGcmRegListener() {
				@Override
				public void onRegistered() {
					
					GetCabId getCabID = new GetCabId();
					getCabID.execute();
					
				}

				@Override
				public void onUnregistered() {

				}

				@Override
				public void onError(Exception e) {
					Toast.makeText(MainActivity.this,e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}


		/**
		 * Posts the GCM id for the token off the UI thread and reports through listener:
		 * onRegistered only when the reply's success is true, onError for a caught exception, and
		 * neither callback when success is false.
		 */
		public void registerGCM(final String token, final String regId,
								final AuthAPI.OnGcmRegListener listener) {
			AsyncTask<Void, Exception, Boolean> task = new AsyncTask<Void, Exception, Boolean>() {


				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Overwrites the shared dialog field; onPostExecute dismisses this dialog.
					dialog = ProgressDialog.show(MainActivity.this, "",
							"Loading...", true);
					dialog.setCanceledOnTouchOutside(false);
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					String strResponse = "";
					// Uses its own DefaultHttpClient with default timeouts, separate from the
					// shared httpclient.
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(
							"https://app.example/api/auth/regcm?token="
									+ token);
					try {
						List<NameValuePair> args = new ArrayList<>();
						args.add(new BasicNameValuePair("code", regId));
						args.add(new BasicNameValuePair("type", "android"));
						httpPost.setEntity(new UrlEncodedFormEntity(args));
						HttpResponse response = httpClient.execute(httpPost);
						strResponse = IoUtils.inputStreamToString(response
								.getEntity().getContent());
						Log.e("Registered GCMMmmmmm", strResponse);

						JSONObject jObj = new JSONObject(strResponse);
						// Success is the reply's own success field.
						return jObj.getBoolean("success");

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						// publishProgress hands the exception to onProgressUpdate on the UI
						// thread, where the listener's onError runs; the method then returns null.
						publishProgress(e);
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
				}

				@Override
				protected void onProgressUpdate(Exception... values) {
					super.onProgressUpdate(values);
					listener.onError(values[0]);
				}

				@Override
				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);

					// Runs for every outcome: it dismisses the dialog and clears the title-bar
					// spinner enabled in onCreate.
					dialog.dismiss();
					setProgressBarIndeterminateVisibility(false);

					// Null means an exception was already reported through onError; false reaches
					// neither callback.
					if (success != null && success) {
						listener.onRegistered();
					}
				}
			};

			task.execute();
		}



			/**
			 * Returns true only when Play Services reports SUCCESS. Otherwise it shows Google's
			 * resolution dialog for a fixable problem, or an error dialog that closes the
			 * activity.
			 */
			private boolean checkPlayServices() {
				int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				if (resultCode != ConnectionResult.SUCCESS) {
					if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
						GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
					} else {
						showErrorDialog(ERROR_NO_PLAY_SERVICES);
					}
					return false;
				}

				return true;
			}

			/**
			 * Maps the codes to messages: ERROR_NO_PLAY_SERVICES gives "This device is not
			 * supported.", and any unknown code shows "Error". Pressing OK finishes the activity.
			 */
			private void showErrorDialog(int errorCode) {
				String msg;
				if (errorCode == ERROR_NO_PLAY_SERVICES) {
					msg = "This device is not supported.";
				} else if (errorCode == ERROR_NO_CONNECTION) {
					msg = "No connectivity";
				} else {
					msg = "Error";
				}

				new AlertDialog.Builder(this)
						.setMessage(msg).setPositiveButton(
								"OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
			}
    
	/*******************************************************/
	
    @Override
    protected void onResume() {
        super.onResume();
        
    }

    /**
     * Only defers to Activity; nothing is saved or restored across pause and resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs the login request off the UI thread. onPreExecute blocks the screen, doInBackground
     * posts the form and parses a 200 reply into jsonObject, and onPostExecute routes the reply by
     * success and account type.
     */
    public class GetAllCustomerTask extends AsyncTask<ApiConnector, Long, JSONObject> {
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(MainActivity.this, "",
    				"Loading...", true);
    		dialog.setCanceledOnTouchOutside(false);
             btSignIn.setEnabled(false);
        }
    	 @Override
	        protected JSONObject doInBackground(ApiConnector... params) {	        	
	        	
		        	if(!isCancelled()){
		        		// error is reset at the start of each run so that an earlier failure does
		        		// not hide this reply.
		        		error=false;
		        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        		 
		        		 	nameValuePairs.add(new BasicNameValuePair("username", username));
		        		 	nameValuePairs.add(new BasicNameValuePair("password", password));
		        		 	nameValuePairs.add(new BasicNameValuePair("type", "android"));
		        		 	nameValuePairs.add(new BasicNameValuePair("code", regId));
		        		 	nameValuePairs.add(new BasicNameValuePair("imei", imei));
		        		 	// The timeouts are set on the shared client's parameters, so they stay
		        		 	// in force for GetCabId, which uses the same httpclient.
		        		 	HttpConnectionParams.setConnectionTimeout(paramsP, REGISTRATION_TIMEOUT);
		        		 	HttpConnectionParams.setSoTimeout(paramsP, WAIT_TIMEOUT);
		        		 	HttpPost httppost = new HttpPost(login_url);
		        		 	
		        		 	try{
		        		 		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        		 		response = httpclient.execute(httppost);
		        		 		StatusLine stl = response.getStatusLine();
		        		 		int statusCode = stl.getStatusCode();
		        		 		// Only status 200 is accepted. Any other status closes the body
		        		 		// stream and throws, so the IOException handler stores the reason
		        		 		// phrase in contentS.
		        		 		if(statusCode==200){
		        		 			// The whole body is buffered, then decoded with the platform
		        		 			// default charset by toString.
		        		 			ByteArrayOutputStream out = new ByteArrayOutputStream();
		        		 			response.getEntity().writeTo(out);
		        		 			out.close();
		        		 			contentS = out.toString();
		        		 			error = false;
		        		 			contentR = contentS;
		        		 			// A body that is not a JSON object throws JSONException here,
		        		 			// which the last handler catches and marks as a failed run.
		        		 			jsonObject = new JSONObject(contentS);
		        		 		}else{
		        		 			Log.w("HTTP1:",stl.getReasonPhrase());
		        		 			response.getEntity().getContent().close();
		        		 			throw new IOException(stl.getReasonPhrase());
		        		 		}
		        		 	}catch(ClientProtocolException e){
		        		 		Log.w("HTTP2:",e);
		        		 		contentS = e.getMessage();
		        		 		error = true;
		        		 		
		        		 	}catch(IOException e){
		        		 		Log.w("HTTP3:",e);
		        		 		contentS = e.getMessage();
		        		 		error = true;
		        		 	}catch (Exception e) {
		        		 		Log.w("HTTP4:",e);
		        		 		contentS = e.getMessage();
		        		 		error = true;
							}
		        		 		}
		        	
	        	return jsonObject;
	        }
    	 
    	 /**
    	  * Cancellation skips onPostExecute, so the button and dialog are restored here instead.
    	  */
    	 @Override
         protected void onCancelled() {
             btSignIn.setEnabled(true);
             if(dialog.isShowing()){
	    			dialog.dismiss();
	    		}

         }
    	 @Override
         protected void onPostExecute(JSONObject jsnObj) {
    		 // The button is re-enabled for every outcome, including the driver case that then
    		 // finishes the activity.
    		 btSignIn.setEnabled(true);
         	if(!error){
         		 try {
         			 	// Parsing matches post: success and response are read as strings, and
         			 	// response is parsed again as an object.
         			 	Status = jsnObj.getString("success");
                       ObjectResponse = jsnObj.getString("response");
                       
                       
                       if(Status.equalsIgnoreCase("true")){
                       	JSONObject preferencesJSON = new JSONObject(ObjectResponse);
                   		type = preferencesJSON.getString("type");
                       	token = preferencesJSON.getString("token");
                       // Only "drv" accounts go on; "psn" and any other type show a toast and stay
                       // on this screen.
                       if(type.equalsIgnoreCase("drv")){
                       	driver_id = preferencesJSON.getString("driver id");
                       	cabid = preferencesJSON.getString("cab_id");
                       	String image_url = preferencesJSON.getString("image");
                            session.saveToken(token, driver_id, cabid,image_url);
                       	Intent i = new Intent(MainActivity.this,SignUpTwo.class);
                             i.putExtra("id", driver_id);
                             i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                             i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         					startActivity(i);
         					finish();		
                       	
                       }
                       else if(type.equalsIgnoreCase("psn")){
                   		
                   		Toast.makeText(getApplicationContext(), "Cann't login as Passenger", Toast.LENGTH_LONG).show();	
                   		
                   	}else{
                   		Toast.makeText(getApplicationContext(), "Not Driver Not Pass", Toast.LENGTH_LONG).show();	
                   	}
                       }else if(Status.equalsIgnoreCase("false")){
                       	// error is reassigned from the raw error text to its message. For example,
                       	// {"message":"User not found"} gives the username toast, and other
                       	// messages are shown with a suffix.
                       	String error = jsnObj.getString("error");
                       	JSONObject errorprefJSON = new JSONObject(error);
                       	error = errorprefJSON.getString("message");
                       	if(error.equalsIgnoreCase("Invalid password")){
                       		
                       		Toast.makeText(MainActivity.this, "Invaild password entered", Toast.LENGTH_LONG).show();
                       		
                       	}else if(error.equalsIgnoreCase("User not found")){
                       		Toast.makeText(MainActivity.this, "Invalid username entered", Toast.LENGTH_LONG).show();
                       	}else{
                       		Toast.makeText(MainActivity.this, error + "Excrpetion UH", Toast.LENGTH_LONG).show();
                       	}
                       	
                       }else{
                       	Toast.makeText(MainActivity.this, "0ne or more field cannot be empty", Toast.LENGTH_LONG).show();
                       }
         		} catch (JSONException e) {
         			// Missing keys or a response that is not an object end up here and show a
         			// generic read error.
         			Toast.makeText(MainActivity.this, "Unable to read the server's reply", Toast.LENGTH_LONG).show();
         		}
         	}else{
         		// contentS holds the exception message or status reason from doInBackground, and
         		// it is appended to the toast.
         		Toast.makeText(MainActivity.this, "Unable to connect to server" + contentS, Toast.LENGTH_LONG).show();
         	}

    		// Dismisses whichever dialog the shared field holds; isShowing guards against
    		// dismissing twice.
    		if(dialog.isShowing()){
    			dialog.dismiss();
    		}
         
         }
    }
    
    /**
     * Posts driver_id and token, then on success opens SignUpTwo with the driver id. Any network
     * or parse failure surfaces only as a null result.
     */
    public class GetCabId extends AsyncTask<Void, Long, JSONObject>{


		

		@Override
		protected void onPreExecute() {
			
			
			super.onPreExecute();
			dialog = ProgressDialog.show(MainActivity.this, "",
    				"Loading...", true);
    		dialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			String linkCabURL = "https://login.example/get_driver_id.php";
			try{
			
			// The request object and the pair list are stored in fields, replacing any left by an
			// earlier run.
			httppost = new HttpPost(linkCabURL);
			nameValuePairs = new ArrayList<NameValuePair>(4);
			
			// driver_id and token hold whatever the last login reply set in those fields.
			nameValuePairs.add(new BasicNameValuePair("driver_id", driver_id));
			nameValuePairs.add(new BasicNameValuePair("token", token));


			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
	              e.printStackTrace();
			}
			StringBuilder str2 = new StringBuilder();

			// Execute HTTP Post Request
			try {
	              httpresponse = httpclient.execute(httppost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
	            }
			// If execute failed above, httpresponse is still the previous response or null. Both
			// cases end in the outer catch, which clears jsonObjectID.
			StatusLine stat = httpresponse.getStatusLine();
			// On a non-200 status nothing is appended, and the parse below throws into the outer
			// catch.
			if (stat.getStatusCode() == 200) {
	           HttpEntity entity = httpresponse.getEntity();
	           try {
	                content = entity.getContent();
	                } catch (IllegalStateException e) {
	                    e.printStackTrace();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                        }

	           // Lines are appended without their line breaks, which JSON parsing does not need.
	           BufferedReader rd = new BufferedReader(
											new InputStreamReader(content));
	           String line = null;
	           try {
	               while ((line = rd.readLine()) != null) {
	                    str2.append(line);
	                    }

	               } catch (IOException e) {
	                   e.printStackTrace();
	               }
	           } else {
	                   Log.e("Log", "Failed to download file..");
	           }
			
			// An empty body gives an empty string, and new JSONObject then throws into the outer
			// catch.
			jsonString = str2.toString();
			jsonObjectID = new JSONObject(jsonString);
		
			
			}catch(Exception e){
				jsonObjectID = null;
		
			}
			// A failed run returns null, not what an earlier run stored in the jsonObjectID field.
			return jsonObjectID;
			
		}
		
	@Override
	protected void onPostExecute(JSONObject jsonObjectID) {
		// Dismissed first, for every result including null.
		dialog.dismiss();
		
		// A JSONException anywhere below is caught and ignored, so a malformed reply leaves the
		// user on this screen with no message.
		try {
			if(jsonObjectID != null){

				Status = jsonObjectID.getString("success");
				ObjectResponse = jsonObjectID.getString("response");

				// success "true" opens SignUpTwo with the driver id; the cab id read from
				// response.id is kept in cabid, not in the intent or the session.
				if(Status.equalsIgnoreCase("true")){

					JSONObject preferencesJSON=new JSONObject(ObjectResponse);
					cabid=preferencesJSON.getString("id");

					Intent i= new Intent(MainActivity.this,SignUpTwo.class);
	                i.putExtra("id", driver_id);
	                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(i);
					finish();

				}else if(Status.equalsIgnoreCase("false") && ObjectResponse.equalsIgnoreCase("false"))
				{

						// This branch needs both success and response to be the text "false";
						// error is then parsed again to read its message.
						String error=jsonObjectID.getString("error");
						JSONObject preferencesJSON=new JSONObject(error);
						String message= preferencesJSON.getString("message");

						// Only an invalid or missing token sends the user back to login through
						// Endpoints.forwardToLogin; the other messages just show a toast.
						if(message.equalsIgnoreCase("Invalid or no token passed")){

							Toast.makeText(getApplicationContext(),"Session expired. Please login to continue", Toast.LENGTH_LONG).show();
							Endpoints.forwardToLogin(MainActivity.this);
						}else if(message.equalsIgnoreCase("No such driver exists")){

							Toast.makeText(MainActivity.this,"No such driver exists", Toast.LENGTH_LONG).show();
						}
						else if(message.equalsIgnoreCase("No driver id passed")){

							Toast.makeText(MainActivity.this,"No driver id passed", Toast.LENGTH_LONG).show();
						}
						else{

							Toast.makeText(getApplicationContext(),message +"other message", Toast.LENGTH_LONG).show();

						}

				}else{

					// Any other combination, such as success false with a response other than
					// false, shows the raw success value.
					Toast.makeText(MainActivity.this,"Status" + Status, Toast.LENGTH_LONG).show();
				}

			}else
			{
				Toast.makeText(MainActivity.this,"Response Null", Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {

			}
	}
	
	
	
    
    }
}
