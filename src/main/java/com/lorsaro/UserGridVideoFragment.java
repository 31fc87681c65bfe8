/*
 * Shows one user's uploaded videos in a grid, loaded page by page from the server, with
 * pull-to-refresh and paging triggered by scrolling. The cursor minId holds the id of the last
 * video received and is sent as video_id on the next request. A value of "-1" means start from the
 * first page or, after an empty page, stop paging. load_more is false while a request is in
 * flight, so scrolling cannot start another. Two broadcast receivers keep the list in step with
 * deletions and likes made elsewhere, indexing arrayListFeed by the position carried in the
 * intent.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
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

public class UserGridVideoFragment extends Fragment{
	String username;
	GridVideoAdapter adapter;
	GridView grid;
	private ProgressBar progressBar1;
	private RelativeLayout rlnovideos;
	private SwipeRefreshLayout swipeContainer;
	/**
	 * Static, so every instance of this fragment shares one list; each onCreateView and each
	 * refresh replaces it, and the receivers' positions index whichever list is current.
	 */
	public static ArrayList<Feed> arrayListFeed;
	/**
	 * Gates scroll paging: cleared when a request starts and set again when it ends, whatever its
	 * outcome.
	 */
	private boolean load_more = false;
	/**
	 * Paging cursor; "-1" means both "no cursor yet" and "no more pages".
	 */
	private String minId = "-1";
	boolean _hasLoadedOnce = false;
	private BroadcastReceiver broadcastReceiver, likeReceiver;
	
	/**
	 * Builds a new fragment with the username argument that onCreateView reads; it does not change
	 * the instance it is called on.
	 */
	public UserGridVideoFragment newInstance(String username) {
		UserGridVideoFragment f = new UserGridVideoFragment();
        Bundle args = new Bundle();
        args.putString("username", username);
        f.setArguments(args);
        return f;
    }
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_grid, null);
        view.requestLayout();
        
        // The arguments must carry "username", as newInstance sets, or this line throws.
        username = getArguments().getString("username");
        grid = (GridView)view.findViewById(R.id.gridview);
        arrayListFeed = new ArrayList<>();
        adapter = new GridVideoAdapter(getActivity(), arrayListFeed, "UserGridVideoFragment");
        rlnovideos = (RelativeLayout)view.findViewById(R.id.rlnovideos);
        progressBar1 = (ProgressBar)view.findViewById(R.id.progressBarUserVideo);
        swipeContainer = (SwipeRefreshLayout)view.findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				// Resetting the cursor makes the refresh fetch the first page again.
				minId = "-1";
				new getVideoAsyncTask(username, true).execute();
			}
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.deleteVideo");
        // Removes the deleted item by its position; a missing position arrives as -1 and is
        // ignored, and an out-of-range one is caught and only logged.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	String intent_action = intent.getAction();
            	if (intent_action.equals("action.deleteVideo")) {
            		int position = intent.getIntExtra("PositionVideoInArray", -1);
            		if(position != -1)
                		try {
    						arrayListFeed.remove(position);
    						adapter.notifyDataSetChanged();
    					} catch (Exception e){
    						e.printStackTrace();
    					}
            	}
        	}
        };
        // Registered on the application context, so it must be unregistered on that same context,
        // which onDestroyView does.
        getActivity().getApplicationContext().registerReceiver(broadcastReceiver, intentFilter);
        IntentFilter likeIntentFilter = new IntentFilter();
        likeIntentFilter.addAction("action.likeUnlikeVideo");
        likeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	String intent_action = intent.getAction();
            	String menuType = intent.getStringExtra("menuType") ;
            	// Only like changes tagged for this fragment are applied, since other lists use
            	// other positions.
            	if (intent_action.equals("action.likeUnlikeVideo") && menuType.equals("UserGridVideoFragment")) {
            		int position = intent.getIntExtra("PositionVideoInArray", -1);
            		if(position != -1)
                		try {
                			String status = intent.getStringExtra("status");
                			if(arrayListFeed.size() > 0){
                				int totalLikes;
                				// Adjusts the count held as a string, e.g. "12" becomes "13" on
                				// like and "11" on unlike.
                				if(status.equals("like")){
                					arrayListFeed.get(position).setiLike(true);
                					totalLikes = Integer.valueOf(arrayListFeed.get(position).getTotallikes())+1;
                					arrayListFeed.get(position).setTotallikes(String.valueOf(totalLikes));
                				}else{
                					arrayListFeed.get(position).setiLike(false);
                					totalLikes = Integer.valueOf(arrayListFeed.get(position).getTotallikes())-1;
                					arrayListFeed.get(position).setTotallikes(String.valueOf(totalLikes));
                				}
                			}
    						adapter.notifyDataSetChanged();
    					} catch (Exception e){
    						e.printStackTrace();
    					}
            	}
        	}
        };
        getActivity().getApplicationContext().registerReceiver(likeReceiver, likeIntentFilter);
        // The first load shows the progress bar rather than the refresh spinner.
        new getVideoAsyncTask(username, false).execute();
        grid.setOnScrollListener(gridScrollListener);
    	return view;
	}
	@Override
	public void onDestroyView() {
		// onCreateView registers new receivers for each view
		getActivity().getApplicationContext().unregisterReceiver(broadcastReceiver);
		getActivity().getApplicationContext().unregisterReceiver(likeReceiver);
		super.onDestroyView();
	}
    /**
     * Fetches one page of videos for username after minId and appends it to arrayListFeed;
     * isRefresh chooses whether the list is replaced first and which spinner is stopped.
     */
    private class getVideoAsyncTask extends AsyncTask<String, Void, String> {
    	String username;
    	boolean isRefresh;
    	getVideoAsyncTask(String _username, boolean _isRefresh){
    		username = _username;
    		isRefresh = _isRefresh;
    	}
        //before making http calls    
        @Override
        protected void onPreExecute() {
        	// Blocks further scroll loads until this request finishes.
        	load_more = false;
        	if(isRefresh)
        		arrayListFeed = new ArrayList<Feed>();
            else 
            	progressBar1.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(String... arg0) {
        	String responseString=null;
        	if(Utils.isOnline()){
            		
	            HttpConnection httpCnx = new HttpConnection(getActivity());		        
		        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		        // The first page is requested without video_id; later pages send the last id
		        // received.
		        if(!minId.equals("-1"))
		        	postParameters.add(new BasicNameValuePair("video_id",minId));
		        postParameters.add(new BasicNameValuePair("discover_username",username));
		        //Do some Network Request
		        responseString=httpCnx.doPost("https://lorsaro.example/api/v1/user/getUserVideos",postParameters);
        	}else{
        		// Offline gives a local reply with response "false", so onPostExecute still parses
        		// JSON.
        		responseString = "{\"response\":\"false\"}";
        	}
        	return responseString;
        }
        @Override
        protected void onPostExecute(String result) {
            //process message
        	JSONObject jObj;
        	try {
				jObj = new JSONObject(result);
				boolean isOk = Utils.handleObjectData(getActivity(), jObj);
				if(isOk){
					JSONObject error = jObj.getJSONObject("error");
					String code = error.isNull("code") ? "" : error.getString("code");
					// Any error code other than "0", or a missing one, shows a generic error and
					// leaves the list unchanged.
					if(!code.equals("0"))
						Utils.showToast(getActivity(), getString(R.string.error_occurred));
					else{
						JSONObject data = jObj.getJSONObject("data");
						JSONArray videos = data.getJSONArray("videos");
						// An empty first page shows the no-videos view; an empty later page only
						// resets the cursor, which ends paging.
						if (videos.length() == 0 && minId.equals("-1"))
	        				rlnovideos.setVisibility(View.VISIBLE);
						else{
	        				if(videos.length() != 0){
								for (int i = 0; i < videos.length(); i++) {
									JSONObject feedObj = videos.getJSONObject(i);
									String vid = feedObj.getString("id");
									String fullname = feedObj.getString("fullName");
									String username = feedObj.getString("username");
									String photo = feedObj.getString("photo");
									String video_path = feedObj.getString("video_path");
									String video_image = feedObj.getString("video_image");
									String total_comments = feedObj.getString("total_comments");
									String total_likes = feedObj.getString("total_likes");
									String created = feedObj.getString("created");
									Boolean iLike = Boolean.valueOf(feedObj.getString("iLike"));
									// "comments" arrives as a JSON string. Only the first
									// comment's text is used, and an empty array gives an empty text.
									JSONArray commentsArr = new JSONArray(feedObj.getString("comments"));
									String comment_text = commentsArr.length() == 0 ? "" : commentsArr.getJSONObject(0).getString("comment_text");
			
									Feed myFeeds = new Feed(vid, username, fullname, photo, comment_text,
											video_path, video_image, created, total_likes, total_comments,
											iLike, false, FeedAdapter.Action.STOP);
									
									arrayListFeed.add(myFeeds);
									
									// The last item's id becomes the cursor, e.g. ids 30, 29, 28
									// leave minId at "28" for the next request.
									if(i == videos.length()-1)
	                					minId = vid; 
								}
								rlnovideos.setVisibility(View.GONE);
							}else
								minId = "-1";
	                    }
						swipeContainer.setVisibility(View.VISIBLE);
						// A new adapter is bound each time because a refresh replaces
						// arrayListFeed with a new list that the old adapter does not hold.
						adapter = new GridVideoAdapter(getActivity(), arrayListFeed, "UserGridVideoFragment");
						
						grid.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				// A missing key or bad value stops filling the page here, but the spinners below
				// are still reset.
				e.printStackTrace();
			}
			// Runs after success or failure, so the spinners stop and paging is enabled again.
			if(isRefresh)
				swipeContainer.setRefreshing(false);
			progressBar1.setVisibility(View.GONE);
        	load_more = true;
        }
     }
    private AbsListView.OnScrollListener gridScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            view.requestLayout();
        }

        @Override
        public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        	// Loads more when the last visible cell is the last item, e.g. first 9 with 6 visible
        	// and 15 items gives 15 == 15.
        	int lastInScreen = firstVisibleItem + visibleItemCount;
            if((lastInScreen == totalItemCount) && load_more){
            	// A cursor of "-1" at this point means the last page was empty, so no request is
            	// made.
            	if(!minId.equals("-1"))
        			new getVideoAsyncTask(username, false).execute();
        	}
        }
    };
}
