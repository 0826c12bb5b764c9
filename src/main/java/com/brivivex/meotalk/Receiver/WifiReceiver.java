/*
 * Turns a supplicant-connection broadcast into a call to startChattingService on the MainService
 * instance, if there is one; nothing is kept between broadcasts.
 */
package com.brivivex.meotalk.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.brivivex.meotalk.Service.MainService;

/**
 * When Wi-Fi connects, reconnects the chat socket through the running MainService.
 */
public class WifiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra counts as not connected, so only a reported connection can restart the
		// service.
		boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
		Log.d("WIFI", "supplicant connected: " + connected);

		MainService service = MainService.getInstance();
		if (connected && service != null) {
			service.startChattingService();
		}
	}
}
