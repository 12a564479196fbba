/*
 * Runs a first launch three ways and checks where onboarding leads. The campaign path goes through
 * the pages with viewing choices and an email sign-up; the same pages skipped off wifi lead to the
 * no-wifi warning. The organic path goes through category onboarding, coaching and home to the new
 * onboarding shown during downloads. AppsFlyerLib.mConversionData picks the path, so a test sets
 * it before launch and organicInstall empties it afterwards. Server-side effects are read back
 * from StubServer's records.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowToast;

import com.appsflyer.AppsFlyerLib;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

/**
 * Onboarding on a first run. An install from a campaign gets the onboarding pages; an organic one
 * (the AppsFlyer stand-in's default) falls in the category channels test group, which gets the
 * category onboarding.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	/**
	 * Runs after every test, so a campaign put in by one test never reaches the next, whose empty
	 * conversion data counts as organic.
	 */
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
		// A campaign in the conversion data before launch sends the app to the onboarding pages
		// instead of the category onboarding.
		AppsFlyerLib.mConversionData.put("campaign", "spring");
		// Wifi must be set before launch. With it, the end of onboarding leads to the category
		// list rather than the no-wifi warning.
		Start.onWifi();
		ETVMainActivity activity = Start.launch().get();
		View pages = activity.findViewById(R.id.onboardingPager);
		// The two taps leave commute checked and home unchecked. The saved watchCommute and
		// watchHome preferences are checked against the same state at the end.
		User.tap(User.find(pages, "On my commute"));
		User.tap(User.find(pages, "At home"));
		assertTrue(((CheckBox) activity.findViewById(R.id.onboardingCommuteCheckbox)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.onboardingHomeCheckbox)).isChecked());
		// Three Next clicks reach the email page, each given a second for the pager to settle.
		for (int page = 1; page <= 3; page++) {
			activity.findViewById(R.id.onboardingNext).performClick();
			Start.run(1000);
		}
		EditText email = (EditText) activity.findViewById(R.id.onboardingEmail);
		View submit = activity.findViewById(R.id.onboardingEmailSubmit);
		// A domain without a dot and an empty field both keep submit disabled; only the full
		// address enables it.
		email.setText("viewer@mail");
		assertFalse(submit.isEnabled());
		email.setText("");
		assertFalse(submit.isEnabled());
		email.setText("viewer@mail.test");
		assertTrue(submit.isEnabled());
		submit.performClick();
		Start.run(3000);
		// The last emails record is taken, so the check is on this submit even if earlier sign-ups
		// were recorded.
		Map<String, Object> signUp = StubServer.records("emails").get(StubServer.records("emails").size() - 1);
		assertEquals("viewer@mail.test", signUp.get("email"));
		assertEquals("Thanks for signing up!", ShadowToast.getTextOfLatestToast());
		assertNull(User.fragment(activity, "Onboarding"));
		assertNotNull(User.fragment(activity, "CategoryList"));
		SharedPreferences preferences = activity.getSharedPreferences(ETVApplication.PREFERENCES, 0);
		// The default of false makes this fail if watchCommute was never saved.
		assertTrue(preferences.getBoolean("watchCommute", false));
		// The default of true makes this fail if watchHome was never saved, not only if it was
		// saved as true.
		assertFalse(preferences.getBoolean("watchHome", true));
		assertEquals(1, preferences.getInt("onboarding", 0));
	}

	/**
	 * Skipping the email page ends onboarding; off wifi the no-wifi warning follows, and its
	 * "do not warn me again" closes it for good.
	 */
	@Test
	public void skippedEmailThenNoWifiWarning() throws Exception {
		// There is no onWifi call here, so the host's mobile-only connection makes the no-wifi
		// warning follow onboarding.
		AppsFlyerLib.mConversionData.put("campaign", "spring");
		ETVMainActivity activity = Start.launch().get();
		for (int page = 1; page <= 3; page++) {
			activity.findViewById(R.id.onboardingNext).performClick();
			Start.run(1000);
		}
		// Declining the email page ends onboarding without saving any address.
		activity.findViewById(R.id.onboardingEmailNo).performClick();
		Start.run(3000);
		assertNull(User.fragment(activity, "Onboarding"));
		assertNotNull(User.fragment(activity, "NoWifi"));
		assertNull(User.fragment(activity, "CategoryList"));
		assertNull(activity.getSharedPreferences(ETVApplication.PREFERENCES, 0).getString("emailAddress", null));
		// "Do not warn me again" closes the warning and keeps the choice
		activity.findViewById(R.id.noWifiIgnoreWarning).performClick();
		Start.run(1000);
		assertNull(User.fragment(activity, "NoWifi"));
		assertEquals(1, activity.getSharedPreferences(ETVApplication.PREFERENCES, 0).getInt("noWarningNoWifi", 0));
	}

	/**
	 * The category onboarding grid from res/raw/category_channels, then coaching, home with the
	 * channels picked, and the new onboarding when a sync starts from the category list.
	 */
	@Test
	public void categoryOnboardingCoachingThenNewOnboarding() throws Exception {
		// Without a campaign the install is organic, which leads to the category onboarding grid.
		Start.onWifi();
		ETVMainActivity activity = Start.launch().get();
		View grid = activity.findViewById(R.id.categoryOnboardingGridView);
		assertEquals(7, ((GridView) grid).getCount());
		View next = activity.findViewById(R.id.categoryOnboardingNext);
		// Next stays invisible until a channel has been picked.
		assertEquals(View.INVISIBLE, next.getVisibility());
		User.tap(User.find(grid, "News Now"));
		User.tap(User.find(grid, "Live Music"));
		// After its tap Live Music no longer turns up in the grid by that text, yet both picks
		// already count as subscriptions.
		assertNull(User.find(grid, "Live Music"));
		assertEquals(2, EtvSubscriptionManager.getUserChannelCount());
		next.performClick();
		Start.run(1000);
		assertNull(User.fragment(activity, "CategoryOnboarding"));
		// Coaching shows the bundled logo of the first channel picked.
		assertNotNull(((ImageView) activity.findViewById(R.id.coachingStartWatchingImage)).getDrawable());
		User.tap(activity.findViewById(R.id.coachingStartWatchingImage));
		assertNull(User.fragment(activity, "Coaching"));
		View home = activity.findViewById(R.id.homeGridView);
		assertNotNull(User.find(home, "Live Music"));
		User.tap(User.find(home, "Add channels"));
		// The sync button starts EtvDownloadService; the test runs that service itself below.
		activity.findViewById(R.id.categorySyncButton).performClick();
		Start.run(1000);
		// The category list hears of the downloads on the download service's thread, which ends
		// the app if it fails.
		List<Throwable> crashes = new ArrayList<>();
		// Collects failures from every thread for the final assertion. The handler is reset to
		// null afterwards so later tests keep the default behaviour.
		Thread.setDefaultUncaughtExceptionHandler((pThread, pError) -> crashes.add(pError));
		// Robolectric does not run started services on its own. The service is therefore built
		// from the intent the sync started and given it with flags 0 and start id 1.
		Robolectric.buildService(EtvDownloadService.class, Start.started(EtvDownloadService.class)).create().startCommand(0, 1);
		// It shows while the downloads run, and goes when they are all done.
		boolean shown = false;
		// Polls every 100 ms for up to two seconds and stops as soon as NewOnboarding appears. It
		// may show and leave again within a longer fixed wait.
		for (int time = 0; time < 2000 && !shown; time += 100) {
			Start.run(100);
			shown = User.fragment(activity, "NewOnboarding") != null;
		}
		assertTrue(shown);
		// Polls for up to 30 seconds until the service expects downloads. Half a second more then
		// lets what follows on the main thread run before the crashes are checked.
		Start.runUntil(30000, () -> EtvDownloadService.getExpectedDownloads(activity) > 0);
		Start.run(500);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(new ArrayList<Throwable>(), crashes);
	}
}
