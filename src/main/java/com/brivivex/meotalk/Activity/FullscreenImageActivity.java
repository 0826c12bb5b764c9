/*
 * Shows one image full screen in a zoomable TouchImageView, taking its path from the launching
 * Intent.
 */
package com.brivivex.meotalk.Activity;

import android.content.Intent;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.brivivex.meotalk.Net.NetManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.View.TouchImageView;

import java.io.File;

public class FullscreenImageActivity extends BaseActivity {

	private AQuery mAQ;
	private String imgPath;
	private NetManager mGetObj;
	
	public FullscreenImageActivity() {
	}
	
	public FullscreenImageActivity(String imgPath) {
		this.imgPath = imgPath;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// The Intent extras must be present. This value replaces any path given to the
		// constructor.
		imgPath = (String) intent.getExtras().getSerializable("FilePath");
		
		mAQ = new AQuery(this);
		
		TouchImageView img = new TouchImageView(this);
		if (imgPath != null && !imgPath.equals("")) {
			if (imgPath.contains("http://")) {
				// Remote images go through AQuery with memory and file caching on, falling back to
				// icon_blank.
				mAQ.id(img).image(imgPath, true, true, 0, R.drawable.icon_blank);
			} else {
				File file = new File(imgPath);
				// A missing local file leaves the view empty instead of failing.
				if (file.exists()) mAQ.id(img).image(file, 0);
			}
			
		}
		img.setMaxZoom(4f);
		setContentView(img);
	}

}
