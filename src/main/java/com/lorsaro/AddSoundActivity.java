/*
 * Records a short voice clip while the user holds the record button, then lets them play it back
 * and either discard it or send it on. Pressing the button starts an ExtAudioRecorder writing a
 * WAV file to soundFolder plus soundFileName and starts a countdown. Lifting the finger, or the
 * countdown finishing, stops the recording and hands the same path to AudioWife for playback. The
 * options menu, captured in onCreateOptionsMenu, switches between the recording and player
 * layouts. Done checks the file size and forwards the path to CollageActivity, or a serialized
 * Sound to Recording when the caller asked for that.
 */
package com.lorsaro;

import adapter.ListSoundAdapter;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import audio.AudioWife;
import audio.ExtAudioRecorder;
import audio.LevelMeter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.yixia.camera.videocollagemodel.CollageItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import model.Sound;

import utils.Utils;

public class AddSoundActivity extends ActionBarActivity  {


    private ImageView mStart;
    private TextView timeElapsed;
    /**
     * A new timer is made for each press in startRecordingVoice and cancelled in
     * stopRecordingVoice; its onFinish ends the recording when the time limit is reached.
     */
    private CountDownTimer timer;
    /**
     * Set to null when starting fails, which makes stopRecordingVoice return early on the
     * following finger lift.
     */
    private ExtAudioRecorder extAudioRecorder;
    private TextView mRunTime;
    private TextView mTotalTime;
    private SeekBar mMediaSeekBar;
    private View mPlayMedia;
    private View mPauseMedia;
    private LinearLayout mlinearlayoutplayerview;
    /**
     * Assigned in onCreateOptionsMenu; stopRecordingVoice and the delete action dereference it, so
     * they rely on the menu having been created first.
     */
    private Menu myMenu;
    /**
     * Deserialized from the collageObject extra and passed on to CollageActivity re-serialized;
     * this screen never changes it.
     */
    private CollageItem mCollageObject;
    private String ispro = null;
    private String soundFolder;
    private long totalSize = 0;
    private LevelMeter mLevelMeter;
    /**
     * Built once in onCreate, so every recording made while this activity lives, including one
     * made after Delete, reuses the same file path.
     */
    private String soundFileName;
    private RelativeLayout mRecordingLayout;
    /**
     * The elapsed-realtime of the last Done tap that got past the debounce; it starts at 0, so the
     * first tap passes the two-second check.
     */
    private long mLastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_audio_layout);

        mPlayMedia = findViewById(R.id.play);
        mPauseMedia = findViewById(R.id.pause);
        mMediaSeekBar = (SeekBar) findViewById(R.id.media_seekbar);
        mRunTime = (TextView) findViewById(R.id.run_time);
        mTotalTime = (TextView) findViewById(R.id.total_time);

        mlinearlayoutplayerview = (LinearLayout) findViewById(R.id.linearlayoutplayerview);
        mRecordingLayout = (RelativeLayout) findViewById(R.id.recordinglayout);
        Gson gson = new Gson();
        String jsonCollage = getIntent().getStringExtra("collageObject");
        // Gson returns null for a null string, so a missing extra leaves mCollageObject null.
        mCollageObject = gson.fromJson(jsonCollage, CollageItem.class);

        mStart = (ImageView) findViewById(R.id.startrecording);
        timeElapsed = (TextView) findViewById(R.id.timeElapsed);

        mLevelMeter = (LevelMeter) findViewById(R.id.level_meter);


        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Tap and hold to Record");
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // The path ends with a slash so soundFileName can be appended directly; CreateAudioFolder
        // then makes sure the folders exist.
        soundFolder = Environment.getExternalStorageDirectory().toString() + "/" + "Lorsaro" + "/sounds/mysounds/";
        CreateAudioFolder();
        ispro = null;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        // The file is named from the current time to the second plus the device's ANDROID_ID, with
        // the fixed prefix and a .wav extension.
        soundFileName = "vudvidsound_" + timeStamp + "_" + android_id + ".wav";



        // Hold to record: ACTION_DOWN starts the recording and ACTION_UP stops it. Returning false
        // lets the view's own touch handling still run.
        mStart.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        startRecordingVoice();
                        break;
                    case MotionEvent.ACTION_UP:
                        stopRecordingVoice(false);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });


    }
    /**
     * Reports a screen view each time the activity becomes visible; the cast requires the
     * Application to be a GoogleTracks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Get an analytics tracker.
        Tracker t = ((GoogleTracks)getApplication()).getTracker(GoogleTracks.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Add Sound Activity");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Get an analytics tracker.
        Tracker t = ((GoogleTracks)getApplication()).getTracker(GoogleTracks.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Add Sound Activity");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.audiorecorded, menu);
        myMenu = menu;




        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // success starts true and is returned for home, delete and an accepted Done; only a
        // debounced Done or an item this code does not handle can change it.
        boolean success = true;
        if (id == android.R.id.home)
        {
            finish();

        }
        else if (id == R.id.action_delete_audio)
        {
            // Delete only hides the player and the Done and Delete items and shows the recording
            // layout again; the file on disk stays at the path the next take reuses.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            myMenu.findItem(R.id.action_done).setVisible(false);
            myMenu.findItem(R.id.action_delete_audio).setVisible(false);
            mlinearlayoutplayerview.setVisibility(View.INVISIBLE);
            mRecordingLayout.setVisibility(View.VISIBLE);
        }
        else if (id == R.id.action_done)
        {
            // ignore repeated taps within two seconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < 2000)
            {
                // Returning false reports the debounced tap as not handled.
                success = false;
            }
            else
            {
                // The timestamp is taken before the size check, so a rejected Done also starts a
                // new two-second window.
                mLastClickTime = SystemClock.elapsedRealtime();
                boolean isOk = true;
                File recordedFile = new File(soundFolder + soundFileName);
                // Integer division into kilobytes: a 19,500-byte file gives 19 and is rejected,
                // while 20,480 bytes gives 20 and passes; a missing file has length 0.
                String size = String.valueOf(recordedFile.length()/1024);
                if (Integer.parseInt(size) < 20)
                {
                    Utils.alert("No Sound Recorded", this);
                }
                else if (isOk)
                {
                    Gson gson = new Gson();
                    // move to the  activity
                    Intent i =  new Intent(AddSoundActivity.this, CollageActivity.class);
                    i.putExtra("collageObject", gson.toJson(mCollageObject));
                    i.putExtra("audioPath", soundFolder + soundFileName);
                    // When this flag is set, the replacement intent drops the collageObject and
                    // audioPath extras; only soundObject and folderpath reach Recording.
                    if (getIntent().getBooleanExtra("redirectToRecordVideo", false))
                    {
                        // no collage yet: the sound goes to Recording, as My Sounds sends it
                        i = new Intent(AddSoundActivity.this, Recording.class);
                        i.putExtra("soundObject", gson.toJson(new Sound("0", soundFileName, new SimpleDateFormat("dd-MM-yyyy").format(new Date()), "me", true, ListSoundAdapter.Action.STOP)));
                        i.putExtra("folderpath", soundFolder);
                    }
                    startActivity(i);
                    // finish removes this screen, so Back from the next screen does not return to
                    // the recorder.
                    finish();

                }
            }
        }
        else
        {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }


    /**
     * Must run before any recording, because the recorder writes straight into soundFolder; mkdirs
     * also creates the missing Lorsaro parent.
     */
    private void CreateAudioFolder()
    {
        File soundsDir = new File(Environment.getExternalStorageDirectory() + "/Lorsaro", "sounds");
        if (!soundsDir.exists())
        {
            soundsDir.mkdirs();
        }
        // This folder is checked on its own because sounds may already exist without mysounds
        // inside it.
        File mySoundsDir = new File(Environment.getExternalStorageDirectory() + "/Lorsaro/sounds/", "mysounds");
        if (!mySoundsDir.exists())
        {
            mySoundsDir.mkdirs();
        }

    }


    /**
     * Called from both finger lift (isEnd false) and timer expiry (isEnd true). It swaps the
     * recording layout for the player and binds the player to the file just written. It does
     * nothing when the recorder failed to start.
     */
    private void stopRecordingVoice(Boolean isEnd) {
        if (extAudioRecorder == null)
            return;
        // stops the recording activity
        extAudioRecorder.stop();
        extAudioRecorder.release();

        // When a finger lift stops the recording, cancelling the timer keeps onFinish from calling
        // this method a second time.
        timer.cancel();
        // Resets the label to the full limit, ready for another take: countTime(15000) gives 0:15.
        timeElapsed.setText(countTime(15000));
        // play audio
        mlinearlayoutplayerview.setVisibility(View.VISIBLE);
        myMenu.setGroupVisible(R.id.menu_audio_group, true);
        myMenu.findItem(R.id.action_delete_audio).setVisible(true);
        myMenu.findItem(R.id.action_done).setVisible(true);
        mRecordingLayout.setVisibility(View.INVISIBLE);

        if(isEnd)
            Utils.alert("You have reached the 15 second!",this);
        // -- all the player code --
        Uri myRecordedAudio = Uri.parse(soundFolder + soundFileName);
        // AudioWife is a shared singleton. init runs on every stop so that it is bound to the file
        // just written, which at this fixed path is always the latest take.
        AudioWife.getInstance().init(this, myRecordedAudio)
                .setPlayView(mPlayMedia)
                .setPauseView(mPauseMedia)
                .setSeekBar(mMediaSeekBar)
                .setRuntimeView(mRunTime)
                .setTotalTimeView(mTotalTime);

        AudioWife.getInstance().addOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override public void onCompletion(MediaPlayer mp) {
            }
        });

        AudioWife.getInstance().addOnPlayClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

            }

        });

        AudioWife.getInstance().addOnPauseClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });
    }


    /**
     * When the recorder cannot be made or prepared (no microphone, storage not writable), the user
     * is told, no countdown starts and the screen stays ready to record.
     */
    private void startRecordingVoice() {
        // starts a recording
        try {

            // Each press gets a recorder from getInstanse, which receives the on-screen
            // LevelMeter; the output path, prepare and start are then called in that order.
            extAudioRecorder = ExtAudioRecorder.getInstanse(false, mLevelMeter);
            extAudioRecorder.setOutputFile(soundFolder + soundFileName);
            extAudioRecorder.prepare();
            extAudioRecorder.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            extAudioRecorder.release();
            // the finger's lift then has no recording to stop
            extAudioRecorder = null;
            Utils.alert(getString(R.string.error_occurred), this);
            return;
        }

        // 15,500 ms with 1,000 ms ticks. The first tick comes right away with about 15,500 ms
        // left, which shows as 0:15, and onFinish stops the recording about 15.5 s after the
        // press.
        timer = new CountDownTimer(15500, 1000) {

            @Override public void onTick(long millisUntilFinished) {
                timeElapsed.setText(countTime(millisUntilFinished));
            }

            @Override public void onFinish() {
                // after 15 second recording will stop automatically
                stopRecordingVoice(true);

            }
        };
        timer.start();

    }

    /**
     * Formats milliseconds as minutes:seconds, truncating and padding only the seconds to two
     * digits: 75,000 gives 1:15 and 5,999 gives 0:05.
     */
    private String countTime(long miliseconds){
        String minutesfinal = new String();
        minutesfinal = Long.toString(
                miliseconds / 60000
        );
        String seconds = Long.toString(
                miliseconds % 60000 / 1000
        );
        return  minutesfinal+":"+(seconds.length()<2?"0"+seconds:seconds);
    }

}
