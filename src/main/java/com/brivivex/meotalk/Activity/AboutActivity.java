/*
 * Shows the app's name from the string resources and the installed versionName from the package
 * manager, with a back button that finishes the activity.
 */
package com.brivivex.meotalk.Activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivivex.meotalk.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBtnBack;
    private TextView mTxtAppName;
    private TextView mTxtVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize runs, since its findViewById calls would return
        // null otherwise.
        setContentView(R.layout.activity_about);

        initialize();
    }

    private void initialize() {
        mBtnBack = (ImageButton) findViewById(R.id.About_Btn_Back);
        mTxtAppName = (TextView) findViewById(R.id.About_Txt_AppName);
        mTxtVersion = (TextView) findViewById(R.id.About_Txt_Version);

        mBtnBack.setOnClickListener(this);

        mTxtAppName.setText(getResources().getString(R.string.app_name));
        try {
            // If the package lookup fails, the version text keeps whatever the layout gives it,
            // and the exception is only printed.
            mTxtVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void goBack() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // One listener serves the whole screen, so the clicked view is matched by identity.
        if (v == mBtnBack) {
            goBack();
        }
    }
}
