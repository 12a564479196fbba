package com.quavetro;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.amazon.insights.AmazonInsights;
import com.amazon.insights.InsightsCredentials;
import com.amazon.insights.InsightsOptions;
import com.appboy.Appboy;
import com.appsflyer.AppsFlyerLib;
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
import com.quavetro.sdk.user.EtvAuthFragment;
import com.quavetro.sdk.user.EtvLoginInteractionListener;
import com.quavetro.sdk.user.EtvUser;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ETVMainActivity extends FragmentActivity
		implements ETVEventListener, EtvSettingsFragment.EventListener, FragmentManager.OnBackStackChangedListener,
                   EtvModalFragment.InteractionListener, EtvSubscriptionManager.EventListener, EtvPurchaseManager.InteractionListener,
		           ETVChannelPager.EndOfChannelListener, EtvLoginInteractionListener, EtvAuthFragment.InteractionListener, EtvDownloadService.Listener,
		           ETVClient.ChannelListener {

    /**
     * Posted runnables and background threads reach the activity through this reference so they do
     * not keep it alive. Each one checks for null because it may run after the activity is gone.
     */
    private final WeakReference<ETVMainActivity>  mSelf  = new WeakReference<ETVMainActivity>(this);

    /**
     * Bit set of initialization flags. Volatile because it is read from callbacks that may run on
     * other threads.
     */
    private volatile int mState;

    private Tracker mGaTracker = null;
    
    private String mReferralSource;
    private boolean mShouldShowWifiWarning;
    private boolean mShowOnboarding;
    private volatile boolean mShowingOnboarding;
    private boolean mConnectedToInternet;
    private boolean mConnectedToWifi;
    private boolean mAmazonAbTestingEnabled;
    private boolean mBackgroundDownloadingEnabled;
    private AmazonInsights mInsightsInstance;
    private float screenDensity;
    private int mScreenHeight;
    private int mScreenWidth;
    protected float getScreenDensity() {
		return screenDensity;
	}
    protected int getScreenHeight() {
    	return mScreenHeight;
    }
    protected int getScreenWidth() {
    	return mScreenWidth;
    }

    private long mDaysInstalled= 0;

    private boolean mPlayDialogShown;
    private boolean mFirstTimePlayback;
    private boolean mIndicatorReturningUser;
    private boolean mOnboarding829;
    private boolean mPaywallPriceTestCandidate;
    private boolean mPaywallPriceTestStarted;
    private int mSubscriberPlan;
    private boolean mSuggestionExperimentUnique;
    private int mUserTestGroup;

    private void hideForeground() {
    	
    }
    private void hideNoWifiFragment(final boolean pSaveSetting) {
    	// If there is no handler, nothing happens, and the preference is not saved either.
    	if(mHandler != null) {
    		mHandler.post(new Runnable() {
				@Override
				public void run() {
					ETVMainActivity mainActivity = mSelf.get();
					if(mainActivity != null) {
						mainActivity.popFragmentIfOnTop("NoWifi");
					}
				}
			});
    		if(pSaveSetting) {
    			savePreference("noWarningNoWifi", 1);
    		}
    	}
    }
    public void hideOnboardingFragment(final boolean pSaveSetting) {
    	// Cleared at once, before the posted pop runs, so the flag is false while the fragment may
    	// still be on screen.
    	mShowingOnboarding = false;
    	if(mHandler != null) {
    		mHandler.post(new Runnable() {
				@Override
				public void run() {
					ETVMainActivity mainActivity = mSelf.get();
					if(mainActivity != null) {
						mainActivity.popFragmentIfOnTop("Onboarding");

						// The no-wifi warning takes precedence. Otherwise the category list is
						// shown only when the user has no channels, or just one that is offline,
						// favorites or trending.
						if (!mConnectedToWifi && mShouldShowWifiWarning) {
						  showNoWifiFragment();
						} else if(EtvSubscriptionManager.getChannels().size() == 0 ||
								(EtvSubscriptionManager.getChannels().size() == 1 &&
										(EtvSubscriptionManager.getChannels().get(0).getId().equals("offline") ||
												EtvSubscriptionManager.getChannels().get(0).getId().equals("favorites") ||
												EtvSubscriptionManager.getChannels().get(0).getId().equals("trending"))) ) {
							showCategoryList();
						}
						mainActivity.logAmazonEvent("finished onboarding");
					}
				}
			});

	        // Saved right away, while the fragment pop happens later on the handler.
	        if(pSaveSetting) {
	        	mShowOnboarding = false;
		        savePreference("onboarding", 1);
	        }
    	}
    }

    private boolean mEditMode = false;

    protected void enableEditMode() {
    	if(ETVApplication.getDebugMode()) {
        	Log.v("ETVMainActivity", "enableEditMode");
    	}
    	Appboy.getInstance(this).logCustomEvent("Entered Edit Mode");
    	mEditMode = true;
		hideMessagesBar();
        // Timed event. disableEditMode ends it under the same name, so the two strings must match.
        FlurryAgent.logEvent("Entered Edit Mode", true);
    	ETVGridView gridView = ((ETVGridView) findViewById(R.id.homeGridView));
    	if(gridView != null) {
    		gridView.enterEditMode(EtvSubscriptionManager.getChannels());
    	}
    }
    protected void disableEditMode() {
    	// The guard makes repeated calls harmless, so the timed event is ended only once.
    	if(mEditMode) {
			mEditMode = false;
			showMessagesBar();
			FlurryAgent.endTimedEvent("Entered Edit Mode");
			ETVGridView gridView = ((ETVGridView) findViewById(R.id.homeGridView));
			if(gridView != null) {
				gridView.leaveEditMode(EtvSubscriptionManager.getChannels());
			}
    	}
    }
    public boolean isInEditMode() {
    	return mEditMode;
    }

    /**
     * pVideoInfo must not be null. Null getter results are kept as null values in the map.
     */
    private static Map<String, String> flurryDataForVideo(ETVVideoInfo pVideoInfo) {
    	Map<String, String> data = new HashMap<String, String>();
    	data.put("video id", pVideoInfo.getId());
    	data.put("channel id", pVideoInfo.getChannelId());
    	data.put("video title", pVideoInfo.getTitle());
    	return data;
    }

    private void initializeETVClient() {
    	if(ETVApplication.getDebugMode()) {
        	Log.v("ETVMainActivity", "Initializing the QuaveTro SDK client");
    	}
    	ETVClient.Options options = new ETVClient.Options();
    	options.setAppConfigurationUrl(getString(R.string.app_configuration_url));
    	options.setDebugEnabled(ETVApplication.getDebugMode());
    	options.setEventListener(this);
    	// Options must be fully set before initialize, which receives them.
    	ETVClient.initialize(this, options);
    }

    public boolean isConnectedToInternet() {
    	return mConnectedToInternet;
    }

    private long mLastAppOpen;
    private boolean mAppStyleTestCandidate;

    /**
     * Builds the extras for EtvDownloadService. Favorites and offline are skipped. A channel with
     * substitutes is replaced by each substitute that is known to the client and not already
     * subscribed. Keys run channel_0 to channel_(n-1) with no gaps, and num_channels holds n. With
     * no channels the count is 0.
     */
    private Bundle generateChannelsForBackgroundDownloading(boolean pUserInitiated) {
    	Bundle channels = new Bundle();
    	int numChannels = 0;
    	for(ETVChannelInfo channelInfo : EtvSubscriptionManager.getChannels()) {
    		if(!(channelInfo.getId().equals("favorites") || channelInfo.getId().equals("offline")) ) {
    			if(channelInfo.getSubstituteChannels().length == 0) {
    				ETVApplication.log("ETVMainActivity", String.format("Packaging channel %s (%s)", channelInfo.getId(), channelInfo.getId()));
    				channels.putBundle(String.format("channel_%d", numChannels), channelInfo.toBundle());
    				++numChannels;
    			} else {
	    			for(String channelId : channelInfo.getSubstituteChannels()) {
		    			ETVChannelInfo subInfo = ETVClient.getChannelById(channelId);
		    			if( (subInfo != null) &&
		    				(!EtvSubscriptionManager.isSubscribed(subInfo))) {
		    				ETVApplication.log("ETVMainActivity", String.format("Packaging subtitute channel %s (%s) instead of %s (%s)", subInfo.getId(), subInfo.getId(), channelInfo.getId(), channelInfo.getId()));
		    				channels.putBundle(String.format("channel_%d", numChannels), subInfo.toBundle());
		    				++numChannels;
		    			}
	    			}
    			}
    		} else {
        		ETVApplication.log("ETVMainActivity", String.format("Not packaging channel %s (%s)", channelInfo.getId(), channelInfo.getId()));
    		}
    	}
    	// -1 when downloadLimit was never stored.
    	channels.putLong("limit", mDownloadsLimit);
    	channels.putInt("num_channels", numChannels);
    	channels.putBoolean("user_initialized", pUserInitiated);
    	return channels;
    }

    private void scheduleBackgroundDownloading() {
    	if(ETVApplication.getDebugMode()) {
			Log.v("ETVMainActivity", "Scheduling background downloads");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				ETVMainActivity mainActivity = mSelf.get();
				// If the activity has been collected, no alarm is scheduled.
				if(mainActivity == null) {
					Log.e("ETVMainActivity", "Activity not present for background downloading setup");
				} else {
					// repeating alarm that starts the download service with the current list of channels
					Intent intent = new Intent(mainActivity, EtvDownloadService.class);
		        	intent.putExtras(mainActivity.generateChannelsForBackgroundDownloading(false));

		        	// With request code 1 and FLAG_UPDATE_CURRENT, every call reuses the same
		        	// PendingIntent and replaces its extras. Rescheduling therefore swaps in the
		        	// latest channel list and replaces the existing alarm instead of adding
		        	// another.
		        	PendingIntent op = PendingIntent.getService(mainActivity, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		        	Calendar cal = Calendar.getInstance();
		        	cal.set(Calendar.HOUR_OF_DAY, 2);
		        	cal.set(Calendar.MINUTE, 0);
		        	cal.set(Calendar.SECOND, 0);

		        	int intervalInHours = 4;
		        	if (intervalInHours > 0) {
		        		// Starts from 02:00 today and moves forward in 4-hour steps until the time
		        		// is no longer in the past. For example, at 13:30 it goes 02:00, 06:00,
		        		// 10:00, 14:00 and the first alarm fires at 14:00. The step must stay
		        		// equal to the repeat interval passed to setRepeating, or the alarms drift
		        		// off the 02:00 grid.
		        		while(cal.before(Calendar.getInstance())) {
		        			cal.add(Calendar.HOUR_OF_DAY, intervalInHours);
		        		}
		        	}
		        	AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);

		        	//Set download interval
		        	mgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR * 4, op);
				}
			}
		}).start();
    }

    private String mCategoryChannelsTester;
    private String emailAddress;

    private long mDownloadsLimit = -1;
    private boolean mScheduleReactivationMessage = true;

    private void scheduleReactivation() {
    	if(!mScheduleReactivationMessage) {
    		ETVApplication.log("ETVMainActivity", "User is not in the test group for scheduling reactivation");
    	} else {
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				ETVMainActivity mainActivity = mSelf.get();
    				if(mainActivity == null) {
    					ETVApplication.log("ETVMainActivity", "Unable to schedule reactivation (no Activity)");
    				} else {
        				SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(ETVApplication.PREFERENCES, 0);
        				if(sharedPreferences == null) {
        					ETVApplication.log("ETVMainActivity", "Unable to schedule reactivation (no SharedPreferences)");
        				} else {

        					Intent intent = new Intent(mainActivity, EtvReactivationService.class);
        					Bundle args = new Bundle();
        					// 0 when the install time was never stored.
        					args.putLong("date_app_installed", sharedPreferences.getLong("firstInstallTime", 0));
        					args.putLong("date_last_opened", (new Date()).getTime());
        					args.putInt("channel_count", EtvSubscriptionManager.getUserChannelCount());
        					args.putInt("num_sessions", sharedPreferences.getInt("numSessions", 0));
        					args.putString("referral_source", mainActivity.mReferralSource);
        					args.putBoolean("sync_enabled", mainActivity.mBackgroundDownloadingEnabled);
        					intent.putExtras(args);

        					// Request code 4 with FLAG_UPDATE_CURRENT means each call replaces the
        					// previous reactivation alarm, so every app open pushes it forward
        					// again.
        					PendingIntent operation = PendingIntent.getService(mainActivity, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        					long time;
        					if(ETVApplication.getDebugMode()) {
        						time = System.currentTimeMillis() + (60 * 1000);
        					} else {
        						// 48 * 60 * 60 * 1000 = 172,800,000 is computed in int and still
        						// fits. A delay of about 25 days or more written the same way
        						// would overflow before being added to the long.
        						time = System.currentTimeMillis() + (48 * 60 * 60 * 1000);
        					}
        					ETVApplication.log("ETVMainActivity", String.format("Scheduling reactivation for %d", time) );
        					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        					// From API 19, set() may be deferred and batched, so setExact is used
        					// there to fire at the requested time.
        					if(Build.VERSION.SDK_INT >= 19) {
        						alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, operation);
        					} else {
        						alarmManager.set(AlarmManager.RTC_WAKEUP, time, operation);
        					}
            			}
    				}
    			}
    		}).start();
    	}
    }

    /** Facebook UI lifecycle helper **/

    UiLifecycleHelper uiLifeCycleHelper;

    private void initializeFacebook(Bundle savedInstanceState) {
    	uiLifeCycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
            	ETVMainActivity mainActivity = mSelf.get();
            	if(mainActivity != null) {
            		Log.v("ETVMainActivity", "StatusCallback.call");
            	}
            }
        });
        // The helper has to receive the saved state to restore the session.
        uiLifeCycleHelper.onCreate(savedInstanceState);
    }

    private void initializeAmazonAbTesting() {
    	mAmazonAbTestingEnabled = getResources().getBoolean(R.bool.amazon_ab_testing);
    	if(mAmazonAbTestingEnabled) {
    		// Initialize the AmazonInsights class.
    		if(ETVApplication.getDebugMode()) {
    			Log.v("ETVMainActivity", "Initializing Amazon A/B testing.");
    		}
    		InsightsCredentials credentials = AmazonInsights.newCredentials(getString(R.string.amazon_ab_public_key), getString(R.string.amazon_ab_private_key));
    		InsightsOptions options = AmazonInsights.newOptions(true, true);

    		mInsightsInstance = AmazonInsights.newInstance(credentials, getApplicationContext(), options);

    		// mDaysInstalled is 0 unless preferences were loaded first.
    		if(mDaysInstalled == 1) {
    			logAmazonEvent("day one return");
    		}
    	}
    }

    private void initializeAppsFlyer() {
    	// The key must be set before sendTracking.
    	AppsFlyerLib.setAppsFlyerKey(getString(R.string.appsflyer_key));
    	AppsFlyerLib.sendTracking(getApplicationContext());
    }

    /**
     * Reads connectivity, the channel limit, the daily cohort and the category tester. It must run
     * after loadRequiredPreferences and connectivity detection, or the field defaults are
     * reported.
     */
    private void initializeGoogleAnalytics() {
    	if(ETVApplication.getDebugMode()) {
    		Log.v("ETVMainActivity", "initializeGoogleAnalytics");
    	}
    	String gaId_code=getString(R.string.ga_trackingId);
		// "NONE" in resources turns tracking off, and mGaTracker stays null.
		if (gaId_code.equals("NONE")) {
			return;
		}
    	GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
    	mGaTracker = googleAnalytics.newTracker(gaId_code);
    	// In debug mode, hits are built but not sent.
    	googleAnalytics.setDryRun(ETVApplication.getDebugMode());

    	if(mGaTracker != null) {
	    	// "&cdN" sets custom dimension N on every later hit: 1 connection type, 9 login state,
	    	// 7 channel limit, 8 orientation, 3 daily cohort, 4 user channel count.
	    	String customFieldLabel = String.format("&cd%d", 1);
	        if (mConnectedToInternet && mConnectedToWifi) {
	        	mGaTracker.set(customFieldLabel, "wifi");
	        } else if (mConnectedToInternet) {
	            mGaTracker.set(customFieldLabel, "cellular");
	        } else {
	            mGaTracker.set(customFieldLabel, "none");
	        }
	        if(EtvUser.isLoggedIn()) {
	        	mGaTracker.set(String.format("&cd%d", 9), "1");
	        } else {
	        	mGaTracker.set(String.format("&cd%d", 9), "0");
	        }
	        // Only the exact value Integer.MAX_VALUE sets this dimension to "1".
	        if ( mUserMaxChannelCount == Integer.MAX_VALUE) {
	        	mGaTracker.set(String.format("&cd%d", 7), "1");
	        } else {
	        	mGaTracker.set(String.format("&cd%d", 7), "0");
	        }
	        if(mCategoryChannelsTester != null) {
	        	addGaCohort(mCategoryChannelsTester);
	        }
	        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	ETVApplication.log("ETVMainActivity", "Setting orientation cohort to 'portrait'");
	        	mGaTracker.set(String.format("&cd%d", 8), "portrait");
	        } else {
	        	ETVApplication.log("ETVMainActivity", "Setting orientation cohort to 'landscape'");
	        	mGaTracker.set(String.format("&cd%d", 8), "landscape");
	        }
	        mGaTracker.set(String.format("&cd%d", 3), Long.toString(mDailyCohort));
	        ETVApplication.log("ETVMainActivity", String.format("User is in daily cohort %d", mDailyCohort));
	        mGaTracker.set(String.format("&cd%d", 4), Integer.toString(EtvSubscriptionManager.getUserChannelCount()));
	        ETVApplication.log("ETVMainActivity", String.format("Found %d user channels", EtvSubscriptionManager.getUserChannelCount()));
    	}
    }

    private void loadRequiredPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences(ETVApplication.PREFERENCES, 0);
        if (sharedPreferences != null) {
    		EtvUser.loadFromSharedPreferences(sharedPreferences);
            // A missing value or 0 means show. The hide methods store 1 to suppress it.
            mShowOnboarding = sharedPreferences.getInt("onboarding", 0) == 0;
            mShouldShowWifiWarning = sharedPreferences.getInt("noWarningNoWifi", 0) == 0;
            mReferralSource = sharedPreferences.getString("referralSource", "referrerNotSet");
            mIndicatorReturningUser = sharedPreferences.getBoolean("indicatorThumbnailUser", false);
            mUserTestGroup = sharedPreferences.getInt("testGroup", 0);
            mCategoryChannelsTester = sharedPreferences.getString("etvCategoryChannelsTester", null);
            emailAddress = sharedPreferences.getString("emailAddress", null);
            mDownloadsLimit = sharedPreferences.getLong("downloadLimit", -1);
            mLastAppOpen = sharedPreferences.getLong("lastAppOpen", 0);
            // Defaults to true only when lastAppOpen was never stored, so only first-run users
            // become candidates. The same applies to the two test flags below.
            mOnboarding829 = sharedPreferences.getBoolean("onboardingTest829", mLastAppOpen == 0);
            mBackgroundDownloadingEnabled = sharedPreferences.getBoolean("downloadsEnabled", true);

            // When firstInstallTime was never stored, the default is now, which makes
            // mDaysInstalled 0 and puts the user in today's cohort.
            long firstTime = sharedPreferences.getLong("firstInstallTime", System.currentTimeMillis() );
            // Days between a fixed epoch-millisecond reference and the first install, truncated by
            // integer division. For example, an install 3 days and 5 hours after the reference
            // gives cohort 3. An install before the reference gives zero or a negative cohort.
            mDailyCohort = (firstTime - 1399348800000L) / (24 * 60 * 60 * 1000);
            // Whole days since first install, rounded down. A value of 1 means between 24 and 48
            // hours, which is what the "day one return" event in initializeAmazonAbTesting depends
            // on.
            mDaysInstalled = (System.currentTimeMillis() - firstTime) / (24 * 60 * 60 * 1000);

            mFirstTimePlayback = sharedPreferences.getBoolean("etvFirstTimePlayback", true);

            // Never below 6. A stored 3 gives 6, a stored 10 gives 10.
            mUserMaxChannelCount = Math.max(sharedPreferences.getInt("etvMaxChannelCount", 6), 6);
            mSubscriberPlan = sharedPreferences.getInt("etvSubscriberPlan", 0);
            mPaywallPriceTestCandidate = sharedPreferences.getBoolean("etvPaywallPriceTestCandidate930", mLastAppOpen == 0);
            mPlayDialogShown = sharedPreferences.getBoolean("etvPlayDialogShown", false);
            mPaywallPriceTestStarted = sharedPreferences.getBoolean("etvPaywallPriceTestStarted", false);
            mAppStyleTestCandidate = sharedPreferences.getBoolean("etvAppStyleTestCandidate20141015", (mLastAppOpen == 0));
            mSuggestionExperimentUnique = sharedPreferences.getBoolean("etvSuggestionTestUnique", false);

    		// The SDK receives the clamped count.
    		EtvSubscriptionManager.setMaxChannelCount(mUserMaxChannelCount);
        }
    }

    private long mDailyCohort = 0;
    private int mUserMaxChannelCount = 6;

    private void checkForAppDeprecation() {
    	if(mHandler != null) {
    		mHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				ETVMainActivity mainActivity = mSelf.get();
    				if( (mainActivity != null) &&
    					(mainActivity.getPackageManager() != null) ) {
    					PackageInfo packageInfo = null;
	    				try {
	    					packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_META_DATA);
	    				} catch (PackageManager.NameNotFoundException exception) {
	    					Log.e("ETVMainActivity", String.format("Failed to find package data for package %s.", mainActivity.getPackageName()), exception);
	    				}
    					// A missing package leaves packageInfo null, and no upgrade modal is
    					// shown.
    					if( (packageInfo != null) &&
    						(ETVClient.isAppDeprecated(packageInfo.versionCode)) ) {
    						mainActivity.showModalFragment(R.layout.modal_upgrade);
    					}
    				}
    			}
    		});
    	}
    }

    private MessageHandler mHandler = new MessageHandler();
    /**
     * Channels are reported ready only once all three state bits (1, 2 and 4) are set. Every call
     * made while they are all set sends the message again and may show onboarding again.
     */
    private void checkInitializationState() {
    	if(mHandler != null) {
        	// all three initialization flags (1, 4 and 2) must be set before the channels are reported ready
        	if( ((mState & 1) == 1) &&
    			((mState & 4) == 4) &&
    			((mState & 2) == 2)) {
        		mHandler.sendMessage(mHandler.obtainMessage(1, 8, 0));
        		if(mShowOnboarding) {
        			showOnboardingFragment();
        		}
        	}
    	}
    }

    private void configureScreenMetrics() {
    	DisplayMetrics metrics = new DisplayMetrics();
        // Pixel size of the default display in the orientation at the time of the call. It is not
        // updated on rotation unless this runs again.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.density;
        mScreenHeight = metrics.heightPixels;
        mScreenWidth = metrics.widthPixels;
    }
}
