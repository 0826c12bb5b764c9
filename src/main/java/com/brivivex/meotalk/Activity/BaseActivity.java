/*
 * Base for the app's screens: it builds one loading dialog when the activity object is constructed
 * and offers helpers that show a spinner or a long toast.
 */
package com.brivivex.meotalk.Activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

public class BaseActivity extends FragmentActivity {

	NetLoadingDailog dlg;

	public BaseActivity() {
		// The dialog is created here, so the loading helpers can be used at any point afterward.
		dlg = new NetLoadingDailog(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	

	// ////////////////////////////////////////////
	// ------ Common Action function
	public void showLoadingDialog() {
		dlg.loading();
	}

	public void hideLoadingDialog() {
		dlg.dismissDialog();
	}
	
	public void showAlertMsg(String title, String msg){
		// The title argument is ignored; only msg is shown.
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	public void showToastMsg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
}
