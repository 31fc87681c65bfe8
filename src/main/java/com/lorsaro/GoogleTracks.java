package com.lorsaro;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the analytics tracker the screens report to, and the app context for
 * code that has none (GcmIntentService, Utils).
 */
public class GoogleTracks extends Application {

	private static final String PROPERTY_ID = "YOUR_TRACKING_ID";

	public enum TrackerName {
		APP_TRACKER
	}

	private static Context context;
	private Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}

	/** Only APP_TRACKER exists, so one tracker serves every name. */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
		}
		return tracker;
	}
}
