package adapter;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

// A map fragment that hands its map to a callback once the activity is created.
public class MySupportMapFragment extends SupportMapFragment {

	public interface MapCallback {
		void onMapReady(GoogleMap map);
	}

	private MapCallback mapCallback;

	public void setMapCallback(MapCallback callback) {
		this.mapCallback = callback;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mapCallback != null) {
			mapCallback.onMapReady(getMap());
		}
	}
}
