package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker. Each hit sent is kept, merged with the values set on
 * its tracker (the hit's own values win), in one list for all trackers: getSentHits().
 */
public class Tracker {
	private static final List<Map<String, String>> mSentHits = new ArrayList<>();

	private final Map<String, String> mValues = new HashMap<>();

	Tracker() {
	}

	/**
	 * @return every hit sent so far, oldest first
	 */
	public static synchronized List<Map<String, String>> getSentHits() {
		return new ArrayList<>(mSentHits);
	}

	/**
	 * @param pKey a parameter name, such as "&cd3"
	 * @param pValue its value for every later hit
	 */
	public void set(String pKey, String pValue) {
		mValues.put(pKey, pValue);
	}

	/**
	 * @param pScreenName the screen name ("&cd") for every later hit
	 */
	public void setScreenName(String pScreenName) {
		set("&cd", pScreenName);
	}

	/**
	 * @param pHit a hit made by one of the HitBuilders
	 */
	public void send(Map<String, String> pHit) {
		Map<String, String> hit = new HashMap<>(mValues);
		hit.putAll(pHit);
		synchronized (Tracker.class) {
			mSentHits.add(hit);
		}
	}
}
