package com.amazon.insights;

import com.amazon.insights.error.InsightsError;

/**
 * Stand-in for Amazon Insights' callback of a request.
 * @param <T> the result's type
 */
public abstract class InsightsCallback<T> {
	public abstract void onComplete(T pResult);

	/**
	 * Does nothing unless overridden.
	 * @param pError why the request failed
	 */
	public void onError(InsightsError pError) {
	}
}
