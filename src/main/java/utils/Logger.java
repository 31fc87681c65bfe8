package utils;

import android.util.Log;

/**
 * Log output under the app's tag.
 */
public class Logger {

	private static final String TAG = "Lorsaro";

	public static void e(String message) {
		Log.e(TAG, message);
	}
}
