/*
 * Launches the app with a link against a local server and checks what each link does: the launch
 * link plays a video after its pre-roll, and later links sent through send add, favorite and
 * share. A web link opens a page whose link URLs add and remove a channel and close it.
 * mController is shared by the test and send, so send needs the activity already set up.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.quavetro.sdk.ETVChannelFragment;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.channel.EtvSubscriptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/**
 * Links into the app (etv.flagship://...): the one it is launched with, then those it is sent while
 * it runs, and the web page one opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

	private ActivityController<ETVMainActivity> mController;

	@Test
	public void links() throws Exception {
		StubServer.start();
		Start.mediaLasts(User.MEDIA_MILLIS);
		// The server and media length are set before launch so the launch link's channel and video
		// can load and play.
		mController = Robolectric.buildActivity(ETVMainActivity.class, link("video/play/300/300-2")).setup();
		Start.run(10000);
		ETVMainActivity activity = mController.get();
		ETVChannelFragment channel = (ETVChannelFragment) activity.getSupportFragmentManager().findFragmentByTag("Channel");
		// The linked video, 300-2, becomes the channel's first video.
		assertEquals("300-2", channel.getChannelInfo().getVideos().get(0).getId());
		// Its pre-roll plays, then the video
		Start.runUntil(30000, () -> User.plays(activity, "adPlayer"));
		assertFalse(User.plays(activity, "mediaPlayer"));
		Start.runUntil(30000, () -> User.plays(activity, "mediaPlayer"));

		send("channel/add/648");
		assertTrue(EtvSubscriptionManager.isSubscribed(ETVClient.getChannelById("648")));
		// A video link that names only the channel is read without its video
		send("video/play/648");
		send("video/favorite/300/300-1");
		// The favorite link puts video 300-1 first in the favorites channel.
		assertEquals("300-1", EtvSubscriptionManager.getFavoritesChannel().getVideos().get(0).getId());
		send("video/share/300/300-5");
		// The share link starts a chooser; its EXTRA_INTENT carries the channel title and video
		// title as the subject.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("News Now: YouTube clip 5", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// Back from the share sheet, the link is not acted on again
		mController.pause().resume();
		Start.run(2000);
		// No activity was started again on resume.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The target URL travels percent-encoded in the url parameter.
		send("web/open?url=http%3A%2F%2Fapi.example%2Fweb%2Fchannels.html");
		WebView page = activity.findViewById(R.id.wvfWebView);
		// The loaded page gets the app id and the subscribed channels, here favorites and 648, as
		// query parameters.
		assertEquals("http://api.example/web/channels.html?id=flagship&channels=favorites,648", shadowOf(page).getLastLoadedUrl());
		// The page's links add and remove a channel, and close the page
		String channel521 = "?id=521&title=Gallery+Walk&url=https%3A%2F%2Fapi.example%2Fchannels%2F521.json"
				+ "&logo_url=https%3A%2F%2Fapi.example%2Flogos%2F521.png&logo_url_small=https%3A%2F%2Fapi.example%2Flogos%2F521_small.png";
		// The add URL carries the channel's id, title, feed URL and logo URLs as query parameters.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://api.example/add" + channel521);
		assertTrue(EtvSubscriptionManager.isSubscribed(ETVClient.getChannelById("521")));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://api.example/remove" + channel521);
		assertFalse(EtvSubscriptionManager.isSubscribed(ETVClient.getChannelById("521")));
		// The close page ends the WebView fragment, as the null lookup shows.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://api.example/_demo/close.html");
		Start.run(1000);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("WebView"));
	}

	private static Intent link(String pPath) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("etv.flagship://" + pPath));
	}

	/**
	 * Opens a link while the app runs: the host pauses it, hands it the intent and resumes it.
	 */
	private void send(String pPath) throws InterruptedException {
		// Pausing, delivering the intent and resuming follows how a running activity receives a
		// new intent.
		mController.pause().newIntent(link(pPath)).resume();
		Start.run(2000);
	}
}
