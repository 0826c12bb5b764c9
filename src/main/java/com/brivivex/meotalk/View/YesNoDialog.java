/*
 * A title-less dialog showing a title, yes and no buttons, and an optional image and video. Each
 * setter stores its value in a public field and applies it only once the matching view exists.
 * onCreate, run when the dialog is first shown, looks the views up and replays the stored values,
 * so setters work before or after show().
 */
package com.brivivex.meotalk.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.R;

public class YesNoDialog extends Dialog implements android.view.View.OnClickListener {
	
	public String 		title;
	public String 		yesName;
	public String 		noName;
	public String 		imgPath;
	public boolean 		showImage;	
	
	public VideoView 	videoView;
	public String		videoPath;
	
	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath( String videoPath ) {
		this.videoPath = videoPath;
		
		// Before onCreate the view is null and only the path is kept; onCreate calls this again. A
		// non-null path starts playback at once.
		if ( videoPath != null && videoView != null ) {
			videoView.setVideoPath( videoPath );
			videoView.start();
		}
	}

	public Button 		btnYes;
	public Button 		btnNo;
	public TextView 	txtTitle;
	public ImageView 	imgView;
	public LinearLayout layoutImg;
	
	public LinearLayout layoutVideo;
	public boolean 		showVideo;
	
	public boolean isShowVideo() {
		return showVideo;
	}

	public void setShowVideo( boolean showVideo ) {
		this.showVideo = showVideo;
		 
		if (layoutVideo != null) {
			if (showVideo) {
				layoutVideo.setVisibility( View.VISIBLE );
			} else {
				// GONE removes the area from the layout, not just from sight.
				layoutVideo.setVisibility( View.GONE );
			}
		}
	}

	public boolean isShowImage() {
		return showImage;
	}

	public void setShowImage( boolean showImage ) {
		this.showImage = showImage;
		
		if ( layoutImg != null ) {
			if ( showImage ) {
				layoutImg.setVisibility( View.VISIBLE );
			} else {
				layoutImg.setVisibility( View.GONE );
			}
		}
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath( String imgPath ) {
		this.imgPath = imgPath;
		
		// Decodes the file on the calling thread; a null path leaves the current image as it is.
		if ( imgPath != null && imgView != null ) {
			Bitmap bitmap = GlobalFunctions.getBitmapFromFilePath( imgPath );
			
			imgView.setImageBitmap( bitmap );
		}
	}

	public String getYesName() {
		return yesName;
	}
	
	public void setYesName( String yesName ) {
		this.yesName = yesName;
	
		if ( btnYes != null ) {
			btnYes.setText( yesName );
		}
	}
	
	public String getNoName() {
		return noName;
	}
	
	public void setNoName( String noName ) {
		this.noName = noName;
		
		if ( btnNo != null ) {
			btnNo.setText( noName );
		}
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Overloads Dialog.setTitle(CharSequence) instead of overriding it, so String arguments land
	 * here and fill the layout's title view while the window keeps no title bar.
	 */
	public void setTitle( String title ) {
		this.title = title;
		
		if ( txtTitle != null ) {
			txtTitle.setText( title );
		}
	}
	
	public YesNoDialog( Context context ) {
		super(context);
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// Must come before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.dialog_yesno );
		
		txtTitle 	= (TextView) findViewById( R.id.diag_txt_title );
		btnYes 		= (Button) findViewById( R.id.diag_btn_yes );
		btnNo 		= (Button) findViewById( R.id.diag_btn_no );
		imgView 	= (ImageView) findViewById( R.id.diag_imgview );
		layoutImg	= (LinearLayout) findViewById( R.id.diag_img_layout );
		
		videoView	= (VideoView) findViewById( R.id.diag_videoView );
		layoutVideo	= (LinearLayout) findViewById( R.id.diag_video_layout );
		
		// Applies what was set before the dialog was shown; unset button names keep the layout's.
		setTitle( title );
		if ( yesName != null ) {
			setYesName( yesName );
		}
		if ( noName != null ) {
			setNoName( noName );
		}
		setShowImage( showImage );
		setImgPath( imgPath );
		setShowVideo( showVideo );
		setVideoPath( videoPath );
		
		btnYes.setOnClickListener( this );
		btnNo.setOnClickListener( this );
	}

	@Override
	public void onClick( View v ) {
		switch ( v.getId() ) {
		default:
			break;
		}
	}
}
