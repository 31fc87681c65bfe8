/*
 * Shows a scrollable feed of videos from followed users, loads it in pages, plays one video inline
 * at a time and passes comment, like, profile and report actions to other screens. onCreateView
 * first fills the list from a locally stored JSON feed. Later runs of the background task fetch
 * pages from the server, using minId (the id of the last item received) as a cursor, and a
 * pull-to-refresh resets that cursor so its result replaces the list. feedArrayList is shared by
 * the adapter, the scroll listener, the like/unlike receiver and the task, and load_more stops
 * scroll paging while a task runs. videpPlayerPosition and lastView together track the video that
 * is currently playing.
 */
package com.lorsaro;

import AsyncTask.ReportAsyncTask;
import AsyncTask.VideoHistoryLogAsyncTask;

import adapter.FeedAdapter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import custom.FeedContextMenu;
import custom.FeedContextMenuManager;

import java.util.ArrayList;

import model.Feed;
import model.User;
import model.VudvidUser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class FeedsFragment extends Fragment implements FeedAdapter.OnFeedItemClickListener, FeedAdapter.OnVideoItemClickListener, FeedContextMenu.OnFeedContextMenuItemClickListener {
		
	private FeedsFragment mFeedsFragment;
	private RelativeLayout rlnovideos;
	private RecyclerView rvFeed;
		private ArrayList<Feed> feedArrayList;
		/**
		 * Index in feedArrayList of the video playing inline, or -1 when none plays; lastView
		 * holds that item's view holder.
		 */
		private int videpPlayerPosition = -1;
		/**
		 * False from a task's onPreExecute until its onPostExecute, so reaching the bottom of the
		 * list cannot start a second page request meanwhile.
		 */
		private boolean load_more = false;
		/**
		 * Paging cursor: the id of the last feed item loaded, sent as video_id for the next page;
		 * "-1" means no cursor, and the next server page then replaces the list.
		 */
		private String minId = "-1";
		private User me;
		private FeedAdapter feedAdapter;
		/**
		 * Holder of the item last clicked in onVideoClick; the prepared and completion listeners
		 * read this field when they fire, not the holder they were set on.
		 */
		private FeedAdapter.CellFeedViewHolder mHolder;
		private SwipeRefreshLayout swipeContainer;
		public FeedAdapter.CellFeedViewHolder lastView;
		LinearLayoutManager linearLayoutManager;
	 	AlertDialog alertDialog;
	 	String[] reportVideoReasons = {"Nudity", "Copyright", "Spam"};
	 	/**
	 	 * Set in onReportClick before the dialog opens and read when a reason is tapped.
	 	 */
	 	String reportVideoId = null;
	 	private BroadcastReceiver likeUnlikeReceiver;
	 	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    View view = inflater.inflate(R.layout.feed_layout, container, false);
		    setHasOptionsMenu(false);
		    
		    mFeedsFragment = this;
		    
		    // initializing my global vars
			feedArrayList = new ArrayList<Feed>();
		    // Current user, compared by username in onUserClick so that tapping one's own name
		    // opens no profile.
		    me = Utils.getUserInfo(getActivity());
		    rlnovideos = (RelativeLayout) view.findViewById(R.id.rlnovideos);
		    rvFeed = (RecyclerView) view.findViewById(R.id.rvFeed);
		    swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
		    swipeContainer.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
		    
		    // Setup refresh listener which triggers new data loading
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                	// The list and its adapter keep the old items until the first page arrives in
                	// onPostExecute. Resetting minId makes the request fetch the first page.
                	minId = "-1";
                	new getVideosFeedsData(false).execute();
                }
            });
    
		    // setupFeed must run before the first task, because the task's local path reattaches
		    // and notifies the feedAdapter created there.
		    setupFeed();
		    // The first load reads only the locally stored feed; server pages come later from
		    // refresh, or from scrolling to the end, which needs the minId this read sets.
		    new getVideosFeedsData(true).execute();
		    
		    // receiver for like and unlike video from player
		    IntentFilter likeUnlikeFilter  = new IntentFilter("action.likeUnlikeVideo");
		    likeUnlikeReceiver = new BroadcastReceiver() {
   			    @Override
   			    public void onReceive(Context context, Intent intent) {
   			    	// menuType tells which list the position refers to; only broadcasts tagged
   			    	// "FeedsFragment" are applied to this list.
   			    	String menuType = intent.getStringExtra("menuType");
   			    	
   			        if (intent.getAction().equals("action.likeUnlikeVideo") && menuType.equals("FeedsFragment")) {
   			        	
		        		// get the position of liked / unliked video in the array
		    	        int position = intent.getIntExtra("PositionVideoInArray", -1);
		    	        
		    	        // A broadcast without a position extra gets -1 and is ignored.
		    	        if (position != -1){
		    	        	try{
		    	        		
		    	        		
		    	        		String status = intent.getStringExtra("status");
		    	        		if (feedArrayList.size() > 0) {
		    	        			int totalLikes;
		    	        			// Any status other than "like" counts as an unlike. The like
		    	        			// count is stored as a string, so it is parsed, changed by one
		    	        			// and stored back, e.g. "7" becomes "8" on a like.
		    	        			if (status.equals("like")){
		    	        				feedArrayList.get(position).setiLike(true);
		    	        				totalLikes = Integer.valueOf(feedArrayList.get(position).getTotallikes()) + 1;
		    	        				feedArrayList.get(position).setTotallikes(String.valueOf(totalLikes));
		    	        			}else{
		    	        				feedArrayList.get(position).setiLike(false);
		    	        				totalLikes = Integer.valueOf(feedArrayList.get(position).getTotallikes()) - 1;
		    	        				feedArrayList.get(position).setTotallikes(String.valueOf(totalLikes));
		    	        			}    	        			
		    	        		}
		    	        	
		    	        		feedAdapter.notifyDataSetChanged();
		    	        	}catch(Exception ex){
		    	        		ex.printStackTrace();
		    	        	}
		    	        }
					}
			    }
			};
			// Registered on the application context, which outlives this view, so onDestroyView
			// must unregister it.
			getActivity().getApplicationContext().registerReceiver(likeUnlikeReceiver ,likeUnlikeFilter);
			
		    return view;
		}
		
		@Override
		public void onDestroyView() {
			// onCreateView registers a new receiver for each view
			getActivity().getApplicationContext().unregisterReceiver(likeUnlikeReceiver);
			super.onDestroyView();
		}
		
		private void setupFeed() {
			// Returning 300 pixels of extra layout space lets items just beyond the screen be laid
			// out before they scroll into view.
			linearLayoutManager = new LinearLayoutManager(getActivity()) {
				@Override
				protected int getExtraLayoutSpace(RecyclerView.State state) {
					return 300;
				}
			};
			rvFeed.setLayoutManager(linearLayoutManager);

			feedAdapter = new FeedAdapter(getActivity(), feedArrayList, -1, "FeedsFragment");			
			rvFeed.setAdapter(feedAdapter);
			feedAdapter.updateItems(true);
			feedAdapter.setOnFeedItemClickListener(this);
			feedAdapter.setOnVideoItemClickListener(this);

			rvFeed.setOnScrollListener(new RecyclerView.OnScrollListener() {

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					// The context menu manager is told of each scroll before the playback handling
					// below.
					FeedContextMenuManager.getInstance().onScrolled(recyclerView, dx, dy);
										
					// Any scroll ends inline playback: the item goes back to STOP and its
					// thumbnail is shown again, so the item state and the visible view stay in
					// step.
					if(videpPlayerPosition != -1){
						feedArrayList.get(videpPlayerPosition).setStatus(FeedAdapter.Action.STOP);
						videpPlayerPosition = -1;
						lastView.videoImageSection.setVisibility(View.VISIBLE);
						lastView.videoSection.setVisibility(View.INVISIBLE);
					}
					
					// stop the video if scrolling
					if (lastView != null){
						lastView.videoPlayer.stopPlayback();
					}
				}
				
			   @Override
               public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				    // Paging needs all of these: more than one item, the last item visible, no
				    // task running and a cursor. Example: 10 items with last visible index 9 gives
				    // 9 >= 9, so the next page is requested with video_id set to minId, the id of
				    // the last item added.
				    int totalItemCount = linearLayoutManager.getItemCount();
				    int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
				    
				    if (totalItemCount > 1){
				    	if (lastVisibleItem >= totalItemCount - 1) {
				    		if (load_more){
				    			// minId is "-1" after an empty page, so scrolling requests nothing
				    			// more until a refresh sets a cursor again.
				    			if (!minId.equals("-1")){
				    				new getVideosFeedsData(false).execute();
				    			}
				    		}
				        }
				    }
			    }

			});
		}
				
		@Override
		public void onResume() {
			super.onResume();
		}
	
		@Override
		public void onCommentsClick(View v, int position) {
			Intent intent = new Intent(getActivity(), CommentsActivity.class);

			try{
				// If the item cannot be read, the exception is only printed and the comments
				// screen still opens, without these extras.
				intent.putExtra("video_id", feedArrayList.get(position).getId());
		        int[] startingLocation = new int[2];
		        v.getLocationOnScreen(startingLocation);
		        // Only the vertical screen coordinate of the tapped view is passed on.
		        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
			}catch(Exception ex){
				ex.printStackTrace();
			}
	        getActivity().startActivity(intent);
	        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}

		@Override
		public void onUserClick(View v, int position) {
			
			if (! me.getUsername().equals(feedArrayList.get(position).getUsername())){
				
				// The profile is built from the feed item alone, with its three counts given as
				// "0".
				VudvidUser vUser = new VudvidUser(null, null, feedArrayList.get(position).getFullname(),
							    feedArrayList.get(position).getUsername(), feedArrayList.get(position).getPicture(),
							    "0", "0", "0", false);
				Gson gS = new Gson();
				// The user goes to the profile screen as a Gson JSON string under the
				// "vUserObject" extra.
				String jsObject = gS.toJson(vUser);
			
				Intent i = new Intent();
				i.putExtra("vUserObject", jsObject);
				i.setClass(getActivity(), UserProfileActivity.class);
				
				startActivity(i);
			}
			
		}
	
		@Override
		public void onMoreClick(View v, int position) {
			FeedContextMenuManager.getInstance().toggleContextMenuFromView(v, position, this);
		}
	
		@Override
		public void onReportClick(int feedItem) {
			FeedContextMenuManager.getInstance().hideContextMenu();
			// The id is captured now because the dialog callback receives only the index of the
			// chosen reason.
			reportVideoId = feedArrayList.get(feedItem).getId();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			alertDialog = Utils.DialogListview(getActivity(), inflater, reportVideoReasons, getString(R.string.report), oclickListener);
		}
	
		
		@Override
		public void onLikersClick(View v, int position) {
			// The likers list opens only when the like count, parsed from its string form, is
			// above zero.
			if (Integer.valueOf(feedArrayList.get(position).getTotallikes()) > 0){
				
				Intent intent = new Intent(getActivity(), ListUsersActivity.class);
				Bundle bundle = new Bundle();
				
				bundle.putString("type", "likers");
			    bundle.putString("username", feedArrayList.get(position).getUsername());
			    bundle.putString("video_id", feedArrayList.get(position).getId());
				
			    intent.putExtras(bundle);
			    startActivity(intent);
			}
		}
	
		@Override
		public void onCancelClick(int feedItem) {
			FeedContextMenuManager.getInstance().hideContextMenu();
		}

		@Override
		public void onVideoClick(FeedAdapter.CellFeedViewHolder holder, final int position) {
			
			mHolder = holder;

			// Each click toggles the item: a STOP item logs a view and starts playing, and a PLAY
			// item is stopped.
			if (feedArrayList.get(position).getStatus() == FeedAdapter.Action.STOP){
				
				// register video in logs
				new VideoHistoryLogAsyncTask(getActivity(), feedArrayList.get(position).getId()).execute();
				
				// Only one video plays at a time, so the previous one is stopped and shows its
				// thumbnail again before this one starts.
				if (videpPlayerPosition != -1){
					feedArrayList.get(videpPlayerPosition).setStatus(FeedAdapter.Action.STOP);
					lastView.videoPlayer.stopPlayback();
					lastView.videoImageSection.setVisibility(View.VISIBLE);
					lastView.videoSection.setVisibility(View.INVISIBLE);
				}
				
				lastView = holder;
				videpPlayerPosition = position;
				
				feedArrayList.get(position).setStatus(FeedAdapter.Action.PLAY);
				
				// show the video and hide the image
				mHolder.progressBar.setVisibility(View.VISIBLE);
				mHolder.videoImageSection.setVisibility(View.INVISIBLE);
				mHolder.videoSection.setVisibility(View.VISIBLE);
				
				
				mHolder.videoPlayer.setVideoURI(Uri.parse(feedArrayList.get(position).getVideolink()));
				// Playback starts asynchronously once the media is prepared; the listener hides
				// the progress bar and starts the player held in mHolder at that moment.
				mHolder.videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaplayer) {
						try{
							mHolder.progressBar.setVisibility(View.INVISIBLE);
							mHolder.videoPlayer.start();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				 });
				
				// When the video ends, its item goes back to STOP and shows its thumbnail, and no
				// video is recorded as playing.
				mHolder.videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				    @Override
				    public void onCompletion(MediaPlayer mp) {
				    	feedArrayList.get(position).setStatus(FeedAdapter.Action.STOP);
				    	mHolder.videoImageSection.setVisibility(View.VISIBLE);
						mHolder.videoSection.setVisibility(View.INVISIBLE);
						videpPlayerPosition = -1;
				    }
				});
			} else if (feedArrayList.get(position).getStatus() == FeedAdapter.Action.PLAY) {
				// Clicking the playing item stops it and clears the playing index.
				lastView = holder;
				videpPlayerPosition = -1;
				mHolder.videoPlayer.stopPlayback();
				feedArrayList.get(position).setStatus(FeedAdapter.Action.STOP);
				mHolder.videoImageSection.setVisibility(View.VISIBLE);
				mHolder.videoSection.setVisibility(View.INVISIBLE);
			}
		}
		
		private AdapterView.OnItemClickListener oclickListener = new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick (AdapterView<?> adapter, View view, int position, long id) {
		    	// The dialog's row index maps directly to reportVideoReasons.
		    	new ReportAsyncTask(getActivity(), "videoreport", reportVideoId, reportVideoReasons[position].toLowerCase()).execute();
				alertDialog.dismiss();
		    }
		};
		

		/**
		 * One run either parses the locally stored feed (readFromLocal) or requests a page from
		 * the server. doInBackground returns "0" for the local path, and onPostExecute uses that
		 * marker to choose between adding cachedFeeds and parsing a server response. An AsyncTask
		 * can be executed only once, so each load creates a new task.
		 */
		private class getVideosFeedsData extends AsyncTask<Void, Void, String>{
	
			boolean readFromLocal;
			// the cached items, parsed off the UI thread and added to feedArrayList on it
			ArrayList<Feed> cachedFeeds = new ArrayList<Feed>();
			
			public getVideosFeedsData(boolean _readFromLocal){
				readFromLocal = _readFromLocal;
			}
			        
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread as soon as execute is called, so scroll paging is blocked
				// before the background work begins.
				load_more = false;
			}
			
		    @Override
			protected String doInBackground(Void... arg0) {
		    				    	
				boolean haveCnx = Utils.isOnline();
				String responseString;
				
				if (readFromLocal){
					
					// The stored feed is read as a JSON array of video objects with the same keys
					// as the server's data.videos; if nothing is stored, cachedFeeds stays empty.
					String str_feeds = Utils.getData(getActivity(), "datafollowingsvideos");
					if (str_feeds != null){
						try {
							
							JSONArray feedsArr = new JSONArray(str_feeds);
							
							// A malformed element ends the loop through the catch below, and the
							// items parsed before it stay in cachedFeeds.
							for (int i = 0; i < feedsArr.length(); i++) {
								JSONObject feedObj = feedsArr.getJSONObject(i);
								
								String vid = feedObj.getString("id");
								String fullname = feedObj.getString("fullName");
								String username = feedObj.getString("username");
								String photo = feedObj.getString("photo");
								String video_path = feedObj.getString("video_path");
								String video_image = feedObj.getString("video_image");
								String total_comments = feedObj.getString("total_comments");
								String total_likes = feedObj.getString("total_likes");
								String created = feedObj.getString("created");
								String str_iLike = feedObj.getString("iLike");
								Boolean iLike = Boolean.valueOf(str_iLike);
								
								// The comments value is read as a string and then parsed again as
								// an array.
								JSONArray commentsArr = new JSONArray(feedObj.getString("comments"));
								// Only the first comment's text is used. An empty "comments" array
								// gives an empty text.
								String comment_text = commentsArr.length() == 0 ? "" : commentsArr.getJSONObject(0).getString("comment_text");
								
								Feed myFeeds = new Feed(vid, username, fullname, photo, comment_text, video_path, video_image, created, total_likes, total_comments, iLike, false, FeedAdapter.Action.STOP);
								cachedFeeds.add(myFeeds);
								
								// The last cached item's id becomes the cursor, so the next server
								// request continues after the cached items.
								if (i == feedsArr.length() - 1){
									minId = vid;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// "0" is the marker that onPostExecute takes for a local read.
					responseString = "0";					
				}else{
					
					if (haveCnx){
						HttpConnection httpCnx = new HttpConnection(getActivity());
						ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			
						// No video_id is sent for a first page, whether at startup or after a
						// refresh.
						if (!minId.equals("-1")){
							postParameters.add(new BasicNameValuePair("video_id", minId));
						}
						
						responseString = httpCnx.doPost("https://api.example/api/v1/user/getUserFeeds", postParameters);
					}else{
						// Offline, a fixed JSON body is returned instead of making a request, and
						// onPostExecute passes it to Utils.handleObjectData like any response.
						responseString = "{\"response\":\"false\"}";
					}
					
				}
				
				return responseString;
			}
		    
		    @Override
			protected void onPostExecute(String result) {
		    	
		    	if (!readFromLocal){
		    		// Only network runs come from refresh or paging, so only they stop the refresh
		    		// spinner here; the local path stops it below.
		    		swipeContainer.setRefreshing(false);
		    	}
		    	
		    	if (! result.equals("0")){
					try {
						JSONObject jObj = new JSONObject(result);
						// If Utils.handleObjectData returns false, the list is left unchanged and
						// only the empty-view check and the load_more reset below run.
						if (Utils.handleObjectData(getActivity(), jObj)){
					    	String code;
							JSONObject error = jObj.getJSONObject("error");
							    
							// A null error code becomes "", which is not "0" and leads to the
							// error toast.
							if (error.isNull("code")) {
								code = "";
						    } else {
						        code = error.getString("code");
						    }
							
							// Only error code "0" counts as success.
							if (code.equals("0")){
								
								JSONObject data = jObj.getJSONObject("data");
								JSONArray videos = data.getJSONArray("videos");
								// a first page (no cursor sent: pull-to-refresh) replaces the items,
								// the playing one too
								if (minId.equals("-1")) {
									feedArrayList.clear();
									// The playing index is dropped as well, since after the clear
									// it would point at a different item.
									videpPlayerPosition = -1;
								}
					
								if (videos.length() != 0) {
									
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
										String str_iLike = feedObj.getString("iLike");
										Boolean iLike = Boolean.valueOf(str_iLike);
										
										JSONArray commentsArr = new JSONArray(feedObj.getString("comments"));
										String comment_text = commentsArr.length() == 0 ? "" : commentsArr.getJSONObject(0).getString("comment_text");
										
										Feed myFeeds = new Feed(vid, username, fullname, photo, comment_text, video_path, video_image, created, total_likes, total_comments, iLike, false, FeedAdapter.Action.STOP);
										feedArrayList.add(myFeeds);
										
										// The id of the page's last item becomes the cursor for
										// the next page.
										if(i == videos.length()-1){
											minId = vid;
										}
									}
									
									// A new adapter is built on every non-empty page, over the same
									// feedArrayList. The listeners go to mFeedsFragment
									// because `this` here is the task.
									feedAdapter = new FeedAdapter(getActivity(), feedArrayList, -1, "FeedsFragment");
									rvFeed.setAdapter(feedAdapter);
									feedAdapter.updateItems(true);
									feedAdapter.setOnFeedItemClickListener(mFeedsFragment);
									feedAdapter.setOnVideoItemClickListener(mFeedsFragment);
									feedAdapter.notifyDataSetChanged();
					
								}else{
									// An empty page clears the cursor, which stops scroll paging;
									// if this was a refresh, the list was already cleared above.
									minId = "-1";
									feedAdapter.notifyDataSetChanged();
								}
								
							} else {
								Utils.showToast(getActivity(), getString(R.string.error_occurred));
							}
				    	}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    	}else{
		    		// In the local-read path the cached items go into the same feedArrayList
		    		// instance that setupFeed gave to this adapter. Reattaching it and notifying
		    		// is enough to show them.
		    		feedArrayList.addAll(cachedFeeds);
		    		rvFeed.setAdapter(feedAdapter);
		    		feedAdapter.notifyDataSetChanged();
		    		swipeContainer.setRefreshing(false);
		    	}
		    	
		    	// The empty-state view follows the item count after every outcome, failures
		    	// included.
		    	if (feedArrayList.size() == 0){
		    		rlnovideos.setVisibility(View.VISIBLE);
		    	} else{
		    		rlnovideos.setVisibility(View.GONE);
		    	}
		    	
		    	// Paging is reopened for the scroll listener after every outcome, errors included.
		    	load_more = true;
			}
		}		
	
		// clear the options menu
		@Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			
	        menu.clear();
	        
	    }
}
