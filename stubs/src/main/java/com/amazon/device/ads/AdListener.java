package com.amazon.device.ads;

/**
 * Stand-in for the Amazon Mobile Ads listener: told how a load of an ad layout ended.
 */
public interface AdListener {
	void onAdLoaded(AdLayout pAdLayout);

	void onAdFailedToLoad(AdLayout pAdLayout, String pError);
}
