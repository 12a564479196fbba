package com.google.ads.interactivemedia.v3.api;

/**
 * Stand-in for the IMA SDK's ads request: the VAST ad tag URL and the display container.
 */
public class AdsRequest {
	private String mAdTagUrl;
	private AdDisplayContainer mAdDisplayContainer;

	public void setAdTagUrl(String pAdTagUrl) {
		mAdTagUrl = pAdTagUrl;
	}

	public String getAdTagUrl() {
		return mAdTagUrl;
	}

	public void setAdDisplayContainer(AdDisplayContainer pAdDisplayContainer) {
		mAdDisplayContainer = pAdDisplayContainer;
	}

	public AdDisplayContainer getAdDisplayContainer() {
		return mAdDisplayContainer;
	}
}
