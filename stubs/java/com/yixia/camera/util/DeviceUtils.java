// Stand-in for the com.yixia.camera SDK utilities (not the real SDK): screen size.
package com.yixia.camera.util;

import android.content.Context;

public class DeviceUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
