/*
 * Clears the AQuery bitmap cache whenever the system reports low memory.
 */
package com.brivivex.meotalk.Application;

import android.app.Application;

import com.androidquery.callback.BitmapAjaxCallback;

public class MeoTalkApp extends Application {

	@Override
	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();
	}

}
