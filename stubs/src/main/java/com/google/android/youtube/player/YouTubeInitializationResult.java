package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's initialisation result, given to
 * {@link YouTubePlayer.OnInitializedListener#onInitializationFailure}.
 */
public enum YouTubeInitializationResult {
	/** The YouTube service is not installed (the stand-in answers this when told to, see YouTubePlayerSupportFragment). */
	SERVICE_MISSING
}
