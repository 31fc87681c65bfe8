/*
 * Supplies rows for a list of Sound items, each with a title, an uploader line and a play/pause
 * icon. It drives playback through the one MediaPlayer kept in the static field
 * ListSoundActivity.mp. A tap on a row's icon first releases whatever player exists, then either
 * starts the tapped sound or, if that sound's status is PLAY, only stops. Local sounds play from a
 * folder on external storage, and a bundled asset is copied there first when the file is missing;
 * remote sounds are prepared on a worker thread behind a wait dialog. The adapter only reads each
 * Sound's status and reports PLAY and STOP through the callback, which has to be set before the
 * first tap.
 */
package adapter;

import AsyncTask.SoundHistoryLogAsyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsaro.ListSoundActivity;
import com.lorsaro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import model.Sound;
import model.User;

import utils.Utils;

// create adapter for listview
public class ListSoundAdapter extends ArrayAdapter<Sound> {

	private Activity context;
	private ArrayList<Sound> soundArrayList;
	/**
	 * Set by startDialog and closed by the handler; a later startDialog replaces the reference.
	 */
	private ProgressDialog progressDialog;  
	/**
	 * Bound to the looper of the thread that builds the adapter. Any message it gets dismisses
	 * progressDialog, which lets the worker thread and the onPrepared listener close the dialog.
	 */
	Handler handler;

    /**
     * Serves both as a sound's playback status and as the event kind passed to the callback.
     */
    public enum Action {
        PLAY, STOP
    }

    public interface SoundRowAdapterCallback {
        /**
         * Called with PLAY when a sound is started, and with STOP when it ends, fails to start, or
         * is stopped by a tap.
         */
        void itemPressed(Action action, int position);
    }

    private SoundRowAdapterCallback callback;
    
	public ListSoundAdapter(Activity context,
			ArrayList<Sound> arraySoundList) {
		super(context, R.layout.row_sound);
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.dismiss();
            }
        };
		this.context = context;
		this.soundArrayList = arraySoundList;
	}

	@Override
	public int getCount() {
		// The superclass is built without a list, so its own storage stays empty; the count and
		// items have to come from the list passed in.
		return soundArrayList.size();
	}

	@Override
	public Sound getItem(int position) {
		return soundArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// this row's own holder, which its listeners below change
		final ViewHolder holder;
		if (convertView == null) {

			// get layout from inflater XML contains a TextView & ImageView
			convertView = LayoutInflater.from(context).inflate(R.layout.row_sound, null);

			// create a new "Holder" with subviews
			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
			holder.txtUploadedBy = (TextView) convertView.findViewById(R.id.uploadedby);
			holder.imgPlay = (ImageView) convertView.findViewById(R.id.icon_play);

			// hang onto this holder for future recyclage
			convertView.setTag(holder);
		} else {

			// skip all the expensive inflation/findViewById and just get the holder you already made
			holder = (ViewHolder) convertView.getTag();
		}
		
        // The icon is set from the status at bind time, which matters for a recycled row that last
        // showed another sound.
        if (getItem(position).getStatus() == Action.PLAY) {
        	holder.imgPlay.setImageResource(R.drawable.ic_pause_new);
        } else {
        	holder.imgPlay.setImageResource(R.drawable.ic_play_new);
        }

        holder.txtTitle.setText(getItem(position).getTitle());
		User me = Utils.getUserInfo(this.context);
		// The uploader line is shown only for sounds whose nickname differs from the signed-in
		// user's username, and cleared for the user's own.
		if (!me.getUsername().equals(getItem(position).getNickname())) {
			holder.txtUploadedBy.setText("by "+getItem(position).getNickname());
		} else {
			holder.txtUploadedBy.setText("");
		}
		
        // A new listener is attached on every bind, capturing this position and this holder, so a
        // recycled row always acts for the sound it shows now.
        holder.imgPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Releasing first means at most one sound plays across all rows, and a tap on the
				// playing row stops it.
				if (ListSoundActivity.mp != null) {
					try {
						ListSoundActivity.mp.release();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
				
		        // A STOP status starts this sound; any other status counts as a stop request,
		        // handled in the else branch.
		        if (getItem(position).getStatus() == Action.STOP) {
		        	try {
		        		ListSoundActivity.mp = new MediaPlayer();
	                	// For local sounds this first player is replaced by MediaPlayer.create,
	                	// which hands back a player that is already prepared.
	                	if (getItem(position).getIslocal()) {
	                		// A nickname of "me" marks the user's own recordings, which live in
	                		// the mysounds subfolder and are never copied from assets.
	                		if (!getItem(position).getNickname().equals("me")) {
								File file = new File(Environment.getExternalStorageDirectory() + "/Lorsaro", "sounds");
								if (!file.exists()) {
									file.mkdirs();
								}
				                String audioRecordedFolder = Environment.getExternalStorageDirectory().toString() + "/"+"Lorsaro"+"/sounds/";
				                String myaudiopath = audioRecordedFolder+getItem(position).getPath();
				                File myaudio = new File(myaudiopath);
								//if (not in folder) -> create
								if (!myaudio.exists())  {
					                // The copy target comes from the title: "Big Drum" is read
					                // from the asset "audio/Big Drum.wav" and written as
					                // big-drum.wav in the sounds folder.
					                String newfilename = getItem(position).getTitle().replace(" ", "-").toLowerCase()+".wav";				
								    AssetManager mngr = context.getAssets();
									Utils.copyAsset(mngr, "audio/"+getItem(position).getTitle()+".wav", audioRecordedFolder + newfilename);
								}
		                		// MediaPlayer.create returns null when it cannot open the file.
		                		// The start call below then throws, and the catch resets the icon
		                		// and reports STOP.
		                		ListSoundActivity.mp = MediaPlayer.create(context, Uri.parse(Environment.getExternalStorageDirectory().toString() + "/"+"Lorsaro"+"/sounds/"+getItem(position).getPath()));						
	                		} else { // mysounds
				                String audioRecordedFolder = Environment.getExternalStorageDirectory().toString() + "/"+"Lorsaro"+"/sounds/mysounds/";
								ListSoundActivity.mp = MediaPlayer.create(context, Uri.parse(audioRecordedFolder+getItem(position).getPath()));
	                		}
	                	} else {
							Uri myUri = Uri.parse(getItem(position).getPath());
							// A remote source must still be prepared; startDialog runs prepare()
							// on a worker thread, and playback begins in onPrepared.
							ListSoundActivity.mp.setDataSource(context, myUri); // or you can provide URL directly
		                	startDialog();
							ListSoundActivity.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

								@Override
								public void onPrepared(MediaPlayer mp) {
	                                // Closes the wait dialog from the listener, going through the
	                                // handler.
	                                handler.sendEmptyMessage(0);
									// A play is logged to history only for remote sounds, and only
									// once they are prepared.
									SoundHistoryLogAsyncTask historyLog = new SoundHistoryLogAsyncTask(context, getItem(position).getSoundId());
									historyLog.execute();
									mp.start();
								}
								
							});

	                	}
	                    // PLAY is reported as soon as setup succeeds, before a remote sound is
	                    // ready.
	                    callback.itemPressed(Action.PLAY, position);
	                    holder.imgPlay.setImageResource(R.drawable.ic_pause_new);
	                    // Only local players are started here; remote ones start in onPrepared.
	                    if (getItem(position).getIslocal()) {
	                    	ListSoundActivity.mp.start();
	                    }	
						
						ListSoundActivity.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
				               holder.imgPlay.setImageResource(R.drawable.ic_play_new);
			                   holder.imgPlay.setTag(R.drawable.ic_play_new);
				               // Releasing and clearing the shared player here leaves nothing for
				               // the next tap to release.
				               ListSoundActivity.mp.release();
								ListSoundActivity.mp = null;
				                callback.itemPressed(Action.STOP, position);
							}
							
						});
		        		
		        	} catch (Exception ex) {
		        		// Any setup failure, such as a missing file or bad URI, puts the icon back
		        		// to play and reports STOP.
		        		ex.printStackTrace();
			        	holder.imgPlay.setImageResource(R.drawable.ic_play_new);
	                    callback.itemPressed(Action.STOP, position);
		        	}
		        } else {
		        	// The player was already released above, so only the shared reference is
		        	// cleared.
		        	ListSoundActivity.mp = null;
                    callback.itemPressed(Action.STOP, position);
		        }
			}
        });
        return convertView;
	}

	private class ViewHolder {
		TextView txtTitle;
		TextView txtUploadedBy;
		ImageView imgPlay;
	}
	
	/**
	 * Shows a non-cancelable wait dialog and runs prepare() off the UI thread, since prepare()
	 * blocks until the source is ready. The dialog goes when the sound is prepared or fails to be.
	 */
	private void startDialog() { 
		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), false);
		Thread thread = new Thread( new Runnable(){
			@Override
			public void run() {			     
			     try {
					// prepare() blocks this worker thread. On success the onPrepared listener
					// sends the dismiss message; on either caught failure it is sent here instead.
					ListSoundActivity.mp.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}  
		}); 
		thread.start(); 
	}

    public void setCallback(SoundRowAdapterCallback callback) {
        // Must be called before any row is tapped, since the listeners call the callback directly.
        this.callback = callback;
    }
}
