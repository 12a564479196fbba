/*
 * Relays YouTube player state callbacks for one list position to the channel adapter that owns
 * that position and to the ETVClient singleton. Every handler that acts first resolves the adapter
 * through a weak reference and returns with a warning if it is gone. On load, if the loaded video
 * id matches the video info at the position, it reports the video prepared, records its duration
 * and resumes from a saved position, then tells the adapter to start. On end it clears the saved
 * position and requests an advance. On error it reports a numeric code and tells the adapter
 * whether to retry.
 */
package com.quavetro.sdk.youtube;

import com.quavetro.sdk.ETVChannelAdapter;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVVideoInfo;
import com.quavetro.sdk.EtvUtils;
import com.google.android.youtube.player.YouTubePlayer;

import java.lang.ref.WeakReference;

public class EtvYouTubePlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {

    private static final String TAG = "EtvYouTubePlayerStateChangeListener";

    /**
     * Held weakly so this listener does not keep the adapter alive; every handler that uses it
     * must null-check the result of get().
     */
    private final WeakReference<ETVChannelAdapter> mChannelAdapter;
    /**
     * Every adapter lookup, log line and start or error call uses this fixed position, so a
     * listener instance belongs to exactly one slot.
     */
    private final int mPosition;

    public EtvYouTubePlayerStateChangeListener(ETVChannelAdapter pChannelAdapter, int pPosition) {
        mChannelAdapter = new WeakReference<ETVChannelAdapter>(pChannelAdapter);
        mPosition = pPosition;
    }

    @Override
    public void onLoading() {
        EtvUtils.v(TAG, String.format("Loading YouTube video at position %d", mPosition));
    }

    @Override
    public void onLoaded(String pVideoId) {
        ETVChannelAdapter channelAdapter = mChannelAdapter.get();

        // Don't continue if we don't have an adapter, something is seriously wrong
        if (channelAdapter == null) {
            EtvUtils.w(TAG, String.format("Unexpected missing adapter at position %d", mPosition));
            return;
        }

        EtvUtils.v(TAG, String.format("Loaded YouTube video at position %d", mPosition));

        YouTubePlayer youTubePlayer = channelAdapter.getYouTubePlayerAt(mPosition);
        ETVVideoInfo videoInfo = channelAdapter.getVideoInfoAt(mPosition);

        // The id check keeps duration and seek from being applied when the player at this position
        // is holding a different video than the info describes; startAt below still runs either
        // way.
        if (youTubePlayer != null && videoInfo != null && videoInfo.getExternalId().equals(pVideoId)) {
            // Report the video as prepared
            ETVClient.getInstance().videoPrepared(videoInfo);

            // Set the duration of this video
            videoInfo.setDuration(youTubePlayer.getDurationMillis());

            // If we were part-way through this video, pick up where we left off
            if (videoInfo.getCurrentPosition() > 0) {
                // Only a positive saved position seeks, so a video whose position is 0 plays from
                // its start.
                youTubePlayer.seekToMillis(videoInfo.getCurrentPosition());
            }
        }

        // Called even when the player or info is missing or the id does not match, so the adapter
        // is told to start this position in every case where it exists.
        channelAdapter.startAt(mPosition);
    }

    @Override
    public void onAdStarted() {
        EtvUtils.v(TAG, String.format("YouTube ad started at position %d", mPosition));
    }

    @Override
    public void onVideoStarted() {
        EtvUtils.v(TAG, String.format("YouTube video started at position %d", mPosition));
    }

    /**
     * Unlike load and error, ending does not call back into the adapter; moving to the next video
     * is left to ETVClient.
     */
    @Override
    public void onVideoEnded() {
        ETVChannelAdapter channelAdapter = mChannelAdapter.get();

        // Don't continue if we don't have an adapter, something is seriously wrong
        if (channelAdapter == null) {
            EtvUtils.w(TAG, String.format("Unexpected missing adapter at position %d", mPosition));
            return;
        }

        EtvUtils.v(TAG, String.format("YouTube video ended at position %d", mPosition));

        YouTubePlayer youTubePlayer = channelAdapter.getYouTubePlayerAt(mPosition);
        ETVVideoInfo videoInfo = channelAdapter.getVideoInfoAt(mPosition);

        if (youTubePlayer != null && videoInfo != null) {
            // Resetting to 0 means a later load of this same video starts over instead of seeking
            // to where it finished.
            videoInfo.setCurrentPosition(0);
        }

        // Request that the system advance to the next video
        ETVClient.getInstance().requestAdvance();
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason pReason) {
        ETVChannelAdapter channelAdapter = mChannelAdapter.get();

        // Don't continue if we don't have an adapter, something is seriously wrong
        if (channelAdapter == null) {
            EtvUtils.w(TAG, String.format("Unexpected missing adapter at position %d", mPosition));
            return;
        }

        // Stays false unless the switch below sets it: autoplay disabled, internal, network, not
        // playable, unexpected service disconnection and any unlisted reason retry; the other six
        // reasons do not.
        boolean doRetry = false;

        // Each listed reason is reported to playbackError with a fixed code from 1 to 12, and any
        // other reason with -1; for example NETWORK_ERROR reports 6 and sets a retry.
        switch (pReason) {
            case AUTOPLAY_DISABLED:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), 1);
                EtvUtils.w(TAG, String.format("YouTube error (autoplay disabled) at position %d", mPosition));
                doRetry = true;
                break;
            case BLOCKED_FOR_APP:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), 2);
                EtvUtils.w(TAG, String.format("YouTube error (blocked for this app) at position %d", mPosition));
                break;
            case EMBEDDING_DISABLED:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), 3);
                EtvUtils.w(TAG, String.format("YouTube error (embedding disabled) at position %d", mPosition));
                break;
            case EMPTY_PLAYLIST:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition),  4);
                EtvUtils.w(TAG, String.format("YouTube error (empty playlist) at position %d", mPosition));
                break;
            case INTERNAL_ERROR:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), 5);
                EtvUtils.w(TAG, String.format("YouTube error (internal) at position %d", mPosition));
                doRetry = true;
                break;
            case NETWORK_ERROR:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), 6);
                doRetry = true;
                EtvUtils.w(TAG, String.format("YouTube error (network) at position %d", mPosition));
                break;
            case NOT_PLAYABLE:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), 7);
                EtvUtils.w(TAG, String.format("YouTube error (not playable) at position %d", mPosition));
                doRetry = true;
                break;
            case PLAYER_VIEW_TOO_SMALL:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), 8);
                EtvUtils.w(TAG, String.format("YouTube error (view too small) at position %d", mPosition));
                break;
            case UNAUTHORIZED_OVERLAY:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), 9);
                EtvUtils.w(TAG, String.format("YouTube error (unauthorized overlay) at position %d", mPosition));
                break;
            case UNEXPECTED_SERVICE_DISCONNECTION:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), 10);
                EtvUtils.w(TAG, String.format("YouTube error (unexpected service disconnection) at position %d", mPosition));
                doRetry = true;
                break;
            case USER_DECLINED_HIGH_BANDWIDTH:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), 11);
                EtvUtils.w(TAG, String.format("YouTube error (declined bandwidth use) at position %d", mPosition));
                break;
            case USER_DECLINED_RESTRICTED_CONTENT:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), 12);
                EtvUtils.w(TAG, String.format("YouTube error (declined restricted content) at position %d", mPosition));
                break;
            default:
                ETVClient.playbackError(channelAdapter.getVideoInfoAt(mPosition), -1);
                EtvUtils.w(TAG, String.format("YouTube error (unknown) at position %d", mPosition));
                doRetry = true;
                break;
        }

        // Runs after the error is reported and logged, handing the retry decision to the adapter
        // for this position.
        channelAdapter.errorAt(mPosition, doRetry);
    }

}
