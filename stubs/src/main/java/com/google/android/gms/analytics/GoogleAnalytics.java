package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: makes the trackers, which keep their hits (see Tracker).
 */
public class GoogleAnalytics {
	private static GoogleAnalytics mInstance;

	public static synchronized GoogleAnalytics getInstance(Context pContext) {
		if (mInstance == null) {
			mInstance = new GoogleAnalytics();
		}
		return mInstance;
	}

	/**
	 * @param pTrackingId the property's tracking id, sent as "&tid"
	 * @return a new tracker
	 */
	public Tracker newTracker(String pTrackingId) {
		Tracker tracker = new Tracker();
		tracker.set("&tid", pTrackingId);
		return tracker;
	}

	/**
	 * Nothing is sent anywhere here, so a dry run changes nothing.
	 * @param pDryRun whether hits are kept from the servers
	 */
	public void setDryRun(boolean pDryRun) {
	}
}
