/*
 * Plays one video file whose path arrives in the "path" extra in a VideoView with a
 * MediaController, and offers a share action that sends the same file to another app. onCreate
 * sets the video URI and registers this activity as the prepared listener. onPrepared then turns
 * looping off, attaches seek and buffering listeners and starts playback once. Playback is stopped
 * in onStop.
 */
package com.lorsaro;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class PlayRecordedVideo extends ActionBarActivity implements MediaPlayer.OnPreparedListener{
	
	/**
	 * Used both as the VideoView URI through Uri.parse and as a File path for sharing, so it must
	 * be a plain file path.
	 */
	private String videoPath;
	private Bundle extra;
	private MediaController mediaController;
	private Boolean showAdFirstTime = true;
	private VideoView videoviewer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_recorded_video);
		
		extra = getIntent().getExtras();
		videoPath = extra.getString("path");
		videoviewer = (VideoView) findViewById(R.id.videoviewer);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Feeds For DubSmash");
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		// Any failure while setting up the controller or URI is only logged; the prepared listener
		// is still set afterward.
		try {
			
			mediaController = new MediaController(this);
			mediaController.setAnchorView(videoviewer);
			videoviewer.setMediaController(mediaController);
			videoviewer.setVideoURI(Uri.parse(videoPath));

			videoviewer.requestFocus();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Playback does not begin here; it waits for onPrepared.
		videoviewer.setOnPreparedListener(PlayRecordedVideo.this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		mp.setLooping(false);

		// A seek made while paused calls playMedia(false), which keeps the video paused; a seek
		// during playback leaves it playing.
		mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {

				if (!mp.isPlaying()) {
					playMedia(false);
				}
			}
		});

		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			// Nothing happens at the end; with looping off, playback stops there.
			@Override
			public void onCompletion(MediaPlayer mp) {

			}

		});

		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Logs buffering progress as a percentage.
				Log.d(getClass().getName(), "percent: " + percent);
			}
		});

		// Starts playback and shows the controller as soon as the media is ready.
		playMedia(true);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.playrecordedvideoview, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_item_share: {
			Intent ShareIntent = new Intent();
			ShareIntent.setAction(Intent.ACTION_SEND);
			// Shares the played file as a file:// URI, which other apps can open.
			ShareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(videoPath)));
			ShareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharingHashtag));
			ShareIntent.setType("video/*");
			startActivity(Intent.createChooser(ShareIntent,
					"Share the Video using"));
		}	
		break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * True starts playback and shows the controller, false pauses; any exception is logged and
	 * ignored.
	 */
	public void playMedia(boolean isplay) {
		try {
			if (isplay) {
				videoviewer.start();
				mediaController.show();
			} else {
				videoviewer.pause();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {

		if (videoviewer != null) {
			
			// Stops playback and releases the player when the activity is no longer visible.
			videoviewer.stopPlayback();
		}

		super.onStop();
	}

}
