package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;

import model.User;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void storedUserFollowsLaterEdits() throws Exception {
		assertNull(Utils.getData(context, "is_logged_in"));
		// The login reply's data.user, as the server sends it (no "posts").
		Utils.setUserInfo(context, new JSONObject("{\"id\":\"7\",\"username\":\"alice\",\"fullName\":\"Alice M\","
				+ "\"email\":\"a@m.example\",\"birthday\":\"1990-04-12\",\"photo\":\"http://h/a.jpg\","
				+ "\"followers\":\"2\",\"following\":\"3\",\"language\":\"1\"}"));
		User user = Utils.getUserInfo(context);
		assertEquals(Arrays.asList("7", "alice", "Alice M", "a@m.example", "1990-04-12", "http://h/a.jpg", "0", "2", "3"),
				Arrays.asList(user.getId(), user.getUsername(), user.getFullname(), user.getEmail(), user.getBirthday(),
						user.getPhoto(), user.getPosts(), user.getNbfollowers(), user.getNbfollowings()));
		// Screens write single keys (EditProfileActivity, a follow) and re-read the user.
		Utils.setData(context, "username", "alice2");
		Utils.setData(context, "nbfollowings", String.valueOf(Integer.valueOf(Utils.getData(context, "nbfollowings")) + 1));
		assertEquals("alice2", Utils.getUserInfo(context).getUsername());
		assertEquals("4", Utils.getUserInfo(context).getNbfollowings());
	}

	@Test
	public void failedReplyIsHandledWithAMessage() throws Exception {
		assertFalse(Utils.handleObjectData(context, new JSONObject("{\"response\":\"false\"}")));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.getTextOfLatestToast() != null);
		assertTrue(Utils.handleObjectData(context, new JSONObject("{\"response\":{\"error\":{\"code\":\"0\"}}}")));
	}

	@Test
	public void textRules() {
		ArrayList<int[]> tags = Utils.getSpans("@bob nice #cat and #dog_2", '#');
		assertEquals(2, tags.size());
		assertArrayEquals(new int[] { 10, 14 }, tags.get(0));
		assertArrayEquals(new int[] { 19, 25 }, tags.get(1));
		ArrayList<int[]> callouts = Utils.getSpans("@bob hi @al\tx", '@');
		assertEquals(2, callouts.size());
		assertArrayEquals(new int[] { 0, 4 }, callouts.get(0));
		assertArrayEquals(new int[] { 8, 11 }, callouts.get(1));

		assertTrue(Utils.containsWhiteSpace("al ice"));
		assertTrue(Utils.containsWhiteSpace("al\tice"));
		assertFalse(Utils.containsWhiteSpace("alice"));
		assertTrue(Utils.isWhitespace(" \n "));
		assertFalse(Utils.isWhitespace(" a "));

		assertEquals("bark.wav", Utils.getFileNameFromUrl("http://h.example/media/sounds/bark.wav"));
		assertEquals("bark.wav", Utils.getFileNameFromUrl("bark.wav"));
	}
}
