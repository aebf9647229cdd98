/*
 * Application subclass that lazily makes one analytics Tracker and hands it to every screen.
 */
package com.garsalor.tc;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application class. It holds the one analytics Tracker that the screens share.
 */
public class AnalyticsApplication extends Application
{
	/**
	 * Null until getDefaultTracker first runs; synchronized access keeps one instance.
	 */
	private Tracker mTracker;

	/**
	 * The shared Tracker, made on first use. No tracking id is kept in the code, so the
	 * package name stands for it.
	 */
	synchronized public Tracker getDefaultTracker()
	{
		if (mTracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(getPackageName());
		}
		return mTracker;
	}
}
