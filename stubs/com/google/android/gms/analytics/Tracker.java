/*
 * Stand-in for the analytics service's tracker (see GoogleAnalytics): each hit it is sent is
 * written to the log under the tag "Tracker", with the screen name set at that time.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", trackingId + " " + hit.get(HitBuilders.HIT_TYPE) + " " + screenName);
	}
}
