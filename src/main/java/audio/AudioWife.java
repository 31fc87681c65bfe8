/*
 * Holds one MediaPlayer and the views bound to it in a lazily created singleton. init must come
 * first: it calls release, which drops the player and clears every view and listener, so the
 * setters and add methods apply only to the file loaded last. Play and pause clicks start or stop
 * a main-thread loop that moves the seek bar and runtime text every 100 ms while the player plays.
 * Completion rewinds the shown position and brings the play view back. If prepare fails, the
 * player stays null: play and pause return at once and durations read 0.
 */
package audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays one audio file with play/pause views, a seek bar and elapsed/total time texts.
 * A single player is shared; init() replaces the previous file and views.
 */
public class AudioWife {

	private static final int PROGRESS_UPDATE_MS = 100;

	private static AudioWife mAudioWife;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mMediaPlayer;
	private View mPlayView;
	private View mPauseView;
	private SeekBar mSeekBar;
	private TextView mRunTimeView;
	private TextView mTotalTimeView;
	private final ArrayList<MediaPlayer.OnCompletionListener> mCompletionListeners = new ArrayList<MediaPlayer.OnCompletionListener>();
	private final ArrayList<View.OnClickListener> mPlayListeners = new ArrayList<View.OnClickListener>();
	private final ArrayList<View.OnClickListener> mPauseListeners = new ArrayList<View.OnClickListener>();

	private final Runnable mUpdateProgress = new Runnable() {
		@Override
		public void run() {
			// Reposts only while playing, so the loop ends by itself after a pause or at the end
			// of the file.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				showPosition(mMediaPlayer.getCurrentPosition());
				mHandler.postDelayed(this, PROGRESS_UPDATE_MS);
			}
		}
	};

	public static AudioWife getInstance() {
		if (mAudioWife == null) {
			mAudioWife = new AudioWife();
		}
		return mAudioWife;
	}

	/** Loads the file at uri, dropping the previous player, views and listeners. */
	public AudioWife init(Context context, Uri uri) {
		release();
		mMediaPlayer = new MediaPlayer();
		try {
			// prepare is synchronous, so the calling thread waits until the source is ready.
			mMediaPlayer.setDataSource(context, uri);
			mMediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// The failed player is released and nulled so later calls see no player; time views
			// set afterwards show 0:00.
			mMediaPlayer.release();
			mMediaPlayer = null;
			return this;
		}
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mHandler.removeCallbacks(mUpdateProgress);
				showPosition(0);
				showPlaying(false);
				for (MediaPlayer.OnCompletionListener l : mCompletionListeners) {
					l.onCompletion(mp);
				}
			}
		});
		return this;
	}

	public AudioWife setPlayView(View play) {
		mPlayView = play;
		// The built-in play runs before any added listeners, so they see the player already
		// started.
		mPlayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
				for (View.OnClickListener l : mPlayListeners) {
					l.onClick(v);
				}
			}
		});
		showPlaying(isPlaying());
		return this;
	}

	public AudioWife setPauseView(View pause) {
		mPauseView = pause;
		mPauseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pause();
				for (View.OnClickListener l : mPauseListeners) {
					l.onClick(v);
				}
			}
		});
		showPlaying(isPlaying());
		return this;
	}

	public AudioWife setSeekBar(SeekBar seekBar) {
		mSeekBar = seekBar;
		// The max is the duration in ms, so progress and player position share one unit; with no
		// player both are 0.
		mSeekBar.setMax(getDuration());
		mSeekBar.setProgress(0);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// fromUser filters out the setProgress calls made by showPosition, which would
				// otherwise seek on every update.
				if (fromUser && mMediaPlayer != null) {
					mMediaPlayer.seekTo(progress);
					showPosition(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		return this;
	}

	public AudioWife setRuntimeView(TextView runtime) {
		mRunTimeView = runtime;
		mRunTimeView.setText(formatTime(0));
		return this;
	}

	public AudioWife setTotalTimeView(TextView totalTime) {
		mTotalTimeView = totalTime;
		mTotalTimeView.setText(formatTime(getDuration()));
		return this;
	}

	public void addOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mCompletionListeners.add(listener);
	}

	public void addOnPlayClickListener(View.OnClickListener listener) {
		mPlayListeners.add(listener);
	}

	public void addOnPauseClickListener(View.OnClickListener listener) {
		mPauseListeners.add(listener);
	}

	private void play() {
		if (mMediaPlayer == null) {
			return;
		}
		mMediaPlayer.start();
		showPlaying(true);
		// Removing first keeps a second play tap from starting a second update loop.
		mHandler.removeCallbacks(mUpdateProgress);
		mHandler.post(mUpdateProgress);
	}

	private void pause() {
		if (mMediaPlayer == null) {
			return;
		}
		mMediaPlayer.pause();
		mHandler.removeCallbacks(mUpdateProgress);
		showPlaying(false);
	}

	private void release() {
		mHandler.removeCallbacks(mUpdateProgress);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPlayView = null;
		mPauseView = null;
		mSeekBar = null;
		mRunTimeView = null;
		mTotalTimeView = null;
		mCompletionListeners.clear();
		mPlayListeners.clear();
		mPauseListeners.clear();
	}

	private boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	private int getDuration() {
		return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
	}

	private void showPlaying(boolean playing) {
		if (mPlayView != null) {
			// Exactly one of the two views is visible: play while paused, pause while playing.
			mPlayView.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (mPauseView != null) {
			mPauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void showPosition(int position) {
		if (mSeekBar != null) {
			mSeekBar.setProgress(position);
		}
		if (mRunTimeView != null) {
			mRunTimeView.setText(formatTime(position));
		}
	}

	/** m:ss, e.g. 75000 ms gives "1:15". */
	private static String formatTime(int ms) {
		int seconds = ms / 1000;
		// Minutes are not wrapped into hours, e.g. 3725000 ms gives "62:05".
		return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}
}
