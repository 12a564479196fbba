package com.amazon.insights;

/**
 * Stand-in for Amazon Insights' application keys; the stand-in needs none.
 */
public interface InsightsCredentials {
}
