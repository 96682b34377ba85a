// Stand-in for Google Play services (not served here): only the members this app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

// Hands on to Android's LocationManager (GPS provider, main looper).
public class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> wrappers = new HashMap<LocationListener, android.location.LocationListener>();

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		android.location.LocationListener wrapper = wrappers.get(listener);
		if (wrapper == null) {
			wrapper = new android.location.LocationListener() {
				public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
			};
			wrappers.put(listener, wrapper);
		}
		// Only the request's interval is used, always with GPS and the main looper; Play services
		// also applies the request's priority and other settings.
		manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, wrapper, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener wrapper = wrappers.remove(listener);
		if (wrapper != null) manager(client).removeUpdates(wrapper);
	}

	public Location getLastLocation(GoogleApiClient client) {
		return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
