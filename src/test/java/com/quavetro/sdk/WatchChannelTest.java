/*
 * Follows one landscape session through a channel's pager: its parsed videos, the overlay and its
 * buttons, seeking across clips, YouTube and web-view players, the substitute suggestion, and
 * empty and unloaded channels. It also checks ETVChannelInfo and EtvUtils parsing without an
 * activity. The long test keeps one activity and its players across steps, so each step's pager
 * position and Start.run waits depend on the steps before. Its system properties are cleared in
 * finally, and ETVClient's static YouTube player flag is set back to enabled so the next test does
 * not inherit it.
 */
package com.quavetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.quavetro.ETVMainActivity;
import com.quavetro.Start;
import com.quavetro.User;

/**
 * Watching a channel from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class WatchChannelTest {

	@Test
	public void watchChannel() throws Exception {
		// "suggestion=true" turns on the substitute suggestion that appears at the channel's last
		// video.
		User.abSettings("suggestion=true\n");
		try {
			ETVMainActivity activity = User.home(1, 6).get();
			View screen = activity.getWindow().getDecorView();
			User.tap(activity, "World Report");
			ETVChannelPager pager = (ETVChannelPager) activity.findViewById(R.id.channelPager);
			ETVChannelAdapter adapter = (ETVChannelAdapter) pager.getAdapter();
			// The channel configuration the server sent, parsed into its videos, plays.
			assertEquals(6, adapter.getCount());
			assertEquals(0, adapter.getVideoInfoAt(2).getPlayer());
			assertEquals("stub700x004", adapter.getVideoInfoAt(3).getExternalId());
			assertTrue(Start.player("700-1").isPlaying());
			assertTrue(User.logged("Video Playing", "700-1"));

			ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.channelOverlay);
			ViewGroup topBar = (ViewGroup) overlay.getChildAt(0);
			View source = ((ViewGroup) overlay.getChildAt(1)).getChildAt(0);
			// A tap shows the overlay, and 5 s later it is still up with the pager unmoved, so the
			// tap paused the video rather than the overlay timing out.
			User.touch(pager, 0);
			Start.run(5000);
			assertEquals(View.VISIBLE, overlay.getVisibility());
			assertEquals(0, pager.getCurrentItem());
			// The top bar's first button closes the overlay, and the video plays on.
			topBar.getChildAt(0).performClick();
			Start.run(500);
			assertEquals(View.GONE, overlay.getVisibility());
			assertTrue(Start.player("700-1").isPlaying());

			// Forward to the end of clip 1, then back to the start of clip 2.
			((View) User.find(screen, "World Report: clip 1").getParent()).findViewById(R.id.vfForward15Seconds).performClick();
			Start.run(3000);
			assertEquals(1, pager.getCurrentItem());
			assertTrue(Start.player("700-2").getCurrentPosition() > 2000);
			User.touch(pager, 0);
			((ViewGroup) overlay.getChildAt(2)).getChildAt(0).performClick();
			Start.run(200);
			assertTrue(Start.player("700-2").getCurrentPosition() < 500);

			// 8 s carries playback through two more 4 s clips to index 3, a YouTube video.
			Start.run(8000);
			assertEquals(3, pager.getCurrentItem());
			assertTrue(adapter.getItem(3) instanceof YouTubePlayerSupportFragment);
			assertTrue(User.logged("Video Playing", "700-4"));
			User.touch(pager, 0);
			Start.run(500);
			// The source button opens the video's page on its site.
			source.performClick();
			assertEquals("http://streamco.example/watch/700-4", shadowOf(activity).getNextStartedActivity().getDataString());
			topBar.getChildAt(0).performClick();
			// The long wait lets the YouTube video end so the pager moves on to index 4.
			Start.run(61000);
			assertEquals(4, pager.getCurrentItem());

			// The last video: the channel's substitute is suggested, and taken.
			User.touch(pager, -pager.getWidth() * 0.6f);
			Start.runUntil(10000, () -> activity.findViewById(R.id.suggestSwitch) != null);
			assertEquals(5, pager.getCurrentItem());
			activity.findViewById(R.id.suggestSwitch).performClick();
			Start.run(1000);
			assertNotNull(User.find(screen, "Local Desk: clip 1"));
			assertTrue(Start.player("412-1").isPlaying());

			// Without YouTube's service, YouTube videos play in the web view player; its page tells.
			System.setProperty("stubs.youtube.missing", "true");
			// The pager is looked up again, since switching to the substitute channel put a new
			// one on screen.
			pager = (ETVChannelPager) activity.findViewById(R.id.channelPager);
			// Three swipes move from the first clip to the fourth, index 3.
			for (int i = 0; i < 3; i++) {
				User.touch(pager, -pager.getWidth() * 0.6f);
				Start.run(1000);
			}
			WebView webView = (WebView) activity.findViewById(R.id.wvpfWebView);
			// The page the web view loads names the video by its external id.
			assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("videoId: 'stub412x004'"));
			// Calls on the interface play the part of the page's JavaScript events; ready and then
			// played mark the video as playing.
			ETVWebViewJsInterface page = (ETVWebViewJsInterface) shadowOf(webView).getJavascriptInterface("playerListener");
			page.ready();
			page.played();
			Start.run(1000);
			assertTrue(User.logged("Video Playing", "412-4"));
			// ended on the current video moves the pager from index 3 to 4.
			page.ended();
			Start.run(1000);
			assertEquals(4, pager.getCurrentItem());
			// The page of the video before, no longer current, ends too late: the channel stays.
			page.ended();
			Start.run(1000);
			assertEquals(4, pager.getCurrentItem());

			// The overlay's home button starts the next channel; back goes home.
			User.touch(pager, 0);
			Start.run(500);
			((ViewGroup) ((ViewGroup) activity.findViewById(R.id.channelOverlay)).getChildAt(0)).getChildAt(2).performClick();
			Start.run(1000);
			assertNotNull(User.find(screen, "World Report: clip 1"));
			activity.onBackPressed();
			Start.run(1000);
			assertNull(activity.findViewById(R.id.channelPager));

			// A channel without videos: the coming soon card, then the next channel.
			User.tap(activity, "Premieres");
			// A channel with no videos shows the coming soon card, and about 2 s later the next
			// channel, World Report, plays.
			Start.runUntil(10000, () -> User.find(screen, "No Videos At This Time") != null);
			assertNotNull(User.find(screen, "No Videos At This Time"));
			Start.run(2000);
			assertNotNull(User.find(screen, "World Report: clip 1"));

			// A channel added while the server can't be reached opens before it has loaded (a tap there
			// pauses, play resumes), and plays once it has.
			activity.onBackPressed();
			// Set after going home, so only the channel added now fails to load.
			System.setProperty("stubs.server.down", "true");
			User.tap(activity, "Add channels");
			User.tap(activity, "Kitchen Table");
			activity.onBackPressed();
			Start.run(1000);
			// The new channel's card shows "Loading…" until its data arrives, and it opens anyway.
			User.tap(activity, "Loading…");
			User.touch(activity.findViewById(R.id.channelPager), 0);
			((ViewGroup) ((ViewGroup) activity.findViewById(R.id.channelOverlay)).getChildAt(0)).getChildAt(0).performClick();
			// Cleared before going back, so opening the channel again loads it and its first video
			// plays.
			System.clearProperty("stubs.server.down");
			activity.onBackPressed();
			Start.run(1000);
			User.tap(activity, "Loading…");
			Start.run(1000);
			assertTrue(Start.player("715-1").isPlaying());
		} finally {
			System.clearProperty("insights.settings");
			System.clearProperty("stubs.youtube.missing");
			ETVClient.setYouTubePlayerEnabled(true);
		}
	}

	/**
	 * Server data that tests more videos than it has candidates: every candidate is tested.
	 */
	@Test
	public void aTestCountAboveTheCandidatesTestsEachOne() {
		Map<String, Object> data = new HashMap<>();
		// The data asks for 3 tested videos, but only two candidates follow.
		data.put("test_count", 3);
		List<Map<String, Object>> candidates = new ArrayList<>(Arrays.asList(new HashMap<String, Object>(), new HashMap<String, Object>()));
		List<Map<String, Object>> videos = new ETVChannelInfo.Builder().id("1").build().loadFromParts(data, candidates);
		assertEquals(2, videos.size());
		// loadFromParts returns one map per candidate, and the second gets testNumTested 2, not 3.
		assertEquals(2, videos.get(1).get("testNumTested"));
	}

	/**
	 * A page's link names a channel with some of its parameters, here its id alone.
	 */
	@Test
	public void aChannelLinkMayLeaveOutParameters() {
		// The query gives only id and title, and '+' decodes to a space.
		ETVChannelInfo channel = EtvUtils.buildChannelFromQueryParameters(EtvUtils.parseQueryString("id=700&title=World+Report"));
		assertEquals("World Report", channel.getTitle());
		// A parameter left out of the query gives null, not an empty value.
		assertNull(channel.getLogoUrlSmall());
	}
}
