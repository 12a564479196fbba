package com.google.android.gms.cast;

/**
 * Stand-in for Google Play services' Cast media status: the receiver player's state, why it is
 * idle, and its position, as RemoteMediaPlayer last reported them.
 */
public final class MediaStatus {

	public static final int PLAYER_STATE_UNKNOWN = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;

	public static final int IDLE_REASON_FINISHED = 1;

	private final int mPlayerState;
	private final int mIdleReason;
	private final long mStreamPosition;

	MediaStatus(int pPlayerState, int pIdleReason, long pStreamPosition) {
		mPlayerState = pPlayerState;
		mIdleReason = pIdleReason;
		mStreamPosition = pStreamPosition;
	}

	public int getPlayerState() {
		return mPlayerState;
	}

	/**
	 * @return why the player is idle, 0 when it is not idle or no reason applies
	 */
	public int getIdleReason() {
		return mIdleReason;
	}

	/**
	 * @return the position in milliseconds
	 */
	public long getStreamPosition() {
		return mStreamPosition;
	}
}
