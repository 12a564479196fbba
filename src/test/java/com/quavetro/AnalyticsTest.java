/*
 * Launches the app on Wi-Fi and reads back what each analytics service recorded. It covers the
 * session keys at launch, one channel added from onboarding (reported to Google Analytics, Appboy,
 * Flurry and Amazon Insights), and the me screen's Appboy feed and feedback pages. It ends by
 * pausing and stopping, which closes the Flurry session and submits the Amazon events.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.amazon.insights.Event;
import com.amazon.insights.EventClient;
import com.appboy.Appboy;
import com.appboy.ui.AppboyFeedFragment;
import com.appboy.ui.AppboyFeedbackFragment;
import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/**
 * What the app tells Flurry, Google Analytics, Appboy, Amazon Insights and AppsFlyer, and Appboy's
 * news feed and feedback on the me screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void eventsReachTheServices() throws Exception {
		Start.onWifi();
		ActivityController<ETVMainActivity> controller = Start.launch();
		ETVMainActivity activity = controller.get();
		assertEquals(activity.getString(R.string.flurry_analytics_id), FlurryAgent.getSessionApiKey());
		assertEquals(activity.getString(R.string.appsflyer_key), AppsFlyerLib.getAppsFlyerKey());
		// One AppsFlyer tracking call at launch.
		assertEquals(1, AppsFlyerLib.getTrackingCount());
		// The first hit carries custom dimension 1 with the network type set up by onWifi.
		assertEquals("wifi", Tracker.getSentHits().get(0).get("&cd1"));
		assertEquals(0, Appboy.getInstance(activity).getCurrentUser().getCustomUserAttributes().get("Subscriber"));

		// The user picks a channel
		((GridView) activity.findViewById(R.id.categoryOnboardingGridView)).getChildAt(1).performClick();
		Start.run(1000);
		List<Map<String, String>> hits = Tracker.getSentHits();
		// The event label is the channel id and title, joined by a slash.
		assertEquals("700/World Report", hits.get(hits.size() - 1).get("&el"));
		assertTrue(Appboy.getInstance(activity).getCustomEvents().contains("Channel Added"));
		List<FlurryAgent.LoggedEvent> flurry = FlurryAgent.getLoggedEvents();
		assertEquals("700", flurry.get(flurry.size() - 1).mParameters.get("channel id"));
		Event amazon = EventClient.getRecordedEvents().get(EventClient.getRecordedEvents().size() - 1);
		assertEquals("add channel 700", amazon.getEventType());

		activity.findViewById(R.id.homeMeButton).performClick();
		Start.run(1000);
		assertTrue(page(activity) instanceof AppboyFeedFragment);
		activity.findViewById(R.id.meFeedbackButton).performClick();
		Start.run(1000);
		assertTrue(page(activity) instanceof AppboyFeedbackFragment);

		// Stopping ends the Flurry session, clearing its key, and submits the Amazon event
		// recorded earlier.
		controller.pause().stop();
		assertNull(FlurryAgent.getSessionApiKey());
		assertTrue(EventClient.getSubmittedEvents().contains(amazon));
	}

	/**
	 * @return the me screen's page the user sees (the screen's own child)
	 */
	private static Fragment page(ETVMainActivity pActivity) {
		// Null entries are skipped because the support library's fragment list can hold them; the
		// visible page is the pager child with the user-visible hint.
		for (Fragment fragment : User.fragment(pActivity, "Me").getChildFragmentManager().getFragments()) {
			if (fragment != null && fragment.getId() == R.id.meViewPager && fragment.getUserVisibleHint())
				return fragment;
		}
		return null;
	}
}
