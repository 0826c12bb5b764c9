/*
 * Plays a local video file in a VideoView with standard media controls, starting playback as soon
 * as the screen opens.
 */
package com.brivivex.meotalk.Activity;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brivivex.meotalk.R;

/**
 * Plays the video file of the "FilePath" extra.
 */
public class VideoPlayerActivity extends BaseActivity {

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoplayer);

        initialize();
    }

    private void initialize() {
        mVideoView = (VideoView) findViewById(R.id.VideoPlayer_VideoView);

        String filePath = getIntent().getStringExtra("FilePath");
        // Without the extra, no controller or path is set, nothing starts, and the view stays
        // empty.
        if (filePath != null) {
            mVideoView.setMediaController(new MediaController(this));
            mVideoView.setVideoPath(filePath);
            mVideoView.start();
        }
    }
}
