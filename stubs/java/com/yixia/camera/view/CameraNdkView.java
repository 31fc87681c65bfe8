// Stand-in for the com.yixia.camera SDK (not the real SDK): the camera preview surface; nothing draws on it.
package com.yixia.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CameraNdkView extends SurfaceView {

	public CameraNdkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
