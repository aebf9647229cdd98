// Stand-in for the Google Analytics library (com.google.android.gms.analytics), which is not
// available here. It keeps only what the app calls and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics instance;

	private GoogleAnalytics()
	{
	}

	/**
	 * Ignores the context, which the library uses to initialise itself.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** A new tracker for the given tracking id. */
	public Tracker newTracker(String trackingId)
	{
		return new Tracker(trackingId);
	}
}
