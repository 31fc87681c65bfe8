package com.lorsaro;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

/**
 * MediaRecorderActivity that plays the collage's sound ("audioPath") while each part records, so
 * the clip is shot to it. Extras and results are MediaRecorderActivity's.
 */
public class MediaRecorderWithAudioActivity extends MediaRecorderActivity {

	private MediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// null when the file can't be played; the video then records without it
		mPlayer = MediaPlayer.create(this, Uri.parse(getIntent().getStringExtra("audioPath")));
	}

	@Override
	protected void startRecord() {
		super.startRecord();
		if (mPlayer != null) {
			// The sound resumes where the recorded parts end (0 after a delete or re-shoot).
			mPlayer.seekTo(mMediaObject.getDuration());
			mPlayer.start();
		}
	}

	@Override
	protected void stopRecord() {
		super.stopRecord();
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.release();
		}
	}
}
