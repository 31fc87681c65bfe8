package com.lorsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.FeedAdapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import model.Feed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Feed jobs: the feed itself, inline play, likes, likers and reports. Shared helpers for the Video*Test classes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone: a whole feed row on screen
public class VideoFeedTest {

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = start();
	}

	static AppDriver start() throws Exception {
		AppDriver.startBackend("src/test/resources/video-data.json");
		AppDriver.registerMedia();
		return new AppDriver();
	}

	static void await(AppDriver app, Callable<Boolean> condition) {
		assertTrue(app.waitFor(condition));
	}

	/** A list of the backend's store (videos, likes, entries...). */
	static List<?> store(String list) throws Exception {
		Field storeField = backend.BackendServer.class.getDeclaredField("store");
		storeField.setAccessible(true);
		Object store = storeField.get(AppDriver.backend);
		Field listField = store.getClass().getDeclaredField(list);
		listField.setAccessible(true);
		return (List<?>) listField.get(store);
	}

	static String field(Object row, String name) throws Exception {
		Class<?> c = row.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return String.valueOf(f.get(row));
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	static String videoId(String caption) throws Exception {
		for (Object v : store("videos")) {
			if (field(v, "caption").equals(caption)) {
				return field(v, "id");
			}
		}
		return null;
	}

	static int likesOnServer(String videoId) throws Exception {
		int n = 0;
		for (Object like : store("likes")) {
			n += field(like, "videoId").equals(videoId) ? 1 : 0;
		}
		return n;
	}

	/** Waits until the video has that many likes on the server, then lets the app take the reply. */
	static void awaitLikes(AppDriver app, final String videoId, final int n) {
		await(app, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return likesOnServer(videoId) == n;
			}
		});
		app.settle(5);
	}

	/** The backend's log of views and reports ("kind target [reason]"), once it has n entries. */
	static List<String> log(AppDriver app, final int n) throws Exception {
		await(app, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return log().size() >= n;
			}
		});
		return log();
	}

	static List<String> log() throws Exception {
		List<String> out = new ArrayList<String>();
		for (Object e : store("entries")) {
			out.add(field(e, "kind") + " " + field(e, "target") + (field(e, "reason").equals("null") ? "" : " " + field(e, "reason")));
		}
		return out;
	}

	static Feed byCaption(List<Feed> list, String caption) {
		for (Feed f : list) {
			if (f.getComment().equals(caption)) {
				return f;
			}
		}
		return null;
	}

	/** Picks row N of the list shown in the latest dialog (Utils.DialogListview's list has no id). */
	static void pickInDialog(AppDriver app, int n) {
		ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
		list.performItemClick(list.getChildAt(n), n, n);
		app.settle(5);
	}

	private FeedAdapter.CellFeedViewHolder row(int n) {
		return (FeedAdapter.CellFeedViewHolder) ((RecyclerView) app.view("rvFeed")).findViewHolderForAdapterPosition(n);
	}

	private String text(String idName) {
		return ((TextView) app.view(idName)).getText().toString();
	}

	private int rows() {
		return ((RecyclerView) app.view("rvFeed")).getAdapter().getItemCount();
	}

	/** The first row's caption, once it is that one (pages load in the background). */
	private void assertFirstCaption(final String caption) {
		app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text("tvFeedCaption").equals(caption);
			}
		});
		assertEquals(caption, text("tvFeedCaption"));
	}

	@Test
	public void feedOpensCachedThenRefreshesAndPagesFromServer() throws Exception {
		app.signIn("alice", "alice123");
		assertEquals(10, rows());
		store("videos").remove(store("videos").size() - 1); // the cat video leaves the server
		assertEquals("My cat #cat", text("tvFeedCaption"));
		app.refresh("swipeContainer");
		assertFirstCaption("Ride 12 #bike");
		app.scrollToEnd("rvFeed");
		await(app, new Callable<Boolean>() {
			public Boolean call() {
				return rows() == 12;
			}
		});
		store("videos").clear(); // all gone from the server: a refresh empties the feed
		app.refresh("swipeContainer");
		assertEquals(0, rows());
		assertTrue(app.view("rlnovideos").isShown());
	}

	@Test
	public void emptyFeedShowsNoVideos() {
		app.signIn("chloe", "chloe123");
		assertTrue(app.view("rlnovideos").isShown());
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp") // row 1's video partly on screen
	public void tapPlaysOneVideoAtATimeAndLogsTheView() throws Exception {
		app.signIn("alice", "alice123");
		app.click("videoImageSection");
		shadowOf(row(0).videoPlayer).getOnPreparedListener().onPrepared(null);
		assertTrue(row(0).videoPlayer.isPlaying());
		app.click("videoImageSection"); // row 1's, partly on screen: row 0 shows its player now
		assertFalse(row(0).videoPlayer.isPlaying());
		assertEquals(View.VISIBLE, row(0).videoImageSection.getVisibility());
		assertEquals(View.VISIBLE, row(1).videoSection.getVisibility());
		assertEquals(Arrays.asList("view " + videoId("My cat #cat"), "view " + videoId("Ride 12 #bike")), log(app, 2));
	}

	@Test
	public void likeAndUnlikeReachServerRowExploreAndUserGrid() throws Exception {
		app.signIn("alice", "alice123");
		Intent likeUnlike = new Intent("action.likeUnlikeVideo");
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(likeUnlike).size();
		app.current().recreate(); // the phone turns: the screens are built anew, and count each like once
		app.settle(5);
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(likeUnlike).size());
		app.click("tab_explore");
		app.click("tab_feeds");
		String cat = videoId("My cat #cat");
		app.click("btnFeedLike");
		awaitLikes(app, cat, 2);
		assertEquals("2 Likes", text("tvFeedLikes"));
		int on = RuntimeEnvironment.getApplication().getResources().getColor(R.color.feed_like_on);
		assertEquals(on, ((TextView) app.view("btnFeedLike")).getCurrentTextColor());
		assertEquals("2", byCaption(ExploreFragment.arrayListFeed, "My cat #cat").getTotallikes());
		app.click("btnFeedLike");
		awaitLikes(app, cat, 1);
		assertEquals("1 Likes", text("tvFeedLikes"));
		assertFalse(byCaption(ExploreFragment.arrayListFeed, "My cat #cat").isiLike());
		// a like in the player opened from Explore reaches the profile's grid too
		app.click("tab_explore");
		app.row("gridview", 1, false);
		app.click("btnFeedLike");
		awaitLikes(app, videoId("Dancing #fun"), 2);
		app.back();
		assertEquals("2", byCaption(UserGridVideoFragment.arrayListFeed, "Dancing #fun").getTotallikes());
		assertEquals("2", byCaption(ExploreFragment.arrayListFeed, "Dancing #fun").getTotallikes());
	}

	@Test
	public void likesOfARowOpenItsLikers() {
		app.signIn("alice", "alice123");
		app.click("tvFeedLikes");
		assertTrue(app.current() instanceof ListUsersActivity);
		assertEquals("@bob", text("tvUsername"));
	}

	@Test
	public void reportFromRowMenuAndFromPlayerReachesServer() throws Exception {
		app.signIn("alice", "alice123");
		app.click("btnFeedMore");
		app.click("btnFeedMenuReport");
		pickInDialog(app, 1);
		app.click("tab_explore");
		app.row("gridview", 2, false); // Ride 12
		app.menu("action_report");
		pickInDialog(app, 2);
		assertEquals(Arrays.asList("report_video " + videoId("My cat #cat") + " copyright",
				"report_video " + videoId("Ride 12 #bike") + " spam"), log(app, 2));
	}
}
