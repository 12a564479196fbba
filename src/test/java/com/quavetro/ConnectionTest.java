package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Off wifi (the host's network is mobile), the no-wifi warning at the end of onboarding and its
 * "do not warn me again" button.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	@Test
	public void noWifiWarning() throws Exception {
		// A campaign's user gets the onboarding pages
		AppsFlyerLib.mConversionData.put("campaign", "spring");
		ETVMainActivity activity = Start.launch().get();
		AppsFlyerLib.mConversionData.clear();
		for (int page = 1; page <= 3; page++) {
			activity.findViewById(R.id.onboardingNext).performClick();
			Start.run(1000);
		}
		activity.findViewById(R.id.onboardingEmailNo).performClick();
		Start.run(3000);
		assertNotNull(User.fragment(activity, "NoWifi"));
		activity.findViewById(R.id.noWifiIgnoreWarning).performClick();
		Start.run(1000);
		assertNull(User.fragment(activity, "NoWifi"));
		assertEquals(1, activity.getSharedPreferences(ETVApplication.PREFERENCES, 0).getInt("noWarningNoWifi", 0));
	}
}
