/*
 * Records the end of each offline video download that the app registered, tracks how many of the
 * registered set are done, and tells the user which videos are ready. onReceive matches the
 * DownloadManager id against numbered preference slots, asks downloadFailed for the download's
 * status, and on success marks the slot and calls broadcastSuccess. After committing, it rereads
 * the slots to list every downloaded title and posts one notification built by buildNotification.
 * The "com_quavetro_sdk" preferences are the shared state: slots 1 to num_downloads hold
 * offline_download_id_N, offline_title_N and offline_downloaded_N.
 */
package com.quavetro;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * Broadcast receiver to record successful download completions when offline content
 * is requested. Upon receipt of successful download registration, check against
 * the registry of pending offline download completions to determine if the
 * total download set is complete.
 *
 */
public class EtvCompletedDownloadReceiver extends BroadcastReceiver {

    /**
     * Tag value to identify the activity's log messages quickly
     */
    public static final String TAG = "EtvCompletedDownloadReceiver";

    /**
     * Identifier to use for notifications issued via a NotificationManager
     */
    public static final int DOWNLOAD_COMPLETE_NOTIFICATION = 1;
    
    /**
     * Value indicating that no download identifier is found
     */
    private static final long VIDEO_ID_NOT_FOUND = 0;	
	

	/**
	 * Runs once per broadcast; the id lookup, status check and notification all happen
	 * synchronously here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		ETVApplication.log(TAG, String.format("Action received: %s", intent.getAction()));

		// VIDEO_ID_NOT_FOUND doubles as the default for a missing extra, so an Intent without an
		// id and one carrying id 0 take the same error branch.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, VIDEO_ID_NOT_FOUND);
		/**
		 * Get the identifier of the download receipt and look up the given video (by ID)
		 */
		if (downloadId == VIDEO_ID_NOT_FOUND) {
			Log.e(TAG, "No DownloadManager identifier associated with Intent");
		} else {
			
			Intent notificationIntent = new Intent(context, ETVMainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			
			SharedPreferences preferences = context.getSharedPreferences("com_quavetro_sdk", Context.MODE_PRIVATE);
			
			SharedPreferences.Editor edit = preferences.edit();
			
			int videos_to_download = preferences.getInt("num_downloads", 0);
			int videos_downloaded = preferences.getInt("completed_downloads", 0);
			
			boolean recordThisDownload = false;
			
			// Slots are numbered from 1, so the loop runs up to and including num_downloads; the
			// first slot whose stored id equals downloadId is handled, then the loop breaks.
			for (int offline_idx = 1; offline_idx <= videos_to_download; ++offline_idx) {
				long offline_id = preferences.getLong(String.format("offline_download_id_%d", offline_idx), VIDEO_ID_NOT_FOUND);
				
				if (offline_id == VIDEO_ID_NOT_FOUND) {
					Log.v(TAG, "Video not found");
				} else if (offline_id == downloadId) {
					recordThisDownload = true;
					// A failed download still counts toward completed_downloads, so the set can
					// reach its goal even if some videos never arrive; only successes set
					// offline_downloaded_N.
					videos_downloaded++;
					
					edit.putInt("completed_downloads", videos_downloaded);
					
					if (downloadFailed(context, downloadId)) {
						ETVApplication.log(TAG, String.format("Failed to download video \"%s\"", preferences.getString(String.format("offline_title_%d", offline_idx), null)));
					} else {
						ETVApplication.log(TAG, String.format("Completed download for video \"%s\"", preferences.getString(String.format("offline_title_%d", offline_idx), null)));
						edit.putBoolean(String.format("offline_downloaded_%d", offline_idx), true);
						broadcastSuccess(context, videos_downloaded, videos_to_download);
					}
					
					break;
				}
			
			}

			// For example, 3 completed of 3 requested clears backgroundDownloadsSyncing; with
			// num_downloads 0 the check 0 >= 0 clears it as well.
			if (videos_downloaded >= videos_to_download) {
				edit.putBoolean("backgroundDownloadsSyncing", false);
			}
			
			// The commit comes before the title scan below so that the offline_downloaded flag
			// just set for this slot is read back and its title included.
			edit.commit();
			
			// A notification is posted only when the id matched a registered slot, even if that
			// download failed; the list then holds only titles already marked downloaded.
			if (recordThisDownload) {
				ArrayList<String> videoTitles = new ArrayList<String>();
				
				/**
				 * Build list of titles of the videos that are marked as
				 * downloaded, so the user can be notified which of them are
				 * ready to play.
				 */
				for (int offline_idx = 1; offline_idx <= videos_to_download; ++offline_idx) {
					boolean offline_downloaded = preferences.getBoolean(String.format("offline_downloaded_%d", offline_idx), false);
					
					if (offline_downloaded) {
						String videoTitle = preferences.getString(String.format("offline_title_%d", offline_idx), null);
						if (videoTitle != null) {
							videoTitles.add(videoTitle);
						}
					}
				}
				
				ETVApplication.log(TAG, String.format("titles: %s", videoTitles.toString()));
				
				/**
				 * Build the notification to let the user know which offline content
				 * is ready to play without a network connection
				 */
				Notification notification = buildNotification(context, contentIntent, context.getString(R.string.offline_channel_ready_text), videoTitles);
				NotificationManager notificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// FLAG_AUTO_CANCEL removes the notification when the user taps it; reusing id 1
				// replaces the previous download notification instead of stacking a new one.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				notificationManager.notify(DOWNLOAD_COMPLETE_NOTIFICATION, notification);

			}
		}
	}

	/**
	 * Sent only after a successful download, carrying the running count and goal so a listener can
	 * show progress such as 2 of 5.
	 */
	private void broadcastSuccess(Context pContext, int pCompleted, int pGoal) {

		Intent messageIntent = new Intent("com.quavetro.PAPER_AIRPLANE");

		Bundle extras = new Bundle();
		extras.putInt("messageType", ETVMainActivity.MESSAGE_TYPE_DOWNLOAD_COMPLETE);
		extras.putInt("completed_downloads", pCompleted);
		extras.putInt("num_downloads", pGoal);
		messageIntent.putExtras(extras);

		pContext.sendBroadcast(messageIntent);
	}
	
	@SuppressLint("NewApi")
	private Notification buildNotification(Context context, PendingIntent contentIntent, String contentTitle, ArrayList<String> videoTitles) {
		Notification.Builder nb = new Notification.Builder(context)
			.setContentTitle(contentTitle)
			.setSmallIcon(R.drawable.ic_pushlogo)
			.setContentIntent(contentIntent);
		
		// Notification.InboxStyle is missing on older platform versions, which raises
		// NoClassDefFoundError; the catch keeps the plain title-only notification in that case.
		try {
			Notification.InboxStyle style = new Notification.InboxStyle();
			for (int iTitle = 0; iTitle < videoTitles.size(); ++iTitle) {
				
				ETVApplication.log(TAG, String.format("videoTitle: %s", videoTitles.get(iTitle)));
				
				// At most six lines are shown: with 8 titles, indexes 0 to 4 add five titles, then
				// index 5 adds "+3 more" and stops.
				if (iTitle >= 5) {
					style.addLine(String.format("+%d more", videoTitles.size() - 5));
					break;
				} else {	
					style.addLine(videoTitles.get(iTitle));
				}
			}
			nb.setStyle(style);
		} catch (NoClassDefFoundError e) {
			if (ETVApplication.getDebugMode()) {
				Log.e(TAG, "Notification.InboxStyle not implemented on device", e);
			}
		}

		// build() exists from Jelly Bean on; earlier versions fall back to getNotification().
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? nb.build() : nb.getNotification();
	}	
	
	/**
	 * Returns true unless the DownloadManager reports STATUS_SUCCESSFUL for this id, so an unknown
	 * id (no cursor row) also counts as failed.
	 */
	public boolean downloadFailed(Context context, long id) {

		boolean success = false;
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor c = manager.query(query);

		if (c != null && c.moveToFirst()) {

			int index = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			ETVApplication.log(TAG, String.format("status = %d", c.getInt(index)));

			if (c.getColumnCount() > index
				&& (c.getInt(index) == DownloadManager.STATUS_SUCCESSFUL)) {
				
				success = true;
			}
			// The cursor is closed only inside this branch, after the status has been read.
			c.close();
		}

		return success == false;
	}
	
	
}
