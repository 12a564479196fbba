package com.quavetro;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;

import com.amazon.insights.AmazonInsights;
import com.quavetro.fragments.EtvSplashFragment;
import com.quavetro.sdk.ETVChannelFragment;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVEventListener;
import com.quavetro.sdk.EtvModalFragment;
import com.quavetro.sdk.cast.EtvCastManager;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.inet.EtvConnectionChangeReceiver;
import com.quavetro.sdk.purchase.EtvProduct;
import com.quavetro.sdk.purchase.EtvPurchase;
import com.quavetro.sdk.purchase.EtvPurchaseManager;
import com.quavetro.sdk.settings.EtvSettingsFragment;
import com.quavetro.sdk.user.EtvAuthFragment;
import com.quavetro.sdk.user.EtvLoginInteractionListener;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

/**
 * Main activity. It receives events from the SDK client, purchase, subscription, download, login
 * and modal fragments. It also owns the receivers and the message handler tied to its lifecycle.
 */
public class ETVMainActivity extends FragmentActivity
		implements	ETVEventListener, EtvSettingsFragment.EventListener, FragmentManager.OnBackStackChangedListener,
					EtvModalFragment.InteractionListener,
					EtvSubscriptionManager.EventListener,
					EtvPurchaseManager.InteractionListener, ETVChannelPager.EndOfChannelListener,
					EtvLoginInteractionListener,
					EtvAuthFragment.InteractionListener, EtvDownloadService.Listener, ETVClient.ChannelListener
{

	// Receives broadcast messages, such as download completion notices
	private class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast with no extras at all is dropped before any extra is read.
			if (intent.getExtras() != null)
			{
				int messageType = intent.getIntExtra(MESSAGE_RECEIVER_MESSAGE_TYPE, MESSAGE_TYPE_UNKNOWN);
				// Only download-complete messages are acted on. Any other type, including a
				// missing extra that falls back to MESSAGE_TYPE_UNKNOWN, is ignored.
				if (messageType != MESSAGE_TYPE_UNKNOWN && messageType == MESSAGE_TYPE_DOWNLOAD_COMPLETE)
				{
					// A missing count reads as 0 and is passed through unchanged, so
					// downloadCompleted can receive 0 of 0.
					int numCompleted = intent.getIntExtra("completed_downloads", 0);
					int numDownloads = intent.getIntExtra("num_downloads", 0);
					ETVApplication.log(TAG, String.format("Received a notification that download %d of %d is completed",
							numCompleted, numDownloads));
					EtvDownloadService.downloadCompleted(numCompleted, numDownloads);
				}
			}
		}
	}

	// Tag used for logging
	private static final String TAG = "ETVMainActivity";

	// Google Analytics labels
	private static final String GA_LABEL_SUBSCRIPTIONS_NOT_SUPPORTED = "subscriptions not available";
	private static final String GA_LABEL_SUCCESS = "success";
	private static final String GA_LABEL_SYNC_ALREADY_SYNCING = "already syncing";
	private static final String GA_LABEL_SYNC_FILE_SYSTEM_ERROR = "file system error";
	private static final String GA_LABEL_SYNC_NO_CHANNELS = "no channels";
	private static final String GA_LABEL_SYNC_NO_DATA_FROM_INTENT = "no data from intent";
	private static final String GA_LABEL_SYNC_NO_DATA_LIMIT = "no data limit";
	private static final String GA_LABEL_SYNC_NO_VIDEOS = "no videos";
	private static final String GA_LABEL_SYNC_SYNCING_DISABLED = "syncing disabled";
	private static final String GA_LABEL_SYNC_UNKNOWN = "unknown";
	private static final String GA_LABEL_SYNC_USER_INACTIVE = "user inactive";
	private static final String GA_LABEL_SYNC_USER_REQUESTED = "user requested";
	/**
	 * Two strings joined by a slash, for example "abc" and "xyz" give "abc/xyz".
	 */
	protected static final String GA_LABEL_VIDEO = "%s/%s";

	// Google Analytics views
	protected static final String GA_VIEW_ADD_CHANNEL = "add channel";
	protected static final String GA_VIEW_ALL_CHANNELS = "all channels";
	protected static final String GA_VIEW_APPBOY_FEEDBACK = "appboy feedback";
	protected static final String GA_VIEW_APPBOY_MESSAGES = "appboy messages";
	protected static final String GA_VIEW_AUTH = "auth";
	protected static final String GA_VIEW_CATEGORY_ONBOARDING = "category onboarding";
	protected static final String GA_VIEW_CHROMECAST = "chromecast";
	/**
	 * The suffix is appended with no separator, for example "2" gives "coaching2".
	 */
	protected static final String GA_VIEW_COACHING = "coaching%s";
	protected static final String GA_VIEW_DOWNLOAD = "download";
	protected static final String GA_VIEW_HOME = "splash";
	protected static final String GA_VIEW_LOGIN = "login";
	protected static final String GA_VIEW_LOGIN_CAROUSEL = "login carousel";
	protected static final String GA_VIEW_NO_WIFI = "no wifi";
	protected static final String GA_VIEW_ONBOARDING = "onboarding";
	protected static final String GA_VIEW_PAYWALL = "paywall";
	protected static final String GA_VIEW_SETTINGS = "settings";
	protected static final String GA_VIEW_SUGGESTION = "suggestion";
	protected static final String GA_VIEW_UPGRADE = "upgrade";
	/**
	 * One string then two integers, for example "abc", 1, 2 give "video/error/abc/1/2".
	 */
	protected static final String GA_VIEW_VIDEO_ERROR = "video/error/%s/%d/%d";
	protected static final String GA_VIEW_VIDEO_LOADING = "video/loading/%s";
	protected static final String GA_VIEW_VIDEO_PAUSE = "video/pause/%s";
	protected static final String GA_VIEW_VIDEO_PLAY = "video/play/%s";

	// Session timers
	private Timer mFiveMinuteTimer;
	private Timer mTenMinuteTimer;

	// Schedule downloads at 2am
	private static final int MORNING_HOUR = 2;
	private static final int MORNING_MINUTE = 0;
	private static final int MORNING_DOWNLOAD = 1;

	// Logic to schedule reactivation message when we've been closed for two days
	private static final long LAUNCH_TIME = 1399348800000L;
	private static final int PENDING_INTENT_REACTIVATE_48_HOURS = 4;

	// Messages broadcast to the activity
	protected static final String MESSAGE_RECEIVER_INTENT_FILTER = "com.quavetro.PAPER_AIRPLANE";
	protected static final String MESSAGE_RECEIVER_MESSAGE_TYPE = "messageType";
	/**
	 * 0 is also the default used when a broadcast carries no message type.
	 */
	protected static final int MESSAGE_TYPE_UNKNOWN = 0;
	protected static final int MESSAGE_TYPE_DOWNLOAD_COMPLETE = 1;

	// Category channels tester
	private String mCategoryChannelsTester;


	// State
	private volatile int mState;
	/**
	 * mState holds an OR of these bits. For example, configuration plus configuration variant
	 * gives 1 | 4 = 5.
	 */
	private static final int LOADED_CONFIGURATION = 1;
	private static final int LOADED_APP_STYLE_VARIANT = 1 << 1;
	private static final int LOADED_CONFIGURATION_VARIANT = 1 << 2;

	// Show onboarding in main activity
	private static final String SI_SHOW_ONBOARDING = "show_onboarding";
	private boolean mShowOnboarding;
	private volatile boolean mShowingOnboarding = false;

	// Whether the play dialog has been shown
	private boolean mPlayDialogShown;

	// Last app open time
	private static final String SI_LAST_APP_OPEN = "last_app_open";
	private long mLastAppOpen;

	// State stored within instance state
	private static final String SI_CONFIG_LOADED = "app_config_loaded";
	private volatile boolean mAppConfigurationLoaded = false;
	private volatile boolean mAppConfigurationLoading = false;
	private static final String SI_SHOW_PAYWALL = "show_paywall";
	private static final String SI_APP_STYLE_VARIANT = "app_style_variant";

	// Background downloading
	private boolean mBackgroundDownloadingEnabled;

	// Cellular Sync
	private static final String SI_ALLOW_SYNC_CELLULAR = "allow_sync_cellular";
	private boolean mAllowSyncOnCellular;
	
	// User channels are saved to the instance state as a bundle
	private static final String SI_USER_CHANNELS = "user_channels";


	// Handler message types
	private static final int MSG_FRAGMENT_REQUEST = 1;
	/**
	 * Handler message types and fragment IDs are separate numberings that share values: 1 is both
	 * MSG_FRAGMENT_REQUEST and MSG_FRAGMENT_APPBOY_FEEDBACK. The two sets must never be compared
	 * with each other.
	 */
	private static final int MSG_BACK_REQUEST = 2;
	private static final int MSG_RETURN_HOME = 3;
	private static final int MSG_CHANGE_CHANNEL = 4;

    // IDs for transaction requests
	private static final int MSG_FRAGMENT_APPBOY_FEEDBACK = 1;
	protected static final int MSG_FRAGMENT_APPBOY_NEWS_FEED = 2;
	private static final int MSG_FRAGMENT_CATEGORY_LIST = 3;
	private static final int MSG_FRAGMENT_CHANNEL = 4;
	private static final int MSG_FRAGMENT_CHROMECAST_MENU = 5;
	private static final int MSG_FRAGMENT_END_OF_CHANNEL = 6;
	private static final int MSG_FRAGMENT_FULL_CATEGORY = 7;
	private static final int MSG_FRAGMENT_HOME = 8;
	private static final int MSG_FRAGMENT_HOME_NEW = 9;
	private static final int MSG_FRAGMENT_MODAL = 10;
    /**
     * Fragment IDs need only be unique among themselves; gaps in the sequence carry no meaning.
     */
    private static final int MSG_FRAGMENT_ONBOARDING = 12;
	private static final int MSG_FRAGMENT_SETTINGS = 13;
	private static final int MSG_FRAGMENT_NEW_ONBOARDING = 19;
	private static final int MSG_FRAGMENT_LOGIN = 21;
	private static final int MSG_FRAGMENT_AUTH = 22;
	private static final int MSG_FRAGMENT_LOGIN_CAROUSEL = 23;
	private static final int MSG_FRAGMENT_ME = 24;
	private static final int MSG_FRAGMENT_DOWNLOAD = 25;
	private static final int MSG_FRAGMENT_SUGGESTION = 26;
	private static final int MSG_FRAGMENT_CATEGORY_ONBOARDING = 27;
	private static final int MSG_FRAGMENT_COACHING = 28;

	// A weak reference to myself that allows callbacks to access activity methods
	private final WeakReference<ETVMainActivity> mSelf = new WeakReference<ETVMainActivity>(this);
	
    // Referral source passed to the client
    private String mReferralSource;

    // Message receiver for broadcast messages
    private MessageReceiver mMessageReceiver;
    private boolean mMessageReceiverRegistered;

    // Indicates when user is in editing mode
    private boolean mEditMode = false;

	// Manages message processing
	private MessageHandler mHandler = new MessageHandler();


	// Shared Preferences (SP_xxx) for storing the num of channels and their urls (if need be)
	protected static final String SP_CHANNEL_COUNT = "etv_channel_count";
	/**
	 * Formatted with a channel index, for example index 3 gives "etv_channel_3". SP_CHANNEL_COUNT
	 * holds how many indexed keys to read.
	 */
	protected static final String SP_CHANNEL_N = "etv_channel_%d";

	// Preferences for ghost channels
	private static final String PREF_GHOST_CHANNEL_CONFIG_URL = "prefGhostChannelConfigUrl%d";
	private static final String PREF_GHOST_CHANNEL_COUNT = "prefGhostChannelCount";
	/**
	 * Each ghost channel field is keyed by index, for example index 2 gives "prefGhostChannelId2".
	 * PREF_GHOST_CHANNEL_COUNT gives the number of indices.
	 */
	private static final String PREF_GHOST_CHANNEL_ID = "prefGhostChannelId%d";
	private static final String PREF_GHOST_CHANNEL_LOGO_URL = "prefGhostChannelLogoUrl%d";
	private static final String PREF_GHOST_CHANNEL_LOGO_URL_SMALL = "prefGhostChannelLogoUrlSmall%d";
	private static final String PREF_GHOST_CHANNEL_TITLE = "prefGhostChannelTitle%d";

	// Server endpoints
	private static final String PURCHASE_REGISTRATION_URL = "http://my.videoapp.example/api/payment";
	private static final String SHARE_SUBMISSION_URL = "http://queue.videoapp.example:3000/share";

	// Share types
	public static final String SHARE_TYPE_FACEBOOK = "facebook";
	public static final String SHARE_TYPE_TWITTER = "twitter";


	// Insights instance
	private AmazonInsights mInsightsInstance;

	// Google Analytics tracker
	private Tracker mGaTracker = null;

    // Keep track of the screen metrics for use in determining other properties
    private int mScreenWidth;
    private int mScreenHeight;
    private float screenDensity;

    // Fonts
    public static Typeface mTypeface;

    // Flurry
    private String mLastFlurryScreen;
    private String mFlurryVideoEvent;

    // Appboy
    private boolean mAppboySessionOpen;

    // Connectivity state
    private boolean mConnectedToInternet;
    private boolean mConnectedToWifi;
    private boolean mShouldShowWifiWarning;
    private EtvConnectionChangeReceiver mConnectionChangeReceiver;

    // We need to represent the purchase manager
    private EtvPurchaseManager mPurchaseManager;
    private Map<String, EtvProduct> mProductInventory;
    private Map<String, EtvPurchase> mPurchases;
    
    // Track current product status
    private int mSubscriberPlan;

    // Settings fragment
    private WeakReference<EtvSettingsFragment> mSettingsFragmentRef;

    // Channels
    private int mUserMaxChannelCount = 6;
    private final ArrayList<ETVChannelInfo> mRemovedChannels = new ArrayList<ETVChannelInfo>();

    // Install age and cohort
    private long mDaysInstalled = 0L;
    private long mDailyCohort = 0L;

	// Toggle showing new category indicator
	private String mShowNewIndicator = "offlineonly";
	private String mCategoryListFeatured = "none";
	private boolean mIndicatorReturningUser;

	private boolean mIndicatorTestStarted;

	private boolean mOnboarding829;
	private String mOnboarding829Variant = "control";

	// Coachmarks
	private boolean mShowStartWatchingCoachmark;

	// Controlling paywall
	private int mShowPaywall = 1;

	// App Style Variant
	private int mAppStyleVariant = 5;
	private boolean mAppStyleTestCandidate;

	// A/B testing for paywall price
	public boolean mPaywallTestActive;
	private boolean mPaywallPriceTestCandidate;
	private boolean mPaywallPriceTestStarted;
	
	// A/B testing for suggestion experiment
	private boolean mSuggestionExperimentStarted;
	private boolean mSuggestionExperimentUnique;
	private boolean mSuggestionExperimentShow;

	// A/B testing for features in Endless TV
	private boolean mAmazonAbTestingEnabled;
	private int mUserTestGroup;
	ArrayList<String> mCohorts = new ArrayList<String>();
	

	// Pending deep link actions
    private String autoplayChannelId;
    private String autoplayVideoId;
    private boolean autoplayHandled;
    private String autofaveChannelId;
    private String autofaveVideoId;
    private String autoshareChannelId;
    private String autoshareVideoId;
    private String autoaddChannelId;
    private String emailAddress;

	// Catch the volume key events if we're casting and pass them to the cast manager
	@Override
	public boolean dispatchKeyEvent(KeyEvent pEvent)
	{
		// We only handle key events if we're casting
		if (ETVClient.isCasting())
		{
			int action = pEvent.getAction();
			int keyCode = pEvent.getKeyCode();
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
				// While casting, both volume keys are consumed on press and on release, so the
				// device volume never moves. Only ACTION_DOWN changes the cast volume, so one
				// press is one step.
				if (action == KeyEvent.ACTION_DOWN)
					EtvCastManager.volumeIncrease();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN)
					EtvCastManager.volumeDecrease();
				return true;
			default:
				// Non-volume keys keep their normal handling even while casting.
				return super.dispatchKeyEvent(pEvent);
			}
		}
		return super.dispatchKeyEvent(pEvent);
	}

	// Purchase and Facebook results
	@Override
	public void onActivityResult(int pRequestCode, int pResultCode, Intent pData)
	{
		super.onActivityResult(pRequestCode, pResultCode, pData);
		Log.v(TAG, "Received activity result");
		
		// Handle purchase result
		if (mPurchaseManager.handleActivityResult(pRequestCode, pResultCode, pData))
		{
		}
        // uiLifeCycleHelper stays null until Facebook is set up, so every use of it is guarded.
        // The purchase manager, by contrast, is used without a check.
        if (uiLifeCycleHelper != null)
        {
            uiLifeCycleHelper.onActivityResult(pRequestCode, pResultCode, pData, new FacebookDialog.Callback() {
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    Log.e(TAG, "onActivityResult: facebook error", error);
                    for (String key : data.keySet())
                        Log.e(TAG, "onActivityResult " + key + "=" + data.get(key).toString());
                }

                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    Log.i("Activity", "Success!");
                    // The callback reads the activity through the weak reference so the pending
                    // dialog does not keep it alive. If the activity is gone, the share result is
                    // dropped.
                    ETVMainActivity etvMain = mSelf.get();
                    if (etvMain != null)
                        etvMain.shareOnFacebookComplete(data);
                }
            });
        }
	}


    @Override
	public void onConfigurationChanged(Configuration pNewConfig)
	{
		super.onConfigurationChanged(pNewConfig);
	}

	@Override
	public void onCreate(Bundle pSavedState)
	{
		super.onCreate(pSavedState);

		// This resource flag decides whether onPause schedules background downloads.
		mBackgroundDownloadingEnabled = getResources().getBoolean(R.bool.background_downloading);

		// Receiver to detect changes in connectivity
        mConnectionChangeReceiver = new EtvConnectionChangeReceiver();

        // Message receiver for broadcast messages
        mMessageReceiver = new MessageReceiver();

		// Load the normal typeface
        loadTypeface();

        // Keep track of the screen size
        configureScreenMetrics();

		// The layout must be set before the splash fragment is added to R.id.mainContainer.
		setContentView(R.layout.main);

		// Log the data string of the launching intent
		if (getIntent() != null && getIntent().getDataString() != null)
			ETVApplication.log(TAG, getIntent().getDataString());

        if (pSavedState != null)
		{
			// The splash check below reads mAppConfigurationLoaded, and that value is among those
			// saved under SI_CONFIG_LOADED, so restoring comes first.
			restoreFromSavedState(pSavedState);
		}
		
		// Add the splash page while the configuration file is loading
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !mAppConfigurationLoaded)
        {
            // The splash is added only on an empty back stack while the configuration is not
            // loaded. After recreation the fragment manager restores its own fragments, and adding
            // again would stack a second splash.
            EtvSplashFragment splash = new EtvSplashFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, splash, "Splash");
            ft.commit();
        }
		
		// Initialize the Endless SDK client
		initializeETVClient();

		loadRequiredPreferences();
		
		// On a fresh start, user channels come from the subscription manager. After recreation,
		// they were saved as a bundle under SI_USER_CHANNELS instead.
		if (pSavedState == null)
			loadUserChannelsFromSubscriptionManager();

        // Set the referral source
        if (!mReferralSource.equals("referrerNotSet"))
		    ETVClient.getInstance().setReferralSource(mReferralSource);

		initializeAmazonAbTesting();

		// AppsFlyer
		initializeAppsFlyer();

		// Google analytics
		initializeGoogleAnalytics();

        // Facebook
        initializeFacebook(pSavedState);

        // Initialize purchase manager
        initializePurchaseManager();
	}

    /**
     * This stays null until Facebook is set up. Every lifecycle call on it is guarded.
     */
    UiLifecycleHelper uiLifeCycleHelper;

    /**
     * This is created last in onCreate. onActivityResult and onDestroy call it without a null
     * check, so it must exist by then.
     */
    private void initializePurchaseManager()
    {
    	// Start the purchase manager
		mPurchaseManager = new EtvPurchaseManager(this);
		mPurchaseManager.initialize(this);
    }

	/**
	 * Facebook is released first, then the purchase manager; the base class is called last.
	 */
	@Override
	public void onDestroy()
	{
        // For Facebook
        if (uiLifeCycleHelper != null)
            uiLifeCycleHelper.onDestroy();

		// Release the purchase manager
		mPurchaseManager.deinitialize();
		// The reference is cleared after deinitialize, so nothing reuses a released manager
		// through this field.
		mPurchaseManager = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Save current app state
		savePreferences();

		// Let the client know the app is pausing
		ETVClient.onPause();

		// Consider edit mode to have been exited once the user pauses the app
		disableEditMode();

        if (uiLifeCycleHelper != null)
            uiLifeCycleHelper.onPause();

        // Schedule/cancel Alarm depending on time and settings
        if (mBackgroundDownloadingEnabled)
        	scheduleBackgroundDownloading();
        
        // Schedule a one-time reactivation message
        scheduleReactivation();

		// Unregister the message receiver
		if (mMessageReceiver != null && mMessageReceiverRegistered)
		{
			// The flag is cleared together with unregistering, so onResume registers again exactly
			// once.
			mMessageReceiverRegistered = false;
			unregisterReceiver(mMessageReceiver);
		}

        // This is always unregistered here because onResume always registers it. The two calls
        // must stay paired.
        unregisterReceiver(mConnectionChangeReceiver);
        // Close the Flurry video event when pausing
        if (mFlurryVideoEvent != null)
        {
        	// The timed event is closed and cleared so it is never ended twice across pauses.
        	FlurryAgent.endTimedEvent(mFlurryVideoEvent);
        	mFlurryVideoEvent = null;
        }

        // Pausing first and then detaching mirrors onResume, which attaches the activity before
        // resuming.
        mHandler.pause();
        mHandler.setActivity(null);
		super.onPause();
	}
	
	/**
	 * Fragments restored by the fragment manager are found again by their tags "Modal" and
	 * "Channel". Their listeners are set again to point at this instance.
	 */
	@Override
	public void onPostResume()
	{
        // The modal fragment calls this class via interface methods - reset the interaction listener
        EtvModalFragment modalFragment = (EtvModalFragment)getSupportFragmentManager().findFragmentByTag("Modal");
        if (modalFragment != null)
            modalFragment.addInteractionListener(this);

        ETVChannelFragment channelFragment = (ETVChannelFragment)getSupportFragmentManager().findFragmentByTag("Channel");
        if (channelFragment != null)
            channelFragment.setEndOfChannelListener(this);

        super.onPostResume();

		// If the app configuration hasn't been loaded, start loading it
		if (!mAppConfigurationLoading && !mAppConfigurationLoaded)
			startAppConfiguration();

		// Start the Flurry session
        FlurryAgent.onStartSession(this, ETVApplication.getDebugMode() ? getString(R.string.flurry_analytics_debug_id) :
				getString(R.string.flurry_analytics_id));

		// Start the Appboy session
		startAppboySession();
	}

	@Override
	public void onRestoreInstanceState(Bundle pSavedState)
	{
		super.onRestoreInstanceState(pSavedState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

        // Add the listener to listen for back stack changes
        getSupportFragmentManager().addOnBackStackChangedListener(this);
		// The activity is attached before resume(), so anything the handler runs on resuming has
		// an activity to act on.
		mHandler.setActivity(this);
		mHandler.resume();

		// Let the client know the app is resuming
		ETVClient.onResume();

		// Make sure we know whether we're connected to the Internet
        registerReceiver(mConnectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Check to see whether there's anything we still need to process
		processIntent();

        // Force updating the ActionBar
        onBackStackChanged();

        // Check whether there's an Internet connection
        checkConnectivity();

        // Reinitialize the client if it is gone
        if (ETVClient.getInstance() == null)
        	initializeETVClient();

        // Selects most appropriate player for the device
		if (mConnectedToInternet || mConnectedToWifi)
        	determineYouTubePicker();

		// Refresh my downloads
		refreshMyDownloads(false);

		// Register the message receiver
        if (mMessageReceiver != null && !mMessageReceiverRegistered)
        {
        	// The flag guards against registering the same receiver twice across repeated resumes.
        	registerReceiver(mMessageReceiver, new IntentFilter(MESSAGE_RECEIVER_INTENT_FILTER));
        	mMessageReceiverRegistered = true;
        }
        // For Facebook
        if (uiLifeCycleHelper != null)
            uiLifeCycleHelper.onResume();
	}
	
	@Override
	public void onResumeFragments()
	{
		super.onResumeFragments();
	}

	@Override
	public void onSaveInstanceState(Bundle pOutState)
	{
        if (pOutState == null)
            pOutState = new Bundle();

        // For Facebook support
        if (uiLifeCycleHelper != null)
            uiLifeCycleHelper.onSaveInstanceState(pOutState);

		// These values are written here and read back by restoreFromSavedState on recreation.
		pOutState.putInt(SI_SHOW_PAYWALL, mShowPaywall);
		pOutState.putBoolean(SI_CONFIG_LOADED, mAppConfigurationLoaded);
		pOutState.putBoolean(SI_SHOW_ONBOARDING, mShowOnboarding);
		pOutState.putLong(SI_LAST_APP_OPEN, mLastAppOpen);
		// Saving channels here is what lets onCreate skip the subscription manager load when there
		// is saved state.
		pOutState.putBundle(SI_USER_CHANNELS, EtvSubscriptionManager.getUserChannelsAsBundle());
		pOutState.putBoolean(SI_ALLOW_SYNC_CELLULAR, mAllowSyncOnCellular);
		pOutState.putInt(SI_APP_STYLE_VARIANT, mAppStyleVariant);
		// The base class is called after the values are added, with the same bundle.
		super.onSaveInstanceState(pOutState);
	}

    /**
     * -1 marks that no download limit is set.
     */
    private static final long NO_DOWNLOADS_LIMIT = -1;
    private long mDownloadsLimit = NO_DOWNLOADS_LIMIT;
	private boolean mScheduleReactivationMessage = true;
	private boolean mFirstTimePlayback;
	private static final String NONE = "NONE";

	// Social sharing
	private boolean sharedOnFacebook;
	private boolean sharedOnTwitter;
	private volatile boolean tweeting;
	public boolean twitterAccessGranted;
	private Twitter twitter;
	private RequestToken twitterRequestToken;
	private String twitterRequestVerifier;
	private boolean mForegroundVisible;
}
