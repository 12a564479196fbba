package com.amazon.insights;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Amazon Insights' event client. Recorded events are kept until submitEvents()
 * moves them to the submitted ones; both lists are shared by all clients and readable.
 */
public class EventClient {
	private static final List<Event> mRecordedEvents = new ArrayList<>();
	private static final List<Event> mSubmittedEvents = new ArrayList<>();

	EventClient() {
	}

	/**
	 * @return the events recorded and not yet submitted, oldest first
	 */
	public static synchronized List<Event> getRecordedEvents() {
		return new ArrayList<>(mRecordedEvents);
	}

	/**
	 * @return the events submitted so far, oldest first
	 */
	public static synchronized List<Event> getSubmittedEvents() {
		return new ArrayList<>(mSubmittedEvents);
	}

	public Event createEvent(String pEventType) {
		return new Event(pEventType);
	}

	public void recordEvent(Event pEvent) {
		synchronized (EventClient.class) {
			mRecordedEvents.add(pEvent);
		}
	}

	public void submitEvents() {
		synchronized (EventClient.class) {
			mSubmittedEvents.addAll(mRecordedEvents);
			mRecordedEvents.clear();
		}
	}
}
