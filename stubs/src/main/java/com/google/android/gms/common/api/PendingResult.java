package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' pending result. The stand-ins answer at once, so await()
 * returns without blocking (on any thread), and a callback is called on the main thread after the
 * caller's current work.
 */
public class PendingResult<R extends Result> {

	private final R mResult;

	public PendingResult(R pResult) {
		mResult = pResult;
	}

	/**
	 * Unlike Google Play services, this never throws IllegalStateException when called on the main
	 * thread.
	 */
	public R await() {
		return mResult;
	}

	public void setResultCallback(final ResultCallback<R> pCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				pCallback.onResult(mResult);
			}
		});
	}
}
