/*
 * Drives the app through its views as a user would, for the tests in this and other packages, and
 * leaves launching and the advance of simulated time to Start. returning and home are the two ways
 * a test begins: a stored onboarding flag skips the channel picker, while home goes through the
 * picker and waits until every subscribed channel has loaded. tap, touch and find work on the live
 * view tree. player, plays and logged read the app's players, through reflection, and its logged
 * events.
 */
package com.quavetro;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quavetro.sdk.ETVChannelAdapter;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.channel.EtvSubscriptionManager;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests do as a user: come back to the app or pick channels on a first run, tap and touch
 * what the screen shows, add a channel and watch it; and what they look up on the screen, as a user
 * sees it (the host's part is Start's).
 */
public class User {

	/** How long every video or ad the device plays lasts for a returning user, in milliseconds. */
	public static final int MEDIA_MILLIS = 10000;

	/**
	 * Launches the app for a user who went through onboarding in an earlier session.
	 */
	public static ETVMainActivity returning() throws Exception {
		// The flag is stored before launch so start-up reads it and skips onboarding; commit
		// writes synchronously, so the flag is in place when Start.launch runs.
		RuntimeEnvironment.getApplication().getSharedPreferences(ETVApplication.PREFERENCES, 0).edit()
				.putInt("onboarding", 1).commit();
		// The media length is set before launch too, so players created during start-up get it.
		Start.mediaLasts(MEDIA_MILLIS);
		return Start.launch().get();
	}

	/**
	 * Launches the app, each served video lasting 4 s for Android's media player, and picks the
	 * channels at the given cells of the first run's channel picker; then home shows them, loaded.
	 */
	public static ActivityController<ETVMainActivity> home(int... pCells) throws Exception {
		Start.mediaLasts(4000);
		ActivityController<ETVMainActivity> controller = Start.launch();
		ETVMainActivity activity = controller.get();
		GridView picker = (GridView) activity.findViewById(R.id.categoryOnboardingGridView);
		for (int cell : pCells) {
			// Cells are positions among the grid's current children, so each index must be a shown
			// cell; an index past them gets null and throws on performClick.
			picker.getChildAt(cell).performClick();
		}
		activity.findViewById(R.id.categoryOnboardingNext).performClick();
		// Waits up to 10 s of simulated time; if getChannels is empty, allMatch is true at once.
		Start.runUntil(10000, () -> EtvSubscriptionManager.getChannels().stream().allMatch(ETVChannelInfo::isLoaded));
		return controller;
	}

	/**
	 * Adds the channel from the category list, goes home and opens it there.
	 */
	public static void watch(Activity pActivity, String pChannel) throws Exception {
		// The first tap opens the category list, the second subscribes the channel, and back
		// returns home, where the channel shows under its title.
		tap(pActivity, "Add channels");
		tap(pActivity, pChannel);
		pActivity.onBackPressed();
		// Gives home time to show the new channel before it is tapped; the last 3 s let the
		// channel start playing.
		Start.run(2000);
		tap(pActivity, pChannel);
		Start.run(3000);
	}

	/**
	 * Taps the last shown view showing pText (see find).
	 */
	public static void tap(Activity pActivity, String pText) throws Exception {
		// The search starts at the decor view, so it covers every fragment's view in the window.
		tap(find(pActivity.getWindow().getDecorView(), pText));
	}

	/**
	 * Taps pView: the click goes to it or, where it takes none, to the nearest parent that does;
	 * then lets the app run a second.
	 */
	public static void tap(View pView) throws Exception {
		// The loop has no stop at the root, so the view needs a clickable ancestor.
		while (!pView.isClickable()) {
			pView = (View) pView.getParent();
		}
		pView.performClick();
		Start.run(1000);
	}

	/**
	 * A finger on the view, moved by pDeltaX (0: a tap), then lifted.
	 */
	public static void touch(View pView, float pDeltaX) {
		long time = SystemClock.uptimeMillis();
		// The gesture is centred, starting half of pDeltaX before the middle and ending half after
		// it. For example, width 800 and pDeltaX -480 run from x 640 to 160, a swipe to the left.
		float x = pView.getWidth() / 2f - pDeltaX / 2, y = pView.getHeight() / 2f;
		pView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// Four moves at 10 ms steps each cover a quarter of the distance, so x reaches its end at
		// 40 ms and the up event at 50 ms comes after them.
		for (int i = 1; i <= 4; i++) {
			pView.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, x + pDeltaX * i / 4, y, 0));
		}
		pView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x + pDeltaX, y, 0));
	}

	/**
	 * @return the last shown view under pView that shows pText (of views that overlap, the one
	 * drawn on top), or null
	 */
	public static View find(View pView, String pText) {
		View found = null;
		// A view that is not visible is skipped along with all its children. Only visibility is
		// checked, not whether the view lies on screen.
		if (pView.getVisibility() == View.VISIBLE) {
			if (pView instanceof TextView && pText.equals(text(pView))) {
				found = pView;
			}
			// The walk is depth-first, and a later match replaces an earlier one, so the last
			// match in drawing order wins; a match in a child also replaces the parent's own
			// match.
			for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
				View child = find(((ViewGroup) pView).getChildAt(i), pText);
				if (child != null) {
					found = child;
				}
			}
		}
		return found;
	}

	/**
	 * @return the text pView shows
	 */
	public static String text(View pView) {
		// pView must be a TextView or subclass; anything else throws ClassCastException.
		return ((TextView) pView).getText().toString();
	}

	/**
	 * @return the fragment the app added under pTag, or null
	 */
	public static Fragment fragment(FragmentActivity pActivity, String pTag) {
		return pActivity.getSupportFragmentManager().findFragmentByTag(pTag);
	}

	/**
	 * @return the player pName ("mediaPlayer" for the video, "adPlayer" for its ad) of the video
	 * the channel on screen shows, or null
	 */
	public static MediaPlayer player(FragmentActivity pActivity, String pName) {
		ETVChannelPager pager = (ETVChannelPager) pActivity.findViewById(com.quavetro.sdk.R.id.channelPager);
		// The field is read by name from the fragment at the pager's current position, so renaming
		// that field breaks this lookup at run time.
		return ReflectionHelpers.getField(((ETVChannelAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()), pName);
	}

	/**
	 * @return true if the player pName (see player) plays
	 */
	public static boolean plays(FragmentActivity pActivity, String pName) {
		MediaPlayer player = player(pActivity, pName);
		// A missing player counts as not playing, as the ad player is once its ad has ended.
		return player != null && player.isPlaying();
	}

	/**
	 * @return whether the app logged the event for the video (to Flurry's stand-in)
	 */
	public static boolean logged(String pEvent, String pVideoId) {
		for (FlurryAgent.LoggedEvent event : FlurryAgent.getLoggedEvents()) {
			// pVideoId.equals is used so that an event without a "video id" parameter counts as no
			// match.
			if (event.mName.equals(pEvent) && pVideoId.equals(event.mParameters.get("video id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Points the Insights stand-in at a settings file holding pSettings (the test clears the
	 * system property "insights.settings" afterwards).
	 */
	public static void abSettings(String pSettings) throws Exception {
		// Each call makes a new temporary file; deleteOnExit removes it when the JVM ends, not
		// when the test does.
		File settings = File.createTempFile("insights", ".properties");
		settings.deleteOnExit();
		// getBytes uses the platform's default charset, which is enough for ASCII lines such as
		// "config=ads\n".
		Files.write(settings.toPath(), pSettings.getBytes());
		System.setProperty("insights.settings", settings.getPath());
	}
}
