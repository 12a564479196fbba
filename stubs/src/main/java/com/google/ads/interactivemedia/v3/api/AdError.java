package com.google.ads.interactivemedia.v3.api;

/**
 * Stand-in for the IMA SDK's ad error: why an ad could not be loaded or played.
 */
public class AdError extends Exception {
	/**
	 * Only a message is carried here; the IMA SDK's ad error also gives its error type and error
	 * code.
	 */
	public AdError(String pMessage) {
		super(pMessage);
	}
}
