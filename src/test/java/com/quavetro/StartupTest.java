/*
 * Checks start-up through Start.launch. The configuration load fills ETVClient's channels and
 * categories, and the splash and home fragments stack in mainContainer. The system properties
 * "stubs.server.down" and "insights.settings" steer the server and the A/B settings for a single
 * test. Each test that sets one clears it in finally, because System properties last for the whole
 * JVM and would otherwise carry into later tests.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.quavetro.sdk.ETVCategoryInfo;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVClient;

/**
 * Start-up: splash, the app configuration from the server, then home; the error toast when the
 * server can't be reached; the upgrade modal when the configuration deprecates this version.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void startLoadsConfigurationThenShowsHome() throws Exception {
		ETVMainActivity activity = Start.launch().get();
		StringBuilder channels = new StringBuilder();
		for (ETVChannelInfo channel : ETVClient.getInstance().getChannels())
			channels.append(channel.getId()).append(' ');
		// Each id is followed by a space, so the expected string ends with one. It also fixes the
		// order the server lists channels in, so a reordered or missing channel fails the check.
		assertEquals("300 700 412 648 715 521 810 ", channels.toString());
		// Index 1 is the second category, so this relies on the order in which the configuration
		// lists categories.
		ETVCategoryInfo news = ETVClient.getInstance().getCategories().get(1);
		assertEquals("News", news.getHeader());
		assertEquals("Local Desk", news.getChannels().get(2).getTitle());
		// The splash stays at the bottom of mainContainer, home is added over it.
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.mainContainer);
		// Child 0 is the splash's view and child 1 is home's, so home was added after the splash
		// and the splash was never removed.
		assertEquals(User.fragment(activity, "Splash").getView(), container.getChildAt(0));
		Fragment home = User.fragment(activity, "Home");
		assertEquals(home.getView(), container.getChildAt(1));
		assertEquals("Add channels", User.text(home.getView().findViewById(R.id.channelItemAddSaveText)));
		// No modal is added, because the default configuration does not deprecate this version,
		// unlike deprecatedVersionShowsUpgradeModal.
		assertNull(User.fragment(activity, "Modal"));
	}

	@Test
	public void unreachableServerShowsErrorToast() throws Exception {
		// The property is set before launch, since the configuration is requested during start-up.
		System.setProperty("stubs.server.down", "true");
		try {
			ETVMainActivity activity = Start.launch().get();
			assertEquals(activity.getString(R.string.error_app_configuration), ShadowToast.getTextOfLatestToast());
			// When the configuration fails to load, home is never added and the splash stays under
			// the toast.
			assertNull(User.fragment(activity, "Home"));
		} finally {
			System.clearProperty("stubs.server.down");
		}
	}

	@Test
	public void recreatedBeforeConfigurationKeepsOneSplash() throws Exception {
		System.setProperty("stubs.server.down", "true");
		try {
			// The system re-creates the activity from its saved state
			Bundle state = new Bundle();
			// saveInstanceState runs before destroy so the bundle holds the fragment state the new
			// activity is restored from.
			ActivityController<ETVMainActivity> controller = Start.launch().saveInstanceState(state).pause().stop().destroy();
			// The new activity gets the old intent and the saved state, as the system passes them
			// on re-creation.
			ETVMainActivity activity = Robolectric.buildActivity(ETVMainActivity.class, controller.getIntent()).setup(state).get();
			// Lets the restored start-up run; with the server down the configuration never
			// arrives, so nothing replaces the splash.
			Start.run(1000);
			int splashes = 0;
			// getFragments may hold null entries, hence the null check; a restored splash plus a
			// newly added one would count 2.
			for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
				splashes += fragment != null && "Splash".equals(fragment.getTag()) ? 1 : 0;
			assertEquals(1, splashes);
		} finally {
			System.clearProperty("stubs.server.down");
		}
	}

	@Test
	public void deprecatedVersionShowsUpgradeModal() throws Exception {
		User.abSettings("config=deprecated\n");
		try {
			ETVMainActivity activity = Start.launch().get();
			Fragment modal = User.fragment(activity, "Modal");
			// The modal keeps the layout it inflated in its arguments under "etvInflatedView",
			// which tells which modal it is.
			assertEquals(R.layout.modal_upgrade, modal.getArguments().getInt("etvInflatedView"));
			modal.getView().findViewWithTag("modalAccept").performClick();
			// Gives the accept handler time to start the next activity before it is read.
			Start.run(500);
			assertEquals("market://details?id=com.quavetro", shadowOf(activity).getNextStartedActivity().getDataString());
		} finally {
			// abSettings set this property; clearing it returns later launches to the default
			// configuration.
			System.clearProperty("insights.settings");
		}
	}
}
