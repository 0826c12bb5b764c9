package com.brivivex.meotalk.Utilities;

import android.os.Build;
import android.util.Log;

/**
 * Started once by SplashActivity: logs which device and Android version the app starts on.
 */
public class LogUtil {

	private static final String TAG = "MeoTalk";

	public void start() {
		Log.i(TAG, "App start on " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
	}
}
