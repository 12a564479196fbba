package com.amazon.insights;

import com.amazon.insights.error.InsightsError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for Amazon Insights' A/B test client. Variations come from a plain settings file, a
 * java.util.Properties file of variable=value lines (the same for every project), read at each
 * getVariations call. Its path is the system property "insights.settings", by default
 * "stubs/insights.properties" relative to the working directory. Without the file every variable
 * has the default its caller gives; a file that cannot be read gives an InsightsError.
 */
public class ABTestClient {
	ABTestClient() {
	}

	/**
	 * @param pProjectNames the A/B projects
	 * @return the handler that tells the callback on the main thread
	 */
	public InsightsHandler<VariationSet> getVariations(String... pProjectNames) {
		Properties settings = new Properties();
		File file = new File(System.getProperty("insights.settings", "stubs/insights.properties"));
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException e) {
				return new InsightsHandler<>(null, new InsightsError(e.toString()));
			}
		}
		return new InsightsHandler<>(new VariationSet(settings), null);
	}
}
