/*
 * Syncs offline video downloads on the IntentService worker thread. It reads channel bundles and a
 * byte limit from the intent, prunes old or watched files from the offline directory, and then
 * ranks unseen, download-enabled videos through a priority queue. Each video that fits under the
 * limit goes to DownloadManager. Progress lives in the "com_quavetro_sdk" preferences as a syncing
 * flag, expected and completed counts, and per-slot video keys indexed by file number, which the
 * static helpers read and reset. Listeners in a static list hear about start, per-file completion,
 * cancellation and deletion.
 */
package com.quavetro.sdk.download;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVVideoInfo;
import com.quavetro.sdk.R;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.tasks.ETVDownloadImageTask;
import com.quavetro.sdk.youtube.EtvYouTubeDirectDataTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * An IntentService that handles one sync intent at a time on its worker thread. It queues unseen
 * videos from the given channels into the offline directory within a byte limit. State is kept in
 * the "com_quavetro_sdk" preferences.
 */
public class EtvDownloadService extends IntentService {

    /**
     * Callbacks run on whichever thread triggers them: the service's worker thread during
     * onHandleIntent, or the caller's thread for the static cancel, delete and completion helpers.
     */
    public interface Listener {

        /**
         * onHandleIntent passes the number of files already in the offline directory, counted
         * before any new request is made, not the number about to be downloaded.
         */
        public void onDownloadsStarted(int pNumDownloads);
        /**
         * Called every time an individual download finishes, includes first & last downloads
         */
        public void onDownloadCompleted(int pNumDownloads, int pTotalDownloads);
        /**
         * Called when the last download in the set has completed. Will be called at literally the same time as
         * onDownloadCompleted(#,#) in most cases where # == #.
         */
        public void onAllDownloadsCompleted();
        /**
         * A cancel inside onHandleIntent usually produces two calls: first the specific reason
         * from cancelRequest, then USER_REQUESTED from cancelAllDownloads. ALREADY_SYNCING is the
         * exception and arrives alone.
         */
        public void onDownloadsCanceled(CancelReason pReason);
        /**
         * Fired by deleteAllDownloads only when the offline directory exists and could be listed,
         * even if some files failed to delete.
         */
        public void onDownloadsDeleted();
    }

    /**
     * USER_REQUESTED is sent by cancelAllDownloads. Each other value matches one early return in
     * onHandleIntent.
     */
    public enum CancelReason {
        ALREADY_SYNCING,
        SYNCING_DISABLED,
        NO_DATA_FROM_INTENT,
        NO_DATA_LIMIT,
        NO_CHANNELS,
        NO_VIDEOS,
        USER_INACTIVE,
        FILE_SYSTEM_ERROR,
        USER_REQUESTED
    }

    /**
     * The intent carries channel bundles under channel_0 to channel_{n-1}, with n stored under
     * num_channels. The limit is a long byte budget. A true user_initialized skips the inactivity
     * check.
     */
    public static final String EXTRA_KEY_CHANNEL_N = "channel_%d";
    public static final String EXTRA_KEY_NUM_CHANNELS = "num_channels";
    public static final String EXTRA_KEY_LIMIT = "limit";
    public static final String EXTRA_KEY_USER_INITIALIZED = "user_initialized";

    /**
     * KEY_LAST_SYNC is read by initializeOfflineVideosDirectory to decide whether to wipe every
     * file. KEY_LAST_CHANNEL_UPDATE is read to decide whether channels are reloaded before
     * queueing.
     */
    public static final String KEY_COMPLETED_DOWNLOADS = "completed_downloads";
    public static final String KEY_NUM_DOWNLOADS = "num_downloads";
    public static final String KEY_LAST_SYNC = "most_recent_sync";
    public static final String KEY_LAST_CHANNEL_UPDATE = "most_recent_channel_update";

    /**
     * Slot keys take the file index chosen by getVideoFilePathIndex, so slot 3 uses offline_id_3,
     * offline_title_3 and so on. VIDEO_ID is also the file name in DIRECTORY_FILE_NAME, so a
     * file's name doubles as the preference key that holds its video id. onHandleIntent and
     * initializeOfflineVideosDirectory rely on this match.
     */
    public static final String VIDEO_DOWNLOADED = "offline_downloaded_%d";
    public static final String VIDEO_DOWNLOAD_ID = "offline_download_id_%d";
    private static final String VIDEO_PLAYER = "offline_player_%d";
    private static final String VIDEO_ID = "offline_id_%d";
    public static final String VIDEO_LOGO_RESOURCE = "offline_logo_resource_%d";
    public static final String VIDEO_LOGO_URL = "offline_logo_url_%d";
    private static final String VIDEO_THUMBNAIL_URL = "offline_thumbnail_url_%d";
    public static final String VIDEO_TITLE = "offline_title_%d";
    private static final String VIDEO_RESOURCE_URL = "offline_resource_url_%d";
    private static final String VIDEO_URL = "offline_video_url_%d";

    /** Number of videos in a row that may be skipped for being too large before downloading stops.
     */
    private static final int MAX_VIDEOS_SKIPPED_BEFORE_QUITTING = 10;

    /**
     * DELETE_ALL_INTERVAL is 8 * 60 * 60 * 1000 = 28,800,000 ms, the same eight hours that
     * HOURS_BEFORE_DELETE_ALL gives for log text.
     */
    private static final long HOURS_BEFORE_DELETE_ALL = 8;
    private static final long DELETE_ALL_INTERVAL = 8 * 60 * 60 * 1000;
    /**
     * These are appended as child paths to the external storage root, giving
     * <storage>/<root>/.offline_videos. The leading dot on the inner name hides it from many file
     * listings.
     */
    protected static final String DIRECTORY_QUAVETRO = "/QuaveTro";
    protected static final String DIRECTORY_OFFLINE_VIDEOS = "/.offline_videos";
    /**
     * Path, separator, then "offline_id_N", for example
     * "<storage>/QuaveTro/.offline_videos/offline_id_3".
     */
    protected static final String DIRECTORY_FILE_NAME = "%s%soffline_id_%d";

    /**
     * Static, so listeners added through attachListener outlive any one service instance and are
     * also reached by the static helpers.
     */
    private static final ArrayList<Listener> mListeners = new ArrayList<Listener>();
    /**
     * Order follows EtvPriorityNode, built from the video and its position among its channel's
     * eligible videos. The queue object is also the monitor for the YouTube wait/notify handshake
     * in onHandleIntent.
     */
    private final PriorityQueue<EtvPriorityNode> mPriorityQueue = new PriorityQueue<EtvPriorityNode>();
    private static final String NAME = "QuaveTro Content Synchronization Service";
    private static final String TAG = "EtvDownloadService";
    /**
     * Assigned in onCreate, which IntentService runs before any onHandleIntent, and used only by
     * requestDownload.
     */
    private DownloadManager mManager;

    public EtvDownloadService() {
        super(NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    @SuppressWarnings("all")
    @Override
    protected void onHandleIntent(Intent intent) {
        // The flag lives in preferences, so it survives process restarts. After a sync that queued
        // downloads it stays true until cancelAllDownloads or a nothing-to-download sync clears
        // it, and new syncs are refused until then. This path skips cancelAllDownloads, so queued
        // downloads continue.
        if (isSyncing(getApplicationContext())) {
            cancelRequest(CancelReason.ALREADY_SYNCING);
            return;
        }
        final SharedPreferences preferences = getSharedPreferences("com_quavetro_sdk", MODE_PRIVATE);
        final Editor editor = preferences.edit();
        // The flag and counters are set before any validation. Each later cancel path calls
        // cancelAllDownloads, which clears them again.
        editor.putBoolean("backgroundDownloadsSyncing", true);
        editor.putInt(KEY_COMPLETED_DOWNLOADS, 0);
        editor.putInt(KEY_NUM_DOWNLOADS, 0);
        editor.commit();

        // A missing key reads as true, so background downloads are on by default.
        final boolean enabled = preferences.getBoolean("backgroundDownloadsEnabled", true);
        if (!enabled) {
            cancelRequest(CancelReason.SYNCING_DISABLED);
            cancelAllDownloads(getApplicationContext());
            return;
        }

        final ArrayList<ETVChannelInfo> channels = new ArrayList<ETVChannelInfo>();
        if (intent.getExtras() == null) {
            cancelRequest(CancelReason.NO_DATA_FROM_INTENT);
            cancelAllDownloads(getApplicationContext());
            return;
        }

        // Bundle.getLong returns 0 for a missing key, so an absent limit also ends in
        // NO_DATA_LIMIT.
        final long limit = intent.getExtras().getLong(EXTRA_KEY_LIMIT);
        if (limit <= 0) {
            cancelRequest(CancelReason.NO_DATA_LIMIT);
            cancelAllDownloads(getApplicationContext());
            return;
        }

        // A missing count reads as 0 and leads to NO_CHANNELS. Indices whose bundle is absent are
        // skipped, so the list can be shorter than numChannels.
        final int numChannels = intent.getExtras().getInt(EXTRA_KEY_NUM_CHANNELS);
        for (int i = 0; i < numChannels; i++) {
            final Bundle b = intent.getExtras().getBundle(String.format(EXTRA_KEY_CHANNEL_N, i));
            if (b != null) {
                final ETVChannelInfo channel = ETVChannelInfo.fromBundle(b);
                channels.add(channel);
            }
        }
        if (channels.size() == 0) {
            cancelRequest(CancelReason.NO_CHANNELS);
            cancelAllDownloads(getApplicationContext());
            return;
        }

        final boolean constrainSync = !intent.getExtras().getBoolean(EXTRA_KEY_USER_INITIALIZED);
        // Defaulting to now makes the difference about 0 when no open time was ever stored, so a
        // fresh install is not treated as inactive.
        final long lastOpenTime = preferences.getLong("lastAppOpen", System.currentTimeMillis());
        // Background syncs stop once the app has not been opened for three days
        if (constrainSync && (System.currentTimeMillis() - lastOpenTime > 259200000L)) {
            cancelRequest(CancelReason.USER_INACTIVE);
            cancelAllDownloads(getApplicationContext());
            return;
        }

        // Access last viewed videos
        Set<String> seen_videos = new HashSet<String>();
        // Reads slots seenQueue0 to seenQueue99. Null slots are skipped, and the set absorbs
        // duplicates.
        for(int i = 0; i < 100; i++) {
            String seen_video = preferences.getString(String.format("seenQueue%d", i), null);
            if (seen_video != null && !seen_videos.contains(seen_video)) {
                seen_videos.add(seen_video);
            }
        }

        // Finds directory and takes care of initialization duties; it reads the previous sync's
        // time, so this sync's time is stored after it.
        final File offlineVideosDirectory = initializeOfflineVideosDirectory(preferences, seen_videos);
        if (offlineVideosDirectory == null) {
            cancelRequest(CancelReason.FILE_SYSTEM_ERROR);
            cancelAllDownloads(getApplicationContext());
            return;
        }
        // Written only after the directory setup has used the previous value. Cancels before this
        // point leave the old sync time in place.
        editor.putLong(KEY_LAST_SYNC, System.currentTimeMillis());
        editor.commit();
        long bytesUsed = 0;
        int numDownloads = 0;

        Set<String> downloaded_videos = new HashSet<String>(); // current completed downloads
        // Every file counts toward bytesUsed and numDownloads, so the limit covers old and new
        // files together. Only files whose name is a stored preference key contribute an id to
        // downloaded_videos.
        for (String fileString : offlineVideosDirectory.list()) {
            if (preferences.contains(fileString)) {
                String vid_id = preferences.getString(fileString, "");
                downloaded_videos.add(vid_id);
            }
            bytesUsed += new File(offlineVideosDirectory, fileString).length();
            numDownloads++;
        }
        // Files on disk before this sync queues any; a file without a key or a second file of a
        // video makes this more than the set's size.
        final int numOnDisk = numDownloads;

        // A missing key reads as 0, so the first sync always reloads channels. After that,
        // channels reload only when more than 3,600,000 ms (one hour) have passed.
        final long lastChannelUpdate = preferences.getLong(KEY_LAST_CHANNEL_UPDATE, 0);
        if (System.currentTimeMillis() - lastChannelUpdate > 1000 * 60 * 60) {
            updateChannels(channels);
        }

        if (ETVClient.isDebugEnabled()) {
            Log.v(TAG, String.format("Notifying %d listeners we are starting downloads", mListeners.size()));
        }
        for(Listener listener : mListeners) {
            listener.onDownloadsStarted(numDownloads);
        }


        // Slot search starts at 1, the same first slot that cancelAllDownloads walks from.
        int currentIndex = 1;
        int i = 0;
        // The YouTube callback holds the service only weakly. If the service is gone, onComplete
        // does nothing and sends no notify.
        final WeakReference<EtvDownloadService> serviceRef = new WeakReference<EtvDownloadService>(this);

        synchronized (mPriorityQueue) {
            for (ETVChannelInfo channel : channels) {
                // The position counter restarts for each channel and advances only for eligible
                // videos. For channel A with three eligible videos and channel B with two, nodes
                // get A:0,1,2 and B:0,1, so the first unseen video of every channel shares
                // position 0.
                i = 0;
                for (ETVVideoInfo video : channel.getVideos()) {
                    if (!seen_videos.contains(video.getId()) && video.isDownloadingEnabled()) {
                        mPriorityQueue.offer(new EtvPriorityNode(video, i++));
                    }
                }
            }
            // Returning here leaves the synchronized block and releases the queue's monitor.
            if (mPriorityQueue.size() == 0) {
                cancelRequest(CancelReason.NO_VIDEOS);
                cancelAllDownloads(getApplicationContext());
                return;
            }

            // Counts sized videos since the last accepted one. It resets on each accepted download
            // and is checked before each size comparison.
            int hasntSeenANewVideo = 0;

            while (mPriorityQueue.size() > 0) {
                final ETVVideoInfo video = mPriorityQueue.poll().getVideoInfo();
                // Videos already on disk are skipped before any network call and do not count
                // toward the skip limit.
                if (downloaded_videos.contains(video.getId())) continue;
                // YouTube videos (player 1) need their direct url resolved first; wait until the task calls back
                if (video.getPlayer() == ETVVideoInfo.TYPE_YOUTUBE) {
                    // The task resolves the direct URL asynchronously. onComplete must take the
                    // same monitor to call notify, which it can do because wait() below releases
                    // it.
                    final EtvYouTubeDirectDataTask task = new EtvYouTubeDirectDataTask();
                    task.setCallback(new EtvYouTubeDirectDataTask.Callback() {
                        @Override
                        public void onComplete(String pUrl) {
                            final EtvDownloadService service = serviceRef.get();
                            if (service != null) {
                                synchronized (mPriorityQueue) {
                                    video.setVideoUrl(pUrl);
                                    mPriorityQueue.notify();
                                }
                            }
                        }
                    });

                    task.execute(new String[]{video.getExternalId()});
                    try {
                        // There is no timeout, so the worker stays blocked until onComplete runs
                        // with the service still reachable. If woken without a URL, the null check
                        // below skips the video.
                        mPriorityQueue.wait();
                    } catch (Exception e) {
                        Log.e(TAG, "Download service interrupted while waiting for YouTubeDataTask", e);
                    }
                }

                if (video.getVideoUrl() != null) {

                    // checkFileSize returns -1 when the HEAD request fails or the length is
                    // unknown. The continue comes before the skip counter, so such videos never
                    // count toward the limit.
                    final int videoFileSize = checkFileSize(video.getVideoUrl());
                    if (videoFileSize == -1) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.w(TAG, "Failed to retrieve video file size.");
                        }
                        continue;
                    }

                    // The post-increment compares the old value. Starting at 0, ten oversized
                    // videos raise it to 10, and the eleventh sized video sees 10 < 10 fail. The
                    // loop then breaks without checking whether that video fits.
                    if (hasntSeenANewVideo++ < MAX_VIDEOS_SKIPPED_BEFORE_QUITTING) {
                        // The comparison is strict. With a 100 MB limit, 60 MB used and a 40 MB
                        // video, 100 < 100 fails and the video is skipped.
                        if (bytesUsed + videoFileSize < limit) {
                            hasntSeenANewVideo = 0;
                            numDownloads++;
                            // Existing files can occupy slots, so the search moves past names
                            // already on disk. Setting currentIndex to fileChoice + 1 keeps the
                            // next request off this slot, even before DownloadManager creates the
                            // file.
                            int fileChoice = getVideoFilePathIndex(offlineVideosDirectory, currentIndex);
                            String targetFile = String.format(DIRECTORY_FILE_NAME, offlineVideosDirectory.getPath(), File.separator, fileChoice);
                            // requestDownload sets the video's resource URL to the target path. It
                            // must run before persistVideoInfo, which stores that path.
                            long downloadId = requestDownload(targetFile, video);
                            currentIndex = fileChoice + 1;
                            // Only staged in the editor. The commit in one of the branches after
                            // the loop writes it.
                            persistVideoInfo(editor, video, fileChoice, downloadId);
                            bytesUsed += videoFileSize;
                        } else {
                            if (ETVClient.isDebugEnabled()) {
                                Log.v(TAG, String.format("Video was too large (%d > %d)", videoFileSize, limit - bytesUsed));
                            }
                        }
                    } else {
                        if (ETVClient.isDebugEnabled()) {
                            Log.i(TAG, String.format("Reached video skip limit (%d > %d)", videoFileSize, limit - bytesUsed));
                        }
                        break;
                    }
                }
            }

            // Drops any nodes left behind by the break, because the queue is an instance field
            // reused under the same monitor.
            mPriorityQueue.clear();
            // numDownloads includes files already on disk. When it equals the number of files
            // on disk, nothing new was queued. For example, 3 files and no new requests give
            // 3 == 3. Only this branch clears the syncing flag; otherwise the flag
            // stays set while DownloadManager works. The files on disk stay counted, so the
            // offline channel still lists them.
            if (numOnDisk == numDownloads || numDownloads == 0) {
                if (ETVClient.isDebugEnabled()) {
                    ETVClient.log(TAG, String.format("There was nothing to download"));
                }
                editor.putBoolean("backgroundDownloadsSyncing", false);
                editor.putInt(KEY_COMPLETED_DOWNLOADS, 0);
                editor.putInt(KEY_NUM_DOWNLOADS, numDownloads);
                editor.commit();
                for(Listener listener : mListeners) {
                    // Both counts are equal here. A listener therefore sees a full completion,
                    // followed by onAllDownloadsCompleted.
                    listener.onDownloadCompleted(numOnDisk, numDownloads);
                    listener.onAllDownloadsCompleted();
                }
            } else {
                if (ETVClient.isDebugEnabled()) {
                    ETVClient.log(TAG, String.format("Downloading %d videos", numDownloads));
                }
                // Completed starts at the number of files already on disk. For example, 3 files
                // plus 2 new requests store completed 3 and expected 5, and listeners get (3, 5).
                editor.putInt(KEY_NUM_DOWNLOADS, numDownloads);
                editor.putInt(KEY_COMPLETED_DOWNLOADS, numOnDisk);
                editor.commit();
                for (Listener listener : mListeners) {
                    listener.onDownloadCompleted(numOnDisk, numDownloads);
                }
            }
        }

    }

    /**
     * Returns 0 when external storage is unavailable. It may create the QuaveTro root directory
     * as a side effect.
     */
    public static long calculateStorageUsed() {
        // Adds the length of each entry directly inside the offline directory. It returns 0 when
        // storage or the listing is unavailable, or when the offline directory does not exist.
        long bytesUsed = 0;
        File directory = Environment.getExternalStorageDirectory();
        if (directory == null || !directory.exists() || !directory.canWrite()) {
            Log.w(TAG, "No access to external storage on device");
            return bytesUsed;
        }

        directory = new File(directory, DIRECTORY_QUAVETRO);
        if(!directory.exists()) {
            if (!directory.mkdir()) {
                Log.w(TAG, "Can't access QuaveTro root directory");
                return bytesUsed;
            }
        }

        final File offlineVideosDirectory = new File(directory, DIRECTORY_OFFLINE_VIDEOS);
        if (offlineVideosDirectory.exists()) {
            File[] cachedFiles = offlineVideosDirectory.listFiles();
            if(cachedFiles == null) return 0;
            for (File f : cachedFiles) {
                bytesUsed += f.length();
            }
        }
        return bytesUsed;
    }

    /**
     * Only notifies listeners. Preferences and downloads are left as they are.
     */
    private static void cancelRequest(final CancelReason pCancelReason) {
        for(Listener listener : mListeners) {
            listener.onDownloadsCanceled(pCancelReason);
        }
    }

    /**
     * Cancels DownloadManager requests for slots 1 to KEY_NUM_DOWNLOADS, resets the flag and
     * counters, deletes the offline files, and then reports USER_REQUESTED. It works from any
     * Context because it never touches mManager.
     */
    public static void cancelAllDownloads(final Context pContext) {
        final SharedPreferences preferences = pContext.getSharedPreferences("com_quavetro_sdk", MODE_PRIVATE);
        final DownloadManager manager = (DownloadManager) pContext.getSystemService(Context.DOWNLOAD_SERVICE);
        int numDownloads = preferences.getInt(KEY_NUM_DOWNLOADS, 0);
        int canceled = 0;
        for(int j = 1; j <= numDownloads; j++) {
            // A -1 default marks a slot with no stored download id. DownloadManager.remove returns
            // how many entries it removed, which feeds the debug count.
            long downloadId = preferences.getLong(String.format(VIDEO_DOWNLOAD_ID, j), -1);
            if (downloadId != -1) {
                canceled += manager.remove(downloadId);
            }
        }
        final Editor editor = preferences.edit();
        editor.putBoolean("backgroundDownloadsSyncing", false);
        editor.putInt(KEY_COMPLETED_DOWNLOADS, 0);
        editor.putInt(KEY_NUM_DOWNLOADS, 0);
        editor.commit();
        // This also clears the offline channel's video list and fires onDownloadsDeleted.
        // Listeners therefore see deletion before the cancel notice.
        deleteAllDownloads(pContext);

        if (ETVClient.isDebugEnabled()) {
            Log.v(TAG, String.format("Canceled %d downloads", canceled));
        }
        for(Listener listener : mListeners) {
            listener.onDownloadsCanceled(CancelReason.USER_REQUESTED);
        }
    }

    /**
     * Sends a HEAD request and reads Content-Length. getContentLength returns -1 when the header
     * is missing or the value exceeds Integer.MAX_VALUE. Setting http.keepAlive changes a
     * process-wide property for every HttpURLConnection.
     */
    private int checkFileSize(final String pVideoUrl) {
        HttpURLConnection conn = null;
        int contentLength = -1;
        System.setProperty("http.keepAlive", "false");
        try {
            URL url = new URL(pVideoUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            // getContentLength opens the connection itself, so no explicit connect() call is
            // needed.
            contentLength = conn.getContentLength();

        } catch (IOException e) {
            Log.e(TAG, "Failed to make HEAD request", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return contentLength;
    }

    /**
     * Deletes all videos from the offline_videos directory
     *
     * @return true if all videos were successfully deleted.
     */
    public static boolean deleteAllDownloads(final Context pContext) {
        // Returns false when storage is unusable, the root cannot be created, or the offline
        // directory is missing. It returns true when the listing is null. Once any delete fails,
        // success stays false.
        boolean success = true;
        File directory = Environment.getExternalStorageDirectory();
        if (directory == null || !directory.exists() || !directory.canWrite()) {
            Log.w(TAG, "No access to external storage on device");
            return false;
        }

        directory = new File(directory, DIRECTORY_QUAVETRO);
        if(!directory.exists()) {
            if (!directory.mkdir()) {
                Log.w(TAG, "Can't access QuaveTro root directory");
                return false;
            }
        }

        final File offlineVideosDirectory = new File(directory, DIRECTORY_OFFLINE_VIDEOS);
        if (!offlineVideosDirectory.exists()) {
            return false;
        } else {
            File[] cachedFiles = offlineVideosDirectory.listFiles();
            if(cachedFiles == null) return success;
            for (File f : cachedFiles) {
                if(!f.delete() || !success) {
                    success = false;
                }
            }

            // The in-memory offline channel is emptied and unsubscribed, so it stops listing files
            // that no longer exist.
            if (ETVClient.getInstance() != null && ETVClient.getInstance().getOfflineChannel() != null && ETVClient.getInstance().getOfflineChannel().getVideos() != null) {
                ETVClient.getInstance().getOfflineChannel().getVideos().clear();
                EtvSubscriptionManager.unsubscribe(ETVClient.getInstance().getOfflineChannel());
            }

            final Editor editor = pContext.getSharedPreferences("com_quavetro_sdk", MODE_PRIVATE).edit();
            editor.putInt(KEY_COMPLETED_DOWNLOADS, 0);
            editor.putInt(KEY_NUM_DOWNLOADS, 0);
            editor.commit();
            for(Listener listener : mListeners) {
                listener.onDownloadsDeleted();
            }
        }

        return success;
    }

    /**
     * Returns 0 for a null context or a missing key.
     */
    public static int getCompletedDownloads(final Context pContext) {
        if (pContext != null) {
            final SharedPreferences preferences = pContext.getSharedPreferences("com_quavetro_sdk", MODE_PRIVATE);
            return preferences.getInt(KEY_COMPLETED_DOWNLOADS, 0);
        }
        return 0;
    }

    /**
     * This counts files already on disk as well as new requests, so it is a total, not just new
     * downloads.
     */
    public static int getExpectedDownloads(final Context pContext) {
        if (pContext != null) {
            final SharedPreferences preferences = pContext.getSharedPreferences("com_quavetro_sdk", MODE_PRIVATE);
            return preferences.getInt(KEY_NUM_DOWNLOADS, 0);
        }
        return 0;
    }

    /**
     * Reads the previous sync time before onHandleIntent overwrites it. If more than eight hours
     * have passed, every cached file is deleted. Otherwise only files mapped to a seen video id
     * are deleted. On the first run lastSync is 0, so any existing files are wiped. It returns
     * null when storage is unusable, a directory cannot be created, or the listing fails.
     */
    private File initializeOfflineVideosDirectory(SharedPreferences preferences, Set<String> seen_videos) {
        final long lastSync = preferences.getLong(KEY_LAST_SYNC, 0);

        File directory = Environment.getExternalStorageDirectory();
        if (directory == null || !directory.exists() || !directory.canWrite()) {
            Log.w(TAG, "No access to external storage on device");
            return null;
        }

        directory = new File(directory, DIRECTORY_QUAVETRO);
        if(!directory.exists()) {
            if (!directory.mkdir()) {
                Log.w(TAG, "Can't access QuaveTro root directory");
                return null;
            }
        }

        File offlineVideosDirectory = new File(directory, DIRECTORY_OFFLINE_VIDEOS);
        if (offlineVideosDirectory.exists()) {
            File[] cachedFiles = offlineVideosDirectory.listFiles();
            if(cachedFiles == null) {
                Log.w(TAG, "No files exist in directory");
                offlineVideosDirectory = null;
            } else {
                boolean deletedAll = false;
                if(System.currentTimeMillis() - lastSync > DELETE_ALL_INTERVAL) {
                    deletedAll = true;
                }
                Log.d(TAG, "id set: " + seen_videos);
                for(File f : cachedFiles) {
                    // delete cached files which the user may have watched some time ago
                    if(deletedAll) {
                        if(!f.delete()) {
                            Log.w(TAG, "Failed to remove file.");
                        }
                    } else {
                        // Only remove files of videos that have been watched
                        String vid_id = preferences.getString(f.getName(), "");
                        Log.d(TAG,"vid_id: " + vid_id);
                        Log.d(TAG,"Have seen: " + seen_videos.contains(vid_id));
                        if (!seen_videos.contains(vid_id)) {
                            Log.v(TAG, String.format("Video is unwatched - not deleting until %s hours have passed", HOURS_BEFORE_DELETE_ALL));
                        } else {
                            if (!f.delete()) {
                                Log.w(TAG, "Failed to remove file.");
                            }
                        }
                    }

                }
            }
        } else {
            if(!offlineVideosDirectory.mkdir()) {
                Log.w(TAG, "Can't access QuaveTro offline videos directory");
                offlineVideosDirectory = null;
            }
        }
        return offlineVideosDirectory;
    }

    /**
     * Returns false for a null context or a missing key. It reads only the stored flag, not
     * whether a worker is actually running.
     */
    public static boolean isSyncing(final Context pContext) {
        if (pContext != null) {
            final SharedPreferences preferences = pContext.getSharedPreferences("com_quavetro_sdk", MODE_PRIVATE);
            return preferences.getBoolean("backgroundDownloadsSyncing", false);
        }

        return false;
    }

    /**
     * Only stages values, and the caller commits. VIDEO_DOWNLOADED starts as false, so
     * retrieveVideoInfo returns null for this slot until something sets it to true.
     */
    private void persistVideoInfo(final Editor pEditor, final ETVVideoInfo pVideoInfo, final int pIndex, final long pDownloadId) {
        pEditor.putLong(String.format(VIDEO_DOWNLOAD_ID, pIndex), pDownloadId);
        pEditor.putBoolean(String.format(VIDEO_DOWNLOADED, pIndex), false);
        pEditor.putString(String.format(VIDEO_ID, pIndex), pVideoInfo.getId());
        pEditor.putInt(String.format(VIDEO_PLAYER, pIndex), pVideoInfo.getPlayer());
        pEditor.putString(String.format(VIDEO_RESOURCE_URL, pIndex), pVideoInfo.getVideoResourceUrl());
        if (ETVClient.isDebugEnabled())
            Log.v(TAG, "video resource url: " +pVideoInfo.getVideoResourceUrl());
        pEditor.putString(String.format(VIDEO_LOGO_URL, pIndex), pVideoInfo.getLogoUrl());
        pEditor.putInt(String.format(VIDEO_LOGO_RESOURCE, pIndex), pVideoInfo.getLogoResource());
        pEditor.putString(String.format(VIDEO_THUMBNAIL_URL, pIndex), pVideoInfo.getThumbnailUrl());
        pEditor.putString(String.format(VIDEO_TITLE, pIndex), pVideoInfo.getTitle());
        pEditor.putString(String.format(VIDEO_URL, pIndex), pVideoInfo.getVideoUrl());
    }

    /**
     * Starts a thumbnail task, then queues a request limited to Wi-Fi and hidden from the
     * downloads UI. It mutates pVideoInfo so its resource URL becomes the local path, and it
     * returns the DownloadManager id.
     */
    private long requestDownload(String videoFilePath, final ETVVideoInfo pVideoInfo) {
        if (ETVClient.isDebugEnabled()) {
            Log.v(TAG, String.format("Downloading \"%s\" at %s", pVideoInfo.getTitle(), pVideoInfo.getVideoUrl()));
        }
        final ETVDownloadImageTask downloadTask = new ETVDownloadImageTask();
        downloadTask.execute(new String[]{pVideoInfo.getThumbnailUrl()});
        Uri uri = Uri.parse(pVideoInfo.getVideoUrl());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setTitle(pVideoInfo.getTitle());
        request.setVisibleInDownloadsUi(false);
        File destinationFile = new File(videoFilePath);

        pVideoInfo.setVideoResourceUrl(videoFilePath);
        request.setDestinationUri(Uri.fromFile(destinationFile));
        return mManager.enqueue(request);
    }

    /**
     * Moves upward from startIndex past slot names already present as files. With offline_id_1 and
     * offline_id_2 on disk and a start of 1, it returns 3.
     */
    private int getVideoFilePathIndex(File pDirectory, int startIndex) {
        int i = startIndex;
        final List<String> fileNames = Arrays.asList(pDirectory.list());
        while(fileNames.contains(String.format(VIDEO_ID, i))) {
            Log.d(TAG, "collision! incrementing index");
            i += 1;
        }
        return i;
    }

    /**
     * Runs ETVClient.loadChannelConfigurationSync for each channel in turn on the worker thread.
     * This happens before the videos are read, so queueing sees whatever those calls leave in each
     * channel.
     */
    private void updateChannels(ArrayList<ETVChannelInfo> channels) {
        for (ETVChannelInfo channel : channels) {
            ETVClient.loadChannelConfigurationSync(channel);
        }
    }

    /**
     * Returns null when the slot is not flagged as downloaded, or when it lacks an id, a player, a
     * URL or a local path. Otherwise the video is rebuilt under the offline channel id, with the
     * stored URL also given as the YouTube direct URL and the checked flag set.
     */
    public static ETVVideoInfo retrieveVideoInfo(final Context pContext, final int pIndex) {
        ETVVideoInfo retrievedVideo = null;
        final SharedPreferences preferences = pContext.getSharedPreferences("com_quavetro_sdk", MODE_PRIVATE);
        final boolean downloaded = preferences.getBoolean(String.format(VIDEO_DOWNLOADED, pIndex), false);

        if (!downloaded) {
            if (ETVClient.isDebugEnabled()) {
                Log.w(TAG, String.format("Video at index %d did not complete downloading", pIndex));
            }

            return retrievedVideo;
        }

        final String id = preferences.getString(String.format(VIDEO_ID, pIndex), null);
        final int player = preferences.getInt(String.format(VIDEO_PLAYER, pIndex),  -1);
        final String videoUrl = preferences.getString(String.format(VIDEO_URL, pIndex), null);
        final String videoResourceUrl = preferences.getString(String.format(VIDEO_RESOURCE_URL, pIndex), null);
        if (id == null || player == -1 || videoUrl == null || videoResourceUrl == null) {
            Log.w(TAG, String.format("Video at index %d was missing critical information", pIndex));
            return retrievedVideo;
        }

        retrievedVideo = new ETVVideoInfo.Builder(id, videoUrl, player)
                .channelId(pContext.getString(R.string.offline_channel_id))
                .thumbnailUrl(preferences.getString(String.format(VIDEO_THUMBNAIL_URL, pIndex), null))
                .title(preferences.getString(String.format(VIDEO_TITLE, pIndex), pContext.getString(R.string.video_no_title)))
                .logoResource(preferences.getInt(String.format(VIDEO_LOGO_RESOURCE, pIndex), 0))
                .logoUrl(preferences.getString(String.format(VIDEO_LOGO_URL, pIndex), null))
                .setVideoResourceUrl(videoResourceUrl)
                .setYouTubeDataChecked(true)
                .setYouTubeDirectUrl(videoUrl).build();

        return retrievedVideo;
    }

    /**
     * Only notifies listeners, and onAllDownloadsCompleted is added when both counts match.
     * Preferences, including the syncing flag, are not touched here.
     */
    @SuppressWarnings("all")
    public static void downloadCompleted(int pNumDownloads, int pTotalDownloads) {
        for(Listener listener : mListeners) {
            listener.onDownloadCompleted(pNumDownloads, pTotalDownloads);
            if (pNumDownloads == pTotalDownloads) {
                listener.onAllDownloadsCompleted();
            }
        }
    }

    /**
     * Duplicates are judged by equals, so adding the same listener twice has no effect.
     */
    public static void attachListener(Listener pListener) {
        if (!mListeners.contains(pListener)) {
            mListeners.add(pListener);
        }
    }

    /**
     * Removes the first equal listener. Listeners that were never attached are ignored.
     */
    public static void detachListener(Listener pListener) {
        if (mListeners.contains(pListener)) {
            mListeners.remove(pListener);
        }
    }
}
