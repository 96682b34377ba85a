/*
 * Persists a driver app's session and trip-meter state in two private SharedPreferences files and
 * reads it back. Most setters write their values plus the IS_LOGIN flag to the first file through
 * one shared editor and commit at once, so any such call makes isLoggedIn return true. The running
 * meter doubles go to the second file as raw long bits and are read back either decoded or as
 * undecoded Longs. checkLogin routes to MainActivity or HomeScreen on that flag, and logoutUser
 * and logoutUser2 each wipe only their own file.
 */
package com.calnovex.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Holds no session values itself; every getter reads from the preference files, so separate
 * instances built on the same context see each other's committed writes.
 */
public class SessionManager {

    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    /**
     * Second file, holding the five meter doubles written by saveDistancefareDouble plus its own
     * IS_LOGIN copy, which isLoggedIn never reads.
     */
    SharedPreferences pref2;

    /**
     * Reused editor for pref2; saveDistancefareDouble writes through it and logoutUser2 clears
     * through it.
     */
    SharedPreferences.Editor editor2;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "AndroidHivePref";

    /**
     * A separate file name lets logoutUser2 wipe the meter values without touching the login data,
     * and lets those values survive logoutUser.
     */
    private static final String PREF_NAME2 = "AndroidHivePref2";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    // Email address (make variable public to access from outside)
    public static final String KEY_EMAIL = "email";

    // Password (make variable public to access from outside)
    public static final String KEY_PASSWORD = "password";

    /**
     * Written by both createLoginSession and saveToken; whichever commits last wins.
     */
    public static final String KEY_TOKEN = "token";

    public static final String KEY_DRIVER_ID = "driverId";

    public static final String KEY_CAB_ID = "cabId";

    public static final String KEY_ON_OFF = "OnOff";

    public static final String KEY_BREAK_ID = "breakid";

    public static final String KEY_START_STOP_BREAK_BUTTON = "startstopbreak";

    public static final String KEY_DRIVER_NAME = "name";

    public static final String KEY_DRIVER_MOBILE = "mobile";

    public static final String KEY_LAST_NAME = "lastName";

    public static final String KEY_REG_ID = "reg_id";

    public static final String KEY_IMAGE_URL = "image_url";

    public static final String KEY_BOOK_ID = "book_id";

    public static final String KEY_DIST = "distMeter";

    public static final String KEY_DIST_DOUBLE = "distMeterDouble";

    /**
     * The notification distance and fare live in the first file, unlike the other double keys, so
     * logoutUser clears them while logoutUser2 does not.
     */
    public static final String KEY_DIST_DOUBLE_NOTF = "distMeterDoubleNotf";

    public static final String KEY_FARE_DOUBLE_NOTF = "fareMeterDoublenotf";

    public static final String KEY_TOLL_DOUBLE = "tollMeterDouble";

    public static final String KEY_PARK_CH_DOUBLE = "parkMeterDouble";

    public static final String KEY_RIDE_TIME_DOUBLE = "rideTimeDouble";

    public static final String KEY_FARE_DOUBLE = "fareMeterDouble";

    public static final String KEY_FARE = "fareMeter";

    /**
     * Written together with the meter status by saveMeterStatus; it is a separate entry from
     * KEY_BOOK_ID and KEY_BOOKING_P_ID, which have their own setters.
     */
    public static final String KEY_METER_BID = "booking_id";

    public static final String KEY_STATUS = "stattusMeter";

    public static final String KEY_START_LAT = "startLat";

    public static final String KEY_START_LNG = "startLng";

    public static final String KEY_SIGNUP_DONE = "signUpDone";

    public static final String KEY_BASE_FARE = "baseFare";

    public static final String KEY_PASS_MOBILE = "pass_mobile";

    public static final String KEY_BOOKING_P_ID = "bookingP_id";

    public static final String KEY_PER_KM = "perkmPrefs";

    public static final String KEY_PER_MIN = "perminPrefs";

    // per-km and per-minute fare arrays and their values
    public static final String KEY_PER_KM_ARRAY = "perkmtiAp";

    public static final String KEY_PER_KM_ARRAY_VALUE = "perkmtiAVp";

    public static final String KEY_PER_MIN_ARRAY = "permintiAp";

    public static final String KEY_PER_MIN_ARRAY_VALUE = "permintiAVp";

    // Constructor
    public SessionManager(Context context) {
        // Both files and their editors are fetched once here and reused by every method; each
        // setter commits before returning, so no puts are left pending on either editor.
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();

        pref2 = _context.getSharedPreferences(PREF_NAME2, PRIVATE_MODE);
        editor2 = pref2.edit();
    }

    /**
     * Create login session
     */
    public void createLoginSession(String email, String password,
                                   String token) {
        // The password is removed rather than stored, and no method here writes KEY_PASSWORD, so
        // getUserDetails returns null for it.
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_EMAIL, email);
        editor.remove(KEY_PASSWORD);
        editor.putString(KEY_TOKEN, token);
        // commit() writes synchronously and returns a success flag that is ignored here, as in
        // every setter.
        editor.commit();
    }

    public void saveDistancefare(String distMeter, String fareMeter) {
        // Like every setter on editor, this also sets IS_LOGIN, so saving meter text alone marks
        // the session as logged in.
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_DIST, distMeter);
        editor.putString(KEY_FARE, fareMeter);
        editor.commit();

    }

    /**
     * Each double is stored as its IEEE 754 bit pattern via doubleToLongBits, since
     * SharedPreferences has no double type; for example 1.5 becomes 0x3FF8000000000000, which
     * longBitsToDouble turns back into exactly 1.5.
     */
    public void saveDistancefareDouble(double distDouble, double fareDouble, double tollTax, double parkChr, double rdTime) {
        // This IS_LOGIN goes to pref2, which isLoggedIn does not read, so this setter leaves the
        // login state unchanged.
        editor2.putBoolean(IS_LOGIN, true);
        editor2.putLong(KEY_DIST_DOUBLE, Double.doubleToLongBits(distDouble));
        editor2.putLong(KEY_FARE_DOUBLE, Double.doubleToLongBits(fareDouble));
        editor2.putLong(KEY_TOLL_DOUBLE, Double.doubleToLongBits(tollTax));
        editor2.putLong(KEY_PARK_CH_DOUBLE, Double.doubleToLongBits(parkChr));
        editor2.putLong(KEY_RIDE_TIME_DOUBLE, Double.doubleToLongBits(rdTime));
        editor2.commit();

    }

    /**
     * Uses the first file's editor, not editor2, so these two values share a file with the login
     * data and are read from pref.
     */
    public void saveDistancefareDoubleForNotification(double distDouble,
                                                      double fareDouble) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putLong(KEY_DIST_DOUBLE_NOTF,
                Double.doubleToLongBits(distDouble));
        editor.putLong(KEY_FARE_DOUBLE_NOTF,
                Double.doubleToLongBits(fareDouble));
        editor.commit();
    }

    public void savepass_mobile(String pass_mobile) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_PASS_MOBILE, pass_mobile);
        editor.commit();

    }

    /**
     * Stores the base fare, rates and their array forms as given, with no parsing or checks;
     * getUserDetails returns them under the same keys.
     */
    public void saveFareDetails(String base_fare, String per_km,
                                String per_min, String perkm_arrayi,
                                String perkm_Arrayi_value, String permin_array,
                                String permin_Array_value) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_PER_KM_ARRAY, perkm_arrayi);
        editor.putString(KEY_PER_KM_ARRAY_VALUE, perkm_Arrayi_value);
        editor.putString(KEY_PER_MIN_ARRAY, permin_array);
        editor.putString(KEY_PER_MIN_ARRAY_VALUE, permin_Array_value);
        editor.putString(KEY_BASE_FARE, base_fare);
        editor.putString(KEY_PER_KM, per_km);
        editor.putString(KEY_PER_MIN, per_min);
        editor.commit();

    }

    public void saveMeterStatus(String meterstatus, String meter_book_id) {
        // Status and its booking id are applied in one commit, so both change together.
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_STATUS, meterstatus);
        editor.putString(KEY_METER_BID, meter_book_id);
        editor.commit();

    }

    public void saveSignUpDone(String signUpDone) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_SIGNUP_DONE, signUpDone);
        editor.commit();

    }

    public void saveBookingP_id(String bookingPid) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_BOOKING_P_ID, bookingPid);
        editor.commit();

    }

    public void saveStartingMarkerLocation(String startlat, String startLng) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_START_LAT, startlat);
        editor.putString(KEY_START_LNG, startLng);
        editor.commit();

    }

    /**
     * Save token, driver id, cab id and image url
     */
    public void saveToken(String token, String driverId, String cab_id,
                          String image_url) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_TOKEN, token);
        editor.putString(KEY_DRIVER_ID, driverId);
        editor.putString(KEY_CAB_ID, cab_id);
        editor.putString(KEY_IMAGE_URL, image_url);
        editor.commit();
    }

    public void saveReg_id(String reg_id) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_REG_ID, reg_id);
        editor.commit();
    }

    public void saveB_id(String book_id) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_BOOK_ID, book_id);
        editor.commit();
    }

    public void saveOnlineOffline(String driverOnOff) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_ON_OFF, driverOnOff);
        editor.commit();
    }

    public void saveLastName(String lastname) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_LAST_NAME, lastname);
        editor.commit();
    }

    /**
     * Name and mobile are committed together; the last name has its own setter, saveLastName.
     */
    public void saveDriverName(String driverName, String mobile) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_DRIVER_NAME, driverName);
        editor.putString(KEY_DRIVER_MOBILE, mobile);
        editor.commit();
    }

    public void saveBreakId(String driverBreakId) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_BREAK_ID, driverBreakId);
        editor.commit();
    }

    public void saveStartStopButton(String saveStartStopButton) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_START_STOP_BREAK_BUTTON, saveStartStopButton);
        editor.commit();
    }

    /**
     * Check login method will check user login status. If false it will redirect
     * user to login page, else it will redirect user to the home screen
     */
    public void checkLogin() {

        // Check login status
        if (!this.isLoggedIn()) {

            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, MainActivity.class);

            // Closing all the Activities from stack
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Starting Login Activity
            _context.startActivity(i);
        } else {
            // user is logged in redirect him to Home Screen
            Intent i = new Intent(_context, HomeScreen.class);

            // Closing all the Activities from stack
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Starting Home Screen
            _context.startActivity(i);

        }

    }

    /**
     * Absent keys fall back to the bits of 0.00, which are 0L, so a never-saved or cleared
     * distance reads as 0.0.
     */
    public double getDoubleDis() {
        return Double.longBitsToDouble(pref2.getLong(KEY_DIST_DOUBLE,
                Double.doubleToLongBits(0.00)));
    }

    /**
     * Same decoding for the fare; toll, parking and ride time have no decoded getter and come only
     * as raw bits from getDisFareDetails.
     */
    public double getDoubleFare() {
        return Double.longBitsToDouble(pref2.getLong(KEY_FARE_DOUBLE,
                Double.doubleToLongBits(0.00)));
    }

    /**
     * Get stored session data
     */
    public HashMap<String, String> getUserDetails() {
        // Builds a fresh map on every call with one entry per string key; keys never written map
        // to null, so callers must null-check each value, and changes to the map are not written
        // back.
        HashMap<String, String> user = new HashMap<String, String>();
        // user password
        user.put(KEY_PASSWORD, pref.getString(KEY_PASSWORD, null));

        // user email id
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));

        // user token
        user.put(KEY_TOKEN, pref.getString(KEY_TOKEN, null));

        // user driver id
        user.put(KEY_DRIVER_ID, pref.getString(KEY_DRIVER_ID, null));

        // user cab id
        user.put(KEY_CAB_ID, pref.getString(KEY_CAB_ID, null));

        // user on-off status
        user.put(KEY_ON_OFF, pref.getString(KEY_ON_OFF, null));

        // user diver break id
        user.put(KEY_BREAK_ID, pref.getString(KEY_BREAK_ID, null));

        // user start stop break button status
        user.put(KEY_START_STOP_BREAK_BUTTON,
                pref.getString(KEY_START_STOP_BREAK_BUTTON, null));

        // Get NAME NUMBER MOBILE

        user.put(KEY_DRIVER_NAME,
                pref.getString(KEY_DRIVER_NAME, null));

        user.put(KEY_DRIVER_MOBILE,
                pref.getString(KEY_DRIVER_MOBILE, null));

        user.put(KEY_LAST_NAME,
                pref.getString(KEY_LAST_NAME, null));

        user.put(KEY_REG_ID, pref.getString(KEY_REG_ID, null));

        user.put(KEY_IMAGE_URL, pref.getString(KEY_IMAGE_URL, null));

        user.put(KEY_BOOK_ID, pref.getString(KEY_BOOK_ID, null));

        // KEY_DIST and KEY_FARE hold the string forms from saveDistancefare; the double forms are
        // returned only by getDisFareDetails and the two decoded getters.
        user.put(KEY_DIST, pref.getString(KEY_DIST, null));

        user.put(KEY_FARE, pref.getString(KEY_FARE, null));

        user.put(KEY_STATUS, pref.getString(KEY_STATUS, null));

        user.put(KEY_START_LAT, pref.getString(KEY_START_LAT, null));
        user.put(KEY_START_LNG, pref.getString(KEY_START_LNG, null));
        user.put(KEY_SIGNUP_DONE, pref.getString(KEY_SIGNUP_DONE, null));

        user.put(KEY_PER_KM_ARRAY, pref.getString(KEY_PER_KM_ARRAY, null));
        user.put(KEY_PER_KM_ARRAY_VALUE,
                pref.getString(KEY_PER_KM_ARRAY_VALUE, null));
        user.put(KEY_PER_MIN_ARRAY, pref.getString(KEY_PER_MIN_ARRAY, null));
        user.put(KEY_PER_MIN_ARRAY_VALUE,
                pref.getString(KEY_PER_MIN_ARRAY_VALUE, null));
        user.put(KEY_BASE_FARE, pref.getString(KEY_BASE_FARE, null));
        user.put(KEY_PER_KM, pref.getString(KEY_PER_KM, null));
        user.put(KEY_PER_MIN, pref.getString(KEY_PER_MIN, null));

        user.put(KEY_PASS_MOBILE, pref.getString(KEY_PASS_MOBILE, null));
        user.put(KEY_METER_BID, pref.getString(KEY_METER_BID, null));

        user.put(KEY_BOOKING_P_ID, pref.getString(KEY_BOOKING_P_ID, null));

        // return user
        return user;
    }

    /**
     * Returns undecoded bit patterns; a caller must pass each value through
     * Double.longBitsToDouble, turning for example 0x3FF8000000000000 back into 1.5. The default 0
     * decodes to 0.0, matching getDoubleDis.
     */
    public HashMap<String, Long> getDisFareDetails() {
        HashMap<String, Long> userLong = new HashMap<String, Long>();
        // distance
        userLong.put(KEY_DIST_DOUBLE,
                pref2.getLong(KEY_DIST_DOUBLE, 0));

        // fare
        userLong.put(KEY_FARE_DOUBLE,
                pref2.getLong(KEY_FARE_DOUBLE, 0));

        // These two come from pref, not pref2, matching where
        // saveDistancefareDoubleForNotification writes them.
        userLong.put(KEY_DIST_DOUBLE_NOTF,
                pref.getLong(KEY_DIST_DOUBLE_NOTF, 0));

        userLong.put(KEY_FARE_DOUBLE_NOTF,
                pref.getLong(KEY_FARE_DOUBLE_NOTF, 0));


        // Toll, parking and ride time are read from pref2 with default 0, so values never saved
        // decode to 0.0.
        userLong.put(KEY_TOLL_DOUBLE,
                pref2.getLong(KEY_TOLL_DOUBLE, 0));

        userLong.put(KEY_PARK_CH_DOUBLE,
                pref2.getLong(KEY_PARK_CH_DOUBLE, 0));
        userLong.put(KEY_RIDE_TIME_DOUBLE,
                pref2.getLong(KEY_RIDE_TIME_DOUBLE, 0));
        return userLong;
    }

    /**
     * Clear session details
     */
    public void logoutUser() {
        // Clearing all data from Shared Preferences
        editor.clear();
        // clear() is applied at commit before any puts in the same edit, so this wipes every key
        // in the first file, including IS_LOGIN and the notification doubles, while the meter
        // values in pref2 remain.
        editor.commit();
    }

    public void logoutUser2() {
        // Clearing all data from Shared Preferences
        editor2.clear();
        // Wipes only the second file's meter values and its IS_LOGIN copy; the login state read by
        // isLoggedIn is unaffected.
        editor2.commit();
    }

    /**
     * Quick check for login
     **/
    // Get Login State
    public boolean isLoggedIn() {
        // Reads only the first file; false until some setter on editor has committed, and false
        // again after logoutUser.
        return pref.getBoolean(IS_LOGIN, false);
    }
}
