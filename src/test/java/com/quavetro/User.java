package com.quavetro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavetro.sdk.ETVChannelAdapter;
import com.quavetro.sdk.ETVChannelPager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the job tests do as a user (come back to the app, tap what the screen shows, add a channel
 * and watch it) and what a device does as the app's host beyond Robolectric: it plays every media
 * file for MEDIA_MILLIS, makes the surface of each surface view on screen, and draws a frame
 * every 100 ms, running view animations and scrolls in time.
 */
public class User {

	/** How long every video or ad the device plays lasts, in milliseconds. */
	public static final int MEDIA_MILLIS = 10000;

	/** The surface views whose surface the device has made. */
	private static final Set<SurfaceView> sSurfaces = new HashSet<>();

	/**
	 * Launches the app for a user who went through onboarding in an earlier session.
	 */
	public static ETVMainActivity returning() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(ETVApplication.PREFERENCES, 0).edit()
				.putInt("onboarding", 1).commit();
		return launch().get();
	}

	/**
	 * Launches the app as Start.launch does, on this device.
	 */
	public static ActivityController<ETVMainActivity> launch() throws Exception {
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
		ShadowMediaPlayer.setMediaInfoProvider(pSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 100));
		sSurfaces.clear();
		return Start.launch();
	}

	/**
	 * Adds the channel from the category list, goes home and opens it there.
	 */
	public static void watch(Activity pActivity, String pChannel) throws Exception {
		tap(pActivity, "Add channels");
		tap(pActivity, pChannel);
		pActivity.onBackPressed();
		run(pActivity, 2000);
		tap(pActivity, pChannel);
		run(pActivity, 3000);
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
		run(pActivity, 1000);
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
	 * Lets the app run pMillis as Start.run does, while the device makes surfaces and draws.
	 */
	public static void run(Activity pActivity, long pMillis) throws Exception {
		for (long elapsed = 0; elapsed < pMillis; elapsed += 100) {
			frame(pActivity.getWindow().getDecorView());
			Start.run(100);
		}
	}

	/**
	 * Lets the app run until pDone holds (background work, such as a server's answer, takes its
	 * own time); fails if it does not within 30 s of the app's clock.
	 */
	public static void runUntil(Activity pActivity, Callable<Boolean> pDone) throws Exception {
		for (int elapsed = 0; elapsed < 30000 && !pDone.call(); elapsed += 100) {
			run(pActivity, 100);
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

	/**
	 * What drawing a frame does beyond Robolectric: scrolling views take their next step, and a
	 * new surface view gets its surface.
	 */
	private static void frame(View pView) {
		pView.computeScroll();
		if (pView instanceof SurfaceView && sSurfaces.add((SurfaceView) pView)) {
			final SurfaceHolder fake = ((SurfaceView) pView).getHolder();
			final Surface surface = new Surface(new SurfaceTexture(sSurfaces.size()));
			SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
					new Class<?>[] { SurfaceHolder.class },
					(pProxy, pMethod, pArgs) -> pMethod.getName().equals("getSurface") ? surface : pMethod.invoke(fake, pArgs));
			for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) pView).getFakeSurfaceHolder().getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		} else if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				frame(((ViewGroup) pView).getChildAt(i));
			}
		}
	}
}
