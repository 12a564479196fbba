package com.quavetro.sdk.youtube;

import com.quavetro.sdk.ETVChannelAdapter;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.EtvUtils;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import java.lang.ref.WeakReference;

/**
 * Wires a newly created player into the adapter slot at mPosition. The adapter is held weakly, so
 * a pending initialization does not keep it alive.
 */
public class EtvYouTubeOnInitializedListener implements YouTubePlayer.OnInitializedListener {

	private static final String TAG = "EtvYouTubeOnInitializedListener";

	private final WeakReference<ETVChannelAdapter> mChannelAdapterRef;

	private final int mPosition;

	public EtvYouTubeOnInitializedListener(
			final ETVChannelAdapter pChannelAdapter, final int pPosition) {
		mChannelAdapterRef = new WeakReference<ETVChannelAdapter>(
				pChannelAdapter);
		mPosition = pPosition;
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider pProvider,
			YouTubePlayer pYouTubePlayer, boolean pWasRestored) {
		if (pWasRestored) {
			EtvUtils.v(TAG,
					String.format("Restored YouTubePlayer at position %d",
							mPosition));
		} else {
			EtvUtils.v(TAG,
					String.format("Initialized YouTubePlayer at position %d",
							mPosition));
		}

		/*
		 * Check if the weak reference is still valid.
		 * Should always be valid, but add a warning as to when it is not.
		 */
		ETVChannelAdapter channelAdapter = mChannelAdapterRef.get();
		// Without the adapter nothing is attached, and the player is never handed over.
		if (channelAdapter == null) {
			EtvUtils.w(TAG, String.format("Unexpected missing adapter at position %d", mPosition));
		} else {
			/*
			 * Listen for playback events
			 */
			pYouTubePlayer
					.setPlaybackEventListener(new EtvYouTubePlaybackEventListener(
							channelAdapter, mPosition));

			/*
			 * Listen for player state changes
			 */
			pYouTubePlayer
					.setPlayerStateChangeListener(new EtvYouTubePlayerStateChangeListener(
							channelAdapter, mPosition));

			/*
			 * Listen for changes in fullscreen
			 */
			pYouTubePlayer
					.setOnFullscreenListener(new EtvYouTubeOnFullscreenListener());

			/*
			 * Do not display the fullscreen button
			 */
			pYouTubePlayer.setShowFullscreenButton(false);

			/*
			 * Inform the channel adapter that the player is ready
			 */
			channelAdapter.setPlayerAt(mPosition, pYouTubePlayer);
			// prepareAt follows setPlayerAt, so the configured player is already stored at this
			// position when preparation starts.
			channelAdapter.prepareAt(mPosition);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider pProvider,
			YouTubeInitializationResult pYouTubeInitializationResult) {
		EtvUtils.w(TAG, String.format(
				"Failed to initialize YouTubePlayer at position %d: %s",
				mPosition, pYouTubeInitializationResult.toString()));

		/*
		 * Check if the weak reference is still valid.
		 * Should always be valid, but add a warning as to when it is not.
		 */
		ETVChannelAdapter channelAdapter = mChannelAdapterRef.get();
		// Without the adapter the failure is only logged; no position is marked and the player is
		// not disabled.
		if (channelAdapter == null) {
			EtvUtils.w(TAG, String.format("Unexpected missing adapter at position %d", mPosition));
		} else {
			/*
			 * Disable the YouTube player when the YouTube service is missing.
			 */
			if (pYouTubeInitializationResult
					.equals(YouTubeInitializationResult.SERVICE_MISSING)) {
				// SERVICE_MISSING turns the YouTube player off client-wide; any other failure only
				// marks this position as errored.
				ETVClient.setYouTubePlayerEnabled(false);
			}

			/*
			 * Inform the channel adapter an error has occurred.
			 */
			channelAdapter.errorAt(mPosition, true);
		}
	}
}
