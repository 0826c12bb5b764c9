package com.brivivex.meotalk.Utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps the newest position from the GPS and network providers, seeded with their last known fix.
 * Latitude and longitude are 0 while there is no fix, which the callers read as "unknown".
 */
public class GPSUtility implements LocationListener {

	private static final String TAG = "GPSUtility";
	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 10;

	private static GPSUtility sInstance = null;

	private volatile Location mLocation = null;

	public static synchronized GPSUtility getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GPSUtility(context.getApplicationContext());
		}
		return sInstance;
	}

	private GPSUtility(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		for (String provider : providers) {
			try {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
					mLocation = last;
				}
				manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
			} catch (SecurityException | IllegalArgumentException e) {
				// no permission, or the device lacks this provider
				Log.w(TAG, provider + ": " + e);
			}
		}
	}

	public double getLatitude() {
		Location location = mLocation;
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		Location location = mLocation;
		return location == null ? 0 : location.getLongitude();
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
	}

	// Abstract before API 29, so they stay for older devices.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
