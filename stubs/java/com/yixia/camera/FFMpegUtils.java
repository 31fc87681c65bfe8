// Stand-in for the com.yixia.camera FFmpeg SDK (not the real SDK): nothing is encoded. The "videos" are
// the recorded parts' bytes joined, and thumbnails are small JPEGs, so that the app's flow goes on.
package com.yixia.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.yixia.camera.model.MediaObject;
import com.yixia.camera.videocollagemodel.VideoItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

public class FFMpegUtils {

	private static final int THUMB_SIZE = 160;

	/**
	 * Joins the parts into output and writes the thumbnail getOutputVideoThumbPath(). False when
	 * nothing was recorded or a file cannot be written.
	 */
	public static boolean videoTranscoding(MediaObject mediaObject, String output, int width, boolean mute) {
		List<MediaObject.MediaPart> parts = mediaObject.getMediaParts();
		if (parts.isEmpty()) {
			return false;
		}
		try {
			OutputStream out = new FileOutputStream(output);
			try {
				for (MediaObject.MediaPart part : parts) {
					append(new File(part.mediaPath), out);
				}
			} finally {
				out.close();
			}
			return writeThumbnail(null, mediaObject.getOutputVideoThumbPath());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Joins the slots' videos (in slot order) into folder/output. False when a slot has no video or a
	 * file cannot be written.
	 */
	public static boolean videoCollageFrame(HashMap<Integer, VideoItem> videos, String output, String width,
			String height, String folder, String nbOfImages) {
		int count = Integer.valueOf(nbOfImages);
		try {
			OutputStream out = new FileOutputStream(new File(folder, output));
			try {
				for (int i = 0; i < count; i++) {
					VideoItem item = videos.get(i);
					if (item == null) {
						return false;
					}
					append(new File(item.getVideo()), out);
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The frame is not drawn on folder/video, which stays as it is. Writes the thumbnail
	 * folder/<video name>.jpg from the frame picture.
	 */
	public static boolean addFrameToVideo(String video, String framePath, String folder) {
		File videoFile = new File(folder, video);
		if (!videoFile.isFile()) {
			return false;
		}
		String name = video.endsWith(".mp4") ? video.substring(0, video.length() - 4) : video;
		return writeThumbnail(BitmapFactory.decodeFile(framePath), new File(folder, name + ".jpg").getPath());
	}

	private static void append(File in, OutputStream out) throws IOException {
		InputStream is = new FileInputStream(in);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
	}

	/** Saves picture scaled down, or a plain dark square when picture is null, as a JPEG. */
	private static boolean writeThumbnail(Bitmap picture, String path) {
		Bitmap thumb;
		if (picture != null && picture.getWidth() > 0 && picture.getHeight() > 0) {
			int h = Math.max(1, picture.getHeight() * THUMB_SIZE / picture.getWidth());
			thumb = Bitmap.createScaledBitmap(picture, THUMB_SIZE, h, true);
		} else {
			thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
			thumb.eraseColor(Color.DKGRAY);
		}
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				return thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
