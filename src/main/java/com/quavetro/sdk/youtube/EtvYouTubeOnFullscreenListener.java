/*
 * Logs each fullscreen change from the YouTube player and passes the new state to
 * ETVClient.setYouTubeFullscreen.
 */
package com.quavetro.sdk.youtube;

import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.EtvUtils;
import com.google.android.youtube.player.YouTubePlayer;

public class EtvYouTubeOnFullscreenListener implements YouTubePlayer.OnFullscreenListener {

	private static final String TAG = "EtvYouTubeOnFullscreenListener";

	@Override
	public void onFullscreen(boolean pIsFullscreen) {
		if (pIsFullscreen) {
			EtvUtils.v(TAG, "YouTube set full screen");
		} else {
			EtvUtils.v(TAG, "YouTube unset full screen");
		}
		ETVClient.setYouTubeFullscreen(pIsFullscreen);
	}

}
