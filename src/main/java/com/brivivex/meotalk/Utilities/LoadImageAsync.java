/*
 * Decodes an image file off the UI thread, scales it down and shows it in the given view;
 * onPostExecute, on the UI thread, falls back to the default drawable or hides the view when
 * nothing was decoded.
 */
package com.brivivex.meotalk.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.brivivex.meotalk.Global.GlobalFunctions;

public class LoadImageAsync extends AsyncTask<String, Void, Bitmap> {
	final ImageView 	imgPhoto;
	Drawable			mDefaultImg;
	Context				mContext;
	
	public LoadImageAsync( Context context, ImageView imgView, Drawable defaultImg ) {
		mContext			= context;
		imgPhoto			= imgView;
		mDefaultImg			= defaultImg;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
    protected Bitmap doInBackground( String... urls ) {
		Bitmap bitmap = null;
		
		// The first path must be non-null; an empty one skips decoding and yields null, which
		// takes the fallback branch.
		if ( !urls[0].equals( "" ) ) {
			bitmap = GlobalFunctions.getBitmapFromFilePath( urls[0] );
			if ( bitmap != null ) {
				bitmap = GlobalFunctions.getResizedBitmap( bitmap, 150 );
			}
		}
		
	    return bitmap;
    }

	@Override
    protected void onPostExecute( Bitmap result ) {
		if ( result != null ) {
			imgPhoto.setImageBitmap( result );
		} else {
			if ( mDefaultImg == null ) {
				 // INVISIBLE keeps the view's layout space.
				 imgPhoto.setVisibility( View.INVISIBLE );
			} else {
				imgPhoto.setImageDrawable( mDefaultImg );
			}
		}
		
	    super.onPostExecute( result );
    }
	
}
