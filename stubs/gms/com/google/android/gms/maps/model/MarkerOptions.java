// Stand-in for Google Play services (not served here): only the members this app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title, snippet;
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1f, rotation;
	boolean flat, draggable;

	public MarkerOptions position(LatLng position) { this.position = position; return this; }

	public MarkerOptions title(String title) { this.title = title; return this; }

	public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }

	public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

	public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }

	public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }

	public MarkerOptions flat(boolean flat) { this.flat = flat; return this; }

	public MarkerOptions draggable(boolean draggable) { this.draggable = draggable; return this; }
}
