/*
 * Plays one audio file inside a compound view with play/pause and stop buttons and a seek bar, and
 * starts playback as soon as the view is built. The click handler, the completion callback, the
 * seek-bar handlers and a Runnable that reposts itself every 100 ms to move the bar all share the
 * MediaPlayer field. Setting that field to null ends the polling and makes the next Play tap build
 * a new player. The isPlaying field tracks what the play/pause button shows, while isPlaying()
 * asks the player itself. Stop drops the player and tells the observer; close() also releases it.
 */
package com.brivivex.meotalk.View;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.brivivex.meotalk.Global.GlobalFunctions;
import com.brivivex.meotalk.Listener.IVoicePlayerListener;
import com.brivivex.meotalk.R;

import java.io.IOException;

/**
 * setBackground, used throughout, needs API 16.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VoiceAudioPlayer extends LinearLayout implements OnClickListener, OnSeekBarChangeListener, OnCompletionListener {

	private Button 			mBtnPlayPause;
	private Button 			mBtnStop;
	private SeekBar 		mSeekBar;
	private LinearLayout 	mPlayerLayout;
	
	private Context 		mContext;
	private String 			mFilePath;
	private boolean 		isPlaying;
	private MediaPlayer 	mAudioPlayer;
	/**
	 * Bound to the thread that builds the view, so the polling task runs there and can touch the
	 * seek bar.
	 */
	private Handler 		mHandler	= new Handler();
	
	private IVoicePlayerListener	mListener;
	
	@SuppressWarnings("deprecation")
	public VoiceAudioPlayer( Context context, String audioFilePath, boolean isSender ) {
		super( context );
		
		mContext	= context;
		mFilePath	= audioFilePath;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view 				= inflater.inflate( R.layout.view_vaudioplayer, null );
		
		setBackground( ( getResources().getDrawable( R.color.clear ) ) );
		if ( view != null ) {
			mPlayerLayout		= (LinearLayout) view.findViewById( R.id.View_APlayer_Layout );

			if ( isSender ) {
				mPlayerLayout.setBackground( getResources().getDrawable( R.color.clear ) );
			} else {
				mPlayerLayout.setBackground( getResources().getDrawable( R.color.clear ) );
			}

			mBtnPlayPause	= (Button) view.findViewById( R.id.View_APlayer_BtnPlayPause );
			mBtnStop		= (Button) view.findViewById( R.id.View_APlayer_BtnStop );
			mSeekBar		= (SeekBar) view.findViewById( R.id.View_APlayer_SeekBar );
		}
		
		// True from the start, because the constructor begins playback right away.
		isPlaying = true;
		mBtnPlayPause.setBackground( mContext.getResources().getDrawable( R.drawable.btn_audio_pause ) );
		initPlayer();
		view.setBackgroundColor( getResources().getColor( R.color.clear ) );
		view.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		addView( view );
	}
	
	public void setObserver( IVoicePlayerListener listener ) {
		mListener = listener;
	}
	
	public boolean isPlaying() {
		return mAudioPlayer != null && mAudioPlayer.isPlaying();
	}
	
	public void start() {
		if ( mAudioPlayer != null ) {
			mAudioPlayer.start();
			// Restarts polling; the play/pause icon and the isPlaying field are left unchanged.
			updateSeekBar();
		}
	}
	
	public void pause() {
		if ( mAudioPlayer != null ) {
			mAudioPlayer.pause();
		}
	}
	
	public void stop() {
		if ( mAudioPlayer != null ) {
			mAudioPlayer.stop();
		}
	}
	
	public void close() {
		if ( mAudioPlayer != null ) {
			try {
				mAudioPlayer.stop();
				mAudioPlayer.reset();
				mAudioPlayer.release();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			// Ends the seek bar updates, which must not reach the released player.
			mAudioPlayer	= null;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void initPlayer() {
		if ( isPlaying() ) {
			mBtnPlayPause.setBackground( mContext.getResources().getDrawable( R.drawable.btn_audio_pause ) );
			mSeekBar.setProgress( mAudioPlayer.getCurrentPosition() );
		} 
		startPlayer();
		
		mBtnPlayPause.setOnClickListener( this );
		mBtnStop.setOnClickListener( this );
		
		mSeekBar.setOnSeekBarChangeListener( this );
		mSeekBar.setProgress( 0 );
		// The bar runs from 0 to 100; the polling task and onStopTrackingTouch convert between
		// that scale and milliseconds through GlobalFunctions.
		mSeekBar.setMax( 100 );
	}
	
	@SuppressWarnings("deprecation")
	private void startPlayer() {
		if ( mAudioPlayer != null ) {
			mAudioPlayer.stop();
			mAudioPlayer = null;
		}
		
		mAudioPlayer =	new MediaPlayer();
		try {
			mAudioPlayer.reset();
		    mAudioPlayer.setDataSource( mFilePath );
		    // prepare() is the blocking form, so the file is opened and read on the calling thread
		    // before start().
		    mAudioPlayer.prepare();
		    mAudioPlayer.start();
		} catch ( IOException e ) {
		    e.printStackTrace();
		}
		
		updateSeekBar();
		// This listener lets onCompletion reset the button when the file ends.
		mAudioPlayer.setOnCompletionListener( this );
	}
	
	public void updateSeekBar() {
		// Each call posts one run of the task 100 ms later; the task then reposts itself while a
		// player exists.
		mHandler.postDelayed( mUpdateTimeTask, 100 );
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick( View v ) {
		if ( v == mBtnPlayPause ) {
			if ( !isPlaying ) {
				mBtnPlayPause.setBackground( mContext.getResources().getDrawable( R.drawable.btn_audio_pause ) );
				// A paused player resumes where it was and a finished one plays again; after stop
				// a new one is built.
				if ( mAudioPlayer != null ) {
					mAudioPlayer.start();
				} else {
					startPlayer();
				}
				isPlaying = true;
			} else {
				mBtnPlayPause.setBackground( mContext.getResources().getDrawable( R.drawable.btn_audio_play ) );
				mAudioPlayer.pause();
				isPlaying = false;
			}
		} else if ( v == mBtnStop ) {
			mBtnPlayPause.setBackground( mContext.getResources().getDrawable( R.drawable.btn_audio_play ) );
			if ( mAudioPlayer != null ) {
				mAudioPlayer.stop();
			}
			// A stopped MediaPlayer must be prepared again before it can play, so it is dropped;
			// the null also ends the polling chain at its next run.
			mAudioPlayer	= null;
			mSeekBar.setProgress( 0 );
			isPlaying	= false;
			if ( mListener != null ) {
				mListener.onStop();
			}
		}
	}
	
	private Runnable mUpdateTimeTask	= new Runnable() {
		// Keeps polling while paused too, because only a null player or removeCallbacks ends the
		// chain.
		public void run() {
			if ( mAudioPlayer != null ) {
				long totalDuration 		= mAudioPlayer.getDuration();
				long currentDuration 	= mAudioPlayer.getCurrentPosition();
				
				 // getting progress percentage
				int progress = GlobalFunctions.getProgressPercentage( currentDuration, totalDuration );
				
				// Updating progress bar
				mSeekBar.setProgress( progress );
				
				// Running this thread after 100 milliseconds
				mHandler.postDelayed( this, 100 );
			}
		}
	};
	
	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) { }

	@Override
	public void onStartTrackingTouch( SeekBar seekBar ) {
		// Stops polling so the bar does not jump back under the finger during a drag.
		mHandler.removeCallbacks( mUpdateTimeTask );
	}

	@Override
	public void onStopTrackingTouch( SeekBar seekBar ) {
		// Removing the task before updateSeekBar() leaves a single polling chain after the seek.
		mHandler.removeCallbacks( mUpdateTimeTask );
		// After stop there is no player to seek.
		if ( mAudioPlayer == null ) {
			return;
		}
		
		int totalDuration 	= mAudioPlayer.getDuration();
		// Maps the bar's 0 to 100 position back to milliseconds within the file's duration.
		int currentPosition = GlobalFunctions.progressToTimer( seekBar.getProgress(), totalDuration );
		
		// forward or backward to certain seconds
		mAudioPlayer.seekTo( currentPosition );
		
		// update timer progress again
		updateSeekBar();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCompletion( MediaPlayer mp ) {
		// The player is kept, so polling continues and the next Play tap calls start() on it,
		// which plays from the beginning.
		mBtnPlayPause.setBackground( mContext.getResources().getDrawable( R.drawable.btn_audio_play ) );
		isPlaying = false;
	}
	
}
