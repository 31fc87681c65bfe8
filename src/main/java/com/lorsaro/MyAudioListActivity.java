/*
 * Scans the mysounds folder on external storage in a background task, turns each .wav file into a
 * Sound row dated by its last-modified time, and shows the rows in a ListView through
 * ListSoundAdapter. The adapter reports play and stop presses back through itemPressed, which uses
 * posRow to stop the previously playing row before marking a new one. Tapping a row whose Sound is
 * local serializes it to JSON with Gson and opens Recording with that object and the folder path.
 * The adapter is created only in onPostExecute, once scanning has filled the list.
 */
package com.lorsaro;

import adapter.ListSoundAdapter;
import adapter.ListSoundAdapter.Action;
import adapter.ListSoundAdapter.SoundRowAdapterCallback;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import model.Sound;

/**
 * Lists the .wav recordings found in the Lorsaro/sounds/mysounds folder and lets one row at a time
 * be marked as playing.
 */
public class MyAudioListActivity extends ActionBarActivity implements SoundRowAdapterCallback {

	/**
	 * Created in onPostExecute, so it is null until the load task finishes; itemPressed calls
	 * notifyDataSetChanged on it.
	 */
	ListSoundAdapter adapter;

	/**
	 * Static, so it holds the list view of the most recently created instance of this activity.
	 */
	public static ListView lvSounds;
	/**
	 * Filled on the background thread by LoadRecordedSoundsTask and then handed to the adapter;
	 * row positions index straight into it.
	 */
	ArrayList<Sound> arr_sound = new ArrayList<>();
	/**
	 * Index of the row currently in PLAY state, or -1 when none; itemPressed reads it to stop the
	 * previous row before starting another.
	 */
	private int posRow = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_list);
		lvSounds = (ListView)findViewById(R.id.list);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.mySounds);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// The create-audio view in the layout is hidden, so this screen only lists recordings.
		findViewById(R.id.create_audio).setVisibility(View.GONE);
		lvSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// Rows whose Sound is not local are ignored on tap.
				if (arr_sound.get(position).getIslocal()) {

					Gson gS = new Gson();
					// The whole Sound goes over as a JSON string extra so Recording can rebuild
					// it; the folder path extra ends in a slash.
					String soundObject = gS.toJson(arr_sound.get(position));

					// start recording
					Intent i = new Intent();
					i.putExtra("soundObject", soundObject);
					i.putExtra("folderpath", Environment
							.getExternalStorageDirectory().toString()
							+ "/"
							+ "Lorsaro"
							+ "/"
							+ "sounds/mysounds/");

					i.setClass(getApplication(), Recording.class);
					startActivity(i);

				}
			}
		});

		// Loading runs off the main thread; arr_sound stays empty and the list has no adapter
		// until onPostExecute runs.
		new LoadRecordedSoundsTask().execute();
	}

	private class LoadRecordedSoundsTask extends AsyncTask<Void, String, Boolean> {

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate dialog that stays up until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(MyAudioListActivity.this,
					"", getString(R.string.please_wait), true);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			String folderName = "mysounds";

			// If the folder is missing or unreadable, listFiles returns null, which the check
			// below treats like an empty folder, leaving the list empty.
			File f = new File(Environment.getExternalStorageDirectory().toString()+"/"+"Lorsaro"+"/"+"sounds/"+folderName+"/");

			File[] allFiles = f.listFiles();
			if (allFiles == null || allFiles.length == 0) {	
			} else {
				for (int i = 0; i < allFiles.length; i++) {

					String filename = allFiles[i].getName();

					// The extension match ignores case, so "take.WAV" is included; any other file
					// is skipped, and order follows listFiles.
					if (filename.toLowerCase().endsWith(".wav")) {
						
						Long fileDate = allFiles[i].lastModified();

						SimpleDateFormat formatter = new SimpleDateFormat(
								"dd-MM-yyyy");
						// Formats as day-month-year, with two digits for day and month and four
						// for the year.
						String date = formatter.format(new Date(fileDate));

						// Every scanned file gets id "0", owner "me", local true and starts in
						// STOP, so no row plays until one is pressed.
						Sound sound = new Sound("0", filename, date, "me", true, ListSoundAdapter.Action.STOP);
						arr_sound.add(sound);
					}
				}
			}

			// Always true; onPostExecute does not read the result.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();

			// The callback is set so row presses reach itemPressed.
			adapter = new ListSoundAdapter(MyAudioListActivity.this, arr_sound);
			lvSounds.setAdapter(adapter);
			adapter.setCallback(MyAudioListActivity.this);
			adapter.notifyDataSetChanged();

		}

	}

	@Override
	public void itemPressed(Action action, int position) {

		// Starting a row first stops the one held in posRow: pressing play on row 2, then row 5,
		// sets row 2 to STOP, row 5 to PLAY and posRow to 5.
		if (action == Action.PLAY) {
			if (posRow != -1) arr_sound.get(posRow).setStatus(Action.STOP);
			posRow = position;
			arr_sound.get(position).setStatus(Action.PLAY);
		} else if (action == Action.STOP) {
			// Stop clears posRow whichever row was pressed, then stops that row.
			posRow = -1;
			arr_sound.get(position).setStatus(Action.STOP);
		}

		// Redraws all rows so their status follows the new states.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation just closes this activity.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
