package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders: each builds the parameter map of one hit, with
 * the measurement protocol's parameter names ("&t" hit type, "&ec" event category, ...).
 */
public class HitBuilders {
	/**
	 * The parts every hit has.
	 * @param <T> the builder, returned by each setter
	 */
	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> mParameters = new HashMap<>();

		@SuppressWarnings("unchecked")
		public T set(String pName, String pValue) {
			mParameters.put(pName, pValue);
			return (T) this;
		}

		public T setCustomDimension(int pIndex, String pDimension) {
			return set("&cd" + pIndex, pDimension);
		}

		public Map<String, String> build() {
			return new HashMap<>(mParameters);
		}
	}

	/**
	 * A screen view hit.
	 */
	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			set("&t", "screenview");
		}
	}

	/**
	 * An event hit.
	 */
	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String pCategory) {
			return set("&ec", pCategory);
		}

		public EventBuilder setAction(String pAction) {
			return set("&ea", pAction);
		}

		public EventBuilder setLabel(String pLabel) {
			return set("&el", pLabel);
		}

		public EventBuilder setValue(long pValue) {
			return set("&ev", Long.toString(pValue));
		}
	}

	/**
	 * A user timing hit.
	 */
	public static class TimingBuilder extends HitBuilder<TimingBuilder> {
		public TimingBuilder() {
			set("&t", "timing");
		}

		public TimingBuilder setCategory(String pCategory) {
			return set("&utc", pCategory);
		}

		public TimingBuilder setVariable(String pVariable) {
			return set("&utv", pVariable);
		}

		public TimingBuilder setValue(long pValue) {
			return set("&utt", Long.toString(pValue));
		}

		public TimingBuilder setLabel(String pLabel) {
			return set("&utl", pLabel);
		}
	}
}
