/*
 * Turns a numeric connection error code into a localized message from string resources, through a
 * class that holds only a static method.
 */
package com.calnovex.driver;

import android.content.Context;
import android.content.res.Resources;

/**
 * Map error codes to error messages.
 * 
 */
public class LocationServiceErrorMessages {

	/**
	 * Private so the class cannot be instantiated.
	 */
	private LocationServiceErrorMessages() {
	}

	/**
	 * Returns the error string for a given error code.
	 */
	public static String getErrorString(Context context, int errorCode) {
		Resources mResources = context.getResources();

		String errorString = null;
		// Codes 1 through 11 each map to their own resource. Any other value, including 0 or a
		// negative code, falls to the unknown-error string, so the result is never the initial
		// null.
		switch (errorCode) {
		case 1:
			errorString = mResources
					.getString(R.string.connection_error_missing);
			break;

		case 2:
			errorString = mResources
					.getString(R.string.connection_error_outdated);
			break;

		case 3:
			errorString = mResources
					.getString(R.string.connection_error_disabled);
			break;

		case 4:
			errorString = mResources
					.getString(R.string.connection_error_sign_in_required);
			break;

		case 5:
			errorString = mResources
					.getString(R.string.connection_error_invalid_account);
			break;

		case 6:
			errorString = mResources
					.getString(R.string.connection_error_needs_resolution);
			break;

		case 7:
			errorString = mResources.getString(R.string.connection_error_network);
			break;

		case 8:
			errorString = mResources
					.getString(R.string.connection_error_internal);
			break;

		case 9:
			errorString = mResources
					.getString(R.string.connection_error_invalid);
			break;

		case 10:
			errorString = mResources
					.getString(R.string.connection_error_misconfigured);
			break;

		case 11:
			errorString = mResources
					.getString(R.string.connection_error_license_check_failed);
			break;

		default:
			errorString = mResources.getString(R.string.connection_error_unknown);
			break;
		}

		return errorString;
	}
}
