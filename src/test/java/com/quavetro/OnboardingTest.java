package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.appsflyer.AppsFlyerLib;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;

import java.util.Map;

import stubs.server.StubServer;

/**
 * Onboarding on a first run. An install from a campaign gets the onboarding pages; an organic one
 * (the AppsFlyer stand-in's default) falls in the category channels test group, which gets the
 * category onboarding.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	@After
	public void organicInstall() {
		AppsFlyerLib.mConversionData.clear();
	}

	/**
	 * Pages up to the email page, which refuses an empty or malformed address and sends a valid
	 * one to the server; on wifi the category list follows.
	 */
	@Test
	public void pagesChoicesAndEmailThenCategoryList() throws Exception {
		AppsFlyerLib.mConversionData.put("campaign", "spring");
		Screen.onWifi();
		ETVMainActivity activity = Start.launch().get();
		View pages = activity.findViewById(R.id.onboardingPager);
		Screen.tap(Screen.withText(pages, "On my commute"));
		Screen.tap(Screen.withText(pages, "At home"));
		assertTrue(((CheckBox) activity.findViewById(R.id.onboardingCommuteCheckbox)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.onboardingHomeCheckbox)).isChecked());
		for (int page = 1; page <= 3; page++) {
			activity.findViewById(R.id.onboardingNext).performClick();
			Screen.run(activity, 1000);
		}
		EditText email = (EditText) activity.findViewById(R.id.onboardingEmail);
		View submit = activity.findViewById(R.id.onboardingEmailSubmit);
		email.setText("viewer@mail");
		assertFalse(submit.isEnabled());
		email.setText("");
		assertFalse(submit.isEnabled());
		email.setText("viewer@mail.test");
		assertTrue(submit.isEnabled());
		submit.performClick();
		Screen.run(activity, 3000);
		Map<String, Object> signUp = StubServer.records("emails").get(StubServer.records("emails").size() - 1);
		assertEquals("viewer@mail.test", signUp.get("email"));
		assertEquals("Thanks for signing up!", ShadowToast.getTextOfLatestToast());
		assertNull(Screen.fragment(activity, "Onboarding"));
		assertNotNull(Screen.fragment(activity, "CategoryList"));
		SharedPreferences preferences = activity.getSharedPreferences(ETVApplication.PREFERENCES, 0);
		assertTrue(preferences.getBoolean("watchCommute", false));
		assertFalse(preferences.getBoolean("watchHome", true));
		assertEquals(1, preferences.getInt("onboarding", 0));
	}

	/**
	 * Skipping the email page ends onboarding; off wifi the no-wifi warning follows.
	 */
	@Test
	public void skippedEmailThenNoWifiWarning() throws Exception {
		AppsFlyerLib.mConversionData.put("campaign", "spring");
		ETVMainActivity activity = Start.launch().get();
		for (int page = 1; page <= 3; page++) {
			activity.findViewById(R.id.onboardingNext).performClick();
			Screen.run(activity, 1000);
		}
		activity.findViewById(R.id.onboardingEmailNo).performClick();
		Screen.run(activity, 3000);
		assertNull(Screen.fragment(activity, "Onboarding"));
		assertNotNull(Screen.fragment(activity, "NoWifi"));
		assertNull(Screen.fragment(activity, "CategoryList"));
		assertNull(activity.getSharedPreferences(ETVApplication.PREFERENCES, 0).getString("emailAddress", null));
	}

	/**
	 * The category onboarding grid from res/raw/category_channels, then coaching, home with the
	 * channels picked, and the new onboarding when a sync starts from the category list.
	 */
	@Test
	public void categoryOnboardingCoachingThenNewOnboarding() throws Exception {
		Screen.onWifi();
		ETVMainActivity activity = Start.launch().get();
		View grid = activity.findViewById(R.id.categoryOnboardingGridView);
		assertEquals(7, ((GridView) grid).getCount());
		View next = activity.findViewById(R.id.categoryOnboardingNext);
		assertEquals(View.INVISIBLE, next.getVisibility());
		Screen.tap(Screen.withText(grid, "News Now"));
		Screen.tap(Screen.withText(grid, "Live Music"));
		Start.run(500);
		assertNull(Screen.withText(grid, "Live Music"));
		assertEquals(2, EtvSubscriptionManager.getUserChannelCount());
		next.performClick();
		Screen.run(activity, 1000);
		assertNull(Screen.fragment(activity, "CategoryOnboarding"));
		// Coaching shows the bundled logo of the first channel picked.
		assertNotNull(((ImageView) activity.findViewById(R.id.coachingStartWatchingImage)).getDrawable());
		Screen.tap(activity.findViewById(R.id.coachingStartWatchingImage));
		Screen.run(activity, 1000);
		assertNull(Screen.fragment(activity, "Coaching"));
		View home = activity.findViewById(R.id.homeGridView);
		assertNotNull(Screen.withText(home, "Live Music"));
		Screen.tap(Screen.withText(home, "Add channels"));
		Screen.run(activity, 1000);
		activity.findViewById(R.id.categorySyncButton).performClick();
		Screen.run(activity, 1000);
		Intent service;
		do
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!new ComponentName(activity, EtvDownloadService.class).equals(service.getComponent()));
		Robolectric.buildService(EtvDownloadService.class, service).create().startCommand(0, 1);
		// It shows while the downloads run, and goes when they are all done.
		boolean shown = false;
		for (int time = 0; time < 2000 && !shown; time += 100) {
			Screen.run(activity, 100);
			shown = Screen.fragment(activity, "NewOnboarding") != null;
		}
		assertTrue(shown);
	}
}
