/*
 * Runs as a sticky, bindable service that takes fused location updates through GoogleApiClient.
 * For each fix it stores the latitude and longitude in default shared preferences and broadcasts
 * them locally under LOCATION_BROADCAST_ACTION. When a session token exists, it also posts the
 * position and bearing to the cab's location endpoint through SendCabLocation. onCreate reads the
 * token and cab id and builds the client, onStartCommand connects it, onConnected requests updates
 * and onDestroy removes them. onLocationChanged writes lat, lng, bearing and LocationNullCheck on
 * the main thread, and SendCabLocation reads them in the background.
 */
package adapter;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.calnovex.driver.DutiesDetail;
import com.calnovex.driver.JSONParser;
import com.calnovex.driver.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private ProgressDialog pDialog;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Intent intent;

	private GoogleApiClient mGoogleApiClient;
	// Holds accuracy and frequency parameters for location updates
	private LocationRequest mLocationRequest;

	/**
	 * Set when connect() is issued and cleared on connection failure, suspension or destroy;
	 * onStartCommand skips connecting while it is set.
	 */
	private boolean mInProgress;

	Button btAccept;
	Button btCancel;
	JSONArray jsonResponseArray;
	List<NameValuePair> nameValuePairs;

	/**
	 * Returns true only when Play services reports SUCCESS. onCreate caches the result in
	 * servicesAvailable, so onStartCommand never connects when it was false.
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (ConnectionResult.SUCCESS == resultCode) {
			return true;
		}
		return false;
	}

	private boolean servicesAvailable = false;
	IBinder mBinder = new LocalBinder();
	
	// constant strings
	String token,cabId;
	SessionManager session;
	public static final String KEY_USER_LAT = "userLat";
	public static final String KEY_USER_LONG = "userLong";
	public static final String LOCATION_BROADCAST_ACTION = "new location";
	DutiesDetail.GetAllCustomerTask2 gtask2;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		
		session = new SessionManager(this);
		
		HashMap<String, String> user = session.getUserDetails();
		token = user.get("token");
		cabId = user.get("cabId");
		mInProgress = false;

		// Create a new global location parameters object
		mLocationRequest = LocationRequest.create();
		mLocationRequest
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// With both intervals at 2000 ms, updates arrive roughly every two seconds and never
		// faster.
		mLocationRequest.setInterval(2000); 

		mLocationRequest.setFastestInterval(2000);
		servicesAvailable = servicesConnected();
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
		.build(); 

		// Seeds prevLocation with a last known fix so that the first live update can already
		// produce a bearing. The client is not yet connected here, so getLocation falls back to
		// LocationManager.
		prevLocation = null;
		if(getLocation()!=null){
			prevLocation = getLocation();
		}else{
			Toast.makeText(getApplicationContext(), "Getting your location", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.e("BackgroundLocationService", "onStartCommand");
		if (servicesAvailable && (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) && !mInProgress) {
			
			setUpLocationClientIfNeeded();
			if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting()
					&& !mInProgress) {
				mInProgress = true;
				mGoogleApiClient.connect();
			}
		}
		// START_STICKY asks the system to restart the service after it is killed; the intent may
		// then be null, and it is not read here.
		return START_STICKY;
	}

	/**
	 * Rebuilds the client after onConnectionSuspended or onDestroy has set it to null.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mGoogleApiClient == null)
			mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addApi(LocationServices.API).addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this).build();
	}

	// for managing bearing
	Location prevLocation,LocationNullCheck;
	float bearing;

	String lat,lng;
	@Override
	public void onLocationChanged(Location location) {
		String msg = Double.toString(location.getLatitude()) + ","
				+ Double.toString(location.getLongitude());

		if(prevLocation!=null&&location!=null){
			// bearingTo gives degrees east of true north from the previous fix to this one, in the
			// range -180 to 180; moving due east gives about 90. Without a previous fix the old
			// bearing is kept.
			bearing = prevLocation.bearingTo(location);
		}
		prevLocation = location;
		LocationNullCheck = location;

		lng = Double.toString(location.getLongitude());
		lat = Double.toString(location.getLatitude());
		
		// commit writes synchronously, so other components reading KEY_USER_LAT and KEY_USER_LONG
		// see this fix at once.
		editor.putString(KEY_USER_LAT, Double.toString(location.getLatitude()));
		editor.putString(KEY_USER_LONG, Double.toString(location.getLongitude()));
		editor.commit();
		
		intent = new Intent(LOCATION_BROADCAST_ACTION);
		intent.putExtra("latitude", location.getLatitude());
		intent.putExtra("longitude", location.getLongitude());
		
	    // A new upload task starts for every fix, but only once a session token was loaded in
	    // onCreate.
	    if(token!=null){
	    	SendCabLocation s = new SendCabLocation();
	    	s.execute();
	    }
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
		bm.sendBroadcast(intent);

		Log.d("debug", msg);
	}

	public class LocalBinder extends Binder {
		public BackgroundLocationService getServerInstance() {
			return BackgroundLocationService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The LocalBinder lets clients bound in the same process call getServerInstance to reach
		// this service directly.
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mInProgress = false;
		if (servicesAvailable && mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected())
			{
				// Updates are removed only while connected, and then the client reference is
				// dropped.
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
               mGoogleApiClient = null;        
			}

		}
		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Updates start only here, after the connect issued in onStartCommand succeeds; each one
		// arrives in onLocationChanged.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

	}

	@Override
	public void onConnectionSuspended(int cause) {
		 mInProgress = false;
         // Dropping the client makes the next onStartCommand build a new one through
         // setUpLocationClientIfNeeded.
         mGoogleApiClient = null;
        
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mInProgress = false;
		 if (connectionResult.hasResolution()) {
			 
		 }
	}
	String jsonString;
	String url2 ="https://booking-api.example/api/cabs/";
	JSONArray data = null;
	JSONParser jsonParser = new JSONParser();
	JSONObject jsonObject = null;

	// Code for getting latitude longitude
	public Location getLocation() {
		Location location = null;
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			location = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
		} else {
			LocationManager mLocationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
			if (mLocationManager != null) {
				// exceptions will be thrown if provider is not permitted.
				location = mLocationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					location = mLocationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}

		}

		return location;

	}

	/**
	 * Posts the token, latitude, longitude and bearing as form fields to cabs/<cabId>/location
	 * through JSONParser.
	 */
	public class SendCabLocation extends AsyncTask<Void, Long, JSONObject>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// LocationNullCheck becomes non-null only after the first onLocationChanged, so no
			// request is made before a live fix exists.
			if(token!=null&&LocationNullCheck!=null){
				nameValuePairs.add(new BasicNameValuePair("token",token));
				nameValuePairs.add(new BasicNameValuePair("latitude",lat));
				nameValuePairs.add(new BasicNameValuePair("longitude",lng));
				// The bearing is sent as text; for example, 90.0f becomes "90.0".
				nameValuePairs.add(new BasicNameValuePair("rotation",bearing+""));

				jsonString = jsonParser.makeHttpRequest(url2+cabId+"/location","POST", nameValuePairs);
			}
			try {
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				// A response that is not valid JSON is only logged here.
				e.printStackTrace();
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResult) {
			
			try {

				// Any exception in reading the result, including a null result, is caught and
				// logged.
				if(jsonResult.getString("success").equalsIgnoreCase("true")){
					
					
				}
			} catch (Exception e) {
				Log.e("kyaaa Errror H", e.toString());
			}
		}

	}
}
