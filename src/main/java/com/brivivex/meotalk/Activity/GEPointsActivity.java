/*
 * A static screen built from its layout, whose only action is a back button that finishes the
 * activity.
 */
package com.brivivex.meotalk.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.brivivex.meotalk.R;

public class GEPointsActivity extends BaseActivity implements OnClickListener {
	
	private ImageButton mBtnBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gepoints);
		
		initialize();
	}

	private void initialize() {
		mBtnBack = (ImageButton) findViewById(R.id.GEPoints_Btn_Back);
		mBtnBack.setOnClickListener(this);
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
}
