/*
 * Shows the entry screen with login, sign-up and a language choice. Picking a language opens a
 * list dialog that stores the tapped index in mSelectedIndex and then runs a Callable, which maps
 * the index to a locale code in mNewLocale. If that code differs from the saved setting, a yes/no
 * dialog asks to confirm. A yes saves the setting, updates the resource locale and relaunches the
 * app through its launch intent.
 */
package com.brivivex.meotalk.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivivex.meotalk.Global.AppSettings;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.YesNoDialog;

import java.util.Locale;
import java.util.concurrent.Callable;

public class IntroActivity extends BaseActivity implements View.OnClickListener {
	private Button mBtnLogin, mBtnSignUp;
	private Button mBtnLang;
	private TextView mTxtChooseLang;
	/**
	 * Stays -1 until a list item is tapped, and the dialog always sets it before the callback
	 * reads it.
	 */
	private int mSelectedIndex = -1;
	/**
	 * Carries the chosen code from the list callback to the yes handler of the restart dialog.
	 */
	private String mNewLocale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_intro);
		initialize();
	}
	
	private void initialize() {
		mBtnLogin = (Button) findViewById(R.id.intro_btn_login);
		mBtnSignUp = (Button) findViewById(R.id.intro_btn_signup);
		mBtnLang = (Button) findViewById(R.id.intro_btn_language);
		mTxtChooseLang = (TextView) findViewById(R.id.txt_choose_lang);
		
		mBtnLang.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);
		mBtnSignUp.setOnClickListener(this);
		mTxtChooseLang.setOnClickListener(this);
		
		showLocale();
	}
	
	/**
	 * The tapped index is written to mSelectedIndex before resultFunc runs, because the Callable
	 * takes no arguments. Its return value is ignored, and any exception it throws is printed
	 * while the dialog is still dismissed.
	 */
	private void showChoiceDialog(String title, final String[] opts, final Callable<Integer> resultFunc)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setItems(opts, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	showToastMsg(opts[which] + " Selected");
		    	mSelectedIndex = which;
		    	
				try {
					resultFunc.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	
		    	dialog.dismiss();
		    }
		});
		builder.setNegativeButton(getResString(R.string.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private String getResString(int resId)
	{
		return getResources().getString(resId);
	}
	
	private void onChooseLang()
	{
		// The option order must match the switch cases below: position 0, 1 and 2 map to "EN",
		// "ZH" and "FR".
		showChoiceDialog(getResString(R.string.txt_setting_changeyourlocale), new String[]{getResString(R.string.en), getResString(R.string.zh), getString(R.string.ind)}, new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				String curLocale = AppSettings.sharedSettings().locale;
				
				// For example, tapping the third option gives which=2 and sets mNewLocale to "FR",
				// which is then compared with the saved locale.
				switch(mSelectedIndex)
				{
				case 0:
					mNewLocale = "EN";
					break;
				case 1:
					mNewLocale = "ZH";
					break;
				case 2:
					mNewLocale = "FR";
					break;
				}
				
				// Choosing the language already saved only shows the toast, with no restart
				// prompt.
				if(!mNewLocale.equals(curLocale))
				{
					showRestartConfirmDlg();
				}
				
				return null;
			}
		});
	}

	private void showLocale(){
		String locale = AppSettings.sharedSettings().locale;
		
		// Maps the stored code to its display label. An unrecognised code is shown on the button
		// as raw text.
		if(locale.equals("FR")){
			locale = getResString(R.string.ind);
		}else if(locale.equals("EN")){
			locale = getResString(R.string.en);
		}else if(locale.equals("ZH")){
			locale = getResString(R.string.zh);
		}
		
		mBtnLang.setText(locale);
	}
	private void showRestartConfirmDlg()
	{
		final YesNoDialog diag = new YesNoDialog(this);
		diag.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		diag.show();
		TextView textView = diag.txtTitle;
		Button yes = diag.btnYes;
		Button no = diag.btnNo;
		textView.setText(getResources().getString(R.string.msg_change_locale));
		yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The setting is saved before the restart so that the relaunched app reads the new
				// locale.
				AppSettings.sharedSettings().locale = mNewLocale;
				AppSettings.sharedSettings().saveSettings();
				
				showLocale();
				changeLocale(mNewLocale);
				restartApp();
				diag.dismiss();
			}
		});
		
		no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				diag.dismiss();
			}
		});
		
		diag.show();
	}
	
	private void gotoLogInScreen() {
		Intent mIntent = new Intent(this, LoginActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mIntent);
		
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	
	public void gotoSignUpScreen() {
		Intent mIntent = new Intent(this, SignUpActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mIntent);
		
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnLogin)
			gotoLogInScreen();
		else if (v == mBtnSignUp)
			gotoSignUpScreen();
		else if (v == mTxtChooseLang || v == mBtnLang)
			onChooseLang();
	}
	
	/**
	 * Relaunches the app's own launcher activity, and CLEAR_TOP removes activities above it if it
	 * is already in the task.
	 */
	private void restartApp(){
		Intent i = getBaseContext().getPackageManager()
			     .getLaunchIntentForPackage( getBaseContext().getPackageName() );
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	private void changeLocale(String language_code)
	{
	    Resources res = getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    // The code is lowercased for Locale, so "ZH" becomes Locale("zh"). updateConfiguration
	    // applies it to this Resources object.
	    conf.locale = new Locale(language_code.toLowerCase());
	    res.updateConfiguration(conf, dm);
	}
}
