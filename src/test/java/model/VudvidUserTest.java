package model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

@RunWith(RobolectricTestRunner.class)
public class VudvidUserTest {

	// ListUsersAdapter stores Gson of the users as "datafriends"; ListUsersActivity and
	// CommentsActivity read each element back by these JSON keys.
	@Test
	public void storedFriendsAreReadBackByTheirJsonKeys() throws Exception {
		ArrayList<VudvidUser> users = new ArrayList<VudvidUser>();
		users.add(new VudvidUser("t9", "9", "Bob D", "bob", "http://h/b.jpg", null, null, null, true));
		JSONArray stored = new JSONArray(new Gson().toJson(users));
		JSONObject read = new JSONObject(stored.getString(0));
		assertEquals("t9|9|Bob D|bob|http://h/b.jpg", read.getString("tid") + "|" + read.getString("id") + "|"
				+ read.getString("fullName") + "|" + read.getString("username") + "|" + read.getString("photo"));
	}
}
