/*
 * Keeps one process-wide controller for casting channel playlists to a Chromecast receiver through
 * the Google Play services Cast API and the support MediaRouter. start prepares a background
 * handler thread, the route selector and the router callback. scanForDevices and selectDevice find
 * and pick a route, and connectToDevice builds a GoogleApiClient whose callbacks on this same
 * singleton launch the receiver app, or rejoin it after a suspension, and then attach a
 * RemoteMediaPlayer in onResult. play, pause and sendChannelToDevice post blocking media calls
 * onto the handler thread, and status updates advance the client when playback finishes.
 * disconnectFromDevice tears the session down and calls stop, so start must run again before
 * further media calls are posted; attached EtvCastListener objects hear about each connection
 * change.
 */
package com.quavetro.sdk.cast;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.widget.Toast;

import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVVideoInfo;
import com.quavetro.sdk.R;
import com.quavetro.sdk.youtube.EtvYouTubeDirectDataTask;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ETV management of Chromecast functionality.
 */
public class EtvCastManager
        implements RemoteMediaPlayer.OnStatusUpdatedListener, RemoteMediaPlayer.OnMetadataUpdatedListener,
        ResultCallback<Cast.ApplicationConnectionResult>,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /** Tag. */
    private static final String TAG = "EtvCastManager";

    /** Video data external ID key. */
    private static final String METADATA_KEY_EXTERNAL_ID = "externalId";

    /** Video data thumbnail key. */
    private static final String METADATA_KEY_THUMBNAIL_URL = "thumbnail";

    /** Video data title key. */
    private static final String METADATA_KEY_TITLE = "title";

    /** Video data video URL key. */
    private static final String METADATA_KEY_VIDEO_URL = "url";

    /** Maximum volume. */
    private static final float VOLUME_MAX = 1.0f;

    /** Minimum volume. */
    private static final float VOLUME_MIN = 0.0f;

    /** Volume step. */
    private static final float VOLUME_STEP = 0.1f;

    /** Weak reference to self. */
    private final WeakReference<EtvCastManager> mCastManagerRef = new WeakReference<>(this);

    /** List of Chromecast listeners. */
    private final ArrayList<EtvCastListener> mCastListeners = new ArrayList<>();

    /** Connection to the Chromecast media player. */
    private volatile GoogleApiClient mApiClient;

    /** Application ID. */
    private String mAppId;

    /** Flag indicating there's an active Chromecast app. */
    private boolean mAppStarted;

    /** Cast device listener. */
    private Cast.Listener mCastListener;

    /** Context. */
    private WeakReference<Context> mContext;

    /** Handler for executing tasks on the media player thread. */
    private Handler mHandler;

    /** Flag indicating a connection is currently being attempted to the Chromecast. */
    private boolean mIsConnecting;

    /** MediaRouteSelector to use. */
    private MediaRouteSelector mMediaRouteSelector;

    /** MediaRouter to use. */
    private MediaRouter mMediaRouter;

    /** MediaRoute callback to receive Chromecast device info. */
    private EtvMediaRouterCallback mMediaRouterCallback;

    /** Remote media player on the Chromecast device. */
    private RemoteMediaPlayer mRemoteMediaPlayer;

    /** Flag indicating the remote media player is connected. */
    private volatile boolean mRemoteMediaPlayerConnected;

    /** Currently selected Chromecast device. */
    private CastDevice mSelectedDevice;

    /** Session ID for the streaming app. */
    private String mSessionId;

    /** Media player thread. */
    private HandlerThread mThread;

    /** Flag indicating a reconnect with the Chromecast is being attempted. */
    private boolean mWaitingForChromecastReconnect;

    /** Private constructor. */
    private EtvCastManager() {
        // Prevent instantiation outside of itself
    }

    /**
     * Get the singleton instance.
     * @return EtvCastManager
     */
    public static EtvCastManager getInstance() {
        // Every static method and every callback in this class works on this one instance, so all
        // connection and playback state is shared process-wide.
        return Holder.INSTANCE;
    }

    /** Called when the Chromecast metadata has been updated. */
    @Override
    public void onMetadataUpdated() {
        // Only logs, and only in debug mode; a metadata change triggers no other action.
        if (ETVClient.isDebugEnabled()) {
            Log.d(TAG, "Chromecast metadata updated");
        }
    }

    /** Called when the Chromecast status has been updated. */
    @Override
    public void onStatusUpdated() {
        // mRemoteMediaPlayer is set only by setRemoteMediaPlayer, which onResult calls after a
        // successful launch or join, so status updates before that point are logged and dropped.
        if (getInstance().mRemoteMediaPlayer == null) {
            if (ETVClient.isDebugEnabled()) {
                Log.e(TAG, "Chromecast is remote media player doesn't exist");
            }
        } else {
            // The state switch is purely diagnostic and runs only in debug mode when a media
            // status is present.
            if (ETVClient.isDebugEnabled() && getInstance().mRemoteMediaPlayer.getMediaStatus() != null) {
                switch (getInstance().mRemoteMediaPlayer.getMediaStatus().getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_UNKNOWN:
                        Log.v(TAG, String.format("Chromecast is doing something weird"));
                        break;
                    case MediaStatus.PLAYER_STATE_IDLE:
                        Log.v(TAG, String.format("Chromecast is idle"));
                        break;
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        Log.v(TAG, String.format("Chromecast is playing"));
                        break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        Log.v(TAG, String.format("Chromecast is paused"));
                        break;
                    case MediaStatus.PLAYER_STATE_BUFFERING:
                        Log.v(TAG, String.format("Chromecast is buffering"));
                        break;
                    default:
                        Log.v(TAG, String.format("Chromecast is API is doing something weird"));
                        break;
                }
            }
            // Advancing needs a client, a status, an idle player and an idle reason of finished;
            // an idle player stopped for any other reason does not advance. For example, a video
            // reaching its end reports IDLE with IDLE_REASON_FINISHED, and each status update
            // carrying that pair calls requestAdvance.
            if (ETVClient.getInstance() != null && getInstance().mRemoteMediaPlayer.getMediaStatus() != null
                    && getInstance().mRemoteMediaPlayer.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                    && getInstance().mRemoteMediaPlayer.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                // Playback ended; automatically advance to the next one
                ETVClient.getInstance().requestAdvance();
            }
        }
    }

    /**
     * Called when the Chromecast has connected.
     * @param bundle Bundle
     */
    @Override
    public void onConnected(Bundle bundle) {
        // The flag is set by onConnectionSuspended and cleared by connectToDevice, so a fresh
        // client launches the receiver app while a resumed one joins the session that was already
        // running.
        if (mWaitingForChromecastReconnect) {
            // We reconnected
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "Reconnected to Chromecast");
            }
            // Cleared before joining so that a later, separate connect on this client takes the
            // launch branch instead of being treated as another resume.
            mWaitingForChromecastReconnect = false;
            // joinApp posts to the handler thread, so it needs start to have created mHandler; its
            // result reaches onResult.
            joinApp();
        } else {
            // We launched the App for the first time
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "Connected to Chromecast");
            }
            // launchApp runs on the calling thread and reports back through onResult, which
            // creates the remote media player.
            launchApp();
        }
    }

    /**
     * Called when the Chromecast connection has been suspended.
     * @param i int
     */
    @Override
    public void onConnectionSuspended(int i) {
        // The cause code in i is not inspected; every suspension is handled the same way.
        if (ETVClient.isDebugEnabled()) {
            Log.v(TAG, "Connection to Chromecast suspended");
        }
        // Set before reconnect so that the onConnected that follows takes the join branch instead
        // of launching the app again.
        getInstance().mWaitingForChromecastReconnect = true;
        // reconnect also clears mAppStarted until onResult sets it again after the join.
        reconnect();
    }

    /**
     * Called when the Chromecast connection failed.
     * @param connectionResult ConnectionResult
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (ETVClient.isDebugEnabled()) {
            Log.e(TAG, String.format("Connection failed with error code %d", connectionResult.getErrorCode()));
        }
        // Clearing mIsConnecting, notifying listeners and showing the toast all need a live
        // Context, so if start never set the weak reference or its Context has been collected, the
        // failure is only logged.
        if (getInstance().mContext != null) {
            Context context = getInstance().mContext.get();
            if (context != null) {
                getInstance().mIsConnecting = false;
                for (EtvCastListener castListener : getInstance().mCastListeners) {
                    castListener.onChromecastConnectionFailed();
                }
                // A network error gets its own message; any other error code falls back to the
                // generic connection-failed text.
                switch (connectionResult.getErrorCode()) {
                    case ConnectionResult.NETWORK_ERROR:
                        Toast.makeText(
                                context, context.getString(R.string.chromecast_connection_failed_network_error),
                                Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(
                                context, context.getString(R.string.chromecast_connection_failed),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Callback for success or failure of a setup or control request.
     * @param applicationConnectionResult ApplicationConnectionResult
     */
    @Override
    public void onResult(Cast.ApplicationConnectionResult applicationConnectionResult) {
        // Both launchApp and joinApp register this singleton as the result callback, so this one
        // method finishes either path.
        Status status = applicationConnectionResult.getStatus();
        // Cleared on success and failure alike, so isChromecastConnecting turns false once the
        // launch or join settles.
        getInstance().mIsConnecting = false;
        if (status.isSuccess()) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "Successfully connected to Chromecast device");
            }
            // The session ID is kept for the stopApplication call in disconnectFromDevice.
            getInstance().mSessionId = applicationConnectionResult.getSessionId();
            getInstance().mAppStarted = true;
            // A fresh player replaces any earlier one on each successful launch or join, and
            // passing true registers it for receiver messages on the current mApiClient.
            setRemoteMediaPlayer(new RemoteMediaPlayer(), true);
            // Listeners hear onChromecastConnected only after the new player is in place.
            for (EtvCastListener castListener : mCastListeners) {
                castListener.onChromecastConnected();
            }
        } else {
            if (ETVClient.isDebugEnabled()) {
                Log.e(TAG, String.format("Failed to connect to Chromecast with status code %s", String.valueOf(status.getStatusCode())));
            }
            // A failed launch or join leaves mAppStarted and any previous player unchanged.
            for (EtvCastListener castListener : mCastListeners) {
                castListener.onChromecastConnectionFailed();
            }
        }
    }

    /**
     * Attach a Chromecast listener to this manager to receive callbacks.
     * @param pCastListener EtvCastListener
     */
    public static void attachListener(EtvCastListener pCastListener) {
        // Duplicates are not filtered, so attaching the same listener twice makes it receive every
        // callback twice.
        getInstance().mCastListeners.add(pCastListener);
    }

    /**
     * Connect to the selected Chromecast device.
     * @param pRouteInfo RouteInfo
     */
    public static void connectToDevice(MediaRouter.RouteInfo pRouteInfo) {
        // The route's extras carry the CastDevice; a route without one yields null and the method
        // stops after logging.
        getInstance().mSelectedDevice = CastDevice.getFromBundle(pRouteInfo.getExtras());
        if (getInstance().mSelectedDevice == null) {
            Log.e(TAG, "Chromecast device is null.");
        } else {
            // The Cast.Listener is created once and reused for every later client, since it only
            // reads the singleton's current fields.
            if (getInstance().mCastListener == null) {
                getInstance().mCastListener = new Cast.Listener() {
                    @Override
                    public void onApplicationDisconnected(int errorCode) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.e(TAG, String.format("Chromecast stopped with error code %d", errorCode));
                        }
                        // When the receiver app goes away, isApplicationStarted turns false,
                        // though mApiClient and the player are left in place.
                        EtvCastManager.getInstance().mAppStarted = false;
                        for (EtvCastListener castListener : EtvCastManager.getInstance().mCastListeners) {
                            castListener.onChromecastDisconnected();
                        }
                    }
                };
            }
            // Verbose Cast logging follows the SDK debug switch.
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(
                    getInstance().mSelectedDevice, getInstance().mCastListener)
                    .setVerboseLoggingEnabled(ETVClient.isDebugEnabled());
            // A new client launches the receiver app; only a suspended one rejoins it.
            getInstance().mWaitingForChromecastReconnect = false;
            // mContext comes from start, so start must run before any connection; the singleton
            // takes both connection callbacks, which lead to onConnected, onConnectionSuspended
            // and onConnectionFailed.
            getInstance().mApiClient = new GoogleApiClient.Builder(getInstance().mContext.get())
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(getInstance())
                    .addOnConnectionFailedListener(getInstance())
                    .build();
            // connect returns at once; the outcome arrives later through onConnected or
            // onConnectionFailed.
            getInstance().mApiClient.connect();
        }
    }

    /**
     * Detach a Chromecast listener from this manager.
     * @param pCastListener EtvCastListener
     */
    public static void detachListener(EtvCastListener pCastListener) {
        // Removes only the first matching entry; a listener that is not attached is ignored.
        getInstance().mCastListeners.remove(pCastListener);
    }

    /** Stop the current Chromecast playback and disconnect the Chromecast from the device. */
    public static void disconnectFromDevice() {
        if (ETVClient.isDebugEnabled()) {
            Log.v(TAG, "Disconnecting from the Chromecast device");
        }
        // The receiver app is stopped and the callbacks removed only when an app was started;
        // otherwise a client is only disconnected. The client and device are cleared and
        // listeners notified in every case.
        if (getInstance().mAppStarted) {
            // stopApplication is only sent over a connected client; its result is not awaited, and
            // the client is disconnected right after.
            if (getInstance().mApiClient.isConnected()) {
                Cast.CastApi.stopApplication(getInstance().mApiClient, getInstance().mSessionId);
                if (getInstance().mRemoteMediaPlayer != null) {
                    try {
                        // The receiver callback is removed by the player's namespace, matching the
                        // registration in setRemoteMediaPlayer; a failure here is logged and the
                        // teardown continues.
                        Cast.CastApi.removeMessageReceivedCallbacks(getInstance().mApiClient, getInstance().mRemoteMediaPlayer.getNamespace());
                    } catch (IOException ioe) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.e(TAG, "Failed to remove MessageReceivedCallback from Chromecast", ioe);
                        }
                    }
                }
                getInstance().mApiClient.disconnect();
            }
            // Cleared even when the client had already lost its connection, so the app is not
            // reported as running after this call.
            getInstance().mAppStarted = false;
        } else if (getInstance().mApiClient != null) {
            getInstance().mApiClient.disconnect();
        }
        // With the client gone, play, pause, the volume methods and sendChannelToDevice skip their
        // work until a new connection is made.
        getInstance().mApiClient = null;
        getInstance().mSelectedDevice = null;
        // Listeners are told even when no session existed, so every call ends with
        // onChromecastDisconnected for each listener.
        for (EtvCastListener castListener : getInstance().mCastListeners) {
            castListener.onChromecastDisconnected();
        }
        // stop ends the handler thread and clears mHandler, so start has to be called again before
        // play, pause, joinApp or sendChannelToDevice can post work.
        stop();
    }

    /**
     * Get a list of available Cast devices.
     * @return List<MediaRouter.RouteInfo>
     */
    public static List<MediaRouter.RouteInfo> getAvailableDevices() {
        // Returns an empty list, not null, when start has not yet set the router.
        List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        if (getInstance().mMediaRouter != null) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Looking for Chromecast devices among %d routes", getInstance().mMediaRouter.getRoutes().size()));
            }
            for (MediaRouter.RouteInfo route : getInstance().mMediaRouter.getRoutes()) {
                // Only remote-playback routes count as cast targets; the device's own local routes
                // are skipped.
                if (route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) {
                    routes.add(route);
                }
            }
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Found %d Chromecast device(s)", routes.size()));
            }
        }
        return routes;
    }

    /**
     * Get the flag indicating that the Chromecast application is active.
     * @return boolean
     */
    public static boolean isApplicationStarted() {
        // Set by onResult on a successful launch or join, and cleared by disconnectFromDevice, by
        // suspensions and when the receiver app disconnects.
        return getInstance().mAppStarted;
    }

    /**
     * Get the flag indicating whether or not the Chromecast is available.
     * @return boolean
     */
    public static boolean isChromecastAvailable() {
        // False before start creates the router callback; after that it depends on the route count
        // that EtvMediaRouterCallback keeps.
        return getInstance().mMediaRouterCallback != null
                && getInstance().mMediaRouterCallback.getRouteCount() > 0;
    }

    /**
     * Get the flag indicating whether or not the Chromecast is connecting.
     * @return boolean
     */
    public static boolean isChromecastConnecting() {
        // True from selectDevice until onResult, or until onConnectionFailed runs while a Context
        // is still held.
        return getInstance().mIsConnecting;
    }

    /**
     * Get the flag indicating whether or not the Chromecast remote media player is connected.
     * @return boolean
     */
    public static boolean isRemoteMediaPlayerConnected() {
        // Reflects whether the last setRemoteMediaPlayer call with pConnect true registered the
        // message callbacks; nothing else in this class changes it.
        return getInstance().mRemoteMediaPlayerConnected;
    }

    /** Join a Chromecast app. */
    private static void joinApp() {
        // Posted to the handler thread rather than run inline as launchApp is; mHandler must
        // exist, which start provides.
        getInstance().mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, "Joining Chromecast application");
                }
                // joinApplication rejoins the running session of mAppId; the answer arrives in
                // onResult, which rebuilds the remote player for the resumed connection.
                PendingResult<Cast.ApplicationConnectionResult> result = Cast.CastApi.joinApplication(
                        getInstance().mApiClient, getInstance().mAppId);
                if (result != null) {
                    result.setResultCallback(getInstance());
                }
            }
        });
    }

    /** Launch the Chromecast app. */
    private static void launchApp() {
        if (ETVClient.isDebugEnabled()) {
            Log.v(TAG, String.format("Launching Chromecast application %s", getInstance().mAppId));
        }
        // If the client dropped between onConnected and here, nothing is launched and
        // mIsConnecting stays true.
        if (getInstance().mApiClient.isConnected()) {
            // The false argument asks the Cast API not to relaunch the receiver if it is already
            // running, so an existing session is connected to instead.
            PendingResult<Cast.ApplicationConnectionResult> result = Cast.CastApi.launchApplication(
                    getInstance().mApiClient, getInstance().mAppId, false);
            if (result != null) {
                result.setResultCallback(getInstance());
            }
        }
    }

    /** Notify listeners that the Chromecast is available. */
    protected static void notifyAvailable() {
        // Passes the availability change to every attached listener in attach order.
        for (EtvCastListener castListener : getInstance().mCastListeners) {
            castListener.onChromecastAvailable();
        }
    }

    /** Notify listeners that the Chromecast is unavailable. */
    protected static void notifyUnavailable() {
        // Passes the unavailability change to every attached listener in attach order.
        for (EtvCastListener castListener : getInstance().mCastListeners) {
            castListener.onChromecastUnavailable();
        }
    }

    /** Pause the Chromecast. */
    public void pause() {
        // Nothing is posted once stop has cleared mHandler, so pause then does nothing.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each guard below logs in debug mode and drops the request; none of them
                    // retries it.
                    EtvCastManager castMananger = getInstance().mCastManagerRef.get();
                    if (castMananger == null) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.e(TAG, "Chromecast manager does not exist");
                        }
                    } else {
                        if (getInstance().mRemoteMediaPlayer == null) {
                            if (ETVClient.isDebugEnabled()) {
                                Log.e(TAG, "Chromecast remote media player does not exist");
                            }
                        } else {
                            if (getInstance().mApiClient == null) {
                                if (ETVClient.isDebugEnabled()) {
                                    Log.e(TAG, "Chromecast API does not exit");
                                }
                            } else {
                                // A disconnected client is only asked to connect and this pause
                                // request is dropped, so the caller must call pause again once
                                // connected.
                                if (!getInstance().mApiClient.isConnected()) {
                                    if (ETVClient.isDebugEnabled()) {
                                        Log.w(TAG, "Chromecast API client is not connected; connecting");
                                    }
                                    getInstance().mApiClient.connect();
                                } else {
                                    // Both awaits block the handler thread, which is why the work
                                    // is posted there; requestStatus is awaited first so that
                                    // getMediaStatus reflects the receiver's current session.
                                    PendingResult<RemoteMediaPlayer.MediaChannelResult> statusResult = getInstance().mRemoteMediaPlayer
                                            .requestStatus(getInstance().mApiClient);
                                    statusResult.await();
                                    // A null status means no media session is loaded on the
                                    // receiver, so there is nothing to pause.
                                    if (getInstance().mRemoteMediaPlayer.getMediaStatus() == null) {
                                        if (ETVClient.isDebugEnabled()) {
                                            Log.w(TAG, "No remote media player session.");
                                        }
                                    } else {
                                        PendingResult<RemoteMediaPlayer.MediaChannelResult> mediaChannelResult = getInstance().mRemoteMediaPlayer
                                                .pause(getInstance().mApiClient);
                                        mediaChannelResult.await();
                                        if (ETVClient.isDebugEnabled()) {
                                            Log.v(TAG, "Chromecast media player paused.");
                                        }
                                        // ETVClient is told once the pause call returns; the
                                        // awaited result is not checked first.
                                        ETVClient.getInstance().paused();
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Play a media file on the Chromecast.
     * @param pMediaInfo MediaInfo
     * @param pPosition position to play the video from
     */
    public void play(final MediaInfo pMediaInfo, final long pPosition) {
        // As with pause, a cleared mHandler means the request is silently dropped.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    EtvCastManager castMananger = mCastManagerRef.get();
                    if (castMananger == null) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.e(TAG, "Chromecast manager does not exist");
                        }
                    } else {
                        if (getInstance().mRemoteMediaPlayer == null) {
                            if (ETVClient.isDebugEnabled()) {
                                Log.e(TAG, "Chromecast remote media player does not exist");
                            }
                        } else {
                            if (getInstance().mApiClient == null) {
                                if (ETVClient.isDebugEnabled()) {
                                    Log.e(TAG, "Chromecast API does not exit");
                                }
                            } else {
                                // As in pause, a disconnected client is only reconnected and this
                                // request is not retried.
                                if (!getInstance().mApiClient.isConnected()) {
                                    if (ETVClient.isDebugEnabled()) {
                                        Log.w(TAG, "Chromecast API client is not connected; connecting");
                                    }
                                    getInstance().mApiClient.connect();
                                } else {
                                    // Content IDs are compared to tell a resume from a new load;
                                    // for example, asking again for the URL already loaded just
                                    // resumes and ignores pPosition, while any other URL is loaded
                                    // at pPosition.
                                    if (getInstance().mRemoteMediaPlayer.getMediaInfo() != null
                                            && getInstance().mRemoteMediaPlayer.getMediaInfo().getContentId().equals(pMediaInfo.getContentId())) {
                                        // Same media already loaded; resume playback
                                        PendingResult<RemoteMediaPlayer.MediaChannelResult> mediaChannelResult = getInstance().mRemoteMediaPlayer
                                                .play(getInstance().mApiClient);
                                        mediaChannelResult.await();
                                        Log.v(TAG, "Resume remote media on Chromecast");
                                    } else {
                                        // A player that is not idle is paused first and that pause
                                        // awaited, so the old media is paused before the load
                                        // request is sent.
                                        if (getInstance().mRemoteMediaPlayer.getMediaStatus() != null
                                                && getInstance().mRemoteMediaPlayer.getMediaStatus().getPlayerState() != MediaStatus.PLAYER_STATE_IDLE) {
                                            if (ETVClient.isDebugEnabled()) {
                                                Log.v(TAG, "Stopped remote media on Chromecast");
                                            }
                                            getInstance().mRemoteMediaPlayer.pause(getInstance().mApiClient).await();
                                        }
                                        // Load the media into the player explicitly
                                        PendingResult<RemoteMediaPlayer.MediaChannelResult> mediaChannelResult = getInstance().mRemoteMediaPlayer.load(
                                                getInstance().mApiClient, pMediaInfo, true, pPosition);
                                        // The true argument starts playback as soon as the load
                                        // completes, from pPosition milliseconds.
                                        mediaChannelResult.await();
                                        if (ETVClient.isDebugEnabled()) {
                                            Log.v(TAG, "Played remote media on Chromcast");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /** Reconnect with Chromecast. */
    private static void reconnect() {
        // The app counts as stopped until onResult confirms the join that follows the reconnect.
        getInstance().mAppStarted = false;
        if (getInstance().mApiClient == null) {
            if (ETVClient.isDebugEnabled()) {
                Log.e(TAG, "Failed to reconnect; Google API client doesn't exist.");
            }
        } else {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "Reconnecting to Chromecast");
            }
            // Reuses the existing client; onConnected then sees mWaitingForChromecastReconnect and
            // joins rather than launches.
            getInstance().mApiClient.connect();
        }
    }

    /** Scan for Chromecast devices. */
    public static void scanForDevices() {
        // All three are set together by start, so this amounts to a not-started check.
        if (getInstance().mMediaRouter == null || getInstance().mMediaRouteSelector == null || getInstance().mMediaRouterCallback == null) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "Chromecast is not enabled.");
            }
        } else {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Checking for Chromecast devices; %d already", getInstance().mMediaRouter.getRoutes().size()));
            }
            // Removing before adding keeps the callback registered once, so repeated scans do not
            // stack duplicate callbacks; the active-scan flag asks the router to search for
            // devices actively.
            getInstance().mMediaRouter.removeCallback(getInstance().mMediaRouterCallback);
            getInstance().mMediaRouter.addCallback(getInstance().mMediaRouteSelector, getInstance().mMediaRouterCallback,
                    MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
    }

    /**
     * Select a Chromecast device.
     * @param pRoute RouteInfo
     */
    public static void selectDevice(MediaRouter.RouteInfo pRoute) {
        if (getInstance().mMediaRouter != null) {
            // Marked as connecting before any work, so isChromecastConnecting is already true
            // while the router switch is pending.
            getInstance().mIsConnecting = true;
            // A route that is not current is handed to the router to select; when the requested
            // route is already selected, that step is skipped and the connection is made directly.
            if (getInstance().mMediaRouter.getSelectedRoute() == null
                    || !getInstance().mMediaRouter.getSelectedRoute().getId().equals(pRoute.getId())) {
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, "Selecting Chromecast device.");
                }
                getInstance().mMediaRouter.selectRoute(pRoute);
            } else {
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, "Connecting to Chromecast device.");
                }
                connectToDevice(pRoute);
            }
            // Listeners hear onChromecastConnecting in both branches, after the connection has
            // been started or the route selection requested.
            for (EtvCastListener castListener : getInstance().mCastListeners) {
                castListener.onChromecastConnecting();
            }
        }
    }

    /**
     * Send the selected channel to the Chromecast device.
     * @param pChannelInfo ChannelInfo
     */
    public static void sendChannelToDevice(final ETVChannelInfo pChannelInfo) {
        // Like play and pause, nothing is posted while stop has cleared mHandler. A channel without
        // videos has no first video to send.
        if (pChannelInfo != null && pChannelInfo.getVideos() != null && !pChannelInfo.getVideos().isEmpty()
                && getInstance().mHandler != null) {
            // The video count is captured now and boxed into the object used as the monitor
            // between this thread and the YouTube lookup callback; the loop below covers only that
            // many videos, even if the list changes before the task runs.
            final Integer lock = pChannelInfo.getVideos().size();
            getInstance().mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Nothing is sent while the client is missing or disconnected, or before a
                    // launch or join has made the remote player.
                    if (getInstance().mApiClient != null && getInstance().mApiClient.isConnected()
                            && getInstance().mRemoteMediaPlayer != null) {
                        // A channel is only sent when the receiver reports a media session; with
                        // none, the request is logged and dropped.
                        PendingResult<RemoteMediaPlayer.MediaChannelResult> statusResult = getInstance().mRemoteMediaPlayer
                                .requestStatus(getInstance().mApiClient);
                        statusResult.await();
                        if (getInstance().mRemoteMediaPlayer.getMediaStatus() == null) {
                            if (ETVClient.isDebugEnabled()) {
                                Log.w(TAG, "No remote media player session.");
                            }
                        } else {
                            if (ETVClient.isDebugEnabled()) {
                                Log.v(TAG, String.format(
                                        "Sending channel %s (%s) to Chromecast device.", pChannelInfo.getId(), pChannelInfo.getTitle()));
                            }
                            // The cast metadata carries the channel title and logo, while the
                            // per-video list travels separately as custom data.
                            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
                            metadata.putString(MediaMetadata.KEY_TITLE, pChannelInfo.getTitle());
                            metadata.addImage(new WebImage(Uri.parse(pChannelInfo.getLogoUrl())));
                            // mediaData takes the form {videos: [{thumbnail, title, url,
                            // externalId}, ...], current: position}, using the METADATA_KEY
                            // constants as field names.
                            JSONObject mediaData = new JSONObject();
                            JSONArray channelData = new JSONArray();
                            // The monitor is held through the whole loop; lock.wait inside
                            // releases it so the callback's synchronized block can enter and
                            // notify, and the loop resumes once it holds the monitor again.
                            synchronized (lock) {
                                for (int i = 0; i < lock; i ++) {
                                    JSONObject videoData = new JSONObject();
                                    final ETVVideoInfo videoInfo = pChannelInfo.getVideos().get(i);
                                    // Player 1 is YouTube; resolve its direct URL once before sending
                                    if (videoInfo.getPlayer() == ETVVideoInfo.TYPE_YOUTUBE && !videoInfo.hasCheckedDirectData()) {
                                        EtvYouTubeDirectDataTask directDataTask = new EtvYouTubeDirectDataTask();
                                        directDataTask.setCallback(new EtvYouTubeDirectDataTask.Callback() {
                                            @Override
                                            public void onComplete(String url) {
                                                // Marked as checked even when no URL came back, so a
                                                // later send does not ask again; the existing video
                                                // URL is kept then.
                                                videoInfo.setDirectDataChecked(true);
                                                if (url != null) {
                                                    videoInfo.setYouTubeDirectUrl(url);
                                                    videoInfo.setVideoUrl(url);
                                                }
                                                // Takes the monitor that the waiting thread released
                                                // in wait, so notify wakes it.
                                                synchronized (lock) {
                                                    lock.notify();
                                                }
                                            }
                                        });
                                        // The task starts while this thread still holds the
                                        // monitor, and the callback cannot notify until wait
                                        // releases it, so the wake-up cannot come before the wait.
                                        directDataTask.execute(videoInfo.getExternalId());
                                        try {
                                            if (ETVClient.isDebugEnabled()) {
                                                Log.v(TAG, String.format(
                                                        "YouTube data query for video %s (%s)", videoInfo.getId(), videoInfo.getTitle()));
                                            }
                                            // Any exception while waiting, including an interrupt,
                                            // is logged and the video is sent with whatever URL it
                                            // has.
                                            lock.wait();
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Cast manager interrupted while waiting for YouTubeDataTask", ex);
                                        }
                                    }
                                    // A JSONException for one video skips only that entry; since
                                    // JSONArray.put at an index pads gaps with null, a later video
                                    // still lands at its own index and the skipped slot holds
                                    // null.
                                    try {
                                        videoData.put(METADATA_KEY_THUMBNAIL_URL, videoInfo.getLogoUrl());
                                        videoData.put(METADATA_KEY_TITLE, videoInfo.getTitle());
                                        videoData.put(METADATA_KEY_VIDEO_URL, videoInfo.getVideoUrl());
                                        videoData.put(METADATA_KEY_EXTERNAL_ID, videoInfo.getExternalId());
                                        channelData.put(i, videoData);
                                    } catch (JSONException jsone) {
                                        continue;
                                    }
                                }
                                try {
                                    // If either top-level field fails, nothing is sent for this
                                    // channel.
                                    mediaData.put("videos", channelData);
                                    mediaData.put("current", pChannelInfo.getCurrentPosition());
                                } catch (JSONException jsone) {
                                    if (ETVClient.isDebugEnabled()) {
                                        Log.e(TAG, String.format(
                                                "Unable to build JSON for channel %s (%s)", pChannelInfo.getId(), pChannelInfo.getTitle()), jsone);
                                    }
                                    return;
                                }
                                // The first video's URL, read after any YouTube resolution above,
                                // becomes the content ID; the content type is always video/mp4 and
                                // the stream is marked buffered.
                                MediaInfo mediaInfo = new MediaInfo.Builder(pChannelInfo.getVideos().get(0).getVideoUrl())
                                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                        .setMetadata(metadata)
                                        .setContentType("video/mp4")
                                        .setCustomData(mediaData)
                                        .build();
                                // mApiClient is read again because disconnectFromDevice on another
                                // thread can clear it while the lookups above wait.
                                if (getInstance().mApiClient == null) {
                                    if (ETVClient.isDebugEnabled()) {
                                        Log.e(TAG, "Chromecast API does not exit");
                                    }
                                } else {
                                    if (ETVClient.isDebugEnabled()) {
                                        Log.v(TAG, String.format(
                                                "Playing channel %s (%s) at position %d.", pChannelInfo.getId(), pChannelInfo.getTitle(),
                                                pChannelInfo.getCurrentPosition()));
                                    }
                                    // Starts from zero unless the same first-video URL is already
                                    // loaded, in which case the current stream position is kept;
                                    // for example, re-sending a channel 90 seconds into its first
                                    // video continues at 90 seconds instead of restarting.
                                    long currentPosition = 0;
                                    if (getInstance().mRemoteMediaPlayer.getMediaInfo() != null
                                            && getInstance().mRemoteMediaPlayer.getMediaInfo().getContentId().equals(mediaInfo.getContentId())) {
                                        currentPosition = getInstance().mRemoteMediaPlayer.getMediaStatus().getStreamPosition();
                                    }
                                    PendingResult<RemoteMediaPlayer.MediaChannelResult> mediaChannelResult = getInstance().mRemoteMediaPlayer
                                            .load(getInstance().mApiClient, mediaInfo, true, currentPosition, mediaData);
                                    mediaChannelResult.await();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Setup the remote media player with the associated callbacks.
     * @param pRemoteMediaPlayer RemoteMediaPlayer
     * @param pConnect boolean
     */
    public static void setRemoteMediaPlayer(RemoteMediaPlayer pRemoteMediaPlayer, boolean pConnect) {
        // Replaces the current player and makes this singleton its status and metadata listener,
        // so onStatusUpdated drives automatic advancing for it.
        getInstance().mRemoteMediaPlayer = pRemoteMediaPlayer;
        getInstance().mRemoteMediaPlayer.setOnMetadataUpdatedListener(getInstance());
        getInstance().mRemoteMediaPlayer.setOnStatusUpdatedListener(getInstance());
        // With pConnect false the player only gets listeners and no receiver-message channel, and
        // mRemoteMediaPlayerConnected is left unchanged.
        if (pConnect) {
            try {
                // Registers the player for messages on its namespace over mApiClient; the
                // connected flag records whether that worked, and the volume methods require it to
                // be true.
                Cast.CastApi.setMessageReceivedCallbacks(
                        getInstance().mApiClient, getInstance().mRemoteMediaPlayer.getNamespace(), getInstance().mRemoteMediaPlayer);
                getInstance().mRemoteMediaPlayerConnected = true;
            } catch (IOException ioe) {
                if (ETVClient.isDebugEnabled()) {
                    Log.e(TAG, "Failed to connect to remote media player.", ioe);
                }
                getInstance().mRemoteMediaPlayerConnected = false;
            }
        }
    }

    /**
     * Start the Chromecast manager.
     * @param pChromecastAppId String
     * @param pContext Context
     */
    public static void start(String pChromecastAppId, Context pContext) {
        // The thread is created only once per start and stop cycle; a second start reuses the
        // running thread.
        if (getInstance().mThread == null) {
            getInstance().mThread = new HandlerThread("EtvCastManagerThread", -1);
            getInstance().mThread.start();
        }
        // getLooper waits for the started thread's looper and returns null only if the thread has
        // already ended, in which case mHandler is left as it was.
        if (getInstance().mThread.getLooper() != null) {
            getInstance().mHandler = new Handler(getInstance().mThread.getLooper());
        }

        // The app ID feeds both the selector's cast category and the launch and join calls.
        getInstance().mAppId = pChromecastAppId;
        // Only a weak reference to the Context is kept, so connections and failure toasts need the
        // caller's Context to stay alive.
        getInstance().mContext = new WeakReference<>(pContext);
        getInstance().mMediaRouter = MediaRouter.getInstance(pContext);
        // A route qualifies through any one of the listed categories: the receiver app's cast
        // category, or generic remote playback, live video or live audio.
        getInstance().mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(getInstance().mAppId))
                .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                .addControlCategory("android.media.intent.category.LIVE_VIDEO")
                .addControlCategory("android.media.intent.category.LIVE_AUDIO")
                .build();
        // A fresh callback is made on each start; scanForDevices is what registers it with the
        // router.
        getInstance().mMediaRouterCallback = new EtvMediaRouterCallback();
    }

    /** Stop the media player thread. */
    public static void stop() {
        // quitSafely, available from API 18, lets messages already due run before the loop ends,
        // while quit drops everything pending, so work already posted by play, pause or
        // sendChannelToDevice may still run on newer devices but not on older ones.
        if (getInstance().mThread != null) {
            if (Build.VERSION.SDK_INT >= 18) {
                getInstance().mThread.quitSafely();
            } else {
                getInstance().mThread.quit();
            }
            // Clearing mHandler makes later play, pause and sendChannelToDevice calls do nothing
            // until start runs again.
            getInstance().mHandler = null;
            getInstance().mThread = null;
        }
    }

    /** Decrease the volume of the Chromecast playback. */
    public static void volumeDecrease() {
        // A volume change needs a player whose message callbacks were registered and a connected
        // client; otherwise the call does nothing.
        if (getInstance().mRemoteMediaPlayer != null && getInstance().mRemoteMediaPlayerConnected
                && getInstance().mApiClient != null && getInstance().mApiClient.isConnected()) {
            double volume = Cast.CastApi.getVolume(getInstance().mApiClient);
            // The step is clamped at the bottom: from 0.05, subtracting 0.1 gives -0.05, which
            // Math.max raises to 0.0; at 0.0 nothing is sent.
            if (volume > VOLUME_MIN) {
                try {
                    // Any exception from setVolume is logged and not rethrown.
                    Cast.CastApi.setVolume(getInstance().mApiClient, Math.max(volume - VOLUME_STEP, VOLUME_MIN));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to decrease Chromecast volume", e);
                }
            }
        }
    }

    /** Increase the volume of the Chromecast playback. */
    public static void volumeIncrease() {
        if (getInstance().mRemoteMediaPlayer != null && getInstance().mRemoteMediaPlayerConnected
                && getInstance().mApiClient != null && getInstance().mApiClient.isConnected()) {
            double volume = Cast.CastApi.getVolume(getInstance().mApiClient);
            // Mirrors volumeDecrease: from 0.95 the sum 1.05 is capped at 1.0 by Math.min, and at
            // 1.0 nothing is sent.
            if (volume < VOLUME_MAX) {
                try {
                    Cast.CastApi.setVolume(getInstance().mApiClient, Math.min(volume + VOLUME_STEP, VOLUME_MAX));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to increase Chromecast volume", e);
                }
            }
        }
    }

    /** Holder. */
    private static class Holder {

        /**
         * Created by the JVM when Holder is first used from getInstance, which makes creation lazy
         * and happen once, even with concurrent first callers.
         */
        static final EtvCastManager INSTANCE = new EtvCastManager();

    }

}
