// Stand-in for Google Play services (not served here): only the members this app calls.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
}
