/*
 * Shows the comments on one video and lets the user post a comment, load older ones and delete
 * their own. onCreate reads the video id from the intent and starts two background jobs. One loads
 * friends from local storage for autocompletion, the other loads the first page of comments. It
 * then animates the panel open from the position the caller passed. Each AsyncTask posts to the
 * server on a worker thread and applies the reply on the UI thread to commentArrayList. That list
 * was given to CommentsAdapter and is reassigned from the adapter's addItem/addItems results.
 * minId carries the paging cursor between loads, and deleteCommentId with positionDeleteId carry
 * the row picked for deletion into the action mode.
 */
package com.lorsaro;

import adapter.CommentsAdapter;
import adapter.FriendAutocompleteAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import custom.RecyclerViewHeader;
import custom.SendCommentButton;
import custom.SpaceTokenizer;

import java.util.ArrayList;
import java.util.List;

import model.Comment;
import model.Friend;
import model.User;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.HttpConnection;
import utils.Utils;

public class CommentsActivity extends ActionBarActivity implements SendCommentButton.OnSendClickListener, CommentsAdapter.OnCommentItemClickListener {

	/**
	 * Intent extra key for the vertical pivot of the opening scale animation; a missing extra
	 * gives pivot 0.
	 */
	public static final String ARG_DRAWING_START_LOCATION = "arg_drawing_start_location";

	private ArrayList<Comment> commentArrayList;
	/**
	 * Holds one page of older comments during a load-more request until they are handed to
	 * commentsAdapter.addItems; recreated in each load-more onPreExecute.
	 */
	private ArrayList<Comment> TempCommentArrayList;
	private CommentsAdapter commentsAdapter;
	private List<Friend> mFriendList;
	private FriendAutocompleteAdapter autoCompleteAdapter;
	/**
	 * Own-comment row highlighted by onRowClick; deselected when another own row is clicked or the
	 * action mode ends.
	 */
	private View lastViewRowClicked = null;
	/**
	 * Id of the comment chosen in the delete action mode; reset to null after a successful delete.
	 */
	private String deleteCommentId = null;
    private String videoId = null;
	private int drawingStartLocation;
	/**
	 * Index in commentArrayList of that comment, or -1 when none is pending.
	 */
	private int positionDeleteId = -1;
	/**
	 * Paging cursor: "-1" means no cursor. Otherwise it holds the id of the last object in the
	 * latest comments array, sent as comment_id to fetch the next page.
	 */
	private String minId = "-1";

	LinearLayout contentRoot;
	LinearLayout llAddComment;
	MultiAutoCompleteTextView etComment;
	RelativeLayout rl_load_more;
	RecyclerView rvComments;
	RecyclerViewHeader mRecyclerHeader;
	SendCommentButton btnSendComment;
    private ProgressBar prgMoreCmnts;
    TextView load_more_comments;
    Button btn_more;
    private ActionMode mActionMode;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Comments");
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		contentRoot = (LinearLayout) findViewById(R.id.contentRoot);
		rl_load_more = (RelativeLayout) findViewById(R.id.rl_load_more);
		rvComments = (RecyclerView) findViewById(R.id.rvComments);
		llAddComment = (LinearLayout) findViewById(R.id.llAddComment);
		etComment = (MultiAutoCompleteTextView) findViewById(R.id.etComment);
		btnSendComment = (SendCommentButton) findViewById(R.id.btnSendComment);
		prgMoreCmnts = (ProgressBar) findViewById(R.id.progressBarMoreComments);
		load_more_comments = (TextView) findViewById(R.id.load_more_comments);

		// The tokenizer decides which stretch of the typed text autocompletion matches against, so
		// suggestions apply within a longer comment.
		etComment.setTokenizer(new SpaceTokenizer());
        mFriendList = new ArrayList<>();
        // Fills mFriendList off the UI thread; the autocomplete adapter is attached only in its
        // onPostExecute.
        new loadLocalFollowersAsyncTask().execute();

        videoId = getIntent().getStringExtra("video_id");

        commentArrayList = new ArrayList<>();
        // First load (loadingMore false) blocks with a progress dialog. setupComments below runs
        // in this same UI-thread pass, so commentsAdapter exists before the task's onPostExecute
        // uses it.
        new getVideoCommentsAsyncTask(false).execute();

		setupComments();
		setupSendCommentButton();

        load_more_comments.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // "-1" means either no page has been loaded yet or the last page came back empty,
                // so no request is sent.
                if (!minId.equals("-1")) {
                    new getVideoCommentsAsyncTask(true).execute();
                }
            }
        });

		drawingStartLocation = getIntent().getIntExtra(ARG_DRAWING_START_LOCATION, 0);
		// Only on a fresh start; after the activity is recreated from saved state, the intro
		// animation is skipped.
		if (savedInstanceState == null) {
			contentRoot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override public boolean onPreDraw() {
					// Removing the listener first makes the animation run once, on the first frame
					// after layout, when the view has its size.
					contentRoot.getViewTreeObserver().removeOnPreDrawListener(this);
					startIntroAnimation();
					return true;
				}
			});
		}
	}
	
	private void setupComments() {
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		rvComments.setLayoutManager(linearLayoutManager);
		rvComments.setHasFixedSize(true);

		// The adapter is not attached to the RecyclerView here; the first comments load attaches
		// it once the data has arrived.
		commentsAdapter = new CommentsAdapter(this, commentArrayList);
		commentsAdapter.setOnCommentItemClickListener(this);

		rvComments.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
		// Locks the adapter's animations as soon as the user starts dragging; sending a comment
		// unlocks them again.
		rvComments.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					commentsAdapter.setAnimationsLocked(true);
				}
			}
		});
	}


	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Every item returns true. Only Up acts, finishing without the slide-out used by
		// onBackPressed.
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return true;
	}

    private void setupSendCommentButton() {
		btnSendComment.setOnSendClickListener(this);
	}
	
	/**
	 * Starts the content at 10% height around drawingStartLocation with the add-comment bar 200 px
	 * lower. It grows to full height in 200 ms, then animateContent brings in the rows and the
	 * bar.
	 */
	private void startIntroAnimation() {
		contentRoot.setScaleY(0.1f);
		contentRoot.setPivotY(drawingStartLocation);
		llAddComment.setTranslationY(200);

		contentRoot.animate()
				.scaleY(1)
				.setDuration(200)
				.setInterpolator(new AccelerateInterpolator())
				.setListener(new AnimatorListenerAdapter() {
					@Override public void onAnimationEnd(Animator animation) {
						animateContent();
					}
				})
				.start();
	}

	private void animateContent() {
		commentsAdapter.updateItems();
		// Slides the add-comment bar back from its 200 px offset to its laid-out position.
		llAddComment.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(200).start();
	}

	@Override public void onBackPressed() {
		// Slides the whole content down by the screen height in 200 ms, and only then does the
		// default back. overridePendingTransition(0, 0) stops a second window animation on top.
		contentRoot.animate()
				.translationY(Utils.getScreenHeight(this))
				.setDuration(200)
				.setListener(new AnimatorListenerAdapter() {
					@Override public void onAnimationEnd(Animator animation) {
						CommentsActivity.super.onBackPressed();
						overridePendingTransition(0, 0);
					}
				})
				.start();
	}

	/**
	 * Hides the keyboard, then adds the comment to the list before the server answers. The new
	 * comment has an empty id and the time "now"; addVideoCommentAsyncTask later fills in the real
	 * id or takes the comment back out.
	 */
	@Override public void onSendClickListener(View v) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		if (validateComment()) {
            User me = Utils.getUserInfo(this);
            String comment_text = etComment.getText().toString().trim();

            Comment mycmnt = new Comment("", me.getId(), me.getUsername(), me.getFullname(), comment_text, me.getPhoto(), "now");

            commentArrayList = commentsAdapter.addItem(mycmnt);

			commentsAdapter.setAnimationsLocked(false);
			commentsAdapter.setDelayEnterAnimation(false);

			if (commentsAdapter.getItemCount() > 1) {
				// Scroll distance is estimated as the first child's height times the item count,
				// e.g. 120 px rows × 6 items = 720 px; RecyclerView stops at the end of its
				// content.
				rvComments.smoothScrollBy(0, rvComments.getChildAt(0).getHeight() * commentsAdapter.getItemCount());
			}

			// Cleared only after comment_text has been read, since the failure path restores this
			// text.
			etComment.setText(null);

            // The same Comment instance is passed so the reply can set its id or remove exactly
            // that object.
            new addVideoCommentAsyncTask(comment_text, mycmnt).execute();

            commentsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Empty and whitespace-only input both play the shake animation on the send button and return
	 * false.
	 */
	private boolean validateComment() {
		boolean valid = false;
		if (TextUtils.isEmpty(etComment.getText())) {
			btnSendComment.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_error));
		} else if (Utils.isWhitespace(etComment.getText().toString())) {
            btnSendComment.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_error));
        }else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Tapping a user's image does nothing on this screen.
	 */
	@Override public void onUserImageClick(View v, int position) {

	}

    /**
     * Sends one new comment for videoId and reconciles the optimistic entry added in
     * onSendClickListener.
     */
    private class addVideoCommentAsyncTask extends AsyncTask<Void, Void, String> {
        String commentText;
        Comment comment;

        private addVideoCommentAsyncTask(String _commentText, Comment _comment) {
            commentText = _commentText;
            comment = _comment;
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(Void... params) {
            String responseString;
            // Offline gives a local JSON reply without an "error" object. If handleObjectData
            // accepts it, getJSONObject("error") throws, the catch logs it, and the optimistic
            // comment stays with its empty id.
            if (!Utils.isOnline()) {
                responseString = "{\"response\":\"false\"}";
            } else {

                HttpConnection httpCnx = new HttpConnection(CommentsActivity.this);
                ArrayList<NameValuePair> postParameters = new ArrayList<>();

                postParameters.add(new BasicNameValuePair("video_id", videoId));
                postParameters.add(new BasicNameValuePair("comment_text", commentText));

                responseString = httpCnx.doPost("https://api.example/api/v1/video/addComment", postParameters);
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jObj = new JSONObject(result);
                boolean isOk = Utils.handleObjectData(CommentsActivity.this, jObj);
                if (isOk) {
                    JSONObject error = jObj.getJSONObject("error");
                    String code = "";
                    // A null code becomes "", which counts as failure because only "0" means
                    // success.
                    if (error.isNull("code")) {
                        code = "";
                    } else {
                        code = error.getString("code");
                    }
                    if (!code.equals("0")) {
                        Utils.showToast(CommentsActivity.this, getString(R.string.error_occurred));
                        // On failure the optimistic comment is removed through List.remove(Object)
                        // and its text is put back in the box so the user can resend.
                        commentArrayList.remove(comment);
                        commentsAdapter.notifyDataSetChanged();
                        etComment.setText(commentText);

                    } else {
                        String lastCommentId = jObj.getString("comment_id");
                        // The server-assigned id replaces the empty one; deleting this comment
                        // later sends this id.
                        comment.setId(lastCommentId);
                        commentsAdapter.notifyDataSetChanged();
                    }

                    // Reached after either outcome, but only when handleObjectData accepted the
                    // reply.
                    btnSendComment.setCurrentState(SendCommentButton.STATE_DONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads one page of comments. loadingMore false is the first load into commentArrayList; true
     * fetches older comments before minId into TempCommentArrayList.
     */
    private class getVideoCommentsAsyncTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        boolean loadingMore;

        private getVideoCommentsAsyncTask(boolean _loadingMore) {
            loadingMore = _loadingMore;

        }

        @Override
        protected void onPreExecute() {
            // Load-more hides the link and shows the inline spinner instead of the modal dialog
            // used for the first load.
            if (loadingMore) {
                TempCommentArrayList = new ArrayList<>();
                load_more_comments.setVisibility(View.INVISIBLE);
                prgMoreCmnts.setVisibility(View.VISIBLE);
            } else {
                progressDialog = ProgressDialog.show(CommentsActivity.this, "", getString(R.string.please_wait), true);
            }
        }
        @Override
        protected String doInBackground(Void... params) {
            String responseString;
            if (!Utils.isOnline()) {
                responseString = "{\"response\":\"false\"}";
            } else {

                HttpConnection httpCnx = new HttpConnection(CommentsActivity.this);
                ArrayList<NameValuePair> postParameters = new ArrayList<>();

                postParameters.add(new BasicNameValuePair("video_id", videoId));

                // The cursor is sent only once a previous page has set it.
                if (!minId.equals("-1")) {
                    postParameters.add(new BasicNameValuePair("comment_id", minId));
                }
                responseString = httpCnx.doPost("https://api.example/api/v1/video/getVideoComments", postParameters);
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog!=null && !loadingMore && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                JSONObject jObj = new JSONObject(result);
                boolean isOk = Utils.handleObjectData(CommentsActivity.this, jObj);
                if (isOk) {
                    JSONObject error = jObj.getJSONObject("error");
                    String code = "";
                    if (error.isNull("code")) {
                        code = "";
                    } else {
                        code = error.getString("code");
                    }
                    if (code.equals("0")) {
                        JSONObject data = jObj.getJSONObject("data");
                        JSONArray commentsJsonArray = data.getJSONArray("comments");
                        // An empty page clears the cursor and hides the whole load-more row. A
                        // page under 15 hides only the link, treating it as the last page; e.g. 9
                        // comments hide the link but still set minId.
                        if (commentsJsonArray.length() == 0) {
                            minId = "-1";
                            rl_load_more.setVisibility(View.GONE);
                        } else if (commentsJsonArray.length() < 15){
                            load_more_comments.setVisibility(View.GONE);
                        }

                        // Walks the array backwards, so the last JSON object is added first. For
                        // ids [a, b, c], comments are added c, b, a and minId becomes c from the
                        // first pass (i == length-1).
                        for (int i=commentsJsonArray.length()-1; i>=0; i--) {
                            JSONObject commentObj = commentsJsonArray.getJSONObject(i);
                            String comment_id = commentObj.getString("id");
                            String fullname = commentObj.getString("fullName");
                            String user_id = commentObj.getString("user_id");
                            String username = commentObj.getString("username");
                            String photo = commentObj.getString("photo");
                            String comment_text = commentObj.getString("comment_text");
                            String created = commentObj.getString("created");

                            if (i == commentsJsonArray.length()-1) {
                                minId = commentObj.getString("id");
                            }

                            Comment cmnt = new Comment(comment_id, user_id, username, fullname, comment_text, photo, created);
                            // Load-more pages go to the temporary list for addItems; the first
                            // page is appended directly to the list the adapter was built with.
                            if (loadingMore) {
                                TempCommentArrayList.add(cmnt);
                            } else {
                                commentArrayList.add(cmnt);
                            }
                        }
                    } else {
                        Utils.showToast(CommentsActivity.this, getString(R.string.error_occurred));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs after errors too. Load-more merges the possibly empty temp list and scrolls to
            // the top. It shows the link again only if still INVISIBLE, so a GONE link from a
            // short page stays hidden.
            if (loadingMore) {
                commentArrayList = commentsAdapter.addItems(TempCommentArrayList);
                commentsAdapter.notifyDataSetChanged();
                rvComments.smoothScrollToPosition(0);
                if (load_more_comments.getVisibility() == View.INVISIBLE) load_more_comments.setVisibility(View.VISIBLE);
                prgMoreCmnts.setVisibility(View.GONE);
            } else {
                // The first load attaches the adapter here and scrolls to the last item.
                rvComments.setAdapter(commentsAdapter);
                if (commentsAdapter.getItemCount() > 0) {
                    rvComments.smoothScrollToPosition(commentsAdapter.getItemCount()-1);
                }
            }
        }
    }

    @Override
    public void onRowClick(View v, int position) {
        User usr = Utils.getUserInfo(this);
        if (commentArrayList.get(position).getUserId().equals(usr.getId())) {
            if (lastViewRowClicked != null) lastViewRowClicked.setSelected(false);
            // Assigned before startActionMode so onDestroyActionMode always has a row to deselect.
            lastViewRowClicked = v;

            mActionMode = startActionMode(mActionModeCallback);
            deleteCommentId = commentArrayList.get(position).getId();
            positionDeleteId = position;
            v.setSelected(true);
        }
    }

    /**
     * Context action bar offering deletion of the comment chosen in onRowClick.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            mode.setTitle("Delete your Comment");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_delete_comment:
                    // Uses the id and position stored by onRowClick; mode.finish() leads to
                    // onDestroyActionMode, which clears the row highlight.
                    new deleteVideoCommentAsyncTask(deleteCommentId, positionDeleteId).execute();
                    mode.finish(); // Action picked, so close the CAB
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            lastViewRowClicked.setSelected(false);
        }
    };

    /**
     * Deletes one comment on the server. The list position is captured when the task is created
     * and used to remove the row locally on success.
     */
    private class deleteVideoCommentAsyncTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        String commentId;
        int position;

        private deleteVideoCommentAsyncTask(String _commentId, int _position) {
            commentId = _commentId;
            position = _position;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(CommentsActivity.this, "", getString(R.string.please_wait), true);
        }
        @Override
        protected String doInBackground(Void... params) {
            String responseString;
            if (!Utils.isOnline()) {
                // Same local offline reply as the other tasks; lacking "error", it ends in the
                // catch without changing the list.
                responseString = "{\"response\":\"false\"}";
            } else {

                HttpConnection httpCnx = new HttpConnection(CommentsActivity.this);
                ArrayList<NameValuePair> postParameters = new ArrayList<>();

                postParameters.add(new BasicNameValuePair("video_id", videoId));
                postParameters.add(new BasicNameValuePair("comment_id", commentId));

                responseString = httpCnx.doPost("https://api.example/api/v1/video/deleteComment", postParameters);
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                JSONObject jObj = new JSONObject(result);
                boolean isOk = Utils.handleObjectData(CommentsActivity.this, jObj);
                if (isOk) {
                    JSONObject error = jObj.getJSONObject("error");
                    String code = "";
                    if (error.isNull("code")) {
                        code = "";
                    } else {
                        code = error.getString("code");
                    }
                    if (!code.equals("0")) {
                        Utils.showToast(CommentsActivity.this, getString(R.string.error_occurred));
                    } else {
                        // Removes by index, then scrolls to the newest end and clears the
                        // pending-delete state.
                        commentArrayList.remove(position);
                        commentsAdapter.notifyDataSetChanged();
                        if (commentsAdapter.getItemCount() > 0) {
                            rvComments.smoothScrollToPosition(commentsAdapter.getItemCount()-1);
                        }

                        deleteCommentId = null;
                        positionDeleteId = -1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the locally stored "datafriends" JSON array into mFriendList for autocompletion.
     */
    private class loadLocalFollowersAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Void doInBackground(Void... params) {
            String str_friends = Utils.getData(CommentsActivity.this, "datafriends");
            JSONArray feedsArr;
            try {
                // Nothing stored leaves the list empty. A JSON error stops the loop but keeps the
                // friends read so far.
                if(str_friends != null){
                    feedsArr = new JSONArray(str_friends);
                    for (int i = 0; i < feedsArr.length(); i++) {
                        // Each element is a JSON object stored as a string, so it is read as text
                        // and parsed again.
                        String jsonStr = feedsArr.getString(i);
                        JSONObject feedObj = new JSONObject(jsonStr);
                        String uid = feedObj.getString("id");
                        String fullname = feedObj.getString("fullName");
                        // The username gets an "@" prefix before it is stored in the Friend.
                        String username = "@"+feedObj.getString("username");
                        String photo = feedObj.getString("photo");
                        Friend frnd = new Friend(uid, fullname, username, photo);
                        mFriendList.add(frnd);
                    }

                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            autoCompleteAdapter = new FriendAutocompleteAdapter(mFriendList, CommentsActivity.this);
            // Suggestions start after two characters of the current token have been typed.
            etComment.setThreshold(2);
            etComment.setAdapter(autoCompleteAdapter);
        }
    }

}
