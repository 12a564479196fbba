package com.amazon.insights;

/**
 * Stand-in for Amazon Insights' options; the stand-in sends nothing, so it has none.
 */
public interface InsightsOptions {
}
