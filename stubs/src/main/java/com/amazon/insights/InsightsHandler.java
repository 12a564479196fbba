package com.amazon.insights;

import android.os.Handler;
import android.os.Looper;

import com.amazon.insights.error.InsightsError;

/**
 * Stand-in for Amazon Insights' handler of a request: tells the callback the result or the error,
 * posted on the main Looper.
 * @param <T> the result's type
 */
public class InsightsHandler<T> {
	private final T mResult;
	private final InsightsError mError;

	InsightsHandler(T pResult, InsightsError pError) {
		mResult = pResult;
		mError = pError;
	}

	public void setCallback(final InsightsCallback<T> pCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mError == null) {
					pCallback.onComplete(mResult);
				} else {
					pCallback.onError(mError);
				}
			}
		});
	}
}
