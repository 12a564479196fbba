package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the Amazon Mobile Ads layout: a view group for a banner, sized by its layout
 * params. A load answers on the main thread through the listener: loaded when AdRegistration has
 * an app key, else failed. The stand-in's banner has no content.
 */
public class AdLayout extends FrameLayout {
	private AdListener mListener;

	/**
	 * pAdSize is ignored here, whereas the Amazon AdLayout sizes its banner from it.
	 */
	public AdLayout(Context pContext, AdSize pAdSize) {
		super(pContext);
	}

	public void setListener(AdListener pListener) {
		mListener = pListener;
	}

	/**
	 * @return true, as a load was started
	 */
	public boolean loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					String appKey = AdRegistration.getAppKey();
					if (appKey != null && !appKey.isEmpty()) {
						mListener.onAdLoaded(AdLayout.this);
					} else {
						mListener.onAdFailedToLoad(AdLayout.this, "no app key");
					}
				}
			}
		});
		return true;
	}
}
