/*
 * Checks ad playback in a channel for a returning user whose media lasts MEDIA_MILLIS. Under the
 * "ads" configuration variant it covers pre-rolls and interstitials, and it also checks the video
 * states a FreeWheel ad context is told. The @After method clears the A/B settings property even
 * when a test fails, so later tests load the default configuration.
 */
package com.quavetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.amazon.device.ads.AdLayout;
import com.google.android.gms.ads.InterstitialAd;
import com.quavetro.ETVMainActivity;
import com.quavetro.Start;
import com.quavetro.User;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import tv.freewheel.ad.AdContext;

/**
 * Ads, with the app configuration variant "ads" (AdMob and Amazon keys) that the A/B settings pick.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@After
	public void defaultSettings() {
		System.clearProperty("insights.settings");
	}

	@Test
	public void aPrerollPlaysBeforeItsVideoAndAnInterstitialBeforeTheNext() throws Exception {
		User.abSettings("config=ads\n");
		ETVMainActivity activity = User.returning();
		User.watch(activity, "News Now");
		ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.channelOverlay);
		// The overlay's last child, drawn on top, is the Amazon banner.
		assertTrue(overlay.getChildAt(overlay.getChildCount() - 1) instanceof AdLayout);

		// The first video ends; the second, which has a VAST tag, waits for its pre-roll.
		Start.runUntil(30000, () -> User.plays(activity, "adPlayer"));
		assertTrue(ETVClient.getInstance().isCurrentVideo("300-2"));
		// While the pre-roll plays, the video's own player waits.
		assertFalse(User.plays(activity, "mediaPlayer"));
		Start.runUntil(30000, () -> User.plays(activity, "mediaPlayer"));
		// Once the ad ends, its player field is null again.
		assertNull(User.player(activity, "adPlayer"));
		assertTrue(ETVClient.getInstance().isCurrentVideo("300-2"));

		// The third asks for an ad without a VAST tag: an AdMob interstitial, then the video.
		assertEquals(Arrays.asList(), InterstitialAd.getShownAdUnits());
		Start.runUntil(30000, () -> ETVClient.getInstance().isCurrentVideo("300-3") && User.plays(activity, "mediaPlayer"));
		// Exactly one interstitial was shown, from the unit the configuration names.
		assertEquals(Arrays.asList("stub-interstitial-unit"), InterstitialAd.getShownAdUnits());
	}

	@Test
	@Config(qualifiers = "land")
	public void aFreeWheelVideoTellsItsAdContextWhetherItPlays() throws Exception {
		ETVMainActivity activity = User.returning();
		User.watch(activity, "Live Music");
		ETVChannelPager pager = (ETVChannelPager) activity.findViewById(R.id.channelPager);
		assertTrue(ETVClient.getInstance().isCurrentVideo("648-1") && User.plays(activity, "mediaPlayer"));
		// The context is read from item 0, the video on screen, before the pause, so its list
		// covers the whole run.
		AdContext adContext = ReflectionHelpers.getField(((ETVChannelAdapter) pager.getAdapter()).getItem(0), "fwAdContext");

		// Paused by a tap, resumed from the overlay's play button, then played to its end.
		User.touch(pager, 0);
		Start.run(1000);
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.channelOverlay)).getChildAt(0)).getChildAt(0).performClick();
		Start.runUntil(30000, () -> ETVClient.getInstance().isCurrentVideo("648-2"));
		// The states come in order: playing at the start, paused by the tap, playing from the
		// button, and completed at the video's end.
		assertEquals(Arrays.asList(adContext.VIDEO_STATE_PLAYING(), adContext.VIDEO_STATE_PAUSED(), adContext.VIDEO_STATE_PLAYING(),
				adContext.VIDEO_STATE_COMPLETED()), adContext.getVideoStates());
	}
}
