/*
 * Calls, once each, entry points the app itself never reaches: the syncwall, a channel
 * configuration load followed by a share post, and the A/B test manager's singleton. Each runs on
 * the activity from a normal launch. Effects are checked through the fragment manager or
 * StubServer's records.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ab.EtvAbTestManager;
import com.quavetro.sdk.tasks.ETVSharePostTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.server.StubServer;

/**
 * Public calls that nothing in the app makes: each works when called.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

	@Test
	public void callsNothingMakes() throws Exception {
		ETVMainActivity activity = Start.launch().get();
		// The syncwall's button starts a sync; off wifi that first asks about mobile data
		activity.showSyncwallFragment();
		Start.run(500);
		activity.findViewById(R.id.syncwallSyncButton).performClick();
		Start.run(500);
		Fragment modal = activity.getSupportFragmentManager().findFragmentByTag("Modal");
		// Off wifi the modal's layout is modal_sync_without_wifi, passed to it in the
		// etvInflatedView argument.
		assertEquals(R.layout.modal_sync_without_wifi, modal.getArguments().getInt("etvInflatedView"));

		ETVChannelInfo channel = ETVClient.getChannelById("300");
		ETVClient.loadChannelConfiguration(channel);
		Start.run(1000);
		// The share needs the loaded channel's first video, so the configuration load gets a
		// second first. The recorded path is the share id 300-1 plus .html.
		assertTrue(new ETVSharePostTask("flagship", channel.getVideos().get(0), "http://queue.example:3000/share", "300-1").execute().get());
		Map<String, Object> share = StubServer.records("shares").get(0);
		assertEquals("300-1.html", share.get("path"));

		assertSame(EtvAbTestManager.getInstance(), EtvAbTestManager.getInstance());
	}
}
