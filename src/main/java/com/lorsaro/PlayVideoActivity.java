/*
 * Shows one video in a single-item RecyclerView feed, which lets a user play it, open its
 * comments, likers or author, and delete or report it. The video comes either from a
 * Gson-serialized Feed in the launching intent or, when that extra is missing, from a server fetch
 * by video_id that fills feedArrayList and refreshes the adapter later. Taps reach this activity
 * through the adapter's click listeners, and playback state lives in each Feed's status together
 * with videpPlayerPosition. The options menu shows delete to the video's owner and report to
 * others. A confirmed delete broadcasts the removed grid position and closes the screen.
 */
package com.lorsaro;

import AsyncTask.ReportAsyncTask;

import adapter.FeedAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import custom.FeedContextMenu;
import custom.FeedContextMenuManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import model.Feed;
import model.User;
import model.VudvidUser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class PlayVideoActivity extends ActionBarActivity implements FeedAdapter.OnFeedItemClickListener, FeedAdapter.OnVideoItemClickListener, FeedContextMenu.OnFeedContextMenuItemClickListener {

    public ImageButton btnComments;
    public ImageButton btnLike;
    public ImageButton btnMore;
    ProgressBar progressBar;
    RecyclerView rvFeed;
    TextSwitcher tsLikesCounter;

    private SwipeRefreshLayout swipeContainer;
    private ArrayList<Feed> feedArrayList = new ArrayList<Feed>();
    private FeedAdapter feedAdapter;
    /**
     * Index from the launching intent, or -1 when the extra is absent; it is only passed on to the
     * adapter.
     */
    private int positionVideoInArray;

    /**
     * Index in feedArrayList of the video now playing, or -1 when none is; onVideoClick and the
     * completion listener keep it in step with each Feed's PLAY or STOP status.
     */
    private int videpPlayerPosition = -1;
    /**
     * Holder of the cell last tapped; the prepared and completion listeners reach the player and
     * its sections through this field.
     */
    private FeedAdapter.CellFeedViewHolder mHolder;
    private ProgressBar progressBarFeed;
    private String menuType;
    Menu mymenu;
    /**
     * The single video on this screen, set in onCreate from the intent or later by
     * getVideoAsyncTask; until then it is null.
     */
    Feed feedObject;

    private User me;
    String videoFolder;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feed_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        rvFeed = (RecyclerView) findViewById(R.id.rvFeed);
        progressBarFeed  = (ProgressBar) findViewById(R.id.progressBarFeed);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        // Swipe-to-refresh is switched off because this screen has nothing to reload.
        swipeContainer.setEnabled(false);
        swipeContainer.setRefreshing(false);

        me 				= Utils.getUserInfo(this);
        // Folder on external storage where downloadVideosAsyncTask writes video files, created on
        // first use.
        videoFolder 	= Environment.getExternalStorageDirectory().toString() + "/" + "Lorsaro" + "/Videos";


        positionVideoInArray = getIntent().getIntExtra("PositionVideoInArray", -1);
        String target = this.getIntent().getStringExtra("feedObject");
        menuType      = this.getIntent().getStringExtra("menuType");

        if(target != null && !target.isEmpty()) {

            Gson gS = new Gson();
            // The JSON must match Feed's fields; autoplay is then set so the adapter can start the
            // video without a tap.
            feedObject = gS.fromJson(target, Feed.class);
            feedObject.setAutoplay(true);

            feedArrayList.add(feedObject);

        }else {

            // no feed passed in: load the video from the server by its id
            String video_id = getIntent().getStringExtra("video_id");
            // The task's onPostExecute runs on the main thread only after onCreate returns, so
            // setupFeed below has already set feedAdapter when the fetched video is added.
            new getVideoAsyncTask(video_id).execute();
        }

        setupFeed();
    }

    private void setupFeed() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out an extra 300 pixels of content beyond the visible area, so cells just
                // off screen are bound before they scroll in.
                return 300;
            }
        };

        rvFeed.setLayoutManager(linearLayoutManager);

        feedAdapter = new FeedAdapter(this, feedArrayList, positionVideoInArray, menuType);
        feedAdapter.setOnFeedItemClickListener(this);
        feedAdapter.setOnVideoItemClickListener(this);
        rvFeed.setAdapter(feedAdapter);

        rvFeed.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Scroll events go to the shared context-menu manager so an open menu can react
                // while the list moves.
                FeedContextMenuManager.getInstance().onScrolled(recyclerView, dx, dy);
            }

        });

    }

    @Override
    public void onCommentsClick(View v, int position) {
        // The comments screen gets the video id plus the tapped view's on-screen y coordinate as
        // its start location; the id comes from feedObject, not from position.
        final Intent intent = new Intent(getApplicationContext(), CommentsActivity.class);

        int[] startingLocation = new int[2];
        v.getLocationOnScreen(startingLocation);
        intent.putExtra("video_id", feedObject.getId());
        intent.putExtra("arg_drawing_start_location", startingLocation[1]);
        startActivity(intent);
        // Passing 0 for both animations turns off the default activity transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onUserClick(View v, int position) {

        // Tapping the author opens a profile only for other users; the profile object carries just
        // the name, username and picture from the feed, with its counters set to "0".
        if(!me.getUsername().equals(feedObject.getUsername()))
        {
            VudvidUser vUser = new VudvidUser(null, null, feedObject.getFullname(), feedObject.getUsername(), feedObject.getPicture(), "0", "0", "0", false);
            Gson gS = new Gson();
            String jsObject = gS.toJson(vUser);

            Intent i = new Intent();
            i.putExtra("vUserObject", jsObject);
            i.setClass(this, UserProfileActivity.class);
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
        // The id is saved before the dialog opens because oclickListener reads reportVideoId when
        // a reason is chosen.
        reportVideoId = feedArrayList.get(feedItem).getId();

        LayoutInflater inflater = getLayoutInflater();
        alertDialog = Utils.DialogListview(this, inflater, reportVideoReasons, getString(R.string.report), oclickListener);

    }

    @Override
    public void onLikersClick(View v, int position) {

        // Total likes is held as a string and parsed here; the likers list opens only when the
        // count is above zero, and a non-numeric value would throw NumberFormatException.
        if(Integer.valueOf(feedArrayList.get(position).getTotallikes()) > 0) {
            Intent intent = new Intent(this, ListUsersActivity.class);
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
        // Tapping a stopped video starts it and tapping a playing one stops it. For example,
        // tapping item 0 while it is STOP sets videpPlayerPosition to 0 and its status to PLAY,
        // and when it ends the completion listener puts it back to STOP and -1.
        if(feedArrayList.get(position).getStatus()==FeedAdapter.Action.STOP) {

            // A different video is already marked playing, so its status is reset to STOP before
            // the new one starts.
            if(videpPlayerPosition!=-1) {

                feedArrayList.get(videpPlayerPosition).setStatus(FeedAdapter.Action.STOP);
                mHolder.videoPlayer.stopPlayback();
                mHolder.videoImageSection.setVisibility(View.VISIBLE);
                mHolder.videoSection.setVisibility(View.INVISIBLE);

            }

            videpPlayerPosition = position;

            feedArrayList.get(position).setStatus(FeedAdapter.Action.PLAY);
            // The spinner stays visible from setVideoURI until the player reports it is prepared.
            mHolder.progressBar.setVisibility(View.VISIBLE);
            mHolder.videoImageSection.setVisibility(View.INVISIBLE);
            mHolder.videoSection.setVisibility(View.VISIBLE);
            mHolder.videoPlayer.setVideoURI(Uri.parse(feedArrayList.get(position).getVideolink()));
            mHolder.videoPlayer.requestFocus();


            mHolder.videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaplayer) {
                    try {

                        mHolder.progressBar.setVisibility(View.INVISIBLE);
                        // Playback starts only in onPrepared, after the source is ready.
                        mHolder.videoPlayer.start();

                    }catch(Exception ex) { ex.printStackTrace(); }
                }
            });

            mHolder.videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restores the thumbnail and clears the playing index when the clip ends, so
                    // the next tap starts it again.
                    feedArrayList.get(position).setStatus(FeedAdapter.Action.STOP);
                    mHolder.videoImageSection.setVisibility(View.VISIBLE);
                    mHolder.videoSection.setVisibility(View.INVISIBLE);
                    videpPlayerPosition = -1;
                }
            });


        }else if(feedArrayList.get(position).getStatus()==FeedAdapter.Action.PLAY)
        {
            // Same reset as on completion, but done at once because the user stopped playback.
            videpPlayerPosition = -1;
            mHolder.videoPlayer.stopPlayback();
            feedArrayList.get(position).setStatus(FeedAdapter.Action.STOP);
            mHolder.videoImageSection.setVisibility(View.VISIBLE);
            mHolder.videoSection.setVisibility(View.INVISIBLE);

        }
    }



    @Override
    protected void onStart() {
        super.onStart();
        Tracker t = ( (GoogleTracks) getApplication()).getTracker(GoogleTracks.TrackerName.APP_TRACKER);

        // Each call records a screen view under this name with the application's Google Analytics
        // tracker.
        t.setScreenName("Play Video Activity");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
    @Override
    protected void onStop() {
        super.onStop();

        Tracker t = ((GoogleTracks) getApplication()).getTracker(GoogleTracks.TrackerName.APP_TRACKER);

        t.setScreenName("Play Video Activity");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        mymenu = menu;
        getMenuInflater().inflate(R.menu.playvideoview, menu);

        // feedObject is still null while the server fetch is pending; getVideoAsyncTask then sets
        // the item's visibility itself.
        if(feedObject!=null) {

            // Owners get the delete item; other users get report, but only for videos whose Feed
            // is not marked local.
            if(feedObject.getUsername().equals(me.getUsername())) {

                mymenu.findItem(R.id.action_delete_video).setVisible(true);
            }else if(!feedObject.isLocal()){

                mymenu.findItem(R.id.action_report).setVisible(true);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_delete_video:
                // Deletion runs right away, with no confirmation step, and the task finishes the
                // activity on success.
                new deleteVideoAsyncTask().execute();
                break;
            case R.id.action_report:
                // The single video on this screen sits at index 0 of feedArrayList.
                onReportClick(0);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Posts the current video's id to the delete endpoint and, on a zero error code, tells the
     * grid which item to drop.
     */
    private class deleteVideoAsyncTask extends AsyncTask<Void, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PlayVideoActivity.this, "", getString(R.string.please_wait), true);
        }
        @Override
        protected String doInBackground(Void... voids) {
            String responseString;

            boolean haveCnx = Utils.isOnline();
            if(!haveCnx) {
                // Offline, a fixed false response goes through the same parsing in onPostExecute
                // as a server reply.
                responseString = "{\"response\":\"false\"}";
            }else {
                HttpConnection httpCnx = new HttpConnection(PlayVideoActivity.this);

                ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("video_id", feedObject.getId()));

                responseString = httpCnx.doPost("https://videoapp.example/api/v1/video/deleteVideo", postParameters);
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            try{

                JSONObject jObj = new JSONObject(result);
                // Only when Utils.handleObjectData accepts the reply is the error code read;
                // otherwise nothing else happens here.
                boolean isOk = Utils.handleObjectData(PlayVideoActivity.this, jObj);

                if(isOk) {
                    JSONObject error = jObj.getJSONObject("error");
                    String code;

                    // A null code becomes the empty string, which is not "0", so it counts as an
                    // error.
                    if (error.isNull("code"))
                        code = "";
                    else
                        code = error.getString("code");

                    if (!code.equals("0")) {
                        Utils.showToast(PlayVideoActivity.this, getString(R.string.error_occurred));
                    } else {
                        // tell the profile grid which of its items was removed, wherever the player was opened from
                        int position = -1;
                        // The loop does not stop at a match, so the last matching index wins; with
                        // a null grid list or no match, -1 is broadcast.
                        for (int i = 0; UserGridVideoFragment.arrayListFeed != null && i < UserGridVideoFragment.arrayListFeed.size(); i++)
                            if (UserGridVideoFragment.arrayListFeed.get(i).getId().equals(feedObject.getId())) position = i;
                        Intent data = new Intent("action.deleteVideo");
                        data.putExtra("PositionVideoInArray", position);
                        // Receivers of "action.deleteVideo" get the grid index through the same
                        // "PositionVideoInArray" key used by the launching intent.
                        sendBroadcast(data);
                        finish();
                    }
                }

            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Copies the video at urlPath into videoFolder under a "tmp_" file name; it reports only
     * success or failure.
     */
    private class downloadVideosAsyncTask extends AsyncTask<Void, String, Boolean> {
        File myvideo;
        ProgressDialog progressDialog;
        File videoDir;
        String videofilename;
        String urlPath;

        public downloadVideosAsyncTask(String _url) {
            urlPath = _url;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PlayVideoActivity.this, "", getString(R.string.Downloading_video_wait), true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Builds names like "video_" plus nine generated digits plus ".mp4"; the file written
            // is that name with a "tmp_" prefix.
            videofilename = "video_" + Utils.generateNumber(9) + ".mp4";
            videoDir = new File(videoFolder);
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }

            Boolean downloaded;
            try {
                myvideo = new File(videoDir, "tmp_" + videofilename);
                if (!myvideo.exists()) {
                    myvideo.createNewFile();
                }

                URL u = new URL(urlPath);
                // The buffer is sized from the Content-Length the server reports for the URL, on a
                // connection separate from the download stream.
                int contentLength = u.openConnection().getContentLength();

                // read the whole video into memory, then write it to the file
                DataInputStream stream = new DataInputStream(u.openStream());
                byte[] buffer = new byte[contentLength];
                // readFully blocks until the buffer is full, or throws if the stream ends first.
                stream.readFully(buffer);
                stream.close();

                DataOutputStream fos = new DataOutputStream(new FileOutputStream(myvideo));
                fos.write(buffer);
                fos.flush();
                fos.close();
                downloaded = true;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a kind of IOException, so both cases give the same
                // false result and the toast shown in onPostExecute.
                downloaded = false;
            } catch (IOException e) {
                downloaded = false;
            }
            return downloaded;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if (!result) {
                Utils.showToast(PlayVideoActivity.this, getString(R.string.error_occurred));
            }
        }
    }

    /**
     * Fetches one video by id for the case where no Feed came with the intent, turns the reply
     * into a Feed and adds it to the list.
     */
    private class getVideoAsyncTask extends AsyncTask<String, Void, String> {
        String video_id;

        getVideoAsyncTask(String _videoid) {
            video_id = _videoid;
        }

        @Override
        protected void onPreExecute() {
            // The spinner is hidden again only when handleObjectData accepts the reply.
            progressBarFeed.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(final String... params) {
            String responseString;

            boolean haveCnx = Utils.isOnline();
            if(!haveCnx) {
                // Offline, the same fixed false response used by the delete task is parsed in
                // onPostExecute.
                responseString = "{\"response\":\"false\"}";
            }else {
                HttpConnection httpCnx = new HttpConnection(PlayVideoActivity.this);

                ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("video_id", video_id));

                responseString = httpCnx.doPost("https://videoapp.example/api/v1/video/getVideo", postParameters);
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            try{

                JSONObject jObj = new JSONObject(result);
                boolean isOk = Utils.handleObjectData(PlayVideoActivity.this, jObj);

                if(isOk) {
                    JSONObject error = jObj.getJSONObject("error");
                    String code;

                    if (error.isNull("code"))
                        code = "";
                    else
                        code = error.getString("code");

                    // As with delete, a null code maps to "" and shows the error toast.
                    if (!code.equals("0")) {
                        Utils.showToast(PlayVideoActivity.this, getString(R.string.error_occurred));
                    } else {

                        JSONObject data = jObj.getJSONObject("data");
                        JSONObject videoObj = data.getJSONObject("videos");
                        // An empty "videos" object means no video was found, so the activity
                        // closes with an error toast.
                        if(!videoObj.toString().equals("{}")) {

                            String vid            		= videoObj.getString("id");
                            String fullname            	= videoObj.getString("fullName");
                            String username    			= videoObj.getString("username");
                            String photo    			= videoObj.getString("photo");
                            String video_path    		= videoObj.getString("video_path");
                            String video_image    		= videoObj.getString("video_image");
                            String total_comments    	= videoObj.getString("total_comments");
                            String total_likes    		= videoObj.getString("total_likes");
                            String created    			= videoObj.getString("created");
                            // Boolean.valueOf is true only for the string "true", in any case; any
                            // other value, null included, gives false.
                            Boolean iLike 				= Boolean.valueOf(videoObj.getString("iLike"));


                            // The comments field holds a JSON array as a string, so it is parsed
                            // again; only the first comment's text is kept, or "" when there are
                            // none.
                            JSONArray commentsArr = new JSONArray(videoObj.getString("comments"));
                            String comment_text = commentsArr.length() == 0 ? "" : commentsArr.getJSONObject(0).getString("comment_text");

                            // New Feeds start in STOP status, so the first tap in onVideoClick
                            // starts playback.
                            feedObject = new Feed(vid, username, fullname, photo, comment_text, video_path, video_image, created, total_likes, total_comments, iLike, false, FeedAdapter.Action.STOP);
                            feedArrayList.add(feedObject);


                            if(mymenu == null) {
                                // the menu, made after this reply, shows the item (onCreateOptionsMenu)
                            }else if(feedObject.getUsername().equals(me.getUsername())) {
                                mymenu.findItem(R.id.action_delete_video).setVisible(true);
                            }else{
                                mymenu.findItem(R.id.action_report).setVisible(true);
                            }
                        }
                        else
                        {
                            finish();
                            Utils.showToast(PlayVideoActivity.this, getString(R.string.error_occurred));
                        }
                    }

                    progressBarFeed.setVisibility(View.GONE);

                    // The adapter shares feedArrayList, so the added Feed appears once the data
                    // change is reported.
                    feedAdapter.notifyDataSetChanged();
                    feedAdapter.updateItems(true);



                }// end of 'if Ok'


            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    String[] reportVideoReasons = {"Nudity", "Copyright", "Spam"};
    String reportVideoId = null;
    AlertDialog alertDialog;

    private AdapterView.OnItemClickListener oclickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

            // which is the tapped row, which indexes reportVideoReasons; the video id was stored
            // by onReportClick before the dialog opened.
            ReportAsyncTask reportAsyncTask = new ReportAsyncTask(PlayVideoActivity.this, "videoreport", reportVideoId, reportVideoReasons[which].toLowerCase());
            reportAsyncTask.execute();
            alertDialog.dismiss();
        }
    };


}
