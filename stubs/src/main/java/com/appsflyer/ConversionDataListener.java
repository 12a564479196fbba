package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer listener told the install's conversion data.
 */
public interface ConversionDataListener {
	void onConversionDataLoaded(Map<String, String> pConversionData);

	void onConversionFailure(String pErrorMessage);
}
