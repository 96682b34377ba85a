// Stand-in for Google Play services (not served here): only the members this app calls.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final MarkerOptions options;
	private final List<Marker> owner;

	// Made by GoogleMap.addMarker; owner is the map's marker list.
	public Marker(MarkerOptions options, List<Marker> owner) {
		this.options = options;
		this.owner = owner;
	}

	public LatLng getPosition() { return options.position; }

	public String getTitle() { return options.title; }

	public float getRotation() { return options.rotation; }

	public void remove() { owner.remove(this); }
}
