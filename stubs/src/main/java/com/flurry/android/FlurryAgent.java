package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent: keeps the session's API key (getSessionApiKey()) and
 * every event logged (getLoggedEvents()), marking timed events as they end.
 */
public class FlurryAgent {
	private static final List<LoggedEvent> mLoggedEvents = new ArrayList<>();
	private static String mSessionApiKey;

	/**
	 * One logged event: its name, its parameters (empty when none), whether it is timed and, if
	 * so, whether it has ended.
	 */
	public static class LoggedEvent {
		public final String mName;
		public final Map<String, String> mParameters;
		public final boolean mTimed;
		public boolean mEnded;

		LoggedEvent(String pName, Map<String, String> pParameters, boolean pTimed) {
			mName = pName;
			mParameters = new HashMap<>(pParameters);
			mTimed = pTimed;
		}
	}

	/**
	 * @return the API key of the open session, or null when none is open
	 */
	public static synchronized String getSessionApiKey() {
		return mSessionApiKey;
	}

	/**
	 * @return every event logged so far, oldest first
	 */
	public static synchronized List<LoggedEvent> getLoggedEvents() {
		return new ArrayList<>(mLoggedEvents);
	}

	/**
	 * Only the key is kept here and the context is ignored; Flurry's agent starts a session that
	 * it reports to its servers.
	 */
	public static synchronized void onStartSession(Context pContext, String pApiKey) {
		mSessionApiKey = pApiKey;
	}

	public static synchronized void onEndSession(Context pContext) {
		mSessionApiKey = null;
	}

	public static void logEvent(String pName) {
		logEvent(pName, new HashMap<String, String>(), false);
	}

	public static void logEvent(String pName, boolean pTimed) {
		logEvent(pName, new HashMap<String, String>(), pTimed);
	}

	public static void logEvent(String pName, Map<String, String> pParameters) {
		logEvent(pName, pParameters, false);
	}

	public static synchronized void logEvent(String pName, Map<String, String> pParameters, boolean pTimed) {
		mLoggedEvents.add(new LoggedEvent(pName, pParameters, pTimed));
	}

	/**
	 * Ends the latest timed event of that name that has not ended.
	 * @param pName the event's name
	 */
	public static synchronized void endTimedEvent(String pName) {
		for (int i = mLoggedEvents.size() - 1; i >= 0; i--) {
			LoggedEvent event = mLoggedEvents.get(i);
			if (event.mTimed && !event.mEnded && event.mName.equals(pName)) {
				event.mEnded = true;
				return;
			}
		}
	}
}
