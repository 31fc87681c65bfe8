/*
 * Robolectric tests drive the comments screen opened from a feed row, on the video backend or, for
 * suggestions, on PeopleTest's backend. The helpers read the rvComments RecyclerView, and onServer
 * counts the backend's comments list, so each post or delete is checked both on the server and in
 * the list. Rows are scrolled into view before their holders are read.
 */
package com.lorsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import utils.Utils;

/** The comments screen of a feed row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class VideoCommentsTest {

	/**
	 * Assigned inside each test, because the tests start different backends.
	 */
	private AppDriver app;

	/**
	 * Gives PeopleTest's backend a fresh root for each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RecyclerView list() {
		return (RecyclerView) app.view("rvComments");
	}

	/** The list's row count, once it reaches n. */
	private void assertRows(final int n) {
		// The result of waitFor is ignored, so the assertion below reports both counts on failure.
		app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list().getAdapter().getItemCount() == n;
			}
		});
		assertEquals(n, list().getAdapter().getItemCount());
	}

	private String comment(int n) {
		// A holder exists only for a laid-out row, so the list scrolls and settles first;
		// otherwise an off-screen row gives a null holder.
		list().scrollToPosition(n);
		app.settle(1);
		return ((TextView) list().findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.tvComment)).getText().toString();
	}

	/** Whether row n's avatar shows a downloaded photo. */
	private boolean photo(int n) {
		// Called only to bring row n on screen; its text is discarded.
		comment(n);
		return PeopleTest.isPhoto((ImageView) list().findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.ivUserAvatar));
	}

	private int onServer() throws Exception {
		return VideoFeedTest.store("comments").size();
	}

	@Test
	public void commentsListLoadMorePostMentionAndDeleteOwn() throws Exception {
		app = VideoFeedTest.start();
		app.signIn("alice", "alice123");
		app.click("tvFeedComments"); // the cat video: 16 comments, 15 a page
		assertRows(15);
		// Row 14 ends the first page. After loading more, the oldest comment sits at row 0.
		assertEquals("@chloe c16", comment(14));
		app.click("load_more_comments");
		assertEquals("@bob c1", comment(0));

		// With an empty field the button only animates, and the server keeps its 16 comments.
		app.view("btnSendComment").performClick();
		assertNotNull(app.view("btnSendComment").getAnimation()); // empty: shakes, sends nothing
		app.settle(5);
		assertEquals(16, onServer());

		app.type("etComment", "Hi @bo"); // the suggestions filter on "@bo"
		// Picking the first suggestion replaces "@bo" with the full name and a trailing space.
		app.row("popup", 0, false);
		assertEquals("Hi @bob ", ((TextView) app.view("etComment")).getText().toString());
		app.view("btnSendComment").performClick();
		((TextView) app.view("etComment")).setText("Bye"); // sent before the first reply
		app.view("btnSendComment").performClick();
		// 16 + 2 = 18 once both sends arrive.
		VideoFeedTest.await(app, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return onServer() == 18;
			}
		});
		assertRows(18);
		// The row shows the author first, and the trailing space is gone.
		assertEquals("@alice Hi @bob", comment(16));

		// After row 16 is deleted, "Bye" moves up into its place and the last seeded comment stays
		// at row 15.
		app.row("rvComments", 16, true);
		app.click("action_delete_comment");
		VideoFeedTest.await(app, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return onServer() == 17;
			}
		});
		assertRows(17);
		assertEquals("@alice Bye", comment(16));
		assertTrue(comment(15).endsWith("c16"));
	}

	@Test
	public void aCommentTheServerRefusesIsTakenBackWithItsText() throws Exception {
		app = VideoFeedTest.start();
		app.signIn("alice", "alice123");
		app.click("tvFeedComments");
		VideoFeedTest.store("videos").remove(VideoFeedTest.store("videos").size() - 1); // deleted meanwhile
		app.type("etComment", "Too late");
		app.click("btnSendComment");
		app.settle(5);
		// The refused row is removed, so the count is back to 15, and its text returns to the
		// field with the error toast.
		assertRows(15);
		assertEquals("Too late", ((TextView) app.view("etComment")).getText().toString());
		assertEquals(app.current().getString(R.string.error_occurred), AppDriver.toast());
	}

	@Test
	public void recycledRowsShowTheirOwnAuthorsPicture() throws Exception {
		app = VideoFeedTest.start();
		app.signIn("alice", "alice123");
		app.click("tab_profile");
		AccountSignUpTest.pickFromGallery(app, "ivUserProfilePhoto");
		VideoFeedTest.await(app, new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the stored photo points at the uploaded avatar.
				return Utils.getData(app.current(), "photo").contains("/files/avatar");
			}
		});
		app.click("tab_feeds");
		app.click("tvFeedComments");
		app.type("etComment", "Mine");
		app.click("btnSendComment");
		// The new comment is row 15, and its avatar must load before the older rows are checked.
		assertRows(16);
		VideoFeedTest.await(app, new Callable<Boolean>() {
			public Boolean call() {
				return photo(15);
			}
		});
		// Scrolling upward reuses the row views, so none may keep the new picture.
		for (int n = 14; n >= 0; n--) {
			assertFalse("row " + n, photo(n)); // bob's and chloe's rows: no picture
		}
	}

	@Test
	public void aSuggestionShowsItsOwnFriendsPicture() throws Exception {
		PeopleTest.startBackend(tmp.getRoot()); // bob has a picture, chloe none
		app = PeopleTest.signIn("alice");
		app.click("tvFeedComments");
		// "@b" brings up a suggestion with a picture, which the test waits for.
		app.type("etComment", "@b");
		PeopleTest.waitPhoto(app, (ImageView) app.view("ivUserImage"));
		((EditText) app.view("etComment")).getText().replace(1, 2, "c");
		app.settle(5);
		assertEquals("@chloe", ((TextView) app.view("txt_username")).getText().toString());
		assertFalse(PeopleTest.isPhoto((ImageView) app.view("ivUserImage")));
	}
}
