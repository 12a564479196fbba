/*
 * Checks the paid parts of a returning user's app. One test covers the channel limit with the
 * subscribe modal and a purchase through InAppBillingService. The other covers the update modal
 * and the mobile-data sync modal. InAppBillingService.setPurchase chooses what a purchase returns,
 * and the A/B settings live in the insights.settings system property. nothingToBuy resets both
 * after each test so none of this reaches the next one.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StubServer;

/**
 * The paywall and the purchase of a subscription through the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

	@After
	public void nothingToBuy() {
		InAppBillingService.setPurchase(null);
		System.clearProperty("insights.settings");
	}

	@Test
	public void theChannelLimitHoldsUntilASubscriptionIsBought() throws Exception {
		ETVMainActivity activity = User.returning();
		User.tap(activity, "Add channels");
		// These five plus Gallery Walk make six subscriptions. At that count Premieres opens the
		// Modal instead of subscribing.
		for (String channel : new String[] { "News Now", "Live Music", "Kitchen Table", "World Report", "Local Desk" }) {
			User.tap(activity, channel);
		}
		((ListView) activity.findViewById(R.id.categoryListView)).setSelection(2);
		Start.run(1000);
		User.tap(activity, "Gallery Walk");
		User.tap(activity, "Premieres");
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Modal"));

		// Nobody pays by default: the purchase is refused and the seventh channel stays out.
		User.tap(activity, "SUBSCRIBE");
		// No intent sender request means the store's purchase screen was never opened.
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		User.tap(activity, "Premieres");
		assertEquals(6, EtvSubscriptionManager.getUserChannelCount());

		// A purchase that goes through opens the store's purchase screen, which hands back the
		// purchase; the server registers it and the limit is gone.
		InAppBillingService.setPurchase("com.quavetro.subscription.monthly.499");
		User.tap(activity, "SUBSCRIBE");
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// In Robolectric, sending the request only records a started activity. The test takes that
		// intent and hands it back as a successful result.
		request.send();
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, screen);
		// The payment reaches StubServer off the main thread, so the test polls for up to 30
		// seconds.
		Start.runUntil(30000, () -> !StubServer.records("payments").isEmpty());
		assertEquals("order.1", StubServer.records("payments").get(0).get("order_number"));
		User.tap(activity, "Premieres");
		assertEquals(7, EtvSubscriptionManager.getUserChannelCount());
	}

	/**
	 * An out-of-date app asks for the update in the store; a sync on a mobile connection (the
	 * host's default) asks first, then syncs.
	 */
	@Test
	public void theUpgradeAndSyncModalsDoWhatTheyAsk() throws Exception {
		// config=deprecated marks the app as out of date, so the UPDATE modal shows at launch.
		User.abSettings("config=deprecated\n");
		ETVMainActivity activity = User.returning();
		User.tap(activity, "UPDATE");
		assertEquals("market://details?id=com.quavetro",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		User.tap(activity, "Add channels");
		User.tap(activity, "News Now");
		// Back closes the category list before Sync is tapped on what lies under it.
		activity.onBackPressed();
		Start.run(1000);
		User.tap(activity, "Sync");
		User.tap(activity, "Close");
		// SYNC ANYWAY answers the mobile-data question, after which the download service must have
		// been started.
		User.tap(activity, "SYNC ANYWAY");
		Start.run(1000);
		assertNotNull(Start.started(EtvDownloadService.class));
	}
}
