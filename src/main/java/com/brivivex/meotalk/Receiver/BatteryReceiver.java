/*
 * Records the battery state from system battery broadcasts so that the getters report the last
 * values seen. It also logs power connect and disconnect events and shows a toast when power is
 * connected.
 */
package com.brivivex.meotalk.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;
import android.widget.Toast;

public class BatteryReceiver extends BroadcastReceiver {

	// 0 to 100
	private int mBatteryLevel;
	private boolean mCharging;
	private boolean mUsb;
	private boolean mAC;

	public int getBatteryLevel(){
		return mBatteryLevel;
	}
	
	public boolean isCharging(){
		return mCharging;
	}
	
	public boolean isUsb(){
		return mUsb;
	}
	
	public boolean isAC(){
		return mAC;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Battery state updates
		if (intent.getAction().equalsIgnoreCase("android.intent.action.BATTERY_LOW") ||  
				intent.getAction().equalsIgnoreCase("android.intent.action.BATTERY_CHANGED") 
				|| intent.getAction().equalsIgnoreCase("android.intent.action.BATTERY_OKAY"))
		{
			// A missing extra gives 0, so the level reads 0% until a broadcast that carries it
			// arrives.
			mBatteryLevel = intent.getIntExtra("level", 0);
			Log.d("BATTERY LEVEL", mBatteryLevel + "%");
			
			// Are we charging / charged?
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A full battery counts as charging. A missing status defaults to -1, which matches
			// neither constant and leaves this false.
			mCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

			// How are we charging?
			int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			// Only USB and AC are told apart here. Any other plug type, or a missing extra (-1),
			// leaves both flags false.
			mUsb = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			mAC = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
			
		}
		
		// These checks are separate ifs rather than else-ifs, so each action string is tested on
		// its own against the intent's action.
		if(intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_POWER_DISCONNECTED"))
		{
			Log.d("BATTERY CHANGED", "Power Disconnected");

		}
		
		if(intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_POWER_CONNECTED"))
		{
			Log.d("BATTERY CHANGED", "Power Connected");
			// The toast text says AC for every power connection. The plug type is read only from
			// battery broadcasts, not here.
			Toast toast = Toast.makeText(context, "AC plugged", Toast.LENGTH_LONG);
			toast.show();
		}

	}
}
