package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IMA SDK's ads loader. A request answers on the main thread: with an empty ad
 * tag URL its error listeners get an AdErrorEvent; otherwise its loaded listeners get an
 * AdsManager for that request (the manager fetches the VAST document when it is initialised).
 */
public class AdsLoader {
	private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<>();
	private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();

	/**
	 * Receives the manager for a request.
	 */
	public interface AdsLoadedListener {
		void onAdsManagerLoaded(AdsManagerLoadedEvent pEvent);
	}

	public void addAdsLoadedListener(AdsLoadedListener pListener) {
		mLoadedListeners.add(pListener);
	}

	public void removeAdsLoadedListener(AdsLoadedListener pListener) {
		mLoadedListeners.remove(pListener);
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener pListener) {
		mErrorListeners.add(pListener);
	}

	public void removeAdErrorListener(AdErrorEvent.AdErrorListener pListener) {
		mErrorListeners.remove(pListener);
	}

	/**
	 * Answers after the caller's current work on the main thread, so listeners added right after
	 * this call are told too.
	 * @param pRequest the ad tag and the display container
	 */
	public void requestAds(final AdsRequest pRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String adTagUrl = pRequest.getAdTagUrl();
				if (adTagUrl == null || adTagUrl.isEmpty()) {
					AdErrorEvent event = new AdErrorEvent(new AdError("empty ad tag URL"));
					for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) {
						listener.onAdError(event);
					}
				} else {
					AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(pRequest));
					for (AdsLoadedListener listener : new ArrayList<>(mLoadedListeners)) {
						listener.onAdsManagerLoaded(event);
					}
				}
			}
		});
	}
}
