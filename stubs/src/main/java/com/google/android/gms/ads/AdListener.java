package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener: told what an ad does. Each method does nothing
 * until a subclass overrides it.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int pErrorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
