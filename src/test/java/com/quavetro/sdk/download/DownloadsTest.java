/*
 * Drives offline downloads end to end under Robolectric, with ShadowDownloads in place of
 * DownloadManager's shadow. Each test taps through the sync prompt. runService then builds
 * EtvDownloadService from the intent the app started it with, and waits until the service has
 * queued the expected number of downloads. complete plays the system's part for one request: it
 * copies a fixture from stubs/data to the request's destination, marks the request successful and
 * broadcasts ACTION_DOWNLOAD_COMPLETE. later ages the stored sync times, so time-based resyncs can
 * be tested without waiting.
 */
package com.quavetro.sdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import com.google.android.gms.analytics.Tracker;
import com.quavetro.ETVMainActivity;
import com.quavetro.Start;
import com.quavetro.User;
import com.quavetro.sdk.ETVClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Downloads and offline mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = DownloadsTest.ShadowDownloads.class)
public class DownloadsTest {

	/**
	 * Android's download manager as Robolectric keeps it, with Android's ids (from 1) and answers
	 * that tell their number of columns.
	 */
	@Implements(DownloadManager.class)
	public static class ShadowDownloads extends ShadowDownloadManager {
		/**
		 * When the shadow hands out id 0, that request is removed and queued again so it takes the
		 * next id, which lets the tests address requests as 1, 2 and 3.
		 */
		@Implementation
		@Override
		protected long enqueue(DownloadManager.Request pRequest) {
			long id = super.enqueue(pRequest);
			if (id == 0) {
				remove(id);
				id = super.enqueue(pRequest);
			}
			return id;
		}

		/**
		 * Each cursor reports 10 columns whatever the wrapped cursor holds; every other call
		 * reaches Robolectric's cursor unchanged.
		 */
		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query pQuery) {
			return new CursorWrapper(super.query(pQuery)) {
				@Override
				public int getColumnCount() {
					return 10;
				}
			};
		}
	}

	/**
	 * The system's part: runs the download service as the app started it, until it has queued
	 * pDownloads.
	 */
	private static void runService(ETVMainActivity pActivity, int pDownloads) throws Exception {
		// Call this only after the app has started EtvDownloadService, since the service is built
		// from that start's intent; in downloads() no such intent exists before SYNC ANYWAY.
		Robolectric.buildService(EtvDownloadService.class, Start.started(EtvDownloadService.class)).create().startCommand(0, 1);
		// Polls for up to 10000 until pDownloads are expected, then runs 500 more so that posted
		// work settles before requests are checked.
		Start.runUntil(10000, () -> EtvDownloadService.getExpectedDownloads(pActivity) == pDownloads);
		Start.run(500);
	}

	/**
	 * The system's part: request pId is done, its file written; the system tells so.
	 */
	private static void complete(ETVMainActivity pActivity, DownloadManager pManager, long pId) throws Exception {
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(pManager).getRequest(pId));
		// Files.copy without REPLACE_EXISTING throws if the destination exists, so each id can be
		// completed only once.
		Files.copy(Paths.get("stubs/data" + request.getUri().getPath()), Paths.get(request.getDestination().getPath()));
		// The file and the status are set before the broadcast, so whatever handles it finds the
		// request successful with its file already written.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		pActivity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, pId));
		Start.run(500);
	}

	@Test
	public void downloads() throws Exception {
		ETVMainActivity activity = User.home(1, 6).get();
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		View screen = activity.getWindow().getDecorView();
		// On a mobile connection, sync asks first.
		User.tap(activity, "Sync");
		User.tap(activity, "Close");
		assertNotNull(User.find(screen, "You are not on wifi. Sync over your mobile connection?"));
		// Before consent the service has not been started, so Start.started gives null.
		assertNull(Start.started(EtvDownloadService.class));
		User.tap(activity, "SYNC ANYWAY");
		runService(activity, 3);
		// World Report's substitute, Local Desk, is queued: its three plain videos, over wifi only.
		assertEquals(3, shadowOf(manager).getRequestCount());
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(3));
		assertEquals("Local Desk: clip 3", request.getTitle().toString());
		assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());

		User.tap(activity, "Sync");
		// Progress is finished files out of three: none shows 0%, one shows 33%, all three show
		// 100%.
		assertNotNull(User.find(screen, "0%"));
		complete(activity, manager, 1);
		assertNotNull(User.find(screen, "33%"));
		// Opened again, the screen shows how far the sync has come.
		User.tap(activity, "Close");
		User.tap(activity, "Sync");
		assertNotNull(User.find(screen, "33%"));
		complete(activity, manager, 2);
		complete(activity, manager, 3);
		assertNotNull(User.find(screen, "100%"));
		User.tap(activity, "Close");

		// The offline channel plays the files.
		User.tap(activity, "My Downloads");
		assertNotNull(User.find(screen, "Local Desk: clip 1"));
		assertTrue(Start.player("offline_id_1").isPlaying());
		activity.onBackPressed();
		Start.run(1000);

		User.tap(activity, "Me");
		User.tap(activity, "Settings");
		User.tap(activity, "Delete downloads");
		activity.onBackPressed();
		Start.run(1000);
		// request still refers to request 3, whose file Delete downloads must remove along with
		// the My Downloads entry.
		assertFalse(new File(request.getDestination().getPath()).exists());
		assertNull(User.find(screen, "My Downloads"));
	}

	/**
	 * The stored times of the last sync and of the last channel update are pHours older, as if
	 * pHours had passed.
	 */
	private static void later(ETVMainActivity pActivity, long pHours) {
		SharedPreferences preferences = pActivity.getSharedPreferences("com_quavetro_sdk", Context.MODE_PRIVATE);
		// Hours are turned into milliseconds: 9 hours subtracts 9 × 3,600,000 = 32,400,000 from
		// each time, and a missing key counts as 0 and turns negative.
		long hours = pHours * 60 * 60 * 1000;
		preferences.edit().putLong(EtvDownloadService.KEY_LAST_SYNC, preferences.getLong(EtvDownloadService.KEY_LAST_SYNC, 0) - hours)
				.putLong(EtvDownloadService.KEY_LAST_CHANNEL_UPDATE, preferences.getLong(EtvDownloadService.KEY_LAST_CHANNEL_UPDATE, 0) - hours).commit();
	}

	/**
	 * Syncing again from the settings, when the downloads have ended there, with a file in their
	 * folder that is no download of the app's: nothing new is fetched, the sync ends and the
	 * downloads stay listed. More than 8 hours after the last sync, they are fetched afresh.
	 */
	@Test
	public void resync() throws Exception {
		ETVMainActivity activity = User.home(1, 6).get();
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		User.tap(activity, "Sync");
		User.tap(activity, "Close");
		User.tap(activity, "SYNC ANYWAY");
		runService(activity, 3);
		User.tap(activity, "Me");
		User.tap(activity, "Settings");
		for (long id = 1; id <= 3; id++) {
			complete(activity, manager, id);
		}
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(1));
		File other = new File(new File(request.getDestination().getPath()).getParentFile(), "notes.txt");
		Files.write(other.toPath(), new byte[] {1});
		// Two hours stay under the 8-hour limit, so this sync must queue nothing new.
		later(activity, 2);
		User.tap(activity, "Sync now");
		// Sync now has started the service, which is built here directly instead of through
		// runService, because there is no new download count to wait for.
		Robolectric.buildService(EtvDownloadService.class, Start.started(EtvDownloadService.class)).create().startCommand(0, 1);
		// The end of the sync is read from analytics, as the second hit whose &ea action is
		// downloads complete.
		Start.runUntil(10000, () -> Tracker.getSentHits().stream().filter(hit -> "downloads complete".equals(hit.get("&ea"))).count() == 2);
		assertFalse(EtvDownloadService.isSyncing(activity));
		User.tap(activity, "Done");
		assertEquals(3, shadowOf(manager).getRequestCount());
		assertEquals(3, ETVClient.getInstance().getOfflineChannel().getVideos().size());

		// Nine more hours pass the 8-hour limit, so Sync queues three fresh requests, 4 to 6, and
		// clears the old file and notes.txt.
		later(activity, 9);
		User.tap(activity, "Sync");
		runService(activity, 3);
		assertEquals(6, shadowOf(manager).getRequestCount());
		assertFalse(new File(request.getDestination().getPath()).exists());
		assertFalse(other.exists());
	}

	/**
	 * The download limit: with 50 bytes allowed (the configuration's limited variant), two of the
	 * three 24-byte videos are queued.
	 */
	@Test
	public void limit() throws Exception {
		// The limited configuration applies to this test only; the finally block clears
		// insights.settings even when an assertion fails.
		User.abSettings("config=limited\n");
		try {
			ETVMainActivity activity = User.home(1, 6).get();
			User.tap(activity, "Sync");
			User.tap(activity, "Close");
			User.tap(activity, "SYNC ANYWAY");
			// With 50 bytes allowed, 24 + 24 = 48 fits while a third video would make 72, so two
			// are queued.
			runService(activity, 2);
			DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			assertEquals(2, shadowOf(manager).getRequestCount());
			// The first download fails: it is not taken as downloaded
			((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(manager).getRequest(1))).setStatus(DownloadManager.STATUS_FAILED);
			activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
			Start.run(500);
			// Mode 0 is MODE_PRIVATE; the flag must still read false after the failed completion.
			assertFalse(activity.getSharedPreferences("com_quavetro_sdk", 0).getBoolean("offline_downloaded_1", false));
		} finally {
			System.clearProperty("insights.settings");
		}
	}
}
