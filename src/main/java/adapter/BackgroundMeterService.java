/*
 * Runs as a sticky Android service that follows the device through the fused location provider
 * while a trip meter is running. Each fix is posted to the backend with driver, booking and any
 * pending emergency numbers, then added to a running distance from which a fare is derived. The
 * figures are saved in the session, shown in an ongoing notification and broadcast locally.
 * Connecting the client in onStartCommand leads to onConnected, which starts location updates and
 * a ten-minute schedule that fetches the passenger's emergency contacts. The two AsyncTasks share
 * the service's HTTP and JSON fields, and the emergency numbers pass from one task to the other
 * through fields.
 */
package adapter;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calnovex.driver.DutiesDetail;
import com.calnovex.driver.JSONParser;
import com.calnovex.driver.R;
import com.calnovex.driver.SessionManager;
import com.calnovex.driver.StartMeterActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundMeterService extends Service  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
	
	/**
	 * Returned from onBind, so bound clients can reach this instance through getServerInstance.
	 */
	IBinder mBinder = new LocalBinder();
	public static final String KEY_USER_LAT = "userLat", KEY_USER_LONG = "userLong";
	/**
	 * Static so removeNotification can cancel without an instance; it is assigned only inside
	 * CustomNotification.
	 */
	static NotificationManager notificationmanager;
	private GoogleApiClient mGoogleApiClient;
	public static final String LOCATION_BROADCAST_ACTION = "new location";
	private LocationRequest mLocationRequest;
	/**
	 * True while a connect call is pending; cleared on failure or suspension so the next
	 * onStartCommand can try again.
	 */
	private boolean mInProgress;
	String url2 = "https://api.example/api/cabs/";
	float bearing;
	private Intent intent;
	/**
	 * booking_id and passenger_id are reread from the session on each fix; the emergency_mobile
	 * fields are filled by GetEmergencyContact and emptied by SendMeterLocation after a successful
	 * upload.
	 */
	String booking_id, token, driverId, passenger_id, type,lat, lng, StatusS, ObjectResponse,emergency_mobile1,emergency_mobile2,emergency_mobile3,emergency_mobile4,emergency_mobile5;
	private ProgressDialog pDialog;
	String cabId;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * Holds the last fare computed once the running distance passed 10 m.
	 */
	double TOTAL=0;
	double TotalFareTwoDecimal ,distanceForNotif,totalTotalDistanceNotf;
	Button btCancel, btAccept;
	/**
	 * Origin of the next distance and bearing; seeded in onConnected from the last known fix,
	 * which may be null.
	 */
	Location prevLocation;
	SessionManager session;
	HashMap<String, String> user;
	static Activity meterActivity;
	JSONArray data = null;
	JSONArray daArray = null;
	JSONParser jsonParser = new JSONParser();
	JSONObject jsonObject = null;
	JSONObject jsonObjectID = null;
	StringBuffer buffer;
	InputStream content;
	JSONArray jsonResponseArray;
	HttpResponse httpresponse;
	HttpClient httpclient;
	HttpPost httppost;
	double TTotalFare,distanceToLast;
	/**
	 * start becomes "start" once the scheduler exists; stopTimeScheduledExecutorService checks it
	 * so it never touches scheduledFuture before that.
	 */
	String jsonString, start = "";
	List<NameValuePair> nameValuePairs;
	private ScheduledFuture<?> scheduledFuture;
	private ScheduledExecutorService scheduler;
	DutiesDetail.GetAllCustomerTask2 gtask2;
	@Override
	public void onCreate() 
	{
		super.onCreate();
        // Session data is loaded once here, so token, cabId and driverId stay fixed for the
        // service's life, while booking and passenger ids are reread later.
        session = new SessionManager(this);
        user = session.getUserDetails();
        token = user.get("token");
        cabId = user.get("cabId");
       
        mInProgress = false;
        mLocationRequest = LocationRequest.create();
        // Asks for fixes every 3000 ms, and no faster, at high accuracy.
        mLocationRequest.setInterval(3000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(3000); 
        // Checked only here; if Play services are missing, onStartCommand never connects and no
        // fix ever arrives.
        servicesAvailable = servicesConnected();
        token = user.get("token");
        driverId = user.get("driverId");
        type = "drv";
        // Built but not connected here; the connect call happens in onStartCommand.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
        	    .addApi(LocationServices.API)
        	    .addConnectionCallbacks(this)
        	    .addOnConnectionFailedListener(this)
        	    .build();
	}

	public class LocalBinder extends Binder
	{
		public BackgroundMeterService getServerInstance() {
			return BackgroundMeterService.this;
		}
	}	

	
    private boolean servicesConnected() {
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onStartCommand(intent, flags, startId);
		Log.e("BackgroundMeterService", "onStartCommand");
		// Connects only when Play services exist, the client is absent or disconnected and no
		// connect is pending, so repeated start commands do not stack connect calls.
		if (servicesAvailable && (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) && !mInProgress) 
		{
            // Rebuilds the client if onConnectionSuspended cleared it.
            setUpLocationClientIfNeeded();
            // && binds tighter than ||, so this passes whenever the client is not connected.
            if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting()
                    && !mInProgress) {

                mInProgress = true;
                mGoogleApiClient.connect();
            }   
           
        }
		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// then runs again and reconnects.
		return START_STICKY;
		
	}
	
    private void setUpLocationClientIfNeeded()  
    {
        if(mGoogleApiClient == null)
        {
	        mGoogleApiClient = new GoogleApiClient.Builder(this)
    	    .addApi(LocationServices.API)
    	    .addConnectionCallbacks(this)
    	    .addOnConnectionFailedListener(this)
    	    .build();
        }
    }

	@Override
	public void onLocationChanged(Location location) 
	{
		lng = Double.toString(location.getLongitude());
		lat = Double.toString(location.getLatitude());
		// Read from the session on every fix, so ids changed elsewhere take effect on the next
		// fix.
		booking_id = user.get("book_id");
		passenger_id = user.get("bookingP_id");
		// One upload task per fix, about every 3 s; it reads the lat and lng fields set just
		// above.
		SendMeterLocation s = new SendMeterLocation();
		s.execute();
		updateDistance(location);
	}
	
	/**
	 * Adds the step from the previous fix to the running distance, derives the fare, saves both to
	 * the session, refreshes the notification and broadcasts the fix. Distances are metres, as
	 * returned by Location.distanceTo.
	 */
	public void updateDistance(Location location) 
	{
		if (prevLocation == null) {
			// no last location at connect: the first fix is the start
			prevLocation = location;
			session.saveStartingMarkerLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
		}
		// When prevLocation was just seeded from this same fix, distanceToLast and bearing are
		// both 0.
		distanceToLast = prevLocation
								.distanceTo(location);
		
		float bearing = prevLocation
				.bearingTo(location);
		// The origin moves on every fix, even when the step is too small to count, so slow
		// creeping in steps of 2 m or less is never added.
		prevLocation = location;
		intent = new Intent();
		intent.setAction(LOCATION_BROADCAST_ACTION);
		intent.putExtra("latitude", location.getLatitude());
		intent.putExtra("longitude", location.getLongitude());
		intent.putExtra("bearing", bearing);
		// Movements of 2 m or less are ignored as GPS jitter
		if (distanceToLast > 2) 
		{
			distance = distance + distanceToLast;
			// The value 10 is both the minimum fare and, in the condition below, a 10 m threshold
			// on distance.
			int baseCharge = 10;
			double Charge = 0.01;
			// Reset to the base on each counted fix, but TOTAL and TotalFareTwoDecimal change only
			// inside the next branch.
			TTotalFare = baseCharge;

			if (distance > baseCharge) 
			{
				// baseCharge / Charge is evaluated first (10 / 0.01 = 1000), so the first 1000 m
				// are covered by the base: distance 1500 gives extraCharge 500, totalFare 5 and
				// TTotalFare 15, while any distance from 10 to 1000 m gives 10.
				double extraCharge = Math.max(0, distance - baseCharge / Charge);
				double totalFare = extraCharge * Charge;
				TTotalFare = baseCharge + totalFare;
				TOTAL = TTotalFare;
				
				intent.putExtra("TOTAL", TOTAL);

				// Rounds to at most two decimals with a dot separator so parseDouble works under
				// any device locale; 15.456 becomes 15.46.
				DecimalFormat df2 = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
				TotalFareTwoDecimal = Double.parseDouble(df2
						.format(TOTAL));
			}
		}
		// Distance goes out with every broadcast, TOTAL only when the fare branch ran.
		intent.putExtra("distance", distance);
		DecimalFormat df2 = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		String prefDist = Double.toString(distance);

		// TotalFareTwoDecimal stays 0 until distance passes 10 m, so the saved fare is 0.0 before
		// that.
		String prefFare = Double.toString(TotalFareTwoDecimal);
		double distanceTwoDecimal = Double.parseDouble(df2
				.format(distance));
		if(prefDist!=null){
			// Skips saving while no movement has been counted, so a fresh start does not overwrite
			// stored figures with zero.
			if(!prefDist.equalsIgnoreCase("0.0")){
				session.saveDistancefare(prefDist, prefFare);
			}
		}
		
		// The notification reads its figures back from the session, which were saved just above,
		// rather than from this argument.
		CustomNotification(distanceTwoDecimal);
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
		// The broadcast stays inside the app; receivers match on LOCATION_BROADCAST_ACTION.
		bm.sendBroadcast(intent);
	}
    /**
     * Requires that CustomNotification has run at least once, since that is where
     * notificationmanager is assigned; it cancels every notification of the app, not only the
     * meter one.
     */
    public static void removeNotification() {

        notificationmanager.cancelAll();

    }
	/**
	 * Kept so the token-expiry branches can hand an activity to Endpoints.forwardToLogin.
	 */
	public static void setMeterActivity(Activity activity, String bookingId)
	{      
		meterActivity = activity;
		
	}
	
	/**
	 * Accumulates metres for the life of the service; nothing in this class resets it.
	 */
	private double distance = 0.0;
	private Boolean servicesAvailable = false;

    @Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
    
    /**
     * Rebuilds the ongoing meter notification under id 0, so each call replaces the previous one
     * instead of adding another. Any exception, such as a missing stored value, is shown as a
     * toast instead of stopping the service.
     */
    public void CustomNotification(double disInDouble) {
    	RemoteViews remoteViews;
    	try {
    	remoteViews = new RemoteViews(getPackageName(),
    			R.layout.customnotification);
    	
    	// Replaces the session field with one built on the application context.
    	session = new SessionManager(getApplicationContext());
        HashMap<String, Long> userL = session.getDisFareDetails();
    	// The session keeps these as raw long bits, and longBitsToDouble restores the double; a
    	// missing key gives null, which fails on unboxing and ends in the catch.
    	double DisPrefsD =  Double.longBitsToDouble(userL.get("distMeterDouble"));
        double farePrefsD = Double.longBitsToDouble(userL.get("fareMeterDouble"));
        
        
        DecimalFormat df2 = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		double DisPrefsD2Dec = Double.parseDouble(df2
				.format(DisPrefsD));
		
		double farePrefsD2Dec = Double.parseDouble(df2
				.format(farePrefsD));
		
		distanceForNotif=DisPrefsD;
        	
        	// Tapping brings StartMeterActivity forward; REORDER_TO_FRONT reuses an existing
        	// instance rather than stacking a new one.
        	Intent notificationIntent = new Intent(this,StartMeterActivity.class);
        	notificationIntent.setAction(Intent.ACTION_MAIN);
        	notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        	    
        	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        	// FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0 and updates it
        	// in place.
        	PendingIntent pIntent =
        	  PendingIntent.getActivity(this, 0, notificationIntent,
        	  PendingIntent.FLAG_UPDATE_CURRENT);
        	
        	// build an ongoing notification that shows the custom layout
        	NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        		.setSmallIcon(R.drawable.taxi_bg)
        		.setTicker("Ticker")
        		.setOngoing(true)
        		.setAutoCancel(false)
        		.setContentIntent(pIntent)
        		.setContent(remoteViews);
    	
    	totalTotalDistanceNotf = distanceForNotif;
    	// The stored distance is metres, divided by 1000 after rounding, so the kilometre text can
    	// show more than two decimals.
    	remoteViews.setTextViewText(R.id.notify_distance,DisPrefsD2Dec/1000 + " Km");
    	remoteViews.setTextViewText(R.id.notify_totalfare,"\u20b9 "+farePrefsD2Dec);
    	
    	notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationmanager.notify(0, builder.build());
    	    	
		}catch(Exception e)
		{
			Toast.makeText(getApplicationContext(), "Custom Notification"+ e.toString(), Toast.LENGTH_SHORT).show();;
		}
    }
    
    
    
    
    @Override
    public void onDestroy()
    {
		// Unregister location listeners
        if ((servicesAvailable && mGoogleApiClient != null && mGoogleApiClient.isConnected())) {
	        	
	        	// Location callbacks stop before the scheduler, so no new fix starts another
	        	// upload during teardown.
	        	LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
	            stopTimeScheduledExecutorService();
        }
		super.onDestroy();
    }
    
    @Override
    public void onConnected(Bundle bundle) 
    {
    	// Updates start as soon as the client connects; onLocationChanged then fires about every 3
    	// s.
    	LocationServices.FusedLocationApi.requestLocationUpdates(
    			mGoogleApiClient, mLocationRequest, this);
    	Location currentLocationN =
                LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    	
    	// The initial delay is 0, so emergency contacts are requested right after connecting.
    	startTimeScheduledExecutorService();

                // After a reconnect, distance is measured from the last known fix; if that is
                // null, updateDistance takes the first new fix as the start.
                prevLocation = null;
                passenger_id = user.get("bookingP_id");
                    prevLocation = currentLocationN;
                    
                   if (currentLocationN != null)
                   session.saveStartingMarkerLocation(String.valueOf(currentLocationN.getLatitude()), String.valueOf(currentLocationN.getLongitude()));
    	
    }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
        // Lets the next onStartCommand attempt a fresh connect.
        mInProgress = false;
        connectionResult.hasResolution();
	}
	
	@Override
	public void onConnectionSuspended(int cause) 
	{
        mInProgress = false;
        // Nulling the client makes onStartCommand build a new one on the next start command.
        mGoogleApiClient=null;
        stopTimeScheduledExecutorService(); // onConnected starts the refresh again
	}
	
    /**
     * Cancels the refresh and shuts the pool down. The start check keeps it from dereferencing
     * scheduledFuture before startTimeScheduledExecutorService has run; start is never reset, so
     * later calls rely on isCancelled.
     */
    public void stopTimeScheduledExecutorService()
    {
    	if((start.equalsIgnoreCase("start"))&&(!scheduledFuture.isCancelled()))
    	{
    		scheduledFuture.cancel(true);
    		scheduler.shutdown();
    	}
    
    }
    /**
     * Each call creates a new single-thread pool and overwrites scheduler and scheduledFuture.
     */
    public void startTimeScheduledExecutorService()
    {
    	start = "start"; 
        scheduler = Executors.newScheduledThreadPool(1);
      
        // This schedules the emergency contact refresh every 10 minutes on the main thread
         scheduledFuture = scheduler.scheduleAtFixedRate
          (new Runnable() {
            public void run() {
            	// The AsyncTask is created and executed on the main looper, as AsyncTask requires;
            	// the pool thread only triggers it.
            	new Handler(Looper.getMainLooper()).post(new Runnable() 
				{
					@Override
					public void run() 
					{
							GetEmergencyContact g = new GetEmergencyContact();
							g.execute();
						
					}
				});
            }
          }, 0, 10, TimeUnit.MINUTES);
       
    }
    /**
     * Fetches the passenger's emergency numbers into the emergency_mobile fields, where the next
     * location uploads pick them up.
     */
    public class GetEmergencyContact extends AsyncTask<Void, Long, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
		}
		@Override
		protected String doInBackground(Void... params) 
		{
			try 
			{
				// These request fields are shared with SendMeterLocation.
				httpclient = new DefaultHttpClient();
				httppost = new HttpPost("https://backend.example/app_api/get_alternate_mobile.php");
				nameValuePairs = new ArrayList<NameValuePair>(4);
			
				nameValuePairs.add(new BasicNameValuePair("token", token));
				// passenger_id comes from the session, set in onConnected or on the latest fix.
				nameValuePairs.add(new BasicNameValuePair("p_id", passenger_id));

				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				StringBuilder data = new StringBuilder();
				try {
					httpresponse = httpclient.execute(httppost);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// A network failure returns null; the JSONObject constructor in onPostExecute
					// then throws and the catch there reports it.
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				StatusLine statusLine = httpresponse.getStatusLine();

				// On a non-200 status data stays empty, so jsonString becomes an empty string.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpresponse.getEntity();
					try {
						content = entity.getContent();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					try {
						while ((line = reader.readLine()) != null) {
							data.append(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("Log", "Failed to download file..");
				}
				jsonString = data.toString();
				// A JSON object body makes this throw; the empty catch swallows it after
				// jsonString was set, so the body still reaches onPostExecute.
				daArray = new JSONArray(jsonString);
			}
			catch(Exception e)
			{
				
			}
			// Returns the shared jsonString, which still holds an earlier response if an exception
			// struck before it was assigned in this run.
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try
			{
				// Expects an object with success and response, both read as strings.
				jsonObjectID = new JSONObject(result);
		
				if (jsonObjectID != null) 
				{
					StatusS = jsonObjectID.getString("success");
					ObjectResponse = jsonObjectID.getString("response");
						if(StatusS.equalsIgnoreCase("true"))
						{
							// response is a nested JSON object string; if a key is missing,
							// getString throws and the numbers after it keep their earlier values.
							JSONObject jObj = new JSONObject(ObjectResponse);
							
					        emergency_mobile1 =jObj.getString("emergency1");
					        emergency_mobile2 =jObj.getString("emergency2");
					        emergency_mobile3 =jObj.getString("emergency3");
					        emergency_mobile4 =jObj.getString("emergency4");
					        emergency_mobile5 =jObj.getString("emergency5");
							
						}
						else if(StatusS.equalsIgnoreCase("false")&&ObjectResponse.equalsIgnoreCase("false"))
						{
							String error = jsonObjectID.getString("error");
							JSONObject jObj = new JSONObject(error);
							
							String message = jObj.getString("message");
							if (message.equalsIgnoreCase("Invalid or no token passed")) 
						        {
						        	Toast.makeText(getApplicationContext(), "Session expired. Please login to continue" , Toast.LENGTH_LONG).show();
						        	// Sends the saved meter activity to login; meterActivity comes
						        	// from setMeterActivity.
						        	Endpoints.forwardToLogin(meterActivity);
						        } 
							else if (message.equalsIgnoreCase("No passenger id passed")) 
					        {
					                Toast.makeText(BackgroundMeterService.this,"No passenger id passed",Toast.LENGTH_LONG).show();
					        } 
							else if (message.equalsIgnoreCase("No booking id passed")) 
					        {
				                Toast.makeText(BackgroundMeterService.this,"No booking id passed",Toast.LENGTH_LONG).show();
					
					        }
							else if (message.equalsIgnoreCase("No reason passed")) 
					        {
					                Toast.makeText(BackgroundMeterService.this,"No reason passed",Toast.LENGTH_LONG).show();
					        } 
							else if (message.equalsIgnoreCase("No driver id passed")) 
					        {
				                Toast.makeText(BackgroundMeterService.this,"No driver id passed",Toast.LENGTH_LONG).show();
					        } 
							else if (message.equalsIgnoreCase("No latitude passed")) 
					        {
				                Toast.makeText(BackgroundMeterService.this,"No latitude passed",Toast.LENGTH_LONG).show();
					
					        }
							else if (message.equalsIgnoreCase("No longitude passed")) 
					        {
					                Toast.makeText(BackgroundMeterService.this,"No longitude passed",Toast.LENGTH_LONG).show();
					        } 
							else if (message.equalsIgnoreCase("No such booking exists")) 
					        {
				                Toast.makeText(BackgroundMeterService.this,"No such booking exists",Toast.LENGTH_LONG).show();
					
					        }
							else if (message.equalsIgnoreCase("No such driver exists")) 
					        {
				                Toast.makeText(BackgroundMeterService.this,"No such driver exists",Toast.LENGTH_LONG).show();
					        } 
							else
					        {
				                Toast.makeText(getApplicationContext(), message +"other message", Toast.LENGTH_LONG).show();
					        }
						}
				}
				else
					Toast.makeText(BackgroundMeterService.this, "Response Null", Toast.LENGTH_LONG).show();
			}
			
			catch(Exception e)
			{
				Log.e("kyaaa Errror H",e.toString());
				Toast.makeText(BackgroundMeterService.this,"Noti     " + e.toString(),Toast.LENGTH_LONG).show();
			}
		}
	}
    /**
     * Uploads the current fix with driver, booking, token and emergency numbers to the backend,
     * one task per location change.
     */
    public class SendMeterLocation extends AsyncTask<Void, Long, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
		}
		@Override
		protected String doInBackground(Void... params) 
		{
			try 
			{
				httpclient = new DefaultHttpClient();
				httppost = new HttpPost("https://backend.example/testcsv/testcsv.php");
				nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("driver_id", driverId));
				nameValuePairs.add(new BasicNameValuePair("booking_id", booking_id));
				
				nameValuePairs.add(new BasicNameValuePair("longitude", lng));
				nameValuePairs.add(new BasicNameValuePair("latitude", lat));
				nameValuePairs.add(new BasicNameValuePair("token", token));
				// These fields are null until GetEmergencyContact first succeeds.
				nameValuePairs.add(new BasicNameValuePair("emergency1", emergency_mobile1));
				nameValuePairs.add(new BasicNameValuePair("emergency2", emergency_mobile2));
				nameValuePairs.add(new BasicNameValuePair("emergency3", emergency_mobile3));
				nameValuePairs.add(new BasicNameValuePair("emergency4", emergency_mobile4));
				nameValuePairs.add(new BasicNameValuePair("emergency5", emergency_mobile5));

				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				StringBuilder data = new StringBuilder();
				try {
					httpresponse = httpclient.execute(httppost);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				StatusLine statusLine = httpresponse.getStatusLine();

				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpresponse.getEntity();
					try {
						content = entity.getContent();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					try {
						while ((line = reader.readLine()) != null) {
							data.append(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("Log", "Failed to download file..");
				}
				jsonString = data.toString();
				daArray = new JSONArray(jsonString);
			}
			catch(Exception e)
			{
				
			}
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try
			{
				jsonObjectID = new JSONObject(result);
		
				if (jsonObjectID != null) 
				{
					StatusS = jsonObjectID.getString("success");
					ObjectResponse = jsonObjectID.getString("response");
						// After a successful upload the numbers are emptied, so later uploads send
						// empty values until the next ten-minute fetch refills them.
						if(StatusS.equalsIgnoreCase("true"))
						{
							emergency_mobile1 =""; 
							emergency_mobile2 =""; 
					        emergency_mobile3 =""; 
					        emergency_mobile4 =""; 
					        emergency_mobile5 ="";
								
						}
						else if(StatusS.equalsIgnoreCase("false")&&ObjectResponse.equalsIgnoreCase("false"))
						{
							String error = jsonObjectID.getString("error");
							JSONObject jObj = new JSONObject(error);
							
							String message = jObj.getString("message");
							if (message.equalsIgnoreCase("Invalid or no token passed")) 
						        {
						        	Toast.makeText(getApplicationContext(), "Session expired. Please login to continue" , Toast.LENGTH_LONG).show();
						        	Endpoints.forwardToLogin(meterActivity);
						        } 
							else if (message.equalsIgnoreCase("No passenger id passed")) 
					        {
					                Toast.makeText(BackgroundMeterService.this,"No  PASSENGER  ID passed SML",Toast.LENGTH_LONG).show();
					        } 
							else if (message.equalsIgnoreCase("No booking id passed")) 
					        {
				                Toast.makeText(BackgroundMeterService.this,"No booking id passed",Toast.LENGTH_LONG).show();
					
					        }
							else if (message.equalsIgnoreCase("No reason passed")) 
					        {
					                Toast.makeText(BackgroundMeterService.this,"No reason passed",Toast.LENGTH_LONG).show();
					        } 
							else if (message.equalsIgnoreCase("No driver id passed")) 
					        {
				                Toast.makeText(BackgroundMeterService.this,"No driver id passed",Toast.LENGTH_LONG).show();
					        } 
							else if (message.equalsIgnoreCase("No latitude passed")) 
					        {
				                Toast.makeText(BackgroundMeterService.this,"No latitude passed",Toast.LENGTH_LONG).show();
					
					        }
							else if (message.equalsIgnoreCase("No longitude passed")) 
					        {
					                Toast.makeText(BackgroundMeterService.this,"No longitude passed",Toast.LENGTH_LONG).show();
					        } 
							else if (message.equalsIgnoreCase("No such booking exists")) 
					        {
				                Toast.makeText(BackgroundMeterService.this,"No such booking exists",Toast.LENGTH_LONG).show();
					
					        }
							else if (message.equalsIgnoreCase("No such driver exists")) 
					        {
				                Toast.makeText(BackgroundMeterService.this,"No such driver exists",Toast.LENGTH_LONG).show();
					        } 
							else
					        {
				                Toast.makeText(getApplicationContext(), message +"other message", Toast.LENGTH_LONG).show();
					        }
						}
				}
				else
					Toast.makeText(BackgroundMeterService.this, "Response Null", Toast.LENGTH_LONG).show();
			}
			
			catch(Exception e)
			{
				// Failures here are only logged, while GetEmergencyContact also shows a toast.
				Log.e("kyaaa Errror H",e.toString());
			}
		}
	}

	
}
