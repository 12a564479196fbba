package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x session. UiLifecycleHelper.onCreate makes the active session;
 * the stand-in's session never changes state, so its status callbacks are never called.
 */
public class Session {
	static Session mActiveSession;

	/**
	 * Told when a session's state changes.
	 */
	public interface StatusCallback {
		void call(Session pSession, SessionState pState, Exception pException);
	}

	/**
	 * @return the active session, or null before any UiLifecycleHelper was created
	 */
	public static Session getActiveSession() {
		return mActiveSession;
	}
}
