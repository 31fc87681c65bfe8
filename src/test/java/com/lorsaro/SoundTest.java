/*
 * Robolectric tests drive the sound screens through an AppDriver against a backend loaded from
 * sound-data.json before each test. They check list row counts, titles, toasts, dialogs and files
 * under the external Lorsaro/sounds folder. Playback checks go through ListSoundActivity's static
 * player `mp`, which the tabs, categories, search and uploads all share. Several tests block a
 * folder by putting a plain file where the directory must go, then expect the error message.
 * pacedMicrophone must be installed before recordSound holds the button, so that the recording
 * reads its fake samples.
 */
package com.lorsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import model.Sound;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** Sound jobs: categories, a category's sounds, preview, search, uploads, recording own sounds, My Sounds, and a
 * sound leading to the collage (sound-data.json, as dana). Shared helpers for CollageTest. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/**
	 * A fresh driver for each test, built only after the backend and media are set up.
	 */
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		AppDriver.startBackend("src/test/resources/sound-data.json");
		AppDriver.registerMedia();
		app = new AppDriver();
	}

	/**
	 * Counts the adapter's items, not the views on screen, so a paged list grows as pages load,
	 * e.g. from 10 to 11.
	 */
	private int rows(String id) {
		return ((ListView) app.view(id)).getAdapter().getCount();
	}

	/**
	 * String.valueOf turns a null title into "null" instead of throwing.
	 */
	private String title() {
		return String.valueOf(((ActionBarActivity) app.current()).getSupportActionBar().getTitle());
	}

	/**
	 * With an empty name this is the sounds folder itself, because File drops the trailing slash.
	 */
	private static File sounds(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Lorsaro/sounds/" + name);
	}

	/**
	 * The null check comes first, so a released player gives false instead of throwing. The path
	 * is compared as the DataSource the shadow recorded for that Uri.
	 */
	private boolean playing(String path) {
		return ListSoundActivity.mp != null && ListSoundActivity.mp.isPlaying()
				&& shadowOf(ListSoundActivity.mp).getDataSource().equals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)));
	}

	@Test
	public void categoryListsItsSoundsAndPages() {
		app.signIn("dana", "dana123");
		app.current().recreate(); // as a turn of the phone does
		app.settle(5);
		app.click("tab_sounds");
		// Twelve rows on the tab; row 1 opens ten sounds, and reaching the end loads one more.
		assertEquals(12, rows("list"));
		app.row("list", 1, false);
		assertEquals("Create your video", title());
		assertEquals(10, rows("list"));
		app.scrollToEnd("list");
		assertEquals(11, rows("list"));
	}

	@Test
	public void freeVinesPlayTheirCopiesOneAtATimeOnceTheyCanBeCopied() throws Exception {
		app.signIn("dana", "dana123");
		// Only the parent is made, so the plain file takes the sounds folder's place and the first
		// open fails with the error toast.
		sounds("").getParentFile().mkdirs();
		sounds("").createNewFile(); // no sounds folder can be made
		app.click("tab_sounds");
		app.row("list", 0, false);
		assertEquals(app.current().getString(R.string.error_occurred), AppDriver.toast());
		// With the blocking file gone, the same row now copies its three sounds.
		sounds("").delete();
		app.back();
		app.row("list", 0, false);
		assertEquals(3, rows("list"));
		assertTrue(sounds("happy-beat.wav").isFile());
		app.click("icon_play@0");
		assertTrue(playing(sounds("happy-beat.wav").getPath()));
		// Tapping another row switches the player to that file; tapping the playing row again must
		// leave the static player null.
		app.click("icon_play@1");
		assertTrue(playing(sounds("low-drum.wav").getPath()));
		app.click("icon_play@1");
		assertNull(ListSoundActivity.mp);
		// Reopening the list checks that playback can start again after the player was cleared.
		app.back();
		app.row("list", 0, false);
		app.click("icon_play@2");
		assertTrue(playing(sounds("soft-bell.wav").getPath()));
	}

	@Test
	public void remoteSoundPlaysAndLogsThePlay() throws Exception {
		app.signIn("dana", "dana123");
		app.click("tab_sounds");
		app.row("list", 1, false);
		// Read before the tap, so the expected log line is "sound_use" followed by this sound's
		// id.
		final Sound sound = (Sound) ((ListView) app.view("list")).getAdapter().getItem(0);
		app.click("icon_play@0");
		// The play is logged by the backend, so the test waits until the log holds exactly that
		// one entry.
		assertTrue(app.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return VideoFeedTest.log().equals(Arrays.asList("sound_use " + sound.getSoundId()));
			}
		}));
		assertTrue(ListSoundActivity.mp.isPlaying());
	}

	@Test
	public void searchListsMatchesAndPagesAndWantsAKeyword() {
		app.signIn("dana", "dana123");
		app.click("tab_sounds");
		app.click("search_sound");
		EditText field = (EditText) app.view("address_search");
		// Searching with an empty field must set the field_empty error and load nothing.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(app.current().getString(R.string.field_empty), String.valueOf(field.getError()));
		app.type("address_search", "bark");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		app.settle(5);
		assertEquals(10, rows("list"));
		// scrolled row by row: the view of fay's row is reused for one of dana's own, which names no uploader
		ListView list = (ListView) app.view("list");
		// Selecting rows 1 and then 2, each followed by a settle, scrolls one row at a time so row
		// views are reused.
		for (int top = 1; top <= 2; top++) {
			list.setSelection(top);
			app.settle(1);
		}
		// Every row on screen must show an empty uploader, including any reused view.
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals("", ((TextView) list.getChildAt(i).findViewById(R.id.uploadedby)).getText().toString());
		}
		// The second page brings the list from 10 to 12.
		app.scrollToEnd("list");
		assertEquals(12, rows("list"));
		// The first sound is left playing while a new search replaces the list.
		app.click("icon_play@0");
		// a new search with fewer sounds: its first one plays and pauses
		app.type("address_search", "bark 1");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Waits for the smaller result of three rows.
		assertTrue(app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows("list") == 3;
			}
		}));
		// A play followed by a pause must leave the static player null, so pausing releases it.
		app.click("icon_play@0");
		app.click("icon_play@0");
		assertNull(ListSoundActivity.mp);
	}

	/** A sound whose file the server lacks, tapped twice on each list: it is fetched again, never opened broken. */
	@Test
	public void aSoundThatFailedToDownloadIsNotOpened() {
		app.signIn("fay", "fay123");
		app.click("tab_uploads");
		// The same failure is checked on three lists: uploads, category 2 and the search results.
		tapTwiceAndFail("sound_list");
		app.click("tab_sounds");
		app.row("list", 2, false);
		tapTwiceAndFail("list");
		app.back();
		app.click("search_sound");
		app.type("address_search", "howl");
		app.enter("address_search");
		tapTwiceAndFail("list");
	}

	/**
	 * Both taps hit row 0, so the second tap has to fetch the file again. The screen must show the
	 * error toast and must not move to Recording.
	 */
	private void tapTwiceAndFail(String list) {
		app.row(list, 0, false);
		app.row(list, 0, false);
		assertEquals(app.current().getString(R.string.error_occurred), AppDriver.toast());
		assertFalse(app.current() instanceof Recording);
	}

	@Test
	public void uploadsLoadWhenShownBeforeTheirViewIsMade() {
		app.signIn("dana", "dana123");
		// The visible hint is set before the fragment is committed, so it is marked visible while
		// it has no view yet; after settling, its list must still hold ten sounds.
		ListSoundFragment uploads = new ListSoundFragment().newInstance("dana");
		uploads.setUserVisibleHint(true);
		((FragmentActivity) app.current()).getSupportFragmentManager().beginTransaction().add(android.R.id.content, uploads).commit();
		app.settle(5);
		assertEquals(10, ((ListView) uploads.getView().findViewById(R.id.sound_list)).getAdapter().getCount());
	}

	@Test
	public void uploadsListTheUsersSounds() {
		app.signIn("dana", "dana123");
		app.click("tab_uploads");
		// Ten uploads at first, eleven after paging.
		assertEquals(10, rows("sound_list"));
		app.scrollToEnd("sound_list");
		assertEquals(11, rows("sound_list"));
	}

	@Test
	public void uploadsShowNoSoundsForAUserWithout() {
		// An account with no uploads gets the rlnosounds panel.
		app.signIn("eve", "eve123");
		app.click("tab_uploads");
		assertTrue(app.view("rlnosounds").isShown());
	}

	@Test
	public void pickingARemoteSoundDownloadsItAndLeadsToTheCollage() {
		app.signIn("dana", "dana123");
		app.click("tab_sounds");
		app.row("list", 1, false);
		// The download runs before Recording opens, so the test waits for that screen before
		// checking its title.
		app.row("list", 0, false);
		app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.current() instanceof Recording;
			}
		});
		assertEquals("Bark 11", title());
		// The downloaded file keeps its server name inside the sounds folder.
		assertTrue(sounds("sound-data.json").isFile());
		// The block count, free blocks and available blocks are each 1 << 16 = 65536 for external
		// storage before the collage frame is picked.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 16, 1 << 16, 1 << 16);
		app.row("gridFrameCollage", 0, false);
		// Picks the first choice of the dialog that tapping the frame opens.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		app.settle(5);
		assertTrue(app.current() instanceof CollageActivity);
		// The collage gets the downloaded file's path, and MAX_TIME is 6100.
		assertEquals(sounds("sound-data.json").getPath(), app.current().getIntent().getStringExtra("audioPath"));
		assertEquals(6100, app.current().getIntent().getIntExtra("MAX_TIME", 0));
	}

	/** A microphone that gives a loud sound in real time. */
	static void pacedMicrophone() {
		// The provider is installed globally, so every AudioRecord created afterwards reads from
		// this source.
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
				return new ShadowAudioRecord.AudioRecordSource() {
					public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
						// 10 ms of sound per read, as a device gives
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							// An interrupted read hands back no samples.
							return 0;
						}
						// At most 441 samples every 10 ms, which is 44,100 a second.
						int n = Math.min(size, 441);
						for (int i = 0; i < n; i++) {
							// The cast wraps values above 32767. For example, i = 110 gives 33000,
							// stored as -32536, so the samples swing over the whole range.
							data[offset + i] = (short) (i * 300);
						}
						return n;
					}
				};
			}
		});
	}

	/** Holds the record button of AddSoundActivity for about a second. */
	static void recordSound(AppDriver app) {
		View button = app.view("startrecording");
		// The down event starts the recording. Thirty settle steps pass before the up event, and
		// five more let the app finish the file.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		app.settle(30);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		app.settle(5);
	}

	@Test
	public void recordedSoundPlaysBackGoesToRecordingAndIsInMySounds() {
		pacedMicrophone();
		app.signIn("dana", "dana123");
		app.click("tab_sounds");
		app.click("create_audio");
		recordSound(app);
		app.click("play");
		assertTrue(app.view("pause").isShown());
		app.menu("action_done");
		Intent recording = app.current().getIntent();
		Sound sound = new Gson().fromJson(recording.getStringExtra("soundObject"), Sound.class);
		// The folder path and the sound's path are joined with no separator added; the file must
		// exceed 20 × 1024 = 20480 bytes.
		assertTrue(new File(recording.getStringExtra("folderpath") + sound.getPath()).length() > 20 * 1024);
		app.back();
		app.menu("action_my_sounds");
		// After going back, My Sounds lists only the one new recording.
		assertEquals(1, rows("list"));
	}

	@Test
	public void aRecordingThatCannotBeWrittenSaysSoAndStaysReady() throws Exception {
		sounds("").mkdirs();
		sounds("mysounds").createNewFile(); // no folder for own sounds can be made
		// Started directly with the redirect extra and no sign-in.
		app.start(AddSoundActivity.class, new Intent().putExtra("redirectToRecordVideo", true));
		recordSound(app);
		// This failure comes as an AlertDialog message, not a toast, and the record button stays
		// shown.
		assertEquals(app.current().getString(R.string.error_occurred), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertTrue(app.view("startrecording").isShown());
	}

	@Test
	public void tooShortARecordingIsRefused() {
		pacedMicrophone();
		app.start(AddSoundActivity.class, new Intent().putExtra("redirectToRecordVideo", true));
		View button = app.view("startrecording");
		// Down and up come back to back with no settle between them, so almost nothing is read.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		app.settle(25); // Done ignores taps in the clock's first two seconds
		app.menu("action_done");
		// The refusal is the literal message "No Sound Recorded", and the screen stays on
		// AddSoundActivity.
		assertEquals("No Sound Recorded", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertTrue(app.current() instanceof AddSoundActivity);
	}
}
