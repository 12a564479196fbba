/*
 * Runs one account across two first runs. firstRun wipes the app's preferences, chooses an app
 * style through the A/B settings and launches the main activity; style 4 opens on the Login
 * fragment and style 6 on LoginCarousel. Signing up on the first run and logging in on the second
 * both reach the stub accounts server. assertSignedIn waits for the server's answer before
 * checking that onboarding shows.
 */
package com.quavetro.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.quavetro.ETVApplication;
import com.quavetro.ETVMainActivity;
import com.quavetro.Start;
import com.quavetro.User;
import com.quavetro.sdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * The account: on a first run the app-style A/B variation shows the login screen or the login
 * carousel before onboarding; the auth screen registers and logs in at the accounts server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Clears insights.settings, the property ABTestClient takes its settings path from, so the
	 * style one test chose does not carry over to the next.
	 */
	@After
	public void defaultSettings() {
		System.clearProperty("insights.settings");
	}

	@Test
	public void anAccountMadeOnOneDeviceLogsInOnAnother() throws Exception {
		ActivityController<ETVMainActivity> device = firstRun("4");
		ETVMainActivity activity = device.get();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Login"));
		User.tap(activity, "Create an account");
		assertEquals("SIGN UP", activity.getSupportFragmentManager().findFragmentByTag("Auth").getArguments().getString("cta"));
		type(activity, "viewer@example.com", "secret");
		User.tap(activity, "SIGN UP");
		assertSignedIn(activity);
		// The stub server's first accounts record holds the address that was typed, which shows
		// the sign-up reached it.
		assertEquals("viewer@example.com", StubServer.records("accounts").get(0).get("email"));

		device.pause().stop().destroy();
		// With the preferences cleared again, this run acts as a new device, and only the server
		// still knows the account.
		device = firstRun("6");
		activity = device.get();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LoginCarousel"));
		User.tap(activity, "Log in");
		// The user leaves before the server has answered, and the system ends the activity in the
		// background; back, it is made again from its saved state.
		type(activity, "viewer@example.com", "wrong");
		// The login is sent, and the activity is saved and destroyed before the answer comes. 3000
		// then passes with no activity, and setup(state) rebuilds it from the saved state.
		activity.findViewById(R.id.authSubmit).performClick();
		Bundle state = new Bundle();
		device.saveInstanceState(state).pause().stop().destroy();
		Start.run(3000);
		device = Robolectric.buildActivity(ETVMainActivity.class, device.getIntent()).setup(state);
		Start.run(10000);
		activity = device.get();
		type(activity, "viewer@example.com", "");
		assertFalse(activity.findViewById(R.id.authSubmit).isEnabled());
		type(activity, "viewer@example.com", "wrong");
		User.tap(activity, "LOGIN");
		// The answer to the wrong password comes as a toast, waited for up to 30000, and the Auth
		// fragment stays open for a retry.
		Start.runUntil(30000, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Incorrect email or password.", ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Auth"));
		type(activity, "viewer@example.com", "secret");
		User.tap(activity, "LOGIN");
		assertSignedIn(activity);
	}

	/**
	 * Launches the app on a device it has never run on, in app style pStyle.
	 */
	private static ActivityController<ETVMainActivity> firstRun(String pStyle) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(ETVApplication.PREFERENCES, 0).edit().clear().commit();
		// The Java string holds app\ style=…, which Properties reads as the key "app style" with
		// pStyle as its value.
		User.abSettings("app\\ style=" + pStyle + "\n");
		return Start.launch();
	}

	private static void type(ETVMainActivity pActivity, String pEmail, String pPassword) {
		((EditText) pActivity.findViewById(R.id.authEmail)).setText(pEmail);
		((EditText) pActivity.findViewById(R.id.authPassword)).setText(pPassword);
	}

	/**
	 * Once the server has answered, the login screens are gone and onboarding shows.
	 */
	private static void assertSignedIn(ETVMainActivity pActivity) throws Exception {
		FragmentManager fragments = pActivity.getSupportFragmentManager();
		// Waits up to 30000 for Auth to close before the other checks.
		Start.runUntil(30000, () -> fragments.findFragmentByTag("Auth") == null);
		assertNull(fragments.findFragmentByTag("Login"));
		assertNull(fragments.findFragmentByTag("LoginCarousel"));
		assertTrue(fragments.findFragmentByTag("CategoryOnboarding").isVisible());
	}
}
