package com.quavetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.quavetro.ETVMainActivity;
import com.quavetro.Jobs;

import java.io.File;
import java.nio.file.Files;

/**
 * Watching a channel from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class WatchChannelTest {

	@Test
	public void watchChannel() throws Exception {
		File settings = File.createTempFile("insights", ".properties");
		Files.write(settings.toPath(), "suggestion=true\n".getBytes());
		System.setProperty("insights.settings", settings.getPath());
		try {
			ETVMainActivity activity = Jobs.home(1, 6).get();
			View screen = activity.getWindow().getDecorView();
			Jobs.tap(activity, "World Report");
			Jobs.run(activity, 1000);
			ETVChannelPager pager = (ETVChannelPager) activity.findViewById(R.id.channelPager);
			ETVChannelAdapter adapter = (ETVChannelAdapter) pager.getAdapter();
			// The channel configuration the server sent, parsed into its videos, plays.
			assertEquals(6, adapter.getCount());
			assertEquals(0, adapter.getVideoInfoAt(2).getPlayer());
			assertEquals("stub700x004", adapter.getVideoInfoAt(3).getExternalId());
			assertTrue(Jobs.player("700-1").isPlaying());
			assertTrue(Jobs.logged("Video Playing", "700-1"));

			ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.channelOverlay);
			ViewGroup topBar = (ViewGroup) overlay.getChildAt(0);
			View source = ((ViewGroup) overlay.getChildAt(1)).getChildAt(0);
			Jobs.touch(pager, 0);
			Jobs.run(activity, 5000);
			assertEquals(View.VISIBLE, overlay.getVisibility());
			assertEquals(0, pager.getCurrentItem());
			topBar.getChildAt(0).performClick();
			Jobs.run(activity, 500);
			assertEquals(View.GONE, overlay.getVisibility());
			assertTrue(Jobs.player("700-1").isPlaying());

			// Forward to the end of clip 1, then back to the start of clip 2.
			((View) Jobs.text(screen, "World Report: clip 1").getParent()).findViewById(R.id.vfForward15Seconds).performClick();
			Jobs.run(activity, 3000);
			assertEquals(1, pager.getCurrentItem());
			assertTrue(Jobs.player("700-2").getCurrentPosition() > 2000);
			Jobs.touch(pager, 0);
			((ViewGroup) overlay.getChildAt(2)).getChildAt(0).performClick();
			Jobs.run(activity, 200);
			assertTrue(Jobs.player("700-2").getCurrentPosition() < 500);

			Jobs.run(activity, 8000);
			assertEquals(3, pager.getCurrentItem());
			assertTrue(adapter.getItem(3) instanceof YouTubePlayerSupportFragment);
			assertTrue(Jobs.logged("Video Playing", "700-4"));
			Jobs.touch(pager, 0);
			Jobs.run(activity, 500);
			source.performClick();
			assertEquals("http://streamco.example/watch/700-4", shadowOf(activity).getNextStartedActivity().getDataString());
			topBar.getChildAt(0).performClick();
			Jobs.run(activity, 61000);
			assertEquals(4, pager.getCurrentItem());

			// The last video: the channel's substitute is suggested, and taken.
			Jobs.touch(pager, -pager.getWidth() * 0.6f);
			Jobs.runUntil(activity, 10000, () -> activity.findViewById(R.id.suggestSwitch) != null);
			assertEquals(5, pager.getCurrentItem());
			activity.findViewById(R.id.suggestSwitch).performClick();
			Jobs.run(activity, 1000);
			assertNotNull(Jobs.text(screen, "Local Desk: clip 1"));
			assertTrue(Jobs.player("412-1").isPlaying());

			// Without YouTube's service, YouTube videos play in the web view player; its page tells.
			System.setProperty("stubs.youtube.missing", "true");
			pager = (ETVChannelPager) activity.findViewById(R.id.channelPager);
			for (int i = 0; i < 3; i++) {
				Jobs.touch(pager, -pager.getWidth() * 0.6f);
				Jobs.run(activity, 1000);
			}
			WebView webView = (WebView) activity.findViewById(R.id.wvpfWebView);
			assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("videoId: 'stub412x004'"));
			ETVWebViewJsInterface page = (ETVWebViewJsInterface) shadowOf(webView).getJavascriptInterface("playerListener");
			page.ready();
			page.played();
			Jobs.run(activity, 1000);
			assertTrue(Jobs.logged("Video Playing", "412-4"));
			page.ended();
			Jobs.run(activity, 1000);
			assertEquals(4, pager.getCurrentItem());

			// The overlay's home button starts the next channel; back goes home.
			Jobs.touch(pager, 0);
			Jobs.run(activity, 500);
			((ViewGroup) ((ViewGroup) activity.findViewById(R.id.channelOverlay)).getChildAt(0)).getChildAt(2).performClick();
			Jobs.run(activity, 1000);
			assertNotNull(Jobs.text(screen, "World Report: clip 1"));
			activity.onBackPressed();
			Jobs.run(activity, 1000);
			assertNull(activity.findViewById(R.id.channelPager));

			// A channel without videos: the coming soon card, then the next channel.
			Jobs.tap(activity, "Premieres");
			Jobs.runUntil(activity, 10000, () -> Jobs.text(screen, "No Videos At This Time") != null);
			assertNotNull(Jobs.text(screen, "No Videos At This Time"));
			Jobs.run(activity, 2000);
			assertNotNull(Jobs.text(screen, "World Report: clip 1"));

			// A channel added while the server can't be reached opens before it has loaded (a tap there
			// pauses, play resumes), and plays once it has.
			activity.onBackPressed();
			System.setProperty("stubs.server.down", "true");
			Jobs.tap(activity, "Add channels");
			Jobs.run(activity, 1000);
			Jobs.tap(activity, "Kitchen Table");
			Jobs.run(activity, 1000);
			activity.onBackPressed();
			Jobs.run(activity, 1000);
			Jobs.tap(activity, "Loading…");
			Jobs.run(activity, 1000);
			Jobs.touch(activity.findViewById(R.id.channelPager), 0);
			((ViewGroup) ((ViewGroup) activity.findViewById(R.id.channelOverlay)).getChildAt(0)).getChildAt(0).performClick();
			System.clearProperty("stubs.server.down");
			activity.onBackPressed();
			Jobs.run(activity, 1000);
			Jobs.tap(activity, "Loading…");
			Jobs.run(activity, 2000);
			assertTrue(Jobs.player("715-1").isPlaying());
		} finally {
			System.clearProperty("insights.settings");
			System.clearProperty("stubs.youtube.missing");
			ETVClient.setYouTubePlayerEnabled(true);
		}
	}
}
