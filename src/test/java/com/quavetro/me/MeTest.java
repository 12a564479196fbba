/*
 * Runs one landscape session through the "me" screen: its three pages by tab, then the
 * background-downloads switch and how it drives alarms and EtvDownloadService. The switch, the
 * controller's pause and resume, and the Start.run waits come in this order because the alarm is
 * looked for only after a pause. The service is started by hand from the intent the alarm or the
 * button sent. Every step shares one activity, so each part starts from the state the previous one
 * left.
 */
package com.quavetro.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import com.google.android.gms.analytics.Tracker;
import com.quavetro.ETVMainActivity;
import com.quavetro.Start;
import com.quavetro.User;
import com.quavetro.R;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.settings.EtvSettingsFragment;

/**
 * The "me" screen: its pages, and each setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MeTest {

	@Test
	public void me() throws Exception {
		// The later count of three downloads depends on what these two picked channels hold.
		ActivityController<ETVMainActivity> controller = User.home(1, 6);
		ETVMainActivity activity = controller.get();
		View screen = activity.getWindow().getDecorView();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		User.tap(activity, "Me");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.meViewPager);
		assertEquals(0, pager.getCurrentItem());
		User.tap(activity, "Feedback");
		assertEquals(1, pager.getCurrentItem());
		User.tap(activity, "Settings");
		assertEquals(2, pager.getCurrentItem());
		// The storage limit shows on the settings page.
		assertNotNull(User.find(screen, "500 MB"));

		// Background downloads off: no alarm when the user leaves.
		activity.findViewById(R.id.settingsListValueBoolean).performClick();
		Start.run(1000);
		// The sync button is hidden while background downloads are off.
		assertNull(User.find(screen, "Sync now"));
		controller.pause();
		Start.run(1000);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		controller.resume();
		Start.run(1000);

		// On again: leaving starts an alarm every 4 hours, which syncs in the background.
		activity.findViewById(R.id.settingsListValueBoolean).performClick();
		Start.run(1000);
		controller.pause();
		// The alarm is not there the moment the activity pauses, so the test polls for up to 5 s.
		Start.runUntil(5000, () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR * 4, alarm.interval);
		// Wifi is put in place before the alarm fires; it is the connection the sync downloads on.
		Start.onWifi();
		// Sending the PendingIntent by hand plays the part of the alarm going off; Start.started
		// then returns the service intent it sent.
		alarm.operation.send();
		Intent sync = Start.started(EtvDownloadService.class);
		// The default is true, so a missing extra fails: the alarm's sync must say the user did
		// not start it.
		assertFalse(sync.getBooleanExtra(EtvDownloadService.EXTRA_KEY_USER_INITIALIZED, true));
		// Robolectric does not run started services, so the service is built from that intent and
		// given its command with start id 1.
		Robolectric.buildService(EtvDownloadService.class, sync).create().startCommand(0, 1);
		// Waits until the service counts three expected downloads; the extra 500 ms lets the last
		// request reach the DownloadManager.
		Start.runUntil(10000, () -> EtvDownloadService.getExpectedDownloads(activity) == 3);
		Start.run(500);
		assertEquals(3, shadowOf(downloads).getRequestCount());
		controller.resume();
		Start.run(1000);

		// Cancel, then sync now (on wifi, without asking).
		User.tap(activity, "Cancel");
		assertEquals(0, shadowOf(downloads).getRequestCount());
		User.tap(activity, "Sync now");
		sync = Start.started(EtvDownloadService.class);
		// Here the default is false, so only an explicit true passes.
		assertTrue(sync.getBooleanExtra(EtvDownloadService.EXTRA_KEY_USER_INITIALIZED, false));

		// Background downloads off before that sync runs: the sync is cancelled, the screen stays.
		activity.findViewById(R.id.settingsListValueBoolean).performClick();
		// The switch goes off before the service gets its command, so the service starts with
		// downloads disabled.
		Robolectric.buildService(EtvDownloadService.class, sync).create().startCommand(0, 1);
		// The "syncing disabled" event label ("&el") is the sign the service gave up the sync, so
		// the test waits on it.
		Start.runUntil(10000, () -> Tracker.getSentHits().stream().anyMatch(hit -> "syncing disabled".equals(hit.get("&el"))));
		Start.run(1000);
		assertNull(User.find(screen, "Sync now"));

		User.tap(activity, "Done");
		// Done closes the screen, which takes the pager out of the layout.
		assertNull(activity.findViewById(R.id.meViewPager));
		// Its pages went with it.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			assertFalse(fragment instanceof EtvSettingsFragment);
		}
	}
}
