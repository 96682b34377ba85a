/*
 * Shows the driver's current position on a map together with its street address. onActivityCreated
 * finds the address label and calls setupMap, which places a MySupportMapFragment in the frame and
 * registers this fragment as its callback. onMapReady then checks connectivity, gets a fix from
 * GPSTracker, reverse-geocodes it, adds a taxi marker and centers the camera on it. Without a
 * connection an error dialog is shown; if location is unavailable, GPSTracker's settings alert is
 * shown instead.
 */
package com.calnovex.driver;

import adapter.AlertCustomDialog;
import adapter.GPSTracker;
import adapter.MySupportMapFragment;
import adapter.NetworkUtils;

import android.app.ProgressDialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountFragment extends Fragment implements MySupportMapFragment.MapCallback {

	SessionManager session;
	ConnectionDetector cd;
	Boolean isInternetPresent = false;

	GoogleMap mGoogleMap;
	TextView tvDisplayName, tvMobile,tv_org;

	String driverId,token;
	Location driverLocation;
	Marker passengerMarker,driverMarker;
	ProgressBar progressBar,progressBar1;
	List<Address> addresses;
	Geocoder geocoder;
	private static final int ERROR_NO_CONNECTION = 9001;

    JSONArray data = null,jsonResponseArray;
    JSONParser jsonParser=new JSONParser();
    JSONObject jsonObject=null;
    String url2= "https://cab.taxiapp.example/api/driver/";
    
    List<NameValuePair> nameValuePairs;
    String jsonString,ObjectResponse,Status;
    private ProgressDialog pDialog;
    public GoogleMap googleMap;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_account, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Looked up through the host activity rather than through the fragment's own root view.
		tv_org=(TextView) getActivity().findViewById(R.id.tvorigindd_account);
		setupMap();
	}
	
	@Override
    public void onMapReady(GoogleMap map)
    {
    	// Stored before any check, so the field holds the map even when no marker is placed.
    	googleMap = map;
       
    	if(NetworkUtils.isConnectingToInternet(getActivity())) {
			GPSTracker gT = new GPSTracker(getActivity());
			try {
				if (gT.canGetLocation()) {
					driverLocation = gT.getLocation();
					// A null fix leaves the map without a marker and without a camera move.
					if(driverLocation != null) {
						LatLng driverLocationlatLng = new LatLng(
								driverLocation.getLatitude(),
								driverLocation.getLongitude()
						);
						
		            	geocoder = new Geocoder(getActivity(), Locale.getDefault());
                        // Asks for at most one result. An IOException here skips the marker and
                        // camera steps and is only logged.
                        addresses = geocoder.getFromLocation(
								driverLocation.getLatitude(),
								driverLocation.getLongitude(),1
						);
						
                        // The geocoder may find no address for this position
                        if (addresses != null && !addresses.isEmpty()) {
                            String address = addresses.get(0).getAddressLine(0);
                            String city = addresses.get(0).getLocality();
                            String state = addresses.get(0).getAdminArea();
                            String country = addresses.get(0).getCountryName();
                            
                            tv_org.setText(address+","+city+","+state+","+country);
                        }
						driverMarker = googleMap.addMarker(
								new MarkerOptions().position(driverLocationlatLng)
                                .draggable(false)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mapmarker_taxi))
						);
						
		            	// Zoom 16 shows the area at street level around the marker.
		            	googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
								driverLocationlatLng, 16)
						);
					}
				} else {
					gT.showSettingsAlert();
				}
			}catch (IOException e) {
	            e.printStackTrace();
            }
		}else{
			AlertCustomDialog.showInternetError(
					getActivity()
			);
		}
	}

	/**
	 * Each call replaces the frame's content with a new map fragment. The commit is asynchronous,
	 * so onMapReady is called later.
	 */
	public void setupMap() {
		MySupportMapFragment mapFragmentN = new MySupportMapFragment();
		mapFragmentN.setMapCallback(this);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.frame_main_map_detailAA,mapFragmentN).commit();
	}
}
