/*
 * Scans the Videos folder on external storage for .mp4 files in a background task and shows them
 * in a GridView through GridVideoAdapter. Each video becomes a Feed holding its file path and
 * last-modified date. Its thumbnail URI points at a .jpg with the same base name in the same
 * folder. The relativelayout01 section is hidden and swipe-to-refresh disabled, so the folder is
 * read once each time the activity is created, and the grid gets its adapter only when the scan
 * finishes.
 */
package com.lorsaro;

import adapter.FeedAdapter;
import adapter.GridVideoAdapter;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import model.Feed;

/**
 * Shows the .mp4 files in the Lorsaro/Videos folder as a grid, with no pull-to-refresh.
 */
public class MyVideosGridActivity extends ActionBarActivity {

	GridVideoAdapter adapter;// Adapter class object
	GridView grid;
	private LinearLayout linearlayout;
	SwipeRefreshLayout swipeContainer;
	/**
	 * Filled by the background task, then passed to the adapter in onPostExecute.
	 */
	private ArrayList<Feed> localVideoList = new ArrayList<Feed>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_grid);

		grid = (GridView) findViewById(R.id.gridview);
		linearlayout = (LinearLayout) findViewById(R.id.relativelayout01);
		// The relativelayout01 section of video_grid is not shown on this screen.
		linearlayout.setVisibility(View.GONE);

		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		// Disabled so a pull gesture never starts a reload; the folder is read only from onCreate.
		swipeContainer.setEnabled(false);
		
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.myVideos);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// The grid has no adapter until the task finishes.
		new LoadLorsaroVideosTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class LoadLorsaroVideosTask extends AsyncTask<Void, String, Boolean> {

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate dialog that stays up until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(MyVideosGridActivity.this, "",
					getString(R.string.please_wait), true);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			String folderName = "Videos";

			String videosFolderPath = Environment
					.getExternalStorageDirectory().toString()
					+ "/"
					+ "Lorsaro"
					+ "/" + folderName + "/";

			// A missing or unreadable folder makes listFiles return null, handled like an empty
			// folder, so the grid gets an empty list.
			File lorsaroVideos = new File(videosFolderPath);

			File[] allFiles = lorsaroVideos.listFiles();
			if (allFiles == null || allFiles.length == 0) {
				// missing or empty folder
			} else {
				
				// Walks the array from the end, so the grid shows files in reverse listFiles
				// order; the index i becomes the Feed id, so ids skip numbers where non-.mp4 files
				// sat, e.g. 4, 2, 1.
				for (int i = allFiles.length -1; i >= 0; i--) {
						
					String filename = allFiles[i].getName();

					// Case-insensitive, so "clip.MP4" also counts.
					if (filename.toLowerCase().endsWith(".mp4")) {
						
						String filePath = allFiles[i].getPath();
						
						Long fileDate = allFiles[i].lastModified();

						SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
						// Day-month-year, with two digits for day and month and four for the year.
						String date = formatter.format(new Date(fileDate));
						
						// The thumbnail is next to the video under the same name, e.g. "clip.mp4" ->
						// "clip.jpg", as a file:// URI for Picasso. The extension is cut whatever its case.
						String videoThumbnailPath = "file://" + videosFolderPath + filename.substring(0, filename.length() - 4) + ".jpg";
						
						// The user fields are empty strings; path, thumbnail URI and date fill the
						// rest, and every Feed starts in the STOP state.
						Feed insta = new Feed("" + i, "", "", "", "",
								filePath, videoThumbnailPath,
								String.valueOf(date), null, null, false, true, FeedAdapter.Action.STOP);

						localVideoList.add(insta);
					}
				}
			}

			// Always true; onPostExecute does not read it.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();

			// Passes this class's name as a string along with the list.
			adapter = new GridVideoAdapter(MyVideosGridActivity.this, localVideoList,
					"MyVideosGridActivity");
			grid.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
}
