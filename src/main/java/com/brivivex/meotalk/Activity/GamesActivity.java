/*
 * Lists two games. Tapping a game's row launches it if its package is installed, or otherwise
 * opens DownloadActivity with that game's APK details. The back button finishes the screen. Each
 * game has a package name, a launch activity and an APK URL, which the helper methods below
 * combine.
 */
package com.brivivex.meotalk.Activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brivivex.meotalk.R;

public class GamesActivity extends BaseActivity implements OnClickListener{
	
	public static final String PKG_NAME_DARE2RUN = "com.metgame.dare2run";
	public static final String DEF_ACTIVITY_NAME_DARE2RUN = "com.unity3d.player.UnityPlayerNativeActivity";
	public static final String URL_APK_DARE2RUN = "https://service.example/app/apk/Dare2Run.apk";
	public static final String PKG_NAME_SLOTA7 = "com.metgames.slota7";
	public static final String URL_APK_SLOTA7 = "https://service.example/app/apk/Slota7.apk";
	public static final String DEF_ACTIVITY_NAME_SLOTA7 = "com.unity3d.player.UnityPlayerNativeActivity";
	
	private ImageButton mBtnBack;
	private LinearLayout mLayoutDare2Run;
	private LinearLayout mLayoutSlota7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_games);
		
		initialize();
	}

	private void initialize() {
		mBtnBack = (ImageButton) findViewById(R.id.Games_Btn_Back);
		mLayoutDare2Run = (LinearLayout) findViewById(R.id.Games_Layout_Dare2Run);
		mLayoutSlota7 = (LinearLayout) findViewById(R.id.Games_Layout_Slota7);
		
		mBtnBack.setOnClickListener(this);
		
		mLayoutDare2Run.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDare2RunDownloadDialog(URL_APK_DARE2RUN);
				
			}
		});
		mLayoutSlota7.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSlota7RunDownloadDialog(URL_APK_SLOTA7);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void goBack() {
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnBack) {
			goBack();
		}
	}
	
	/**
	 * Installed games start directly. Otherwise the user is sent to the download screen with the
	 * game's title, APK URL, file name and description.
	 */
	private void showDare2RunDownloadDialog(String Url) {
		
		if (appInstalledOrNot(PKG_NAME_DARE2RUN)) {
			startOtherApp(PKG_NAME_DARE2RUN, DEF_ACTIVITY_NAME_DARE2RUN);
		} else {
			gotoDownloadActivity("Dare2Run", URL_APK_DARE2RUN, "Dare2Run.apk", "Download Dare2Run game apk");
		}
	}
	
	private void showSlota7RunDownloadDialog(String Url) {
		
		if (appInstalledOrNot(PKG_NAME_SLOTA7)) {
			startOtherApp(PKG_NAME_SLOTA7, DEF_ACTIVITY_NAME_SLOTA7);
		} else {
			gotoDownloadActivity("Slota7", URL_APK_SLOTA7, "Slota7.apk", "Download Slota7 game apk");
		}
	}
	
	/**
	 * Names the component explicitly with MAIN and LAUNCHER categories, so startActivity throws
	 * ActivityNotFoundException if the installed package has no activity by that name.
	 */
	private void startOtherApp(String packageName, String defaultActivityName) {
		Intent i = new Intent();
		i.setComponent(new ComponentName(packageName, defaultActivityName));
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(i);
	}
	
	/**
	 * Installation is tested by asking PackageManager for the package info and treating
	 * NameNotFoundException as not installed. The returned info itself is discarded.
	 */
	private boolean appInstalledOrNot(String packageName) {
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		
		return app_installed;
	}
	
	public void gotoDownloadActivity(String Title, String Url, String FileName, String Desc) {
		Intent intent = new Intent(GamesActivity.this, DownloadActivity.class);
		// If a DownloadActivity is already in this task, CLEAR_TOP brings it forward and finishes
		// the activities above it instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("Title", Title);
		intent.putExtra("Url", Url);
		intent.putExtra("FileName", FileName);
		intent.putExtra("Desc", Desc);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

}
