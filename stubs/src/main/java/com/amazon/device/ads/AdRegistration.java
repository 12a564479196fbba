package com.amazon.device.ads;

/**
 * Stand-in for the Amazon Mobile Ads registration: the app key, without which no ad loads.
 */
public class AdRegistration {
	private static String mAppKey;

	public static void setAppKey(String pAppKey) {
		mAppKey = pAppKey;
	}

	static String getAppKey() {
		return mAppKey;
	}
}
