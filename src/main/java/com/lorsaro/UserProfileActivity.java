/*
 * Shows another user's profile. The user arrives as JSON in the launching intent, which gives the
 * title, the name fields, the avatar and the username for the video-grid fragment right away. A
 * background task then posts that username and replaces the shared vUserObject with the server's
 * counts and follow state. The follow button, the follower and following rows and the report menu
 * all read vUserObject when they are tapped. A follow or unfollow task updates the button, the
 * shown follower count, the stored own-following count and the cached "datafriends" list once the
 * server confirms.
 */
package com.lorsaro;

import AsyncTask.ReportAsyncTask;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import model.VudvidUser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CircleTransformation;
import utils.HttpConnection;
import utils.Utils;

public class UserProfileActivity extends ActionBarActivity {

	/**
	 * The user on screen. It is decoded from the intent in onCreate, replaced when the profile
	 * loads, and its following flag and follower count are changed in place by the follow task.
	 */
	private VudvidUser vUserObject;
	private TextView txtUsername, txtFullname, followersNb, followingNb, postNb;
	private ImageView ivUserProfilePhoto;
	private Button btnFollow;
	private LinearLayout lvFollowers, lvFollowing;
	/**
	 * Avatar edge in pixels. It is set in onCreate and used by both Picasso loads, including the
	 * one in the profile task's callback.
	 */
	private int avatarSize;
	AlertDialog alertDialog;

	private final int my_ICONS[] = { R.drawable.tab1_selector,
			R.drawable.tab2_selector };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_user_profile);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		Gson gS = new Gson();
		// The extra must hold VudvidUser JSON, because the title, fragment and header fields below
		// are all read from the decoded object.
		vUserObject = gS.fromJson(getIntent().getStringExtra("vUserObject"),
				VudvidUser.class);
		actionBar.setTitle(vUserObject.getUsername());

		getSupportFragmentManager()
				.beginTransaction()
				.replace(
						R.id.fragmentVideos,
						new UserGridVideoFragment().newInstance(vUserObject
								.getUsername())).commit();

		// Starting the task before the views are looked up works because onPostExecute runs on the
		// main thread after onCreate has returned, when every view field is already assigned.
		new getUserProfileAsyncTask().execute();

		txtUsername = (TextView) findViewById(R.id.txtUsername);
		txtFullname = (TextView) findViewById(R.id.txtFullname);
		postNb = (TextView) findViewById(R.id.postNb);
		followersNb = (TextView) findViewById(R.id.followersNb);
		followingNb = (TextView) findViewById(R.id.followingNb);
		ivUserProfilePhoto = (ImageView) findViewById(R.id.ivUserProfilePhoto);
		btnFollow = (Button) findViewById(R.id.btnFollow);
		lvFollowers = (LinearLayout) findViewById(R.id.lvfollowers);
		lvFollowing = (LinearLayout) findViewById(R.id.lvfollowing);

		txtUsername.setText("@" + vUserObject.getUsername());
		txtFullname.setText(vUserObject.getFullName());

		lvFollowers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The counts are unknown (null or "") until the profile has loaded.
				if (!TextUtils.isEmpty(vUserObject.getFollowers()) && Integer.valueOf(vUserObject.getFollowers()) > 0) {
					Intent myIntent = new Intent(UserProfileActivity.this,
							ListUsersActivity.class); // idea of explicit intent
					Bundle bundle = new Bundle();
					bundle.putString("type", "followers");
					bundle.putString("username", vUserObject.getUsername());

					myIntent.putExtras(bundle);
					startActivity(myIntent);
				}

			}
		});

		lvFollowing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same guard as the followers row: an empty count or a count of zero opens no
				// list.
				if (!TextUtils.isEmpty(vUserObject.getFollowings()) && Integer.valueOf(vUserObject.getFollowings()) > 0) {

					Intent myIntent = new Intent(UserProfileActivity.this,
							ListUsersActivity.class); // idea of explicit intent
					Bundle bundle = new Bundle();
					bundle.putString("type", "following");
					bundle.putString("username", vUserObject.getUsername());

					myIntent.putExtras(bundle);
					startActivity(myIntent);
				}
			}
		});

		btnFollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The action comes from the follow state at tap time. The profile task sets that
				// state from the server's iFollow value, and the follow task changes it.
				String action = "follow";
				if (vUserObject.isFollowing())
					action = "unfollow";
				new actionAsyncTask(action, vUserObject.getId()).execute();

			}
		});
		avatarSize = getResources().getDimensionPixelSize(
				R.dimen.user_profile_avatar_size);
		// An empty photo URL skips the load, so the image view keeps whatever its layout gives it.
		if (!vUserObject.getPhoto().isEmpty())
			Picasso.with(this).load(vUserObject.getPhoto())
					.placeholder(R.drawable.ic_profile_white)
					.resize(avatarSize, avatarSize).centerCrop()
					.transform(new CircleTransformation())
					.into(ivUserProfilePhoto);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_profile_menu, menu);

		// Of the menu resource's items, report is shown here while logout and edit-profile are
		// hidden.
		MenuItem reportItem = menu.findItem(R.id.action_report);
		reportItem.setVisible(true);

		MenuItem logoutItem = menu.findItem(R.id.action_logout);
		logoutItem.setVisible(false);

		MenuItem editProfileItem = menu.findItem(R.id.action_edit_profile);
		editProfileItem.setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// handle item selection
		switch (menuItem.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		case R.id.action_report:
			LayoutInflater inflater = getLayoutInflater();
			// The dialog is kept in a field so the item listener can dismiss it after a reason is
			// picked.
			alertDialog = Utils.DialogListview(this, inflater,
					reasonReportUser, getString(R.string.report), oclickListener);
			break;
		}
		return true;
	}
	
    /**
     * The clicked position indexes reasonReportUser, the same array the dialog was built from. For
     * example, position 1 sends "fake" as the reason, with "userreport" and this user's id.
     */
    private AdapterView.OnItemClickListener oclickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> items, View arg1, int position,
				long arg3) {

			new ReportAsyncTask(UserProfileActivity.this, "userreport", vUserObject.getId(), reasonReportUser[position].toLowerCase()).execute();
			alertDialog.dismiss();
		}

	};
	
	String[] reasonReportUser = { "Annoying", "Fake", "Spam" };

	@Override
	protected void onStart() {
		super.onStart();

		// onStart and onStop send the same screen view, so each visible period records two hits
		// under this screen name.
		Tracker t = ((GoogleTracks) getApplication())
				.getTracker(GoogleTracks.TrackerName.APP_TRACKER);
		t.setScreenName("User Profile Activity");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStop() {
		super.onStop();

		Tracker t = ((GoogleTracks) getApplication())
				.getTracker(GoogleTracks.TrackerName.APP_TRACKER);
		t.setScreenName("User Profile Activity");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Background Async Task to follow or unfollow the user by making HTTP Request
	 * */
	private class actionAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Either "follow" or "unfollow". It is not sent to the server; it only decides how
		 * onPostExecute applies the answer locally.
		 */
		String action;
		String userFollowId;

		private actionAsyncTask(String _action, String _userFollowId) {
			this.action = _action;
			this.userFollowId = _userFollowId;
		}

		@Override
		protected void onPreExecute() {
			// A second tap waits for this request's answer.
			btnFollow.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			final String responseString;
			// When offline, a fixed response body is returned instead of making a request, and
			// onPostExecute parses it like a server answer.
			if (Utils.isOnline()) {

				HttpConnection httpCnx = new HttpConnection(UserProfileActivity.this);
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("follow_id",
						userFollowId));

				responseString = httpCnx.doPost(
						"https://app.example/api/v1/user/follow",
						postParameters);
			} else {
				responseString = "{\"response\":\"false\"}";
			}

			return responseString;
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String result) {
			// The button is re-enabled before parsing, so a malformed response still leaves it
			// usable.
			btnFollow.setEnabled(true);
			try {
				final JSONObject jObj = new JSONObject(result);

				boolean isOk = Utils.handleObjectData(UserProfileActivity.this, jObj);
				if (isOk) {
					final JSONObject error = jObj.getJSONObject("error");
					final String code = error.isNull("code") ? "" : error
							.getString("code");
					// A null or missing code becomes "" and counts as an error. On error the
					// button and flag are set back to the state before the tap: a failed follow
					// leaves "follow" showing and following false.
					if (!code.equals("0")) {
						Utils.showToast(UserProfileActivity.this,
								getString(R.string.error_occurred));
						if (this.action.equals("follow")) {
							vUserObject.setFollowing(false);
							btnFollow.setTextColor(getResources()
									.getColorStateList(
											R.color.text_button_unfollow_selector));
							btnFollow.setText(getString(R.string.follow));
						} else {
							vUserObject.setFollowing(true);
							btnFollow
									.setTextColor(getResources()
											.getColorStateList(
													R.color.text_button_follow_selector));
							btnFollow.setText(getString(R.string.unfollow));
						}
						
					} else {

						if (this.action.equals("unfollow")) {
							btnFollow
									.setTextColor(getResources()
											.getColorStateList(
													R.color.text_button_unfollow_selector));
							btnFollow.setText(getString(R.string.follow));
							vUserObject.setFollowing(false);
							// The displayed count drops by one, e.g. "12" becomes "11".
							int userFollowers = Integer
									.valueOf(vUserObject.getFollowers()) - 1;
							vUserObject.setFollowers(String
									.valueOf(userFollowers));
							followersNb.setText(vUserObject
									.getFollowers());
							// The signed-in user's own following count, stored under
							// "nbfollowings", is decremented but never below zero: 0 stays 0.
							int meNbFollowing = Integer.valueOf(Utils.getData(
									UserProfileActivity.this, "nbfollowings"));
							if (meNbFollowing > 0)
								meNbFollowing--;
							Utils.setData(UserProfileActivity.this, "nbfollowings", String.valueOf(meNbFollowing));
							
							
							// Rebuilds the cached friends array without every entry whose id
							// equals this user's id. A null cache is skipped, and a parse failure
							// is caught before setData, so the cache is left as it was.
							String str_friends = Utils.getData(UserProfileActivity.this, "datafriends");
							try {
							if(str_friends != null)	{
								
							JSONArray feedsArr = new JSONArray(str_friends);
							JSONArray output = new JSONArray();

							
							int len = feedsArr.length();

							for (int i = 0; i < len; i++) {
								// Each entry is read as a string and parsed. This accepts entries
								// stored as JSON strings, the form the follow branch writes, and
								// the original element is copied unchanged.
								String jsonStr = feedsArr.getString(i);
								JSONObject fObj = new JSONObject(jsonStr);
								
								String uid = fObj.getString("id");
								if(!vUserObject.getId().equals(uid)){
								
								   try {
										output.put(feedsArr.get(i));
									} catch (JSONException e) {
										throw new RuntimeException(e);
									}
								}
							}
							Utils.setData(UserProfileActivity.this, "datafriends", output.toString());	
							}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (this.action.equals("follow")) {

							btnFollow
									.setTextColor(getResources()
											.getColorStateList(
													R.color.text_button_follow_selector));
							btnFollow.setText(getString(R.string.unfollow));
							vUserObject.setFollowing(true);
							int userFollowers = Integer
									.valueOf(vUserObject.getFollowers()) + 1;
							vUserObject.setFollowers(String
									.valueOf(userFollowers));
							followersNb.setText(vUserObject
									.getFollowers());
							// Unlike the unfollow branch, this increment has no bound.
							int nbFollowing = Integer.valueOf(Utils.getData(UserProfileActivity.this, "nbfollowings")) + 1;
							Utils.setData(UserProfileActivity.this, "nbfollowings", String.valueOf(nbFollowing));

							String str_friends = Utils.getData(UserProfileActivity.this, "datafriends");
							try {            
				            // If the cache is absent, parsing throws, the catch below takes it,
				            // and nothing is written.
				            JSONArray objArr = new JSONArray(str_friends);
				            // This Gson object is not an org.json type, so when the array is
				            // serialised it is written as a quoted string of its toString output.
				            // The unfollow loop's getString-then-parse reads entries in that form.
				            JsonObject temp = new JsonObject();
				            temp.addProperty("tid", vUserObject.getTid());
				            temp.addProperty("id", vUserObject.getId());
				            temp.addProperty("fullName", vUserObject.getFullName());
				            temp.addProperty("username", vUserObject.getUsername());
				            temp.addProperty("photo", vUserObject.getPhoto());
				            temp.addProperty("iFollow", "true");
				            // Putting at index length appends the new friend to the end of the
				            // array.
				            objArr.put(objArr.length(), temp);
				           
				            String jsonStr = objArr.toString().trim();
				            Utils.setData(UserProfileActivity.this, "datafriends", jsonStr);	
							
				            } catch (Exception e) {
				             e.printStackTrace();
				            }
						}
					}
				}
			} catch (Exception e) {
				// Catches parse failures of the response. The button was already re-enabled above.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Background Async Task to load the user profile by making HTTP Request
	 * */
	private class getUserProfileAsyncTask extends
			AsyncTask<Void, String, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			String responseString;

			final boolean haveCnx = Utils.isOnline();
			if (haveCnx) {
				HttpConnection httpCnx = new HttpConnection(UserProfileActivity.this);
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				// The lookup uses the username from the intent object, not its id.
				postParameters.add(new BasicNameValuePair("discover_username",
						vUserObject.getUsername()));

				responseString = httpCnx.doPost(
						"https://app.example/api/v1/user/getUserProfile",
						postParameters);
			} else {
				responseString = "{\"response\":\"false\"}";
			}
			return responseString;
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String result) {
			try {
				final JSONObject jObj = new JSONObject(result);

				if (Utils.handleObjectData(UserProfileActivity.this, jObj)) {
					final JSONObject error = jObj.getJSONObject("error");
					final String code = error.isNull("code") ? "" : error
							.getString("code");
					if (!code.equals("0")) {
						Utils.showToast(UserProfileActivity.this,
								getString(R.string.error_occurred));
					} else {

						// An empty user object means the username was not found, and the else
						// branch below closes the screen.
						final JSONObject user = jObj.getJSONObject("data")
								.getJSONObject("user");

						if (user.length() != 0) {
							final String uid = user.getString("id");
							final String fullName = user.getString("fullName");
							final String username = user.getString("username");
							final String nbPosts = user.getString("posts");
							final String nbFollowers = user
									.getString("followers");
							final String nbFollowing = user
									.getString("following");
							final String photo = user.getString("photo");
							// Boolean.valueOf yields true only for "true", ignoring case; any
							// other string means not following.
							final Boolean iFollow = Boolean.valueOf(user
									.getString("iFollow"));
							// Replaces the intent-decoded object, so later taps use the server's
							// counts and follow state. The first constructor argument is passed as
							// an empty string.
							vUserObject = new VudvidUser("", uid, fullName,
									username, photo, nbPosts, nbFollowing,
									nbFollowers, iFollow);
							followersNb.setText(vUserObject.getFollowers());
							followingNb.setText(vUserObject.getFollowings());
							postNb.setText(vUserObject.getPosts());
							txtFullname.setText(vUserObject.getFullName());
							if(!vUserObject.getPhoto().isEmpty())
							   Picasso.with(UserProfileActivity.this).load(vUserObject.getPhoto()).placeholder(R.drawable.ic_profile_white).resize(avatarSize, avatarSize).centerCrop().transform(new CircleTransformation()).into(ivUserProfilePhoto);
							// The button is enabled once its label can match the loaded follow
							// state.
							btnFollow.setEnabled(true);
							// Colour and label mirror the follow task's success branches: a
							// followed user shows "unfollow" with the follow selector colour.
							if (vUserObject.isFollowing()) {
								btnFollow
										.setTextColor(getResources()
												.getColorStateList(
														R.color.text_button_follow_selector));
								btnFollow.setText(getString(R.string.unfollow));
							} else {
								btnFollow
										.setTextColor(getResources()
												.getColorStateList(
														R.color.text_button_unfollow_selector));
								btnFollow.setText(getString(R.string.follow));
							}
						} else {
							// The toast is shown with this activity as context just after finish
							// is requested.
							finish();
							Utils.showToast(UserProfileActivity.this,
									getString(R.string.user_not_exist));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
