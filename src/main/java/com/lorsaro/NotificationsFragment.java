/*
 * Shows the user's notifications in a RecyclerView, fetched page by page with POST requests and
 * parsed from JSON into NotificationVudvid items. Loading starts when the fragment becomes
 * visible: the first time, or again whenever the static hasNewNotification flag is set, a fresh
 * list and adapter are made and getNotificationsAsyncTask fetches the newest page. Scrolling to
 * the last item fetches the next page, with minId as cursor, while load_more holds back a new
 * request until the current one ends. After each successful page UpdateNotificationsReadAsyncTask
 * posts once more. Tapping a photo opens the sender's profile; tapping a video image opens the
 * player.
 */
package com.lorsaro;

import adapter.NotificationsAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import custom.RecyclerViewHeader;

import java.util.ArrayList;

import model.NotificationVudvid;
import model.NotificationVudvid.NotificationStatus;
import model.VudvidUser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import utils.HttpConnection;
import utils.Utils;

public class NotificationsFragment extends Fragment implements
		NotificationsAdapter.OnNotificationItemClickListener {

	public static final String ARG_DRAWING_START_LOCATION = "arg_drawing_start_location";

	/**
	 * Set after the first load so that later visibility changes reload only when
	 * hasNewNotification is true.
	 */
	public boolean _hasLoadedOnce = false;

	/**
	 * Static, so any code can set it; the next time this fragment becomes visible it reloads from
	 * the first page and clears it.
	 */
	public static boolean hasNewNotification = false;

	LinearLayout contentRoot;
	RecyclerViewHeader mRecyclerHeader;
	RecyclerView rvNotifications;
	RelativeLayout rlnonotification;

	private NotificationsAdapter notifAdapter;

	private LinearLayoutManager linearLayoutManager;

	/**
	 * Replaced by a new list on every reload; the adapter and each load task keep the list that
	 * was current when they were created.
	 */
	private ArrayList<NotificationVudvid> arrNotification;
	/**
	 * False while a page request runs and before the first one finishes; the scroll listener loads
	 * more only when it is true.
	 */
	private boolean load_more = false;
	/**
	 * Id of the last notification received, or "-1" when none is known or the server sent an empty
	 * page, which stops paging.
	 */
	private String minId = "-1";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_notifications, container, false);
		contentRoot = (LinearLayout) view.findViewById(R.id.contentRoot);

		rvNotifications = (RecyclerView) view
				.findViewById(R.id.rvNotifications);
		rlnonotification = (RelativeLayout) view.findViewById(R.id.rlnonotification);

		// Only wires the list; loading waits for setUserVisibleHint.
		setupNotifications();
		return view;
	}

	private void setupNotifications() {

		linearLayoutManager = new LinearLayoutManager(getActivity());
		rvNotifications.setLayoutManager(linearLayoutManager);

		rvNotifications.setHasFixedSize(true);
		rvNotifications.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

		rvNotifications.setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

				// Checked on each scroll state change: with 20 items, reaching position 19 while
				// load_more is true and minId is set starts one load-more task; lists of one item
				// or none never page.
				int totalItemCount = linearLayoutManager.getItemCount();
				int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

				// load the next page once the last item is reached
				if (totalItemCount > 1) {
					if (lastVisibleItem >= totalItemCount - 1) {
						if (load_more) {
							if (!minId.equals("-1"))
								new getNotificationsAsyncTask(true).execute();
						}
					}
				}

			}
		});
	}

	@Override
	public void setUserVisibleHint(boolean isFragmentVisible) {
		super.setUserVisibleHint(isFragmentVisible);

		// load notifications when the fragment becomes visible
		if (isFragmentVisible) {
			if (!_hasLoadedOnce) {

				// The new adapter is attached to the RecyclerView only in onPostExecute. This
				// first load already brings the newest, so it consumes the new-notification flag.
				hasNewNotification = false;
				arrNotification = new ArrayList<NotificationVudvid>();
				notifAdapter = new NotificationsAdapter(getActivity(), arrNotification);
				notifAdapter.setOnNotificationItemClickListener(this);

				new getNotificationsAsyncTask(false).execute();
				_hasLoadedOnce = true;
			}

			// After the first load just above this flag is already cleared, so this block only
			// runs on later visits.
			if (hasNewNotification) {

				hasNewNotification = false;

				// A reload drops the old items; the new adapter is attached in onPostExecute, so
				// the old one stays on screen until then.
				arrNotification = new ArrayList<NotificationVudvid>();
				notifAdapter = new NotificationsAdapter(getActivity(), arrNotification);
				notifAdapter.setOnNotificationItemClickListener(this);
				new getNotificationsAsyncTask(false).execute();

			}
		}
	}

	@Override
	public void onUserImageClick(View v, int position) {

		// Builds a VudvidUser from the notification's sender, leaving blank the fields the
		// notification does not carry, and sends it as JSON to UserProfileActivity.
		VudvidUser vUser = new VudvidUser("", arrNotification.get(position).getUserid(), 
											arrNotification.get(position).getFullName(), 
											arrNotification.get(position).getUsername(), 
											arrNotification.get(position).getUserPhoto(), 
											"", "", "", 
											arrNotification.get(position).isiFollow());
		
		Gson gS = new Gson();
		String jsObject = gS.toJson(vUser);
		
		Intent i = new Intent();
		i.putExtra("vUserObject", jsObject);
		i.setClass(getActivity(), UserProfileActivity.class);
		startActivity(i);

	}

	@Override
	public void onVideoImageClick(View v, int position) {

		Intent i = new Intent();
		// No feed object or list position is passed; the player gets the video id and the menuType
		// naming this fragment.
		i.putExtra("PositionVideoInArray", -1);
		i.putExtra("feedObject", "");
		i.putExtra("video_id", arrNotification.get(position).getVideoId());
		i.putExtra("menuType", "NotificationsFragment");
		i.setClass(getActivity(), PlayVideoActivity.class);
		getActivity().startActivity(i);

	}


	/**
	 * Posted with no parameters after every page that parsed with error code 0; its reply only
	 * goes through Utils.handleObjectData and a read of the error code, and nothing on screen
	 * changes.
	 */
	public class UpdateNotificationsReadAsyncTask extends AsyncTask<Void, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {

			String responseStr;

			// Offline or after any exception the reply is a fixed JSON string with response false,
			// so onPostExecute always gets JSON text.
			if (Utils.isOnline()) {

				try {

					HttpConnection httpCnx = new HttpConnection(getActivity());

					ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

					responseStr = httpCnx.doPost(
							"https://app.example/api/v1/user/updateNotifications",
							postParameters);

				} catch (Exception ex) {
					ex.printStackTrace();
					responseStr = "{\"response\":\"false\"}";
				}// end try-catch block
			} else {
				responseStr = "{\"response\":\"false\"}";
			}
			return responseStr;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				JSONTokener jsonTokener = new JSONTokener(result);
				JSONObject jsonObject = new JSONObject(jsonTokener);

				boolean isOk = Utils.handleObjectData(getActivity(), jsonObject);
				if (isOk) {
					JSONObject error = jsonObject.getJSONObject("error");
					String errorStr = "";

					if (!error.isNull("code")) {
						errorStr = error.getString("code");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * The execute parameters are not used; isLoadMore decides whether the minId cursor is sent.
	 */
	private class getNotificationsAsyncTask extends
			AsyncTask<String, Void, String> {

		boolean isLoadMore;
		// The list this load was started for; a reload started meanwhile fills its own.
		ArrayList<NotificationVudvid> list = arrNotification;

		getNotificationsAsyncTask(boolean loadMore) {
			isLoadMore = loadMore;
		}

		@Override
		protected void onPreExecute() {
			// Stops the scroll listener from starting another page until onPostExecute sets it
			// back.
			load_more = false;
		}

		@Override
		protected String doInBackground(String... params) {

			String responseStr;

			if (Utils.isOnline()) {
				HttpConnection httpCnx = new HttpConnection(getActivity());
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

				// The cursor is sent only to load more after a page has set it. A first load or a
				// reload goes out without it.
				if (isLoadMore && !minId.equals("-1")) {
					postParameters
							.add(new BasicNameValuePair("notification_id", minId));
				}
				
				responseStr = httpCnx
						.doPost("https://app.example/api/v1/user/getUserNotifications",
								postParameters);
			} else {
				// Offline, this fixed reply goes through the same parsing as a server reply.
				responseStr = "{\"response\":\"false\"}";
			}
			return responseStr;
		}// end method

		@Override
		protected void onPostExecute(String result) {
			try {

				JSONObject jObj = new JSONObject(result);

				// The reply is handled only when handleObjectData accepts it; then error.code must
				// be "0", otherwise a toast shows and the list is left as it was.
				if (Utils.handleObjectData(getActivity(), jObj))
				{

					JSONObject error = jObj.getJSONObject("error");
					String errorStr = "";

					if (error.isNull("code")) {
						errorStr = "";
					} else {
						errorStr = error.getString("code");
					}

					if (!errorStr.equals("0")) {
						Utils.showToast(getActivity(), getString(R.string.error_occurred));

					} else {

						JSONObject data = jObj.getJSONObject("data");
						JSONArray notifications = data.getJSONArray("notifications");

						if (notifications.length() == 0) {
							// An empty page resets the cursor, so no load-more runs until a later
							// page sets it again.
							minId = "-1";
						}
						else {
							
							rlnonotification.setVisibility(View.GONE);
							
							// Every field is read with getString, so a missing key throws and the
							// catch drops the rest of the page; items added before that stay in
							// the list.
							for (int i = 0; i < notifications.length(); i++)
							{

								JSONObject notifObj = notifications
										.getJSONObject(i);

								String id = notifObj.getString("id");
								String type = notifObj.getString("type");
								String fullname = notifObj.getString("fullName");
								String username = notifObj.getString("username");
								String user_id = notifObj.getString("user_id");
								String photo = notifObj.getString("photo");
								String text = notifObj.getString("text");
								String video_id = notifObj.getString("video_id");
								// The video path and creation date are read but not kept; a
								// missing key still throws.
								notifObj.getString("video_path");
								String video_image = notifObj
										.getString("video_image");
								notifObj.getString("video_created");
								String notification_created = notifObj
										.getString("created");
								// Boolean.valueOf is true only for the text "true" in any case;
								// any other value gives false.
								Boolean iFollow = Boolean.valueOf(notifObj
										.getString("iFollow"));

								// A type other than the four below leaves the status null.
								NotificationStatus notifStatus = null;
								if (type.equals("like"))
									notifStatus = NotificationStatus.LIKE;
								else if (type.equals("follow"))
									notifStatus = NotificationStatus.FOLLOWING;
								else if (type.equals("comment"))
									notifStatus = NotificationStatus.COMMENT;								
								else if (type.equals("mention"))
									notifStatus = NotificationStatus.MENTION;

								NotificationVudvid notification = new NotificationVudvid(id,
										user_id, video_id, 
										username, fullname, photo,
										video_image, text, 
										notification_created, iFollow, notifStatus);

								// Appended, so a load-more page extends the list after the items
								// already shown.
								list.add(notification);

								// The last item's id becomes the cursor: a page ending in id 71
								// makes the next load-more send notification_id 71.
								if (i == (notifications.length() - 1)) {
									minId = notifObj.getString("id");
								}

							}

						}

						// Attached once per (re)load; a load-more page keeps the scroll position.
						if (rvNotifications.getAdapter() != notifAdapter)
							rvNotifications.setAdapter(notifAdapter);
						notifAdapter.notifyDataSetChanged();

						// Runs for every page, first or load-more, that came back with error code
						// 0.
						new UpdateNotificationsReadAsyncTask().execute();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even after a parse failure; arrNotification is the current list, so after a
			// reload it reflects the new list.
			if(arrNotification.size() == 0){
				rlnonotification.setVisibility(View.VISIBLE);
			}
			else{
				rlnonotification.setVisibility(View.GONE);
			}
			
			// Re-enabled in every outcome, including errors, so scrolling can try again; paging
			// still stops while minId is "-1".
			load_more = true;

		}
	}
}
