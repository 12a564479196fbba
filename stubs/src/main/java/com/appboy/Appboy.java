package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appboy.events.FeedUpdatedEvent;
import com.appboy.events.IEventSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Appboy: one session at a time, users by id (changeUser keeps each user's
 * attributes), and the custom events and opened push campaigns kept (getCustomEvents(),
 * getOpenedPushCampaigns()). The news feed's unread card count is mUnreadCardCount, which a test
 * may set; requestFeedRefresh tells the feed subscribers on the main thread. Nothing is sent
 * anywhere.
 */
public class Appboy {
	/** The number of unread cards in the news feed. */
	public static int mUnreadCardCount = 0;

	private static Appboy mInstance;

	private final Map<String, AppboyUser> mUsers = new HashMap<>();
	private final List<String> mCustomEvents = new ArrayList<>();
	private final List<String> mOpenedPushCampaigns = new ArrayList<>();
	private final List<IEventSubscriber<FeedUpdatedEvent>> mFeedSubscribers = new ArrayList<>();
	private AppboyUser mCurrentUser = new AppboyUser(null);
	private Activity mSessionActivity;

	private Appboy() {
	}

	/**
	 * The context is ignored here and only the single instance is made; the Appboy SDK's
	 * getInstance uses the context to set itself up before it can send data.
	 */
	public static synchronized Appboy getInstance(Context pContext) {
		if (mInstance == null) {
			mInstance = new Appboy();
		}
		return mInstance;
	}

	public synchronized List<String> getCustomEvents() {
		return new ArrayList<>(mCustomEvents);
	}

	public synchronized List<String> getOpenedPushCampaigns() {
		return new ArrayList<>(mOpenedPushCampaigns);
	}

	/**
	 * @return true when a session was opened, false when one was open already
	 */
	public synchronized boolean openSession(Activity pActivity) {
		if (mSessionActivity != null) {
			return false;
		}
		mSessionActivity = pActivity;
		return true;
	}

	/**
	 * @return true when the activity's session was closed
	 */
	public synchronized boolean closeSession(Activity pActivity) {
		if (mSessionActivity != pActivity) {
			return false;
		}
		mSessionActivity = null;
		return true;
	}

	public synchronized boolean changeUser(String pUserId) {
		mCurrentUser = mUsers.get(pUserId);
		if (mCurrentUser == null) {
			mCurrentUser = new AppboyUser(pUserId);
			mUsers.put(pUserId, mCurrentUser);
		}
		return true;
	}

	public synchronized AppboyUser getCurrentUser() {
		return mCurrentUser;
	}

	public synchronized boolean logCustomEvent(String pEventName) {
		mCustomEvents.add(pEventName);
		return true;
	}

	public synchronized boolean logPushNotificationOpened(String pCampaignId) {
		mOpenedPushCampaigns.add(pCampaignId);
		return true;
	}

	public synchronized void subscribeToFeedUpdates(IEventSubscriber<FeedUpdatedEvent> pSubscriber) {
		mFeedSubscribers.add(pSubscriber);
	}

	public void requestFeedRefresh() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FeedUpdatedEvent event = new FeedUpdatedEvent(mUnreadCardCount);
				List<IEventSubscriber<FeedUpdatedEvent>> subscribers;
				synchronized (Appboy.this) {
					subscribers = new ArrayList<>(mFeedSubscribers);
				}
				for (IEventSubscriber<FeedUpdatedEvent> subscriber : subscribers) {
					subscriber.trigger(event);
				}
			}
		});
	}

	/**
	 * Nothing is sent anywhere, so there is nothing to flush.
	 */
	public void requestImmediateDataFlush() {
	}
}
