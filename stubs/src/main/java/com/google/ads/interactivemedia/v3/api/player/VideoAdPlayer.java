package com.google.ads.interactivemedia.v3.api.player;

/**
 * Stand-in for the IMA SDK's video ad player: the app's player that the ads manager drives, and
 * the callbacks the player tells of what the ad does.
 */
public interface VideoAdPlayer {
	/**
	 * Told by the player of what the ad does.
	 */
	interface VideoAdPlayerCallback {
		void onPlay();

		void onPause();

		void onResume();

		void onEnded();
	}

	void addCallback(VideoAdPlayerCallback pCallback);

	void removeCallback(VideoAdPlayerCallback pCallback);

	VideoProgressUpdate getProgress();

	void loadAd(String pUrl);

	void playAd();

	void pauseAd();

	void resumeAd();

	void stopAd();
}
