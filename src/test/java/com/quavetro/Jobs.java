package com.quavetro;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.channel.EtvSubscriptionManager;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Steps the job tests share: a user at home with channels, and the host's part in showing a screen
 * (frames at the app's clock, which move view animations and pagers on, and a surface for each
 * video view).
 */
public class Jobs {
	private static final Map<SurfaceView, Boolean> mSurfaces = new WeakHashMap<>();
	private static Surface mSurface;
	private static final List<MediaPlayer> mPlayers = new ArrayList<>();

	/**
	 * Launches the app, each served video lasting 4 s for Android's media player, and picks the
	 * channels at the given cells of the first run's channel picker; then home shows them, loaded.
	 */
	public static ActivityController<ETVMainActivity> home(int... pCells) throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(pSource -> new ShadowMediaPlayer.MediaInfo(4000, 100));
		ShadowMediaPlayer.setCreateListener((pPlayer, pShadow) -> mPlayers.add(pPlayer));
		ActivityController<ETVMainActivity> controller = Start.launch();
		ETVMainActivity activity = controller.get();
		GridView picker = (GridView) activity.findViewById(R.id.categoryOnboardingGridView);
		for (int cell : pCells) {
			picker.getChildAt(cell).performClick();
		}
		activity.findViewById(R.id.categoryOnboardingNext).performClick();
		runUntil(activity, 10000, () -> EtvSubscriptionManager.getChannels().stream().allMatch(ETVChannelInfo::isLoaded));
		return controller;
	}

	/**
	 * Start.run, with the host's part in showing the screen: frames at the app's clock (view
	 * animations run in it, pagers scroll each 100 ms) and a surface for each new video view.
	 */
	public static void run(Activity pActivity, long pMillis) throws Exception {
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
		for (long elapsed = 0; elapsed < pMillis; elapsed += 100) {
			Start.run(100);
			frame(pActivity.getWindow().getDecorView());
		}
	}

	/**
	 * run until pDone holds (background work such as a service's downloads is done), for at most
	 * pMillis.
	 */
	public static void runUntil(Activity pActivity, long pMillis, BooleanSupplier pDone) throws Exception {
		for (long elapsed = 0; elapsed < pMillis && !pDone.getAsBoolean(); elapsed += 100) {
			run(pActivity, 100);
		}
	}

	private static void frame(View pView) {
		if (pView instanceof ViewPager) {
			pView.computeScroll();
		}
		if (pView instanceof SurfaceView && mSurfaces.put((SurfaceView) pView, true) == null) {
			final ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(pView)).getFakeSurfaceHolder();
			if (mSurface == null) {
				mSurface = new Surface(new SurfaceTexture(0));
			}
			SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(Jobs.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
					(pProxy, pMethod, pArgs) -> pMethod.getName().equals("getSurface") ? mSurface : pMethod.invoke(fake, pArgs));
			for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		}
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
			frame(((ViewGroup) pView).getChildAt(i));
		}
	}

	/**
	 * @return Android's media player last given a source whose name holds pName
	 */
	public static MediaPlayer player(String pName) throws Exception {
		Field source = DataSource.class.getDeclaredField("dataSource");
		source.setAccessible(true);
		MediaPlayer found = null;
		for (MediaPlayer player : mPlayers) {
			DataSource dataSource = ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource();
			if (dataSource != null && ((String) source.get(dataSource)).contains(pName)) {
				found = player;
			}
		}
		return found;
	}

	/**
	 * @return whether the app logged the event for the video (to Flurry's stand-in)
	 */
	public static boolean logged(String pEvent, String pVideoId) {
		for (FlurryAgent.LoggedEvent event : FlurryAgent.getLoggedEvents()) {
			if (event.mName.equals(pEvent) && pVideoId.equals(event.mParameters.get("video id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the shown view with the text, or null
	 */
	public static TextView text(View pView, String pText) {
		if (pView.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (pView instanceof TextView && pText.contentEquals(((TextView) pView).getText())) {
			return (TextView) pView;
		}
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
			TextView found = text(((ViewGroup) pView).getChildAt(i), pText);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Taps the shown text, that is the nearest view around it that takes taps.
	 */
	public static void tap(Activity pActivity, String pText) {
		View view = text(pActivity.getWindow().getDecorView(), pText);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/**
	 * A finger on the view, moved by pDeltaX (0: a tap), then lifted.
	 */
	public static void touch(View pView, float pDeltaX) {
		long time = SystemClock.uptimeMillis();
		float x = pView.getWidth() / 2f - pDeltaX / 2, y = pView.getHeight() / 2f;
		pView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			pView.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, x + pDeltaX * i / 4, y, 0));
		}
		pView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x + pDeltaX, y, 0));
	}
}
