/*
 * Lists users of one kind, chosen by the type extra: followers, following, or the likers of a
 * video. Tapping a user opens that user's profile. onCreate sets the action bar title from type
 * and starts getDataAsyncTask. The scroll listener then fetches later pages keyed by minId, the
 * tid of the last user received. The signed-in user's own following list is read from locally
 * stored friends data instead of the server. load_more gates paging, and every page is appended to
 * usersArrayList, which the adapter shows.
 */
package com.lorsaro;

import adapter.ListUsersAdapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import java.util.ArrayList;

import model.User;
import model.VudvidUser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class ListUsersActivity extends ActionBarActivity {
	private ProgressBar largeProgressBar;
	private ListView lvUsers;

	/**
	 * Shared backing list. Pages are appended in order, so tapped positions index it directly.
	 */
	private ArrayList<VudvidUser> usersArrayList;
	ListUsersAdapter usersAdapter;
	private String type;
	private User me;
	private boolean loadingMore = false;
	private String username = null;
	private String video_id = null;
	/**
	 * Paging cursor. "-1" before the first page or after an empty page; otherwise the tid of the
	 * last user received, sent as table_id.
	 */
	private String minId = "-1";
	/**
	 * False while a fetch runs and true once its result is handled. onPreExecute runs inside
	 * execute on the main thread, so the scroll listener starts at most one fetch at a time.
	 */
	boolean load_more = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_list);

		lvUsers = (ListView) findViewById(R.id.listuser);
		largeProgressBar = (ProgressBar) findViewById(R.id.progressBarList);

		me = Utils.getUserInfo(ListUsersActivity.this);

		final Bundle bundle = getIntent().getExtras();

		// Without extras, type stays null and the equals calls below throw, so callers must pass
		// type.
		if (bundle != null) {

			type = bundle.getString("type");
			username = bundle.getString("username");
		}
		String title;
		ActionBar actionBar = getSupportActionBar();

		if (type.equals("followers")) {
			title = getString(R.string.followers).toUpperCase();
			actionBar.setTitle(title);
		} else if (type.equals("following")) {
			title = getString(R.string.following).toUpperCase();
			actionBar.setTitle(title);
		} else if (type.equals("likers")) {
			title = getString(R.string.likes).toUpperCase();
			actionBar.setTitle(title);
			// Only the likers list reads a video id. For the other types video_id stays null but
			// is still added to the request.
			video_id = bundle.getString("video_id");
		}

		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		usersArrayList = new ArrayList<VudvidUser>();
 
		// The first page is requested before the scroll listener is attached; load_more stays
		// false until it completes.
		new getDataAsyncTask(type, username, false).execute();
 
		lvUsers.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				view.requestLayout();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, first 5 plus 10 visible gives 15, equal to 15 total: the last row
				// is on screen, so a page is fetched if a cursor exists and no fetch is running.
				final int lastInScreen = firstVisibleItem + visibleItemCount;
				// is the bottom item visible & not loading more already ? Load
				// more !
				if (lastInScreen == totalItemCount && !loadingMore
						&& !minId.equals("-1") && load_more) {

					new getDataAsyncTask(type, username, true).execute();
				}
			}

		});

		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VudvidUser vUser = usersArrayList.get(position);
				User usr = Utils.getUserInfo(ListUsersActivity.this);
				// The case-insensitive match keeps the signed-in user from opening their own
				// profile from this list; such taps do nothing.
				if (!vUser.getUsername().toLowerCase()
						.equals(usr.getUsername().toLowerCase())) {

					Gson gS = new Gson();
					String jsObject = gS.toJson(vUser);
					Intent i = new Intent();
					i.putExtra("vUserObject", jsObject);
					i.setClass(ListUsersActivity.this, UserProfileActivity.class);
					startActivity(i);

				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up closes this screen; the superclass handler still runs afterwards.
			finish();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class getDataAsyncTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		String type, username;
		boolean isLoadingMore;

		private getDataAsyncTask(String type, String username,
				boolean isLoadingMore) {
			super();
			this.type = type;
			this.username = username;
			this.isLoadingMore = isLoadingMore;
		}

		@Override
		protected void onPreExecute() {
			load_more = false;

		}

		@Override
		protected String doInBackground(String... params) {
			String responseString = "";
			boolean haveCnx = Utils.isOnline();
			User usr = Utils.getUserInfo(ListUsersActivity.this);
			// Viewing one's own following list skips the network. The marker "0" tells
			// onPostExecute to read the stored friends instead.
			if (type.equals("following") && username.equals(usr.getUsername())) {
				responseString = "0";
			} else if (haveCnx) {
				String apiLink = null;
				if (type.equals("likers"))
					apiLink = "video/getVideoLikes";
				else if (type.equals("followers"))
					apiLink = "user/followers";
				else if (type.equals("following"))
					apiLink = "user/following";
				HttpConnection httpCnx = new HttpConnection(
						ListUsersActivity.this);
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair(
						"discover_username", username));
				postParameters.add(new BasicNameValuePair("video_id",
						video_id));

				// The first page is sent without table_id; later pages carry the last tid as the
				// cursor.
				if (!minId.equals("-1"))
					postParameters.add(new BasicNameValuePair("table_id",
							minId));
				responseString = httpCnx.doPost("https://api.app.example/api/v1/" + apiLink,
						postParameters);
			} else {
				responseString = "{\"response\":\"false\"}";
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {

			largeProgressBar.setVisibility(View.GONE);
			lvUsers.setVisibility(View.VISIBLE);

			if (result.equals("0")) { // own following list, read from the
										// locally stored friends
				String str_friends = Utils.getData(ListUsersActivity.this,
						"datafriends");
				// Nothing is shown when no friends data has been stored.
				if (str_friends != null) {
					VudvidUser vuser;
					try {
						JSONArray feedsArr = new JSONArray(str_friends);

						for (int i = 0; i < feedsArr.length(); i++) {
							// Each array element is itself a JSON string and is parsed on its own.
							String jsonStr = feedsArr.getString(i);
							JSONObject fObj = new JSONObject(jsonStr);
							String tid = fObj.getString("tid");
							String uid = fObj.getString("id");
							String fullname = fObj.getString("fullName");
							String username = fObj.getString("username");
							String photo = fObj.getString("photo");
							vuser = new VudvidUser(tid, uid, fullname,
									username, photo, null, null, null, true);

							usersArrayList.add(vuser);
						}
						// Stored friends are all marked as followed and shown with buttons, since
						// this is the user's own list.
						usersAdapter = new ListUsersAdapter(
								ListUsersActivity.this, usersArrayList, type,
								true);
						lvUsers.setAdapter(usersAdapter);
						usersAdapter.notifyDataSetChanged();

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			} else {
				try {
					JSONObject jObj = new JSONObject(result);
					boolean isOk = Utils.handleObjectData(
							ListUsersActivity.this, jObj);
					if (isOk) {
						JSONObject error = jObj.getJSONObject("error");
						String code;
						// A null or missing code becomes an empty string. That fails the "0" test
						// and shows the error toast; only code "0" reads the data.
						if (error.isNull("code")) {
							code = "";
						} else {
							code = error.getString("code");
						}
						if (!code.equals("0"))
							Utils.showToast(ListUsersActivity.this,
									getString(R.string.error_occurred));
						else {
							JSONArray follows = jObj.getJSONObject("data")
									.getJSONArray("follows");

							if (follows.length() != 0) {
								VudvidUser vuser;
								for (int i = 0; i < follows.length(); i++) {
									JSONObject fObj = follows.getJSONObject(i);
									String tid = fObj.getString("tid");
									String uid = fObj.getString("id");
									String fullname = fObj.getString("fullName");
									String username = fObj
											.getString("username");
									String photo = fObj.getString("photo");
									// Entries in a following list stay marked as followed.
									// Followers and likers carry an iFollow string, and
									// Boolean.valueOf gives true only for "true" in any case.
									Boolean iFollow = true;
									if (type.equals("likers")
											|| type.equals("followers"))
										iFollow = Boolean.valueOf(fObj
												.getString("iFollow"));

									vuser = new VudvidUser(tid, uid, fullname,
											username, photo, null, null, null,
											iFollow);

									usersArrayList.add(vuser);
									// The tid of the page's last user becomes the cursor for the
									// next request.
									if (i == follows.length() - 1)
										minId = tid;
								}
								boolean showBtns = false;
								// Follow buttons are shown only when the listed user is the
								// signed-in user.
								if (this.username.equals(me.getUsername())) {
									showBtns = true;
								}
								// The first page attaches the adapter; later pages keep it, and the
								// scroll position, and only refresh it.
								if (usersAdapter == null) {
									usersAdapter = new ListUsersAdapter(
											ListUsersActivity.this, usersArrayList,
											type, showBtns);
									lvUsers.setAdapter(usersAdapter);
								}
								usersAdapter.notifyDataSetChanged();

							} else {
								// An empty page clears the cursor, which ends paging.
								minId = "-1";
							}
						}

					}

				} catch (Exception ex) {
					// Parsing errors are only logged; load_more is still restored below.
					ex.printStackTrace();
				}
			}
			// Re-enabled in every outcome, so scrolling can request the next page.
			load_more = true;
		}
	}
}
