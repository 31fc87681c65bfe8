/*
 * Robolectric tests drive the app through AppDriver against a backend seeded from
 * account-data.json, signed in as ann on the profile tab before each test. They check what Utils
 * stores after logout, profile, email and password edits, a photo upload and settings. The server
 * helper queries the backend directly with HttpConnection, so it rides on the same stored session
 * cookie as the app.
 */
package com.lorsaro;

import static com.lorsaro.AccountStartTest.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import utils.HttpConnection;
import utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AppDriver app = new AppDriver();

	@Before
	public void signedIn() throws Exception {
		AppDriver.startBackend("src/test/resources/account-data.json");
		app.signIn("ann", "ann123");
		app.click("tab_profile");
	}

	private String text(String id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	/**
	 * Server replies arrive asynchronously, so this check is polled by waitFor rather than
	 * asserted once.
	 */
	private Callable<Boolean> toast(final int message) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return context.getString(message).equals(AppDriver.toast());
			}
		};
	}

	/** Asks the backend, in the signed-in session, for a user's data. */
	private JSONObject server(String path, String... keysAndValues) throws Exception {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Arguments alternate name then value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
		}
		// A failed call returns {"response":"false"}, so callers reading "data" or "error" then
		// fail with a JSONException.
		return new JSONObject(new HttpConnection(context).doPost("http://api.example/api/v1/" + path, params));
	}

	@Test
	public void logoutKeepsOnlyTheLanguages() {
		app.menu("action_logout");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(app.waitFor(on(app, SignupOptionsActivity.class)));
		assertNull(Utils.getData(context, "is_logged_in"));
		assertNull(Utils.getData(context, "username"));
		// Logout removes the sign-in flag and user fields, yet datalanguages survives.
		assertTrue(Utils.getData(context, "datalanguages").contains("English"));
	}

	@Test
	public void editProfileStoresWhatTheProfileThenShows() {
		app.click("btnEditProfile");
		assertEquals("Ann Lee", text("editFullName"));
		assertEquals("ann", text("editNickname"));
		assertEquals("ann@mail.example", text("editEmail"));
		assertEquals("1991-05-06", text("editBirthday"));
		// "bob" already exists in the backend data, so this save is refused with exist_username.
		app.type("editNickname", "bob");
		app.menu("action_save");
		assertTrue(app.waitFor(toast(R.string.exist_username)));
		app.type("editNickname", "annie");
		app.type("editFullName", "Ann Lee-Ray");
		app.menu("action_save");
		assertTrue(app.waitFor(toast(R.string.update_successfully)));
		assertEquals("annie", Utils.getUserInfo(context).getUsername());
		// The language value comes from the server's user object that the update stored.
		assertEquals("2", Utils.getData(context, "language"));
		app.back();
		// Back on the profile, the username is shown with an '@' prefix, which proves the stored
		// edit reached that screen.
		assertEquals("@annie", text("txtUsername"));
		assertEquals("Ann Lee-Ray", text("txtFullname"));
	}

	@Test
	public void emailAndPasswordChangesReachTheServer() throws Exception {
		app.click("btnEditProfile");
		app.click("editEmail");
		app.type("editMyEmail", "ann@new.example");
		app.menu("action_save");
		assertTrue(app.waitFor(on(app, EditProfileActivity.class)));
		assertEquals("ann@new.example", text("editEmail"));
		// The new email is confirmed by asking the backend, not only the local screen.
		assertEquals("ann@new.example", server("user/getUserProfile", "discover_username", "ann").getJSONObject("data")
				.getJSONObject("user").getString("email"));
		app.click("changePasword");
		app.type("oldPassword", "nope");
		app.type("newPassword", "ann456");
		app.type("confirmPassword", "ann456");
		app.menu("action_save");
		// This error is asserted without waiting, so the old password is checked before any server
		// reply.
		assertEquals(context.getString(R.string.password_old_not_match), ((TextView) app.view("oldPassword")).getError().toString());
		app.type("oldPassword", "ann123");
		app.type("confirmPassword", "ann789");
		app.menu("action_save");
		assertEquals(context.getString(R.string.password_new_confirm_not_match), ((TextView) app.view("confirmPassword")).getError().toString());
		app.type("confirmPassword", "ann456");
		app.menu("action_save");
		assertTrue(app.waitFor(on(app, EditProfileActivity.class)));
		// The stored password is replaced only after the server accepts the change.
		assertEquals("ann456", Utils.getData(context, "password"));
		// Logging in with the new password makes the backend answer error code 0.
		assertEquals("0", server("user/login", "login_username", "ann", "login_password", "ann456").getJSONObject("error").getString("code"));
		// a change that the server refuses (here the session has ended) keeps the password and the screen
		Utils.setData(context, "sessioncookie", null);
		app.click("changePasword");
		app.type("oldPassword", "ann456");
		app.type("newPassword", "ann789");
		app.type("confirmPassword", "ann789");
		app.menu("action_save");
		assertTrue(app.waitFor(toast(R.string.error_occurred)));
		// The screen stays on EditPasswordActivity.
		assertTrue(app.current() instanceof EditPasswordActivity);
		assertEquals("ann456", Utils.getData(context, "password"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryPictureIsUploaded() throws Exception {
		// The cloud-only file can't be decoded, so no upload starts and the app stays on
		// MainActivity.
		AccountSignUpTest.pickFromGallery(app, "ivUserProfilePhoto", AccountSignUpTest.cloudOnly());
		assertTrue(app.current() instanceof MainActivity);
		AccountSignUpTest.pickFromGallery(app, "ivUserProfilePhoto");
		assertTrue(app.waitFor(toast(R.string.upload_successfully)));
		// After the upload, the stored photo holds the server's avatar path.
		assertTrue(Utils.getData(context, "photo").contains("/files/avatar"));
	}

	@Test
	public void settingsShowsAndSavesTheStoredEmailAndUsername() {
		app.menu("action_settings");
		assertEquals("ann@mail.example", text("editEmail"));
		assertEquals("ann", text("editNickname"));
		app.type("editNickname", "annie");
		app.menu("action_update_settings");
		// The settings save is asserted without waiting, so the username is stored locally at
		// once.
		assertEquals("annie", Utils.getUserInfo(context).getUsername());
	}
}
