package com.lorsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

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

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		AppDriver.startBackend("src/test/resources/sound-data.json");
		AppDriver.registerMedia();
		app = new AppDriver();
	}

	private int rows(String id) {
		return ((ListView) app.view(id)).getAdapter().getCount();
	}

	private String title() {
		return String.valueOf(((ActionBarActivity) app.current()).getSupportActionBar().getTitle());
	}

	private static File sounds(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Lorsaro/sounds/" + name);
	}

	private boolean playing(String path) {
		return ListSoundActivity.mp != null && ListSoundActivity.mp.isPlaying()
				&& shadowOf(ListSoundActivity.mp).getDataSource().equals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)));
	}

	@Test
	public void categoryListsItsSoundsAndPages() {
		app.signIn("dana", "dana123");
		app.click("tab_sounds");
		assertEquals(12, rows("list"));
		app.row("list", 1, false);
		assertEquals("Create your video", title());
		assertEquals(10, rows("list"));
		app.scrollToEnd("list");
		assertEquals(11, rows("list"));
	}

	@Test
	public void freeVinesPlayTheirCopiesOneAtATimeOnTheFirstVisit() {
		app.signIn("dana", "dana123");
		app.click("tab_sounds");
		app.row("list", 0, false);
		assertEquals(3, rows("list"));
		assertTrue(sounds("happy-beat.wav").isFile());
		app.click("icon_play@0");
		assertTrue(playing(sounds("happy-beat.wav").getPath()));
		app.click("icon_play@1");
		assertTrue(playing(sounds("low-drum.wav").getPath()));
		app.click("icon_play@1");
		assertNull(ListSoundActivity.mp);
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
		final Sound sound = (Sound) ((ListView) app.view("list")).getAdapter().getItem(0);
		app.click("icon_play@0");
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
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(app.current().getString(R.string.field_empty), String.valueOf(field.getError()));
		app.type("address_search", "bark");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		app.settle(5);
		assertEquals(10, rows("list"));
		app.scrollToEnd("list");
		assertEquals(11, rows("list"));
	}

	@Test
	public void uploadsListTheUsersSounds() {
		app.signIn("dana", "dana123");
		app.click("tab_uploads");
		assertEquals(10, rows("sound_list"));
		app.scrollToEnd("sound_list");
		assertEquals(11, rows("sound_list"));
	}

	@Test
	public void uploadsShowNoSoundsForAUserWithout() {
		app.signIn("eve", "eve123");
		app.click("tab_uploads");
		assertTrue(app.view("rlnosounds").isShown());
	}

	@Test
	public void pickingARemoteSoundDownloadsItAndLeadsToTheCollage() {
		app.signIn("dana", "dana123");
		app.click("tab_sounds");
		app.row("list", 1, false);
		app.row("list", 0, false);
		app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.current() instanceof Recording;
			}
		});
		assertEquals("Bark 11", title());
		assertTrue(sounds("sound-data.json").isFile());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 16, 1 << 16, 1 << 16);
		app.row("gridFrameCollage", 0, false);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		app.settle(5);
		assertTrue(app.current() instanceof CollageActivity);
		assertEquals(sounds("sound-data.json").getPath(), app.current().getIntent().getStringExtra("audioPath"));
		assertEquals(6100, app.current().getIntent().getIntExtra("MAX_TIME", 0));
	}

	/** A microphone that gives a loud sound in real time. */
	static void pacedMicrophone() {
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
				return new ShadowAudioRecord.AudioRecordSource() {
					public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
						// 10 ms of sound per read, as a device gives
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							return 0;
						}
						int n = Math.min(size, 441);
						for (int i = 0; i < n; i++) {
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
		assertTrue(new File(recording.getStringExtra("folderpath") + sound.getPath()).length() > 20 * 1024);
		app.back();
		app.menu("action_my_sounds");
		assertEquals(1, rows("list"));
	}

	@Test
	public void tooShortARecordingIsRefused() {
		pacedMicrophone();
		app.start(AddSoundActivity.class, new Intent().putExtra("redirectToRecordVideo", true));
		View button = app.view("startrecording");
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		app.settle(25); // Done ignores taps in the clock's first two seconds
		app.menu("action_done");
		assertEquals("No Sound Recorded", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertTrue(app.current() instanceof AddSoundActivity);
	}
}
