package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer install attribution library. It keeps the key (getAppsFlyerKey())
 * and counts the trackings sent (getTrackingCount()). The install's conversion data is
 * mConversionData, which a test may fill (empty, the default, is an organic install, without a
 * "campaign"); getConversionData answers on the main thread with a copy of it, or with a failure
 * when no key is set.
 */
public class AppsFlyerLib {
	/** The install's conversion data. */
	public static final Map<String, String> mConversionData = new HashMap<>();

	private static String mAppsFlyerKey;
	private static int mTrackingCount;

	public static synchronized String getAppsFlyerKey() {
		return mAppsFlyerKey;
	}

	public static synchronized int getTrackingCount() {
		return mTrackingCount;
	}

	public static synchronized void setAppsFlyerKey(String pKey) {
		mAppsFlyerKey = pKey;
	}

	/**
	 * Only the call is counted here, and the context is ignored; the AppsFlyer library reports the
	 * launch to its servers.
	 */
	public static synchronized void sendTracking(Context pContext) {
		mTrackingCount++;
	}

	public static void getConversionData(Context pContext, final ConversionDataListener pListener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String key = getAppsFlyerKey();
				if (key == null || key.isEmpty()) {
					pListener.onConversionFailure("no AppsFlyer key");
				} else {
					pListener.onConversionDataLoaded(new HashMap<>(mConversionData));
				}
			}
		});
	}
}
