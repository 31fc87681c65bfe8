/*
 * Shows a grid of videos that match a search keyword typed into the search view that
 * ExploreFragment holds statically. Submitting or changing the query resets the static
 * arrayListFeed and minId, then starts getSearchVideosAsyncTask. That task posts the keyword in
 * the background, then on the UI thread appends the returned videos and rebuilds the grid adapter.
 * After a submitted search, scrolling to the grid's end fetches the next page, using the last
 * loaded video id as the cursor. When the tab becomes visible again, setUserVisibleHint resubmits
 * the shared keyword if it changed meanwhile.
 */
package com.lorsaro;

import adapter.FeedAdapter;
import adapter.GridVideoAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import model.Feed;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class GridVideosFragment extends Fragment {
	GridView grid;
	GridVideoAdapter adapter;

	private LinearLayout llTabindicator;
	private RelativeLayout rlExplore;
	/**
	 * Static, so all instances and the adapter built from it share one list. Each new search
	 * replaces the object rather than clearing it, and running tasks use that identity to detect
	 * stale results.
	 */
	public static ArrayList<Feed> arrayListFeed;
	private ProgressBar progressBar1;
	private RelativeLayout rlnovideos;
	/**
	 * Paging cursor. "-1" means no page has loaded yet, so no video_id is sent. After a page loads
	 * it holds the id of that page's last video, and an empty later page sets it back to "-1",
	 * which stops scroll paging.
	 */
	private String minId = "-1";
	/**
	 * False from a task's onPreExecute until its onPostExecute ends, so the scroll listener cannot
	 * queue a second page while one is loading.
	 */
	private boolean load_more = false;
	private SwipeRefreshLayout swipeContainer;
	private String keywordSearch;
	private String myViewTxtSearch="";
	private View viewPagerView;
	private boolean _hasLoadedOnce= false;

	public GridVideosFragment() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.video_grid, null);

		setHasOptionsMenu(true);
		swipeContainer = (SwipeRefreshLayout) view
				.findViewById(R.id.swipeContainer);
		swipeContainer.setEnabled(false);
		swipeContainer.setRefreshing(false);
		rlnovideos = (RelativeLayout) view.findViewById(R.id.rlnovideos);
		progressBar1 = (ProgressBar) view
				.findViewById(R.id.progressBarUserVideo);
		progressBar1.setVisibility(View.GONE);
		grid = (GridView) view.findViewById(R.id.gridview);
		return view;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The tab indicator and explore panel live in the enclosing layout, so they are found from
		// the root of this fragment's view. getView() must already be set, which onCreateView
		// does.
		viewPagerView = (ViewGroup) this.getView().getRootView();
		llTabindicator = (LinearLayout) viewPagerView
				.findViewById(R.id.llTabindicator);
		rlExplore = (RelativeLayout) viewPagerView
				.findViewById(R.id.rlExplore);
		if (ExploreFragment.searchView!=null) {
			ExploreFragment.searchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

						@Override
						public boolean onQueryTextSubmit(String query) {
							// to clear focus from the search
							ExploreFragment.searchView.clearFocus();
							ExploreFragment.searchKeyword=query.trim();
							myViewTxtSearch=query.trim();

							// Emptiness is tested on the untrimmed query, while the task receives
							// the trimmed keyword.
							if (!TextUtils.isEmpty(query)) {
								keywordSearch = query.trim();
								GridVideosFragment.arrayListFeed = new ArrayList<Feed>();
								minId = "-1";
								// execute the async task for search results
								new getSearchVideosAsyncTask(query.trim(), false)
										.execute();
								// The paging listener is installed only here, so scrolling loads
								// more pages only after a submitted search.
								grid.setOnScrollListener(gridScrollListener);
							}
							return true;
						}

						@Override
						public boolean onQueryTextChange(String query) {

							ExploreFragment.searchKeyword=query;
							myViewTxtSearch=query;

							// Live search starts from three characters: "cat" searches, but "ca"
							// only records the text. The grid is emptied first so old results are
							// not shown while the new ones load.
							if (query.length() > 2) {
								keywordSearch = query.trim();
								grid.setAdapter(null);
								GridVideosFragment.arrayListFeed = new ArrayList<Feed>();
								minId = "-1";
								// execute the async task for search results
								new getSearchVideosAsyncTask(query.trim(), false)
										.execute();
							}
							return true;
						}
					});
		}
	}
	// to handle pagination as soon as user scroll to the end of list view
	private AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			view.requestLayout();
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// execute the async task for paging features (load more videos)
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if ((lastInScreen == totalItemCount) && load_more
					&& !minId.equals("-1")) {
				new getSearchVideosAsyncTask(keywordSearch, false).execute();
			}
		}
	};

	@Override
	public void setUserVisibleHint(boolean isFragmentVisible_) {
		super.setUserVisibleHint(isFragmentVisible_);

		// The first visible call only marks the fragment as loaded. Later visible calls compare
		// the text this fragment last searched with the shared keyword. If it changed, they clear
		// the grid and pass the keyword to setQuery with submit true, which runs onQueryTextSubmit
		// above. A blank keyword leaves the grid empty.
		if (isFragmentVisible_ && _hasLoadedOnce) {
			if (!myViewTxtSearch.equals(ExploreFragment.searchKeyword)) {
				myViewTxtSearch=ExploreFragment.searchKeyword;
				grid.setAdapter(null);
				if (!myViewTxtSearch.trim().equals("")) {
					ExploreFragment.searchView.setQuery(myViewTxtSearch.trim(), true);
				}
			}
		}
		else if (isFragmentVisible_)
		{
			_hasLoadedOnce=true;
		}
	}

	private class getSearchVideosAsyncTask extends AsyncTask<String, Void, String> {
		String keyword;
		boolean isLoadMore;
		// the list of the search that started this task; a newer search replaces it
		ArrayList<Feed> list = arrayListFeed;

		getSearchVideosAsyncTask(String _keyword, boolean _isLoadMore) {
			keyword = _keyword;
			isLoadMore = _isLoadMore;
		}

		@Override
		protected void onPreExecute() {
			// Blocks the scroll listener until onPostExecute sets it back. A task that returns
			// early as stale leaves it false until the newer task finishes.
			load_more = false;
		}

		@Override
		protected String doInBackground(String... params) {
			// is there internet access
			if (Utils.isOnline()) {
				HttpConnection httpCnx = new HttpConnection(getActivity());
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				// Only pages after the first send the cursor, so a new search sends just the
				// keyword.
				if (!minId.equals("-1")) {
					postParameters.add(new BasicNameValuePair("video_id", minId));
				}
				postParameters.add(new BasicNameValuePair("keyword", keyword));
				return httpCnx
						.doPost("https://videoapp.example/api/v1/video/searchVideos",
								postParameters);
			} else {
				// Offline, a reply with response "false" goes through the same parsing as a server
				// answer, and no request is made.
				return "{\"response\":\"false\"}";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (list != arrayListFeed) {
				return; // a newer search started: its task shows its own results
			}
			try {
				JSONObject jObj = new JSONObject(result);
				if (Utils.handleObjectData(getActivity(), jObj)) {
					JSONObject error = jObj.getJSONObject("error");
					String code;
					// A null code becomes an empty string, which is not "0" and so is reported as
					// an error. Only code "0" fills the grid.
					if (error.isNull("code")) {
						code = "";
					} else {
						code = error.getString("code");
					}
					if (!code.equals("0")) {
						Utils.showToast(getActivity(), getString(R.string.error_occurred));
					} else {
						// populate feeds list
						JSONObject data = jObj.getJSONObject("data");
						JSONArray videos = data.getJSONArray("videos");
						// An empty first page shows the no-videos panel, while an empty later page
						// resets the cursor instead.
						if (videos.length() == 0 && minId.equals("-1")) {
							rlnovideos.setVisibility(View.VISIBLE);
						} else if (videos.length() != 0) {
							for (int i = 0; i < videos.length(); i++) {
								JSONObject feedObj = videos.getJSONObject(i);
								String vid = feedObj.getString("id");
								String fullname = feedObj
										.getString("fullName");
								String username = feedObj.getString("username");
								String photo = feedObj.getString("photo");
								String video_path = feedObj
										.getString("video_path");
								String video_image = feedObj
										.getString("video_image");
								String total_comments = feedObj
										.getString("total_comments");
								String total_likes = feedObj
										.getString("total_likes");
								String created = feedObj.getString("created");
								// Boolean.valueOf gives true only for the text "true", ignoring
								// case; any other value counts as not liked.
								Boolean iLike = Boolean.valueOf(feedObj
										.getString("iLike"));
								// "comments" is a JSON array encoded as a string, and only the
								// text of its first entry is kept. An empty array gives an empty
								// text.
								JSONArray commentsArr = new JSONArray(feedObj
										.getString("comments"));
								String comment_text = commentsArr.length() == 0 ? ""
										: commentsArr.getJSONObject(0).getString(
												"comment_text");
								Feed myFeeds = new Feed(vid, username,
										fullname, photo, comment_text,
										video_path, video_image, created,
										total_likes, total_comments, iLike,
										false, FeedAdapter.Action.STOP);
								arrayListFeed.add(myFeeds);
								// The page's last video becomes the cursor for the next request.
								if (i == (videos.length() - 1)) {
									minId = vid;
								}
							}
							rlnovideos.setVisibility(View.GONE);
						} else {
							minId = "-1";
						}

						rlExplore.setVisibility(View.INVISIBLE);
						llTabindicator.setVisibility(View.VISIBLE);
						swipeContainer.setVisibility(View.VISIBLE);

						// A new adapter over the whole accumulated list is set after each page, so
						// the grid shows every page loaded so far for this search.
						adapter = new GridVideoAdapter(getActivity(), arrayListFeed, "GridVideosFragment");
						grid.setAdapter(adapter);
						adapter.notifyDataSetChanged();

					}
				}
			} catch (Exception e) {
				// Any parse failure is only printed: the grid keeps what it had, and paging is
				// re-enabled below.
				e.printStackTrace();
			}
			load_more = true;
		}
	}

}
