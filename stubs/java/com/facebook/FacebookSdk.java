// Stand-in for the Facebook SDK 4.x (not the real SDK): there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	public static void sdkInitialize(Context applicationContext) {
	}
}
