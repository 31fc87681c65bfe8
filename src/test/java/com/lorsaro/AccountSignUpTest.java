/*
 * Robolectric tests cover sign-up, sign-in and the fb_login_button paths from
 * SignupOptionsActivity, against the same seeded backend as the profile tests. Each test starts at
 * the splash screen and waits for the options screen. The static gallery-picking helpers are
 * reused by AccountProfileTest. A system property supplies the fb profile and is cleared after
 * each test.
 */
package com.lorsaro;

import static com.lorsaro.AccountStartTest.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class AccountSignUpTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AppDriver app = new AppDriver();

	@Before
	public void toSignUpOptions() throws Exception {
		AppDriver.startBackend("src/test/resources/account-data.json");
		// "no" makes the splash screen go to the sign-up options, as the next assertion checks.
		Utils.setData(context, "isfirstime", "no");
		app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(app.waitFor(on(app, SignupOptionsActivity.class)));
	}

	@After
	public void noFacebookProfile() {
		// Clearing the property keeps one test's fb profile from leaking into the next.
		System.clearProperty("lorsaro.facebook.profile");
	}

	private CharSequence error(String id) {
		return ((EditText) app.view(id)).getError();
	}

	private void fill(String fullName, String email, String nickname, String password, String again) {
		app.type("editFullName", fullName);
		app.type("editEmail", email);
		app.type("editNickname", nickname);
		app.type("editPass", password);
		app.type("editRetypePass", again);
		app.click("btn_signup");
	}

	/**
	 * Server-side checks set their field errors after the reply arrives, so this is polled through
	 * waitFor.
	 */
	private Callable<Boolean> errorOn(final String id) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return error(id) != null;
			}
		};
	}

	/** Taps the picture, chooses the gallery in the dialog, and the gallery answers with that file. */
	static void pickFromGallery(AppDriver app, String picture, File file) throws Exception {
		app.click(picture);
		// Item 1 of the picture dialog is the gallery choice.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		app.settle(1);
		app.pick(file.getPath());
	}

	/** As above, the gallery answering with a photo. */
	static void pickFromGallery(AppDriver app, String picture) throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), "pick.png");
		// A real 40x30 PNG is written. Tests that decode it run in NATIVE graphics mode.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
		pickFromGallery(app, picture, photo);
	}

	/** A gallery image that is not on the phone (kept in the cloud), so it can't be decoded from its path. */
	static File cloudOnly() {
		// Nothing writes this file, so decoding from its path fails.
		return new File(Environment.getExternalStorageDirectory(), "cloud-only.jpg");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void signUpWithAPickedPhotoOpensMainAndUploadsIt() throws Exception {
		app.click("signup_email");
		pickFromGallery(app, "user_picture");
		// a second pick that can't be read keeps the first
		pickFromGallery(app, "user_picture", cloudOnly());
		fill("Cy New", "cy@mail.example", "cy", "cy123", "cy123");
		assertTrue(app.waitFor(on(app, MainActivity.class)));
		assertEquals("cy", Utils.getUserInfo(context).getUsername());
		// A successful sign-up stores "1" as the sign-in flag.
		assertEquals("1", Utils.getData(context, "is_logged_in"));
		// A new account starts with an empty following-videos list, stored as "[]".
		assertEquals("[]", Utils.getData(context, "datafollowingsvideos"));
		// The photo upload finishes after MainActivity opens, so the stored photo URL is awaited.
		assertTrue(app.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Utils.getData(context, "photo").contains("/files/avatar");
			}
		}));
	}

	@Test
	public void signUpRefusesBadFieldsAndTakenNames() {
		app.click("signup_email");
		// Submitting all fields empty puts field_empty on each of the four main fields.
		fill("", "", "", "", "");
		for (String id : new String[] { "editFullName", "editEmail", "editNickname", "editPass" }) {
			assertEquals(context.getString(R.string.field_empty), error(id).toString());
		}
		// A space in the nickname and a mismatched retype are both flagged in one submission.
		fill("Cy New", "cy@mail.example", "c y", "cy123", "cy124");
		assertEquals(context.getString(R.string.white_space), error("editNickname").toString());
		assertEquals(context.getString(R.string.password_not_match), error("editRetypePass").toString());
		// An all-digit nickname is refused with username_no_characters.
		fill("Cy New", "cy@mail.example", "1234", "cy123", "cy123");
		assertEquals(context.getString(R.string.username_no_characters), error("editNickname").toString());
		// "bob" is taken in the backend data; the error comes with the server reply.
		fill("Cy New", "cy@mail.example", "bob", "cy123", "cy123");
		assertTrue(app.waitFor(errorOn("editNickname")));
		assertEquals(context.getString(R.string.exist_username), error("editNickname").toString());
		// bob's email is taken too, so the email field gets exist_email.
		fill("Cy New", "bob@mail.example", "cy", "cy123", "cy123");
		assertTrue(app.waitFor(errorOn("editEmail")));
		assertEquals(context.getString(R.string.exist_email), error("editEmail").toString());
		// Every refusal keeps the user on SignUpActivity.
		assertTrue(app.current() instanceof SignUpActivity);
	}

	@Test
	public void signInChecksFieldsAndPassword() {
		app.click("login_link");
		// Tapping sign-in with both fields empty flags both fields before any request.
		app.click("btn_signin");
		assertEquals(context.getString(R.string.field_empty), error("editUsername").toString());
		assertEquals(context.getString(R.string.field_empty), error("editPassword").toString());
		app.type("editUsername", "ann");
		app.type("editPassword", "wrong");
		app.click("btn_signin");
		assertTrue(app.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return context.getString(R.string.wrong_username_password).equals(AppDriver.toast());
			}
		}));
		// A refused login stores no sign-in flag.
		assertNull(Utils.getData(context, "is_logged_in"));
		app.type("editPassword", "ann123");
		app.click("btn_signin");
		assertTrue(app.waitFor(on(app, MainActivity.class)));
	}

	@Test
	public void facebookSignsInAKnownIdAndPrefillsSignUpForANewOne() {
		app.click("fb_login_button");
		// Without a profile property, the fb login fails with a toast starting "Connection
		// Failure".
		assertTrue(AppDriver.toast().startsWith("Connection Failure"));
		// Id 301 is unknown to the backend, so sign-up opens prefilled with that name and email.
		System.setProperty("lorsaro.facebook.profile", "{\"id\":\"301\",\"name\":\"Dee Fb\",\"email\":\"dee@mail.example\"}");
		app.click("fb_login_button");
		assertTrue(app.waitFor(on(app, SignUpActivity.class)));
		assertEquals("Dee Fb", ((EditText) app.view("editFullName")).getText().toString());
		assertEquals("dee@mail.example", ((EditText) app.view("editEmail")).getText().toString());
		// Id 300 belongs to bob in the backend data, so this login goes straight to MainActivity.
		System.setProperty("lorsaro.facebook.profile", "{\"id\":\"300\",\"name\":\"Bob Ray\"}");
		// The previous step left SignUpActivity on screen, so the options screen is started again.
		app.start(SignupOptionsActivity.class, null);
		app.click("fb_login_button");
		assertTrue(app.waitFor(on(app, MainActivity.class)));
		assertEquals("bob", Utils.getUserInfo(context).getUsername());
	}
}
