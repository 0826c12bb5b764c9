/*
 * Shows the photo-selection dialog layout as its own activity; it only sets that content view.
 */
package com.brivivex.meotalk.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.brivivex.meotalk.R;

//Dialog Activity
public class SelPhotoDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_photosel);
	}
}
