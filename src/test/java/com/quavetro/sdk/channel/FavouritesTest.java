/*
 * Checks favourites across two sessions: a video favourited from the overlay shows in a Favorites
 * channel, the next session loads it again from the device, and unfavouriting removes the channel.
 * A second test subscribes the downloads channel to an empty list through EtvSubscriptionManager,
 * without an activity. The favourite helper needs the channel pager on screen and goes back home
 * afterwards.
 */
package com.quavetro.sdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.quavetro.ETVMainActivity;
import com.quavetro.Start;
import com.quavetro.User;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVVideoInfo;
import com.google.android.gms.analytics.Tracker;
import com.quavetro.sdk.R;

/**
 * Favourites: a video favourited from the overlay is in the favourites channel until unfavourited.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FavouritesTest {

	/**
	 * Pauses the video on screen and taps the overlay's favourite button.
	 */
	private static void favourite(ETVMainActivity pActivity) throws Exception {
		User.touch(pActivity.findViewById(R.id.channelPager), 0);
		ViewGroup overlay = (ViewGroup) pActivity.findViewById(R.id.channelOverlay);
		((ViewGroup) ((ViewGroup) overlay.getChildAt(2)).getChildAt(2)).getChildAt(0).performClick();
		pActivity.onBackPressed();
		Start.run(1000);
	}

	@Test
	public void favourite() throws Exception {
		// home(1) subscribes the one channel the test plays, World Report.
		ActivityController<ETVMainActivity> session = User.home(1);
		ETVMainActivity activity = session.get();
		User.tap(activity, "World Report");
		favourite(activity);
		assertTrue(User.logged("Added Favorite", "700-1"));

		User.tap(activity, "Favorites");
		// The Favorites channel holds just the favourited video.
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.channelPager)).getAdapter().getCount());
		assertNotNull(User.find(activity.getWindow().getDecorView(), "World Report: clip 1"));

		// The next session plays the favourite it loads from the device, tracked as in no A/B test.
		int sent = Tracker.getSentHits().size();
		// Pausing and stopping without destroying ends the first session as leaving the app does,
		// so the favourite must already be stored.
		session.pause().stop();
		Start.run(1000);
		activity = User.returning();
		User.tap(activity, "Favorites");
		// The "&cd" screen name joins favorites, the video id and its title, with no A/B test
		// part.
		assertTrue(Tracker.getSentHits().subList(sent, Tracker.getSentHits().size()).stream()
				.anyMatch(pHit -> "video/play/favorites/700-1/World Report: clip 1".equals(pHit.get("&cd"))));
		favourite(activity);
		assertTrue(User.logged("Removed Favorite", "700-1"));
		// With its only video gone, the Favorites channel leaves home.
		assertNull(User.find(activity.getWindow().getDecorView(), "Favorites"));
	}

	/**
	 * A first download on a device without channels: the downloads channel is its one channel.
	 */
	@Test
	public void theDownloadsChannelJoinsAnEmptyChannelList() {
		// Clears subscriptions left by earlier tests in the process, so the list starts empty.
		EtvSubscriptionManager.reset();
		// Built as already loaded, so subscribing does not need to fetch it.
		ETVChannelInfo downloads = new ETVChannelInfo.Builder().id(EtvSubscriptionManager.OFFLINE_CHANNEL_ID).loaded(true).build();
		downloads.addVideo(new ETVVideoInfo.Builder("700-1", "https://api.example/videos/700-1.mp4", 0).build());
		assertEquals(EtvSubscriptionManager.SUCCESS, EtvSubscriptionManager.subscribe(downloads));
		// The list holds the downloads channel alone.
		assertEquals(Arrays.asList(downloads), EtvSubscriptionManager.getChannels());
	}
}
