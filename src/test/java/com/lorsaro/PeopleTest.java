/*
 * Exercises people screens (search, own and other profiles, follower and following lists, follow,
 * unfollow and report) against a backend started for each test from people-data.json in a
 * temporary folder, signed in as alice. Besides the UI, the tests check two other stores. One is
 * the server, reached by api() through a separate login session per call; the other is what the
 * app keeps locally, read through Utils.getData under datafriends and nbfollowings. The static
 * helpers at the end are shared with PeopleNotificationsTest; most poll through AppDriver.waitFor
 * and fail through assertTrue when the wanted state never comes.
 */
package com.lorsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import AsyncTask.GetSearchUsersTask;
import BaseTask.BaseTask;
import BaseTask.TaskResponse;
import model.VudvidUser;
import utils.Utils;

/** People jobs: search, own and other profiles, follower lists, follow and report (people-data.json, as alice). */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/**
	 * A new folder per test, so the copies in startBackend never meet an existing file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		startBackend(tmp.getRoot());
		// Each test starts signed in as alice on MainActivity.
		app = signIn("alice");
	}

	@Test
	public void searchListsMatchesAsOneTypesAndARowOpensTheProfile() throws Exception {
		app.click("tab_explore");
		app.menu("action_search_view");
		app.type("search_src_text", "chl");
		// "chl" matches exactly one user.
		waitRows(app, "listuser", 1);
		// each keystroke is a new search from the first page; typed fast, both answers come
		// before the screen takes either
		TextView field = (TextView) app.view("search_src_text");
		field.append("o");
		field.append("e");
		// A real one-second sleep; afterwards the list must still show one row, @chloe.
		Thread.sleep(1000);
		waitRows(app, "listuser", 1);
		assertEquals("@chloe", text(app, "tvUsername"));
		// "an" searches once sent; the shown row is tapped before its answer
		app.type("search_src_text", "an");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Row 0 still holds chloe from the earlier search when tapped, so her profile opens, with
		// 1 follower and 0 posts.
		app.row("listuser", 0, false);
		waitText(app, "followersNb", "1");
		assertTrue(app.current() instanceof UserProfileActivity);
		assertEquals("Chloe Petit", text(app, "txtFullname"));
		assertEquals("0", text(app, "postNb"));
	}

	@Test
	public void ownProfileShowsCountsNamePhotoAndVideosAndItsMenuActs() {
		app.click("tab_profile");
		assertEquals("Alice Martin", text(app, "txtFullname"));
		assertEquals("@alice", text(app, "txtUsername"));
		// alice's counts from the data: 1 post, 11 followers and 2 followings.
		assertEquals("1", text(app, "postNb"));
		assertEquals("11", text(app, "followersNb"));
		assertEquals("2", text(app, "followingNb"));
		waitRows(app, "gridview", 1);
		waitPhoto(app, (ImageView) app.view("ivUserProfilePhoto"));
		app.menu("action_edit_profile");
		assertTrue(app.current() instanceof EditProfileActivity);
		app.back();
		app.menu("action_logout");
		// Logging out only asks for confirmation here; the question is read from the screen text.
		assertTrue(app.screen().contains(app.current().getString(R.string.are_u_sure_logout)));
	}

	@Test
	public void followersPageAndFollowingFromARowReachesServerCountsAndStoredFriends() throws Exception {
		app.click("tab_profile");
		app.click("lvfollowers");
		waitRows(app, "listuser", 10);
		((ListView) app.view("listuser")).setSelection(9);
		waitRows(app, "listuser", 11);
		// the next page keeps the scroll position
		ListView list = (ListView) app.view("listuser");
		assertTrue(list.getFirstVisiblePosition() > 0);
		list.setSelection(0);
		app.settle(1);
		// With the list back at the top, the first shown username is lea.
		assertEquals("@lea", text(app, "tvUsername"));
		// offline, the tap is undone
		offline(true);
		app.click("btnFollow");
		// Without a network the button returns to Follow straight away.
		assertEquals("Follow", text(app, "btnFollow"));
		offline(false);
		app.click("btnFollow");
		// Online, the follow raises the stored count from 2 to 3 and the server records it; after
		// going back, the profile's followingNb reads 3.
		waitFollowings(app, "3");
		assertTrue(follows("alice", "lea", true).call());
		app.back();
		assertEquals("3", text(app, "followingNb"));
		// own following list: the stored friends, lea appended
		app.click("lvfollowing");
		waitRows(app, "listuser", 3);
		// tvUsername@2 is the third shown row: lea comes after chloe and bob, who were stored
		// before her.
		assertEquals("@lea", text(app, "tvUsername@2"));
		app.click("btnFollow@2");
		// Unfollowing from this list removes her row, leaving two, and drops her from the stored
		// friends.
		waitRows(app, "listuser", 2);
		assertTrue(follows("alice", "lea", false).call());
		assertEquals("[chloe, bob]", friends(app).toString());
		// two unfollows answered one after the other remove their own rows
		app.view("btnFollow@0").performClick();
		app.view("btnFollow@1").performClick();
		// Both taps go out before either answer comes; the list must end empty, so each answer
		// removed its own row.
		waitRows(app, "listuser", 0);
		assertEquals("[]", friends(app).toString());
	}

	@Test
	public void profileButtonUnfollowsAndFollowsAgain() throws Exception {
		openChloeFromOwnFollowing();
		assertEquals("Unfollow", text(app, "btnFollow"));
		app.click("btnFollow");
		// Unfollowing chloe drops her followers to 0 and the stored count to 1, leaving bob alone
		// among the friends.
		waitText(app, "followersNb", "0");
		assertEquals("Follow", text(app, "btnFollow"));
		assertTrue(follows("alice", "chloe", false).call());
		assertEquals("1", Utils.getData(app.current(), "nbfollowings"));
		assertEquals("[bob]", friends(app).toString());
		app.click("btnFollow");
		waitText(app, "followersNb", "1");
		assertTrue(follows("alice", "chloe", true).call());
		// Following again appends chloe at the end, after bob.
		assertEquals("[bob, chloe]", friends(app).toString());
	}

	@Test
	public void aProfileOpenedOfflineTakesTapsOnItsCounts() {
		app.click("tab_profile");
		app.click("lvfollowing");
		waitRows(app, "listuser", 2);
		offline(true);
		// The profile opens while offline; the test checks only that UserProfileActivity is still
		// current after both count taps.
		app.row("listuser", 0, false);
		app.click("lvfollowers");
		app.click("lvfollowing");
		assertTrue(app.current() instanceof UserProfileActivity);
	}

	@Test
	public void reportFromTheProfileMenuSendsTheChosenReason() throws Exception {
		openChloeFromOwnFollowing();
		app.menu("action_report");
		ListView reasons = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		// Three reasons, the third being Spam.
		assertEquals(3, reasons.getCount());
		assertEquals("Spam", reasons.getItemAtPosition(2));
		// Position 2 picks Spam; the backend log read by VideoFeedTest.log() must then hold
		// "report_user", chloe's id and "spam".
		reasons.performItemClick(reasons.getChildAt(2), 2, 2);
		app.settle(5);
		final String chloe = api("alice", "user/getUserProfile", "discover_username=chloe").getJSONObject("data").getJSONObject("user").getString("id");
		assertTrue(app.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return VideoFeedTest.log().contains("report_user " + chloe + " spam");
			}
		}));
	}

	@Test
	public void getSearchUsersTaskGivesTheMatchesToItsCallback() {
		final ArrayList<String> found = new ArrayList<String>();
		// The task runs directly, outside any screen, with the current activity as its context.
		GetSearchUsersTask task = new GetSearchUsersTask(app.current());
		task.setTaskHelperCallback(new BaseTask.AbstractTaskCallback<TaskResponse<ArrayList<VudvidUser>>>() {
			@Override
			public void onPostExecute(TaskResponse<ArrayList<VudvidUser>> result) {
				for (VudvidUser user : result.data) {
					found.add(user.getUsername());
				}
			}
		});
		task.executeAsync("an");
		assertTrue(app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !found.isEmpty();
			}
		}));
		// Matches for "an" arrive in the order the server gave them: dan, then bob.
		assertEquals("[dan, bob]", found.toString());
	}

	private void openChloeFromOwnFollowing() {
		app.click("tab_profile");
		app.click("lvfollowing");
		waitRows(app, "listuser", 2);
		// Row 0 of alice's following list is chloe; callers act only once the profile's follow
		// button is enabled.
		app.row("listuser", 0, false);
		assertTrue(app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.view("btnFollow").isEnabled();
			}
		}));
	}

	// Shared with PeopleNotificationsTest.

	/** Starts the backend on people-data.json, copied with the sample media beside it so photos load. */
	static void startBackend(File dir) throws Exception {
		// Files.copy throws if a target already exists, so dir must start empty.
		for (String name : new String[] { "avatar_alice.jpg", "avatar_bob.jpg", "video1.jpg", "video2.jpg", "clip.mp4" }) {
			Files.copy(Paths.get("stubs/sample", name), dir.toPath().resolve(name));
		}
		Files.copy(Paths.get("src/test/resources/people-data.json"), dir.toPath().resolve("people-data.json"));
		AppDriver.startBackend(new File(dir, "people-data.json").getPath());
	}

	/** Signs in as a returning user does: splash, sign-up options, sign-in, then MainActivity. */
	static AppDriver signIn(String username) {
		AppDriver app = new AppDriver();
		// Every password in the data is the username followed by 123, which api() assumes too.
		app.signIn(username, username + "123");
		return app;
	}

	static String text(AppDriver app, String id) {
		// Reads the first shown view with that id, so ids may carry @N.
		return ((TextView) app.view(id)).getText().toString();
	}

	static void waitText(final AppDriver app, final String id, final String text) {
		assertTrue(id + " = " + text, app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(app, id).equals(text);
			}
		}));
	}

	/** Waits until the shown list, grid or recycler view has n rows. */
	static void waitRows(final AppDriver app, final String id, final int n) {
		// Counts adapter items, not laid-out children: a RecyclerView through getItemCount, any
		// AdapterView through getCount. Any other view type fails the cast.
		assertTrue(id + " rows " + n, app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = app.view(id);
				return (v instanceof RecyclerView ? ((RecyclerView) v).getAdapter().getItemCount()
						: ((AdapterView<?>) v).getAdapter().getCount()) == n;
			}
		}));
	}

	/** Waits until Picasso has put a downloaded photo (not a placeholder) into the view. */
	static void waitPhoto(AppDriver app, final ImageView view) {
		assertTrue(app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return isPhoto(view);
			}
		}));
	}

	/** Whether Picasso has put a downloaded photo (not a placeholder) into the view. */
	static boolean isPhoto(ImageView view) {
		// Compares by the class's simple name rather than by type; a view with no drawable throws
		// NullPointerException.
		return view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
	}

	/** Usernames in the stored friends; entries are objects or JSON text, read as the app reads them. */
	static List<String> friends(AppDriver app) throws Exception {
		List<String> out = new ArrayList<String>();
		JSONArray stored = new JSONArray(Utils.getData(app.current(), "datafriends"));
		for (int i = 0; i < stored.length(); i++) {
			// getString returns an object entry as its JSON text and a text entry unchanged, so
			// both parse here. For example, ["{\"username\":\"bob\"}", {"username":"chloe"}]
			// yields [bob, chloe].
			out.add(new JSONObject(stored.getString(i)).getString("username"));
		}
		return out;
	}

	/** Takes the phone off the network, or back on it. */
	static void offline(boolean off) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network info means the app sees no connection; back online, it sees a
		// connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(off ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
	}

	/** Waits until the stored following count is n. */
	static void waitFollowings(final AppDriver app, final String n) {
		assertTrue(app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compares as text, and n.equals treats a null from getData as not yet reached.
				return n.equals(Utils.getData(app.current(), "nbfollowings"));
			}
		}));
	}

	/** Whether, on the server, one user follows another. */
	static Callable<Boolean> follows(final String username, final String other, final boolean expected) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONObject user = api(username, "user/getUserProfile", "discover_username=" + other).getJSONObject("data").getJSONObject("user");
				// iFollow arrives as text, and Boolean.valueOf reads only "true", in any letter
				// case, as true. Returning a Callable lets a test call it once or hand it to
				// waitFor.
				return Boolean.valueOf(user.getString("iFollow")) == expected;
			}
		};
	}

	/** Calls the backend's API as that user in a session of its own, as another phone would. */
	static JSONObject api(String username, String path, String form) throws Exception {
		HttpURLConnection login = post(null, "user/login", "login_username=" + username + "&login_password=" + username + "123");
		// Keeps only the name=value part of the Set-Cookie header, before the first ';', for the
		// Cookie header; a login without that header throws NullPointerException.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection call = post(cookie, path, form);
		// The \A delimiter makes next() read the whole body as one token; an empty body throws
		// NoSuchElementException.
		return new JSONObject(new Scanner(call.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	private static HttpURLConnection post(String cookie, String path, String form) throws Exception {
		// The base URL comes from the lorsaro.server system property, and every path sits under
		// /api/v1/.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("lorsaro.server") + "/api/v1/" + path).openConnection();
		// Enabling output makes HttpURLConnection send a POST; the caller's getHeaderField or
		// getInputStream reads the answer.
		c.setDoOutput(true);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		// The form is written as given, so callers pass it already URL-encoded, as the %40 and +
		// in the comment texts show.
		c.getOutputStream().write(form.getBytes("UTF-8"));
		return c;
	}
}
