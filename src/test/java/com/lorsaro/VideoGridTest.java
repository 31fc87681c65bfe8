package com.lorsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import model.Feed;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import utils.HttpConnection;

/** Explore, search, the player, My videos and a user's grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class VideoGridTest {

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = VideoFeedTest.start();
	}

	private int rows() {
		return ((GridView) app.view("gridview")).getCount();
	}

	/** The grid's row count, once it reaches n (pages load in the background). */
	private void assertRows(final int n) {
		app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows() == n;
			}
		});
		assertEquals(n, rows());
	}

	private Feed item(int n) {
		return (Feed) ((GridView) app.view("gridview")).getItemAtPosition(n);
	}

	private String text(String idName) {
		return ((TextView) app.view(idName)).getText().toString();
	}

	@Test
	public void exploreLoadsPagesAndRefreshes() throws Exception {
		app.signIn("alice", "alice123");
		app.click("tab_explore");
		assertRows(14); // a page of 10, then the rest at the grid's end
		VideoFeedTest.store("videos").remove(VideoFeedTest.store("videos").size() - 1);
		app.refresh("swipeContainer");
		assertRows(13);
		assertEquals("Dancing #fun", item(0).getComment());
		app.current().recreate(); // the phone turns: Explore is built anew and loads again
		app.settle(5);
		assertRows(13);
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp") // a first page does not fit: the grid pages only when scrolled
	public void searchKeywordsListsMatchingVideosAndPages() throws Exception {
		app.signIn("alice", "alice123");
		app.click("tab_explore");
		app.menu("action_search_view");
		app.page("viewpager", 1);
		TextView field = (TextView) app.view("search_src_text");
		app.type("search_src_text", "fun");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		app.settle(10);
		assertRows(1);
		app.type("search_src_text", "bike"); // searched as typed
		app.settle(10);
		field.setText("rid");
		field.append("e"); // typed quickly: the searches for "rid" and "ride" run at once
		app.settle(10);
		assertRows(10);
		app.scrollToEnd("gridview"); // pages the typed search, not the one submitted before
		assertRows(12);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		app.settle(10);
		assertRows(10);
		assertEquals("Ride 12 #bike", item(0).getComment());
		app.scrollToEnd("gridview");
		assertRows(12);
	}

	/** Bob, signed in before her, comments on alice's video, which notifies her. */
	private void bobCommentsOnAlicesVideo() throws Exception {
		HttpConnection bob = new HttpConnection(RuntimeEnvironment.getApplication());
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("login_username", "bob"));
		params.add(new BasicNameValuePair("login_password", "bob123"));
		bob.doPost("http://api.example/api/v1/user/login", params);
		params.clear();
		params.add(new BasicNameValuePair("video_id", VideoFeedTest.videoId("Dancing #fun")));
		params.add(new BasicNameValuePair("comment_text", "Great"));
		bob.doPost("http://api.example/api/v1/video/addComment", params);
	}

	@Test
	public void watchOneVideoFromAGridAndByIdFromANotification() throws Exception {
		bobCommentsOnAlicesVideo();
		app.signIn("alice", "alice123");
		app.click("tab_explore");
		app.row("gridview", 2, false);
		assertEquals("Ride 12 #bike", text("tvFeedCaption"));
		assertTrue(shadowOf((VideoView) app.view("videoPlayer")).getVideoURIString().endsWith("clip.mp4"));
		app.back();
		app.click("tab_notifications");
		app.click("ivVideoImage");
		assertTrue(app.waitFor(() -> text("tvFeedCaption").equals("Dancing #fun")));
		// a like there still reaches Explore, though the player has no list of its own
		assertNotNull(app.current().getIntent().getStringExtra("menuType"));
		app.click("btnFeedLike");
		VideoFeedTest.awaitLikes(app, VideoFeedTest.videoId("Dancing #fun"), 2);
		assertEquals("2 Likes", text("tvFeedLikes"));
		assertEquals("2", VideoFeedTest.byCaption(ExploreFragment.arrayListFeed, "Dancing #fun").getTotallikes());
	}

	@Test
	public void aVideoGoneFromTheServerClosesThePlayerWithAnError() throws Exception {
		bobCommentsOnAlicesVideo();
		app.signIn("alice", "alice123");
		app.click("tab_notifications");
		VideoFeedTest.store("videos").remove(VideoFeedTest.store("videos").size() - 2); // deleted meanwhile
		app.click("ivVideoImage");
		assertTrue(app.current() instanceof MainActivity);
		assertEquals(app.current().getString(R.string.error_occurred), AppDriver.toast());
	}

	@Test
	public void deleteOwnVideoFromThePlayerMenu() throws Exception {
		app.signIn("alice", "alice123");
		app.click("tab_explore");
		app.row("gridview", 1, false); // her video, second in Explore, first in her grid
		app.menu("action_delete_video");
		assertTrue(app.current() instanceof MainActivity);
		assertNull(VideoFeedTest.videoId("Dancing #fun"));
		app.click("tab_profile");
		assertRows(0);
	}

	@Test
	public void myVideosListsCollageVideosWithThumbnailsAndPlaysThem() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Lorsaro/Videos");
		folder.mkdirs();
		File video = new File(folder, "1458000000000.mp4");
		video.createNewFile();
		File thumbnail = new File(folder, "1458000000000.jpg");
		thumbnail.createNewFile();
		app.signIn("alice", "alice123");
		app.menu("action_my_videos");
		assertRows(1);
		String thumbnailUri = (String) app.view("imgThumbnail").getTag();
		assertEquals(thumbnail.getPath(), Uri.parse(thumbnailUri).getPath());
		assertEquals("file", Uri.parse(thumbnailUri).getScheme());
		app.row("gridview", 0, false);
		assertEquals(video.getPath(), shadowOf((VideoView) app.view("videoPlayer")).getVideoURIString());
		Toolbar bar = (Toolbar) app.view("action_bar");
		assertFalse(bar.getMenu().findItem(R.id.action_report).isVisible()); // nothing to report on the server
	}

	@Test
	public void userGridLoadsRefreshesAndPages() throws Exception {
		app.signIn("alice", "alice123");
		app.click("tab_explore");
		app.row("gridview", 2, false);
		app.click("tvFeedUsername"); // bob, in the player
		assertTrue(app.current() instanceof UserProfileActivity);
		assertRows(10);
		app.refresh("swipeContainer");
		assertRows(10);
		assertEquals("Ride 12 #bike", item(0).getComment());
		app.scrollToEnd("gridview");
		assertRows(12);
		VideoFeedTest.store("users").remove(1); // bob's account is gone: the server answers with an error
		app.refresh("swipeContainer");
		assertFalse(((SwipeRefreshLayout) app.view("swipeContainer")).isRefreshing());
	}
}
