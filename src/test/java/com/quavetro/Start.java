/*
 * Launches and drives the app under Robolectric for every test. launch starts StubServer, clears
 * the SDK's static state by reflection, and sets the activity up from the launcher intent. run
 * advances the main looper in 100 ms steps, walking every window each step to scroll pagers and
 * give new SurfaceViews a surface. runUntil repeats run until a condition holds. Smaller helpers
 * set wifi, pick out started service intents and media players, and describe the screen, which the
 * start test prints after a launch.
 */
package com.quavetro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.channel.EtvSubscriptionManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/**
 * The start: Robolectric, as the app's host, launches ETVMainActivity from the manifest's launcher
 * intent, with the stub server running, lets start-up run and prints what the screen shows. The
 * tests launch and run the app the same way (the host's part: the clock, frames, video surfaces,
 * media players, the network).
 * <p>
 * Run it with {@code mvn -B -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Weak keys let SurfaceViews of finished activities be collected. An entry means the view has
	 * already been told surfaceCreated.
	 */
	private static final Map<SurfaceView, Boolean> mSurfaces = new WeakHashMap<>();
	/**
	 * One surface over a SurfaceTexture, made the first time it is needed and handed to every
	 * SurfaceView's callbacks.
	 */
	private static Surface mSurface;
	/**
	 * Filled by the create listener that mediaLasts installs. Nothing here empties it, so player
	 * searches it all.
	 */
	private static final List<MediaPlayer> mPlayers = new ArrayList<>();

	/**
	 * Starts the stub server and launches the app as its host does.
	 */
	public static ActivityController<ETVMainActivity> launch() throws Exception {
		// The server starts before anything else so the app's first requests at start-up can reach
		// it.
		StubServer.start();
		// The reset comes before the activity is built; otherwise it would start with channels and
		// listeners left by an earlier test.
		forgetEarlierRuns();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<ETVMainActivity> controller = Robolectric.buildActivity(ETVMainActivity.class, launch);
		// setup takes the activity through create, start, resume and visible. run(10000) then lets
		// start-up work finish.
		controller.setup();
		run(10000);
		return controller;
	}

	/**
	 * The host's media player plays every file for pMillis and keeps the players it makes (see
	 * player).
	 */
	public static void mediaLasts(int pMillis) {
		// Every source reports a length of pMillis and a 100 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(pSource -> new ShadowMediaPlayer.MediaInfo(pMillis, 100));
		ShadowMediaPlayer.setCreateListener((pPlayer, pShadow) -> mPlayers.add(pPlayer));
	}

	/**
	 * The SDK's singletons outlive a test in Robolectric's class loader, as they outlive an activity
	 * in a process; a new launch in a test begins as a new process would.
	 */
	private static void forgetEarlierRuns() throws Exception {
		// The mInstance fields are nulled, and the configuration and channel containers are
		// replaced with empty ones.
		setStatic(ETVClient.class, "mInstance", null);
		setStatic(EtvSubscriptionManager.class, "mInstance", null);
		setStatic(ETVClient.class, "mConfiguration", new HashMap<String, Object>());
		setStatic(ETVClient.class, "mChannels", new ArrayList<Object>());
		// mChannelListeners is emptied in place rather than replaced.
		Field listeners = ETVClient.class.getDeclaredField("mChannelListeners");
		listeners.setAccessible(true);
		((List<?>) listeners.get(null)).clear();
	}

	private static void setStatic(Class<?> pClass, String pName, Object pValue) throws Exception {
		Field field = pClass.getDeclaredField(pName);
		field.setAccessible(true);
		field.set(null, pValue);
	}

	/**
	 * Lets the app run for pMillis of its clock as its host runs it: the main looper's tasks, the
	 * background work (server requests) they wait on, and each 100 ms a frame (view animations run
	 * in it) in which each window's pagers scroll on and its new video views get their surfaces.
	 */
	public static void run(long pMillis) throws InterruptedException {
		// Pausing the choreographer with a 100 ms frame delay ties frames to the looper's clock,
		// so each 100 ms step below gives one frame.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
		// Steps are whole 100 ms units and the last is not shortened. For example, pMillis 250
		// runs three steps, 300 ms of app time.
		for (long elapsed = 0; elapsed < pMillis; elapsed += 100) {
			// Moves the main looper's clock on 100 ms and runs every task due by then.
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			// A real 25 ms pause gives background threads, such as server requests, time to post
			// their results before the next step. It does not move the looper's clock.
			Thread.sleep(25);
			for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
				frame(window);
			}
		}
	}

	/**
	 * run until pDone holds (background work such as a server's answer or a service's downloads
	 * takes its own time); fails if it does not within pMillis.
	 */
	public static void runUntil(long pMillis, Callable<Boolean> pDone) throws Exception {
		// The condition is checked before each 100 ms step, so a condition already true costs no
		// steps. pMillis 30000 allows up to 300 steps.
		for (long elapsed = 0; elapsed < pMillis && !pDone.call(); elapsed += 100) {
			run(100);
		}
		// One more check after the loop lets a condition that became true on the last step still
		// pass.
		assertTrue(pDone.call());
	}

	private static void frame(View pView) {
		if (pView instanceof ViewPager) {
			// computeScroll moves a pager's scroller on, as a drawing pass would.
			pView.computeScroll();
		}
		// put returns null only the first time a view is seen, so each SurfaceView is told
		// surfaceCreated once.
		if (pView instanceof SurfaceView && mSurfaces.put((SurfaceView) pView, true) == null) {
			final ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(pView)).getFakeSurfaceHolder();
			if (mSurface == null) {
				mSurface = new Surface(new SurfaceTexture(0));
			}
			// The proxy answers getSurface with the shared surface and passes every other call on
			// to the fake holder.
			SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
					(pProxy, pMethod, pArgs) -> pMethod.getName().equals("getSurface") ? mSurface : pMethod.invoke(fake, pArgs));
			// The callbacks are copied first, since a callback may add or remove callbacks while
			// being told.
			for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		}
		// Children are visited depth-first after the view itself.
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
			frame(((ViewGroup) pView).getChildAt(i));
		}
	}

	/**
	 * The device is on wifi (by default the host has a mobile connection only).
	 */
	public static void onWifi() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Both the wifi entry and the active network are set, so checks by type and checks of the
		// active connection agree.
		shadowOf(manager).setActiveNetworkInfo(wifi);
	}

	/**
	 * @return the next of the intents the app started services with that starts pService (those
	 * before it are passed over), or null
	 */
	public static Intent started(Class<?> pService) {
		Intent intent;
		// Reading consumes the intents: those for other services are dropped here and are not seen
		// by a later call.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !new ComponentName(RuntimeEnvironment.getApplication(), pService).equals(intent.getComponent()));
		return intent;
	}

	/**
	 * @return Android's media player last given a source whose name holds pName
	 */
	public static MediaPlayer player(String pName) throws Exception {
		// DataSource keeps its source in a private field, which is read by reflection to match
		// pName.
		Field source = DataSource.class.getDeclaredField("dataSource");
		source.setAccessible(true);
		MediaPlayer found = null;
		for (MediaPlayer player : mPlayers) {
			DataSource dataSource = ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource();
			// The loop does not stop at a match, so the last matching player in creation order is
			// returned.
			if (dataSource != null && ((String) source.get(dataSource)).contains(pName)) {
				found = player;
			}
		}
		return found;
	}

	/**
	 * What the screen shows: the fragments on it, then each visible view's id, class and text.
	 */
	public static String screen(Activity pActivity) {
		StringBuilder out = new StringBuilder();
		for (Fragment fragment : ((FragmentActivity) pActivity).getSupportFragmentManager().getFragments()) {
			// Entries of getFragments may be null, hence the check.
			if (fragment != null && fragment.isVisible())
				out.append("fragment ").append(fragment.getClass().getSimpleName()).append('\n');
		}
		describe(pActivity.getWindow().getDecorView(), "", out);
		return out.toString();
	}

	private static void describe(View pView, String pIndent, StringBuilder pOut) {
		// An invisible or gone view is left out together with its whole subtree.
		if (pView.getVisibility() != View.VISIBLE)
			return;
		String id = "";
		// Only positive ids are named; a view without an id has NO_ID, which is -1.
		if (pView.getId() > 0) {
			try {
				id = pView.getResources().getResourceEntryName(pView.getId());
			} catch (RuntimeException e) {
				id = Integer.toHexString(pView.getId());
			}
		}
		pOut.append(pIndent).append(pView.getClass().getSimpleName());
		if (!id.isEmpty())
			pOut.append(" #").append(id);
		if (pView instanceof TextView && ((TextView) pView).getText().length() > 0)
			pOut.append(" \"").append(((TextView) pView).getText()).append('"');
		pOut.append('\n');
		if (pView instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) pView;
			for (int i = 0; i < group.getChildCount(); i++)
				describe(group.getChildAt(i), pIndent + "  ", pOut);
		}
	}

	@Test
	public void start() throws Exception {
		// Prints the screen of a freshly launched app, showing where start-up lands.
		System.out.println(screen(launch().get()));
	}
}
