/*
 * Static delegate to the shared connectivity check in Endpoints.
 */
package adapter;

import android.content.Context;

public class NetworkUtils {

	// Same check as Endpoints.isConnectingToInternet.
	public static boolean isConnectingToInternet(Context context) {
		return Endpoints.isConnectingToInternet(context);
	}
}
