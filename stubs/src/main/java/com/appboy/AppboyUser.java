package com.appboy;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an Appboy user: its id (null for the anonymous user) and the custom attributes it
 * is given, kept (getCustomUserAttributes()).
 */
public class AppboyUser {
	private final String mUserId;
	private final Map<String, Object> mCustomUserAttributes = new HashMap<>();

	AppboyUser(String pUserId) {
		mUserId = pUserId;
	}

	public String getUserId() {
		return mUserId;
	}

	public synchronized Map<String, Object> getCustomUserAttributes() {
		return new HashMap<>(mCustomUserAttributes);
	}

	public synchronized boolean setCustomUserAttribute(String pKey, String pValue) {
		mCustomUserAttributes.put(pKey, pValue);
		return true;
	}

	public synchronized boolean setCustomUserAttribute(String pKey, int pValue) {
		mCustomUserAttributes.put(pKey, pValue);
		return true;
	}

	/**
	 * A missing attribute counts as 0.
	 */
	public synchronized boolean incrementCustomUserAttribute(String pKey, int pIncrement) {
		Object value = mCustomUserAttributes.get(pKey);
		mCustomUserAttributes.put(pKey, (value instanceof Integer ? (Integer) value : 0) + pIncrement);
		return true;
	}

	public synchronized boolean unsetCustomUserAttribute(String pKey) {
		return mCustomUserAttributes.remove(pKey) != null;
	}
}
