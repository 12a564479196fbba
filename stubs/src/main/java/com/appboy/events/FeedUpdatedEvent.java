package com.appboy.events;

/**
 * Stand-in for Appboy's news feed update: how many of its cards are unread.
 */
public class FeedUpdatedEvent {
	private final int mUnreadCardCount;

	public FeedUpdatedEvent(int pUnreadCardCount) {
		mUnreadCardCount = pUnreadCardCount;
	}

	public int getUnreadCardCount() {
		return mUnreadCardCount;
	}
}
