/*
 * Writes debug messages to the Android log under a single fixed tag.
 */
package com.brivivex.meotalk.Global;

import android.util.Log;

public class AppLog {
	private static final String APP_TAG = "AudioRecorder";
	
	public static int logString(String message) {
	    // Returns the value of Log.d unchanged.
	    return Log.d(APP_TAG, message);
	}
}
