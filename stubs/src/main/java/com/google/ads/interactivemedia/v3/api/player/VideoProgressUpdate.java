package com.google.ads.interactivemedia.v3.api.player;

/**
 * Stand-in for the IMA SDK's progress of an ad stream, in milliseconds.
 */
public class VideoProgressUpdate {
	/** The progress before the stream knows its duration. */
	public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

	private final long mCurrentTime;
	private final long mDuration;

	public VideoProgressUpdate(long pCurrentTime, long pDuration) {
		mCurrentTime = pCurrentTime;
		mDuration = pDuration;
	}

	public long getCurrentTime() {
		return mCurrentTime;
	}

	public long getDuration() {
		return mDuration;
	}
}
