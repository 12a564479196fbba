package com.amazon.insights;

/**
 * Stand-in for an Amazon Insights event: its type (name).
 */
public class Event {
	private final String mEventType;

	Event(String pEventType) {
		mEventType = pEventType;
	}

	public String getEventType() {
		return mEventType;
	}
}
