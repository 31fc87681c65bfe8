/*
 * Reads the EXIF orientation tag of the file at path, builds a Matrix that undoes it, and returns
 * a transformed copy of the decoded bitmap. If the tag can't be read, or the orientation is normal
 * or unknown, the same bitmap comes back untouched. Otherwise the input is recycled, so callers
 * must use only the returned bitmap.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Applies a photo file's EXIF orientation to a bitmap decoded from it.
 */
public class ExifUtil {

	public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
		int orientation;
		try {
			orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		}

		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			// A vertical flip is built as a 180-degree turn followed by a horizontal mirror.
			matrix.setRotate(180);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		default:
			return bitmap;
		}

		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The input is recycled only when a different bitmap came back, so the result is never a
		// recycled bitmap.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}
