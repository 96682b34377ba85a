// Stand-in for Google Play services (not served here): only the members this app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(resourceId); }
}
