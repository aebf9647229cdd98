// Stand-in for the Google Analytics library's Tracker. It keeps the current screen name and
// writes each hit to the local log only; it sends nothing anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker
{
	private static final String TAG = "Tracker";

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId)
	{
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName)
	{
		this.screenName = screenName;
	}

	/** Records the hit, with the current screen name added, in the local log. */
	public void send(Map<String, String> hit)
	{
		Map<String, String> params = new HashMap<String, String>(hit);
		if (screenName != null)
		{
			// The library adds the screen under its "&cd" parameter, not a "screen" key.
			params.put("screen", screenName);
		}
		Log.v(TAG, trackingId + " " + params);
	}
}
