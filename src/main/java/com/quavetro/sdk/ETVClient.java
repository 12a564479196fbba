/*
 * initialize builds the single instance. Most static methods reach through mInstance, so nothing
 * else may be called before it. loadAppConfiguration fills the static channel list and
 * configuration map; the getters, the ad code and the cast start all read that map. The channel
 * fragment given to registerChannelFragment is what the playback calls (paused, videoChanged,
 * requestAdvance, requestRewind) act on, held weakly. Player code reports events here: the client
 * updates shared playback state (current video id, pause, ad flags, seen queue) and forwards each
 * event to the ETVEventListener. Channel changes and suggestions also go to the static
 * ChannelListener list. Work that touches views is often posted through mMainHandler so it runs on
 * the main thread.
 */
package com.quavetro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.cast.MediaInfo;
import com.quavetro.sdk.cast.EtvCastManager;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.tasks.ETVApiTask;
import com.quavetro.sdk.youtube.EtvYouTubeDataNode;
import com.quavetro.sdk.youtube.EtvYouTubeDirectDataTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;

import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdContext;

/**
 * The SDK's core: a singleton created by the activity through initialize, holding the app
 * configuration (channels, categories, flags), the playback state of the channel on screen, and
 * relaying player events to the ETVEventListener and the ChannelListeners.
 */
public class ETVClient {
	private static final String TAG = "ETVClient";
	private static final String PREFERENCES = "com_quavetro_sdk";
	private static final String KEY_BACKGROUND_DOWNLOADS = "backgroundDownloadsEnabled";
	/**
	 * Pattern for the seen-queue preference keys; entry i goes under the key formed with i,
	 * counting from 0.
	 */
	private static final String KEY_SEEN_QUEUE_N = "seenQueue%d";
	/**
	 * Only the last 100 played ids are kept, and the oldest is dropped first.
	 */
	private static final int SEEN_QUEUE_SIZE = 100;
	/**
	 * LruCache counts entries by default, so this caps the cache at 100 bitmaps regardless of
	 * their byte size.
	 */
	private static final int BITMAP_CACHE_SIZE = 100;

	private static ETVClient mInstance;
	private static boolean mDebugEnabled;
	/**
	 * Static, so listeners stay registered across repeated initialize calls until they are
	 * detached.
	 */
	private static final ArrayList<ChannelListener> mChannelListeners = new ArrayList<>();
	private static final Random mRandom = new Random();
	private static String mGoogleAdId;
	private static boolean mYouTubePlayerEnabled = true;
	private static boolean mYouTubeFullscreen;
	private static EtvYouTubeDirectDataTask.VideoPicker mVideoPicker = EtvYouTubeDirectDataTask.DEFAULT_PICKER;

	/**
	 * The parsed app configuration; empty until loadAppConfiguration succeeds.
	 */
	private static Map<String, Object> mConfiguration = new HashMap<>();
	/**
	 * Replaced as a whole on each successful configuration load, never edited in place, so a list
	 * a caller already holds keeps its old contents.
	 */
	private static ArrayList<ETVChannelInfo> mChannels = new ArrayList<>();
	private ArrayList<ETVCategoryInfo> mCategories = new ArrayList<>();

	public Typeface mTypeface;
	public Typeface mTypefaceRegular;

	private Context mAppContext;
	private WeakReference<Context> mContext;
	private ETVEventListener mEventListener;
	private String mAppConfigurationUrl;
	private String mReferralSource;
	/**
	 * Starts as an empty reference, so get() answers null until a fragment registers.
	 */
	private WeakReference<ETVChannelFragment> mChannelFragment = new WeakReference<>(null);
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> mBitmapCache = new LruCache<>(BITMAP_CACHE_SIZE);
	/**
	 * Served one lookup at a time; mYouTubeTaskRunning is true while a lookup is in flight.
	 */
	private final PriorityQueue<EtvYouTubeDataNode> mYouTubeQueue = new PriorityQueue<>();
	private boolean mYouTubeTaskRunning;
	/**
	 * Guarded by locking on itself, because videoPlayed and saveSeenQueue can run on different
	 * threads.
	 */
	private final LinkedList<String> mSeenQueue = new LinkedList<>();
	private ETVChannelInfo mOfflineChannel;
	/**
	 * Volatile, like the other flags below, so a write on one thread is seen by readers on
	 * another.
	 */
	private volatile boolean mPaused;
	private volatile String mCurrentVideoId;
	private boolean mSharing;
	private volatile boolean mAdPlaying;
	/**
	 * The video that isAdReady last drew for, so the same video is not drawn again on a later
	 * call.
	 */
	private String mAdCheckedVideoId;
	/**
	 * A fragment whose pre-roll is waiting for its view; null when none is waiting.
	 */
	private ETVVideoFragment mPrerollFragment;
	/**
	 * Chooses which ad frequency isAdReady uses; videoChanged sets it to 1.
	 */
	private int mInteractionMode;
	/**
	 * Time taken by startPrepareMediaPlayer; videoPrepared reports the load time from here.
	 */
	private long mPrepareStartTime;
	/**
	 * Created on first use by getImaAdsLoader and shared after that.
	 */
	private AdsLoader mImaAdsLoader;
	/**
	 * The last banner built by generateAdView, which refreshAdView reloads.
	 */
	private AdLayout mAdView;

	/**
	 * Creates the client on the first call; later calls (a recreated activity) keep its state and
	 * take the new context and options.
	 *
	 * @param pContext the activity
	 * @param pOptions configuration URL, debug flag and event listener
	 */
	public static void initialize(Context pContext, Options pOptions) {
		// Only the first call loads the fonts, builds the offline channel and starts the
		// advertising id lookup; later calls go straight to the assignments below.
		if (mInstance == null) {
			mInstance = new ETVClient();
			final Context appContext = pContext.getApplicationContext();
			mInstance.mTypeface = Typeface.createFromAsset(appContext.getAssets(), "Quicksand-Bold.ttf");
			mInstance.mTypefaceRegular = Typeface.createFromAsset(appContext.getAssets(), "Quicksand-Regular.ttf");
			mInstance.mOfflineChannel = new ETVChannelInfo.Builder()
					.id(EtvSubscriptionManager.OFFLINE_CHANNEL_ID)
					.loaded(true)
					.logoResource(R.drawable.mydownloads)
					.title(pContext.getString(R.string.offline_channel_title))
					.build();
			// Runs before mAppContext is assigned below, which is why this method takes the
			// context as a parameter.
			mInstance.initializeOfflineChannel(appContext);
			// The advertising id is looked up once, off the main thread, as the lookup blocks.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mGoogleAdId = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
					} catch (Exception e) {
						// On failure the id stays null for the life of the process.
						Log.w(TAG, "No advertising id", e);
					}
				}
			}).start();
		}
		// These are refreshed on every call, so the client follows the newest activity. The weak
		// reference does not keep that activity alive.
		mInstance.mAppContext = pContext.getApplicationContext();
		mInstance.mContext = new WeakReference<>(pContext);
		mInstance.mAppConfigurationUrl = pOptions.mAppConfigurationUrl;
		mInstance.mEventListener = pOptions.mEventListener;
		mDebugEnabled = pOptions.mDebugEnabled;
		EtvUtils.setDebugEnabled(pOptions.mDebugEnabled);
	}

	public static ETVClient getInstance() {
		return mInstance;
	}

	/**
	 * Starts the Chromecast manager, once the configuration has named the receiver app.
	 */
	public static void onStart() {
		// Before the configuration loads the map is empty, so this does nothing.
		// loadAppConfiguration calls it again once the receiver app id is known.
		String appId = (String) mConfiguration.get("chromecast_app_id");
		if (appId != null) {
			EtvCastManager.start(appId, mInstance.mAppContext);
		}
	}

	public static void onStop() {
		EtvCastManager.stop();
	}

	public static void onResume() {
		EtvCastManager.scanForDevices();
	}

	/**
	 * Keeps the seen videos, so that a background sync started while the app is away skips them.
	 */
	public static void onPause() {
		saveSeenQueue();
	}

	/**
	 * Takes the back press to leave YouTube fullscreen.
	 *
	 * @return true if the press was consumed
	 */
	public static boolean onBackPressed() {
		ETVChannelPager pager = mInstance.getChannelPager();
		// If not in fullscreen, or no pager is visible, the press goes back to the caller.
		if (!mYouTubeFullscreen || pager == null) {
			return false;
		}
		((ETVChannelAdapter) pager.getAdapter()).getYouTubePlayerAt(pager.getCurrentItem()).setFullscreen(false);
		mYouTubeFullscreen = false;
		return true;
	}

	public boolean isContextAlive() {
		Context context = mContext.get();
		// The context counts as alive while it is still referenced and, if it is an Activity, not
		// yet destroyed; any other context only needs to be reachable.
		return context != null && !(context instanceof Activity && ((Activity) context).isDestroyed());
	}

	/**
	 * Fetches the app configuration and fills the channels, the categories and the values the
	 * getters answer, then calls appConfigurationLoaded, or appConfigurationFailed with a map
	 * holding "error". Keys of the configuration object:
	 * <ul>
	 * <li>channels: list of channel objects (as read by ETVChannelInfo)</li>
	 * <li>categories: list of category objects (as read by ETVCategoryInfo) with "channels", a
	 * list of channel ids</li>
	 * <li>min_version: lowest app version code that is not deprecated</li>
	 * <li>downloads_limit: list of download limits in bytes, indexed by test group</li>
	 * <li>admob_enabled, admob_unit_id: AdMob interstitials</li>
	 * <li>amazon_app_key: Amazon banner on the channel overlay</li>
	 * <li>favorites_enabled, youtube_api_key, youtube_secret_api_enabled, thumbnail_root,
	 * chromecast_app_id</li>
	 * </ul>
	 * The referral source, once set, goes with the request as the parameter "referrer".
	 */
	public void loadAppConfiguration() {
		String url = mAppConfigurationUrl;
		if (mReferralSource != null) {
			// appendQueryParameter keeps any parameters already in the URL and encodes the
			// referral value.
			url = Uri.parse(url).buildUpon().appendQueryParameter("referrer", mReferralSource).toString();
		}
		ETVApiTask task = new ETVApiTask();
		task.setResponseHandler(new ETVApiTask.ApiResponseHandler() {
			@Override
			public void onApiResponse(Map<String, Object> pResponse) {
				ArrayList<ETVChannelInfo> channels = new ArrayList<>();
				for (Map<String, Object> channelData : (List<Map<String, Object>>) pResponse.get("channels")) {
					channels.add(new ETVChannelInfo(channelData));
				}
				// Stored before the categories are built, because getChannelById looks ids up in
				// mChannels.
				mChannels = channels;
				ArrayList<ETVCategoryInfo> categories = new ArrayList<>();
				for (Map<String, Object> categoryData : (List<Map<String, Object>>) pResponse.get("categories")) {
					ETVCategoryInfo category = new ETVCategoryInfo(categoryData);
					for (String channelId : (List<String>) categoryData.get("channels")) {
						ETVChannelInfo channel = getChannelById(channelId);
						// Ids with no matching channel are skipped silently, so a category can end
						// up shorter than its id list, or empty.
						if (channel != null) {
							category.addChannel(channel);
						}
					}
					categories.add(category);
				}
				mCategories = categories;
				// Stored last, just before the cast manager and the listener are told, so the
				// getters answer from the new configuration from then on.
				mConfiguration = pResponse;
				// The Chromecast manager can start now that the receiver app is known.
				onStart();
				// Also scans for cast devices now that the manager may have started.
				onResume();
				mEventListener.appConfigurationLoaded();
			}

			@Override
			public void onApiError(Map<String, Object> pErrorObject) {
				// On error nothing is replaced: the previous channels, categories and
				// configuration stay.
				mEventListener.appConfigurationFailed(pErrorObject);
			}
		});
		task.execute(url);
	}

	public void setAppConfigurationUrl(String pAppConfigurationUrl) {
		mAppConfigurationUrl = pAppConfigurationUrl;
	}

	public void setReferralSource(String pReferralSource) {
		mReferralSource = pReferralSource;
	}

	/**
	 * @param pVersionCode the app's version code
	 * @return true when the configuration's min_version is above it
	 */
	public static boolean isAppDeprecated(int pVersionCode) {
		Number minVersion = (Number) mConfiguration.get("min_version");
		// For example, with min_version 42, version 41 is deprecated and 42 is not. Without the
		// key, no version is deprecated.
		return minVersion != null && pVersionCode < minVersion.longValue();
	}

	/**
	 * @param pTestGroup the user's test group
	 * @return the download limit in bytes for the group, 0 if the configuration has none
	 */
	public static long getDownloadsLimit(int pTestGroup) {
		List<Number> limits = (List<Number>) mConfiguration.get("downloads_limit");
		// For example, limits [500, 900] give 900 for group 1 and 0 for group 2, as the index is
		// past the list.
		return limits != null && pTestGroup < limits.size() ? limits.get(pTestGroup).longValue() : 0;
	}

	public static boolean isAdMobEnabled() {
		// Only a JSON true counts; a missing key or a value of any other type reads as false.
		return Boolean.TRUE.equals(mConfiguration.get("admob_enabled"));
	}

	public boolean isFavoritesEnabled() {
		return Boolean.TRUE.equals(mConfiguration.get("favorites_enabled"));
	}

	public String youTubeApiKey() {
		return (String) mConfiguration.get("youtube_api_key");
	}

	public static boolean isYouTubeSecretApiEnabled() {
		return Boolean.TRUE.equals(mConfiguration.get("youtube_secret_api_enabled"));
	}

	public String getThumbnailDownloadRoot() {
		return (String) mConfiguration.get("thumbnail_root");
	}

	public ArrayList<ETVChannelInfo> getChannels() {
		return mChannels;
	}

	public ArrayList<ETVCategoryInfo> getCategories() {
		return mCategories;
	}

	/**
	 * @param pChannelId a channel id
	 * @return the configuration's channel with that id, or null
	 */
	public static ETVChannelInfo getChannelById(String pChannelId) {
		// A linear scan in which the first match wins if ids repeat. A null id matches nothing,
		// since equals(null) is false.
		for (ETVChannelInfo channel : mChannels) {
			if (channel.getId().equals(pChannelId)) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Fetches the channel's configuration from its URL and loads it into the channel (or reports
	 * the failure to the channel's listener); a loaded channel is passed to channelPrepared.
	 *
	 * @param pChannelInfo the channel
	 */
	public static void loadChannelConfiguration(final ETVChannelInfo pChannelInfo) {
		ETVApiTask task = new ETVApiTask();
		task.setResponseHandler(new ETVApiTask.ApiResponseHandler() {
			@Override
			public void onApiResponse(Map<String, Object> pResponse) {
				// A false result from load is treated like a network error: the channel gets
				// loadError and channelPrepared is not called.
				if (pChannelInfo.load(pResponse)) {
					mInstance.mEventListener.channelPrepared(pChannelInfo);
				} else {
					pChannelInfo.loadError();
				}
			}

			@Override
			public void onApiError(Map<String, Object> pErrorObject) {
				pChannelInfo.loadError();
			}
		});
		task.execute(pChannelInfo.getConfigUrl());
	}

	public void loadChannelConfiguration(String pChannelId) {
		loadChannelConfiguration(getChannelById(pChannelId));
	}

	/**
	 * Loads the channel's configuration on the calling thread, which must not be the main thread,
	 * and records the time of the update.
	 *
	 * @param pChannelInfo the channel
	 */
	public static void loadChannelConfigurationSync(ETVChannelInfo pChannelInfo) {
		try {
			// get() blocks until the task finishes, which is why the calling thread must not be
			// the main thread.
			if (!pChannelInfo.load(new ETVApiTask().execute(pChannelInfo.getConfigUrl()).get())) {
				pChannelInfo.loadError();
			}
		} catch (Exception e) {
			// A cancelled task (any API error) ends up here too.
			Log.w(TAG, String.format("Failed to load channel %s", pChannelInfo.getId()), e);
			pChannelInfo.loadError();
		}
		// The time is written even when loading failed, so it records the attempt rather than a
		// success. commit writes synchronously.
		getPreferences().edit().putLong(EtvDownloadService.KEY_LAST_CHANNEL_UPDATE, System.currentTimeMillis()).commit();
	}

	/**
	 * Takes the channel fragment on screen. Once its view is up, a channel without videos gets the
	 * "coming soon" card over it, which then changes the channel.
	 */
	public void registerChannelFragment(final ETVChannelFragment pChannelFragment) {
		mChannelFragment = new WeakReference<>(pChannelFragment);
		// Posted so the check runs after the fragment's view has been created. If there is still
		// no view then, nothing is added.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				ETVChannelInfo channelInfo = pChannelFragment.getChannelInfo();
				// Only a loaded channel with no videos gets the card; a channel that has not
				// loaded yet is left alone here.
				if (pChannelFragment.getView() != null && channelInfo.isLoaded() && channelInfo.getVideos().isEmpty()) {
					ETVComingSoon comingSoon = new ETVComingSoon(pChannelFragment.getActivity());
					((ViewGroup) pChannelFragment.getView()).addView(comingSoon, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					comingSoon.updateChannelInfo(channelInfo);
				}
			}
		});
	}

	public void startPlayback() {
		mChannelFragment.get().startPlayback();
	}

	/**
	 * Leaves the channel on screen for the next subscribed channel.
	 */
	public void changeChannel() {
		ETVChannelInfo current = mChannelFragment.get().getChannelInfo();
		// For example, with subscriptions A, B and C, B goes to C and C wraps to A. A current
		// channel that is not subscribed gives indexOf -1, which becomes 0, so A.
		ArrayList<ETVChannelInfo> channels = EtvSubscriptionManager.getChannels();
		// Without subscriptions the channel starts over.
		fireChannelChanged(current, channels.isEmpty() ? current : channels.get((channels.indexOf(current) + 1) % channels.size()));
	}

	/**
	 * Changes to the channel suggested in place of the current one.
	 */
	public static void requestChangeChannel(ETVChannelInfo pCurrentChannel, ETVChannelInfo pNewChannel) {
		fireChannelChanged(pCurrentChannel, pNewChannel);
	}

	private static void fireChannelChanged(ETVChannelInfo pCurrentChannel, ETVChannelInfo pNewChannel) {
		// The event listener is told first, then each channel listener.
		mInstance.mEventListener.channelChanged();
		// Iterating over a copy lets a listener attach or detach during the callback without
		// disturbing the loop.
		for (ChannelListener listener : new ArrayList<>(mChannelListeners)) {
			listener.onChannelChanged(pCurrentChannel, pNewChannel);
		}
	}

	public static void attachChannelListener(ChannelListener pListener) {
		// Duplicate registrations are ignored, so each listener hears each event once.
		if (!mChannelListeners.contains(pListener)) {
			mChannelListeners.add(pListener);
		}
	}

	public static void detachChannelListener(ChannelListener pListener) {
		mChannelListeners.remove(pListener);
	}

	/**
	 * @return the pager of the registered channel fragment, or null without one
	 */
	private ETVChannelPager getChannelPager() {
		ETVChannelFragment channelFragment = mChannelFragment.get();
		if (channelFragment == null || channelFragment.getView() == null) {
			return null;
		}
		// The cast assumes the view with this id is an ETVChannelPager.
		return (ETVChannelPager) channelFragment.getView().findViewById(R.id.channelPager);
	}

	/**
	 * @return the video on screen in the registered channel fragment, or null
	 */
	private ETVVideoInfo getCurrentVideo() {
		ETVChannelFragment channelFragment = mChannelFragment.get();
		return channelFragment == null ? null : channelFragment.getCurrentVideo();
	}

	public boolean isPaused() {
		return mPaused;
	}

	/**
	 * The user paused: the overlay shows and the listener hears of it, on the main thread.
	 */
	public void paused() {
		// The flag is set at once, before the post, so isPaused already answers true before the
		// overlay shows.
		mPaused = true;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				ETVChannelFragment channelFragment = mChannelFragment.get();
				if (channelFragment != null) {
					channelFragment.showOverlay();
				}
				mEventListener.videoPaused(getCurrentVideo());
			}
		});
	}

	/**
	 * The user resumed: the overlay hides, which restarts the current video.
	 */
	public void resumed() {
		// Unlike paused, nothing is posted here: the overlay and the listener are handled on the
		// calling thread.
		mPaused = false;
		ETVChannelFragment channelFragment = mChannelFragment.get();
		if (channelFragment != null) {
			channelFragment.hideOverlay();
		}
		mEventListener.videoResumed(getCurrentVideo());
	}

	/**
	 * Playback of the current video started (native or web view player).
	 */
	public void played() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The video is read when the post runs, so it is the one on screen at that moment,
				// not at the time of the call.
				ETVVideoInfo videoInfo = getCurrentVideo();
				if (videoInfo != null) {
					videoPlayed(videoInfo);
				}
			}
		});
	}

	public boolean isCurrentVideo(String pVideoId) {
		// A current id that is still null gives false.
		return pVideoId.equals(mCurrentVideoId);
	}

	public void setCurrentVideo(String pVideoId) {
		mCurrentVideoId = pVideoId;
	}

	/**
	 * The pager settled on another video: the one left is released, the new one becomes current
	 * and starts unless the user paused, and the overlay follows. On the channel's last video a substitute channel is
	 * suggested, once per channel fragment.
	 *
	 * @param pChannelPager the channel pager
	 * @param pPreviousItem the position left
	 */
	public void videoChanged(ETVChannelPager pChannelPager, int pPreviousItem) {
		ETVChannelAdapter channelAdapter = (ETVChannelAdapter) pChannelPager.getAdapter();
		ETVChannelInfo channelInfo = channelAdapter.getChannelInfo();
		int currentItem = pChannelPager.getCurrentItem();
		// The video being left is fetched before releaseAt, so it can still be reported to the
		// listener at the end.
		ETVVideoInfo previousVideo = channelAdapter.getVideo(pPreviousItem);
		channelAdapter.releaseAt(pPreviousItem);
		channelInfo.setCurrentPosition(currentItem);
		// The current id changes before startAt, so isCurrentVideo already answers for the new
		// video when playback begins.
		mCurrentVideoId = channelAdapter.getVideo(currentItem).getId();
		// Leaving a video ends any interstitial state that belonged to it.
		mAdPlaying = false;
		if (!mPaused) {
			channelAdapter.startAt(currentItem);
		}
		ETVChannelFragment channelFragment = mChannelFragment.get();
		if (channelFragment != null) {
			channelFragment.updateOverlay();
			// Only reaching the last page triggers a suggestion; with 5 videos that is item 4. The
			// fragment's flag limits it to one suggestion per fragment.
			if (currentItem == channelAdapter.getCount() - 1 && !channelFragment.hasSuggestedNewChannel()) {
				for (String channelId : channelInfo.getSubstituteChannels()) {
					ETVChannelInfo substitute = getChannelById(channelId);
					// The first substitute in list order that exists and is not already subscribed
					// is chosen.
					if (substitute != null && !EtvSubscriptionManager.isSubscribed(substitute)) {
						channelFragment.setHasSuggestedNewChannel(true);
						suggestChannel(channelInfo, substitute);
						break;
					}
				}
			}
		}
		// Every change leaves the mode at 1, so the next isAdReady uses the interactive frequency
		// unless setInteractionMode is called again.
		mInteractionMode = 1;
		// Reports the video that was left, along with its duration.
		mEventListener.videoChanged(previousVideo, previousVideo.getDuration());
	}

	/**
	 * Tells the channel listeners of the substitute channel once its configuration is loaded, so
	 * that it can be shown at once.
	 */
	private static void suggestChannel(final ETVChannelInfo pChannelInfo, final ETVChannelInfo pSubstitute) {
		if (!pSubstitute.isLoaded()) {
			pSubstitute.setOnLoadedListener(new ETVChannelInfo.OnLoadedListener() {
				@Override
				public void loaded() {
					// Clearing the listener first makes it fire only once. The isLoaded check
					// means a failed load ends the chain instead of starting another fetch.
					pSubstitute.setOnLoadedListener(null);
					if (pSubstitute.isLoaded()) {
						suggestChannel(pChannelInfo, pSubstitute);
					}
				}
			});
			loadChannelConfiguration(pSubstitute);
			return;
		}
		for (ChannelListener listener : new ArrayList<>(mChannelListeners)) {
			listener.onChannelSuggested(pChannelInfo, pSubstitute);
		}
	}

	/**
	 * @param pInteractionMode 0 for an automatic advance, 1 for the user's own changes
	 */
	public void setInteractionMode(int pInteractionMode) {
		mInteractionMode = pInteractionMode;
	}

	/**
	 * Moves the pager to the next video (or the end of the channel), on the main thread.
	 */
	public void requestAdvance() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				ETVChannelPager pager = getChannelPager();
				if (pager != null) {
					pager.advance();
				}
			}
		});
	}

	public void requestRewind() {
		// Unlike requestAdvance, this acts directly on the calling thread.
		ETVChannelPager pager = getChannelPager();
		((ETVChannelAdapter) pager.getAdapter()).rewindAt(pager.getCurrentItem());
	}

	/**
	 * Starts the load timer of the video and tells the listener it is loading.
	 */
	public void startPrepareMediaPlayer(ETVVideoInfo pVideoInfo) {
		mPrepareStartTime = SystemClock.elapsedRealtime();
		mEventListener.videoLoading(pVideoInfo);
	}

	/**
	 * The fragment's video is ready to play; a video with FreeWheel settings first gets its
	 * fragment a FreeWheel ad context for them, which the fragment tells the video's states. A
	 * pre-roll that waited for the fragment plays now.
	 */
	public void videoPrepared(ETVVideoFragment pVideoFragment) {
		ETVVideoInfo videoInfo = pVideoFragment.getVideoInfo();
		// The ad context is attached before any waiting pre-roll plays below.
		if (videoInfo.isFreeWheelEnabled()) {
			IAdContext adContext = new AdManager(videoInfo.getFreeWheelServerUrl(), videoInfo.getFreeWheelNetworkId()).newContext();
			adContext.setProfile(videoInfo.getFreeWheelProfileId());
			adContext.setSiteSection(videoInfo.getFreeWheelSiteSectionId());
			pVideoFragment.setAdContext(adContext);
		}
		// The waiting fragment's pre-roll is tried again. If its view is still missing,
		// playPrerollAd stores it again and it keeps waiting.
		if (pVideoFragment == mPrerollFragment) {
			playPrerollAd(pVideoFragment);
		}
		videoPrepared(videoInfo);
	}

	/**
	 * Reports the video ready, with the time since startPrepareMediaPlayer in milliseconds.
	 */
	public void videoPrepared(ETVVideoInfo pVideoInfo) {
		// For example, a start at 10000 ms and a ready call at 12500 ms report 2500.
		mEventListener.videoPrepared(pVideoInfo, SystemClock.elapsedRealtime() - mPrepareStartTime);
	}

	public static void videoCompleted(ETVVideoInfo pVideoInfo) {
		mInstance.mEventListener.videoCompleted(pVideoInfo);
	}

	/**
	 * The video played: it joins the seen videos and the listener hears of it.
	 */
	public static void videoPlayed(ETVVideoInfo pVideoInfo) {
		synchronized (mInstance.mSeenQueue) {
			mInstance.mSeenQueue.add(pVideoInfo.getId());
			// When the 101st id arrives, the oldest is removed and 100 remain.
			if (mInstance.mSeenQueue.size() > SEEN_QUEUE_SIZE) {
				mInstance.mSeenQueue.removeFirst();
			}
		}
		mInstance.mEventListener.videoPlayed(pVideoInfo);
	}

	public static void videoReachedPosition(ETVVideoInfo pVideoInfo, long pPercent) {
		mInstance.mEventListener.videoReachedPosition(pVideoInfo, pPercent);
	}

	public static void videoSkipBack(ETVVideoInfo pVideoInfo) {
		mInstance.mEventListener.videoSkipBack(pVideoInfo);
	}

	public static void videoSkipForward(ETVVideoInfo pVideoInfo) {
		mInstance.mEventListener.videoSkipForward(pVideoInfo);
	}

	/**
	 * Keeps the position the player moved to, so the video resumes there.
	 */
	public static void videoSeekTo(ETVVideoInfo pVideoInfo, int pTime) {
		pVideoInfo.setCurrentPosition(pTime);
	}

	public static void playbackError(ETVVideoInfo pVideoInfo, int pError) {
		mInstance.mEventListener.videoError(pVideoInfo, pError);
	}

	public void chromecastMenuRequested() {
		mEventListener.chromecastMenuRequested();
	}

	/**
	 * Adds the video to the favorites and counts the favorite before the listener hears of it.
	 */
	public void videoFavorited(ETVVideoInfo pVideoInfo) {
		EtvSubscriptionManager.addFavorite(pVideoInfo);
		pVideoInfo.setFavorited(true);
		// The count is changed only in memory, alongside the favorites list.
		pVideoInfo.setNumberOfFavorites(pVideoInfo.getNumberOfFavorites() + 1);
		mEventListener.videoFavorited(pVideoInfo);
	}

	public void videoUnfavorited(ETVVideoInfo pVideoInfo) {
		EtvSubscriptionManager.removeFavorite(pVideoInfo);
		pVideoInfo.setFavorited(false);
		pVideoInfo.setNumberOfFavorites(pVideoInfo.getNumberOfFavorites() - 1);
		mEventListener.videoUnfavorited(pVideoInfo);
	}

	public void shareStarted() {
		shareStarted(getCurrentVideo());
	}

	/**
	 * Offers the video's link to the apps that share text; sharing lasts until shareFinished.
	 */
	public void shareStarted(ETVVideoInfo pVideoInfo) {
		mSharing = true;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, pVideoInfo.getTitle());
		// The external URL is preferred, and the video URL is used when there is none.
		intent.putExtra(Intent.EXTRA_TEXT, pVideoInfo.getExternalUrl() != null ? pVideoInfo.getExternalUrl() : pVideoInfo.getVideoUrl());
		// The chooser lets the user pick a target each time. mSharing stays true until
		// shareFinished is called.
		mContext.get().startActivity(Intent.createChooser(intent, pVideoInfo.getTitle()));
		mEventListener.videoShared(pVideoInfo);
	}

	public boolean isSharing() {
		return mSharing;
	}

	public void shareFinished() {
		mSharing = false;
	}

	/**
	 * Opens the current video's source page.
	 */
	public void sourceLogoClicked() {
		mContext.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getCurrentVideo().getExternalUrl())));
	}

	/**
	 * Decides once per video whether a pre-roll ad plays before it: it has a VAST ad or AdMob is
	 * enabled, and a draw falls under the video's ad frequency for the interaction mode.
	 *
	 * @return true if the ad should play
	 */
	public boolean isAdReady() {
		ETVVideoInfo videoInfo = getCurrentVideo();
		// A second call for the same video answers false, so the draw happens at most once in a
		// row for each video.
		if (videoInfo == null || videoInfo.getId().equals(mAdCheckedVideoId)) {
			return false;
		}
		// The video is recorded even when it has no ad source, so it is not drawn for later.
		mAdCheckedVideoId = videoInfo.getId();
		// nextDouble lies in [0, 1). A frequency of 0.25 plays the ad on about one video in four,
		// 0 never plays it, and 1 always plays it when there is an ad source.
		double frequency = mInteractionMode == 0 ? videoInfo.getVastPassiveFrequency() : videoInfo.getVastInteractiveFrequency();
		return (videoInfo.getVastUrl() != null || isAdMobEnabled()) && mRandom.nextDouble() < frequency;
	}

	/**
	 * Plays the VAST ad of the video, or else an AdMob interstitial, before the video. A fragment
	 * the pager has yet to show (a channel's first video) plays it once its video is prepared.
	 */
	public void playPrerollAd(ETVVideoFragment pVideoFragment) {
		// A fragment that has a view plays now and clears any waiting fragment; one without a view
		// replaces the waiting fragment and is tried again from videoPrepared.
		mPrerollFragment = pVideoFragment.getView() == null ? pVideoFragment : null;
		if (mPrerollFragment != null) {
			return;
		}
		if (pVideoFragment.getVideoInfo().getVastUrl() != null) {
			pVideoFragment.playVastAd();
		} else {
			// Only the interstitial path sets this flag; interstitialAdCompleted or videoChanged
			// clears it.
			mAdPlaying = true;
			pVideoFragment.playInterstitialAd();
		}
	}

	public boolean isAdPlaying() {
		return mAdPlaying;
	}

	/**
	 * @return an interstitial for the configuration's AdMob unit, loading
	 */
	public InterstitialAd requestInterstitialAd() {
		InterstitialAd interstitialAd = new InterstitialAd(mContext.get());
		// The unit id comes from the configuration. Loading starts here, and the caller shows the
		// ad once it has loaded.
		interstitialAd.setAdUnitId((String) mConfiguration.get("admob_unit_id"));
		interstitialAd.loadAd(new AdRequest.Builder().build());
		return interstitialAd;
	}

	public void interstitialAdCompleted() {
		mAdPlaying = false;
	}

	public ImaSdkFactory getImaSdkFactory() {
		return ImaSdkFactory.getInstance();
	}

	public AdsLoader getImaAdsLoader() {
		if (mImaAdsLoader == null) {
			// Built with the application context, so it does not hold on to an activity.
			mImaAdsLoader = getImaSdkFactory().createAdsLoader(mAppContext);
		}
		return mImaAdsLoader;
	}

	/**
	 * @return the advertising id, null until the lookup started by initialize answers
	 */
	public static String getGoogleAdId() {
		return mGoogleAdId;
	}

	/**
	 * @return an Amazon banner, loading, when the configuration has an Amazon app key, else null
	 */
	public ViewGroup generateAdView() {
		String appKey = (String) mConfiguration.get("amazon_app_key");
		if (appKey == null) {
			return null;
		}
		// The app key is set again before every banner, and each call replaces mAdView.
		AdRegistration.setAppKey(appKey);
		mAdView = new AdLayout(mContext.get(), AdSize.SIZE_300x250);
		mAdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				mEventListener.adClicked();
			}
		});
		mAdView.loadAd();
		return mAdView;
	}

	public void refreshAdView() {
		// Without a banner this does nothing.
		if (mAdView != null) {
			mAdView.loadAd();
		}
	}

	/**
	 * Queues the video for a lookup of its direct stream URL (lowest priority first), when the
	 * configuration enables it.
	 */
	public synchronized void youTubeDataOffer(ETVVideoInfo pVideoInfo, int pPriority) {
		// When the configuration disables lookups, offers are dropped, not kept for later.
		if (isYouTubeSecretApiEnabled()) {
			mYouTubeQueue.offer(new EtvYouTubeDataNode(pVideoInfo, pPriority));
			// The chain starts only when idle; a running chain picks up the new node once its
			// current lookup completes.
			if (!mYouTubeTaskRunning) {
				nextYouTubeData();
			}
		}
	}

	private synchronized void nextYouTubeData() {
		// The flag is recomputed on every step and becomes false once the queue is empty, so the
		// next offer restarts the chain.
		mYouTubeTaskRunning = !mYouTubeQueue.isEmpty();
		if (mYouTubeTaskRunning) {
			final ETVVideoInfo videoInfo = mYouTubeQueue.poll().getVideoInfo();
			EtvYouTubeDirectDataTask task = new EtvYouTubeDirectDataTask();
			// The picker is read when each task starts, so setYouTubeVideoPicker affects only
			// later lookups.
			task.setVideoPicker(mVideoPicker);
			task.setCallback(new EtvYouTubeDirectDataTask.Callback() {
				@Override
				public void onComplete(String pUrl) {
					// The video is marked checked whatever the outcome, and only a URL that was
					// found replaces its video URL.
					videoInfo.setDirectDataChecked(true);
					if (pUrl != null) {
						videoInfo.setYouTubeDirectUrl(pUrl);
						videoInfo.setVideoUrl(pUrl);
					}
					// Chaining from the callback keeps at most one lookup running at a time.
					nextYouTubeData();
				}
			});
			task.execute(videoInfo.getExternalId());
		}
	}

	public static void setYouTubeVideoPicker(EtvYouTubeDirectDataTask.VideoPicker pVideoPicker) {
		mVideoPicker = pVideoPicker;
	}

	public boolean isYouTubePlayerEnabled() {
		return mYouTubePlayerEnabled;
	}

	public static void setYouTubePlayerEnabled(boolean pEnabled) {
		mYouTubePlayerEnabled = pEnabled;
	}

	public static boolean isYouTubeFullscreen() {
		return mYouTubeFullscreen;
	}

	public static void setYouTubeFullscreen(boolean pFullscreen) {
		mYouTubeFullscreen = pFullscreen;
	}

	public static boolean isCasting() {
		return EtvCastManager.isApplicationStarted();
	}

	public static boolean isChromecastConnecting() {
		return EtvCastManager.isChromecastConnecting();
	}

	public static boolean isChromecastAvailable() {
		return EtvCastManager.isChromecastAvailable();
	}

	public static void playCastMedia(MediaInfo pMediaInfo, long pPosition) {
		EtvCastManager.getInstance().play(pMediaInfo, pPosition);
	}

	public static void pauseCastMedia() {
		EtvCastManager.getInstance().pause();
	}

	public ETVChannelInfo getOfflineChannel() {
		return mOfflineChannel;
	}

	/**
	 * Refills the offline channel with the downloaded videos.
	 */
	public void initializeOfflineChannel(Context pContext) {
		// Cleared first, so calling this again does not duplicate videos.
		mOfflineChannel.getVideos().clear();
		int numDownloads = pContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(EtvDownloadService.KEY_NUM_DOWNLOADS, 0);
		// Downloads are numbered from 1 to the stored count. An index with no stored video gives
		// null and is skipped; with no count stored, the channel stays empty.
		for (int i = 1; i <= numDownloads; i++) {
			ETVVideoInfo videoInfo = EtvDownloadService.retrieveVideoInfo(pContext, i);
			if (videoInfo != null) {
				mOfflineChannel.add(videoInfo);
			}
		}
	}

	public static void cancelDownloads() {
		EtvDownloadService.cancelAllDownloads(mInstance.mAppContext);
	}

	public static void enableBackgroundDownloading() {
		getPreferences().edit().putBoolean(KEY_BACKGROUND_DOWNLOADS, true).commit();
	}

	public static void disableBackgroundDownloading() {
		getPreferences().edit().putBoolean(KEY_BACKGROUND_DOWNLOADS, false).commit();
	}

	/**
	 * @return the time of the last sync, 0 if there was none
	 */
	public static long getLastSync() {
		return getPreferences().getLong(EtvDownloadService.KEY_LAST_SYNC, 0);
	}

	/**
	 * Writes the ids of the videos played (the last 100) for the download service.
	 */
	public static void saveSeenQueue() {
		// Only the copy of the ids is done under the lock; commit runs after the lock is released,
		// so the disk write does not block videoPlayed.
		SharedPreferences.Editor editor = getPreferences().edit();
		synchronized (mInstance.mSeenQueue) {
			int i = 0;
			for (String videoId : mInstance.mSeenQueue) {
				// The oldest id goes under index 0; for example, three ids are written under
				// indexes 0, 1 and 2.
				editor.putString(String.format(KEY_SEEN_QUEUE_N, i++), videoId);
			}
		}
		editor.commit();
	}

	private static SharedPreferences getPreferences() {
		// Depends on mAppContext, which initialize sets, so it cannot be used before initialize
		// has run.
		return mInstance.mAppContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public int getScreenWidth() {
		return mAppContext.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return mAppContext.getResources().getDisplayMetrics().heightPixels;
	}

	public float getScreenDensity() {
		return mAppContext.getResources().getDisplayMetrics().density;
	}

	public static boolean isDebugEnabled() {
		return mDebugEnabled;
	}

	public boolean getDebugMode() {
		return mDebugEnabled;
	}

	public static void log(String pTag, String pMessage) {
		if (mDebugEnabled) {
			Log.v(pTag, pMessage);
		}
	}

	public static int getRandomInt() {
		// nextInt with a bound returns a value from 0 to Integer.MAX_VALUE - 1, never negative.
		return mRandom.nextInt(Integer.MAX_VALUE);
	}

	public Bitmap retrieveBitmapFromCache(String pUrl) {
		return mBitmapCache.get(pUrl);
	}

	public void storeBitmapInCache(String pUrl, Bitmap pBitmap) {
		mBitmapCache.put(pUrl, pBitmap);
	}

	/**
	 * What initialize needs; set fully before calling it.
	 */
	public static class Options {
		/**
		 * initialize copies these fields, so changes made to the object afterwards do not reach
		 * the client.
		 */
		private String mAppConfigurationUrl;
		private boolean mDebugEnabled;
		private ETVEventListener mEventListener;

		public void setAppConfigurationUrl(String pAppConfigurationUrl) {
			mAppConfigurationUrl = pAppConfigurationUrl;
		}

		public void setDebugEnabled(boolean pDebugEnabled) {
			mDebugEnabled = pDebugEnabled;
		}

		public void setEventListener(ETVEventListener pEventListener) {
			mEventListener = pEventListener;
		}
	}

	/**
	 * Told when the channel on screen gives way to another, or another is suggested.
	 */
	public interface ChannelListener {
		/**
		 * pNewChannel can be the same as pCurrentChannel when changeChannel finds no
		 * subscriptions.
		 */
		public void onChannelChanged(ETVChannelInfo pCurrentChannel, ETVChannelInfo pNewChannel);

		/**
		 * Called only once the suggested channel's configuration has loaded.
		 */
		public void onChannelSuggested(ETVChannelInfo pCurrentChannel, ETVChannelInfo pSuggestedChannel);
	}
}
