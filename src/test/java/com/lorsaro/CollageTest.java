/*
 * Drives the collage screens under Robolectric against a backend started from sound-data.json for
 * each test, with 1 GB of free storage unless a test lowers it. Most tests sign in, tap a frame on
 * the Collage tab and answer its list dialog. They then record into a slot through the recorder
 * and wait for CollageActivity to come back, reading the clip from its static arrVideoItem list.
 * recorded() turns the drawn recorder progress bar into a fraction, so recording lengths are
 * checked as pixels. settle and hold count tenths of a second, as AppRunner's seconds times 10
 * shows.
 */
package com.lorsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.yixia.camera.videocollagemodel.CollageItem;
import com.yixia.camera.videocollagemodel.ImageInfo;
import com.yixia.camera.videocollagemodel.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Collage and camera jobs: frames and lengths, recording slots (MediaRecorderActivity), duplicating, building,
 * playing and sharing the collage (sound-data.json, as dana). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTest {

	/**
	 * A new driver per test, created only after setUp has started the backend and registered the
	 * media.
	 */
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		AppDriver.startBackend("src/test/resources/sound-data.json");
		AppDriver.registerMedia();
		// 1024 MB lets the collage screens go ahead; fullStorageRefusesACollage registers less
		// before tapping a frame.
		freeSpace(1024);
		app = new AppDriver();
	}

	private static void freeSpace(int megabytes) {
		// Converts megabytes to StatFs blocks: with 4096-byte blocks, 1024 MB is 1024 × 1,048,576
		// / 4096 = 262,144 blocks, the same 1 << 18 that AppRunner registers. The product is an
		// int, so megabytes must stay below 2048 or it overflows.
		int blocks = megabytes * (1 << 20) / ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	/** Signs in and taps the collage frame n on the Collage tab. */
	private void frame(int n) {
		app.signIn("dana", "dana123");
		app.click("tab_collage");
		// n counts grid cells from 0; the tap either shows the frame's list dialog, which choose()
		// answers, or the storage warning.
		app.row("gridFrameCollage", n, false);
	}

	private AlertDialog dialog() {
		// The latest dialog Robolectric recorded, cast to AlertDialog; a dialog of another type
		// fails with ClassCastException.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks item n of the list dialog shown last. */
	private void choose(int n) {
		shadowOf(dialog()).clickOnItem(n);
		// Gives the chosen item half a second to take effect before the test goes on.
		app.settle(5);
	}

	private void touch(String id, int action) {
		// One event of the given action at (0, 0) with time 0, with no matching release or press
		// sent alongside it.
		app.view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private boolean on(final Class<?> screen) {
		// The result of waitFor becomes on()'s result, so callers wrap it in assertTrue to fail
		// when the screen never appears.
		return app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isInstance(app.current());
			}
		});
	}

	/** Waits for the recorder to hand its clip back, and returns to the collage. */
	private VideoItem clip(int slot) {
		// The recorder hands its clip back by returning to CollageActivity, so that screen is
		// awaited before the static list is read; slot is a 0-based index.
		assertTrue(on(CollageActivity.class));
		return CollageActivity.arrVideoItem.get(slot);
	}

	private static File videos() {
		return new File(Environment.getExternalStorageDirectory(), "Lorsaro/Videos");
	}

	/** The share of the recorder's progress bar drawn as recorded. */
	private double recorded() {
		View bar = app.view("record_progress");
		// Draws the bar into an offscreen bitmap of its own size, so the check sees what the bar
		// actually paints.
		Bitmap shown = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(shown));
		int green = 0;
		for (int x = 0; x < shown.getWidth(); x++) {
			// Only the top pixel row is scanned, and only exact colour matches count. For example,
			// 200 matching pixels on a 610-pixel bar give 0.328.
			green += shown.getPixel(x, 0) == Color.rgb(0x33, 0xcc, 0x66) ? 1 : 0;
		}
		return (double) green / shown.getWidth();
	}

	@Test
	public void collageOfAOneShotAndADuplicatedClipIsBuiltPlayedAndShared() {
		frame(1);
		choose(0);
		assertTrue(on(CollageActivity.class));
		app.clickChild("mainIv", 0);
		assertTrue(app.current() instanceof MediaRecorderActivity);
		app.click("toggleCamOption");
		app.click("record_button_one_shot");
		assertTrue(new File(clip(0).getImage()).isFile());
		app.clickChild("mainIv", 1);
		// On the second slot, entry 1 of its dialog and then entry 0 of the list that follows
		// reuse the clip already recorded, which the equal video paths confirm.
		choose(1);
		((ListView) shadowOf(dialog()).getView()).performItemClick(null, 0, 0);
		app.settle(5);
		assertEquals(CollageActivity.arrVideoItem.get(0).getVideo(), CollageActivity.arrVideoItem.get(1).getVideo());
		app.menu("action_done");
		assertTrue(on(PlayRecordedVideo.class));
		String path = app.current().getIntent().getStringExtra("path");
		assertTrue(new File(path).isFile());
		assertTrue(new File(app.current().getIntent().getStringExtra("imagePath")).isFile());
		// Exactly two entries are expected in the videos folder after the build; if the folder
		// were missing, list() would return null and the check would throw.
		assertEquals(2, videos().list().length);
		app.menu("menu_item_share");
		assertTrue(app.screen().contains("to another app: " + Intent.ACTION_SEND + " video/* " + Uri.fromFile(new File(path)) + " \""));
		app.back();
		assertTrue(app.current() instanceof MainActivity);
	}

	@Test
	public void fullStorageRefusesACollage() {
		// 100 MB is 25,600 blocks of 4096 bytes. Tapping a frame must be refused with the storage
		// message while MainActivity stays in front.
		freeSpace(100);
		frame(0);
		assertEquals("Please clear up some space on your phone", shadowOf(dialog()).getMessage());
		assertTrue(app.current() instanceof MainActivity);
	}

	@Test
	public void clipIsHeldInPartsThroughTheChosenCameraAndFilterUpToTheLength() {
		frame(0);
		choose(0);
		assertTrue(on(CollageActivity.class));
		app.clickChild("mainIv", 0);
		app.click("switch_camera");
		app.click("record_filter");
		((RadioGroup) app.view("record_filter_container")).getChildAt(1).performClick();
		assertFalse(app.current().findViewById(R.id.record_filter_layout).isShown());
		app.hold("record_button", 20);
		// 20 tenths is 2 s, so the bar should be 2000 / 6100 ≈ 0.328 full, within 0.01.
		assertEquals(2000.0 / 6100, recorded(), 0.01);
		// A further press on the record button; the test then expects the clip to come back to
		// slot 0.
		touch("record_button", MotionEvent.ACTION_DOWN);
		VideoItem clip = clip(0);
		assertTrue(new File(clip.getImage()).isFile());
		// The collage plays the new clip in the first VideoView of mainVideoView, matched by its
		// file URI string.
		VideoView slot = (VideoView) ((ViewGroup) app.view("mainVideoView")).getChildAt(0);
		assertEquals(Uri.fromFile(new File(clip.getVideo())).toString(), shadowOf(slot).getVideoURIString());
	}

	@Test
	public void deleteAndReshootDropThePartsAndGoBackLeaves() {
		// Opens the recorder alone with a 6100 ms limit and no collage behind it, so the final
		// back leaves no activity at all.
		app.start(MediaRecorderActivity.class, new Intent().putExtra("MAX_TIME", 6100));
		app.hold("record_button", 10);
		// 10 tenths is 1 s: 1000 / 6100 ≈ 0.164 of the bar.
		assertEquals(1000.0 / 6100, recorded(), 0.01);
		app.click("record_delete");
		// Deleting empties the bar and shows the camera toggle again.
		assertEquals(0, recorded(), 0);
		assertTrue(app.view("toggleCamOption").isShown());
		app.hold("record_button", 10);
		app.back();
		// Back while holding a recording asks first; the positive button drops the parts and stays
		// on the recorder, as the empty bar and shown toggle confirm.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle(1);
		assertEquals(0, recorded(), 0);
		assertTrue(app.view("toggleCamOption").isShown());
		app.back();
		// After the second back, the negative button of the latest dialog closes the recorder, so
		// within 0.2 s the driver has no current activity.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		app.settle(2);
		assertTrue(app.current() == null);
	}

	@Test
	public void soundRecordedFromTheChooserGoesWithTheCollageToTheRecorder() {
		SoundTest.pacedMicrophone();
		frame(0);
		// Entry 3 of the frame dialog leads to the sound chooser, where SoundTest's helpers record
		// a sound before action_done.
		choose(3);
		SoundTest.recordSound(app);
		app.menu("action_done");
		assertTrue(app.current() instanceof CollageActivity);
		String sound = app.current().getIntent().getStringExtra("audioPath");
		// The saved sound lies under Lorsaro/sounds/mysounds and travels on CollageActivity's
		// intent as audioPath.
		assertTrue(sound.contains("/Lorsaro/sounds/mysounds/") && new File(sound).isFile());
		app.clickChild("mainIv", 0);
		// With a sound chosen, the slot records through MediaRecorderWithAudioActivity.
		assertTrue(app.current() instanceof MediaRecorderWithAudioActivity);
		touch("record_button", MotionEvent.ACTION_DOWN);
		assertTrue(new File(clip(0).getVideo()).isFile());
	}

	@Test
	public void aTapLowInATallSlotRecordsThatSlot() {
		ArrayList<ImageInfo> slots = new ArrayList<ImageInfo>();
		// The test builds a one-slot collage itself and passes it as JSON in the collageObject
		// extra, so the slot's figures come from here rather than from the backend.
		slots.add(new ImageInfo("100", "260", "1", new Point(20, 20)));
		app.start(CollageActivity.class, new Intent().putExtra("collageObject",
				new Gson().toJson(new CollageItem("9", null, "frames/frame1.png", "1", "300", "300", slots))));
		// Waits until mainIv holds three children before it is touched.
		assertTrue(app.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) app.view("mainIv")).getChildCount() == 3;
			}
		}));
		// 70 and 250 are divided by CollageActivity.ratio, so with a ratio of 0.5 the down and up
		// land together at (140, 500) in mainIv. The resulting tap must open the recorder.
		float x = (float) (70 / CollageActivity.ratio), y = (float) (250 / CollageActivity.ratio);
		app.view("mainIv").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		app.view("mainIv").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(on(MediaRecorderActivity.class));
	}
}
