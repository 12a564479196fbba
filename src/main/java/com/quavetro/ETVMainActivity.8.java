package com.quavetro;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;
import com.appboy.Appboy;
import com.quavetro.fragments.EtvCategoryListFragment;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVEventListener;
import com.quavetro.sdk.ETVVideoInfo;
import com.quavetro.sdk.EtvModalFragment;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.purchase.EtvPurchaseManager;
import com.quavetro.sdk.settings.EtvSettingsFragment;
import com.quavetro.sdk.ui.EtvButton;
import com.quavetro.sdk.user.EtvAuthFragment;
import com.quavetro.sdk.user.EtvLoginInteractionListener;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.lang.ref.WeakReference;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

public class ETVMainActivity extends FragmentActivity
	implements ETVEventListener, EtvSettingsFragment.EventListener, FragmentManager.OnBackStackChangedListener,
	EtvModalFragment.InteractionListener, EtvSubscriptionManager.EventListener, EtvPurchaseManager.InteractionListener,
	ETVChannelPager.EndOfChannelListener, EtvLoginInteractionListener, EtvAuthFragment.InteractionListener,
	EtvDownloadService.Listener, ETVClient.ChannelListener 
{
	/**
	 * Posted runnables read the activity through this reference and skip their work when it
	 * returns null.
	 */
	private final WeakReference<ETVMainActivity> mSelf = new WeakReference<ETVMainActivity>(this);

	/**
	 * Volatile because the configuration callbacks may arrive on a thread other than the one
	 * reading these flags.
	 */
	private volatile boolean mAppConfigurationLoaded = false;
	private volatile boolean mAppConfigurationLoading = false;
	private boolean autoplayHandled;
	private String autoaddChannelId;
	private String autoplayChannelId;
	private String autoplayVideoId;
	private Tracker mGaTracker = null;
	private String mFlurryVideoEvent;
	
	private long mLastAppOpen;
	
	private Twitter twitter = null;
	private RequestToken twitterRequestToken = null;
	private String twitterRequestVerifier = null;

	private MessageHandler mHandler = new MessageHandler();
	/**
	 * Bit flags; a configuration load sets bit 1 before checkInitializationState reads the state.
	 */
	private volatile int mState;

	/**
	 * -1 means not yet fetched; the limit is read once, on the first configuration load.
	 */
	private long mDownloadsLimit = -1;

	/**
	 * The write runs on its own thread so commit's synchronous disk write stays off the caller.
	 * Each call starts a separate thread, so two quick writes to one key may land in either order.
	 */
	protected void savePreference(final String pKey, final int pValue)
	{
		(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences lPrefs = getSharedPreferences(ETVApplication.PREFERENCES, 0);
				
				if(lPrefs != null)
				{
					SharedPreferences.Editor lEdtr = lPrefs.edit();
					
					if(lEdtr != null)
					{
						lEdtr.putInt(pKey, pValue);
						lEdtr.commit();
					}
				}
			}
		})).start();
	}

	public void tweet(String pMessage, EtvTwitterTweetTask.EtvTweetHandler pHandler)
	{
		// Calls while twitter is unset or a tweet is already in flight are dropped without notice.
		if (twitter != null && !tweeting)
		{
			// Set before the task starts so a second call on another thread sees the flag.
			tweeting = true;
			EtvTwitterTweetTask task = new EtvTwitterTweetTask(twitter);

			task.setTweetHandler(pHandler);
			task.execute(pMessage);
		}
	}

	private volatile boolean tweeting = false;

	public void twitterAuthorizationComplete(String pResult)
	{
		if (getSupportFragmentManager().findFragmentByTag("TwitterRequest") != null)
			getSupportFragmentManager().popBackStack();

		// Only the text after the first "?" is parsed. "cb?oauth_token=abc&oauth_verifier=def"
		// yields token "abc" and verifier "def". With no "?", indexOf gives -1, so the whole
		// string is parsed.
		String[] params= pResult.substring(pResult.indexOf("?") + 1).split("&");
		int paramsProcessed = 0;
		String token = "";

		for (String lParam : params)
		{
			String[] lParse = lParam.split("=");

			// Pairs without exactly one "=" are ignored, such as "flag" or "a=b=c".
			if (lParse.length == 2 && lParse[0] != null)
			{
				if (lParse[0].equals("denied"))
				{
					Toast.makeText(this, "But whyyyyyy?", Toast.LENGTH_SHORT).show();
					// A "denied" pair ends the scan, and any pairs after it are not read.
					break;
				}
				else if (lParse[0].equals("oauth_token"))
				{
					paramsProcessed++;
					token = lParse[1];
				}
				else if (lParse[0].equals("oauth_verifier"))
				{
					paramsProcessed++;
					twitterRequestVerifier = lParse[1];
				}

				Log.v("ETVMainActivity", String.format("twitterAuthorizationComplete: %s = %s", lParse[0], lParse[1]));
			}
		}

		// The access token is requested only after two recognised pairs and only when the returned
		// token equals the stored request token.
		if (paramsProcessed == 2 && token.equals(twitterRequestToken.getToken()))
			twitterRequestAccessToken();
	}

	private void twitterRequestAccessToken()
	{
		EtvTwitterAccessTokenTask task = new EtvTwitterAccessTokenTask(this, twitter, twitterRequestToken);

		task.execute(twitterRequestVerifier);
	}

	protected void updateUnreadMessages(final int pUnreadMessages)
	{
		EtvButton lBtn = (EtvButton) findViewById(R.id.homeMeButton);
		
		// The unread count is logged only when the button is in the current layout.
		if(lBtn != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ETVApplication.log("ETVMainActivity", String.format("Updating UI to display %d unread messages to user", pUnreadMessages));
				}
			});
		}
	}

	@Override
	public void adClicked()
	{
		// The ad events are logged only while mHandler is set.
		if(mHandler != null)
		{
			FlurryAgent.logEvent("Ad Clicked");
			logGaEvent("video", "ad clicked", "count", 1L);
		}
	}

	@Override
	public void appConfigurationFailed(Map<String, Object> pError)
	{
		if(ETVApplication.getDebugMode())
			Log.e("ETVMainActivity", String.format("Failed to retrieve app configuration: %s", pError.get("error")));

		Toast.makeText(this, getString(R.string.error_app_configuration), Toast.LENGTH_LONG).show();
		logGaEvent("system", "load app config", "fail", 1L);
	}
	
	@Override
	public void appConfigurationLoaded()	
	{
		mAppConfigurationLoaded = true;
		mAppConfigurationLoading = false;
		loadUserChannels();
		// Must be set before checkInitializationState so the check sees configuration as loaded.
		mState |= 1;
		checkInitializationState();
		
		// Load our downloads limit if necessary
		if(mDownloadsLimit == -1)
			mDownloadsLimit = ETVClient.getDownloadsLimit(ETVApplication.TEST_GROUP);
		
		final EtvCategoryListFragment lList = (EtvCategoryListFragment) getSupportFragmentManager().findFragmentByTag("CategoryList");
		
		if(lList != null)
		{
			// The category refresh is posted through mHandler rather than called from this
			// callback's thread.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					lList.updateCategories();
				}
			});
		}
		
		logGaEvent("system", "load app config", "success", 1L);
		Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("ChannelCount", EtvSubscriptionManager.getChannels().size());
		
		// Channel configuration is requested only when both autoplay ids are present and autoplay
		// has not run yet; the rest follows in channelPrepared.
		if(autoplayChannelId != null && autoplayVideoId != null && !autoplayHandled)
			ETVClient.getInstance().loadChannelConfiguration(autoplayChannelId);
		
		if(autoaddChannelId != null)
		{
			ETVChannelInfo lChannelInfo = ETVClient.getChannelById(autoaddChannelId);
			
			// The subscription check keeps repeated configuration loads from subscribing to the
			// same channel twice.
			if(!EtvSubscriptionManager.isSubscribed(lChannelInfo))
			{
				EtvSubscriptionManager.subscribe(ETVClient.getChannelById(autoaddChannelId));
				ETVClient.loadChannelConfiguration(lChannelInfo);
			}
		}

		// The deprecation check runs later through the handler and is skipped if the activity is
		// gone.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				ETVMainActivity lMn = mSelf.get();

				if(lMn != null)
					lMn.checkForAppDeprecation();
			}
		});
	}

	@Override
	public void channelChanged()
	{
	}

	@Override
	public void channelPrepared(final ETVChannelInfo channelInfo)
	{
		if(channelInfo != null && mHandler != null)
		{
			if(ETVApplication.getDebugMode())
				Log.v("ETVMainActivity", String.format("Prepared channel %s (%s)", channelInfo.getId(), channelInfo.getTitle()));

			int newVideoCount = 0;

			// These run before the new-video count, for every prepared channel.
			autofave(channelInfo);
			autoplay(channelInfo);
			autoshare(channelInfo);

			// With mLastAppOpen at 0 or below, counting is skipped and the grid receives 0.
			if(mLastAppOpen > 0)
			{
				ETVApplication.log("ETVMainActivity", String.format("Calculating number of videos since last app open for %s (%s).", channelInfo.getTitle(), channelInfo.getId()));

				for(ETVVideoInfo lVideo : channelInfo.getVideos())
				{
					ETVApplication.log("ETVMainActivity", String.format("%d > %d ? %s", lVideo.getCreated(), mLastAppOpen, lVideo.getCreated() > mLastAppOpen));

					// Strictly newer only; a video created at exactly mLastAppOpen is not counted.
					if(lVideo.getCreated() > mLastAppOpen)
						newVideoCount++;
				}
				
				if(newVideoCount > 0)
				{
					ETVApplication.log("ETVMainActivity", String.format("Found %d new videos since last app open.", newVideoCount));
					// Any positive count collapses to -1, so the grid gets a flag rather than a
					// number: 3 new videos become -1, none stays 0.
					newVideoCount = -1;
				}
			}
			
			final int lNw = newVideoCount;
			
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ETVMainActivity lMn = mSelf.get();
					
					if(lMn != null)
					{
						ETVGridView lGridView = (ETVGridView) lMn.findViewById(R.id.homeGridView);
						
						if(lGridView != null)
						{
							lGridView.enableChannel(channelInfo, lNw);
						}
					}
				}
			});
		}
	}

	@Override
	public void chromecastMenuRequested()
	{
		showChromecastFragment();
	}
	
	@Override
	public void videoCompleted(final ETVVideoInfo pVideoInfo)
	{
		if(mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ETVMainActivity lMn = mSelf.get();
					
					if(lMn != null)
					{
						if(lMn.mGaTracker != null)
							lMn.mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("video completed").setLabel("count").setValue(1L).build());
						
						FlurryAgent.logEvent("Video Ended", ETVMainActivity.flurryDataForVideo(pVideoInfo));
						lMn.logAmazonEvent("complete video");
					}
				}
			});
		}
	}

	@Override
	public void videoError(final ETVVideoInfo pVideoInfo, final int pErrorCode)
	{
		if(pVideoInfo != null && mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ETVMainActivity lMn = mSelf.get();
					
					if(lMn != null)
					{
						// The screen path is "video/error/<format>/<player>/<code>", and custom
						// dimension 5 carries the channel id.
						if(lMn.mGaTracker != null)
							lMn.mGaTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", String.format("video/error/%s/%d/%d", ETVVideoInfo.trackingFormat(pVideoInfo), pVideoInfo.getPlayer(), pErrorCode)).setCustomDimension(5, pVideoInfo.getChannelId()).build());
					}
				}
			});
		}
	}
	
	@Override
	public void videoShared(final ETVVideoInfo pVideoInfo)
	{
		if(pVideoInfo != null && mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ETVMainActivity lMn = mSelf.get();
					
					if(lMn != null)
					{
						if(lMn.mGaTracker != null)
							lMn.mGaTracker.send(new HitBuilders.EventBuilder().setCategory("interface").setAction("share").setLabel("count").setValue(1L).build());
					}
				}
			});
		}
	}

	@Override
	public void videoChanged(final ETVVideoInfo pVideoInfo, final long pDirection)
	{
		Map<String, String> lFlurryParams = ETVMainActivity.flurryDataForVideo(pVideoInfo);
		lFlurryParams.put("percent", String.format("%d", pVideoInfo.getPercentComplete()));
		lFlurryParams.put("elapsed", String.format("%d", pVideoInfo.getCurrentPosition()));
		
		FlurryAgent.logEvent("Video Changed", lFlurryParams);
	}
	
	@Override
	public void videoFavorited(final ETVVideoInfo pVideoInfo)
	{
		if(pVideoInfo != null && mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ETVMainActivity lMn = mSelf.get();
					
					if(lMn != null)
					{
						Appboy.getInstance(lMn).logCustomEvent("Favorite Added");
						Appboy.getInstance(lMn).getCurrentUser().setCustomUserAttribute("FavoritesCount", EtvSubscriptionManager.getFavoritesChannel().getVideos().size());
						
						if(lMn.mGaTracker != null)
							lMn.mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("add favorite").setLabel(String.format("%s/%s", pVideoInfo.getId(), pVideoInfo.getTitle())).setValue(1L).setCustomDimension(5, pVideoInfo.getChannelId()).build());
						
						FlurryAgent.logEvent("Added Favorite", ETVMainActivity.flurryDataForVideo(pVideoInfo));
						lMn.logAmazonEvent("favorite");
					}
				}
			});
		}
	}
	
	@Override
	public void videoLoading(final ETVVideoInfo pVideoInfo)
	{
		if(mHandler != null && pVideoInfo != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ETVMainActivity lMn = mSelf.get();
					
					if(lMn != null)
					{
						if(lMn.mGaTracker != null)
						{
							lMn.mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("video requested").setLabel("count").setValue(1L).setCustomDimension(5, pVideoInfo.getChannelId()).build());
							lMn.mGaTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", String.format("video/loading/%s", ETVVideoInfo.trackingFormat(pVideoInfo))).setCustomDimension(5, pVideoInfo.getChannelId()).build());
						}
						
						lMn.logAmazonEvent("load video");
						
						// Loading, pausing and playing each end the previous timed Flurry event
						// before starting their own, so at most one timed video event is open.
						// mFlurryVideoEvent holds its name.
						if(lMn.mFlurryVideoEvent != null)
							FlurryAgent.endTimedEvent(lMn.mFlurryVideoEvent);
						
						lMn.mFlurryVideoEvent = "Video Loading";
						FlurryAgent.logEvent("Video Loading", ETVMainActivity.flurryDataForVideo(pVideoInfo), true);
					}
				}
			});
		}
	}

	@Override
	public void videoPaused(final ETVVideoInfo pVideoInfo)
	{
		if(pVideoInfo != null && mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ETVMainActivity lMn = mSelf.get();
					
					if(lMn != null)
					{
						if(lMn.mGaTracker != null)
						{
							lMn.mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("video paused").setLabel("count").setValue(1L).build());
							lMn.mGaTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", String.format("video/pause/%s", ETVVideoInfo.trackingFormat(pVideoInfo))).setCustomDimension(5, pVideoInfo.getChannelId()).build());
						}
						
						if(lMn.mFlurryVideoEvent != null)
							FlurryAgent.endTimedEvent(lMn.mFlurryVideoEvent);
						
						lMn.mFlurryVideoEvent = "Video Paused";
						FlurryAgent.logEvent("Video Paused", ETVMainActivity.flurryDataForVideo(pVideoInfo), true);
						lMn.logAmazonEvent("pause video");
					}
				}
			});
		}
	}
	
	@Override
	public void videoPlayed(final ETVVideoInfo pVideoInfo)
	{
		if(mHandler != null && pVideoInfo != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ETVMainActivity lMn = mSelf.get();
					
					if(lMn != null)
					{
						if(lMn.mGaTracker != null)
						{
							lMn.mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("video played").setLabel("count").setValue(1L).setCustomDimension(5, pVideoInfo.getChannelId()).build());
							lMn.mGaTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", String.format("video/play/%s", ETVVideoInfo.trackingFormat(pVideoInfo))).setCustomDimension(5, pVideoInfo.getChannelId()).build());
						}
						
						if(lMn.mFlurryVideoEvent != null)
							FlurryAgent.endTimedEvent(lMn.mFlurryVideoEvent);
						
						lMn.mFlurryVideoEvent = "Video Playing";
						FlurryAgent.logEvent("Video Playing", ETVMainActivity.flurryDataForVideo(pVideoInfo), true);
						lMn.logAmazonEvent("watch video");
					}
				}
			});
		}
	}
	
	@Override
	public void videoPrepared(final ETVVideoInfo pVideoInfo, final long pLoadTimeMs)
	{
		if(ETVApplication.getDebugMode())
			Log.v("ETVMainActivity", String.format("registerVideoPrepared: %dms load time for video \"%s\"", pLoadTimeMs, pVideoInfo.getTitle()));
		
		mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("video loaded").setLabel("count").setValue(1L).setCustomDimension(5, pVideoInfo.getChannelId()).build());
		mGaTracker.send(new HitBuilders.TimingBuilder().setCategory("playback").setValue(pLoadTimeMs).setVariable(String.format("%s/%s", pVideoInfo.getId(), pVideoInfo.getTitle())).setLabel("loading").setCustomDimension(5, pVideoInfo.getChannelId()).build());
	}
	
	@Override
	public void videoReachedPosition(final ETVVideoInfo pVideoInfo, final long pPercentComplete)
	{
		final ETVMainActivity lMn = mSelf.get();

		// The activity is checked both before posting and again when the runnable runs, since it
		// may be gone by then.
		if(lMn != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ETVMainActivity lMn = mSelf.get();
					
					if(lMn != null)
					{
						String lAmzEvent = null, lFlrEvent = null;
						
						// Only exactly 25, 50 and 75 produce events; any other percentage logs
						// nothing.
						if(pPercentComplete == 25L)
						{
							lAmzEvent = "watch video 25";
							lFlrEvent = "Video Reached 25%";
						}
						else if(pPercentComplete == 50L)
						{
							lAmzEvent = "watch video 50";
							lFlrEvent = "Video Reached 50%";
						}
						else if(pPercentComplete == 75L)
						{
							lAmzEvent = "watch video 75";
							lFlrEvent = "Video Reached 75%";
						}
						
						if(lAmzEvent != null)
							lMn.logAmazonEvent(lAmzEvent);
						
						if(lFlrEvent != null)
						{
							Map<String, String> lFlurryParams = ETVMainActivity.flurryDataForVideo(pVideoInfo);
							lFlurryParams.put("percent", String.format("%d", pVideoInfo.getPercentComplete()));
							lFlurryParams.put("elapsed", String.format("%d", pVideoInfo.getCurrentPosition()));
							
							FlurryAgent.logEvent(lFlrEvent, lFlurryParams);
						}
					}
				}
			});
		}
	}

	@Override
	public void videoResumed(ETVVideoInfo pVideoInfo)
	{
		// Unlike the other playback callbacks, this one is not posted and runs on the caller's
		// thread.
		if(pVideoInfo != null)
		{
			if(mGaTracker != null)
			{
				mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("video resumed").setLabel("count").setValue(1L).setCustomDimension(5, pVideoInfo.getChannelId()).build());
				mGaTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", ETVVideoInfo.trackingFormat(pVideoInfo)).setCustomDimension(5, pVideoInfo.getChannelId()).build());
			}
			
			if(mFlurryVideoEvent != null)
				FlurryAgent.endTimedEvent(mFlurryVideoEvent);
			
			mFlurryVideoEvent = "Video Playing";
			FlurryAgent.logEvent("Video Playing", flurryDataForVideo(pVideoInfo), true);
		}
	}
}
