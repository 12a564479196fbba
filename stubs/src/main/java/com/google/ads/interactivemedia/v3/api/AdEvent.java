package com.google.ads.interactivemedia.v3.api;

/**
 * Stand-in for the IMA SDK's ad event: what happened to the ad, told to the manager's listeners.
 */
public class AdEvent {
	private final AdEventType mType;

	/**
	 * The events the stand-in manager fires, in the order an ad goes through them.
	 */
	public enum AdEventType {
		LOADED, CONTENT_PAUSE_REQUESTED, STARTED, COMPLETED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED
	}

	/**
	 * Receives the ad events of a manager.
	 */
	public interface AdEventListener {
		void onAdEvent(AdEvent pEvent);
	}

	public AdEvent(AdEventType pType) {
		mType = pType;
	}

	public AdEventType getType() {
		return mType;
	}
}
