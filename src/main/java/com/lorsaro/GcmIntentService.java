/*
 * Handles push messages handed over by a wakeful broadcast receiver and turns data messages into a
 * system notification. onHandleIntent runs on the IntentService worker thread and sorts each
 * message by its GCM type. It logs send errors and deleted-message notices, and for a regular
 * message it waits, checks that a login flag is stored and passes the message fields to
 * sendNotification. sendNotification decides where a tap leads: an empty intent when the app is in
 * the foreground, which also broadcasts NEW_NOTIFICATION, the video for mention, like and comment
 * types, and the sender's profile for any other type.
 */
package com.lorsaro;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import model.VudvidUser;

import utils.Utils;

public class GcmIntentService extends IntentService {

	public static final String TAG = "GCM Lorsaro";
	
	NotificationCompat.Builder builder;
	Context context;
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		// The name labels the worker thread on which IntentService runs onHandleIntent.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		Log.i(TAG, "PUSH NOTIFICATION: " + SystemClock.elapsedRealtime());
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type and ignore any message
			 * types that are not handled here.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.i(TAG, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.e(TAG,
						"Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Wait briefly before posting the notification.
				for (int i = 0; i < 5; i++) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				// Post notification of received message.

				String is_local_loggedin = Utils.getData(
						GoogleTracks.getAppContext(), "is_logged_in");

				// Messages are dropped unless an is_logged_in value is stored; only its presence
				// is checked, not its content.
				if (is_local_loggedin != null) {
					
					try {
						String msg = intent.getExtras().getString("message");
						String type = intent.getExtras().getString("type");
						String senderUsername = intent.getExtras().getString("sender_username");
						String videoId = intent.getExtras().getString("video_id");
						
						sendNotification(msg, type, videoId, senderUsername);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg, String type, String videoId, String senderUsrName) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setAutoCancel(true).setContentText(msg);
		mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

		boolean app_isrunning = Utils.isAppInForeground(GoogleTracks
				.getAppContext());
		// In the foreground the tap target is an empty intent, and NEW_NOTIFICATION is broadcast
		// to receivers inside the app.
		if (app_isrunning) {
			PendingIntent contentIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, new Intent(), 0);
			mBuilder.setContentIntent(contentIntent);
			// Each branch posts with id 0, so a new notification replaces the previous one instead
			// of stacking.
			mNotificationManager.notify(0, mBuilder.build());

			Intent i = new Intent();
			i.setAction("NEW_NOTIFICATION");
			GoogleTracks.getAppContext().sendBroadcast(i);
		} else {
			
			// Mention, like and comment notifications open the video; any other type opens the
			// sender's profile.
			if(type.equals("mention") || type.equals("like") || type.equals("comment") ){
				Intent myintent = new Intent(this, PlayVideoActivity.class);
				
				myintent.putExtra("video_id", videoId);
				myintent.putExtra("menuType", "GcmIntentService");
				
				// Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent and puts
				// this message's extras into it.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						myintent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(0, mBuilder.build());
			} else {
				// Only the sender's username is known, so the other text fields are empty and the
				// counts are "0".
				VudvidUser vUser = new VudvidUser("", "", "", senderUsrName,
						"", "0", "0", "0", false);
				Gson gS = new Gson();
				String jsObject = gS.toJson(vUser);
				
				Intent myintent = new Intent(this, UserProfileActivity.class);
				myintent.putExtra("vUserObject", jsObject);
				
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						myintent, PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setContentIntent(contentIntent);
				mNotificationManager.notify(0, mBuilder.build());
			}

		}

	}
}
