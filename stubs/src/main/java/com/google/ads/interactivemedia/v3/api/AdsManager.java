package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the IMA SDK's ads manager of one request, holding one linear ad. init() fetches
 * the VAST document at the ad tag URL on a worker thread and takes the first MediaFile as the ad;
 * then LOADED is fired, or an AdErrorEvent when the fetch fails or the document has no MediaFile.
 * start() fires CONTENT_PAUSE_REQUESTED, has the display container's player load and play the ad
 * and fires STARTED; when the player tells that the ad ended, COMPLETED, CONTENT_RESUME_REQUESTED
 * and ALL_ADS_COMPLETED follow. Listeners are told on the main thread.
 */
public class AdsManager {
	/**
	 * The first MediaFile in the document is taken as it comes, while the IMA SDK chooses among an
	 * ad's media files.
	 */
	private static final Pattern MEDIA_FILE = Pattern.compile(
			"<MediaFile\\b[^>]*>\\s*(?:<!\\[CDATA\\[)?\\s*(.*?)\\s*(?:\\]\\]>)?\\s*</MediaFile>", Pattern.DOTALL);

	private final AdsRequest mRequest;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<>();
	private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
	private String mMediaUrl;
	private final VideoAdPlayer.VideoAdPlayerCallback mPlayerCallback = new VideoAdPlayer.VideoAdPlayerCallback() {
		// Play, pause and resume reports are ignored here, so no PAUSED or RESUMED event is fired;
		// the IMA SDK's manager turns them into ad events.
		@Override
		public void onPlay() {
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onResume() {
		}

		@Override
		public void onEnded() {
			fire(AdEvent.AdEventType.COMPLETED);
			fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
			fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
		}
	};

	AdsManager(AdsRequest pRequest) {
		mRequest = pRequest;
	}

	public void addAdEventListener(AdEvent.AdEventListener pListener) {
		mEventListeners.add(pListener);
	}

	public void removeAdEventListener(AdEvent.AdEventListener pListener) {
		mEventListeners.remove(pListener);
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener pListener) {
		mErrorListeners.add(pListener);
	}

	public void removeAdErrorListener(AdErrorEvent.AdErrorListener pListener) {
		mErrorListeners.remove(pListener);
	}

	/**
	 * Fetches the VAST document and answers with LOADED or an error.
	 */
	public void init() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try (InputStream in = new URL(mRequest.getAdTagUrl()).openStream()) {
					Matcher mediaFile = MEDIA_FILE.matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
					if (mediaFile.find()) {
						mMediaUrl = mediaFile.group(1);
					} else {
						error = "no MediaFile in the VAST document";
					}
				} catch (Exception e) {
					error = e.toString();
				}
				final String message = error;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (message == null) {
							fire(AdEvent.AdEventType.LOADED);
						} else {
							AdErrorEvent event = new AdErrorEvent(new AdError(message));
							for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) {
								listener.onAdError(event);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Plays the loaded ad through the display container's player.
	 */
	public void start() {
		VideoAdPlayer player = mRequest.getAdDisplayContainer().getPlayer();
		player.removeCallback(mPlayerCallback);
		player.addCallback(mPlayerCallback);
		fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
		player.loadAd(mMediaUrl);
		player.playAd();
		fire(AdEvent.AdEventType.STARTED);
	}

	/**
	 * Lets go of the player.
	 */
	public void destroy() {
		mRequest.getAdDisplayContainer().getPlayer().removeCallback(mPlayerCallback);
	}

	private void fire(AdEvent.AdEventType pType) {
		AdEvent event = new AdEvent(pType);
		for (AdEvent.AdEventListener listener : new ArrayList<>(mEventListeners)) {
			listener.onAdEvent(event);
		}
	}
}
