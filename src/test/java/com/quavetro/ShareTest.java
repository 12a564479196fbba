/*
 * Walks both ways out of the waiting line. Waiting sends an email address to StubServer. Jumping
 * the line records a Facebook share, refuses a cancelled one, and records a Twitter share after
 * authorising through the web view. It ends by checking that the waiting line is again the top
 * back-stack entry.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

/**
 * The waiting line: waiting for an email, or jumping the line by sharing on Facebook or Twitter.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void waitOrShareToJumpTheLine() throws Exception {
		ETVMainActivity activity = Start.launch().get();
		// Nothing in the app shows the waiting line: the test adds it, under the name returnToWaitingLine seeks
		activity.getSupportFragmentManager().beginTransaction()
				.add(R.id.mainContainer, new EtvWaitingLineFragment(), "WaitingLine").addToBackStack("WaitingLine").commit();
		Start.run(500);
		activity.findViewById(R.id.waitingLineWait).performClick();
		Start.run(500);
		((EditText) activity.findViewById(R.id.waitingWaitEmail)).setText("viewer@mail.test");
		activity.findViewById(R.id.waitingWaitSubmit).performClick();
		Start.run(1000);
		assertEquals("viewer@mail.test", StubServer.records("emails").get(0).get("email"));
		activity.findViewById(R.id.waitingWaitBack).performClick();
		Start.run(500);

		activity.findViewById(R.id.waitingLineJump).performClick();
		Start.run(500);
		// The list is read once here and checked after each share, so it must be the live list
		// StubServer adds to.
		List<Map<String, Object>> shares = StubServer.records("shares");
		activity.findViewById(R.id.waitingJumpFacebookIcon).performClick();
		Start.run(1000);
		assertEquals("facebook", shares.get(0).get("sharetype"));
		// While mCancelShares is set the Facebook dialog cancels. The toast then reports it and no
		// share is added. It is reset straight after so the Twitter share goes through.
		WebDialog.mCancelShares = true;
		activity.findViewById(R.id.waitingJumpFacebookLabel).performClick();
		Start.run(1000);
		WebDialog.mCancelShares = false;
		assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shares.size());

		activity.findViewById(R.id.waitingJumpTwitterIcon).performClick();
		Start.run(2000);
		// The user authorises the app on the page the web view shows, which sends the browser on
		WebView page = activity.findViewById(R.id.twitterRequestWebView);
		HttpURLConnection authorise = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		// Not following the redirect keeps its Location header. That is the address handed to the
		// web view client to finish authorising.
		authorise.setInstanceFollowRedirects(false);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorise.getHeaderField("Location"));
		Start.run(2000);
		activity.findViewById(R.id.tweetSubmit).performClick();
		Start.run(2000);
		assertEquals(activity.getString(R.string.waiting_line_default_share_message), StubServer.records("tweets").get(0).get("text"));
		assertEquals("twitter", shares.get(1).get("sharetype"));
		// After the tweet the app is back on the waiting line, whose entry is last on the back
		// stack.
		assertEquals("WaitingLine", activity.getSupportFragmentManager().getBackStackEntryAt(
				activity.getSupportFragmentManager().getBackStackEntryCount() - 1).getName());
	}
}
