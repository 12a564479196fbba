package com.quavetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.channel.EtvSubscriptionManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/**
 * The start: Robolectric, as the app's host, launches ETVMainActivity from the manifest's launcher
 * intent, with the stub server running, lets start-up run and prints what the screen shows.
 * <p>
 * Run it with {@code mvn -B -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Starts the stub server and launches the app as its host does.
	 */
	public static ActivityController<ETVMainActivity> launch() throws Exception {
		StubServer.start();
		forgetEarlierRuns();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<ETVMainActivity> controller = Robolectric.buildActivity(ETVMainActivity.class, launch);
		controller.setup();
		run(10000);
		return controller;
	}

	/**
	 * The SDK's singletons outlive a test in Robolectric's class loader, as they outlive an activity
	 * in a process; a new launch in a test begins as a new process would.
	 */
	private static void forgetEarlierRuns() throws Exception {
		setStatic(ETVClient.class, "mInstance", null);
		setStatic(EtvSubscriptionManager.class, "mInstance", null);
		setStatic(ETVClient.class, "mConfiguration", new HashMap<String, Object>());
		setStatic(ETVClient.class, "mChannels", new ArrayList<Object>());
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
	 * Lets the app run for pMillis of its clock: the main looper's tasks and the background work
	 * (server requests) they wait on.
	 */
	public static void run(long pMillis) throws InterruptedException {
		for (long elapsed = 0; elapsed < pMillis; elapsed += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	/**
	 * What the screen shows: the fragments on it, then each visible view's id, class and text.
	 */
	public static String screen(Activity pActivity) {
		StringBuilder out = new StringBuilder();
		for (Fragment fragment : ((FragmentActivity) pActivity).getSupportFragmentManager().getFragments()) {
			if (fragment != null && fragment.isVisible())
				out.append("fragment ").append(fragment.getClass().getSimpleName()).append('\n');
		}
		describe(pActivity.getWindow().getDecorView(), "", out);
		return out.toString();
	}

	private static void describe(View pView, String pIndent, StringBuilder pOut) {
		if (pView.getVisibility() != View.VISIBLE)
			return;
		String id = "";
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
		System.out.println(screen(launch().get()));
	}
}
