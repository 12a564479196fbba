package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for the YouTube Android Player API's player. It plays nothing on screen but keeps a
 * player's state: the loaded video, playing or paused, and the time, which runs on
 * SystemClock.uptimeMillis while playing (so Robolectric's clock drives it). Every video lasts
 * {@link #VIDEO_DURATION_MILLIS}. State changes at once; the listeners are told on the main thread
 * after the caller's current work, as the real, asynchronous player does: loadVideo gives loading,
 * loaded, then plays (video started, playing); pause gives paused; a seek gives seek, then playing
 * again if it plays; reaching the end gives stopped and video ended. It never goes fullscreen and
 * reports no ads and no errors.
 */
public class YouTubePlayer {

	/** Length of every video, in milliseconds. */
	public static final int VIDEO_DURATION_MILLIS = 60000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private PlaybackEventListener mPlaybackEventListener;
	private PlayerStateChangeListener mPlayerStateChangeListener;

	/** Id of the loaded video, null before loadVideo and after release. */
	private String mVideoId;
	private boolean mPlaying;
	private boolean mVideoStarted;

	/** Time at mStartedAt, in milliseconds. */
	private int mTime;
	private long mStartedAt;

	private final Runnable mEnd = new Runnable() {
		@Override
		public void run() {
			mTime = VIDEO_DURATION_MILLIS;
			mPlaying = false;
			mPlaybackEventListener.onStopped();
			mPlayerStateChangeListener.onVideoEnded();
		}
	};

	/** Hands out the player (the fragment). */
	public interface Provider {
	}

	public interface OnInitializedListener {
		void onInitializationSuccess(Provider pProvider, YouTubePlayer pPlayer, boolean pWasRestored);

		void onInitializationFailure(Provider pProvider, YouTubeInitializationResult pResult);
	}

	public interface PlaybackEventListener {
		/**
		 * This stub never calls onBuffering, while the real player reports buffering as it loads
		 * and seeks.
		 */
		void onBuffering(boolean pIsBuffering);

		void onPaused();

		void onPlaying();

		void onSeekTo(int pNewPositionMillis);

		void onStopped();
	}

	public interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String pVideoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason pReason);
	}

	public interface OnFullscreenListener {
		void onFullscreen(boolean pIsFullscreen);
	}

	public enum ErrorReason {
		AUTOPLAY_DISABLED,
		BLOCKED_FOR_APP,
		EMBEDDING_DISABLED,
		EMPTY_PLAYLIST,
		INTERNAL_ERROR,
		NETWORK_ERROR,
		NOT_PLAYABLE,
		PLAYER_VIEW_TOO_SMALL,
		UNAUTHORIZED_OVERLAY,
		UNEXPECTED_SERVICE_DISCONNECTION,
		USER_DECLINED_HIGH_BANDWIDTH,
		USER_DECLINED_RESTRICTED_CONTENT
	}

	/**
	 * The YouTube Android Player API's YouTubePlayer is an interface that the library implements;
	 * here it is a class, and only the support fragment in this package can create it.
	 */
	YouTubePlayer() {
	}

	public void setPlaybackEventListener(PlaybackEventListener pListener) {
		mPlaybackEventListener = pListener;
	}

	public void setPlayerStateChangeListener(PlayerStateChangeListener pListener) {
		mPlayerStateChangeListener = pListener;
	}

	/**
	 * The stand-in never goes fullscreen, so this listener is never called.
	 */
	public void setOnFullscreenListener(OnFullscreenListener pListener) {
	}

	/**
	 * The stand-in shows no controls.
	 */
	public void setShowFullscreenButton(boolean pShow) {
	}

	/**
	 * The stand-in never goes fullscreen, so leaving it changes nothing.
	 */
	public void setFullscreen(boolean pFullscreen) {
	}

	/**
	 * Loads the video from its start and plays it.
	 */
	public void loadVideo(final String pVideoId) {
		mHandler.removeCallbacksAndMessages(null);
		mVideoId = pVideoId;
		mPlaying = false;
		mVideoStarted = false;
		mTime = 0;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The listeners are called without a null check, so a player used before both
				// listeners are set throws on the main thread; the real player works without them.
				mPlayerStateChangeListener.onLoading();
				mPlayerStateChangeListener.onLoaded(pVideoId);
				play();
			}
		});
	}

	public void play() {
		if (mVideoId != null && !mPlaying) {
			mStartedAt = SystemClock.uptimeMillis();
			mPlaying = true;
			final boolean videoStarted = !mVideoStarted;
			mVideoStarted = true;
			mHandler.postDelayed(mEnd, Math.max(0, VIDEO_DURATION_MILLIS - mTime));
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (videoStarted) {
						mPlayerStateChangeListener.onVideoStarted();
					}
					mPlaybackEventListener.onPlaying();
				}
			});
		}
	}

	public void pause() {
		if (mPlaying) {
			mTime = getCurrentTimeMillis();
			mPlaying = false;
			mHandler.removeCallbacks(mEnd);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mPlaybackEventListener.onPaused();
				}
			});
		}
	}

	/**
	 * Keeps playing or paused as it was; a time past the end ends the video.
	 */
	public void seekToMillis(final int pMillis) {
		mTime = pMillis;
		mStartedAt = SystemClock.uptimeMillis();
		final boolean playing = mPlaying;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPlaybackEventListener.onSeekTo(pMillis);
				if (playing) {
					mPlaybackEventListener.onPlaying();
				}
			}
		});
		if (playing) {
			mHandler.removeCallbacks(mEnd);
			mHandler.postDelayed(mEnd, Math.max(0, VIDEO_DURATION_MILLIS - pMillis));
		}
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public int getCurrentTimeMillis() {
		return mPlaying ? mTime + (int) (SystemClock.uptimeMillis() - mStartedAt) : mTime;
	}

	/**
	 * @return the length of the loaded video, 0 when none is loaded
	 */
	public int getDurationMillis() {
		return mVideoId == null ? 0 : VIDEO_DURATION_MILLIS;
	}

	/**
	 * Stops the player; nothing it had pending is reported any more.
	 */
	public void release() {
		mHandler.removeCallbacksAndMessages(null);
		// After release, play does nothing and loadVideo loads again, whereas the real player
		// throws IllegalStateException on any call once released.
		mVideoId = null;
		mPlaying = false;
	}
}
