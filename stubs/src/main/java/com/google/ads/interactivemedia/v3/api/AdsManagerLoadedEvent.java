package com.google.ads.interactivemedia.v3.api;

/**
 * Stand-in for the IMA SDK's event that hands an ads request's manager to the loaded listeners.
 */
public class AdsManagerLoadedEvent {
	private final AdsManager mAdsManager;

	public AdsManagerLoadedEvent(AdsManager pAdsManager) {
		mAdsManager = pAdsManager;
	}

	public AdsManager getAdsManager() {
		return mAdsManager;
	}
}
