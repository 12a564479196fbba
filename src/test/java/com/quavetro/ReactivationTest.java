/*
 * Follows a reactivation from pause to notification. The paused activity schedules an alarm for
 * EtvReactivationService, which the test fires before running the service by hand. The activity is
 * then reopened with the notification's intent, and the test checks the channel was added and an
 * analytics hit sent. The A/B setting has to be in place at launch and is removed right after.
 */
package com.quavetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.Tracker;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.channel.EtvSubscriptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Reactivation: leaving the app sets an alarm two days ahead; when it goes off, the server picks a
 * message, whose notification opens the app on a channel to add.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactivationTest {

	@Test
	public void alarmNotifiesAndOpensTheApp() throws Exception {
		// The user is in the A/B group that gets the message
		User.abSettings("48\\ hour\\ msg=1\n");
		ActivityController<ETVMainActivity> controller = Start.launch();
		// Removed right after launch so the setting does not reach later tests.
		System.clearProperty("insights.settings");
		ETVMainActivity activity = controller.get();
		controller.pause();
		Start.run(500);
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm reactivation = null;
		// Other alarms may be scheduled as well. The one whose intent targets
		// EtvReactivationService is kept, the last one if several match.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(EtvReactivationService.class.getName()))
				reactivation = alarm;
		}
		// 48 hours is 172,800,000 ms. The one-second tolerance covers the time the test has run
		// since the alarm was set.
		assertEquals(48 * 60 * 60 * 1000L, reactivation.triggerAtTime - System.currentTimeMillis(), 1000);

		// Clearing earlier service starts makes Start.started return the intent the alarm fires,
		// not one left from launch.
		shadowOf(activity.getApplication()).clearStartedServices();
		shadowOf(alarms).fireAlarm(reactivation);
		Intent started = Start.started(EtvReactivationService.class);
		// Robolectric does not run started services, so the service is created from that intent
		// and given it.
		Robolectric.buildService(EtvReactivationService.class, started).create().startCommand(0, 1);
		Start.run(2000);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// No channels yet: the first rule of stubs/data/reactivation.json
		assertEquals("Start with today's news on News Now", shadowOf(notification).getContentTitle());

		// newIntent then resume delivers the notification's intent to the running activity, as a
		// tap on the notification would.
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
		Start.run(2000);
		assertTrue(EtvSubscriptionManager.isSubscribed(ETVClient.getChannelById("300")));
		// The event label, under the &el key, names the channel that was added.
		assertTrue(Tracker.getSentHits().stream().anyMatch(hit -> "add channel 300".equals(hit.get("&el"))));
	}
}
