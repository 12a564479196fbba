package com.google.ads.interactivemedia.v3.api;

/**
 * Stand-in for the IMA SDK's ad error event, told to the error listeners of a loader or manager.
 */
public class AdErrorEvent {
	private final AdError mError;

	/**
	 * Receives ad errors.
	 */
	public interface AdErrorListener {
		void onAdError(AdErrorEvent pEvent);
	}

	public AdErrorEvent(AdError pError) {
		mError = pError;
	}

	public AdError getError() {
		return mError;
	}
}
