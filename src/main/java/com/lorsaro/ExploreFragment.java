/*
 * Shows a grid of explore videos loaded page by page from a remote endpoint, plus a search action
 * that, when expanded, swaps the grid for a two-tab pager of people and keyword results.
 * exploreVideosAsyncTask fills the static arrayListFeed and rebinds the grid. The first load
 * starts when the fragment first becomes visible, swipe-to-refresh restarts from the first page,
 * and the scroll listener asks for the next page with minId as the offset. load_more is false from
 * a task's onPreExecute until its onPostExecute, and the scroll listener checks it before loading
 * more. A broadcast receiver, registered per view and removed in onDestroyView, updates the like
 * state of items in arrayListFeed.
 */
package com.lorsaro;

import adapter.FeedAdapter;
import adapter.GridVideoAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import custom.IndicatorTabBar;

import java.util.ArrayList;
import java.util.List;

import model.Feed;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class ExploreFragment extends Fragment{

	private ViewPager mViewPager;
	private IndicatorTabBar mIndicatorTabBar;
	private List<String> tabNames;
	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * Number of tab columns given to the indicator bar, matching the two tab names added in
	 * onCreateView.
	 */
	private int maxColumn = 2;
	
	private RelativeLayout rlnovideos;
	GridVideoAdapter adapter; 
	GridView grid;
	private ArrayList<Feed> feedArraylist;
	private ProgressBar progressBar1;
	private RelativeLayout rlExplore;
	private LinearLayout llTabindicator;
	/**
	 * Shared list of loaded videos. The receiver indexes into it by position, and each task either
	 * replaces it (refresh) or appends to it (load more) before the grid is rebound to it.
	 */
	public static ArrayList<Feed> arrayListFeed;
	SwipeRefreshLayout swipeContainer;
	String nextUrl = null;
	/**
	 * Id of the last video received, sent as video_id for the next page. "-1" means no offset, so
	 * the request fetches the first page and the scroll listener does not page.
	 */
	private String minId = "-1";
	String accesstoken = null;
	String ispro = null;
	/**
	 * False while a task runs, so the scroll listener waits for the current load to finish before
	 * starting another.
	 */
	private boolean load_more = false;
	Boolean limitExceeded = false;

	public static SearchView searchView;
	/**
	 * Set by the search item's expand and collapse listener, and read in setUserVisibleHint to
	 * restore the grid when the fragment is shown again.
	 */
	public static boolean isExpanded = false;
	public static String searchKeyword = "";
	
    /**
     * Guards the first automatic load in setUserVisibleHint.
     */
    public boolean _hasLoadedOnce= false;
	private BroadcastReceiver mReceiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.explore_layout, null);
		setHasOptionsMenu(true);
			tabNames = new ArrayList<String>();
			tabNames.add(getString(R.string.people));
			tabNames.add(getString(R.string.keywords));
			
			mViewPager = (ViewPager)view.findViewById(R.id.viewpager);
			mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
			mViewPager.setAdapter(mViewPagerAdapter);
			
			mIndicatorTabBar = (IndicatorTabBar)view.findViewById(R.id.tab_indicator);

			mIndicatorTabBar.setMaxColumn(maxColumn);
			mIndicatorTabBar.setViewPager(mViewPager);
			mIndicatorTabBar.initView(tabNames);
			
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				
				// searchView is the static view created in onCreateOptionsMenu. The hint follows
				// the tab order built above: page 0 is people and page 1 is keywords.
				public void onPageSelected(int tab_position) {
					if (tab_position==0) {
						// search for people
						searchView.setQueryHint(getString(R.string.search_people));
					}else{
						//search for keywords
						searchView.setQueryHint(getString(R.string.search_keywords));
					}
					tabPosition = tab_position;
					mIndicatorTabBar.setTabSelected(tab_position);
				}
				
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			
			grid= (GridView) view.findViewById(R.id.gridview);
			rlExplore = (RelativeLayout) view.findViewById(R.id.rlExplore);
			llTabindicator = (LinearLayout) view.findViewById(R.id.llTabindicator);
			grid= (GridView) view.findViewById(R.id.gridview);
			
			// The grid is not bound to this adapter here; setUserVisibleHint and each finished
			// task bind their own adapter.
			arrayListFeed = new ArrayList<Feed>();
			adapter = new GridVideoAdapter(getActivity(), arrayListFeed,"ExploreFragment");
			rlnovideos = (RelativeLayout) view.findViewById(R.id.rlnovideos);
			progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
			
			// Lookup the swipe container view
			swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
			
			// Setup refresh listener which triggers new data loading
			swipeContainer.setColorSchemeColors(
					Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
	
			swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		        @Override
		        public void onRefresh() {
		        	// Resetting the offset makes the task request the first page, and passing
		        	// false makes onPreExecute start a fresh list, so a refresh replaces the grid
		        	// contents instead of appending to them.
		        	minId = "-1";
		        	exploreVideosAsyncTask vidAsyncTask = new exploreVideosAsyncTask(false);
					vidAsyncTask.execute();
		        }
		    });
		
		
		final IntentFilter intentFilter = new IntentFilter("action.likeUnlikeVideo");

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String menuType = intent.getStringExtra("menuType");
				// Broadcasts carrying a different menuType are ignored, so a position is only
				// applied to this fragment's list.
				if (intent.getAction().equals("action.likeUnlikeVideo") && menuType.equals("ExploreFragment")) {
					final int position = intent.getIntExtra("PositionVideoInArray", -1);
					if(position != -1) {
						try {
							String status = intent.getStringExtra("status");
							// Worked example: a "like" on an item whose total likes is "5" stores
							// "6" and sets iLike; any other status stores "4" and clears it. A
							// count that is not an integer, or a position outside the list, throws
							// into the catch below, and notifyDataSetChanged is then skipped.
							if (arrayListFeed.size() > 0) {
								if (status.equals("like")) {
									arrayListFeed.get(position).setiLike(true);
									
									int totalLikes = Integer.valueOf(arrayListFeed.get(position).getTotallikes()) + 1;
									arrayListFeed.get(position).setTotallikes(String.valueOf(totalLikes));
								} else {
									arrayListFeed.get(position).setiLike(false);
									
									int totalLikes = Integer.valueOf(arrayListFeed.get(position).getTotallikes()) - 1;
									arrayListFeed.get(position).setTotallikes(String.valueOf(totalLikes));
								}
							}
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		// The application context outlives the view, so onDestroyView unregisters this exact
		// instance.
		getActivity().getApplicationContext().registerReceiver(mReceiver, intentFilter);
		
		return view;
	}

	@Override
	public void onDestroyView() {
		// onCreateView registers a new receiver for each view
		getActivity().getApplicationContext().unregisterReceiver(mReceiver);
		super.onDestroyView();
	}

	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// The first automatic load happens once per instance of this fragment.
		if (isVisibleToUser && !_hasLoadedOnce){
			
			// The grid gets a new empty list and adapter here; the task later binds a new adapter
			// over arrayListFeed.
			feedArraylist = new ArrayList<Feed>();
			adapter = new GridVideoAdapter(getActivity(), feedArraylist,"ExploreFragment");
			grid.setAdapter(adapter);
			
			// runOnUiThread runs the Runnable at once when called on the UI thread, so the check
			// inside still sees the flag as false before it is set below.
			getActivity().runOnUiThread(new Runnable() {
				
				public void run() {
					if (!_hasLoadedOnce) {
						exploreVideosAsyncTask vidAsyncTask = new exploreVideosAsyncTask(false);
						vidAsyncTask.execute();
					}
					grid.setOnScrollListener(gridScrollListener);
				}
			});
			
			_hasLoadedOnce = true;
		} else if (isVisibleToUser && isExpanded) {
			isExpanded = false;
			rlExplore.setVisibility(View.VISIBLE);
			llTabindicator.setVisibility(View.INVISIBLE);
		}
			
	}
	
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
	    inflater.inflate(R.menu.searchmenu, menu);
	    
	    final MenuItem itemSearch = menu.findItem(R.id.action_search_view);
	    itemSearch.setVisible(true);
	    
	    // The SearchView is built with the action bar's themed context and kept in the static
	    // field so the page listener can change its hint.
	    searchView = new SearchView(((MainActivity)getActivity()).getSupportActionBar().getThemedContext());
	    MenuItemCompat.setShowAsAction(itemSearch,MenuItemCompat.SHOW_AS_ACTION_IF_ROOM|MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	    MenuItemCompat.setActionView(itemSearch, searchView);
	    
	    SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);

	    searchAutoComplete.setHintTextColor(this.getResources().getColor(android.R.color.white));
	    searchAutoComplete.setTextColor(this.getResources().getColor(android.R.color.white));
	    
	    // The platform magnifier icon is looked up by name at run time; when no view matches, the
	    // default icon stays.
	    int searchImgId = getResources().getIdentifier("android:id/search_mag_icon",null,null);
	    ImageView ivIcon = (ImageView)searchView.findViewById(searchImgId);
	    if (ivIcon!=null) {
	    	ivIcon.setImageResource(R.drawable.ic_menu_search);
	    }
	    
	    // Starts with the people hint, which belongs to page 0.
	    searchView.setQueryHint(getString(R.string.search_people));
	    
	    searchView.setIconifiedByDefault(true);
	    
       MenuItemCompat.setOnActionExpandListener(itemSearch, new MenuItemCompat.OnActionExpandListener() {
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				
				// While search is expanded, the grid area is hidden and the people/keywords tab
				// indicator is shown; collapsing reverses both. Returning true lets the item
				// expand and collapse.
				rlExplore.setVisibility(View.INVISIBLE);
				llTabindicator.setVisibility(View.VISIBLE);
				
				isExpanded = true;
				return true;
			}
			
			public boolean onMenuItemActionCollapse(MenuItem arg0) {

				rlExplore.setVisibility(View.VISIBLE);
				llTabindicator.setVisibility(View.INVISIBLE);
				
				isExpanded = false;
				return true;
			}
		});
    
	}
	
	 class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * Page 0 holds user results and page 1 holds video results. Any other position yields
		 * null, and getCount limits positions to the two tab names.
		 */
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = new ListUsersFragment();
					break;
				case 1:
					fragment = new GridVideosFragment();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return tabNames.size();
		}
	}

	/**
	 * Updated by the page listener with the selected page.
	 */
	private int tabPosition = 0;
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			view.requestLayout();
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

			// Worked example: with firstVisibleItem 10, visibleItemCount 6 and totalItemCount 16,
			// lastInScreen is 16, so the bottom row is visible and the next page may load.
			int lastInScreen = firstVisibleItem + visibleItemCount;
	        // More is loaded only when the last item is on screen, no load is running and an
	        // offset exists.
	        if((lastInScreen == totalItemCount) && (load_more)) {
	        	if (!minId.equals("-1")) {
	        		// Passing true keeps the current list, so onPostExecute appends the new page
	        		// to it.
	        		exploreVideosAsyncTask vidAsyncTask = new exploreVideosAsyncTask(true);
					vidAsyncTask.execute();
				}
	        }
		}
	};
	
	private class exploreVideosAsyncTask extends AsyncTask<String, Void, String> {

		boolean isLoadMore;
		
		exploreVideosAsyncTask(boolean _isLoadMore) {
			isLoadMore = _isLoadMore;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			load_more = false;
			if (!isLoadMore)
				arrayListFeed = new ArrayList<Feed>();
			
		}
		@Override
		protected String doInBackground(String... params) {
			// When offline, this fallback body is returned without a request, and onPostExecute
			// handles it like any other reply.
			String response = "{\"response\":\"false\"}";
		    if(Utils.isOnline()) {
		    	HttpConnection httpCnx = new HttpConnection(getActivity());
		    	ArrayList<NameValuePair> postParameters;
		    	postParameters = new ArrayList<NameValuePair>();
		    	// video_id is sent only once an offset exists, so the first page goes out with no
		    	// parameters.
		    	if (!minId.equals("-1")) {
		    		postParameters.add(new BasicNameValuePair("video_id", minId));
				}
		    	
		    	response = httpCnx.doPost("https://videoapp.example/api/v1/video/explore", postParameters);
		    }
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jObj = new JSONObject(result);
				// Parsing continues only when Utils.handleObjectData returns true. An error code
				// of "0" means success; a missing or null code leaves "" and ends in the error
				// toast.
				if (Utils.handleObjectData(getActivity(), jObj)) {
					
					JSONObject error = jObj.getJSONObject("error");
					String code = "";
					if(!error.isNull("code")) {
						code = error.getString("code");
					}
					if(code.equals("0")) {
						
						JSONObject data = jObj.getJSONObject("data");
						JSONArray videos= data.getJSONArray("videos");
		
						if (videos.length() != 0) {
							for(int i = 0; i < videos.length(); i++) {
								
								JSONObject jobj = videos.getJSONObject(i);
								String vid = jobj.getString("id");
								
								String fullname = jobj.getString("fullName");
								String username = jobj.getString("username");
								String photo = jobj.getString("photo");
								String video_path = jobj.getString("video_path");
								String video_image = jobj.getString("video_image");
								String total_comments = jobj.getString("total_comments");
								final String total_likes = jobj.getString("total_likes");
								String created = jobj.getString("created");
								// Boolean.valueOf yields true only for the text "true", ignoring
								// case; anything else counts as not liked.
								final Boolean iLike = Boolean.valueOf(jobj.getString("iLike"));
								// The comments field is read as text and then parsed again as an
								// array.
								JSONArray commentsArray = new JSONArray(jobj.getString("comments"));
								// Only the first comment's text is kept. A video with no comments
								// gets an empty text.
								String comment_text = commentsArray.length() == 0 ? "" : commentsArray.getJSONObject(0).getString("comment_text");
								
								Feed myFeeds = new Feed(vid, username, fullname, photo, comment_text, video_path, video_image,
										created, total_likes, total_comments, iLike,false,FeedAdapter.Action.STOP);

								arrayListFeed.add(myFeeds);
								
								// the last video's id is the offset for the next page
								if (i == videos.length() - 1) {
									minId = vid;
								}
							}
							rlnovideos.setVisibility(View.GONE);
						} else {
							// An empty page resets the offset, which stops further scroll loads
							// until a refresh fills the list again. rlnovideos is left as it was.
							minId = "-1";
						}
						swipeContainer.setVisibility(View.VISIBLE);
						// A new adapter is bound over arrayListFeed each time because onPreExecute
						// may have replaced the list that the previous adapter held.
						adapter = new GridVideoAdapter(getActivity(), arrayListFeed,"ExploreFragment");
						grid.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						Utils.showToast(getActivity(), getString(R.string.error_occurred));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// These steps run after the try block, so a parse failure still hides the progress
			// bar, stops the refresh spinner and re-enables paging.
			progressBar1.setVisibility(View.GONE);
			swipeContainer.setRefreshing(false); // notify the SwipeRefreshLayout that refreshing has finished
			load_more = true;
		}

	}
	
}
