/*
 * Holds two permission name strings as constants, grouped under a nested permission class.
 */
package com.calnovex.driver;

public final class Manifest {
	public final static class permission {
		public static final String MAPS_RECEIVE = "com.calnovex.driverapp.permission.MAPS_RECEIVE";
		public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
	}
}
