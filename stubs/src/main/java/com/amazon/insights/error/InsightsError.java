package com.amazon.insights.error;

/**
 * Stand-in for Amazon Insights' error: why a request failed.
 */
public class InsightsError {
	private final String mMessage;

	public InsightsError(String pMessage) {
		mMessage = pMessage;
	}

	public String getMessage() {
		return mMessage;
	}
}
