package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

/**
 * Stand-in for the IMA SDK's factory: makes the display containers, requests and loaders of the
 * plain ad stand-in in this package.
 */
public class ImaSdkFactory {
	private static ImaSdkFactory mInstance;

	/**
	 * @return the one factory
	 */
	public static synchronized ImaSdkFactory getInstance() {
		if (mInstance == null) {
			mInstance = new ImaSdkFactory();
		}
		return mInstance;
	}

	/**
	 * @param pContext the context the ads are shown in
	 * @return a new loader
	 */
	public AdsLoader createAdsLoader(Context pContext) {
		return new AdsLoader();
	}

	/**
	 * @return a new, empty display container
	 */
	public AdDisplayContainer createAdDisplayContainer() {
		return new AdDisplayContainer();
	}

	/**
	 * @return a new, empty ads request
	 */
	public AdsRequest createAdsRequest() {
		return new AdsRequest();
	}
}
