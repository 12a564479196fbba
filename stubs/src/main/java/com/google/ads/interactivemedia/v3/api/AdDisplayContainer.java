package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/**
 * Stand-in for the IMA SDK's ad display container: the player that plays the ad and the view
 * group the ad is shown in.
 */
public class AdDisplayContainer {
	private VideoAdPlayer mPlayer;
	private ViewGroup mAdContainer;

	public void setPlayer(VideoAdPlayer pPlayer) {
		mPlayer = pPlayer;
	}

	public VideoAdPlayer getPlayer() {
		return mPlayer;
	}

	public void setAdContainer(ViewGroup pAdContainer) {
		mAdContainer = pAdContainer;
	}

	public ViewGroup getAdContainer() {
		return mAdContainer;
	}
}
