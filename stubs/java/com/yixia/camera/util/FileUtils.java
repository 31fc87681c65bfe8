// Stand-in for the com.yixia.camera SDK utilities (not the real SDK): free space of external storage.
package com.yixia.camera.util;

import android.os.Environment;
import android.os.StatFs;

public class FileUtils {

	/** Free megabytes on external storage. */
	public static long showFileAvailable() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBytes() / (1024 * 1024);
	}
}
