/*
 * Checks the Notifications tab against a backend seeded per test. setUp acts through the HTTP API
 * as other users and gives alice four notifications: max's follow, bob's mention on his own video,
 * and bob's comment and like on her first video. Each test signs in as alice or chloe through
 * PeopleTest's helpers and reads the rvNotifications RecyclerView row by row. Rows come newest
 * first, so the follow is row 0 and the like row 3. NEW_NOTIFICATION broadcasts are sent the way
 * the app gets them on a push, and server state is checked with further API calls.
 */
package com.lorsaro;

import static com.lorsaro.PeopleTest.api;
import static com.lorsaro.PeopleTest.follows;
import static com.lorsaro.PeopleTest.friends;
import static com.lorsaro.PeopleTest.offline;
import static com.lorsaro.PeopleTest.signIn;
import static com.lorsaro.PeopleTest.waitFollowings;
import static com.lorsaro.PeopleTest.waitPhoto;
import static com.lorsaro.PeopleTest.waitRows;
import static com.lorsaro.PeopleTest.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import custom.UserTag;
import utils.Utils;

/** Notifications (NotificationsFragment): alice's like, comment, mention and follow, made by bob and max on the backend. */
@RunWith(RobolectricTestRunner.class)
public class PeopleNotificationsTest {

	/**
	 * A folder per test for the backend's data file and media copies, removed by JUnit afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Id of alice's first video: the target of the seeded like and comment, and of the later likes
	 * and chloe's comment.
	 */
	private String video;

	@Before
	public void setUp() throws Exception {
		PeopleTest.startBackend(tmp.getRoot());
		video = api("bob", "user/getUserVideos", "discover_username=alice").getJSONObject("data").getJSONArray("videos").getJSONObject(0).getString("id");
		// The mention goes on bob's own video, so it reaches alice only through the @alice in the
		// comment text.
		String own = api("bob", "user/getUserVideos", "discover_username=bob").getJSONObject("data").getJSONArray("videos").getJSONObject(0).getString("id");
		String alice = api("max", "user/getUserProfile", "discover_username=alice").getJSONObject("data").getJSONObject("user").getString("id");
		api("bob", "video/likeVideo", "video_id=" + video);
		// %40 is the form-encoded @, so the text is "Great @ghost"; ghost has no account, which
		// the at-name test relies on.
		api("bob", "video/addComment", "video_id=" + video + "&comment_text=Great+%40ghost");
		api("bob", "video/addComment", "video_id=" + own + "&comment_text=hi+%40alice");
		// Following needs alice's id, so max reads it from her profile first.
		api("max", "user/follow", "follow_id=" + alice);
	}

	@Test
	public void everyKindIsListedWithPhotosOpensProfileAndVideoAndIsMarkedRead() throws Exception {
		AppDriver app = signIn("alice");
		// Before the tab is opened, the server counts four unread.
		assertEquals("4", api("alice", "user/initialize", "").getJSONObject("data").getString("notifications"));
		// a push came before the tab is first shown, and another as it opens
		app.current().sendBroadcast(new Intent("NEW_NOTIFICATION"));
		app.settle(1);
		app.current().sendBroadcast(new Intent("NEW_NOTIFICATION"));
		// Opening the tab right after the second broadcast must still settle at exactly four rows.
		app.click("tab_notifications");
		waitRows(app, "rvNotifications", 4);
		assertEquals("@max started following you", text(app, 0, "tvDescription"));
		assertEquals("@bob mentioned you: hi @alice", text(app, 1, "tvDescription"));
		assertEquals("@bob commented: Great @ghost", text(app, 2, "tvDescription"));
		assertEquals("@bob liked your video", text(app, 3, "tvDescription"));
		// Follow rows carry a follow button and no video picture.
		assertEquals(View.VISIBLE, row(app, 0, "followingUser").getVisibility());
		assertEquals(View.GONE, row(app, 0, "ivVideoImage").getVisibility());
		waitPhoto(app, (ImageView) row(app, 3, "ivUserAvatar"));
		waitPhoto(app, (ImageView) row(app, 3, "ivVideoImage"));
		// Showing the list marks the notifications read on the server: the unread count is polled
		// until it reads 0.
		assertTrue(app.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api("alice", "user/initialize", "").getJSONObject("data").getString("notifications").equals("0");
			}
		}));
		// The liker's avatar opens bob's profile; a followersNb of 1 is awaited first, so the name
		// is read from loaded data.
		row(app, 3, "ivUserAvatar").performClick();
		app.settle(5);
		waitText(app, "followersNb", "1");
		assertEquals("Bob Durand", PeopleTest.text(app, "txtFullname"));
		app.back();
		row(app, 3, "ivVideoImage").performClick();
		app.settle(5);
		assertTrue(app.current() instanceof PlayVideoActivity);
	}

	@Test
	public void followFromAFollowNotificationStoresTheSendersIdAndUnfollowRemovesIt() throws Exception {
		AppDriver app = signIn("alice");
		app.click("tab_notifications");
		waitRows(app, "rvNotifications", 4);
		// offline, the tap is undone
		offline(true);
		row(app, 0, "followingUser").performClick();
		// 1.1 s passes before going back online, so the next tap is not swallowed.
		app.settle(11);
		offline(false);
		row(app, 0, "followingUser").performClick();
		// The stored following count rises from alice's 2 to 3.
		waitFollowings(app, "3");
		assertTrue(follows("alice", "max", true).call());
		String max = api("alice", "user/getUserProfile", "discover_username=max").getJSONObject("data").getJSONObject("user").getString("id");
		// max is appended after the two friends already stored, and the third stored entry's id
		// must be his server id.
		assertEquals("[chloe, bob, max]", friends(app).toString());
		assertEquals(max, new JSONObject(new JSONArray(Utils.getData(app.current(), "datafriends")).getString(2)).getString("id"));
		// past the one second in which a second tap is ignored
		app.settle(11);
		// The same button now unfollows: the count is back to 2, the server no longer has the
		// follow, and max is gone from the stored friends.
		row(app, 0, "followingUser").performClick();
		waitFollowings(app, "2");
		assertTrue(follows("alice", "max", false).call());
		assertEquals("[chloe, bob]", friends(app).toString());
	}

	@Test
	public void anAtNameOpensThatProfileAndAnUnknownOneSaysSoAndCloses() {
		AppDriver app = signIn("alice");
		app.click("tab_notifications");
		waitRows(app, "rvNotifications", 4);
		TextView comment = (TextView) row(app, 2, "tvDescription");
		// Spans come in text order: the first UserTag covers @bob and the second @ghost.
		UserTag[] names = ((Spanned) comment.getText()).getSpans(0, comment.length(), UserTag.class);
		names[0].onClick(comment);
		app.settle(5);
		waitText(app, "txtFullname", "Bob Durand");
		app.back();
		// @ghost has no account, so the app stays on MainActivity and shows the user_not_exist
		// toast.
		names[1].onClick(comment);
		app.settle(5);
		assertTrue(app.current() instanceof MainActivity);
		assertTrue(ShadowToast.showedToast(app.current().getString(R.string.user_not_exist)));
	}

	@Test
	public void aNewNotificationReloadsTheShownListFromTheTop() throws Exception {
		AppDriver app = signIn("alice");
		app.click("tab_notifications");
		waitRows(app, "rvNotifications", 4);
		// chloe comments while the list is shown; the shown list changes only after the broadcast.
		api("chloe", "video/addComment", "video_id=" + video + "&comment_text=Wow");
		// what GcmIntentService sends when a push arrives with the app in front
		app.current().sendBroadcast(new Intent("NEW_NOTIFICATION"));
		app.settle(5);
		// The reloaded list has five rows, with chloe's comment, the newest, at the top.
		waitRows(app, "rvNotifications", 5);
		assertEquals("@chloe commented: Wow", text(app, 0, "tvDescription"));
	}

	@Test
	public void theNextPageKeepsTheScrollAndRowsWithoutPhotoShowNone() throws Exception {
		// Seven more likes make eleven notifications, one more than the ten rows of the first
		// page, so reaching the end must fetch one more row.
		for (String name : new String[] { "chloe", "dan", "eve", "fred", "gus", "hugo", "ines" }) {
			api(name, "video/likeVideo", "video_id=" + video);
		}
		AppDriver app = signIn("alice");
		app.click("tab_notifications");
		waitRows(app, "rvNotifications", 10);
		app.scrollToEnd("rvNotifications");
		waitRows(app, "rvNotifications", 11);
		RecyclerView list = (RecyclerView) app.view("rvNotifications");
		// A first visible position above 0 shows that the new row was appended without jumping
		// back to the top.
		assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
		// back at the top, rows recycled from bob's show no photo of his
		while (list.canScrollVertically(-1)) {
			// Scrolls up by one row's height at a time, settling after each step, until the list
			// can go no higher.
			list.scrollBy(0, -list.getChildAt(0).getHeight());
			app.settle(1);
		}
		// Rows 0 to 6 are the seven new likers, newest first; only rows laid out on screen are
		// read, since row() needs a view holder.
		for (int i = 0; i <= ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() && i < 7; i++) {
			assertFalse(PeopleTest.isPhoto((ImageView) row(app, i, "ivUserAvatar")));
		}
	}

	@Test
	public void noNotificationsShowsTheEmptyView() {
		final AppDriver app = signIn("chloe");
		app.click("tab_notifications");
		assertTrue(app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// chloe has no notifications in the data, so the empty view must appear.
				return app.view("rlnonotification").isShown();
			}
		}));
	}

	private static View row(AppDriver app, int n, String id) {
		RecyclerView list = (RecyclerView) app.view("rvNotifications");
		// Resolves the id name in the com.lorsaro package at run time; if the row at n is not laid
		// out, the view holder is null and this throws NullPointerException.
		return list.findViewHolderForAdapterPosition(n).itemView.findViewById(app.current().getResources().getIdentifier(id, "id", "com.lorsaro"));
	}

	private static String text(AppDriver app, int n, String id) {
		return ((TextView) row(app, n, id)).getText().toString();
	}
}
