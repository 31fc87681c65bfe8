/*
 * Robolectric tests that drive the app's start-up, sign-in, main tabs and push notifications
 * through AppDriver, against an in-process backend that serves a JSON data file. Each test gets a
 * fresh backend from the @Before method, then starts at SplashScreenActivity, either directly or
 * through signIn. It then checks the activity in front, shown views and values stored through
 * Utils. The helper on() turns "the front activity is of this class" into a condition for waitFor,
 * which retries it for up to 10 s of real time.
 */
package com.lorsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class AccountStartTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AppDriver app = new AppDriver();

	@Before
	public void backend() throws Exception {
		// startBackend stops any backend a previous test left running and points the app at a new
		// port, so every test begins from this file's data.
		AppDriver.startBackend("src/test/resources/account-data.json");
		AppDriver.registerMedia();
	}

	/**
	 * waitFor counts an exception from the condition as "not yet", so a null current activity
	 * simply retries.
	 */
	static Callable<Boolean> on(final AppDriver app, final Class<?> screen) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isInstance(app.current());
			}
		};
	}

	@Test
	public void firstRunShowsTheTourThenTheSignUpOptions() {
		app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(app.waitFor(on(app, WelcomeTourActivity.class)));
		assertEquals("[{\"id\":\"1\",\"name\":\"English\"},{\"id\":\"2\",\"name\":\"French\"}]", Utils.getData(context, "datalanguages"));
		// The finish button stays hidden until the pager reaches its last page.
		assertFalse(app.current().findViewById(R.id.btn_finish_tour).isShown());
		// The last page index is the count minus one: with 3 pages, page 2.
		app.page("view_pager", ((ViewPager) app.view("view_pager")).getAdapter().getCount() - 1);
		app.click("btn_finish_tour");
		assertTrue(app.current() instanceof SignupOptionsActivity);
		assertEquals("no", Utils.getData(context, "isfirstime"));
	}

	@Test
	public void splashOpensMainOnlyWhenServerAndStoredLoginBothHold() {
		// All three starts share the stored data, so each case differs only in the one value
		// cleared just before it.
		app.signIn("ann", "ann123");
		app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(app.waitFor(on(app, MainActivity.class)));
		// the server session without the stored flag
		Utils.setData(context, "is_logged_in", null);
		app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(app.waitFor(on(app, SignupOptionsActivity.class)));
		// the stored flag without a server session
		Utils.setData(context, "is_logged_in", "1");
		Utils.setData(context, "sessioncookie", null);
		app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(app.waitFor(on(app, SignupOptionsActivity.class)));
	}

	@Test
	public void splashStaysWhileTheBackendIsDown() {
		// With the backend stopped, the splash screen's requests fail; the test waits for the
		// resulting toast.
		AppDriver.backend.stop();
		app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(app.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppDriver.toast() != null;
			}
		}));
		// Ten more rounds of 100 ms on the app's clock check that the splash neither moves on nor
		// finishes afterwards.
		app.settle(10);
		assertTrue(app.current() instanceof SplashScreenActivity);
		assertFalse(app.current().isFinishing());
	}

	@Test
	public void mainTabsShowTheirPagesAndTheMenuOpensItsScreens() {
		app.signIn("ann", "ann123");
		// Each pair is a tab id and a view id that must be shown after clicking it; view() throws
		// if that view is not on screen.
		String[][] tabs = { { "tab_explore", "gridview" }, { "tab_sounds", "list" }, { "tab_collage", "gridFrameCollage" },
				{ "tab_notifications", "rvNotifications" }, { "tab_profile", "txtUsername" }, { "tab_uploads", "sound_list" },
				{ "tab_feeds", "rvFeed" } };
		for (String[] tab : tabs) {
			app.click(tab[0]);
			assertNotNull(app.view(tab[1]));
		}
		// screens[i] belongs to items[i]; back() returns to MainActivity before the next menu item
		// is opened.
		Class<?>[] screens = { MyVideosGridActivity.class, MyAudioListActivity.class, SettingsActivity.class };
		String[] items = { "action_my_videos", "action_my_sounds", "action_settings" };
		for (int i = 0; i < items.length; i++) {
			app.menu(items[i]);
			assertTrue(screens[i].isInstance(app.current()));
			app.back();
		}
	}

	@Test
	public void pushIsPostedAndOpensTheVideoOrTheSender() throws Exception {
		app.signIn("ann", "ann123");
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// in the foreground the notifications tab counts it, and reloads when shown
		push("like", "@bob liked your video");
		// Index 0 is the first notification posted; the later pushes add more, and notification()
		// taps the last one.
		assertEquals("@bob liked your video", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Alerts (1)", ((TextView) app.view("tab_notifications")).getText().toString());
		assertTrue(NotificationsFragment.hasNewNotification);
		app.click("tab_notifications");
		assertFalse(NotificationsFragment.hasNewNotification);
		// in the background a tap opens the video, or the sender's profile
		app.home();
		push("comment", "@bob commented");
		app.notification();
		assertTrue(app.waitFor(on(app, PlayVideoActivity.class)));
		// "5" comes from the video_id that push() puts into every message.
		assertEquals("5", app.current().getIntent().getStringExtra("video_id"));
		app.home();
		push("follow", "@bob started following you");
		app.notification();
		assertTrue(app.waitFor(on(app, UserProfileActivity.class)));
		assertTrue(app.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "@bob".equals(((TextView) app.view("txtUsername")).getText().toString());
			}
		}));
	}

	private void push(String type, String message) {
		// AppDriver.push splits the extras on commas and each extra at its first '=', so a message
		// containing a comma would break into separate extras.
		app.push("message=" + message + ",type=" + type + ",sender_username=bob,video_id=5");
	}

	@Test
	public void backendUnderMaintenanceOpensTheMaintenanceScreenInsteadOfTheTour() throws Exception {
		AppDriver.startBackend("src/test/resources/maintenance-data.json");
		app.start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(app.waitFor(on(app, UnderMaintenaceActivity.class)));
		assertTrue(app.screen().contains("Under maintenance."));
		// Nothing is stored for "datalanguages", so the language list was not saved while the
		// backend reported maintenance.
		assertNull(Utils.getData(context, "datalanguages"));
		// Back finishes the maintenance screen and uncovers the splash, which was stopped but not
		// finished.
		app.back();
		assertTrue(app.current() instanceof SplashScreenActivity);
	}
}
