/*
 * Callbacks a host implements to learn of configuration, channel and video events. Each video
 * callback receives the ETVVideoInfo concerned, and some also carry a length, position, time or
 * error code.
 */
package com.quavetro.sdk;

import java.util.Map;

public interface ETVEventListener {
	public void adClicked();
	/**
	 * The failure details arrive as a map of named values instead of a single error.
	 */
	public void appConfigurationFailed(Map<String, Object> pMap);
	public void appConfigurationLoaded();
	public void channelChanged();
	public void channelPrepared(ETVChannelInfo pChannel);
	public void chromecastMenuRequested();
	public void videoChanged(ETVVideoInfo pVideo, long pVideoLength);
	public void videoCompleted(ETVVideoInfo pVideo);
	public void videoError(ETVVideoInfo pVideo, int pError);
	public void videoFavorited(ETVVideoInfo pVideo);
	public void videoLoading(ETVVideoInfo pVideo);
	public void videoPaused(ETVVideoInfo pVideo);
	public void videoPlayed(ETVVideoInfo pVideo);
	public void videoPrepared(ETVVideoInfo pVideo, long pStartPosition);
	public void videoReachedPosition(ETVVideoInfo pVideo, long pTime);
	public void videoResumed(ETVVideoInfo pVideo);
	public void videoShared(ETVVideoInfo pVideo);
	public void videoSkipBack(ETVVideoInfo pVideo);
	public void videoSkipForward(ETVVideoInfo pVideo);
	public void videoUnfavorited(ETVVideoInfo pVideo);

}
