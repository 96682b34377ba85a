/*
 * Shows the signed-in driver's profile and four income totals, and opens report pages for those
 * periods. onCreate reads the driver's name, mobile, id and token from SessionManager, loads the
 * profile picture with Picasso and starts GetDriverIncome. That task posts the token and driver
 * id, then fills the four value labels from the JSON reply. Tapping one of the four period labels
 * builds a report URL from the driver id and a computed date and opens it in WebViewAccount.
 * onResume and onPause register and unregister an Endpoints receiver, so it is active only while
 * the screen is in front.
 */
package com.calnovex.driver;

import adapter.Endpoints;
import adapter.ProgressWheel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends Activity implements View.OnClickListener {

	/**
	 * Session token sent with the income request; read once in onCreate and not refreshed
	 * afterwards.
	 */
	String token;
	SessionManager session;
	String name,mobile,lastName;
	ImageView ivProfilePicP;
	 TextView  tvName, tvMobile,tv_today,tv_prev_day,tv_this_month,tv_prev_month,tv_today_value,tv_prev_day_value,tv_this_month_value,tv_prev_month_value;
	 String driver_id,Driver_id;
	 ProgressWheel progressWheel;
	 /**
	  * Created in onPreExecute and dismissed in onPostExecute's finally block; null until the
	  * income task starts.
	  */
	 ProgressDialog pDialog=null;
	 /**
	  * Raw reply text plus the reply's "response" and "success" fields as strings, written while
	  * the income reply is processed.
	  */
	 String jsonString,ObjectResponse,Status;
	
	 private Menu menu;
	 MenuItem menuitem ;
	 JSONParser jsonParser=new JSONParser();
	 JSONObject jsonObject=null;
	 JSONArray jsonResponseArray;
	 
	
	@SuppressLint({"InlinedApi", "NewApi"})
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_account);
		
		
		
		tvName = (TextView) findViewById(R.id.tvName_account);
		tvMobile = (TextView) findViewById(R.id.tvMobA_account);
		tv_today = (TextView) findViewById(R.id.tv_today);
		tv_prev_day = (TextView) findViewById(R.id.tv_prev_day);

		tv_this_month = (TextView) findViewById(R.id.tv_this_month);
		tv_prev_month = (TextView) findViewById(R.id.tv_prev_month);
		tv_today_value = (TextView) findViewById(R.id.tv_today_value);
		tv_prev_day_value = (TextView) findViewById(R.id.tv_prev_day_value);

		tv_this_month_value = (TextView) findViewById(R.id.tv_this_month_value);
		tv_prev_month_value = (TextView) findViewById(R.id.tv_prev_month_value);
		
		// All four period labels share this activity as their listener; onClick tells them apart
		// by view id.
		tv_today.setOnClickListener(this);
		tv_prev_day.setOnClickListener(this);
		tv_this_month.setOnClickListener(this);
		tv_prev_month.setOnClickListener(this);

		// Profile values are copied once here, so later session changes are not reflected until
		// the activity is recreated.
		session = new SessionManager(AccountActivity.this);
		HashMap<String, String> user = session.getUserDetails();
		name = user.get("name");
		mobile = user.get("mobile");
		lastName = user.get("lastName");
		driver_id = user.get("driverId");
		token= user.get("token");
		ivProfilePicP = (ImageView) findViewById(R.id.ivProfilePicP);
		progressWheel = (ProgressWheel) findViewById(R.id.progressBarA);
		// The wheel stays visible until the Picasso callback or the empty-URL branch hides it.
		progressWheel.setVisibility(View.VISIBLE);
		String image_url = user.get("image_url");
		// An empty stored image URL skips loading entirely and shows a toast instead.
		if (!image_url.equalsIgnoreCase("")) {
			Picasso.with(this).load(image_url).into(ivProfilePicP,new Callback() {
	            @Override
	            public void onSuccess() {
	                //do smth when picture is loaded successfully
	            	progressWheel.setVisibility(View.GONE);
	            }

	            @Override
	            public void onError() {
	                //do smth when there is picture loading error
	            	Toast.makeText(
							getApplicationContext(),
							"Image couldn't be loaded",
							Toast.LENGTH_LONG
					).show();
					progressWheel.setVisibility(View.GONE);
					// On a load failure the default drawable is set as the view's background, not
					// its image.
					ivProfilePicP.setBackground(getResources().getDrawable(R.drawable.image_defalut));
	            }
	        });
		} else {
			Toast.makeText(
					getApplicationContext(),
					"no image on server ",
					Toast.LENGTH_LONG
			).show();
			progressWheel.setVisibility(View.GONE);
		}
		
		
		tvMobile.setText(mobile);
		tvName.setText(name+" "+lastName);

		// Income is fetched each time the activity is created, not on resume.
		GetDriverIncome driverIncome = new GetDriverIncome();
		driverIncome.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Endpoints.registerReciver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Any exception from unregistering is swallowed so pausing never fails.
			Endpoints.UnregisterReciver(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent=null;
		switch (v.getId()) {
		case R.id.tv_today:
			Time today = new Time(Time.getCurrentTimezone());
			today.setToNow();
		    // Time.month is zero-based, so March (2) is sent as month 3.
		    int this_month_today=today.month+1;//  (0-11)
			
			intent = new Intent(getApplicationContext(),WebViewAccount.class);
			intent.putExtra("url","https://login.taxiapp.example/supervisor/daily.php?id="+driver_id+"&day="+today.monthDay+"&month="+this_month_today+"&year="+today.year);
			startActivity(intent);
			break;
		case R.id.tv_prev_day:
			
			Time today_prev = new Time(Time.getCurrentTimezone());
			today_prev.setToNow();
			// Decrementing the day and normalizing rolls back across month and year ends, e.g. 1
			// March 2024 becomes day 0, which normalizes to 29 February 2024.
			today_prev.monthDay--;
			today_prev.normalize(true);
			int this_today_prev = today_prev.monthDay;// Day of month (1-31)
		    int this_month_today_prev=today_prev.month+1;//  (0-11)
			int this_year_today_prev=today_prev.year;
			intent = new Intent(
					getApplicationContext(),
					WebViewAccount.class
			);
			intent.putExtra("url","https://login.taxiapp.example/supervisor/daily.php?id="+driver_id+"&day="+this_today_prev+"&month="+this_month_today_prev+"&year="+this_year_today_prev);
			startActivity(intent);
			break;
		case R.id.tv_this_month:
			//To get current month  month+1
			Time time_this_month = new Time(Time.getCurrentTimezone());
			time_this_month.setToNow();
			int this_month=time_this_month.month+1;//  (0-11)
			int this_year_=time_this_month.year;
			intent = new Intent(
					getApplicationContext(),
					WebViewAccount.class
			);
			intent.putExtra("url","https://login.taxiapp.example/supervisor/monthly.php?id="+driver_id+"&month="+this_month+"&year="+this_year_);
			startActivity(intent);
			
			break;
		case R.id.tv_prev_month:
			
			Time time_prev_month = new Time(Time.getCurrentTimezone());
			time_prev_month.setToNow();
			// The day is set to 1 first so the month step cannot overflow: 31 March would become
			// 31 February and normalize into March, while day 1 gives 1 February. In January the
			// month becomes -1, which normalizes to December of the previous year and is sent as
			// 12.
			time_prev_month.monthDay = 1;
			time_prev_month.month--;
			time_prev_month.normalize(true);
			int prev_month=time_prev_month.month+1;//  (0-11)
			int this_same_year_=time_prev_month.year;
			intent = new Intent(
					getApplicationContext(),
					WebViewAccount.class
			);
			intent.putExtra("url","https://login.taxiapp.example/supervisor/monthly.php?id="+driver_id+"&month="+prev_month+"&year="+this_same_year_);
			startActivity(intent);

			break;

		
		default:
			break;
		}

	}

	/**
	 * Runs the income request off the UI thread: onPreExecute shows a non-cancellable dialog,
	 * doInBackground posts the request, and onPostExecute updates the labels on the UI thread.
	 */
	public class GetDriverIncome extends AsyncTask<ApiConnector, Long, JSONObject> {

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(AccountActivity.this);
			pDialog.setMessage("Getting driver Income....");
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(ApiConnector... params) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("driver_id", driver_id));

			// A form POST carrying the token and driver_id from the session.
			jsonString = jsonParser
					.makeHttpRequest(
							"https://login.taxiapp.example/app_api/driver_income.php",
							"POST", nameValuePairs);

			// If parsing fails, jsonObject keeps its previous value, which is null on the first
			// run, and that value is returned.
			try {
				jsonObject = new JSONObject(jsonString);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return jsonObject;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			
			try {

				// Both fields are read as strings; on success "response" holds a nested JSON
				// object as text.
				Status = jsonResult.getString("success");
				ObjectResponse = jsonResult.getString("response");
				
				if(Status.equalsIgnoreCase("true")){
			
					JSONObject preferencesJSON  = new JSONObject(ObjectResponse);
			        String today =preferencesJSON.getString("today");
			        String prev_day =preferencesJSON.getString("prev_day");
			        String this_month =preferencesJSON.getString("this_month");
			        String prev_month =preferencesJSON.getString("prev_month");
			        
			        // Amounts are shown as the server's strings with a rupee prefix and no
			        // formatting.
			        tv_today_value.setText("₹ "+today);
			        tv_prev_day_value.setText("₹ "+prev_day);
			        
			        tv_this_month_value.setText("₹ "+this_month);
			        tv_prev_month_value.setText("₹ "+prev_month);
			        
				}

				else if (Status.equalsIgnoreCase("false")) {
					
					// Error details are parsed only when both "success" and "response" are
					// "false"; "error" is itself JSON text with a "message".
					if(ObjectResponse.equalsIgnoreCase("false")){
						
						String error = jsonResult.getString("error");
						JSONObject preferencesJSON  = new JSONObject(error);
						String message =preferencesJSON.getString("message");
						
						// Messages are matched case-insensitively; an invalid-token message sends
						// the user back to login through Endpoints.
						if (message.equalsIgnoreCase("Invalid or no token passed")) {
							Toast.makeText(
									AccountActivity.this,
									"Session expired. Please login to continue",
									Toast.LENGTH_LONG
							).show();
							Endpoints.forwardToLogin(AccountActivity.this);
						} else if (message.equalsIgnoreCase("No such driver exists")) {
							Toast.makeText(
									AccountActivity.this,
									"No such driver exists",
									Toast.LENGTH_LONG
							).show();
						} else {
							Toast.makeText(
									AccountActivity.this,
									message+"other message",
									Toast.LENGTH_LONG
							).show();
						}
						
					}
					
				}

			} catch (Exception e) {
				// Any failure while reading the reply, such as a missing key, ends here with a
				// generic toast.
				Log.e("kyaaa Errror H",e.toString());
				Toast.makeText(
						AccountActivity.this,
						"Income couldn't be loaded",
						Toast.LENGTH_LONG
				).show();
			} finally {
				// Runs on every path, so the dialog is closed on both success and error.
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}
		}
	}
}
