// Stand-in for the com.yixia.camera recording SDK (not the real SDK): no camera is opened, and the preview,
// camera, filter and bit rate that the app sets are not kept. Each startRecord/stopRecord pair makes a part
// timed by the clock, written as a small placeholder file.
package com.yixia.camera;

import android.view.SurfaceHolder;

import com.yixia.camera.model.MediaObject;
import com.yixia.camera.view.CameraNdkView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaRecorderFilter implements MediaRecorder {

	/** Passed to onVideoError when a part cannot be written. */
	public static final int VIDEO_ERROR_WRITE = 1;

	private MediaRecorder.OnErrorListener mOnErrorListener;
	private MediaRecorder.OnPreparedListener mOnPreparedListener;
	private MediaObject mMediaObject;
	private MediaObject.MediaPart mRecordingPart;

	public void setOnErrorListener(MediaRecorder.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnPreparedListener(MediaRecorder.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setVideoBitRate(int bitRate) {
	}

	public void setSurfaceView(CameraNdkView surfaceView) {
	}

	public void setSurfaceHolder(SurfaceHolder holder) {
	}

	/** Creates the folder; returns null when it cannot be made. */
	public MediaObject setOutputDirectory(String key, String path) {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		mRecordingPart = null;
		mMediaObject = new MediaObject(key, path);
		return mMediaObject;
	}

	public void prepare() {
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared();
		}
	}

	public void switchCamera() {
	}

	public void setCameraFilter(String filter) {
	}

	/** Starts a new part, timed from now. */
	public MediaObject.MediaPart startRecord(float speed) {
		if (mMediaObject == null) {
			return null;
		}
		if (mRecordingPart == null) {
			mRecordingPart = mMediaObject.buildMediaPart(speed);
		}
		return mRecordingPart;
	}

	/** Ends the current part and writes its file. */
	public void stopRecord() {
		MediaObject.MediaPart part = mRecordingPart;
		if (part == null) {
			return;
		}
		mRecordingPart = null;
		part.stop();
		String content = "stand-in video part " + part.index + ": " + part.duration + " ms, speed " + part.speed + "\n";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(part.mediaPath);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			if (mOnErrorListener != null) {
				mOnErrorListener.onVideoError(VIDEO_ERROR_WRITE, 0);
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void release() {
		stopRecord();
	}
}
