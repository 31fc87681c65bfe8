/*
 * Shows a keyword search for sounds and a list of the results, and opens the Recording screen for
 * a tapped row. Submitting a search runs LoadSearchSoundPlayer, which posts the keyword to the
 * server, parses the JSON reply into Sound objects and rebinds the list. When the list is scrolled
 * to its end, the same task fetches the next page, using minId (the id of the last sound received)
 * as a cursor. A tapped row whose audio file is not yet on external storage is first fetched by
 * downloadAudioAsyncTask. The adapter reports play and stop presses through itemPressed, which
 * keeps at most one row in the PLAY state.
 */
package com.lorsaro;

import AsyncTask.SoundHistoryLogAsyncTask;

import adapter.ListSoundAdapter;
import adapter.ListSoundAdapter.Action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import model.Sound;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import utils.HttpConnection;
import utils.Utils;

public class SearchSoundActivity extends ActionBarActivity implements
		ListSoundAdapter.SoundRowAdapterCallback {
	private ListView lvSearchSounds;
	private ListSoundAdapter adapter;
	/**
	 * Set in onPreExecute and cleared at the end of onPostExecute, so the scroll listener starts
	 * no second page request while one is running.
	 */
	private boolean loadingMore = false;
	private ArrayList<Sound> arr_sound = new ArrayList<Sound>();
	EditText editSearch;
	String searchKeyword = "";
	/**
	 * Index in arr_sound of the row currently in the PLAY state, or -1 when no row plays.
	 */
	private int posRow = -1;
	/**
	 * Paging cursor: the id of the last sound of the previous reply. "-1" means a fresh search or
	 * no further pages, and in that case no sound_id is sent.
	 */
	private String minId = "-1";
	private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			view.requestLayout();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: with first visible 30, 10 visible and 40 items in total, 30 + 10 == 40, so
			// the last row is on screen.
			int lastInScreen = firstVisibleItem + visibleItemCount;

			// The last row must be visible, no load may be running, a cursor must exist and a
			// keyword must have been searched; otherwise nothing loads.
			if (lastInScreen == totalItemCount && !loadingMore
					&& !minId.equals("-1") && !searchKeyword.isEmpty()) {

				LoadSearchSoundPlayer SearchTask = new LoadSearchSoundPlayer(searchKeyword, false);
				SearchTask.execute();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.search_sound);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		lvSearchSounds=(ListView) findViewById(R.id.list);
		lvSearchSounds.setOnScrollListener(listScrollListener);
		editSearch=(EditText)findViewById(R.id.address_search);
		editSearch
		.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView,
					int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Resets the cursor so that the new search starts from the first page.
					minId ="-1";
					searchKeyword = textView.getText().toString();
					if (TextUtils.isEmpty(searchKeyword)) {
						editSearch.setError(getString(R.string.field_empty));
						return false;

					} else {
						LoadSearchSoundPlayer SearchTask = new LoadSearchSoundPlayer(searchKeyword, true);
						SearchTask.execute();

					}
				}
				return false;
			}
		});
		final ImageButton btn_address_emtpy = (ImageButton) this.findViewById(R.id.btn_address_emtpy);
		btn_address_emtpy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				editSearch.setText("");
			}
		});
		lvSearchSounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The local copy is named after the last part of the sound's remote path, inside
				// Lorsaro/sounds on external storage.
				String audioFile = Environment.getExternalStorageDirectory()
						.toString()
						+ "/"
						+ "Lorsaro"
						+ "/sounds/"
						+ Utils.getFileNameFromUrl(arr_sound.get(position).getPath());
				File myFile = new File(audioFile);

				// If the file is missing, the download task opens Recording itself once the file
				// is saved.
				if (!myFile.exists()) {
					downloadAudioAsyncTask audio_download_asyc = new downloadAudioAsyncTask(
							arr_sound.get(position).getPath(), position);
					audio_download_asyc.execute();

				} else {
					Gson gson = new Gson();
					// The Sound is passed to Recording as a Gson JSON string together with the
					// folder that holds its file.
					String soundObject = gson.toJson(arr_sound.get(position));
					Intent intent = new Intent();
					intent.putExtra("soundObject", soundObject);
					intent.putExtra("folderpath", Environment
							.getExternalStorageDirectory().toString()
							+ "/" + "Lorsaro" + "/sounds/");
					intent.setClass(getApplication(), Recording.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Runs one search request; isNewSearch decides whether the reply replaces the list or is
	 * appended to it.
	 */
	private class LoadSearchSoundPlayer extends
			AsyncTask<Void, String, String> {
		ProgressDialog progressDialog;
		private String searchKeyword;
		private boolean isNewSearch;

		public LoadSearchSoundPlayer(String _searchKeyword, boolean _isNewSearch) {
			searchKeyword = _searchKeyword;
			isNewSearch = _isNewSearch;

		}

		@Override
		protected void onPreExecute() {
			// Hides the soft keyboard before the blocking progress dialog is shown.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			progressDialog = ProgressDialog
					.show(SearchSoundActivity.this, "",
							getString(R.string.please_wait), true);
			loadingMore = true;
		}

		@Override
		protected String doInBackground(Void... voids) {
			String res = "";
			if (!Utils.isOnline()) {
				// When offline, builds a reply with response false, which onPostExecute handles
				// like a server reply.
				res = "{\"response\":\"false\"}";
				return res;
			} else {
				try {
					HttpConnection httpCnx = new HttpConnection(
							SearchSoundActivity.this);
					ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					// sound_id is sent only when paging, so the first request of a search carries
					// the keyword alone.
					if (!minId.equals("-1")) {
						postParameters.add(new BasicNameValuePair("sound_id",
								minId));
					}
					postParameters.add(new BasicNameValuePair("keyword",
							searchKeyword));
					String url = "https://api.example/api/v1/sound/searchSounds";

					res = httpCnx.doPost(url, postParameters);
				} catch (Exception ex) {
					ex.printStackTrace();
					res = "{\"response\":\"false\"}";
				}
				return res;

			}

		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			try {

				JSONTokener jsonTokener = new JSONTokener(result);
				JSONObject jsonObject = new JSONObject(jsonTokener);

				boolean isOk = Utils.handleObjectData(
						SearchSoundActivity.this, jsonObject);
				if (isOk) {

					if (isNewSearch) {
						// A new search starts a fresh list; the old adapter is replaced below as
						// well.
						arr_sound = new ArrayList<Sound>();
						// no row of the new list plays
						posRow = -1;
					}

					JSONObject data = jsonObject.getJSONObject("data");
					JSONArray jArray = data.getJSONArray("sounds");
					Sound sound;
					JSONObject json_data;
					// An empty page sets the cursor back to "-1", which stops the scroll listener
					// from asking for more.
					if (jArray.length() == 0) {
						minId = "-1";
					}
					for (int i = 0; i < jArray.length(); i++) {
						json_data = jArray.getJSONObject(i);
						sound = new Sound(json_data.getString("id"),
								json_data.getString("path"),
								json_data.getString("title"),
								json_data.getString("uploadedby"), false,
								Action.STOP);
						arr_sound.add(sound);
						if (i == jArray.length() - 1) {
							// The id of the last array element becomes the cursor; for ids 9, 7, 4
							// in that order, minId becomes "4".
							minId = json_data.getString("id");
						}
					}
					// A new adapter is built over the whole list on every reply, whether it is a
					// fresh search or an appended page.
					adapter = new ListSoundAdapter(
							SearchSoundActivity.this, arr_sound);
					adapter.setCallback(SearchSoundActivity.this);
					// The first visible position and its pixel offset are read before setAdapter,
					// which resets the scroll position; setSelectionFromTop then restores them, so
					// an appended page does not jump the list back to the top.
					int index = lvSearchSounds.getFirstVisiblePosition();
					View v = lvSearchSounds.getChildAt(0);
					int top = (v == null) ? 0 : (v.getTop());
					lvSearchSounds.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					lvSearchSounds.setSelectionFromTop(index, top);

				}

			} catch (Exception ex) {
				// Any parse failure, such as a missing key in a sound entry, only shows a toast
				// and leaves the list as it was.
				Toast.makeText(SearchSoundActivity.this,
						getString(R.string.error_occurred), Toast.LENGTH_SHORT)
						.show();
				ex.printStackTrace();
			}

			// Cleared on success and on failure alike, so a later scroll can try again.
			loadingMore = false;

		}

	}

	/**
	 * Downloads one sound file into the sounds folder, then opens Recording for the row at
	 * lvPosition.
	 */
	private class downloadAudioAsyncTask extends AsyncTask<Void, String, Boolean> {
		String soundsFolder = Environment.getExternalStorageDirectory()
				+ "/Lorsaro/sounds/";
		File audioFile;
		String urlPath;
		ProgressDialog progressDialog;
		int lvPosition = -1;

		public downloadAudioAsyncTask(String _url, int _lvPosition) {
			urlPath = _url;
			lvPosition = _lvPosition;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog
					.show(SearchSoundActivity.this, "",
							getString(R.string.Downloading_sound_wait), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean Success = true;
			String audioName = Utils.getFileNameFromUrl(urlPath);
			// The target file is built from the String field soundsFolder before the local File
			// below hides that name.
			audioFile = new File(soundsFolder + audioName);

			File soundsFolder = new File(
					Environment.getExternalStorageDirectory() + "/Lorsaro",
					"sounds");
			if (soundsFolder.exists() == false) {
				soundsFolder.mkdirs();
			}

			try {
				String folderPath = soundsFolder.getCanonicalPath() + File.separator;
				// Refuses any file name whose canonical path lies outside the sounds folder, for
				// example one with "..", and returns false so that a toast is shown.
				if (!audioFile.getCanonicalPath().startsWith(folderPath)) {
					return false;
				}
				if (!audioFile.exists()) {
					audioFile.createNewFile();
				}
				URL url = new URL(urlPath);

				DataInputStream stream = new DataInputStream(url.openStream());
				DataOutputStream fos = new DataOutputStream(
						new FileOutputStream(audioFile));
				try {
					byte[] buffer = new byte[8192];
					int len;
					// Copies in 8192-byte chunks until read returns -1 at end of stream.
					while ((len = stream.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					fos.flush();
				} finally {
					// Both streams are closed even when the copy throws.
					stream.close();
					fos.close();
				}
			} catch (FileNotFoundException e) {
				// The file did not exist before this task (see onItemClick), so an empty or
				// partial one is not left for the next click to open.
				audioFile.delete();
				return false;
			} catch (IOException e) {
				// Any other I/O failure during the connection or the copy also removes the file
				// before failing.
				audioFile.delete();
				return false;
			}

			return Success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// On success, passes the same extras as onItemClick, so Recording gets the same data
			// on both paths.
			if (result) {

				Gson gson = new Gson();
				String soundObject = gson.toJson(arr_sound.get(lvPosition));
				Intent intent = new Intent();
				intent.putExtra("soundObject", soundObject);
				intent.putExtra("folderpath", Environment
						.getExternalStorageDirectory().toString()
						+ "/" + "Lorsaro" + "/sounds/");
				intent.setClass(getApplication(), Recording.class);
				startActivity(intent);
			} else {
				Utils.showToast(SearchSoundActivity.this,
						getString(R.string.error_occurred));
			}
		}

	}

	@Override
	public void itemPressed(Action action, int position) {

		// Playing a row first stops the row that was playing before, so at most one row is in PLAY
		// at a time.
		if (action == Action.PLAY) {
			if (posRow != -1) {
				arr_sound.get(posRow).setStatus(Action.STOP);
			}
			posRow = position;
			arr_sound.get(position).setStatus(Action.PLAY);
			// A history task is created only for sounds that are not local, with the sound's id.
			if (!arr_sound.get(position).getIslocal()) {
				SoundHistoryLogAsyncTask soundHistoryLogAsyncTask = new SoundHistoryLogAsyncTask(
						SearchSoundActivity.this, arr_sound.get(position)
								.getSoundId());
			}
		} else if (action == Action.STOP) {
			posRow = -1;
			arr_sound.get(position).setStatus(Action.STOP);
		}
		// adapter is set, because this callback is registered only after an adapter has been
		// created.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int id = item.getItemId();
		// The action bar's up button closes this screen.
		if (id == android.R.id.home) {

			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);

		}
		return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
}
