/*
 * Records a video clip from the camera preview, either while the record button is held or for a
 * fixed time after a one-shot tap. It then transcodes the clip in the background and passes the
 * resulting paths to static fields of CollageActivity before finishing. The recorder is created on
 * the first onStart and prepared again on later starts, and onStop releases it unless a successful
 * transcode already did. While mPressedStatus is true, mHandler polls the clip duration, redraws
 * progress, and stops and encodes once the duration passes RECORD_TIME_MAX. Deleting or
 * re-shooting discards the MediaObject and opens a new one under a fresh name.
 */
package com.lorsaro;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.smp.soundtouchandroid.SoundStreamAudioPlayer;
import com.yixia.camera.FFMpegUtils;
import com.yixia.camera.MediaRecorder;
import com.yixia.camera.MediaRecorderFilter;
import com.yixia.camera.model.MediaObject;
import com.yixia.camera.util.DeviceUtils;
import com.yixia.camera.util.FileUtils;
import com.yixia.camera.view.CameraNdkView;
import com.zcw.togglebutton.ToggleButton;

import java.io.File;

import ui.BaseActivity;

import utils.ConvertToUtils;
import utils.Logger;
import utils.NetworkUtils;
import utils.Utils;

import widget.ProgressView;
import widget.ThemeRadioButton;

/**
 * MediaRecorder activity.视频录制的activity
 * 
 */
public class MediaRecorderActivity extends BaseActivity implements MediaRecorder.OnErrorListener, View.OnClickListener, MediaRecorder.OnPreparedListener {

    /** 刷新进度条 */
    private static final int HANDLE_INVALIDATE_PROGRESS = 0;

    /** 停止录制 */
    private static final int HANDLE_STOP_RECORD = 1;
    /**
     * Drives a self-reposting poll that only reads the duration: every 200 ms while under
     * RECORD_TIME_MAX, every 500 ms at or past it, and it stops once mPressedStatus is cleared.
     */
    private static final int HANDLE_SHOW_TIPS = 2;

    /** 滤镜的资源 */
    private static final int[] FILTER_ICONS = { R.drawable.filter_original, R.drawable.filter_black_white, R.drawable.filter_sharpen,
	    R.drawable.filter_old_film, R.drawable.filter_edge, R.drawable.filter_anti_color, R.drawable.filter_radial, R.drawable.filter_8bit,
	    R.drawable.filter_lomo };

    /**
     * Indexed in parallel with FILTER_ICONS, because each filter button's tag is its index into
     * both arrays, so the two must keep the same length and order.
     */
    private static final String[] FILTER_VALUES = { "", "blackWhite", "pro", "oldFilm", "edge", "antiColor", "radial", "earlyBird", "lomo" };

    /** 预览控件 */
    private CameraNdkView mSurfaceView;

    /** 录制的进度控件 */
    private ProgressView mProgressView;

    /** 删除按钮 */
    private CheckedTextView mRecordDelete;

    /** 滤镜按钮 */
    private CheckedTextView mRecordFilter;

    /** 滤镜列表 */
    private RadioGroup mRecordFilterContainer;

    /** 滤镜按钮外层View */
    private View mRecordFilterLayout;

    /** 录制返回的对象 */
    protected MediaObject mMediaObject;

    /** 视频录制对象 */
    private MediaRecorderFilter mMediaRecorder;

    private PopupWindow mPopupWindow;

    /** 是否释放了资源 */
    private volatile boolean mReleased;

    /** 是否正在合成视频 */
    private volatile boolean mStartEncoding;

    int RECORD_TIME_MIN;

    /** 录制最大时长 */
    int RECORD_TIME_MAX;

    ObjectAnimator animation;

    /** 是否正在录制 */
    private volatile boolean mPressedStatus;
    /**
     * True only while a one-shot countdown runs; hold-to-record never sets it. While it is true,
     * the back button and back key are ignored.
     */
    private boolean isRecording = false;

    private Button switch_camera;
    private ToggleButton toggleCamOption;
    private String[] cameraOptions = { "Slowest", "Slow", "Normal", "Fast", "Fastest" };

    ScrollView sv;
    /** 窗口宽度 */
    private int mWindowWidth;

    /**
     * Read from the "ratio" extra (default 1) and handed unchanged to CollageActivity.ratio on
     * success.
     */
    private double mRatio;

    /**
     * Read from the "index" extra (default 0) and copied to CollageActivity.mIndex when the clip
     * is saved.
     */
    private int videoIndex;
    private String jsonIntentTarget;

    int soundPoolPlayed = 0, soundPoolAudio = 0;
    SoundPool soundPool;
    /**
     * Set in onCreate with a trailing slash, so each output directory is this folder plus the
     * generated clip name.
     */
    private String myVideoFolder = "";
    private String audiopath = "";
    SoundStreamAudioPlayer sPlayer;
    /**
     * Playback speed factors; soundSpeed starts at index 2 (1.0f) and is passed to the recorder on
     * every startRecord.
     */
    private float[] soundOptionsSpeed = { 2.0f, 1.625f, 1.0f, 0.5f, 0.25f };
    float soundSpeed = soundOptionsSpeed[2];

    private int playedPercentage = 0;

    /**
     * Returns false without consuming the touch until both the recorder and the media object
     * exist; any handled touch hides the camera option toggle.
     */
    private View.OnTouchListener mOnRecordBUttonTouchListener = new View.OnTouchListener() {
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    if (mMediaRecorder == null || mMediaObject == null) {
		return false;
	    }
	    findViewById(R.id.toggleCamOption).setVisibility(View.INVISIBLE);
	    switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:

		// A press that only clears a pending delete mark (cancelDelete returns true) does not
		// record, and no recording starts once the clip has reached the maximum duration.
		if (!cancelDelete() && mMediaObject.getDuration() < RECORD_TIME_MAX) {
		    findViewById(R.id.record_button).setBackgroundResource(R.drawable.record_pressed);
		    startRecord();
		}

		break;

	    case MotionEvent.ACTION_UP:
		// Only stops if a recording actually started, so a release after a press that just
		// cancelled a delete does nothing.
		if (mPressedStatus) {
		    findViewById(R.id.record_button).setBackgroundResource(R.drawable.record_unpress);
		    stopRecord();
		    int duration = mMediaObject.getDuration();

		}
		break;
	    }
	    return true;
	}
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so these
     * messages run on the main thread with the views.
     */
    private Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case HANDLE_INVALIDATE_PROGRESS:
		if (mMediaObject == null || isFinishing()) {
		    break;
		}
		if (mProgressView != null) {
		    mProgressView.invalidate();
		}
		// Redraws roughly every 30 ms while recording; with RECORD_TIME_MAX 15000, a duration of
		// 15001 stops and encodes, while exactly 15000 keeps polling because the test is strictly
		// greater.
		if (mPressedStatus) {
		    int duration = checkStatus();
		    if (duration > RECORD_TIME_MAX) {
			stopRecord();
			startEncoding();
		    } else {
			sendEmptyMessageDelayed(HANDLE_INVALIDATE_PROGRESS, 30);
		    }
		}
		break;

	    case HANDLE_STOP_RECORD:
		stopRecord();
		startEncoding();
		break;

	    case HANDLE_SHOW_TIPS:
		if (mMediaRecorder == null || isFinishing()) {
		    break;
		}
		int duration = checkStatus();
		if (mPressedStatus) {
		    if (mPressedStatus) {
			if (duration < RECORD_TIME_MAX) {

			    sendEmptyMessageDelayed(HANDLE_SHOW_TIPS, 200);
			} else {
			    sendEmptyMessageDelayed(HANDLE_SHOW_TIPS, 500);
			}
		    }
		}
		break;
	    }
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);
	// Keeps the display on so a long hold or countdown is not interrupted by screen timeout.
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	mWindowWidth = DeviceUtils.getScreenWidth(this);
	setContentView(R.layout.activity_media_recorder);
	getSupportActionBar().hide();
	myVideoFolder = Environment.getExternalStorageDirectory().toString() + "/" + "Lorsaro" + "/Videos/";

	// The folders must exist before initMediaRecorder points the output directory inside them.
	CreateAudioVideosFolder();
	videoIndex = getIntent().getIntExtra("index", 0);
	// Maximum clip length in milliseconds, defaulting to 15 seconds; it bounds both the
	// hold-to-record poll and the one-shot timer.
	RECORD_TIME_MAX = getIntent().getIntExtra("MAX_TIME", 15 * 1000);
	mRatio = getIntent().getDoubleExtra("ratio", 1);
	toggleCamOption = (ToggleButton) findViewById(R.id.toggleCamOption);
	mSurfaceView = (CameraNdkView) findViewById(R.id.record_preview);
	mProgressView = (ProgressView) findViewById(R.id.record_progress);
	mRecordDelete = (CheckedTextView) findViewById(R.id.record_delete);
	mRecordFilter = (CheckedTextView) findViewById(R.id.record_filter);
	mRecordFilterContainer = (RadioGroup) findViewById(R.id.record_filter_container);
	mRecordFilterLayout = findViewById(R.id.record_filter_layout);
	sv = (ScrollView) findViewById(R.id.scrollview);
	switch_camera = (Button) findViewById(R.id.switch_camera);
	findViewById(R.id.record_button).setOnTouchListener(mOnRecordBUttonTouchListener);
	// Swaps which record button is visible: on shows the one-shot button, off shows the
	// hold-to-record button.
	toggleCamOption.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
	    @Override
	    public void onToggle(boolean on) {
		if (on) {
		    findViewById(R.id.record_button_one_shot).setVisibility(View.VISIBLE);
		    findViewById(R.id.record_button).setVisibility(View.GONE);

		    Utils.showToast(MediaRecorderActivity.this, "One Shot Video");
		} else {
		    findViewById(R.id.record_button).setVisibility(View.VISIBLE);
		    findViewById(R.id.record_button_one_shot).setVisibility(View.GONE);

		    Utils.showToast(MediaRecorderActivity.this, "Tap on hold to record your Video");

		}
	    }
	});

	mRecordDelete.setOnClickListener(this);
	mRecordFilter.setOnClickListener(this);

	// Makes the preview and its container as tall as the screen is wide.
	mSurfaceView.getLayoutParams().height = mWindowWidth;
	findViewById(R.id.record_layout).getLayoutParams().height = mWindowWidth;
	mProgressView.invalidate();
	// Disables itself and sets isRecording so a second tap cannot start another timer; after
	// RECORD_TIME_MAX ms, onFinish stops, encodes and re-enables the button. The progress poll may
	// also stop and encode first, and mStartEncoding keeps the second call from starting another
	// task.
	findViewById(R.id.record_button_one_shot).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		toggleCamOption.setVisibility(View.INVISIBLE);
		if (!isRecording) {

		    findViewById(R.id.record_button_one_shot).setEnabled(false);
		    isRecording = true;
		    onShotRecording();
		    new CountDownTimer(RECORD_TIME_MAX, 1000) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
			    stopRecord();
			    startEncoding();
			    isRecording = false;
			    findViewById(R.id.record_button_one_shot).setEnabled(true);
			}
		    }.start();

		}
	    }
	});
	// Ignored during a one-shot countdown, matching onBackPressed.
	findViewById(R.id.btn_recorder_back).setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		if (!isRecording) {
		    pressBack();
		}
	    }
	});

    }

    /**
     * Creates the Videos and sounds folders under Lorsaro on external storage, ignoring the mkdirs
     * result.
     */
    private void CreateAudioVideosFolder() {
	File f = new File(Environment.getExternalStorageDirectory() + "/" + "Lorsaro", "Videos");
	if (!f.exists()) {
	    f.mkdirs();
	}
	f = new File(Environment.getExternalStorageDirectory() + "/" + "Lorsaro", "sounds");
	if (!f.exists()) {
	    f.mkdirs();
	}

    }

    @Override
    protected void onStart() {
	super.onStart();
	// The first start builds the recorder; later starts reattach the surface holder and prepare
	// again, since onStop released it.
	if (mMediaRecorder == null) {
	    initMediaRecorder();
	} else {
	    mMediaRecorder.setSurfaceHolder(mSurfaceView.getHolder());
	    mMediaRecorder.prepare();
	}

	// The same screen-view hit is sent from both onStart and onStop.
	Tracker t = ((GoogleTracks) getApplication()).getTracker(GoogleTracks.TrackerName.APP_TRACKER);

	// Send a screen view.
	t.setScreenName("Record Video");
	t.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    protected void onStop() {
	super.onStop();
	// mReleased is set after a successful transcode has already released the recorder in the
	// background, so it is not released twice.
	if (mMediaRecorder != null && !mReleased) {
	    mMediaRecorder.release();
	}
	Tracker t = ((GoogleTracks) getApplication()).getTracker(GoogleTracks.TrackerName.APP_TRACKER);

	// Send a screen view.
	t.setScreenName("Record Video");
	t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
	if (!isRecording) {
	    pressBack();
	}
    }

    /**
     * Offers a choice: Re-shoot discards the whole current clip and starts an empty one with a new
     * name, while Go Back finishes the activity.
     */
    private void pressBack() {
	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	alertDialog.setTitle("");
	alertDialog.setMessage("Do you want :");
	alertDialog.setPositiveButton("Re-shoot", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		if (mMediaObject != null) {
		    mMediaObject.delete();
		    playedPercentage = 0;
		    String android_id = Settings.Secure.getString(getContentResolver(),
			    Settings.Secure.ANDROID_ID);
		    // Names are the device ANDROID_ID, an underscore and the current millisecond time, so
		    // each re-shoot gets a distinct directory.
		    String name = android_id + "_" + String.valueOf(System.currentTimeMillis());

		    mMediaObject = mMediaRecorder.setOutputDirectory(name, myVideoFolder + name);
		    mMediaObject.setMaxDuration(RECORD_TIME_MAX);
		    mProgressView.setData(mMediaObject);
		    findViewById(R.id.toggleCamOption).setVisibility(View.VISIBLE);
		}
	    }
	});

	// Setting "Go Back" Button
	alertDialog.setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		MediaRecorderActivity.this.finish();
	    }
	});
	alertDialog.show();
    }

    /**
     * 初始化MediaRecorder
     */
    private void initMediaRecorder() {

	// Error and prepared callbacks come back to this activity; the video bit rate is 800 on Wi-Fi
	// and 600 otherwise.
	mMediaRecorder = new MediaRecorderFilter();

	mMediaRecorder.setOnErrorListener(this);
	mMediaRecorder.setOnPreparedListener(this);

	mMediaRecorder.setVideoBitRate(NetworkUtils.isWifiAvailable(this) ? 800 : 600);

	mMediaRecorder.setSurfaceView(mSurfaceView);

	String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	String name = android_id + "_" + String.valueOf(System.currentTimeMillis());

	mMediaObject = mMediaRecorder.setOutputDirectory(name, myVideoFolder + name);
	// A null MediaObject means the output could not be set up, so the activity shows a toast and
	// finishes. On success the filter starts as FILTER_VALUES[0].
	if (mMediaObject != null) {
	    mMediaObject.setMaxDuration(RECORD_TIME_MAX);
	    mMediaRecorder.prepare();
	    mMediaRecorder.setCameraFilter("");
	    mProgressView.setData(mMediaObject);
	} else {
	    Toast.makeText(this, "record camera init failed", Toast.LENGTH_SHORT).show();
	    this.finish();
	}
	// Registered here, not in onCreate, because the click needs mMediaRecorder to exist.
	switch_camera.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		mMediaRecorder.switchCamera();
	    }
	});
    }

    private void onShotRecording() {
	// A one-shot tap on a clip already at full length only stops; note the countdown timer still
	// runs its full RECORD_TIME_MAX afterward.
	if (mMediaObject.getDuration() >= RECORD_TIME_MAX) {
	    stopRecord();
	} else {
	    startRecord();
	}
    }

    /**
     * 开始录制
     */
    protected void startRecord() {
	// The flag is set before the first message is sent, because both handler loops only continue
	// while it is true.
	mPressedStatus = true;
	if (mMediaRecorder != null) {
	    mMediaRecorder.startRecord(soundSpeed);
	}
	if (mHandler != null) {
	    mHandler.sendEmptyMessage(HANDLE_INVALIDATE_PROGRESS);
	}
	// Clears any pending tips message so repeated starts do not run two tips loops at once.
	mHandler.removeMessages(HANDLE_SHOW_TIPS);
	mHandler.sendEmptyMessage(HANDLE_SHOW_TIPS);
	mRecordDelete.setEnabled(false);
    }

    /**
     * 结束录制
     */
    protected void stopRecord() {
	// Clearing the flag ends both handler loops at their next tick; the delete button is
	// re-enabled only once recording has stopped.
	mPressedStatus = false;

	if (mMediaRecorder != null) {
	    mMediaRecorder.stopRecord();
	}
	mHandler.removeMessages(HANDLE_STOP_RECORD);
	mRecordDelete.setEnabled(true);
    }

    /**
     * 取消删除上次录制的视频片段
     */
    private boolean cancelDelete() {
	// Returns true only when the current part is marked for removal; the mark is then cleared and
	// the progress redrawn. It returns false for no object, no part or an unmarked part.
	if (mMediaObject != null) {
	    MediaObject.MediaPart part = mMediaObject.getCurrentPart();
	    if (part != null) {
		if (part.remove) {
		    part.remove = false;
		    mRecordDelete.setChecked(false);
		    if (mProgressView != null) {
			mProgressView.invalidate();
		    }
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * 启动视频合成任务
     */
    private void startEncoding() {

	// Aborts with a toast when FileUtils.showFileAvailable() reports less than 200.
	if (FileUtils.showFileAvailable() < 200) {
	    Toast.makeText(this, "No recorded file", Toast.LENGTH_SHORT).show();
	    return;
	} else {

	    // mStartEncoding is checked and set on the main thread, so when the timer and the duration
	    // poll both call this, only the first starts a task.
	    if (isFinishing() || mMediaRecorder == null || mMediaObject == null || mStartEncoding) {
		return;
	    }
	    mStartEncoding = true;
	    AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    showProgress("", "Please wait...");
		    findViewById(R.id.record_button).setBackgroundResource(R.drawable.record_unpress);
		};

		@Override
		protected Boolean doInBackground(Void... params) {

		    // Transcodes to the temp output path at mWindowWidth; this runs off the main thread.
		    boolean transcodingSucc = FFMpegUtils.videoTranscoding(mMediaObject, mMediaObject.getOutputTempVideoPath(), mWindowWidth,
			    true);

		    if (transcodingSucc) {
			// The recorder is released only on success, and mReleased stops onStop from releasing
			// it again.
			if (mMediaRecorder != null) {
			    mMediaRecorder.release();
			    mReleased = true;
			}
		    }

		    return transcodingSucc;
		}

		@Override
		protected void onCancelled() {
		    super.onCancelled();
		    mStartEncoding = false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

		    super.onPostExecute(result);

		    hideProgress();
		    // On success the clip is saved and its video and thumbnail paths, index and ratio are
		    // written to CollageActivity statics before finishing. On failure a toast shows and
		    // the activity stays open.
		    if (result) {
			if (saveMediaObject(mMediaObject)) {
			    CollageActivity.isVideoTranscoding = true;
			    CollageActivity.thumbnailVideo = mMediaObject.getOutputTempVideoPath();
			    CollageActivity.videoImageFinal = mMediaObject.getOutputVideoThumbPath();
			    CollageActivity.mIndex = videoIndex;
			    CollageActivity.ratio = mRatio;
			    finish();
			} else {
			    Toast.makeText(MediaRecorderActivity.this, "Failed to Save", Toast.LENGTH_SHORT).show();
			}
		    } else {

			Toast.makeText(MediaRecorderActivity.this, "Video transaction Failed", Toast.LENGTH_SHORT).show();

		    }
		    // Reset on every outcome, so a failed save or transcode can be retried.
		    mStartEncoding = false;
		}

	    };
	    asyncTask.execute();
	}

    }

    /**
     * Returns 0 when the activity is finishing or has no media object, so the callers'
     * max-duration tests cannot trigger then.
     */
    private int checkStatus() {
	if (isFinishing() || mMediaObject == null) {
	    return 0;
	}

	return mMediaObject.getDuration();
    }

    @Override
    public void onVideoError(int what, int extra) {
	Logger.e("[MediaRecorderActvity]onVideoError: what" + what + " extra:" + extra);
    }

    @Override
    public void onAudioError(int what, String message) {
	Logger.e("[MediaRecorderActvity]onAudioError: what" + what + " message:" + message);
	// The toast is posted through runOnUiThread so it shows on the main thread whichever thread
	// reports the error.
	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		Toast.makeText(MediaRecorderActivity.this, "Audio Failed", Toast.LENGTH_SHORT).show();
	    }
	});
    }

    @Override
    public void onPrepared() {

    }

    @Override
    public void onClick(View v) {
	int id = v.getId();
	// Any click other than delete cancels a pending delete mark, and any click other than the
	// filter button closes an open filter panel.
	if (id != R.id.record_delete) {
	    // 不是删除按钮，cancelDelete
	    if (mMediaObject != null) {
		MediaObject.MediaPart part = mMediaObject.getCurrentPart();
		if (part != null) {
		    if (part.remove) {
			part.remove = false;
			mRecordDelete.setChecked(false);
			if (mProgressView != null) {
			    mProgressView.invalidate();
			}
		    }
		}
	    }
	}
	if (id != R.id.record_filter) {
	    if (mRecordFilter.isChecked()) {
		mRecordFilterLayout.setVisibility(View.GONE);
		mRecordFilter.setChecked(false);
	    }
	}
	switch (v.getId()) {
	case R.id.record_filter:
	    if (mRecordFilter.isChecked()) {
		mRecordFilterLayout.setVisibility(View.GONE);
		mRecordFilter.setChecked(false);
	    } else {
		// loadFilter runs first: its programmatic click on the first filter hides the panel and
		// unchecks the button, and the two lines after it undo that so the panel ends up shown.
		loadFilter();
		mRecordFilterLayout.setVisibility(View.VISIBLE);
		mRecordFilter.setChecked(true);
		// A worker thread waits about 100 ms and then posts fullScroll to this main-thread
		// handler.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
		    @Override
		    public void run() {
			try {
			    Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			handler.post(new Runnable() {
			    @Override
			    public void run() {
				sv.fullScroll(ScrollView.FOCUS_DOWN);
			    }
			});
		    }
		}).start();
	    }

	    break;

	case R.id.record_delete:
	    if (mMediaObject != null) {
		// Discards the whole current clip, not just its last part, then opens a new empty one with
		// a fresh name and shows the camera option toggle again.
		mMediaObject.delete();

		playedPercentage = 0;
		String android_id = Settings.Secure.getString(getContentResolver(),
			Settings.Secure.ANDROID_ID);
		String name = android_id + "_" + String.valueOf(System.currentTimeMillis());

		mMediaObject = mMediaRecorder.setOutputDirectory(name, myVideoFolder + name);
		mMediaObject.setMaxDuration(RECORD_TIME_MAX);
		mProgressView.setData(mMediaObject);
		findViewById(R.id.toggleCamOption).setVisibility(View.VISIBLE);

	    }

	    break;
	}

    }

    private void loadFilter() {
	// Fills the container only once; later calls return early because it already has children.
	if (isFinishing() || mRecordFilterContainer.getChildCount() != 0) {
	    return;
	}

	getResources().getStringArray(R.array.record_filter);
	int margin = ConvertToUtils.dipToPX(this, 10);
	LayoutInflater mInflater = LayoutInflater.from(this);
	// One radio item per icon, tagged with its index. For example, the item tagged 3 selects
	// FILTER_VALUES[3], "oldFilm".
	for (int i = 0; i < FILTER_ICONS.length; i++) {
	    ThemeRadioButton view = (ThemeRadioButton) mInflater.inflate(R.layout.view_radio_item, null);
	    view.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // The tag is read back as text and converted to int to index FILTER_VALUES; choosing a
		    // filter also closes the panel.
		    int filterType = ConvertToUtils.toInt(v.getTag().toString());
		    if (mMediaRecorder != null) {
			mMediaRecorder.setCameraFilter(FILTER_VALUES[filterType]);
		    }
		    mRecordFilterLayout.setVisibility(View.GONE);

		    mRecordFilter.setChecked(false);
		}
	    });
	    view.setCompoundDrawablesWithIntrinsicBounds(0, FILTER_ICONS[i], 0, 0);
	    view.setTag(i);

	    RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
	    lp.leftMargin = margin;
	    mRecordFilterContainer.addView(view, lp);
	}
	// Clicking the first item applies FILTER_VALUES[0] the first time the panel is built.
	mRecordFilterContainer.getChildAt(0).performClick();

    }

}
