// Stand-in for Google Play services (not served here): only the members this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	// For tests: the markers now on the map.
	public List<Marker> getMarkers() { return new ArrayList<Marker>(markers); }

	public void moveCamera(CameraUpdate update) { camera = update.applyTo(camera); }

	public void animateCamera(CameraUpdate update) { moveCamera(update); }

	public CameraPosition getCameraPosition() { return camera; }

	public void setMapType(int type) { mapType = type; }

	public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

	public UiSettings getUiSettings() { return uiSettings; }
}
