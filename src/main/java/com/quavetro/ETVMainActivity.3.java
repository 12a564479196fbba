package com.quavetro;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.amazon.insights.AmazonInsights;
import com.appboy.Appboy;
import com.quavetro.sdk.ETVChannelFragment;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVConnectionChecker;
import com.quavetro.sdk.ETVEventListener;
import com.quavetro.sdk.ETVVideoInfo;
import com.quavetro.sdk.EtvModalFragment;
import com.quavetro.sdk.EtvUtils;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.purchase.EtvProduct;
import com.quavetro.sdk.purchase.EtvPurchase;
import com.quavetro.sdk.purchase.EtvPurchaseManager;
import com.quavetro.sdk.settings.EtvSettingsFragment;
import com.quavetro.sdk.tasks.ETVApiTask;
import com.quavetro.sdk.user.EtvAuthFragment;
import com.quavetro.sdk.user.EtvLoginCarouselFragment;
import com.quavetro.sdk.user.EtvLoginFragment;
import com.quavetro.sdk.user.EtvLoginInteractionListener;
import com.quavetro.sdk.youtube.EtvYouTubeDirectDataTask;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

public class ETVMainActivity extends FragmentActivity
		implements ETVEventListener, EtvSettingsFragment.EventListener,
			FragmentManager.OnBackStackChangedListener, EtvModalFragment.InteractionListener,
            EtvSubscriptionManager.EventListener, EtvPurchaseManager.InteractionListener,
            ETVChannelPager.EndOfChannelListener, EtvLoginInteractionListener,
            EtvAuthFragment.InteractionListener, EtvDownloadService.Listener, ETVClient.ChannelListener {

    public static Typeface mTypeface;
    private final WeakReference<ETVMainActivity> mSelf = new WeakReference<ETVMainActivity>(this);
    private volatile boolean mAppConfigurationLoaded = false;
	private Tracker mGaTracker = null;
    private boolean mBackgroundDownloadingEnabled;
	private boolean mConnectedToInternet;
	private boolean mConnectedToWifi;
	private String autoaddChannelId;
	private String autofaveChannelId;
	private String autofaveVideoId;
	private String autoplayChannelId;
	private boolean autoplayHandled;
	private String autoplayVideoId;
	private String autoshareChannelId;
	private String autoshareVideoId;
	private EtvPurchaseManager mPurchaseManager;
	private Map<String, EtvProduct> mProductInventory;
	private Map<String, EtvPurchase> mPurchases;
	private int mSubscriberPlan;
	private Timer mFiveMinuteTimer;
	private Timer mTenMinuteTimer;
    ArrayList<String> mCohorts = new ArrayList<String>();
	private boolean mAmazonAbTestingEnabled;
	private boolean mAppboySessionOpen;
    private boolean mPaywallPriceTestCandidate;
	private AmazonInsights mInsightsInstance;
    private boolean mPlayDialogShown;
	private long mLastAppOpen;
	private int mUserMaxChannelCount = 6;

    @Override
    public void onStart() {
        super.onStart();

        ETVClient.onStart();
        ETVClient.attachChannelListener(this);
        EtvSubscriptionManager.attachListener(this);
        EtvLoginFragment.attachListener(this);
        EtvLoginCarouselFragment.attachListener(this);
        EtvAuthFragment.attachListener(this);
        EtvDownloadService.attachListener(this);
        EtvSettingsFragment.attachEventListener(this);

        startSessionTimers();

		if (mLastAppOpen > 0 && EtvSubscriptionManager.getUserChannelCount() == 0)
			logAmazonEvent("returned with 0 channels");
    } // onStart()

    @Override
    public void onStop() {
		if (mLastAppOpen > 0 && EtvSubscriptionManager.getUserChannelCount() == 0)
			logAmazonEvent("exited with 0 channels");

        if (mAmazonAbTestingEnabled) {
            ETVApplication.log("ETVMainActivity", "Submitting Amazon A/B testing events.");
            mInsightsInstance.getEventClient().submitEvents();
        }

        ETVClient.detachChannelListener(this);
        ETVClient.onStop();
        EtvSubscriptionManager.detachListener(this);
        EtvLoginFragment.detachListener(this);
        EtvAuthFragment.detachListener(this);
        EtvLoginCarouselFragment.detachListener(this);
        EtvDownloadService.detachListener(this);
        EtvSettingsFragment.detachEventListener(this);

        EtvModalFragment modalFragment = (EtvModalFragment) getSupportFragmentManager().findFragmentByTag("Modal");
        if (modalFragment != null) modalFragment.removeInteractionListener(this);
        ETVChannelFragment channelFragment = (ETVChannelFragment) getSupportFragmentManager().findFragmentByTag("Channel");
        if (channelFragment != null) channelFragment.setEndOfChannelListener(null);

        FlurryAgent.onEndSession(this);
        if (mAppboySessionOpen) {
            mAppboySessionOpen = Appboy.getInstance(this).closeSession(this);
        }

        mFiveMinuteTimer.cancel();
        mFiveMinuteTimer.purge();
        mFiveMinuteTimer = null;

        mTenMinuteTimer.cancel();
        mTenMinuteTimer.purge();
        mTenMinuteTimer = null;

        super.onStop();
    } // onStop()

	private void addGaCohort(String pCohort) {
		// Add entry to cohort ArrayList
		if (!mCohorts.contains(pCohort)) mCohorts.add(pCohort);

		String cohorts = mCohorts.toString();

		// Add cohort information to analytics tracker.
		if (mGaTracker != null) {
			ETVApplication.log("ETVMainActivity", String.format("Setting Google Analytics cohort to %s", cohorts));
			mGaTracker.set(String.format("&cd%d", 2), cohorts);
		}
	} // addGaCohort()

    private void determineYouTubePicker() {
		// Off Wi-Fi, pick a lower-quality stream where one is available.
        if (!mConnectedToWifi) {
            ETVClient.setYouTubeVideoPicker(new EtvYouTubeDirectDataTask.VideoPicker() {
                @Override
                public String pick(String[] videoUrls) {
                    int index = 0;
                    if (videoUrls.length > 2) index = 2;
                    else if (videoUrls.length > 1) index = 1;
                    return videoUrls[index];
                } // pick()
            });
        } else {
            ETVClient.setYouTubeVideoPicker(EtvYouTubeDirectDataTask.DEFAULT_PICKER);
        }
    } // determineYouTubePicker()

    private void disableSubscription() {
        ETVApplication.log("ETVMainActivity", "Disabling subscriber mode");
        // Disable Subscriber Mode
        mUserMaxChannelCount = 6;
        EtvSubscriptionManager.setMaxChannelCount(mUserMaxChannelCount);

        // Update the analytics engine
        logGaEvent("account", "subscription canceled", "count", 1L);
        // Record user as non-subscriber
        if (mGaTracker != null) {
            mGaTracker.set(String.format("&cd%d", 7), "0");
        }

        mSubscriberPlan = 0;

        // Record user as non-subscriber in Appboy
        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("Subscriber", 0);
    } // disableSubscription()

	private void enableSubscription() {
		ETVApplication.log("ETVMainActivity", "Enabling subscriber mode");
		// Enable Subscriber Mode
        mUserMaxChannelCount = Integer.MAX_VALUE;
		EtvSubscriptionManager.setMaxChannelCount(mUserMaxChannelCount);

        int price = 499;

        if (mPaywallPriceTestCandidate) logAmazonEvent("purchase");

        mSubscriberPlan = price;

		// Update the analytics engine
        logGaEvent("account", "subscription purchased", "count", 1L);

		// Record user as subscriber
		if (mGaTracker != null) {
			mGaTracker.set(String.format("&cd%d", 7), "1");
		}

        // Record user as subscriber in Appboy
        Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("Subscriber", price);
    } // enableSubscription()

	private void enterSubscriptionFlow() {
        final ETVMainActivity mainActivity = mSelf.get();
        if (mainActivity != null) {
            mainActivity.logGaEvent("interface", "paywall accepted", "count", 1L);

            if (mainActivity.mPaywallPriceTestCandidate && !ETVApplication.getDebugMode()) {
                mainActivity.logAmazonEvent("price paywall accept");
                mainActivity.logAmazonEvent("play dialog shown");
                if (!mainActivity.mPlayDialogShown) {
                    mainActivity.mPlayDialogShown = true;
                    mainActivity.logAmazonEvent("play dialog shown unique");
                }
            }

            // Initiate the Purchase Flow
            String sku = ETVApplication.getDebugMode() ? "android.test.purchased" : "com.quavetro.subscription.monthly.499";
            ETVApplication.log("ETVMainActivity", String.format("Product to purchase: %s", sku));
            final EtvProduct product = mainActivity.mProductInventory.get(sku);
            if (product == null) ETVApplication.log("ETVMainActivity", "Can't find product!");
            else {
                ETVApplication.log("ETVMainActivity", String.format("Trying to purchase product %s", product.toString()));
                mainActivity.mPurchaseManager.purchase(product, mainActivity, 42,
                    new EtvPurchaseManager.EtvPurchaseManagerPurchaseListener() {
                        @Override
                        public void onPurchaseComplete(EtvPurchase purchase) {
                            ETVApplication.log("ETVMainActivity", "Purchase complete");
                            if (purchase != null) {
                                ETVApplication.log("ETVMainActivity", String.format("Successfully purchased item %s", purchase.toString()));
                                mainActivity.mPurchases.put(purchase.getSku(), purchase);
                                mainActivity.submitPurchase(purchase.getOrderId(), purchase.getPurchaseData(), new ETVApiTask.ApiResponseHandler() {
                                    @Override
                                    public void onApiResponse(Map<String, Object> response) {
                                        ETVApplication.log("ETVMainActivity", "Purchase logged with server");
                                    }

                                    @Override
                                    public void onApiError(Map<String, Object> error) {
                                        ETVApplication.log("ETVMainActivity", String.format("Error logging purchase with server: %s", error.get("error")));
                                    }
                                });
                                if (purchase.getSku().equals(product.getSku()))
                                    mainActivity.enableSubscription();
                                else if (purchase.getSku().equals("android.test.purchased")) {
                                    ETVApplication.log("ETVMainActivity", "Consuming test purchase...");
                                    mPurchaseManager.consumePurchase(purchase,
                                    new EtvPurchaseManager.EtvPurchaseManagerConsumeListener() {
                                        @Override
                                        public void onConsumeComplete(EtvPurchase purchase) {
                                            ETVApplication.log("ETVMainActivity", "Consumption complete");
                                            mainActivity.mPurchases.remove(purchase.getSku());
                                        }
                                    });
                                }
                            }
                        }
                    });
            }

        }
    } // enterSubscriptionFlow()

	private void loadTypeface() {
		new Thread(new Runnable() { public void run() {
			mTypeface = Typeface.createFromAsset(getAssets(), "Quicksand-Bold.ttf");
		}}).start();
	} // loadTypeface()

    /**
     * Determines if the Intent has extra values that we should register.
     * @param extras Bundle
     */
    private void processExtrasForActions(Bundle extras) {
        if (extras == null) EtvUtils.w("ETVMainActivity", "No extras to process for actions");
        else {
            String campaignId = extras.getString("cid");
            if (campaignId != null) {
                EtvUtils.v("ETVMainActivity", String.format("Registering successful Appboy campaign with identifier %s", campaignId));
                Appboy.getInstance(this).logPushNotificationOpened(campaignId);
            } // if
        } // if/else
    } // processExtrasForActions()


    /**
	 * Determines if the Intent has a URI embedded in the extras.
	 * @param extras Bundle
	 * @return URI of an attached link
	 */
	private String processExtrasForUri(Bundle extras) {
		String url = null;
		if (extras == null) EtvUtils.w("ETVMainActivity", "No extras to process for a uri");
		else url = extras.getString("url");
		return url;
	} // processExtrasForUri()
	
	/**
	 * Parse the current 'incoming' Intent.
	 */
	private void processIntent() {
        Intent intent = getIntent();

        if (intent == null) EtvUtils.w("ETVMainActivity", "No Intent to process");
        else {
			String uri = processExtrasForUri(intent.getExtras());
			if(uri == null) uri = intent.getDataString();

			if(uri == null) {
				EtvUtils.d("ETVMainActivity", "No Intent data to process");
                processExtrasForActions(intent.getExtras());

            } else {
				String channelId = null, videoId = null, action = null;	
				EtvUtils.v("ETVMainActivity", String.format("Parsing the Intent uri %s", uri));

				if(uri.startsWith(String.format("%s://video/", "etv.flagship"))) {
					String[] uriParts = uri.split("/");
					action = uriParts[3];
					channelId = uriParts[4];
					videoId = uriParts[5];	
				} else if(uri.startsWith(String.format("%s://channel/", "etv.flagship"))) {
					String[] uriParts = uri.split("/");
					action = uriParts[3];
					if(uriParts.length > 4)
						channelId = uriParts[4];
				} else if(uri.startsWith(String.format("%s://web/open", "etv.flagship"))) {
					Map<String, String> queryParams = (Map<String, String>) EtvUtils.parseUri(uri, true).get("parsedQuery");
					if(queryParams.containsKey("url")) {
						StringBuilder channels = new StringBuilder();
						
						for(ETVChannelInfo channel : EtvSubscriptionManager.getChannels()) {
							if(channels.length() != 0) {
								channels.append(",");
							}
							
							channels.append(channel.getId());
						}
						
						try {
							String url = String.format(
									"%s?id=%s&channels=%s",
									URLDecoder.decode(queryParams.get("url"), "UTF8"),
									"flagship",
									channels.toString());
							
							openWebUrl(url);
						} catch (UnsupportedEncodingException uee) {
							EtvUtils.e("ETVMainActivity", "Error decoding a URL embedded in Intent extras", uee);
						} // try/catch
					} // if
				} else if(intent.getExtras() != null) {
					action = intent.getExtras().getString("action");
					channelId = intent.getExtras().getString("channel_id");
					videoId = intent.getExtras().getString("video_id");
				} // if/else

				if(channelId != null && videoId != null && action != null) {
					// if the channel and video ids are here, and we're 'doing' something to that video, capture that info.
					if(action.equals("play")) {
						autoplayChannelId = channelId;
						autoplayVideoId = videoId;
					} else if(action.equals("favorite")) {
						autofaveChannelId = channelId;
						autofaveVideoId = videoId;
					} else if(action.equals("share")) {
						autoshareChannelId = channelId;
						autoshareVideoId = videoId;
					}

					if (mAppConfigurationLoaded)
						ETVClient.getInstance().loadChannelConfiguration(channelId);
				} else if(channelId != null && action != null) {
					if(action.equals("play")) {
						autoplayChannelId 	= channelId;
					} else if(action.equals("add")) {
                        if (intent.getAction() != null && intent.getAction().equals("Reactivate"))
                            logGaEvent("engagement", "reactivation local msg", String.format("add channel %s", channelId), 1L);

                        if (mAppConfigurationLoaded) {
                            EtvSubscriptionManager.subscribe(ETVClient.getChannelById(channelId));
                        } else autoaddChannelId = channelId;
					}
				} else if(channelId == null && action != null) {
					if(action.equals("add")) {
						showCategoryList();
					}
				}
			} // if/else
		} // if/else
	} // processIntent()
	
	private void refreshMyDownloads(boolean pReinitialize) {
		// If Background Downloading is disabled, don't do anything.
		if (!mBackgroundDownloadingEnabled) return;

		if (ETVClient.getInstance() != null) {
			// Reinitialize the offline channel
			if (pReinitialize) ETVClient.getInstance().initializeOfflineChannel(this);
			
			// Refresh the offline channel in the user's subscription model.
			EtvSubscriptionManager.subscribe(ETVClient.getInstance().getOfflineChannel());
		}
	} // refreshMyDownloads()

    @Override
	public void onNewIntent(Intent intent) {
        ETVApplication.log("ETVMainActivity", "New intent received");

		// Intercept our URIs and pass them off to be parsed.
		if(intent.getDataString() != null &&
           intent.getDataString().startsWith("etv."))
			intent.putExtra("url", intent.getDataString());

		setIntent(intent);
	} // onNewIntent()

	/**
	 * Subscribes to a channel contained in an external invitation.
	 * 
	 * @param pChannelInfo ETVChannelInfo
	 */
	private void autoadd(ETVChannelInfo pChannelInfo) {
		// if we didn't try to autoadd, get out of here.
		if(autoaddChannelId == null) {
			if(ETVApplication.getDebugMode()) Log.v("ETVMainActivity", "autoadd: nothing to autoadd");
			return;
		}
		
		// make sure this is actually the channel we tried to autoadd
		if(!autoaddChannelId.equals(pChannelInfo.getId())) {
			if(ETVApplication.getDebugMode())
				Log.v("ETVMainActivity", String.format(
						"autoadd: not the channel we're looking for (%s != %s)",
						autoaddChannelId, pChannelInfo.getId()));
			return;
		}

		EtvSubscriptionManager.subscribe(pChannelInfo);
		autoaddChannelId = null;
	} // autoadd()
	
	/**
	 * Favorites a video contained in an external invitation.
	 * 
	 * @param pChannelInfo ETVChannelInfo
	 */
	private void autofave(ETVChannelInfo pChannelInfo) {
		if(autofaveChannelId == null || autofaveVideoId == null || !autofaveChannelId.equals(pChannelInfo.getId())) {
			return;
		}
		
		for(int l = 0; l < pChannelInfo.getVideos().size(); l++) {
			ETVVideoInfo video = (ETVVideoInfo)pChannelInfo.getVideos().get(l);
			if(video.getId().equals(autofaveVideoId)) {
				videoFavorited(video);
				autofaveChannelId = null;
				autofaveVideoId = null;
				return;
			} // if
		} // for
	} // autofave()
	
	/**
	 * Plays a channel contained in an external invitation.
	 * 
	 * @param pChannelInfo ETVChannelInfo
	 */
	private void autoplay(ETVChannelInfo pChannelInfo) {
		// if we didn't try to autoplay, get out of here.
		if(autoplayChannelId == null) {
			if(ETVApplication.getDebugMode()) Log.v("ETVMainActivity", "autoplay: nothing to autoplay");
			return;
		}
		
		// make sure this is actually the channel we tried to autoplay
		if(!autoplayChannelId.equals(pChannelInfo.getId())) { 
			if(ETVApplication.getDebugMode())
			Log.v("ETVMainActivity", String.format(
					"autoplay: not the channel we're looking for (%s != %s)",
					autoplayChannelId, pChannelInfo.getId()));
			return;
		}
		
		// find the video to autoplay
		if (autoplayVideoId != null) {
			for(int l = 0; l < pChannelInfo.getVideos().size(); l++) {
				ETVVideoInfo video = (ETVVideoInfo)pChannelInfo.getVideos().get(l);
				if(video.getId().equals(autoplayVideoId)) {
					if(ETVApplication.getDebugMode())
					Log.d("ETVMainActivity", String.format(
							"channelPrepared: autoplaying %s in channel %s",
							video.getId(), pChannelInfo.getId()));
					
					// if the video we're looking for isn't in the first spot, but in some other mystery position, swap the two.
					if(l > 0) {
						ETVVideoInfo temp = (ETVVideoInfo)pChannelInfo.getVideos().get(0);
						pChannelInfo.getVideos().set(0, video);
						pChannelInfo.getVideos().set(l, temp);
					} // if
					
					break;
				} // if
			} // for
		} // if
		
		// reset the values
		autoplayChannelId 	= null;
		autoplayVideoId 	= null;
		autoplayHandled 	= false;
		
		showChannel(pChannelInfo);
	} // autoplay()
	
	/**
	 * Shares a video contained in an external invitation.
	 * 
	 * @param pChannelInfo ETVChannelInfo
	 */
	private void autoshare(ETVChannelInfo pChannelInfo) {
		if(autoshareChannelId == null || autoshareVideoId == null || !autoshareChannelId.equals(pChannelInfo.getId())) {
			return;
		}
		
		// find the video to share
		for(int l = 0; l < pChannelInfo.getVideos().size(); l++) {
			ETVVideoInfo video = (ETVVideoInfo)pChannelInfo.getVideos().get(l);
			if(video.getId().equals(autoshareVideoId)) {
				ETVClient.getInstance().shareStarted(video);
					
				autoshareChannelId = null;
				autoshareVideoId = null;
				
				return;
			} // if
		} // for
	} // autoshare()
	
    private void checkConnectivity() {
        ETVConnectionChecker ecc = new ETVConnectionChecker(this);
        ETVConnectionChecker.ConnectionStatus status = ecc.checkConnectivity();

        switch (status) {
            case NO_CONNECTION:
                mConnectedToInternet = false;
                mConnectedToWifi = false;
                break;
            case NO_WIFI:
                mConnectedToInternet = true;
                mConnectedToWifi = false;
                break;
            case WIFI:
                mConnectedToInternet = true;
                mConnectedToWifi = true;
                break;
        }
    }

} // class ETVMainActivity extends FragmentActivity ... {
