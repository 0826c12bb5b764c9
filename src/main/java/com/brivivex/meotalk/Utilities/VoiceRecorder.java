package com.brivivex.meotalk.Utilities;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to a file while the record button is held. getAmplitude is polled all
 * the time, so it and stop are safe in any state.
 */
public class VoiceRecorder {

	private static final String TAG = "VoiceRecorder";

	private final int mOutputFormat;
	private String mOutputPath;
	private MediaRecorder mRecorder = null;

	/** outputFormat is a MediaRecorder.OutputFormat value; nothing is recorded until start(). */
	public VoiceRecorder(String outputPath, int outputFormat) {
		mOutputPath = outputPath;
		mOutputFormat = outputFormat;
	}

	/** Takes effect at the next start(). */
	public void setOutputFile(String path) {
		mOutputPath = path;
	}

	public void start() {
		stop();
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(mOutputFormat);
			recorder.setAudioEncoder(mOutputFormat == MediaRecorder.OutputFormat.THREE_GPP
					? MediaRecorder.AudioEncoder.AMR_NB : MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(mOutputPath);
			recorder.prepare();
			recorder.start();
			mRecorder = recorder;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "start failed: " + e);
			recorder.release();
		}
	}

	public void stop() {
		if (mRecorder == null) return;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// thrown when the recording was too short to hold any data
			Log.w(TAG, "stop: " + e);
		}
		mRecorder.release();
		mRecorder = null;
	}

	/** 0..32767, the peak since the last call; 0 when not recording. */
	public int getAmplitude() {
		if (mRecorder == null) return 0;
		try {
			return mRecorder.getMaxAmplitude();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The file of the last recording. */
	public File getRecordedVoice() {
		return new File(mOutputPath);
	}
}
