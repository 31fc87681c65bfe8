/*
 * Shows user search results for the explore screen's shared search view. Once the options menu is
 * created, a query listener is attached to ExploreFragment.searchView. A submitted query, or typed
 * text longer than two characters, starts a searchUersAsyncTask. That task posts the keyword,
 * parses the returned users into the static usersArrayList, and rebuilds the list adapter while
 * keeping the scroll position. ExploreFragment.searchKeyword carries the shared keyword, and
 * myViewTxtSearch records the last one this fragment used, so the search reruns when the tab
 * becomes visible with a different keyword. Tapping a row opens UserProfileActivity with that user
 * as JSON.
 */
package com.lorsaro;

import adapter.ListUsersAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import java.util.ArrayList;

import model.User;
import model.VudvidUser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class ListUsersFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_list, null);
		// Needed so onCreateOptionsMenu runs, which is where the search listener is attached.
		setHasOptionsMenu(true);

		lvUsers = (ListView) view.findViewById(R.id.listuser);
		lvUsers.setVisibility(View.VISIBLE);

		largeProgressBar = (ProgressBar) view
				.findViewById(R.id.progressBarList);
		largeProgressBar.setVisibility(View.GONE);
		
		// usersArrayList is static, so the first adapter shows whatever an earlier search left in
		// it.
		usersAdapter = new ListUsersAdapter(getActivity(), usersArrayList, "search", true);
		lvUsers.setAdapter(usersAdapter);
		
		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped row's user, from the shown adapter: a new search has already
				// replaced usersArrayList with an empty list until its results arrive.
				VudvidUser vUser = (VudvidUser) parent.getItemAtPosition(position);
				User usr = Utils.getUserInfo(getActivity());
				// Both usernames are lowercased, so tapping one's own row in any letter case opens
				// nothing.
				if (!vUser.getUsername().toLowerCase()
						.equals(usr.getUsername().toLowerCase())) {
					Gson gS = new Gson();
					String jsObject = gS.toJson(vUser);
					Intent i = new Intent();
					i.putExtra("vUserObject", jsObject);
					i.setClass(getActivity(), UserProfileActivity.class);
					startActivity(i);
				}
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// getView() is only non-null after onCreateView. The views are looked up from the root
		// view so they can be found outside this fragment's own layout.
		viewPagerView = (ViewGroup) getView().getRootView();
		llTabindicator = (LinearLayout) viewPagerView.findViewById(R.id.llTabindicator);
		rlExplore = (RelativeLayout) viewPagerView.findViewById(R.id.rlExplore);
		// If the shared search view does not exist yet, no listener is attached and searches never
		// reach this fragment.
		if(ExploreFragment.searchView != null){
			ExploreFragment.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String text) {
					ExploreFragment.searchView.clearFocus();
					ExploreFragment.searchKeyword = text.trim();
					// Keeping both keywords equal stops setUserVisibleHint from rerunning this
					// same search.
					myViewTxtSearch = text.trim();
					// Blank or whitespace-only submits start no search.
					if (!TextUtils.isEmpty(text.trim())) {
						usersArrayList = new ArrayList<VudvidUser>();
						new searchUersAsyncTask("search", text.trim(), false).execute();
					}
					return true;
				}
				@Override
				public boolean onQueryTextChange(String text) {
					ExploreFragment.searchKeyword = text;
					myViewTxtSearch = text;
					// A search starts only from three characters, so "ab" does nothing and "abc"
					// searches. Each later keystroke starts another task. Clearing the adapter
					// blanks the list until results arrive.
					if(text.length() > 2){
						lvUsers.setAdapter(null);
						usersArrayList = new ArrayList<VudvidUser>();
						new searchUersAsyncTask("search", text.trim(), false).execute();
					}
					return true;
				}
			});  
		}
	}
	
	ListUsersAdapter usersAdapter;
	private ProgressBar largeProgressBar;
	private ListView lvUsers;
	private boolean loadingMore = false;
	 
	/**
	 * "-1" means no paging cursor; any other value is sent as table_id when loading more.
	 */
	private String minId = "-1";
	/**
	 * False while a request runs and true once its result has been handled, even after an error.
	 */
	boolean load_more = false;
	private String mKeyword = "";
	/**
	 * Shared by every instance and replaced, not cleared, on each new search or result.
	 */
	public static ArrayList<VudvidUser> usersArrayList = new ArrayList<VudvidUser>();
	private LinearLayout llTabindicator ;
	private RelativeLayout rlExplore;
	private View viewPagerView;
	
	@Override
	public void setUserVisibleHint(boolean isFragmentVisible_) {
	    super.setUserVisibleHint(isFragmentVisible_);

	    // we check that the fragment is becoming visible
	    if (isFragmentVisible_ && !myViewTxtSearch.equals(ExploreFragment.searchKeyword)) {
	    	myViewTxtSearch = ExploreFragment.searchKeyword;
	    	// This can run before onCreateView, when lvUsers is still null, so the exception is
	    	// caught.
	    	try {
	        	lvUsers.setAdapter(null);
	    	} catch (Exception ex) {
				ex.printStackTrace();
			}
	        if (!myViewTxtSearch.trim().equals("")) {
	        	// Submitting through setQuery calls onQueryTextSubmit, which starts the search.
	        	ExploreFragment.searchView.setQuery(myViewTxtSearch, true);
	        }           
	    }
	}
	private String myViewTxtSearch = "";
	/**
	 * type is passed to the result adapter. isLoadingMore hides the large progress bar and allows
	 * the paging cursor.
	 */
	private class searchUersAsyncTask extends AsyncTask<String, Void, String> {

		String type;

		String keyword;
		
		boolean isLoadingMore;

		private searchUersAsyncTask(String _type, String _keyword, boolean _isLoadingMore) {
			this.type = _type;
			this.keyword = _keyword;
			this.isLoadingMore = _isLoadingMore;
		}

		@Override
		protected void onPreExecute() {
			load_more = false;
			if (!isLoadingMore) {
				largeProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String responseString = null;
			// When offline, a canned reply is returned so that onPostExecute handles it the same
			// way as a server response.
			boolean haveCnx = Utils.isOnline();
			if (haveCnx) {
				HttpConnection httpCnx = new HttpConnection(getActivity());

				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("keyword",
						this.keyword));
				if (isLoadingMore && !minId.equals("-1")) {
					postParameters.add(new BasicNameValuePair("table_id",
							minId));
				}
				responseString = httpCnx.doPost("https://videoapp.example/api/v1/user/searchUsers",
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
			try {
				JSONObject jObj = null;
				jObj = new JSONObject(result);
				if (Utils.handleObjectData(getActivity(), jObj)) {
					JSONObject error = jObj.getJSONObject("error");
					// A missing or null code becomes "", which like any code except "0" shows the
					// error toast.
					String code = (error.isNull("code")) ? ""	: error.getString("code");

					if (code.equals("0")) {
						// Each result replaces the list, so overlapping searches never add
						// to one another's.
						usersArrayList = new ArrayList<VudvidUser>();
						JSONObject data = jObj.getJSONObject("data");

						JSONArray follows = data.getJSONArray("users");
						if (follows.length() != 0) {
							for (int i = 0; i < follows.length(); i++) {
								JSONObject fObj = follows.getJSONObject(i);
								String tid = fObj.getString("tid");
								String uid = fObj.getString("id");
								String fullname = fObj.getString("fullName");
								String username = fObj.getString("username");
								String photo = fObj.getString("photo");
								// Boolean.valueOf yields true only for "true" in any letter case;
								// any other text is false.
								Boolean iFollow = Boolean.valueOf(fObj.getString("iFollow"));

								VudvidUser vuser = new VudvidUser(tid, uid,
										fullname, username, photo, null, null,
										null, iFollow);

								usersArrayList.add(vuser);
								// minId keeps the numerically smallest tid; for tids "40", "35",
								// "50" it ends as "35". A non-numeric tid throws, and the catch
								// below then skips the adapter update.
								if (i == 0) {
									minId = tid;
								} else if (Integer.valueOf(minId) > Integer.valueOf(tid)) {
									minId = tid;
								}
							}
							rlExplore.setVisibility(View.INVISIBLE);
							llTabindicator.setVisibility(View.VISIBLE);
							usersAdapter = new ListUsersAdapter(getActivity(), usersArrayList, type, true);
							// setAdapter resets scrolling, so the first visible row and its pixel
							// offset are saved here and restored afterwards.
							int index = lvUsers.getFirstVisiblePosition();
					        View v = lvUsers.getChildAt(0);
					        int top = (v == null) ? 0 : v.getTop();
				            
					        lvUsers.setAdapter(usersAdapter);
					        usersAdapter.notifyDataSetChanged();
					        lvUsers.setSelectionFromTop(index, top);
						} else {
							// An empty page clears the cursor.
							minId = "-1";
						}
					} else {
						Utils.showToast(getActivity(), getString(R.string.error_occurred));
					}
				}
			} catch (Exception e) {
				// A parse failure is only logged; load_more is still set to true below.
				e.printStackTrace();
			}
			load_more = true;

		}

	}

}
