package com.amazon.insights;

import java.util.Properties;

/**
 * Stand-in for Amazon Insights' variations of the projects asked for, from the settings (see
 * ABTestClient).
 */
public class VariationSet {
	private final Properties mSettings;

	VariationSet(Properties pSettings) {
		mSettings = pSettings;
	}

	public Variation getVariation(String pProjectName) {
		return new Variation(mSettings);
	}
}
