/*
 * Handles playback events from the YouTube player at one adapter position. It looks up the player
 * and video info from the adapter on each event instead of holding them. onPaused saves the
 * player's time into the video info, and onPlaying compares against that saved time to resume by
 * seeking before it reports playback, so the two share state through ETVVideoInfo. Seeks are
 * reported to the client; buffering and stop events send no report.
 */
package com.quavetro.sdk.youtube;

import android.util.Log;

import com.quavetro.sdk.ETVChannelAdapter;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVVideoInfo;
import com.quavetro.sdk.EtvUtils;
import com.google.android.youtube.player.YouTubePlayer;

import java.lang.ref.WeakReference;

public class EtvYouTubePlaybackEventListener implements
		YouTubePlayer.PlaybackEventListener {

	private static final String TAG = "EtvYouTubePlaybackEventListener";
	/**
	 * Weak so that this listener, which the player holds, does not keep the adapter alive; once it
	 * is cleared, each event is logged and ignored.
	 */
	private final WeakReference<ETVChannelAdapter> mChannelAdapterRef;
	private final int mPosition;

	public EtvYouTubePlaybackEventListener(
			final ETVChannelAdapter pChannelAdapter, final int pPosition) {
		mChannelAdapterRef = new WeakReference<ETVChannelAdapter>(
				pChannelAdapter);
		mPosition = pPosition;
	}

	@Override
	public void onBuffering(boolean pIsBuffering) {
	}

	@Override
	public void onPaused() {
		ETVChannelAdapter channelAdapter = mChannelAdapterRef.get();
		if (channelAdapter == null) {
			EtvUtils.w(TAG, String.format("Unexpected missing adapter at position %d", mPosition));
		} else {
			YouTubePlayer player = channelAdapter.getYouTubePlayerAt(mPosition);
			if (player == null) {
				EtvUtils.w(TAG, String.format("Unexpected missing player at position %d", mPosition));
			} else {
				ETVVideoInfo videoInfo = channelAdapter
						.getVideoInfoAt(mPosition);
				if (videoInfo == null) {
					EtvUtils.w(TAG, String.format("Unexpected missing video info at position %d", mPosition));
				} else {
					// Remember the playback position
					videoInfo.setCurrentPosition(player.getCurrentTimeMillis());

					// The client hears of the pause only after a position was saved; a missing
					// adapter, player or video info skips both steps.
					ETVClient.getInstance().paused();
				}
			}
		}
	}

	@Override
	public void onPlaying() {
		EtvUtils.v(TAG, String.format("Playback started at position %d", mPosition));
		ETVChannelAdapter channelAdapter = mChannelAdapterRef.get();
		if (channelAdapter == null) {
			EtvUtils.w(TAG, String.format("Unexpected missing adapter at position %d", mPosition));
		} else {
			YouTubePlayer player = channelAdapter.getYouTubePlayerAt(mPosition);
			if (player == null) {
				EtvUtils.w(TAG, String.format("Unexpected missing player at position %d", mPosition));
			} else {
				ETVVideoInfo videoInfo = channelAdapter
						.getVideoInfoAt(mPosition);
				if (videoInfo == null) {
					EtvUtils.w(TAG, String.format("Unexpected missing video info at position %d", mPosition));
				} else {
					// Example: paused at 42000 ms, the player restarts at 0; since 42000 > 0 it
					// seeks instead of reporting, and a later onPlaying at or past 42000 takes the
					// else branch and reports playback.
					if (videoInfo.getCurrentPosition() > player
							.getCurrentTimeMillis()) {
						// Seek to the stored position instead of reporting playback
						EtvUtils.v(TAG, String.format("Seeking to %d at position %d", videoInfo.getCurrentPosition(), mPosition));
						player.seekToMillis(videoInfo.getCurrentPosition());
					} else {
						ETVClient.videoPlayed(videoInfo);
					}
				}
			}
		}
	}

	@Override
	public void onSeekTo(int pTime) {
		ETVChannelAdapter channelAdapter = mChannelAdapterRef.get();
		if (channelAdapter == null) {
			EtvUtils.w(TAG, String.format("Unexpected missing adapter at position %d", mPosition));
		} else {
			YouTubePlayer player = channelAdapter.getYouTubePlayerAt(mPosition);
			if (player == null) {
				EtvUtils.w(TAG, String.format("Unexpected missing player at position %d", mPosition));
			} else {
				ETVVideoInfo videoInfo = channelAdapter
						.getVideoInfoAt(mPosition);
				if (videoInfo == null) {
					EtvUtils.w(TAG, String.format("Unexpected missing video info at position %d", mPosition));
				} else {
					EtvUtils.v(TAG, String.format("Seeking to %d at position %d", pTime, mPosition));
					// pTime is the seek target in milliseconds, as the player passes it.
					ETVClient.videoSeekTo(videoInfo, pTime);
				}
			}
		}
	}

	@Override
	public void onStopped() {
		// Only logs, and only in debug mode; stopping saves no position, unlike onPaused.
		if (ETVClient.getInstance().getDebugMode()) {
			Log.d(TAG, "onStopped: p=" + mPosition);
		}
	}
}
