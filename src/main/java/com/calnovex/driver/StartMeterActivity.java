/*
 * Runs the driver's taxi meter screen for one booking: a map, fare labels, a waiting-time dialog
 * and a meter button that moves a ride from Start Meter to Stop Meter to Check Out. Starting posts
 * the booking to a fare endpoint, saves the returned tiered per-km and per-minute tables in the
 * session, starts BackgroundMeterService and a one-minute ride-time ticker, and registers a
 * receiver for "new location" broadcasts. Each broadcast recomputes distance fare, time fare, tax,
 * toll, parking and waiting into the total label and saves the running values to the session,
 * which onCreate reads back when the stored meter status is journey or completed. Stopping tears
 * down the service, ticker and receiver and requests a wallet debit, whose result either falls
 * back to a cash request or enables Check Out; Check Out posts completion and, on success, returns
 * to the home screen. Most state lives in activity fields and label texts that these steps read
 * and write in turn.
 */
package com.calnovex.driver;

import adapter.BackgroundLocationService;
import adapter.BackgroundMeterService;
import adapter.BaseActivity;
import adapter.Endpoints;
import adapter.GPSTracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fused location listener and the Play services callbacks so the activity itself
 * receives location fixes and connection events, and is the click listener for the views wired in
 * onCreate.
 */
public class StartMeterActivity extends BaseActivity implements LocationListener,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,View.OnClickListener{

    /**
     * Waiting-period store, recreated each time the waiting dialog opens and used by fetchValues
     * and the start and stop handlers to persist and replay rows.
     */
    EventDataSQLHelper db;
    /**
     * Meter status passed to session.saveMeterStatus: set to journey before the fare request and
     * to completed when checking out.
     */
    String accepted;
    /**
     * Booking id sent with each server request.
     */
    String bid;
	private ProgressDialog pDialogJF;
	private ProgressDialog pDialogCash;
	private ProgressDialog pDialogMD;
	private ProgressDialog pDialogIV;
	private ProgressDialog pDialogOnOff;
	private ProgressDialog pDialogCompletedoffline;
	private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000;
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1;
    // Request code used when resolving Google Play services connection failures
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * distanceToLast is metres between consecutive fixes in updateDistance; distanceTotal is the
     * distance extra of the latest broadcast, which the receiver divides by 1000, so it is treated
     * as metres.
     */
    double distanceToLast,distanceTotal;
    Button dlt,BtCallMeter;
	RelativeLayout layout, stub;
    LinearLayout showHideCallayout,showHideButlayout;
    Location changedLocation;
    public TextView tvDistance;
    /**
     * distanceFromSharedpref is the distance restored from the session when a journey resumes; the
     * receiver adds it to each broadcast distance to form totalTotalDistance, so the shown
     * distance continues from the saved value.
     */
    double distanceFromSharedpref,totalTotalDistance;
    Location prevLocation;
    String latString,lngString;
    /**
     * startmarker marks where the journey began; Changemarker is the car marker, removed and
     * re-added on each meter broadcast and each updateDistance call.
     */
    Marker startmarker,Changemarker;
    AlertDialog alertDialog;
    String pass_mobile;
	/**
	 * Connection and socket timeouts in milliseconds (25 s and 20 s) that GetJourneyfare applies
	 * to the shared HttpClient.
	 */
	private static final int REGISTRATION_TIMEOUT = 25 * 1000;
	private static final int WAIT_TIMEOUT = 20 * 1000;
    /**
     * Scheduler and task of the ride-time ticker; both are replaced on each start and cancelled
     * together by stopTimeScheduledExecutorService.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledFuture;
	private static final String POINT_LONGITUDE_KEY = "POINT_LONGITUDE_KEY";
	private static final String POINT_LATITUDE_KEY = "POINT_LATITUDE_KEY";
	String token,driverId,startMeter,type,meterStatus;
	Button btShowHide;
    public Button btStartUpdates,btStopUpdates;
	SessionManager session;
    private ProgressBar mActivityIndicator;
    private TextView mAddress;
    private TextView mLatLng;
	HashMap<String, String> user;
	/**
	 * When true, onConnected starts periodic updates; set by a journey restore and by a successful
	 * fare fetch, cleared when the meter is stopped.
	 */
	boolean mUpdatesRequested = false;
    /**
     * Set when the session status is journey or completed; makes startPeriodicUpdates place the
     * start marker at the saved start coordinates instead of the current fix.
     */
    boolean restoringMeter;
    private TextView mConnectionState;
	private TextView mConnectionStatus;
    private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
    ImageButton tvLabelAddress;
	TextView tvToll,tvParking,tvTollValue,tvParkingValue,tvWaiting,tvWaitingCh,tvLugValue;
	private TextView tvTotalFare;
	private TextView tvBaseFare;
	GoogleMap mGoogleMap;
    	String fare;
    	LatLng coordinate;
    	/**
    	 * TTotalFare is the per-step fare from updateDistance; TotalFareTwoDecimal is the last
    	 * total rounded to two decimals for display.
    	 */
    	double TTotalFare;
    	double TotalFareTwoDecimal;
        	Location newLocation = new Location("gps");
            Location oldLocation = new Location("gps");
    	float distanceTravelled=0;
    	JSONArray data = null;
	 	 Marker markerEnd;
    	GPSTracker gps;
	 	 /**
	 	  * totalWithTax holds only the tax amount; new_grandTotalFare is the full total shown and
	 	  * sent for payment, and grandTotalFare is its distance part.
	 	  */
	 	 double totalWithTax = 0;double grandTotalFare = 0,new_grandTotalFare = 0;
		 /**
		  * tax is a rate that the receiver multiplies by distance plus time fare, e.g. 179 × 0.058
		  * = 10.382. GrandTotalToll and GrandTotalPrk follow the toll and parking labels after
		  * each entry.
		  */
		 double tax = 0.058;double GrandTotalToll = 0,GrandTotalLug = 0,GrandTotalPrk = 0;
		 /**
		  * Toll and parking values restored from the session when a journey resumes.
		  */
		 double GrandTotalTollPrefs = 0,GrandTotalPrkPrefs = 0;
		 protected LocationManager locationManager;
		AlertDialog dialog;
         String url2 = "https://api.example/api/booking/";
	 	 String response;
         String Value;
	 	 private ProgressDialog pDialog;JSONParser jsonParser = new JSONParser();
	 	 String jsonString;
	 	 JSONObject jsonObject = null;
	 	 HttpResponse Hresponse;
	 	 /**
	 	  * One client serves every GetJourneyfare run; paramsP is that client's own parameter
	 	  * object, so timeouts set on it apply to the client itself.
	 	  */
	 	 private final HttpClient httpclient = new DefaultHttpClient();
	 	 final HttpParams paramsP = httpclient.getParams();
	 	 /**
	 	  * error, contentS and jsonObject are written on GetJourneyfare's background thread and
	 	  * read in its onPostExecute; contentS holds the body or the exception message shown in
	 	  * the retry dialog.
	 	  */
	 	 private boolean error = false;
	 	 private String contentS = null;
	 	 private String contentR = null;
	 	 /**
	 	  * Set by the wallet debit result on any FAILURE status; the payment dialog's OK then runs
	 	  * the cash request instead of enabling Check Out.
	 	  */
	 	 boolean failure = false;
	 	 String SUCCESS,statusdescription,Status,ObjectResponse;
	 	 /**
	 	  * Tier labels and values parsed from the fare response, one entry per tier, saved to the
	 	  * session as Arrays.toString text for the receiver.
	 	  */
	 	 String[] perkmtiA;
	 	 String[] permintiA;
         private double distance = 0;

	 	 JSONArray perkmIJA;
	 	 JSONArray perkmVJA;
	 	 JSONArray perminIJA;
	 	 JSONArray perminVJA;
	 	 double[] perkmtiAV;
	 	 double[] permintiAV;
         String[] perkmtiAVString;
        String[] permintiAVString;
        /**
         * Session copies re-parsed on each broadcast: label strings, value strings and the values
         * as doubles.
         */
        String[] perkmtiAPrefs;
        String[] permintiAPrefs;
        String[] perkmtiAVPrefsS;
        String[] permintiAVPrefsS;
        double[] perkmtiAVPrefsD;
        double[] permintiAVPrefsD;
	 	 /**
	 	  * Scalar fare settings; the Prefs variants come from the session (baseFare, perkmPrefs,
	 	  * perminPrefs) and are the ones the receiver's fare formula uses.
	 	  */
	 	 double basefD = 0,basefDPrefs = 0;
	 	 double minfD = 0;
	 	 double cancD = 0;
	 	 double perkmD = 0,perkmDPrefs = 0;
	 	 double freekmD = 0;
	 	 double perminD = 0,perminDPrefs = 0;
	 	 double perkmtiD = 0;
	 	 double permintiD = 0;
    /**
     * old_diff and old_tot are the interval and running total of the row fetchValues is replaying.
     */
    int old_diff, old_tot;
    TextView time;
    /**
     * Total waiting minutes so far; fetchValues restores it from the last stored row and each stop
     * adds the new interval.
     */
    int sum = 0;
    int flag_count = 0;
    TextView startTime,stopTime,totalWT,tvwaitingAmount;
    int start_min, start_hours, stop_min, stop_hours, time_diff;
    Button startB, stop, btcross;
    TextView stub_start,stub_stop,stub_diff;
    Dialog messageDialog;
    /**
     * View ids for waiting rows, one range per column (start from 1, stop from 5000, replayed
     * start from 10000, replayed stop from 15000); each new row is laid out BELOW id minus one,
     * the previous row of the same column.
     */
    int startTimeId = 1;
    int stopTimeId = 5000;
    int stubStartId = 10000;
    int stubStopId = 15000;
    /**
     * del makes the first opening of the waiting dialog in this activity clear the table; later
     * openings keep and replay the rows.
     */
    int del =0, started_m, started_h, stopped_m, stopped_h;
    int totalwaitng;
    /**
     * flag_start is 1 between a start and its stop and blocks a second start or a stop without a
     * start.
     */
    int flag_start = 0, flag_stop = 0;
    String start="";
    /**
     * Ride time in minutes, set by the ticker from the tvBaseFare label and used by the receiver
     * for the time fare.
     */
    double rideTime = 0;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
            // isGooglePlay shows the Play services error dialog and returns false when services
            // are unavailable, in which case the activity finishes before any view is set.
            if (isGooglePlay()) {
                // Window features must be requested before setContentView, so the title and
                // fullscreen flags come first; dismissing the keyguard and keeping the screen on
                // keep the meter visible during a ride.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setContentView(R.layout.activity_start_meter);
                session = new SessionManager(this);
                user = session.getUserDetails();
                token = user.get("token");
                driverId = user.get("driverId");
                meterStatus = user.get("stattusMeter");
                pass_mobile = user.get("pass_mobile");
                type = "drv";
                // bid comes from the bid extra when present (and is saved via saveB_id), from the
                // session's book_id when there are no extras at all, and stays null when extras
                // exist without bid.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    if (extras.containsKey("bid")) {
                        bid = getIntent().getStringExtra("bid");
                        session.saveB_id(bid);
                    }
                } else {
                    bid = user.get("book_id");
                }
				mLatLng = (TextView)findViewById(R.id.lat_lng);
				mLatLng.setVisibility(View.GONE);
		        mAddress = (TextView)findViewById(R.id.address);
		        mActivityIndicator = (ProgressBar)findViewById(R.id.address_progress);
		        mConnectionState = (TextView)findViewById(R.id.text_connection_state);
		        btStartUpdates = (Button) findViewById(R.id.start_updatess);
					btStopUpdates = (Button) findViewById(R.id.stop_updatess);
                    showHideCallayout = (LinearLayout)findViewById(R.id.showHideCalLayout);
				showHideButlayout = (LinearLayout)findViewById(R.id.showHideButLayout);
		        btShowHide = (Button)findViewById(R.id.btShowHide);
                    BtCallMeter = (Button) findViewById(R.id.btcallMeter);
		        tvToll = (TextView)findViewById(R.id.tvToll);
            	tvParking = (TextView)findViewById(R.id.tvParking);
		        tvTollValue = (TextView)findViewById(R.id.tvTollValue);
		        tvParkingValue = (TextView)findViewById(R.id.tvParkingValue);
                tvLabelAddress = (ImageButton)findViewById(R.id.tvlabel_address);
                tvWaiting = (TextView)findViewById(R.id.tvWaiting);
                    tvWaitingCh = (TextView) findViewById(R.id.tvWaitingCh);
         		tvWaiting.setOnClickListener(this);
		        tvToll.setOnClickListener(this);
            	tvParking.setOnClickListener(this);
                 tvLabelAddress.setOnClickListener(this);
                btShowHide.setOnClickListener(this);
                    BtCallMeter.setOnClickListener(this);
                // Button and call panels start visible; btShowHide hides them and onResume shows
                // them again.
                showHideButlayout.setVisibility(View.VISIBLE);
          		showHideCallayout.setVisibility(View.VISIBLE);
                BtCallMeter.setVisibility(View.VISIBLE);
		        btStartUpdates.setOnClickListener(this);
					btStopUpdates.setOnClickListener(this);
		        mConnectionState.setVisibility(View.GONE);
		        mConnectionStatus = (TextView)findViewById(R.id.text_connection_status);
		        mConnectionStatus.setVisibility(View.GONE);
		   		tvDistance = (TextView) findViewById(R.id.label_lat_lng);
		   		tvTotalFare = (TextView) findViewById(R.id.tvTotalFareee);
		   		tvBaseFare = (TextView) findViewById(R.id.tvbaseFare);
            	// create GPS class instance
				// check if GPS is enabled
				gps = new GPSTracker(StartMeterActivity.this);
				// Map, location request and Play services client are built only when GPSTracker
				// reports it can locate; otherwise mGoogleApiClient stays null and the settings
				// prompt is shown.
				if (gps.canGetLocation() ) {
            		mLocationRequest = LocationRequest.create();
					// Updates every 3 s at high accuracy, with the fastest interval also 3 s so
					// fixes requested by other apps do not arrive more often.
					mLocationRequest.setInterval(3000);                 // 3 seconds, in milliseconds
			        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			        mLocationRequest.setFastestInterval(3000);
			        mUpdatesRequested = false;
			        if (mGoogleMap == null) {
						mGoogleMap = ((SupportMapFragment) (getSupportFragmentManager().findFragmentById( R.id.map))).getMap();
	            	    	// check if map is created successfully or not
		            	    if (mGoogleMap == null) {
		            	    	Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
		            	    }
		                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		                mGoogleMap.setMyLocationEnabled(true);
				            // The camera starts on GPSTracker's fix at zoom 16; a null fix throws
				            // here and the catch below shows the GPS toast.
				            Location l = gps.getLocation();
		            	    LatLng ll = new LatLng(l.getLatitude(), l.getLongitude());
		            	    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 16));
		            	    mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
		            	    // The client gets this activity as both callback targets; it is
		            	    // connected in onStart and onResume, not here.
		            	    mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
	                                                .addOnConnectionFailedListener(this).build();
	            	    	}
				} else {
            	    	gps.showSettingsAlert();
            	    // GPS or Network is not enabled
            	    // Ask user to enable GPS/network in settings
            	}
            } else {
                finish();
                return;
            }
		} 
            catch(Exception e){
				Toast.makeText(getApplicationContext(), e.toString() + "    "+"Please! Turn On your GPS", Toast.LENGTH_SHORT).show();
			}
                // Toll and parking labels start as 0.0 because the receiver, the extras dialog and
                // the payment requests parse or send their text as numbers.
                tvTollValue.setText(String.valueOf(0.00));
                tvParkingValue.setText(String.valueOf(0.00));
		 Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    if (extras.containsKey("distance")) {
		       String fare = extras.getString("fare");
		       String distance = extras.getString("dist");
		     }
		}
        // Resuming a running journey: saved totals are restored into fields and labels, the ticker
        // and service restart, and the receiver is registered again.
        if (meterStatus != null && meterStatus.equalsIgnoreCase("journey")) {
            restoringMeter = true;
            btStartUpdates.setText("Stop Meter");
            bid = user.get("book_id");
            // Stopping the service and unregistering first leaves only the service started and the
            // receiver registered below.
            stopService(new Intent(getApplicationContext(), BackgroundMeterService.class));
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            // With the client not yet connected in onCreate, this only sets the updates-stopped
            // state text and saves no status.
            stopPeriodicUpdates();
            if (!isMyServiceRunning(BackgroundMeterService.class)) {
                String fareMeter = user.get("fareMeter");
                String distMeter = user.get("distMeter");
                session = new SessionManager(this);
                HashMap<String, Long> userL = session.getDisFareDetails();
                // The session stores these doubles as raw long bits, so longBitsToDouble rebuilds
                // the exact values the receiver saved.
                double DisPrefsD = Double.longBitsToDouble(userL.get("distMeterDouble"));
                double farePrefsD = Double.longBitsToDouble(userL.get("fareMeterDouble"));
                double tollPrefsD = Double.longBitsToDouble(userL.get("tollMeterDouble"));
                double parkPrefsD = Double.longBitsToDouble(userL.get("parkMeterDouble"));
                double rideTimePrefsD = Double.longBitsToDouble(userL.get("rideTimeDouble"));
				distanceFromSharedpref = DisPrefsD;
                GrandTotalTollPrefs = tollPrefsD;
                GrandTotalPrkPrefs = parkPrefsD;
				// Republishes the restored distance and fare through the session for the
				// notification.
				session.saveDistancefareDoubleForNotification(distanceFromSharedpref,farePrefsD);
				tvTollValue.setText(String.valueOf(GrandTotalTollPrefs));
                tvParkingValue.setText(String.valueOf(GrandTotalPrkPrefs));
                // tvBaseFare holds the ride time in minutes, not a fare; the ticker started next
                // counts on from this value.
                tvBaseFare.setText(String.valueOf(rideTimePrefsD));
                startTimeScheduledExecutorService();
                startService(new Intent(getApplicationContext(), BackgroundMeterService.class));
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("new location");
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
            bm.registerReceiver(mBroadcastReceiver, filter);
            // The client connects only after onStart: onConnected starts the updates.
            mUpdatesRequested = true;
        }
        // A completed meter only redisplays the saved totals; no service, ticker or receiver is
        // started, and the button is set to Stop Meter.
        if (meterStatus != null && meterStatus.equalsIgnoreCase("completed")) {
            restoringMeter = true;
            btStartUpdates.setText("Stop Meter");
            bid = user.get("book_id");
            session = new SessionManager(this);
            HashMap<String, Long> userL = session.getDisFareDetails();
            double DisPrefsD = Double.longBitsToDouble(userL.get("distMeterDouble"));
            double farePrefsD = Double.longBitsToDouble(userL.get("fareMeterDouble"));
            double tollPrefsD = Double.longBitsToDouble(userL.get("tollMeterDouble"));
            double parkPrefsD = Double.longBitsToDouble(userL.get("parkMeterDouble"));
            double rideTimePrefsD = Double.longBitsToDouble(userL.get("rideTimeDouble"));
            tvTollValue.setText(String.valueOf(tollPrefsD));
            tvParkingValue.setText(String.valueOf(parkPrefsD));
            tvBaseFare.setText(String.valueOf(rideTimePrefsD));
            tvTotalFare.setText(String.valueOf(farePrefsD));
            tvDistance.setText(String.valueOf(DisPrefsD));
        }
	}

    /**
     * Scans every running service reported by ActivityManager and matches by fully qualified class
     * name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Intents delivered to an existing instance are ignored, so bid and extras are read only in
     * onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    }

	private void setRetainInstance(boolean b) {
	}
      
    /**
     * The isConnected result is discarded; the call only matters when the client is null, where
     * the catch shows the GPS toast.
     */
    public void onStop() {
	try {
		mGoogleApiClient.isConnected();
		}catch (Exception e){
            Toast.makeText(getApplicationContext(), e.toString() + "    "+"Please! Turn On your GPS", Toast.LENGTH_SHORT).show();
		e.printStackTrace();
            }
        super.onStop();
    }
    public void onPause(){
    	super.onPause();
    }
    @Override
    protected void onDestroy() {
        // A meter still running at destroy: this screen stops receiving and timing; a new one restores them.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // The ticker is cancelled and location updates are removed only while the client is still
        // connected, as removeLocationUpdates needs a connected client.
        stopTimeScheduledExecutorService();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        super.onDestroy();
    }
    /**
     * Connects the client built in onCreate; onConnected then decides whether to request updates.
     * A null map throws here and is reported by the toast.
     */
    public void onStart() {
    	super.onStart();
        try{
   		if (mGoogleApiClient != null) {
    	mGoogleApiClient.connect();		
    	}
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo( 16));
        }catch(Exception e){
			Toast.makeText(getApplicationContext(), e.toString() + "    "+"Please! Turn On your GPS", Toast.LENGTH_SHORT).show();
        }
           
   }
      
    /**
     * Shows both panels again and reconnects; when Play services report an error the user can fix,
     * its dialog is shown with request code 0.
     */
    public void onResume(){
    	super.onResume();
        try {
            showHideButlayout.setVisibility(View.VISIBLE);
            showHideCallayout.setVisibility(View.VISIBLE);
    		mGoogleApiClient.connect();	
    		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    		if (errorCode != ConnectionResult.SUCCESS) {
    			if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
    			    // Get Google Play Services dialog
    			    Dialog d = GooglePlayServicesUtil.getErrorDialog(errorCode,this, 0);
                    // Show dialog
    			    d.show();
    			}
    		}
    		
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), "Sorry! TURN ON THE CURRENT LOCATION" + e.toString(), Toast.LENGTH_SHORT).show();
        }
         
    }
    /**
     * Handles the return from the resolution started in onConnectionFailed; the state views are
     * updated but kept hidden in both outcomes.
     */
    @Override
    protected void onActivityResult( int requestCode,
                                     int resultCode,
                                     Intent intent)
    {
        // Choose what to do based on the request code
        switch (requestCode) {
        // If the request code matches the code sent in onConnectionFailed
            case CONNECTION_FAILURE_RESOLUTION_REQUEST :

            	switch (resultCode) {
                    case Activity.RESULT_OK :

                    Log.d("LocationSample", getString(R.string.resolved));
                    mConnectionState.setText(R.string.connected);
            	    mConnectionStatus.setText(R.string.resolved);
            	    mConnectionStatus.setVisibility(View.GONE);
            	    mConnectionState.setVisibility(View.GONE);
                break;

               default:
               /*
		        * Log the error
		        */
                Log.d("LocationSample", getString(R.string.no_resolution));
                mConnectionState.setText(R.string.disconnected);
                mConnectionStatus.setText(R.string.no_resolution);
				mConnectionStatus.setVisibility(View.GONE);
				mConnectionState.setVisibility(View.GONE);
                break;
            }

            // Falls through: the request code is always reported
            default:
            Log.d("LocationSample",
                    getString(R.string.unknown_activity_request_code, requestCode));
            break;
        }
    }
    /**
     * Returns true only when Play services report SUCCESS; otherwise shows the error dialog, if
     * one exists, in an ErrorDialogFragment and returns false. The stop, start and address paths
     * gate their location calls on it.
     */
    private boolean servicesConnected() {
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == resultCode) {
            Log.d("LocationSample", getString(R.string.play_services_available));
            return true;
        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,this, 0);
            if (dialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(dialog);
                errorFragment.show(getSupportFragmentManager(), "LocationSample");
            }
            return false;
        }
    }
    
    public void getLocation(View v) {
   }

    /**
     * Same lookup as the address button in onClick: without a Geocoder it stops with a toast;
     * otherwise the last fused location is reverse geocoded off the UI thread while the spinner
     * shows.
     */
    @SuppressLint("NewApi")
	public void getAddress(View v) {
       /*
        * Check for Google Play services and Geocoder presence
        */

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)&&
                (!Geocoder.isPresent())) {
            Toast.makeText(this, R.string.no_geocoder_available, Toast.LENGTH_LONG).show();
            return;
        }

        if (servicesConnected()) {

            // Get the current location
            Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);

            // Turn the indefinite activity indicator on
            mActivityIndicator.setVisibility(View.VISIBLE);

            // Start the background task
            (new GetAddressTask(this)).execute(currentLocation);
        }

   }
    
    
    /**
     * Updates start here only when mUpdatesRequested is set, so a restored journey, or a fare
     * fetch that finished before the connection, begins tracking once the client connects.
     */
    public void onConnected(Bundle bundle) {
    	mConnectionStatus.setText(R.string.connected);
	    mConnectionStatus.setVisibility(View.GONE);
        if (mUpdatesRequested) {
            startPeriodicUpdates();
        }
    }

    /**
     * A failure with a resolution launches it and returns through onActivityResult with request
     * code 9000; one without a resolution shows the Play services error dialog.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
           if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else {
                showErrorDialog(connectionResult.getErrorCode());
            }
    }
    /**
     * Fused fixes only record the latest position and its coordinate strings; the fare and
     * distance labels are driven by the meter broadcasts.
     */
    public void onLocationChanged(Location location) {
        changedLocation = location;
        mConnectionStatus.setText(R.string.location_updated);
        mConnectionStatus.setText(R.string.location_updated);
        mConnectionStatus.setVisibility(View.GONE);
        mConnectionState.setVisibility(View.GONE);
        lngString = Double.toString(location.getLongitude());
        latString = Double.toString(location.getLatitude());
    }
    /**
     * Adds the step from prevLocation to location, moves the rotated car marker and recomputes a
     * flat fare; prevLocation must already be set, as startPeriodicUpdates does.
     */
    public void updateDistance(Location location){
        LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
    	distanceToLast = prevLocation.distanceTo(location);
        float bearing = prevLocation.bearingTo(location);
    	prevLocation = location;
        if (Changemarker != null) {
            Changemarker.remove();
        }
    	Changemarker = mGoogleMap.addMarker(new MarkerOptions()
        .title("Passenger")
         .snippet("Starting point of journey.")
        .position(ll)
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.hatchbackmarkerh))
         .title("Passenger")
      	.flat(true).anchor(0.5f, 0.5f).flat(true).rotation(bearing));
          // Steps of 2 m or less do not count toward distance or fare, though the marker still
          // moves.
          if(distanceToLast > 2){
            distance = distance + distanceToLast;
            int baseCharge = 10;
            double Charge = 0.01;
            TTotalFare = baseCharge;
            if(distance>1000){
                // baseCharge / Charge is 1000 m, the distance the base charge covers. Example:
                // distance 1500 m leaves 500 chargeable m, 5 in fare and TTotalFare 15.
                double chargableDistance = (distance-(baseCharge/Charge));
                double totalFare = chargableDistance*Charge;
                TTotalFare = baseCharge+totalFare;
                DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
                // The cast drops the decimals of the sum and the result accumulates across calls:
                // a previous 15 plus a TTotalFare of 15.5 becomes 30.
                new_grandTotalFare = (int)(new_grandTotalFare+TTotalFare);
                TotalFareTwoDecimal =Double.parseDouble(df.format(new_grandTotalFare));
                tvTotalFare.setText(String.valueOf(TotalFareTwoDecimal));
            }
         }
        // US symbols make the formatted text use a dot, which parseDouble requires; the distance
        // here is in metres, rounded to two decimals.
        DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        double distanceTwoDecimal =Double.parseDouble(df.format(distance));
        tvDistance.setText(distanceTwoDecimal + " ");
    }
    /**
     * Requests fused updates if connected, then seeds prevLocation from the last known fix and
     * places the start and car markers; the car marker goes to the session's startLat and
     * startLng, which must parse as numbers.
     */
    private void startPeriodicUpdates() {
    	if(mGoogleApiClient !=null && mGoogleApiClient.isConnected()==true) {
 			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
 		}
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(18));
        Location currentLocationN = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        prevLocation = null;
        prevLocation = currentLocationN;
        // Old markers are removed only when both the car and the end marker exist.
        if (Changemarker !=null&& markerEnd !=null){
            Changemarker.remove();
            markerEnd.remove();
        }
        // A restored journey puts the start marker at the saved start; a new one uses the last
        // known fix, which must not be null.
        if (restoringMeter){
            String restoreStartLat = user.get("startLat");
            String restoreStartLng = user.get("startLng");
            LatLng startPositionRestore = new LatLng(Double.parseDouble(restoreStartLat), Double.parseDouble(restoreStartLng));
            startmarker = mGoogleMap.addMarker(new MarkerOptions()
                    .title("Passenger")
                    .snippet("Starting point of journey.")
                    .position(startPositionRestore)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pas))
                    .title("Passenger")
                    .flat(true));
        }
        else {
            LatLng startPosition = new LatLng(prevLocation.getLatitude(), prevLocation.getLongitude());
            startmarker = mGoogleMap.addMarker(new MarkerOptions()
                    .title("Passenger")
                    .snippet("Starting point of journey.")
                    .position(startPosition)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pas))
                    .title("Passenger")
                    .flat(true));
        }
        String restoreStartLat = user.get("startLat");
        String restoreStartLng = user.get("startLng");
        LatLng startPositionRestore = new LatLng(Double.parseDouble(restoreStartLat), Double.parseDouble(restoreStartLng));
        Changemarker = mGoogleMap.addMarker(new MarkerOptions()
                .title("Passenger")
                .snippet("Starting point of journey.")
             .position(startPositionRestore)
             .icon(BitmapDescriptorFactory.fromResource(R.drawable.hatchbackmarkerh))
              .title("Passenger")
           .flat(true).anchor(0.5f, 0.5f).flat(true));
        mConnectionState.setText(R.string.location_requested);
    }
 	/**
 	 * Only with a connected client does this zoom out, save the completed status for bid, remove
 	 * the end marker and drop location updates; the state text is set either way.
 	 */
 	private void stopPeriodicUpdates() {
      if(mGoogleApiClient.isConnected()) {
          mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(16));
     		session.saveMeterStatus("completed",bid);
        if (markerEnd != null){
            markerEnd.remove();
        }
     	LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
     	}
         mConnectionState.setText(R.string.location_updates_stopped);
     }
 	
    /**
     * Uses the resolution request code so an action taken in the dialog returns to
     * onActivityResult.
     */
    private void showErrorDialog(int errorCode) {
      // Get the error dialog from Google Play services
      Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this,
      CONNECTION_FAILURE_RESOLUTION_REQUEST);

          if (errorDialog != null) {
            // Create a new DialogFragment in which to show the error dialog
    		ErrorDialogFragment errorFragment = new ErrorDialogFragment();
    		
            // Set the dialog in the DialogFragment
              errorFragment.setDialog(errorDialog);

           // Show the error dialog in the DialogFragment
              errorFragment.show( getSupportFragmentManager(), "LocationSample");
               }
     }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	 /**
	  * Nothing extra is saved here; the meter survives recreation through the session values
	  * onCreate reads.
	  */
	 @Override
	 public void onSaveInstanceState(Bundle savedInstanceState) {
	     // Always call the superclass so it can save the view hierarchy state
	     super.onSaveInstanceState(savedInstanceState);
	 }

	 /**
	  * Hosts a Play services error dialog in a DialogFragment; setDialog must be called before
	  * show, since onCreateDialog returns whatever dialog was set.
	  */
	 public static class ErrorDialogFragment extends DialogFragment {
    // Global field to contain the error dialog
    private Dialog mDialog;

    // Default constructor. Sets the dialog field to null
    	public ErrorDialogFragment() {
    		super();
    		mDialog = null;
    	}

    // Set the dialog to display
    	public void setDialog(Dialog dialog) {
    		mDialog = dialog;
    	}

    // Return a Dialog to the DialogFragment.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	return mDialog;
        }
	 }
    /**
     * Reverse geocodes one location on a background thread and writes the resulting text, or an
     * error text, to the address label, then hides the spinner.
     */
    protected class GetAddressTask extends AsyncTask<Location, Void, String> {

        // Store the context passed to the AsyncTask when the system instantiates it.
        Context localContext;

        // Constructor called by the system to instantiate the task
        public GetAddressTask(Context context) {

            // Required by the semantics of AsyncTask
            super();

            // Set a Context for the background task
            localContext = context;
        }

        /**
         * Get a geocoding service instance, pass latitude and longitude to it, format the returned
         * address, and return the address to the UI thread.
         */
        @Override
        protected String doInBackground(Location... params) {

            /*
             * Get a new geocoding service instance, set for localized addresses.
             */
            Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());

            // Get the current location from the input parameter list
            Location location = params[0];

            // Create a list to contain the result address
            List <Address> addresses = null;

            // Try to get an address for the current location. Catch IO or network problems.
            try {

                /*
                 * Call the synchronous getFromLocation() method with the latitude and
                 * longitude of the current location. Return at most 1 address.
                 */
                addresses = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1
                );

                // Catch network or other I/O problems.
                } catch (IOException exception1) {

                // Log an error and return an error message
                Log.e("LocationSample", getString(R.string.IO_Exception_getFromLocation));

                // print the stack trace
                exception1.printStackTrace();

                // Return an error message
                return (getString(R.string.IO_Exception_getFromLocation));

                // Catch incorrect latitude or longitude values
                } catch (IllegalArgumentException exception2) {

            	// Construct a message containing the invalid arguments
                String errorString = getString(
                        R.string.illegal_argument_exception,
                        location.getLatitude(),
                        location.getLongitude()
                );
                // Log the error and print the stack trace
                Log.e("LocationSample", errorString);
                exception2.printStackTrace();

              // The returned message includes the rejected coordinates, and onPostExecute shows it
              // in place of an address.
              return errorString;
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {

                // Get the first address
                Address address = addresses.get(0);

                /*
                 * Format the first line of address (if available),
                 * city, and country name.
                 */
                String addressText = getString(R.string.address_output_string,

                        // If there's a street address, add it
                        address.getMaxAddressLineIndex() > 0 ?
                                address.getAddressLine(0) : "",

                        // Locality is usually a city
                        address.getLocality(),

                        // The country of the address
                        address.getCountryName()
                );

                // Return the text
                return addressText;

            // If there aren't any addresses, post a message
            } else {
              // A null or empty result list puts the no-address text in the address label.
              return getString(R.string.no_address_found);
            }
        }

        /**
         * A method that's called once doInBackground() completes. Set the text of the
         * UI element that displays the address. This method runs on the UI thread.
         */
        @Override
        protected void onPostExecute(String address) {
            // Turn off the progress bar
            mActivityIndicator.setVisibility(View.GONE);
            // Set the address in the UI
            mAddress.setText(address);
        }
     }
	 
    /**
     * Request code 15 is attached to the error dialog; onActivityResult has no case for it.
     */
    public boolean isGooglePlay(){ 
    	 int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
         if(status==ConnectionResult.SUCCESS) return true;
         else{
             GooglePlayServicesUtil.getErrorDialog(status, this, 15).show();
             return false;
         }
    }
	/**
	 * Offers the system location settings; the settings intent is started from the application
	 * context.
	 */
	public void showSettingsAlert(){
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(StartMeterActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	  
	    // Setting Dialog Title
	     alertDialog.setTitle("GPS is disabled");
	  
	    // Setting Dialog Message
	     alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
	  
	    // On pressing Settings button
	     alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog,int which) {
	         Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	           getApplicationContext().startActivity(intent);
	          }
	     });
	  
	    // on pressing cancel button
	     alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	          dialog.cancel();
	      }
	     });
	  
	    // Showing Alert Message
	    alertDialog.show();
	}
	/**
	 * Back is consumed with a toast, so the screen is left through the meter and check-out
	 * buttons.
	 */
	@Override
	public void onBackPressed(){
		Toast.makeText(getApplicationContext(), "Please complete the Journey first to go back", Toast.LENGTH_LONG).show();
	}
/**
 * Dispatches by id the clicks of all eight views wired to this listener in onCreate.
 */
@Override
	public void onClick(View v){
		switch(v.getId()){
		// Builds the waiting dialog; its total label's initial text must be an integer, and the
		// amount label is set equal to the total minutes.
		case R.id.tvWaiting:
				AlertDialog.Builder builder = new AlertDialog.Builder(StartMeterActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View viewN = inflater.inflate(R.layout.activity_waiting, null);
				startB = (Button) viewN.findViewById(R.id.btStartWaiting);
				stop = (Button) viewN.findViewById(R.id.btStopWaiting);
      	  		btcross = (Button)viewN.findViewById(R.id.btcross);
				dlt = (Button) viewN.findViewById(R.id.button3);
				layout = (RelativeLayout) viewN.findViewById(R.id.linearLayout1);
				stub = (RelativeLayout) viewN.findViewById(R.id.linearLayout2);
				totalWT = (TextView) viewN.findViewById(R.id.tvWttime);
				tvwaitingAmount = (TextView)viewN.findViewById(R.id.tvTotalAmount);
				totalwaitng = Integer.parseInt(totalWT.getText().toString());
				tvwaitingAmount.setText(String.valueOf(totalwaitng));
				builder.setView(viewN);
				dialog = builder.create();
				dialog.show();
        	  		btcross.setOnClickListener(new View.OnClickListener() {
              		public void onClick(View v) {
					dialog.dismiss();

                    	}
			});
				// A new helper on each opening; only the first opening in this activity instance
				// clears the table, so later openings replay this ride's rows through fetchValues.
				db = new EventDataSQLHelper(StartMeterActivity.this);
				if (del == 0) {
					db.DeleteTable();
					del = 1;
				}
          		fetchValues();
				dlt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the stored rows only; sum, the labels and the fare keep their
                        // values.
                        db.DeleteTable();
                    }
                });
				startB.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Records the start time and adds a start row; a second start before a
						// stop only shows a toast.
						if (flag_start == 0) {
							flag_start = 1;
							flag_stop = 0;
							// Hours and minutes come from the deprecated Date getters of
							// java.sql.Time, in the device's local time zone.
							start_hours = new Time(System.currentTimeMillis())
									.getHours();
							start_min = new Time(System.currentTimeMillis())
									.getMinutes();
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							startTime = new TextView(getApplicationContext());
							startTime.setId(startTimeId);
							// Zero pads to HH:MM, later assignments overriding earlier ones: 9:05
							// ends as 09:05, 9:30 as 09:30, 14:07 as 14:07 and 14:00 as 14:00.
							if (start_min < 10 || start_hours < 10) {
								if (start_min < 10)
									startTime.setText(start_hours + ":0"
											+ start_min);
								if (start_hours < 10)
									startTime.setText("0" + start_hours + ":"
											+ start_min);
								if (start_min < 10 && start_hours < 10)
									startTime.setText("0" + start_hours + ":0"
											+ start_min);
								if (start_min == 0 && start_hours > 9)
									startTime.setText(start_hours + ":00");
							}
							if (start_min > 9 && start_hours > 9) {
								startTime.setText(start_hours + ":" + start_min);
							}

							startTime.setTextColor(Color.BLACK);
							// Each start row sits below the previous start row (id minus one); the
							// first, id 1, points at 0, which matches no view, so it goes to the
							// top.
							params.addRule(RelativeLayout.BELOW, startTime.getId() - 1);
							layout.addView(startTime, params);
							startTimeId++;
						} else {
							Toast.makeText(getApplicationContext(),
									"Please press stop waiting button first",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				stop.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// A stop needs a pending start; it computes the waited minutes, adds a
						// row, and updates the totals, the fare and the database.
						if (flag_start == 1) {
							stop_hours = new Time(System.currentTimeMillis())
									.getHours();
							stop_min = new Time(System.currentTimeMillis())
									.getMinutes();
							// Minutes between start and stop. Same hour: 10:05 to 10:20 is 15.
							// Later hour: 10:50 to 11:05 is 60 − 45 = 15. An earlier stop hour
							// means midnight passed: 23:50 to 00:10 is (0 + 24 − 23) × 60 + 10 −
							// 50 = 20.
							if (start_hours == stop_hours) {
								time_diff = stop_min - start_min;
							} else if (start_hours < stop_hours) {
								int temp1 = (stop_hours - start_hours) * 60;
								if (start_min > stop_min) {
									int temp2 = start_min - stop_min;
									time_diff = temp1 - temp2;
								}
								if (start_min < stop_min) {
									int temp2 = stop_min - start_min;
									time_diff = temp1 + temp2;
								}
								else if (start_min == stop_min) {
									time_diff = temp1;
								}
							} else {
								time_diff = (stop_hours + 24 - start_hours) * 60 + stop_min - start_min;
							}
							// oldSum lets the fare swap the old waiting total for the new one
							// rather than add both.
							int oldSum = sum;
							sum = sum + time_diff;
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							stopTime = new TextView(getApplicationContext());
							stopTime.setId(stopTimeId);
							if (stop_min < 10 || stop_hours < 10) {
								if (stop_min < 10)
									stopTime.setText(stop_hours + ":0"
											+ stop_min);
								if (stop_hours < 10)
									stopTime.setText("0" + stop_hours + ":"
											+ stop_min);
								if (stop_min < 10 && stop_hours < 10)
									stopTime.setText("0" + stop_hours + ":0"
											+ stop_min);
								if (stop_min == 0 && stop_hours > 9)
									stopTime.setText(stop_hours + ":00");
							}
							if (stop_min > 9 && stop_hours > 9) {
								stopTime.setText(stop_hours + ":" + stop_min);
							}
							// The stop row sits right of the current start row and below the
							// previous stop row.
							params.addRule(RelativeLayout.RIGHT_OF, startTime.getId());
							params.leftMargin = 60 ;
							stopTime.setTextColor(Color.BLACK);
							params.addRule(RelativeLayout.BELOW, stopTime.getId() - 1);
							layout.addView(stopTime, params);
							stopTimeId++;
							RelativeLayout.LayoutParams params1 =
									new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
							time = new TextView(getApplicationContext());
							// Values under 10 get a leading zero, so 8 shows as 08.
							if (time_diff < 10 ) {
								time.setText("0" + time_diff);
							} else if (time_diff > 9) {
								time.setText(String.valueOf(time_diff));
							}

							time.setTextColor(Color.BLACK);
							params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							params1.addRule(RelativeLayout.BELOW, stopTime.getId() - 1);
							params1.rightMargin = 0;
							layout.addView(time, params1);
							if (sum < 10 ) {
								totalWT.setText("0" + sum);
							} else if (sum > 9) {
								totalWT.setText(String.valueOf(sum));
							}
							// Each row stores the cumulative sum; fetchValues restores sum from
							// the last row it reads.
							db.addTime(start_min, start_hours, stop_min, stop_hours, time_diff, sum);
							flag_start = 0;
							flag_stop = 1;
							// Example: fare 100 with 5 waiting minutes and a new 3-minute interval
							// gives sum 8 and fare 100 − 5 + 8 = 103. The next meter broadcast
							// recomputes the fare from tvWaitingCh, which is set here to the same
							// total.
							totalwaitng = Integer.parseInt(totalWT.getText().toString());
							new_grandTotalFare = new_grandTotalFare-oldSum+totalwaitng;
							tvTotalFare.setText(String.valueOf(new_grandTotalFare));
							tvWaitingCh.setText(String.valueOf(totalwaitng));
							tvwaitingAmount.setText(String.valueOf(totalwaitng));

						} else {
							Toast.makeText(getApplicationContext(),
									"Please press start waiting button first",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;
		// Toll and parking share the numeric entry dialog, told apart by its last argument.
		case R.id.tvToll:
			createExampleDialog(getApplicationContext(),"Toll Tax", "Enter Amount(₹):", "Toll");
			break;
		case R.id.tvParking: 	
			createExampleDialog(getApplicationContext(),"Parking" ,"Enter Amount(₹):", "Park"); 
			break;
		// Places the call directly; a failure to start it, such as a missing call permission,
		// shows a toast, and on success both panels are hidden.
		case R.id.btcallMeter:
            try{
				String uri = "tel:+910000000000";
				Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
				startActivity(dialIntent);
				showHideButlayout.setVisibility(View.GONE);
				showHideCallayout.setVisibility(View.GONE);
			}
            catch (Exception e){
                Toast.makeText(getApplicationContext(),"Your call has failed...", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            break;

       
		// Same Geocoder check and address lookup as getAddress; without a Geocoder the case ends
		// with a toast.
		case R.id.tvlabel_address: 
		/*
	     * Check for Google Play services and Geocoder presence
	     */
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)&& (!Geocoder.isPresent())) {
	        Toast.makeText(this, R.string.no_geocoder_available, Toast.LENGTH_LONG).show();
	        break;
	     }
	
	
	    if (servicesConnected()) {
	
	        // Get the current location
	        Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
	
	        // Turn the indefinite activity indicator on
	        mActivityIndicator.setVisibility(View.VISIBLE);
	
	        // Start the background task
	        (new GetAddressTask(this)).execute(currentLocation);
	    }
	    break;
		// The meter button's text is its state: Start Meter, Check Out or Stop Meter. Every action
		// here needs a connection; without one only a toast is shown.
		case R.id.start_updatess: 
			if (Endpoints.isConnectingToInternet(getApplicationContext())) {
				if (btStartUpdates.getText().toString().equalsIgnoreCase("Start Meter")) {
					// The button stays disabled while the question and the request run; No
					// re-enables it, and the task's onPostExecute re-enables it once a response is
					// parsed.
					btStartUpdates.setEnabled(false);
					// setting dialog message
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							StartMeterActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					alertDialog.setMessage("Do you want to start the meter?");
					alertDialog.setCancelable(false);

					// add yes button
					alertDialog.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// accepted is saved as the session status only when the fare
									// request succeeds.
									accepted = "journey";
									startMeter = "true";
									GetJourneyfare getJourneyfare = new GetJourneyfare();
									getJourneyfare.execute();

								}
							});
					// add No Button
					alertDialog.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									btStartUpdates.setEnabled(true);
								}
							});
					alertDialog.show();

				} else 

					if (btStartUpdates.getText().toString().equalsIgnoreCase("Check Out")) {
					btStartUpdates.setEnabled(false);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							StartMeterActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					alertDialog.setMessage("Do you want to Check Out?");
					// add yes button
					alertDialog.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									accepted = "completed";
									// The completed status is saved before the completion request,
									// so it stays saved even if that request fails.
									session.saveMeterStatus(accepted, bid);
									startMeter = "false";
									CompletedOffline completedOffline = new  CompletedOffline();
									completedOffline.execute();
								}
							});
					// add No Button
					alertDialog.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									btStartUpdates.setEnabled(true);
								}
							});
					alertDialog.show();
				} else

				if (btStartUpdates.getText().toString().equalsIgnoreCase("Stop Meter")) {
						// Cleared first so a later reconnect does not restart location updates.
						mUpdatesRequested = false;
                    if (servicesConnected()) {
						stopPeriodicUpdates();
                    }
				// Teardown failures are ignored so the debit request below is still sent.
				try{
                    stopTimeScheduledExecutorService();
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
                    stopService(new Intent(this, BackgroundMeterService.class));
					stopService(new Intent(this, BackgroundLocationService.class));
                    BackgroundMeterService.removeNotification();
				}catch(Exception e){
				}
				    // The debit sends the current label texts as amounts; its result decides
				    // between the cash fallback and Check Out.
				    MobikwikDebitApi mobikwikDebitAp = new MobikwikDebitApi();
                    mobikwikDebitAp.execute();
				}
		}
				else { 									
				Toast.makeText(this, "No Internet connection", Toast.LENGTH_LONG).show();
			}
				break;
		case R.id.stop_updatess: 
		// True only when the text is Check Out, since that text can never equal Stop Meter.
		if (!btStopUpdates.getText().toString().equalsIgnoreCase("Stop Meter")
				&& btStopUpdates.getText().toString().equalsIgnoreCase("Check Out")) {
		Intent i = new Intent(getApplicationContext(),HomeScreen.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
				}
				break;
		case R.id.btShowHide:
		
			// Toggles the full-screen map by the button tag, which must start as compare or
			// compare2; a missing tag throws here.
			if (btShowHide.getTag().toString().equals("compare")) {
				showHideButlayout.setVisibility(View.GONE);
				showHideCallayout.setVisibility(View.GONE);
                BtCallMeter.setVisibility(View.GONE);
                mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
                btShowHide.setBackgroundResource(R.drawable.fullscreenout);
                btShowHide.setTag("compare2");
            }

			else 
					if (btShowHide.getTag().toString().equals("compare2")) {
				BtCallMeter.setVisibility(View.VISIBLE);
                showHideButlayout.setVisibility(View.VISIBLE);
				showHideCallayout.setVisibility(View.VISIBLE);
                btShowHide.setBackgroundResource(R.drawable.fullscreenin);
                btShowHide.setTag("compare");
                mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            }
            break;
	 }
}
	 /**
	  * Shows a dialog for one extra charge: input is at most 4 characters of digits and dots, and
	  * OK adds it to the matching label. Always returns null.
	  */
	 public String createExampleDialog(Context c,String title ,String message,String TLP){
		AlertDialog.Builder builder = new AlertDialog.Builder(StartMeterActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		LinearLayout layout = new LinearLayout(this);
		final TextView tvMessage = new TextView(this);
		final EditText input = new EditText(this);
                int maxLength = 4;
                input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		input.setKeyListener(DigitsKeyListener.getInstance("0123456789."));

		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		input.setSingleLine(true);
		tvMessage.setText(message);
		tvMessage.setTextColor(Color.BLACK);
		input.setTextColor(Color.BLACK);
		tvMessage.setTextSize(20); 
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(tvMessage);
		layout.addView(input);
		builder.setTitle(title);
		builder.setView(layout);  
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Empty input only shows a toast. Toll and parking are added to the number already in
			// their label (toll 0.0, enter 25, becomes 25.0); the fare picks them up at the next
			// broadcast, which parses those labels.
			String amount = input.getText().toString();
			if(amount == null || amount.isEmpty() || amount.equals("null")){
				Toast.makeText(getApplicationContext(), "This Field cannt be Empty", Toast.LENGTH_LONG).show();
			}
			else{
			// The total label is parsed on every accepted entry, so it must hold a number; only
			// the Lug branch uses the value.
			double totalFare = Double.parseDouble(tvTotalFare.getText().toString()); 
			if(TLP.equalsIgnoreCase("Toll")){
				double tollValue = Double.parseDouble(amount);
				GrandTotalToll = Double.parseDouble(tvTollValue.getText().toString()) + tollValue;
				tvTollValue.setText(String.valueOf(GrandTotalToll));
			}
			else
			if(TLP.equalsIgnoreCase("Lug")){
				double LugValue = Double.parseDouble(amount);
				GrandTotalLug = GrandTotalLug + LugValue;
				tvLugValue.setText(String.valueOf(GrandTotalLug));
				new_grandTotalFare = totalFare + LugValue; 
				}
			else
			if(TLP.equalsIgnoreCase("Park")){
				double ParkValue = Double.parseDouble(amount);
				GrandTotalPrk = Double.parseDouble(tvParkingValue.getText().toString()) + ParkValue;
				tvParkingValue.setText(String.valueOf(GrandTotalPrk));
					} 
			}
		}
	});
	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		@Override
			public void onClick(DialogInterface dialog, int which) {
				}
	});
		// A failure to show the dialog is printed and otherwise ignored.
		AlertDialog alertDialog = builder.create();
		try {
		alertDialog.show();
	} 
	catch (Exception e) {
		e.printStackTrace();
	}
	return null;
	}

	/**
	 * Replays stored waiting rows into the dialog's second layout when any exist; after the loop
	 * sum and the total labels hold the last row's running total.
	 */
	public void fetchValues(){
		flag_count = db.getWaitingCount();
		if (flag_count > 0) {
			List<WaitingDetail> det = db.getAllWaitingDetail();
			for (WaitingDetail cn : det) {

				started_m = cn.get_startM();
				started_h = cn.get_startH();
				stopped_m = cn.get_stopM();
				stopped_h = cn.get_stopH();
				old_diff = cn.get_difference();
				old_tot = cn.get_totalTime();
               		sum = old_tot;
				if (old_tot < 10 ) {
					totalWT.setText("0" + old_tot);
				} else if (old_tot > 9) {
					totalWT.setText(String.valueOf(old_tot));
				}
                    totalwaitng = Integer.parseInt(totalWT.getText().toString());
                    tvwaitingAmount.setText(String.valueOf(totalwaitng));
				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				stub_start = new TextView(getApplicationContext());
				// Replayed rows use their own id ranges and the same below-the-previous layout as
				// live rows.
				stub_start.setId(stubStartId);
				RelativeLayout.LayoutParams params4 =
						new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams params5 =
						new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
				stub_stop = new TextView(getApplicationContext());
				stub_diff = new TextView(getApplicationContext());
				if (started_m < 10 || started_h < 10) {
					if (started_m < 10)
						stub_start.setText(started_h + ":0" + started_m);
					if (started_h < 10)
						stub_start.setText("0" + started_h + ":" + started_m);
					if (started_m < 10 && started_h < 10)
						stub_start.setText("0" + started_h + ":0" + started_m);
					if (started_m == 0 && started_h > 9)
						stub_start.setText(started_h + ":00");
				}
				if (started_m > 9 && started_h > 9) {
					stub_start.setText(started_h + ":" + started_m);
				}

				params3.addRule(RelativeLayout.BELOW, stub_start.getId() - 1);
				stub_start.setTextColor(Color.BLACK);
				stub.addView(stub_start, params3);
				stubStartId++;

				params4.addRule(RelativeLayout.RIGHT_OF, stub_start.getId());
				params4.leftMargin = 60 ;
				stub_stop.setId(stubStopId);
				stub_stop.setTextColor(Color.BLACK);
				if (stopped_m < 10 || stopped_h < 10) {
					if (stopped_m < 10)
						stub_stop.setText(stopped_h + ":0" + stopped_m);
					if (stopped_h < 10)
						stub_stop.setText("0" + stopped_h + ":" + stopped_m);
					if (stopped_m < 10 && stopped_h < 10)
						stub_stop.setText("0" + stopped_h + ":0" + stopped_m);
					if (stopped_m == 0 && stopped_h > 9)
						stub_stop.setText( stopped_h + ":00");
				}
				if (stopped_m > 9 && stopped_h > 9) {
					stub_stop.setText(stopped_h + ":" + stopped_m);
				}
				params4.addRule(RelativeLayout.BELOW, stub_stop.getId() - 1);
				stub.addView(stub_stop, params4);
				stubStopId++;
				stub_diff.setText("0"+old_diff);
				stub_diff.setTextColor(Color.BLACK);
				params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params5.addRule(RelativeLayout.BELOW, stub_stop.getId() - 1);
				params5.rightMargin = 0;
				stub.addView(stub_diff, params5);
			}
		}
	}
	     /**
	      * Reconnects at once and marks the hidden status text as disconnected.
	      */
	     @Override 
	     public void onConnectionSuspended(int cause) {
	    		mGoogleApiClient.connect();
	            mConnectionStatus.setText(R.string.disconnected);
	            mConnectionStatus.setVisibility(View.GONE);
		 }

     /**
      * Turns each meter broadcast into a fare: total distance, tiered distance fare, tiered
      * ride-time fare, tax and extras; then saves the running values and moves the car marker.
      */
     private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             if (intent.getAction().equals("new location")) {
                 // Coordinates, bearing and cumulative distance default to 0 when an extra is
                 // missing.
                 double paramlat = intent.getDoubleExtra("latitude", 0);
                 double paramlong = intent.getDoubleExtra("longitude", 0);
                 float bearing = intent.getFloatExtra("bearing",0);
                 distanceTotal = intent.getDoubleExtra("distance", 0);
                 // Adds the distance restored from the session: a restored 2000 m plus a broadcast
                 // 5000 m gives the fare 7 km.
                 totalTotalDistance = distanceTotal + distanceFromSharedpref;
                 double totalTotalDistanceKm = totalTotalDistance/1000;
                 // The session is re-read on each broadcast, so fare tables saved by
                 // GetJourneyfare take effect without reopening the screen.
                 session = new SessionManager(StartMeterActivity.this);
                 user = session.getUserDetails();
                 String KEY_PER_KM_ARRAY = user.get("perkmtiAp");
                 String KEY_PER_KM_ARRAY_VALUE = user.get("perkmtiAVp");
                 String KEY_PER_MIN_ARRAY = user.get("permintiAp");
                 String KEY_PER_MIN_ARRAY_VALUE = user.get("permintiAVp");
                 String KEY_BASE_FARE = user.get("baseFare");
                 // These session strings must hold numbers; parseDouble throws on a missing or
                 // non-numeric value.
                 perkmDPrefs = Double.parseDouble(user.get("perkmPrefs"));
                 perminDPrefs = Double.parseDouble(user.get("perminPrefs"));
                 basefDPrefs = Double.parseDouble(KEY_BASE_FARE);

                 // Undoes Arrays.toString: brackets are stripped and the text split on commas, so
                 // "[0_5, 5_10]" gives "0_5" and " 5_10"; parseDouble ignores the leading space.
                 perkmtiAPrefs = KEY_PER_KM_ARRAY.replace("[", "").replace("]","").split(",");
                 permintiAPrefs = KEY_PER_MIN_ARRAY.replace("[", "").replace("]","").split(",");
                 perkmtiAVPrefsS = KEY_PER_KM_ARRAY_VALUE.replace("[","").replace("]","").split(",");
                 permintiAVPrefsS = KEY_PER_MIN_ARRAY_VALUE.replace("[","").replace("]","").split(",");

                 int len_perkmi_Prefs = perkmtiAPrefs.length;
                 int len_permini_Prefs = permintiAPrefs.length;
                 perkmtiAVPrefsD = new double[len_perkmi_Prefs];
                 permintiAVPrefsD = new double[len_permini_Prefs];

                 // Value lists are indexed by the label counts, so each must have at least as many
                 // entries as its label list.
                 for (int pK = 0; pK < len_perkmi_Prefs; pK++) {
                     perkmtiAVPrefsD[pK] = Double.parseDouble(perkmtiAVPrefsS[pK]);
                 }
                 for (int pm = 0; pm < len_permini_Prefs; pm++) {
                     permintiAVPrefsD[pm] = Double.parseDouble(permintiAVPrefsS[pm]);
                 }
                 String[][] perkmtiAISplit = new String[len_perkmi_Prefs][2];
                 String[][] permintiAISplit = new String[len_permini_Prefs][2];
                 // Each label is a from_to pair, in kilometres for the distance table and minutes
                 // for the time table; split on the underscore it yields the tier's lower and
                 // upper bound, so every label must contain one.
                 for (int i = 0; i < len_perkmi_Prefs; i++) {
                     perkmtiAISplit[i] = perkmtiAPrefs[i].split("_");
                 }
                 for (int i = 0; i < len_permini_Prefs; i++) {
                     permintiAISplit[i] = permintiAPrefs[i].split("_");
                 }
                 // Forcing the last upper bound to 0 makes the loop's second test, value above the
                 // upper bound, hold for any value past the last lower bound, so the last tier is
                 // open ended.
                 perkmtiAISplit[len_perkmi_Prefs-1][1] = "0";
                 permintiAISplit[len_permini_Prefs-1][1] = "0";

                 // Tiered distance fare
                 if(basefDPrefs != perkmtiAVPrefsD[0] || !(totalTotalDistanceKm <=Double.parseDouble(perkmtiAISplit[0][1]))){

                     // Slot 0 carries the base fare into static_base before the per-km rate
                     // replaces it; static_base then accumulates the cost of each full tier
                     // passed.
                     perkmtiAVPrefsD[0] = basefDPrefs;

                     double static_base = perkmtiAVPrefsD[0];

                     perkmtiAVPrefsD[0] = perkmDPrefs;

                     // Example: base 50, per-km 10, tiers 0_5, 5_10, 10_15 valued 50, 12, 15. At 7
                     // km tier 0 is passed (static_base 50 + 10 × 5 = 100) and tier 1 holds 7, so
                     // the fare is 12 × (7 − 5) + 100 = 124. At 12 km static_base is 160 after
                     // tier 1 and the last tier gives 15 × 2 + 160 = 190.
                     for(int i = 0; i<len_perkmi_Prefs;i++){
                         if(totalTotalDistanceKm>Double.parseDouble(perkmtiAISplit[i][0]) && totalTotalDistanceKm <= Double.parseDouble(perkmtiAISplit[i][1])){
                             grandTotalFare = (perkmtiAVPrefsD[i]*(totalTotalDistanceKm-Double.parseDouble(perkmtiAISplit[i][0]))) + static_base;
                             break;
                         }
                         else if(totalTotalDistanceKm > Double.parseDouble(perkmtiAISplit[i][1])){
                             grandTotalFare = (perkmtiAVPrefsD[i]*(totalTotalDistanceKm-Double.parseDouble(perkmtiAISplit[i][0]))) + static_base;
                         }
                         static_base = static_base + (perkmtiAVPrefsD[i] * (Math.abs(Double.parseDouble(perkmtiAISplit[i][0])-Double.parseDouble(perkmtiAISplit[i][1]))));
                     }

                 }

                 else{
                     // Within the first tier and with its value equal to the base fare, the
                     // distance fare is the base fare alone: 3 km in the example above gives 50.
                     grandTotalFare = basefDPrefs;
                 }
                 double grandminFare = 0;

                 // Tiered ride-time fare
                 if(basefDPrefs != perkmtiAVPrefsD[0] || !(rideTime <=Double.parseDouble(permintiAISplit[0][1]))){

                    // The test above reads perkmtiAVPrefsD[0] as the distance block left it: the
                    // per-km rate after the tiered branch, otherwise the stored first value. Here
                    // the time table's first value is the starting charge: tiers 0_10, 10_20
                    // valued 30, 2 with per-minute 1.5 at 15 minutes give 30 + 1.5 × 10 = 45 after
                    // tier 0, then 45 + 2 × 5 = 55.
                    double static_base = permintiAVPrefsD[0];

                    permintiAVPrefsD[0] = perminDPrefs;

                    for(int i = 0; i< len_permini_Prefs;i++){
                        if(rideTime>Double.parseDouble(permintiAISplit[i][0]) && rideTime<=Double.parseDouble(permintiAISplit[i][1])){
                            grandminFare = static_base + (permintiAVPrefsD[i]*(rideTime-Double.parseDouble(permintiAISplit[i][0])));
                            break;
                        }
                        else if(rideTime > Double.parseDouble(permintiAISplit[i][1])){
                            grandminFare = static_base + (permintiAVPrefsD[i]*(rideTime-Double.parseDouble(permintiAISplit[i][0])));
                        }
                        static_base = static_base + (permintiAVPrefsD[i] * (Math.abs(Double.parseDouble(permintiAISplit[i][0])-Double.parseDouble(permintiAISplit[i][1]))));
                    }
                }
                    else{
                    // Otherwise the time fare is the stored first value of the time table.
                    grandminFare = permintiAVPrefsD[0];
                }

				// Example: 124 + 55 = 179 and tax 10.382; with toll 25, parking 0 and waiting 8
				// the total is 222.382, shown as 222.38.
				totalWithTax = (grandTotalFare + grandminFare) *tax;
				new_grandTotalFare = grandTotalFare + grandminFare + totalWithTax + Double.parseDouble(tvTollValue.getText().toString()) + Double.parseDouble(tvParkingValue.getText().toString()) + Double.parseDouble(tvWaitingCh.getText().toString());
                 // Saves distance in metres, total, toll, parking and ride time, the values
                 // onCreate restores; tvBaseFare must hold a number.
                 session.saveDistancefareDouble(totalTotalDistance,new_grandTotalFare,Double.parseDouble(tvTollValue.getText().toString()),Double.parseDouble(tvParkingValue.getText().toString()),Double.parseDouble(tvBaseFare.getText().toString()));

                 coordinate = new LatLng(paramlat, paramlong);
                 mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(coordinate));

                 // The car marker is replaced rather than moved, rotated to the broadcast bearing;
                 // the camera follows without changing zoom.
                 if ( Changemarker !=null){
                     Changemarker.remove();
                 }

                 Changemarker = mGoogleMap.addMarker(new MarkerOptions()
                         .title("Passenger")
                         .snippet("Starting point of journey.")
                         .position(coordinate)
                         .icon(BitmapDescriptorFactory.fromResource(R.drawable.hatchbackmarkerh))
                         .title("Passenger")
                         .flat(true).anchor(0.5f, 0.5f).flat(true)
                         .rotation(bearing));

                 DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
                 TotalFareTwoDecimal =Double.parseDouble(df.format(new_grandTotalFare));
                 tvTotalFare.setText(String.valueOf(TotalFareTwoDecimal));
                 DecimalFormat df2 = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
                 // Distance is shown here in kilometres, unlike updateDistance, which shows
                 // metres.
                 double distanceTwoDecimal =Double.parseDouble(df2.format(totalTotalDistanceKm));

                 tvDistance.setText(distanceTwoDecimal + " ");
             }
             // Intents other than "new location" are ignored
         }
     };
	/**
	 * Fetches the booking's fare settings and, on success, turns the meter on: saves the tables,
	 * starts updates, the meter service, the receiver and the ticker, and switches the button to
	 * Stop Meter.
	 */
	public class GetJourneyfare extends AsyncTask<String, Long, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable progress dialog covers the request; onPostExecute and onCancelled
			// dismiss it.
			pDialogJF = new ProgressDialog(StartMeterActivity.this);
			pDialogJF.setMessage("Please wait...");
			pDialogJF.setCancelable(false);
			pDialogJF.setCanceledOnTouchOutside(false);
			pDialogJF.show();
		}
			    protected JSONObject doInBackground(String... url) {
				if(this.isCancelled()==false){
					// error is reset per run; the catches below set it and put the message in
					// contentS for the retry dialog.
					error = false;
				try { 
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("token",token));
					nameValuePairs.add(new BasicNameValuePair("id",bid));
					HttpConnectionParams.setConnectionTimeout(paramsP,REGISTRATION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(paramsP,WAIT_TIMEOUT);
					HttpPost httpPost = new HttpPost("https://login.example/app_api/get_fare.php");
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					Hresponse = httpclient.execute(httpPost);
					StatusLine statusLine = Hresponse.getStatusLine();
					// Only HTTP 200 is parsed; any other status closes the body and becomes an
					// IOException so it takes the same error path.
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						Hresponse.getEntity().writeTo(out);
						out.close();
						contentS = out.toString();
						contentR = contentS;
						jsonObject = new JSONObject(contentS);
					} else {
						Log.w("HTTP1:", statusLine.getReasonPhrase());
						Hresponse.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());
					}
				} catch (ClientProtocolException e) {
					Log.w("HTTP2:", e);
					contentS = e.getMessage();
					error = true;
				} catch (IOException e) {
					Log.w("HTTP3:", e);
					contentS = e.getMessage();
					error = true;
				}
				catch (Exception e) {
					Log.w("HTTP4:", e);
					contentS = e.getMessage();
					error = true;
				}
				}
				// Returns the shared jsonObject field, which keeps the previous response when this
				// run fails; onPostExecute checks error first.
				return jsonObject;
			}
		@Override
		protected void onCancelled(){
			if(pDialogJF.isShowing()){
				pDialogJF.dismiss();
			}
		}
		@Override
		protected void onPostExecute(JSONObject jsonO) {  
				if(error==false){
		              try{

                        // Re-enabled only once a response was received; on the error path the
                        // button stays disabled until a retry reaches this point.
                        if (!btStartUpdates.isEnabled()) {
                            btStartUpdates.setEnabled(true);
                        }

                        Status = jsonO.getString("success");
						ObjectResponse = jsonO.getString("response");

		            	  if(Status.equalsIgnoreCase("true")){

							  // mUpdatesRequested is set before startPeriodicUpdates so that, if
							  // the client is not connected yet, onConnected starts the updates
							  // later.
							  mUpdatesRequested = true;
							  session.saveMeterStatus(accepted,bid);

                            JSONObject preferencesJSON = new JSONObject(ObjectResponse);

							  String basefS = preferencesJSON.getString("basef");
							  String minfS = preferencesJSON.getString("minf");
							  String cancS = preferencesJSON.getString("canc");
							  String perkmS = preferencesJSON.getString("perkm");
							  String freekmS = preferencesJSON.getString("freekm");
							  String perminS = preferencesJSON.getString("permin");
							  String perkmtiS = preferencesJSON.getString("perkmti");
							  String permintiS = preferencesJSON.getString("perminti");

                            basefD = Double.parseDouble(basefS);
                            minfD = Double.parseDouble(minfS);
                            cancD = Double.parseDouble(cancS);
							perkmD = Double.parseDouble(perkmS);
                            freekmD = Double.parseDouble(freekmS);
                            perminD = Double.parseDouble(perminS);
                            perkmtiD = Double.parseDouble(perkmtiS);
                            permintiD = Double.parseDouble(permintiS);

                            // Tier counts must be integer strings; 2.0 would throw and end in the
                            // exception toast. Each tier is read from an object keyed by its
                            // 1-based position, e.g. perkmI[0].perkm1 and perkmV[0].perkm1v.
                            int perkmtiI = Integer.parseInt(perkmtiS);
							int permintiI = Integer.parseInt(permintiS);

							perkmtiA = new String[perkmtiI];
                            perkmtiAV = new double[perkmtiI];
                            perkmtiAVString = new String[perkmtiI];
                            permintiA = new String[permintiI];
                            permintiAV = new double[permintiI];
                            permintiAVString = new String[permintiI];

                            perkmIJA = preferencesJSON.getJSONArray("perkmI");
                            perkmVJA = preferencesJSON.getJSONArray("perkmV");
							perminIJA = preferencesJSON.getJSONArray("perminI");
							perminVJA = preferencesJSON.getJSONArray("perminV");

							for (int i = 0; i < perkmtiI; i++) {
								JSONObject c = perkmIJA.getJSONObject(i);
								perkmtiA[i] = c.getString("perkm"+(i+1));
							}
							for (int i = 0; i < perkmtiI; i++) {
								JSONObject c = perkmVJA.getJSONObject(i);
								perkmtiAV[i] = Double.parseDouble(c.getString("perkm"+(i+1)+"v"));
								perkmtiAVString[i] = c.getString("perkm"+(i+1)+"v");
							}
							for (int i = 0; i < permintiI; i++) {
								JSONObject c = perminIJA.getJSONObject(i);
								permintiA[i] = c.getString("permin"+(i+1));
							}
							for (int i = 0; i < permintiI; i++) {
								JSONObject c = perminVJA.getJSONObject(i);
								permintiAV[i] = Double.parseDouble(c.getString("permin"+(i+1)+"v"));
								permintiAVString[i] = c.getString("permin"+(i+1)+"v");
							}
                            // Stored with Arrays.toString so the receiver can strip the brackets
                            // and split on commas.
                            session.saveFareDetails(basefS, perkmS, perminS, Arrays.toString(perkmtiA), Arrays.toString(perkmtiAVString), Arrays.toString(permintiA), Arrays.toString(permintiAVString));

						try {
							if (servicesConnected()) {
								 startPeriodicUpdates();
							 }
						}
						catch(Exception e){
							Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_LONG).show();
						}
                        // After the service starts, the receiver is registered,
                        // BackgroundMeterService is given this activity and bid, and the location
                        // service is stopped.
                        startService(new Intent(StartMeterActivity.this, BackgroundMeterService.class));
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("new location");
                        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(StartMeterActivity.this);
                        bm.registerReceiver(mBroadcastReceiver, filter);
						BackgroundMeterService.setMeterActivity(StartMeterActivity.this, bid);
							stopService(new Intent(getApplicationContext(), BackgroundLocationService.class));
                        btStartUpdates.setText("Stop Meter");
                        startTimeScheduledExecutorService();
                    } 
		            	  else if(Status.equalsIgnoreCase("false")){
                            // Reads the error from the shared jsonObject, the same object passed
                            // in as jsonO on this path.
                            String error = jsonObject.getString("error");
		            		 JSONObject ErrorObj = new JSONObject(error);
		            		 	String messageI = ErrorObj.getString("message");
		            	         if(messageI.equalsIgnoreCase("Invalid or no token passed")){
		            	        	 Toast.makeText(getApplicationContext(), "Session expired. Please login to continue", Toast.LENGTH_LONG).show();
								 Endpoints.forwardToLogin(StartMeterActivity.this);
		            	         }
		            	         else if(messageI.equalsIgnoreCase("Booking not found")){
		            	        	 Toast.makeText(getApplicationContext(), "Booking not found", Toast.LENGTH_LONG).show();
		            	         }
		            	         else{
		            	        	 Toast.makeText(getApplicationContext(), messageI+"other GetJourneyfare", Toast.LENGTH_LONG).show();
		            	         }
		            	  }
		              }catch(Exception e){
						Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
			}
			else{
				// The retry dialog cannot be cancelled; its OK starts a new GetJourneyfare.
				messageDialog = createMessageDialog("Oops! Something went wrong.Please Try again " + contentS, "GetJourneyfare");
				messageDialog.setCancelable(false);
				messageDialog.setCanceledOnTouchOutside(false);
				messageDialog.show();
			}
			if(pDialogJF.isShowing()){
				pDialogJF.dismiss();
			}
		}}
/**
 * Only the GetJourneyfare tag reruns a request on OK; any other tag just closes the dialog.
 */
public Dialog createMessageDialog(String error, final String WhichApi){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               if (WhichApi.equalsIgnoreCase("GetJourneyfare")){
						   GetJourneyfare s = new GetJourneyfare();
						   s.execute();
					   }
		           }
		       });
		
		return builder.create();
	 }
/**
 * Payment result dialog: OK runs the cash request when the debit failed, otherwise switches the
 * button to Check Out, starts the location service and stops the ticker.
 */
public Dialog createMessageDialog(String error){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(error)
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       if(failure){

                           CashAPI cashAPI = new CashAPI();
                           cashAPI.execute();
                       }
                       else{
                        btStartUpdates.setText("Check Out");
                        try {
                            startService(new Intent(StartMeterActivity.this, BackgroundLocationService.class));
                            stopTimeScheduledExecutorService();
                        }catch(Exception e){
                        }
                           Toast.makeText(getApplicationContext(), "Invoice  sent ", Toast.LENGTH_LONG).show();
                       }
                   }
               });

        return builder.create();
    }

	/**
	 * Asks the server to debit the shown total from the passenger's wallet and reports the result;
	 * failure statuses set failure so the dialog's OK falls back to CashAPI.
	 */
	public class MobikwikDebitApi extends AsyncTask<ApiConnector, Long, JSONObject> {

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialogMD = new ProgressDialog(StartMeterActivity.this);
	        pDialogMD.setMessage("Please wait...");
	        pDialogMD.setCancelable(false);
	        pDialogMD.setCanceledOnTouchOutside(false);
	        pDialogMD.show();
	    }
	
	    @Override
	    protected JSONObject doInBackground(ApiConnector... params) {
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("mobile", pass_mobile));
	        nameValuePairs.add(new BasicNameValuePair("token", token));
	        nameValuePairs.add(new BasicNameValuePair("booking_id",bid));
	        // Amounts are the label texts as shown, so the distance may carry the trailing space
	        // the receiver adds.
	        nameValuePairs.add(new BasicNameValuePair("tot_amount",tvTotalFare.getText().toString()));
	        nameValuePairs.add(new BasicNameValuePair("ride_time",tvBaseFare.getText().toString()));
	        nameValuePairs.add(new BasicNameValuePair("distance",tvDistance.getText().toString()));
	        nameValuePairs.add(new BasicNameValuePair("toll",tvTollValue.getText().toString()));
	        nameValuePairs.add(new BasicNameValuePair("parking",tvParkingValue.getText().toString()));
	        nameValuePairs.add(new BasicNameValuePair("comment","hello"));
	        jsonString = jsonParser.makeHttpRequest("https://login.example/app_api/mobikwik/wallet_debit.php", "POST", nameValuePairs);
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
	                   SUCCESS = jsonResult.getString("status");
	                   statusdescription = jsonResult.getString("statusdescription");
	               // The dialog text is chosen by description, not status; failure is set below
	               // before the user can tap OK, so OK sees the final value.
	               if (statusdescription.trim().equalsIgnoreCase("Amount Debited")) {
                            statusdescription = "Amount ₹ " + tvTotalFare.getText().toString() + "  Debited Successfully from Mobikwik wallet.";
                            messageDialog = createMessageDialog(statusdescription);
	             }
	          	   else {
					    messageDialog = createMessageDialog(statusdescription+". Pay through cash");
                   }
                   messageDialog.setCancelable(false);
                   messageDialog.setCanceledOnTouchOutside(false);
                   messageDialog.show();
	        	   // SUCCESS changes nothing further and an unrecognised status leaves failure as
	        	   // it was; every FAILURE description, known or not, sets failure.
	        	   if (SUCCESS.equalsIgnoreCase("SUCCESS")){

	               } 
	        	   else if(SUCCESS.equalsIgnoreCase("FAILURE")) {
	        		   if(statusdescription.trim().equalsIgnoreCase("Order Id already processed with this merchant")){
	        			   Toast.makeText(getApplicationContext(), "Order Id already processed with this merchant", Toast.LENGTH_LONG).show();
						   failure = true;
                       }
	        		   else if(statusdescription.trim().equalsIgnoreCase("Parameter amount must be numeric with max 2 decimal places only")){
	        			   Toast.makeText(getApplicationContext(), "Parameter amount must be numeric with max 2 decimal places only", Toast.LENGTH_LONG).show();
						   failure = true;
                       }
	        		   else if(statusdescription.trim().equalsIgnoreCase("Either Invalid Token (Expiry or Token mismatch) or Token mismatched due to transaction amount exceeding authorized amount")){
	        			   Toast.makeText(getApplicationContext(), "Either Invalid Token (Expiry or Token mismatch) or Token mismatched due to transaction amount exceeding authorized amount", Toast.LENGTH_LONG).show();
						   failure = true;
                       }
	        		   else if(statusdescription.trim().equalsIgnoreCase("User does not have sufficient balance in his wallet")){
	        			   Toast.makeText(getApplicationContext(), "User does not have sufficient balance in his wallet", Toast.LENGTH_LONG).show();
						   failure = true;
                       }
                       else{
                           Toast.makeText(getApplicationContext(), "else Failure" + statusdescription, Toast.LENGTH_LONG).show();

                           failure = true;
                       }
	        	   }
	        }catch(Exception e){
					Toast.makeText(getApplicationContext(), e.toString()+"PAYMENT EXCEPTION", Toast.LENGTH_LONG).show();
	        }
	
	        if (pDialogMD.isShowing()) {
	            pDialogMD.dismiss();
	        }
	    }
	}

	/**
	 * Records a cash payment for the booking: SUCCESS enables Check Out, starts the location
	 * service and stops the ticker, FAILURE does nothing, any other status shows the raw response,
	 * and exceptions are ignored.
	 */
	public class CashAPI extends AsyncTask<ApiConnector, Long, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialogCash = new ProgressDialog(StartMeterActivity.this);
			pDialogCash.setMessage("Please wait...");
			pDialogCash.setCancelable(false);
			pDialogCash.setCanceledOnTouchOutside(false);
			pDialogCash.show();
		}

		@Override
		protected JSONObject doInBackground(ApiConnector... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("booking_id",bid));
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("tot_amount",tvTotalFare.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("ride_time",tvBaseFare.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("distance",tvDistance.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("toll",tvTollValue.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("parking",tvParkingValue.getText().toString()));
			jsonString = jsonParser.makeHttpRequest("https://login.example/app_api/mobikwik/cash_debit.php", "POST", nameValuePairs);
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
					SUCCESS = jsonResult.getString("status");
					statusdescription = jsonResult.getString("statusdescription");
				if (SUCCESS.trim().equalsIgnoreCase("SUCCESS")) {
					btStartUpdates.setText("Check Out");
					try {
						startService(new Intent(StartMeterActivity.this, BackgroundLocationService.class));
						stopTimeScheduledExecutorService();
					}catch(Exception e){
						Toast.makeText(getApplicationContext(), "Unregister meter   "+e.toString(), 1000).show();
					}
				}
				else if (SUCCESS.trim().equalsIgnoreCase("FAILURE")) {

				}
				else{
						Toast.makeText(getApplicationContext(), jsonString, Toast.LENGTH_LONG).show();
			}
			}catch(Exception e){

			}

			if (pDialogCash.isShowing()) {
				pDialogCash.dismiss();
			}
		}
	}

	/**
	 * Marks the booking completed; success sends the driver to the home screen, then clears the
	 * session through logoutUser2 and the saved meter status.
	 */
	public class CompletedOffline extends AsyncTask<ApiConnector, Long, JSONObject> {
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialogCompletedoffline = new ProgressDialog(StartMeterActivity.this);
	        pDialogCompletedoffline.setMessage("Please wait....");
	        pDialogCompletedoffline.setCancelable(false);
	        pDialogCompletedoffline.setCanceledOnTouchOutside(false);
	        pDialogCompletedoffline.show();
	    }
	    @Override
	    protected JSONObject doInBackground(ApiConnector... params) {
	        List<NameValuePair> nameValuePairs;
	        nameValuePairs = new ArrayList<NameValuePair>(1);
	        nameValuePairs.add(new BasicNameValuePair("token", token));
            nameValuePairs.add(new BasicNameValuePair("booking_id", bid));
	        nameValuePairs.add(new BasicNameValuePair("driver_id", driverId));
	        jsonString = jsonParser.makeHttpRequest("https://login.example/app_api/completed_online.php", "POST", nameValuePairs);
	        try {
	            jsonObject = new JSONObject(jsonString);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        return jsonObject;
	
	    }
	    @Override
	    protected void onPostExecute(JSONObject jsonResult) {
	        if (jsonResult != null) {
	            try{
	                Status = jsonResult.getString("success");
					ObjectResponse = jsonResult.getString("response");
	                if (!btStartUpdates.isEnabled()) {
	                    btStartUpdates.setEnabled(true);
	                }
					   // The response field must itself be a JSON object with a status key;
					   // otherwise the catch only logs and dismisses the progress dialog.
					   if (Status.equalsIgnoreCase("true")){
	                        JSONObject respObj = new JSONObject(ObjectResponse);
	                        String maT = respObj.getString("status");
	            			 Intent i = new Intent(getApplicationContext(),HomeScreen.class);
	           					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	           					startActivity(i);
	           					finish();
	           					session.logoutUser2();
	           					session.saveMeterStatus(null, bid);
	                   } 
					else if(Status.equalsIgnoreCase("false") && ObjectResponse.equalsIgnoreCase("false")){
	                       String error = jsonResult.getString("error");//to get error message
	                       JSONObject ErrorObj = new JSONObject(error);
	                       String messageI = ErrorObj.getString("message");
	                       if(messageI.equalsIgnoreCase("Invalid or no token passed")){
	                    	   Toast.makeText(StartMeterActivity.this,"Session expired. Please login to continue", Toast.LENGTH_LONG).show();
	                    	   Endpoints.forwardToLogin(StartMeterActivity.this);
	                       }else if(messageI.equalsIgnoreCase("No such booking exists")){
	                    	   Toast.makeText(StartMeterActivity.this,"No such booking exists", Toast.LENGTH_LONG).show();
	                       }else if(messageI.equalsIgnoreCase("No such booking exists")){
	                    	   Toast.makeText(StartMeterActivity.this,"No such booking exists", Toast.LENGTH_LONG).show();
	                       }
	                       else{
	                    	   Toast.makeText(StartMeterActivity.this,messageI+"other message", Toast.LENGTH_LONG).show();
	                       }
							}
	            }catch (Exception e) {
	            	Log.e("kyaaa Errror H", e.toString());
	            	if (pDialogCompletedoffline.isShowing()) {
	                    pDialogCompletedoffline.dismiss();
	                }
	            }
	        } else {
	            // With no parsed response the driver is asked to retry and the button is
	            // re-enabled.
	            Toast.makeText(StartMeterActivity.this,"Please try again", Toast.LENGTH_LONG).show();
	            btStartUpdates.setEnabled(true);}
	            if (pDialogCompletedoffline.isShowing()) {
	                pDialogCompletedoffline.dismiss();}
	    }
	}
    /**
     * Requests the booking's invoice mail by GET and returns the raw text; any reply other than
     * true, ignoring case and surrounding spaces, sends the driver home and clears the session.
     */
    public class SendInvoice extends AsyncTask<ApiConnector, Long, String> {
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialogIV = new ProgressDialog(StartMeterActivity.this);
	        pDialogIV.setMessage("Sending Invoice...");
	        pDialogIV.setCancelable(false);
	        pDialogIV.setCanceledOnTouchOutside(false);
	        pDialogIV.show();
	    }
	
	    @Override
	    protected String doInBackground(ApiConnector... params) {
	        List<NameValuePair> nameValuePairs;
	        nameValuePairs = new ArrayList<NameValuePair>(1);
	        nameValuePairs.add(new BasicNameValuePair("booking_id", bid));
	        try {
	        	if (!isCancelled()) {
	                jsonString = jsonParser.makeHttpRequest("https://login.example/app_api/mailer.php", "GET", nameValuePairs);
	                jsonObject = new JSONObject(jsonString);
	        	}
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	
	        // Returns the raw text even when it is not JSON; onPostExecute compares text, and a
	        // null reply throws there and shows the invoice toast.
	        return jsonString;
	    }
	
	    @Override
	    protected void onPostExecute(String string) {
	
	        try {
	            if (!string.trim().equalsIgnoreCase("true")) {
	            Intent i = new Intent(getApplicationContext(),HomeScreen.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					session.logoutUser2();
	            }
	        } catch (Exception e) {
	            Toast.makeText(getApplicationContext(),"Invoice" + e.toString(), Toast.LENGTH_LONG).show();
	        }
	
	        if (pDialogIV.isShowing()) {
	            pDialogIV.dismiss();
	        }
	    }

}
	/**
	 * Starts the ride-time ticker on a new single-thread scheduler; the first run is immediate,
	 * then one per minute, each posted to the UI thread: 0.0 becomes 1.0 at once and 2.0 a minute
	 * later.
	 */
	public void startTimeScheduledExecutorService() {
        start = "start";
		scheduler = Executors.newScheduledThreadPool(1);
		// Adds one minute of ride time every minute
		scheduledFuture = scheduler.scheduleAtFixedRate
				(new Runnable() {
                     @Override
                     public void run() {
                         runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 // The label, not rideTime, is the source, so a value restored
                                 // into tvBaseFare is counted on from.
                                 rideTime = Double.parseDouble(tvBaseFare.getText().toString()) + 1;
                                 tvBaseFare.setText(String.valueOf(rideTime));
                             }
                         });
                     }
                 }, 0, 1, TimeUnit.MINUTES);
        }

    /**
     * Cancels with interruption and shuts the scheduler down; once the task is cancelled, or if
     * none was started, further calls do nothing.
     */
    public void stopTimeScheduledExecutorService() {
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            scheduledFuture.cancel(true);
            scheduler.shutdown();
        }
}
}
