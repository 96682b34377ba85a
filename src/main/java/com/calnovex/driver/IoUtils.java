/*
 * Static helpers that read a stream into one string, append an exception's stack frames to a log
 * file on external storage, and keep the session token and chosen cab type in the default shared
 * preferences.
 */
package com.calnovex.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class IoUtils {

	public static String inputStreamToString(InputStream is) throws IOException {
		String str = "";
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String tmp;
		// readLine drops line terminators and the lines are joined with nothing between them, so
		// "a\nb" becomes "ab".
		while ((tmp = rd.readLine()) != null) {
			str += tmp;
		}
		return str;
	}

	public static void logExceptionToSdCard(Exception e) {
		// log the error on sdcard first
		String sdRoot = Environment.getExternalStorageDirectory().toString();
		// mkdirs creates the cabapp folder if it is absent. The FileWriter's true flag then
		// appends to log.txt rather than overwriting it.
		new File(sdRoot, "cabapp").mkdirs();
		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new FileWriter(sdRoot + "/" + "cabapp/" + "log.txt",
							true)));
			// Only the stack frames are written, one per line; the exception's message is not.
			StackTraceElement[] stackTraceElement = e.getStackTrace();
			for (StackTraceElement s : stackTraceElement) {
				out.println(s.toString());
			}
			out.close();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
	}

	/***
	 * delete token from shared preferences
	 */
	public static void deleteTokenFromPrefs(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Commits only when a token is stored, so calling this with none changes nothing.
		if (pref.contains("token")) {
			editor.remove("token");
			editor.commit();
		}
	}

	/****
	 * save the selected cab type in shared preferences
	 ****/
	public static void saveSelectedCabType(Context context, String cabType) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("selectedCabType", cabType);
		editor.commit();
	}

	/**
	 * get the previously selected cab type
	 * 
	 * @return string cabtype, or null if none was saved
	 */
	public static String getSelectedCabType(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String previousCabType;
		// Checking contains first lets a stored empty string be told apart from no saved value.
		// The "" default is never returned for a missing key.
		previousCabType = pref.contains("selectedCabType") ? pref.getString(
				"selectedCabType", "") : null;
		return previousCabType;
	}

}
