package com.quavetro.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.quavetro.ETVMainActivity;
import com.quavetro.Jobs;
import com.quavetro.R;
import com.quavetro.sdk.download.EtvDownloadService;

/**
 * The "me" screen: its pages, and each setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MeTest {

	/**
	 * @return the intent the download service was last started with, or null
	 */
	private static Intent started(Context pContext) {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !new ComponentName(pContext, EtvDownloadService.class).equals(intent.getComponent()));
		return intent;
	}

	@Test
	public void me() throws Exception {
		ActivityController<ETVMainActivity> controller = Jobs.home(1, 6);
		ETVMainActivity activity = controller.get();
		View screen = activity.getWindow().getDecorView();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		Jobs.tap(activity, "Me");
		Jobs.run(activity, 1000);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.meViewPager);
		assertEquals(0, pager.getCurrentItem());
		Jobs.tap(activity, "Feedback");
		Jobs.run(activity, 1000);
		assertEquals(1, pager.getCurrentItem());
		Jobs.tap(activity, "Settings");
		Jobs.run(activity, 1000);
		assertEquals(2, pager.getCurrentItem());
		assertNotNull(Jobs.text(screen, "500 MB"));

		// Background downloads off: no alarm when the user leaves.
		activity.findViewById(R.id.settingsListValueBoolean).performClick();
		Jobs.run(activity, 1000);
		assertNull(Jobs.text(screen, "Sync now"));
		controller.pause();
		Jobs.run(activity, 1000);
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		controller.resume();
		Jobs.run(activity, 1000);

		// On again: leaving starts an alarm every 4 hours, which syncs in the background.
		activity.findViewById(R.id.settingsListValueBoolean).performClick();
		Jobs.run(activity, 1000);
		controller.pause();
		Jobs.runUntil(activity, 5000, () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR * 4, alarm.interval);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		alarm.operation.send();
		Intent sync = started(activity);
		assertFalse(sync.getBooleanExtra(EtvDownloadService.EXTRA_KEY_USER_INITIALIZED, true));
		Robolectric.buildService(EtvDownloadService.class, sync).create().startCommand(0, 1);
		Jobs.runUntil(activity, 10000, () -> EtvDownloadService.getExpectedDownloads(activity) == 3);
		Jobs.run(activity, 500);
		assertEquals(3, shadowOf(downloads).getRequestCount());
		controller.resume();
		Jobs.run(activity, 1000);

		// Cancel, then sync now (on wifi, without asking).
		Jobs.tap(activity, "Cancel");
		Jobs.run(activity, 1000);
		assertEquals(0, shadowOf(downloads).getRequestCount());
		Jobs.tap(activity, "Sync now");
		Jobs.run(activity, 1000);
		assertTrue(started(activity).getBooleanExtra(EtvDownloadService.EXTRA_KEY_USER_INITIALIZED, false));

		Jobs.tap(activity, "Done");
		Jobs.run(activity, 1000);
		assertNull(activity.findViewById(R.id.meViewPager));
	}
}
