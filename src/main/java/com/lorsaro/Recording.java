package com.lorsaro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.google.gson.Gson;

import model.Sound;

import utils.Utils;

/**
 * Records a video over a chosen sound: the collage list (ListOfCollageActivity, in the layout)
 * picks the frame, and the sound's file goes on to CollageActivity as "audioPath".
 */
public class Recording extends ActionBarActivity {

	private String audioPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Sound sound = new Gson().fromJson(getIntent().getStringExtra("soundObject"), Sound.class);
		// Local sounds are stored under their path, downloaded ones under the URL's file name.
		audioPath = getIntent().getStringExtra("folderpath")
				+ (sound.getIslocal() ? sound.getPath() : Utils.getFileNameFromUrl(sound.getPath()));
		setContentView(R.layout.activity_recording);
		getSupportActionBar().setTitle(sound.getTitle());
	}

	/** The collage list starts CollageActivity from the fragment; the sound is added to that intent. */
	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
		intent.putExtra("audioPath", audioPath);
		super.startActivityFromFragment(fragment, intent, requestCode, options);
	}
}
