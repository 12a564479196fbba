package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

/**
 * Stand-in for Google Play services' remote media player, playing on the stand-in Cast device. It
 * keeps the loaded media, the player state and the position, which runs on SystemClock.uptimeMillis
 * while playing (so Robolectric's clock drives it); every media item lasts
 * {@link #MEDIA_DURATION_MILLIS}, after which the player goes idle with
 * {@link MediaStatus#IDLE_REASON_FINISHED}. Each call answers at once (its PendingResult succeeds)
 * and refreshes the MediaStatus, which is null until media is loaded; the listeners are told on the
 * main thread after the caller's current work, the end only while the client last used is
 * connected. Calls may come from any thread.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

	/** Length of every media item, in milliseconds. */
	public static final long MEDIA_DURATION_MILLIS = 60000;

	private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnStatusUpdatedListener mOnStatusUpdatedListener;
	private OnMetadataUpdatedListener mOnMetadataUpdatedListener;
	private GoogleApiClient mApiClient;
	private MediaInfo mMediaInfo;
	private MediaStatus mMediaStatus;
	private int mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
	private int mIdleReason;

	/** Position at mStartedAt, in milliseconds. */
	private long mPosition;
	private long mStartedAt;

	private final Runnable mEnd = new Runnable() {
		@Override
		public void run() {
			synchronized (RemoteMediaPlayer.this) {
				if (mApiClient.isConnected()) {
					mPosition = MEDIA_DURATION_MILLIS;
					mPlayerState = MediaStatus.PLAYER_STATE_IDLE;
					mIdleReason = MediaStatus.IDLE_REASON_FINISHED;
					report(false);
				}
			}
		}
	};

	public interface OnStatusUpdatedListener {
		void onStatusUpdated();
	}

	public interface OnMetadataUpdatedListener {
		void onMetadataUpdated();
	}

	/**
	 * Result of a media command.
	 */
	public interface MediaChannelResult extends Result {
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener pListener) {
		mOnStatusUpdatedListener = pListener;
	}

	public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener pListener) {
		mOnMetadataUpdatedListener = pListener;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public synchronized MediaStatus getMediaStatus() {
		return mMediaStatus;
	}

	public synchronized MediaInfo getMediaInfo() {
		return mMediaInfo;
	}

	public synchronized PendingResult<MediaChannelResult> requestStatus(GoogleApiClient pApiClient) {
		mApiClient = pApiClient;
		return report(false);
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient pApiClient, MediaInfo pMediaInfo, boolean pAutoplay, long pPlayPosition) {
		return load(pApiClient, pMediaInfo, pAutoplay, pPlayPosition, null);
	}

	/**
	 * @param pCustomData sent to the receiver with the media (the stand-in has no use for it)
	 */
	public synchronized PendingResult<MediaChannelResult> load(GoogleApiClient pApiClient, MediaInfo pMediaInfo, boolean pAutoplay, long pPlayPosition, JSONObject pCustomData) {
		// The client's connection is not checked, so a load succeeds on a disconnected client,
		// while Google Play services throws IllegalStateException then.
		mApiClient = pApiClient;
		mMediaInfo = pMediaInfo;
		mPosition = pPlayPosition;
		mStartedAt = SystemClock.uptimeMillis();
		mPlayerState = pAutoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
		mIdleReason = 0;
		return report(true);
	}

	public synchronized PendingResult<MediaChannelResult> play(GoogleApiClient pApiClient) {
		mApiClient = pApiClient;
		mPosition = position();
		mStartedAt = SystemClock.uptimeMillis();
		mPlayerState = MediaStatus.PLAYER_STATE_PLAYING;
		mIdleReason = 0;
		return report(false);
	}

	public synchronized PendingResult<MediaChannelResult> pause(GoogleApiClient pApiClient) {
		mApiClient = pApiClient;
		mPosition = position();
		mPlayerState = MediaStatus.PLAYER_STATE_PAUSED;
		return report(false);
	}

	private long position() {
		if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
			return Math.min(mPosition + SystemClock.uptimeMillis() - mStartedAt, MEDIA_DURATION_MILLIS);
		}
		return mPosition;
	}

	/**
	 * Refreshes the status, schedules the end while playing and tells the listeners.
	 */
	private PendingResult<MediaChannelResult> report(final boolean pMetadataUpdated) {
		if (mMediaInfo != null) {
			mMediaStatus = new MediaStatus(mPlayerState, mIdleReason, position());
		}
		mHandler.removeCallbacks(mEnd);
		if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
			mHandler.postDelayed(mEnd, MEDIA_DURATION_MILLIS - position());
		}
		// Both listeners must be set before the first call: each is called without a null check,
		// while Google Play services skips a listener that is not set.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (pMetadataUpdated) {
					mOnMetadataUpdatedListener.onMetadataUpdated();
				}
				mOnStatusUpdatedListener.onStatusUpdated();
			}
		});
		return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
			@Override
			public Status getStatus() {
				return new Status(0);
			}
		});
	}
}
