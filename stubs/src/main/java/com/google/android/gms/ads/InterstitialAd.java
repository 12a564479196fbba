package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Mobile Ads interstitial. A load answers on the main thread through the
 * listener set by then: loaded when an ad unit id is set, else failed with
 * AdRequest.ERROR_CODE_INVALID_REQUEST. show() of a loaded ad opens it and then closes it (there
 * is no screen to dismiss), telling the listener each time; a shown ad must be loaded again. The
 * ad units of the ads shown are kept: getShownAdUnits().
 */
public class InterstitialAd {
	private static final List<String> mShownAdUnits = new ArrayList<>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded;

	public InterstitialAd(Context pContext) {
	}

	public static synchronized List<String> getShownAdUnits() {
		return new ArrayList<>(mShownAdUnits);
	}

	public void setAdUnitId(String pAdUnitId) {
		mAdUnitId = pAdUnitId;
	}

	public void setAdListener(AdListener pAdListener) {
		mAdListener = pAdListener;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	/**
	 * The request is ignored and nothing is fetched: only the ad unit id decides the outcome,
	 * while the real interstitial loads over the network and can also fail for no fill.
	 */
	public void loadAd(AdRequest pRequest) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mLoaded = mAdUnitId != null && !mAdUnitId.isEmpty();
				if (mAdListener != null) {
					if (mLoaded) {
						mAdListener.onAdLoaded();
					} else {
						mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					}
				}
			}
		});
	}

	public void show() {
		if (mLoaded) {
			mLoaded = false;
			synchronized (InterstitialAd.class) {
				mShownAdUnits.add(mAdUnitId);
			}
			if (mAdListener != null) {
				mAdListener.onAdOpened();
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAdListener != null) {
						mAdListener.onAdClosed();
					}
				}
			});
		}
	}
}
