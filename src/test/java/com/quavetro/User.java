package com.quavetro;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavetro.sdk.ETVChannelAdapter;
import com.quavetro.sdk.ETVChannelPager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the Chromecast, ads, paywall and account tests do as a user: come back to the app, tap
 * what the screen shows, add a channel and watch it (the host's part is Jobs.run's).
 */
public class User {

	/** How long every video or ad the device plays lasts, in milliseconds. */
	public static final int MEDIA_MILLIS = 10000;

	/**
	 * Launches the app for a user who went through onboarding in an earlier session.
	 */
	public static ETVMainActivity returning() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(ETVApplication.PREFERENCES, 0).edit()
				.putInt("onboarding", 1).commit();
		return launch().get();
	}

	/**
	 * Launches the app as Start.launch does; the host's media player plays every file for
	 * MEDIA_MILLIS.
	 */
	public static ActivityController<ETVMainActivity> launch() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(pSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 100));
		return Start.launch();
	}

	/**
	 * Adds the channel from the category list, goes home and opens it there.
	 */
	public static void watch(Activity pActivity, String pChannel) throws Exception {
		tap(pActivity, "Add channels");
		tap(pActivity, pChannel);
		pActivity.onBackPressed();
		Jobs.run(pActivity, 2000);
		tap(pActivity, pChannel);
		Jobs.run(pActivity, 3000);
	}

	/**
	 * Taps the last visible view showing pText, or the nearest view around it that takes taps,
	 * and lets the app run a second.
	 */
	public static void tap(Activity pActivity, String pText) throws Exception {
		View view = find(pActivity.getWindow().getDecorView(), pText);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		Jobs.run(pActivity, 1000);
	}

	/**
	 * @return the last visible view under pView that shows pText, or null
	 */
	public static View find(View pView, String pText) {
		View found = null;
		if (pView.getVisibility() == View.VISIBLE) {
			if (pView instanceof TextView && pText.equals(((TextView) pView).getText().toString())) {
				found = pView;
			}
			if (pView instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
					View child = find(((ViewGroup) pView).getChildAt(i), pText);
					if (child != null) {
						found = child;
					}
				}
			}
		}
		return found;
	}

	/**
	 * @return the player pName ("mediaPlayer" for the video, "adPlayer" for its ad) of the video
	 * the channel on screen shows, or null
	 */
	public static MediaPlayer player(FragmentActivity pActivity, String pName) {
		ETVChannelPager pager = (ETVChannelPager) pActivity.findViewById(com.quavetro.sdk.R.id.channelPager);
		return ReflectionHelpers.getField(((ETVChannelAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()), pName);
	}

	/**
	 * @return true if the player pName (see player) plays
	 */
	public static boolean plays(FragmentActivity pActivity, String pName) {
		MediaPlayer player = player(pActivity, pName);
		return player != null && player.isPlaying();
	}

	/**
	 * Lets the app run until pDone holds (background work, such as a server's answer, takes its
	 * own time); fails if it does not within 30 s of the app's clock.
	 */
	public static void runUntil(Activity pActivity, Callable<Boolean> pDone) throws Exception {
		for (int elapsed = 0; elapsed < 30000 && !pDone.call(); elapsed += 100) {
			Jobs.run(pActivity, 100);
		}
		assertTrue(pDone.call());
	}

	/**
	 * Points the Insights stand-in at a settings file holding pSettings (the test clears the
	 * system property "insights.settings" afterwards).
	 */
	public static void abSettings(String pSettings) throws Exception {
		File settings = File.createTempFile("insights", ".properties");
		settings.deleteOnExit();
		Files.write(settings.toPath(), pSettings.getBytes());
		System.setProperty("insights.settings", settings.getPath());
	}
}
