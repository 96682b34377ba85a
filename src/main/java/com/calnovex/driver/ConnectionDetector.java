/*
 * Instance wrapper that keeps a context and delegates its connectivity check to Endpoints.
 */
package com.calnovex.driver;

import android.content.Context;

import adapter.Endpoints;

public class ConnectionDetector {

	private final Context _context;

	public ConnectionDetector(Context context) {
		this._context = context;
	}

	// Same check as Endpoints.isConnectingToInternet.
	public boolean isConnectingToInternet() {
		return Endpoints.isConnectingToInternet(_context);
	}
}
