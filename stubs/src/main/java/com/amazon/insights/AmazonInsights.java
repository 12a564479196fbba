package com.amazon.insights;

import android.content.Context;

/**
 * Stand-in for Amazon Insights (A/B tests and events): see ABTestClient for where variations come
 * from and EventClient for the kept events.
 */
public class AmazonInsights {
	private final EventClient mEventClient = new EventClient();
	private final ABTestClient mABTestClient = new ABTestClient();

	private AmazonInsights() {
	}

	public static InsightsCredentials newCredentials(String pPublicKey, String pPrivateKey) {
		return new InsightsCredentials() {
		};
	}

	public static InsightsOptions newOptions(boolean pAllowEventCollection, boolean pAllowWANDelivery) {
		return new InsightsOptions() {
		};
	}

	public static AmazonInsights newInstance(InsightsCredentials pCredentials, Context pContext, InsightsOptions pOptions) {
		return new AmazonInsights();
	}

	public EventClient getEventClient() {
		return mEventClient;
	}

	public ABTestClient getABTestClient() {
		return mABTestClient;
	}
}
