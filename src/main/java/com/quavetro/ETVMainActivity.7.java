package com.quavetro;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.amazon.insights.AmazonInsights;
import com.amazon.insights.Event;
import com.amazon.insights.EventClient;
import com.amazon.insights.InsightsCallback;
import com.amazon.insights.Variation;
import com.amazon.insights.VariationSet;
import com.amazon.insights.error.InsightsError;
import com.quavetro.onboarding.EtvCategoryOnboardingFragment;
import com.quavetro.onboarding.EtvOnboardingFragment;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVEventListener;
import com.quavetro.sdk.ETVVideoFragment;
import com.quavetro.sdk.ETVVideoOverlay;
import com.quavetro.sdk.EtvModalFragment;
import com.quavetro.sdk.EtvUtils;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.purchase.EtvPurchaseManager;
import com.quavetro.sdk.settings.EtvSettingsFragment;
import com.quavetro.sdk.tasks.ETVApiTask;
import com.quavetro.sdk.user.EtvAuthFragment;
import com.quavetro.sdk.user.EtvLoginInteractionListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;
import twitter4j.auth.RequestToken;

public class ETVMainActivity extends FragmentActivity implements
        ETVEventListener, EtvSettingsFragment.EventListener,
        FragmentManager.OnBackStackChangedListener, EtvModalFragment.InteractionListener, EtvSubscriptionManager.EventListener,
        EtvPurchaseManager.InteractionListener, ETVChannelPager.EndOfChannelListener, EtvLoginInteractionListener,
        EtvAuthFragment.InteractionListener, EtvDownloadService.Listener, ETVClient.ChannelListener {
    /**
     * Posted callbacks look the activity up through this reference and skip their work when it
     * returns null.
     */
    private final WeakReference<ETVMainActivity> mSelf = new WeakReference<>(this);
    private AmazonInsights mInsightsInstance;
    private boolean mAmazonAbTestingEnabled;
    private Tracker mGaTracker = null;
    private MessageHandler mHandler = new MessageHandler();

    private boolean mSuggestionExperimentShow;
    /**
     * Matches the fallback the New Content Indicators callback uses when the variable is missing.
     */
    private String mShowNewIndicator = "offlineonly";
    private boolean mIndicatorTestStarted;
    private boolean mIndicatorReturningUser;
    private long mLastAppOpen;
    private boolean mShowStartWatchingCoachmark;
    /**
     * Matches the paywall fallback and the debug-mode value in the Channel Picker callback.
     */
    private int mShowPaywall = 1;
    private boolean mPaywallPriceTestCandidate;
    private boolean mPaywallPriceTestStarted;
    private int mAppStyleVariant = 5;
    private boolean mAppStyleTestCandidate;
    private String mReferralSource;
    /**
     * Read by onBackPressed to decide whether back advances onboarding.
     */
    private volatile boolean mShowingOnboarding;
    private boolean mForegroundVisible;
    private String emailAddress;

    /**
     * Bit flags written from posted callbacks: 4 is set just before loadAppConfiguration runs, and
     * 2 once the App Style test has settled or been skipped.
     */
    private volatile int mState;
    private boolean mScheduleReactivationMessage = true;

    /**
     * Added over mainContainer with the same tag and back-stack name, so back removes it with the
     * reverse slide.
     */
    public void showTweetFragment() {
        if (ETVApplication.getDebugMode()) {
            Log.v("ETVMainActivity", "showTweetFragment");
        }
        EtvTwitterTweetFragment twitterTweetFragment = new EtvTwitterTweetFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
        fragmentTransaction.add(R.id.mainContainer, twitterTweetFragment, "TwitterTweet");
        fragmentTransaction.addToBackStack("TwitterTweet");
        fragmentTransaction.commit();
    }
    private RequestToken twitterRequestToken;
    /**
     * requestToken must not be null, because its authentication URL is read right away.
     */
    public void showTwitterRequestFragment(RequestToken requestToken ) {
        twitterRequestToken = requestToken;
        if (ETVApplication.getDebugMode()) {
            Log.v("ETVMainActivity", "showTwitterRequestFragment");
        }
        EtvTwitterRequestFragment twitterRequestFragment = new EtvTwitterRequestFragment();
        twitterRequestFragment.setTwitterRequestUrl(requestToken.getAuthenticationURL());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
        fragmentTransaction.add(R.id.mainContainer, twitterRequestFragment, "TwitterRequest");
        fragmentTransaction.addToBackStack("TwitterRequest");
        fragmentTransaction.commit();
    }

    /**
     * Requires mInsightsInstance to be set. Each test's callback can arrive in any order, and all
     * field changes are posted to mHandler. Only the referral and App Style requests override
     * onError, so only those two set their mState bit when the request fails.
     */
    public void startAmazonAbTests() {
        mInsightsInstance.getABTestClient()
                .getVariations("Reengagement")
                .setCallback(
                        new InsightsCallback<VariationSet>() {
                            @Override
                            public void onComplete(final VariationSet variations) {
                                if (mHandler == null) {
                                    EtvUtils.w("ETVMainActivity", "Unexpected missing main thread handler");
                                } else
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ETVMainActivity self = mSelf.get();
                                            if (self != null) {
                                                int messageTestRegime = variations.getVariation("Reengagement")
                                                        .getVariableAsInt("48 hour msg", 0);
                                                EtvUtils.v("ETVMainActivity", String.format("User is in reengagement variant %d",
                                                        messageTestRegime));
                                                // Only variant 1 schedules the message. Any other
                                                // value, including the fallback 0, turns it off.
                                                self.mScheduleReactivationMessage = (1 == messageTestRegime);
                                                if (self.mScheduleReactivationMessage)
                                                    addGaCohort("reactivation20141107msg");
                                                else
                                                    addGaCohort("reactivation20141107nomsg");
                                            }
                                        }
                                    });
                            }
                        }
                );
        mInsightsInstance.getABTestClient()
                .getVariations(mReferralSource)
                .setCallback(
                        new InsightsCallback<VariationSet>() {
                            @Override
                            public void onComplete(final VariationSet variations) {
                                if (mHandler == null) {
                                    return;
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ETVMainActivity self = mSelf.get();
                                        if (self != null) {
                                            ETVApplication.log("ETVMainActivity", String.format("Getting Amazon A/B variations for referrer '%s'",
                                                    self.mReferralSource));
                                            String configVariant = variations.getVariation(self.mReferralSource)
                                                    .getVariableAsString("config", "flagship");

                                            ETVApplication.log("ETVMainActivity", String.format("Found variation '%s'", configVariant));
                                            self.logAmazonEvent(self.mReferralSource);
                                            // A positive last-open time counts as a returning
                                            // user. Zero means a first open, which logs
                                            // "<referrer>_unique" instead.
                                            if (self.mLastAppOpen > 0) {
                                                self.logAmazonEvent("returned");
                                            } else {
                                                self.logAmazonEvent(String.format("%s_unique", mReferralSource));
                                            }

                                            // "flagship" is also the fallback when the variable is
                                            // missing, and in that case the existing configuration
                                            // URL is kept. Any other value is formatted into the
                                            // app_config_variant string resource.
                                            if (!configVariant.equals("flagship")) {
                                                ETVClient.getInstance()
                                                        .setAppConfigurationUrl(
                                                                String.format(self.getString(R.string.app_config_variant), configVariant));
                                            }
                                            // Set on both the success and the error path, so
                                            // configuration loading starts either way.
                                            self.mState |= 4;
                                            ETVClient.getInstance()
                                                    .loadAppConfiguration();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(InsightsError error) {
                                super.onError(error);
                                if (mHandler == null) {
                                    return;
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ETVMainActivity self = mSelf.get();
                                        if (self != null) {
                                            // A failed request keeps the current configuration URL
                                            // and still marks bit 4 before loading.
                                            self.mState |= 4;
                                            ETVClient.getInstance()
                                                    .loadAppConfiguration();
                                        }
                                    }
                                });
                            }
                        }
                );

        if (mAppStyleTestCandidate) {
            mInsightsInstance.getABTestClient()
                    .getVariations("App Style")
                    .setCallback(
                            new InsightsCallback<VariationSet>() {
                                @Override
                                public void onComplete(final VariationSet variations) {
                                    if (mHandler == null) {
                                        return;
                                    }
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ETVMainActivity self = mSelf.get();
                                            if (self != null) {
                                                // The variation is not read here, so
                                                // mAppStyleVariant keeps its current value. Either
                                                // outcome marks bit 2 and re-runs the initialization
                                                // check.
                                                self.mState |= 2;
                                                checkInitializationState();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(InsightsError error) {
                                    super.onError(error);
                                    if (mHandler == null) {
                                        return;
                                    }
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ETVMainActivity self = mSelf.get();
                                            if (self != null) {
                                                self.mAppStyleVariant = 5;
                                                self.mState |= 2;
                                                checkInitializationState();
                                            }
                                        }
                                    });
                                }
                            }
                    );

        }
        else {
            // Users outside the test get the default variant and the bit right away, before any
            // other request is made.
            mAppStyleVariant = 5;
            mState |= 2;
            checkInitializationState();
        }
        mInsightsInstance.getABTestClient()
                .getVariations("Playback")
                .setCallback(
                        new InsightsCallback<VariationSet>() {
                            @Override
                            public void onComplete(final VariationSet variations) {
                                if (mHandler == null) {
                                    return;
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ETVMainActivity self = mSelf.get();
                                        if (self != null) {
                                            Variation v = variations.getVariation("Playback");
                                            mSuggestionExperimentShow = v.getVariableAsBoolean("suggestion", false);
                                        }
                                    }
                                });
                            }
                        }
                );

        mInsightsInstance.getABTestClient()
                .getVariations("New Content Indicators")
                .setCallback(
                        new InsightsCallback<VariationSet>() {
                            @Override
                            public void onComplete(final VariationSet variations) {
                                if (mHandler == null) {
                                    return;
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ETVMainActivity self = mSelf.get();
                                        if (self != null) {
                                            self.mShowNewIndicator =
                                                    variations.getVariation("New Content Indicators")
                                                    .getVariableAsString("indicator", "offlineonly");
                                            // The start and user events go directly to the event
                                            // client once per activity instance. They are not
                                            // subject to the debug and mAmazonAbTestingEnabled
                                            // suppression in logAmazonEvent.
                                            if (!mIndicatorTestStarted) {
                                                mIndicatorTestStarted = true;
                                                Event started = mInsightsInstance.getEventClient().createEvent("thumbnail start");
                                                mInsightsInstance.getEventClient().recordEvent(started);
                                                if (mIndicatorReturningUser) {
                                                    Event returnedUser = mInsightsInstance.getEventClient().createEvent("thumbnail returned user");
                                                    mInsightsInstance.getEventClient().recordEvent(returnedUser);
                                                } else {
                                                    // After the first unique-user event, later runs in
                                                    // this instance take the returning-user branch.
                                                    mIndicatorReturningUser = true;
                                                    Event uniqueUser = mInsightsInstance.getEventClient().createEvent("thumbnail unique user");
                                                    mInsightsInstance.getEventClient().recordEvent(uniqueUser);
                                                }
                                            }
                                            // The indicator style is forced, whatever the variation says
                                            self.mShowNewIndicator = "notext";
                                            if (self.mShowNewIndicator.equals("thumbnail"))
                                                ETVChannelGridAdapter.setShowBackgroundThumbnail(true);
                                            enableOfflineIndicator();
                                        }
                                    }
                                });
                            }
                        }
                );
        if (mPaywallPriceTestCandidate) {
            mInsightsInstance.getABTestClient()
                    .getVariations("Channel Picker")
                    .setCallback(
                            new InsightsCallback<VariationSet>() {
                                @Override
                                public void onComplete(final VariationSet variations) {
                                    if (mHandler == null) {
                                        return;
                                    }
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ETVMainActivity self = mSelf.get();
                                            if (self != null) {
                                                self.mShowPaywall = variations.getVariation("Channel Picker")
                                                        .getVariableAsInt("paywall", 1);
                                                // Debug builds always use paywall 1, whatever the
                                                // variation says.
                                                if (ETVApplication.getDebugMode())
                                                    self.mShowPaywall = 1;
                                                // Logged on every completion. The "unique" event
                                                // below is logged only once per activity instance.
                                                self.logAmazonEvent("price paywall candidate 930");
                                                if (!mPaywallPriceTestStarted) {
                                                    mPaywallPriceTestStarted = true;
                                                    self.logAmazonEvent("price paywall candidate unique");
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                    );
        }
        mInsightsInstance.getABTestClient()
                .getVariations("Favorites")
                .setCallback(
                        new InsightsCallback<VariationSet>() {
                            @Override
                            public void onComplete(final VariationSet variations) {
                                if (mHandler == null) {
                                    return;
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ETVMainActivity self = mSelf.get();
                                        if (self != null) {
                                            String favoritesCondtion = variations.getVariation("Favorites")
                                                    .getVariableAsString("favoritesData", "normalFavorites");
                                            // "noFavorites" hides the favorites bug.
                                            // "favoritesData" shows the bug with its data. Any
                                            // other value, including the fallback
                                            // "normalFavorites", shows the bug without data. The
                                            // overlay never shows the data.
                                            if (favoritesCondtion.equals("noFavorites")) {
                                                ETVVideoFragment.setShowFavoritesBug(false);
                                            }
                                            else if (favoritesCondtion.equals("favoritesData")) {
                                                ETVVideoFragment.setShowFavoritesBug(true);
                                                ETVVideoFragment.setShowFavoritesData(true);
                                            }
                                            else {
                                                ETVVideoFragment.setShowFavoritesBug(true);
                                                ETVVideoFragment.setShowFavoritesData(false);
                                            }
                                            ETVVideoOverlay.setShowFavoritesData(false);
                                        }
                                    }
                                });
                            }
                        }
                );
    }

    /**
     * Runs on the caller's thread. The event is dropped in debug mode or when A/B testing is
     * disabled, and is only logged.
     */
    private void logAmazonEvent(String eventName) {
        ETVMainActivity self = mSelf.get();
        if (self != null) {
            if (ETVApplication.getDebugMode() || !mAmazonAbTestingEnabled) {
                ETVApplication.log("ETVMainActivity", String.format("Amazon event \"%s\" suppressed", eventName));
            } else {
                ETVApplication.log("ETVMainActivity", String.format("Recording Amazon event \"%s\"", eventName));
                EventClient events = mInsightsInstance.getEventClient();
                Event event = events.createEvent(eventName);
                events.recordEvent(event);
            }
        }
    }


    /**
     * The hit is sent later on mHandler. It is dropped when the handler is null now, or when the
     * activity or tracker is gone by the time it runs.
     */
    private void logGaEvent(final String category, final String action, final String label, final long value) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity self = mSelf.get();
                    if (self != null && self.mGaTracker != null)
                        self.mGaTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(category)
                                .setAction(action)
                                .setLabel(label)
                                .setValue(value)
                                .build());
                }
            });
        }
    }

    public void submitPurchase(String orderNumber, String purchaseToken, ETVApiTask.ApiResponseHandler responseHandler) {
        String device = EtvUtils.getUniqueId(ETVMainActivity.this);
        // JSONObject.quote adds its own surrounding quotes and escapes the token, so a token ab"c
        // becomes "ab\"c". The device id and order number go between literal quotes without
        // escaping.
        String payment = String.format("{\"device_id\":\"%s\", \"order_number\":\"%s\", \"payload\":%s}", device, orderNumber, JSONObject.quote(purchaseToken));
        ETVApiTask submitPurchase = new ETVApiTask(payment);
        ETVApplication.log("ETVMainActivity", String.format("Submitting purchase %s", orderNumber));
        submitPurchase.setResponseHandler(responseHandler);
        submitPurchase.execute("https://api.example/api/payment");
    }

    public void submitEmailAddress(String emailString, ETVApiTask.ApiResponseHandler responseHandler) {
        String device = EtvUtils.getUniqueId(ETVMainActivity.this);
        // The email is quoted the same way. The address is stored as soon as the request starts,
        // whatever the server later answers.
        ETVApiTask submitEmail = new ETVApiTask(String.format("{\"device_id\": \"%s\", \"email\": %s}", device, JSONObject.quote(emailString)));
        Log.d("ETVMainActivity", String.format("Submitting email address for device %s", device));
        submitEmail.setResponseHandler(responseHandler);
        submitEmail.execute("https://api.example/api/register");
        emailAddress = emailString;
    }

    private boolean sharedOnTwitter = false;
    private boolean sharedOnFacebook = false;

    public void submitShare(String service) {
        String device = EtvUtils.getUniqueId(ETVMainActivity.this);
        String submitQuery = String.format("{\"device_id\": \"%s\", \"sharetype\": \"%s\"}", device, service);
        // Exact, case-sensitive match. Any other service is still submitted but sets neither flag.
        if (service.equals("twitter")) {
            sharedOnTwitter = true;
        }
        else if (service.equals("facebook")) {
            sharedOnFacebook = true;
        }
        ETVApiTask submitShare = new ETVApiTask(submitQuery);
        // Responses to share submissions are ignored
        submitShare.setResponseHandler(new ETVApiTask.ApiResponseHandler() {
            @Override
            public void onApiResponse(Map<String, Object> pApiResponse) {

            }

            @Override
            public void onApiError(Map<String, Object> pApiResponse) {

            }
        });
        submitShare.execute("http://queue.example:3000/share");
    }

    @Override
    public void onBackPressed() {
        // ETVClient gets the first chance. If it consumes the press, the back stack is left
        // untouched.
        boolean handled = ETVClient.onBackPressed();
        if (handled)
            return;
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        ETVApplication.log("ETVMainActivity", String.format("Back pressed with %d fragments on the stack",
                getSupportFragmentManager().getBackStackEntryCount()));
        if (stackCount > 0) {
            // During onboarding, back advances the pager instead of popping. In category
            // onboarding it does nothing until at least one channel is subscribed. Otherwise it
            // falls through to the normal pop below.
            if (mShowingOnboarding) {
                ETVApplication.log("ETVMainActivity", "Current showing onboarding.");
                Fragment topFragment = getSupportFragmentManager().findFragmentByTag(
                        "Onboarding");
                if (topFragment instanceof  EtvOnboardingFragment) {
                    ETVApplication.log("ETVMainActivity", "Advancing the onboarding pager.");
                    ((EtvOnboardingFragment)topFragment).requestAdvance();
                    return;
                } else if (getSupportFragmentManager().findFragmentByTag(
                        "CategoryOnboarding")
                                instanceof EtvCategoryOnboardingFragment) {
                    if (EtvSubscriptionManager.getUserChannelCount() == 0) {
                        ETVApplication.log("ETVMainActivity",
                                "Disabling back button until one ore more channels are subscribed.");
                        return;
                    }
                }
            }
            // Fullscreen is re-applied before the top entry is left.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            // The decision uses the name of the top back-stack entry. A "Modal" entry is closed
            // through onCancel, and every other name is popped.
            if ("Settings".equals(getSupportFragmentManager()
                    .getBackStackEntryAt(stackCount - 1).getName())) {
                // The pop is posted, so it runs after this back press returns rather than during
                // it.
                mHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                ETVMainActivity c = mSelf.get();
                                if (c != null) {
                                    c.getSupportFragmentManager().popBackStack();
                                }
                            }
                        });
                if (mForegroundVisible)
                    hideForeground();
            } else {
                if ("Modal".equals(getSupportFragmentManager()
                        .getBackStackEntryAt(stackCount - 1).getName())) {
                    onCancel();
                } else {
                    mHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ETVMainActivity c = mSelf.get();
                                    if (c != null) {
                                        c.getSupportFragmentManager().popBackStack();
                                    }
                                }
                            });
                    if (mForegroundVisible)
                        hideForeground();
                }
            }
        } else if (isInEditMode()) {
            disableEditMode();
        } else
            super.onBackPressed();
    }

    public void enableCoaching() {
        mShowStartWatchingCoachmark = true;
    }
    private void enableOfflineIndicator() {
    }

    /**
     * Posted, then pops synchronously until the back stack is empty.
     */
    public void returnHome() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity self = mSelf.get();
                    if (self != null) {
                        while (self.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            self.getSupportFragmentManager().popBackStackImmediate();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs synchronously and stops with the "WaitingLine" entry on top. If no entry has that name,
     * the whole stack is popped. Entries are compared by name, and getName() returns null for
     * entries added without one.
     */
    public void returnToWaitingLine() {
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry =
                    getSupportFragmentManager().getBackStackEntryAt(
                            getSupportFragmentManager().getBackStackEntryCount() - 1);
            if (entry.getName().equals("WaitingLine"))
                break;
            getSupportFragmentManager().popBackStackImmediate();
        }
    }
}
