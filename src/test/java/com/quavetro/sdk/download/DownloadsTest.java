package com.quavetro.sdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import com.quavetro.ETVMainActivity;
import com.quavetro.Jobs;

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
	 * @return the intent the download service was last started with, or null
	 */
	private static Intent started(Context pContext) {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !new ComponentName(pContext, EtvDownloadService.class).equals(intent.getComponent()));
		return intent;
	}

	/**
	 * The system's part: runs the download service as the app started it, until it has queued
	 * pDownloads.
	 */
	private static void runService(ETVMainActivity pActivity, int pDownloads) throws Exception {
		Robolectric.buildService(EtvDownloadService.class, started(pActivity)).create().startCommand(0, 1);
		Jobs.runUntil(pActivity, 10000, () -> EtvDownloadService.getExpectedDownloads(pActivity) == pDownloads);
		Jobs.run(pActivity, 500);
	}

	/**
	 * The system's part: request pId is done, its file written; the system tells so.
	 */
	private static void complete(ETVMainActivity pActivity, DownloadManager pManager, long pId) throws Exception {
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(pManager).getRequest(pId));
		Files.copy(Paths.get("stubs/data" + request.getUri().getPath()), Paths.get(request.getDestination().getPath()));
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		pActivity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, pId));
		Jobs.run(pActivity, 500);
	}

	@Test
	public void downloads() throws Exception {
		ETVMainActivity activity = Jobs.home(1, 6).get();
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		View screen = activity.getWindow().getDecorView();
		// On a mobile connection, sync asks first.
		Jobs.tap(activity, "Sync");
		Jobs.run(activity, 1000);
		Jobs.tap(activity, "Close");
		Jobs.run(activity, 1000);
		assertNotNull(Jobs.text(screen, "You are not on wifi. Sync over your mobile connection?"));
		assertNull(started(activity));
		Jobs.tap(activity, "SYNC ANYWAY");
		Jobs.run(activity, 1000);
		runService(activity, 3);
		// World Report's substitute, Local Desk, is queued: its three plain videos, over wifi only.
		assertEquals(3, shadowOf(manager).getRequestCount());
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(3));
		assertEquals("Local Desk: clip 3", request.getTitle().toString());
		assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());

		Jobs.tap(activity, "Sync");
		Jobs.run(activity, 1000);
		assertNotNull(Jobs.text(screen, "0%"));
		complete(activity, manager, 1);
		assertNotNull(Jobs.text(screen, "33%"));
		complete(activity, manager, 2);
		complete(activity, manager, 3);
		assertNotNull(Jobs.text(screen, "100%"));
		Jobs.tap(activity, "Close");
		Jobs.run(activity, 1000);

		// The offline channel plays the files.
		Jobs.tap(activity, "My Downloads");
		Jobs.run(activity, 1000);
		assertNotNull(Jobs.text(screen, "Local Desk: clip 1"));
		assertTrue(Jobs.player("offline_id_1").isPlaying());
		activity.onBackPressed();
		Jobs.run(activity, 1000);

		Jobs.tap(activity, "Me");
		Jobs.run(activity, 1000);
		Jobs.tap(activity, "Settings");
		Jobs.run(activity, 1000);
		Jobs.tap(activity, "Delete downloads");
		activity.onBackPressed();
		Jobs.run(activity, 1000);
		assertFalse(new File(request.getDestination().getPath()).exists());
		assertNull(Jobs.text(screen, "My Downloads"));
	}

	/**
	 * The download limit: with 50 bytes allowed (the configuration's limited variant), two of the
	 * three 24-byte videos are queued.
	 */
	@Test
	public void limit() throws Exception {
		File settings = File.createTempFile("insights", ".properties");
		Files.write(settings.toPath(), "config=limited\n".getBytes());
		System.setProperty("insights.settings", settings.getPath());
		try {
			ETVMainActivity activity = Jobs.home(1, 6).get();
			Jobs.tap(activity, "Sync");
			Jobs.run(activity, 1000);
			Jobs.tap(activity, "Close");
			Jobs.tap(activity, "SYNC ANYWAY");
			Jobs.run(activity, 1000);
			runService(activity, 2);
			assertEquals(2, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
		} finally {
			System.clearProperty("insights.settings");
		}
	}
}
