package com.brivivex.meotalk.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivivex.meotalk.Global.AppSession;
import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.Model.GroupManager;
import com.brivivex.meotalk.Model.UserManager;
import com.brivivex.meotalk.Service.MainService;

/**
 * After boot, restores a stored login into AppSession, opens the user's database with its contacts
 * and groups, and starts MainService, which connects the chat socket. Does nothing when no one is logged in.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

		PFManager.initializePreferenceManager(context);
		String token = PFManager.getString("API_TOKEN", "");
		int userId = PFManager.getInt("API_USERID", -1);
		if (token.equals("") || userId == -1) return;

		AppSession session = AppSession.sharedSession();
		session.initContext(context.getApplicationContext());
		session.mToken = token;
		session.mUserId = userId;
		session.initDB();
		UserManager.sharedManager().loadContactsFromDB();
		GroupManager.sharedManager().loadGroupsFromDB();

		context.startService(new Intent(context, MainService.class));
	}
}
