// Stand-in for the com.yixia.camera recording SDK (not the real SDK): a recording made of timed parts,
// kept in one output folder. Parts are timed by the app's clock (SystemClock), as its timers are.
package com.yixia.camera.model;

import android.os.SystemClock;

import java.io.File;
import java.util.LinkedList;

public class MediaObject {

	private final String mKey;
	private final String mOutputDirectory;
	/** Milliseconds; the app's own default limit. */
	private int mMaxDuration = 15 * 1000;
	private final LinkedList<MediaPart> mMediaList = new LinkedList<MediaPart>();

	public MediaObject(String key, String path) {
		mKey = key;
		mOutputDirectory = path;
	}

	public String getKey() {
		return mKey;
	}

	public String getOutputDirectory() {
		return mOutputDirectory;
	}

	public int getMaxDuration() {
		return mMaxDuration;
	}

	public void setMaxDuration(int duration) {
		mMaxDuration = duration;
	}

	public String getOutputTempVideoPath() {
		return mOutputDirectory + File.separator + mKey + ".mp4";
	}

	public String getOutputVideoThumbPath() {
		return mOutputDirectory + File.separator + mKey + ".jpg";
	}

	public synchronized LinkedList<MediaPart> getMediaParts() {
		return new LinkedList<MediaPart>(mMediaList);
	}

	/** The last part, or null. */
	public synchronized MediaPart getCurrentPart() {
		return mMediaList.isEmpty() ? null : mMediaList.getLast();
	}

	/** Sum of the parts' durations in ms; a part being recorded counts up to now. */
	public synchronized int getDuration() {
		int duration = 0;
		for (MediaPart part : mMediaList) {
			duration += part.getDuration();
		}
		return duration;
	}

	public synchronized MediaPart buildMediaPart(float speed) {
		MediaPart part = new MediaPart();
		part.index = mMediaList.size();
		part.speed = speed;
		part.mediaPath = mOutputDirectory + File.separator + part.index + ".v";
		part.startTime = SystemClock.uptimeMillis();
		part.recording = true;
		mMediaList.add(part);
		return part;
	}

	/** Removes every file of this recording, and its folder. */
	public synchronized void delete() {
		mMediaList.clear();
		File dir = new File(mOutputDirectory);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}

	public static class MediaPart {
		public int index;
		public String mediaPath;
		public float speed;
		public long startTime;
		public boolean recording;
		/** Marked for removal. */
		public boolean remove;
		/** Milliseconds, set when the part stops. */
		public int duration;

		public int getDuration() {
			return recording ? (int) (SystemClock.uptimeMillis() - startTime) : duration;
		}

		public void stop() {
			duration = (int) (SystemClock.uptimeMillis() - startTime);
			recording = false;
		}
	}
}
