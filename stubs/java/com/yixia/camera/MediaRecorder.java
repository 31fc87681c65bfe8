// Stand-in for the com.yixia.camera recording SDK (not the real SDK): the recorder listener interfaces.
package com.yixia.camera;

public interface MediaRecorder {

	interface OnErrorListener {
		void onVideoError(int what, int extra);

		void onAudioError(int what, String message);
	}

	interface OnPreparedListener {
		void onPrepared();
	}
}
