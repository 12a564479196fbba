package com.amazon.insights;

import java.util.Properties;

/**
 * Stand-in for an Amazon Insights variation: each variable's value from the settings (see
 * ABTestClient), else the default the caller gives.
 */
public class Variation {
	private final Properties mSettings;

	Variation(Properties pSettings) {
		mSettings = pSettings;
	}

	public String getVariableAsString(String pName, String pDefault) {
		return mSettings.getProperty(pName, pDefault);
	}

	public int getVariableAsInt(String pName, int pDefault) {
		String value = mSettings.getProperty(pName);
		return value == null ? pDefault : Integer.parseInt(value.trim());
	}

	public boolean getVariableAsBoolean(String pName, boolean pDefault) {
		String value = mSettings.getProperty(pName);
		return value == null ? pDefault : Boolean.parseBoolean(value.trim());
	}
}
