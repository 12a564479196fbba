package com.quavetro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import com.appboy.Appboy;
import com.appboy.events.FeedUpdatedEvent;
import com.appboy.events.IEventSubscriber;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.ConversionDataListener;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVEventListener;
import com.quavetro.sdk.EtvModalFragment;
import com.quavetro.sdk.EtvWebViewFragment;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.purchase.EtvPurchaseManager;
import com.quavetro.sdk.settings.EtvSettingsFragment;
import com.quavetro.sdk.user.EtvAuthFragment;
import com.quavetro.sdk.user.EtvLoginInteractionListener;
import com.quavetro.sdk.user.EtvUser;
import com.google.android.gms.analytics.Tracker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen activity. It receives events from the SDK managers, fragments and downloads, and it
 * owns the referral lookup, the Appboy session and the saving of preferences.
 */
public class ETVMainActivity
    extends FragmentActivity
    implements ETVEventListener,
               EtvSettingsFragment.EventListener,
               FragmentManager.OnBackStackChangedListener,
               EtvModalFragment.InteractionListener,
               EtvSubscriptionManager.EventListener,
               EtvPurchaseManager.InteractionListener,
               ETVChannelPager.EndOfChannelListener,
               EtvLoginInteractionListener,
               EtvAuthFragment.InteractionListener,
               EtvDownloadService.Listener,
               ETVClient.ChannelListener {

    /**
     * Timer tasks and SDK callbacks reach the activity through mSelf.get(). They do nothing once
     * it returns null.
     */
    private final WeakReference<ETVMainActivity> mSelf = new WeakReference<ETVMainActivity>(this);
    /**
     * Channels in this list are written as "channel_<id>" = false on the next save. The list is
     * cleared only after that commit succeeds, so a failed commit writes them again on the
     * following save.
     */
    private final ArrayList<ETVChannelInfo> mRemovedChannels = new ArrayList<ETVChannelInfo>();
    // session length timers
    private Timer mFiveMinuteTimer;
    private Timer mTenMinuteTimer;

    // storage for app view variants
    private int mAppStyleVariant = 5;
    private boolean mAppStyleTestCandidate;
    private boolean mAppboySessionOpen;

    /**
     * These flags are volatile so that writes made on one thread are seen by callbacks and timer
     * threads.
     */
    private volatile boolean mAppConfigurationLoaded = false;
    private volatile boolean mAppConfigurationLoading = false;

    private long mDownloadsLimit = -1L;
    private boolean mAllowSyncOnCellular;
    private boolean mBackgroundDownloadingEnabled;
    private String emailAddress;
    private long mLastAppOpen;
    private Tracker mGaTracker = null;
    private boolean sharedOnFacebook;
    private boolean sharedOnTwitter;
    private int mUserMaxChannelCount = 6;
    private boolean mOnboarding829;
    private boolean mShowOnboarding;
    public boolean mPaywallTestActive;
    private int mShowPaywall = 1;
    private boolean mPlayDialogShown;
    private boolean mPaywallPriceTestStarted;
    private boolean mPaywallPriceTestCandidate;
    private int mSubscriberPlan;
    private String mReferralSource;
    private boolean mIndicatorReturningUser;
    private int mUserTestGroup;
    private boolean mSuggestionExperimentUnique;
    private boolean mFirstTimePlayback;
    private String mCategoryChannelsTester;

    private boolean mAmazonAbTestingEnabled;

    /**
     * Loads the saved channel list. The max channel count is then raised to at least the number
     * loaded and never lowered. For example, 8 saved channels with a limit of 6 make the limit 8,
     * so loaded channels always fit.
     */
    private void loadUserChannelsFromSubscriptionManager() {
        EtvSubscriptionManager.loadChannels(getSharedPreferences(ETVApplication.PREFERENCES, 0));
        mUserMaxChannelCount = Math.max(mUserMaxChannelCount, EtvSubscriptionManager.getChannels().size());
        EtvSubscriptionManager.setMaxChannelCount(mUserMaxChannelCount);
        for (ETVChannelInfo channelInfo : EtvSubscriptionManager.getChannels()) {
            Log.v("ETVMainActivity", String.format("Loaded user channel %s", channelInfo.getTitle()));
            // Only ghost channels with a config URL need their configuration loaded here.
            if (channelInfo.getConfigUrl() != null && channelInfo.getGhost()) {
                ETVClient.loadChannelConfiguration(channelInfo);
            }
        }
    }

    /**
     * Loads configuration only for subscribed channels that the client also knows about and that
     * are not loaded yet. Calling this again does not reload channels that are already loaded.
     */
    private void loadUserChannels() {
        for (ETVChannelInfo channelInfo : EtvSubscriptionManager.getChannels()) {
            if (ETVClient.getInstance().getChannels().contains(channelInfo)) {
                if (!channelInfo.isLoaded()) {
                    ETVApplication.log(
                            "ETVMainActivity",
                            String.format(
                                    "Loading configuration for %s (%s)",
                                    channelInfo.getId(),
                                    channelInfo.getTitle()));
                    ETVClient.loadChannelConfiguration(channelInfo);
                }
            }
        }
    }

    /**
     * A null or empty email counts as skipped. A non-empty one switches the Appboy user and is
     * kept for the next session and for savePreferences.
     */
    public void logOnboardingResults(
            boolean pCommuteCheckbox,
            boolean pWorkCheckbox,
            boolean pHomeCheckbox,
            String pEmailAddress) {
        if (pEmailAddress != null && pEmailAddress.length() > 0) {
            this.emailAddress = pEmailAddress;
            Appboy.getInstance(ETVMainActivity.this).changeUser(emailAddress);

            logAmazonEvent("submitted email");
        }
        else {
            logAmazonEvent("skipped email");
        }
    }

    /**
     * Nothing here runs unless openSession returns true. The stored email is applied first so that
     * the attributes set below go to that user.
     */
    private void startAppboySession() {
        mAppboySessionOpen = Appboy.getInstance(this).openSession(this);
        if (mAppboySessionOpen) {
            if (this.emailAddress != null) {
                Appboy.getInstance(this).changeUser(emailAddress);
            }
            Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("Subscriber", mSubscriberPlan);
            Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute(
                    "Lang",
                    Locale.getDefault().getLanguage().toLowerCase());
            Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute(
                    "Region",
                    Locale.getDefault().getCountry().toUpperCase());
            Appboy.getInstance(this).subscribeToFeedUpdates(new IEventSubscriber<FeedUpdatedEvent>() {
                @Override
                public void trigger(FeedUpdatedEvent feedUpdatedEvent) {
                    ETVMainActivity mainActivity = mSelf.get();
                    if (mainActivity != null) {
                        mainActivity.updateUnreadMessages(feedUpdatedEvent.getUnreadCardCount());
                    }
                }
            });

            // Make sure a channel attribute exists for each subscribed channel.
            for (ETVChannelInfo channelInfo : EtvSubscriptionManager.getChannels()) {
                // favorites and offline are skipped here, as they are when saving.
                if (!channelInfo.getId().equals("favorites")
                        && !channelInfo.getId().equals("offline")) {
                    // Incrementing by 0 creates the attribute if it is missing and leaves an
                    // existing count unchanged. Channel id "abc" gives "Channelabc", or
                    // "Channelabcd" in debug mode.
                    Appboy.getInstance(this).getCurrentUser().incrementCustomUserAttribute(
                            String.format(
                                    "Channel%s%s",
                                    channelInfo.getId(),
                                    ETVApplication.getDebugMode() ? "d" : ""),
                            0);
                }
            }
            // This count uses the full channel list, including favorites and offline.
            Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute(
                    "ChannelCount",
                    EtvSubscriptionManager.getChannels().size());

            Appboy.getInstance(this).requestFeedRefresh();
        }
    }

    /**
     * mReferralSource must be non-null here, since equals is called on it. Every path ends in
     * startAmazonAbTests or loadAppConfiguration.
     */
    private void startAppConfiguration() {
        mAppConfigurationLoading = true;

        if (mReferralSource.equals("referrerNotSet")) {
            ETVApplication.log("ETVMainActivity", "Referrer not set, checking AppsFlyer for one.");
            // If AppsFlyer has not answered after 5000 ms, this task logs a timeout and starts
            // configuration with the referral source unchanged.
            final Timer appsFlyerTimeout = new Timer();
            appsFlyerTimeout.schedule(new TimerTask() {
                @Override
                public void run() {
                    ETVMainActivity mainActivity = mSelf.get();
                    if (mainActivity != null) {
                        mainActivity.logGaEvent("system", "referral tracking", "timeout", 1L);
                        if (mainActivity.mAmazonAbTestingEnabled) {
                            mainActivity.startAmazonAbTests();
                        }
                        else {
                            ETVClient.getInstance().loadAppConfiguration();
                        }
                    }
                }
            }, 5000);
            AppsFlyerLib.getConversionData(this, new ConversionDataListener() {
                @Override
                public void onConversionDataLoaded(Map<String, String> conversionData) {
                    ETVMainActivity mainActivity = mSelf.get();
                    if (mainActivity == null) {
                        ETVApplication.log("ETVMainActivity", "Activity stopped while contacting AppsFlyer.");
                    }
                    else {
                        // Cancelling the timeout stops it from starting configuration as well.
                        appsFlyerTimeout.cancel();
                        appsFlyerTimeout.purge();
                        ETVApplication.log("ETVMainActivity", "Successfully loaded data from AppsFlyer.");
                        String campaign = null;
                        // Only the "campaign" key is used. Without it the user counts as organic.
                        for (String k : conversionData.keySet()) {
                            Log.d("ETVMainActivity", String.format("%s='%s'", k, conversionData.get(k)));
                            if (k != null && k.equals("campaign")) {
                                campaign = conversionData.get(k);
                            }
                        }
                        if (campaign == null) {
                            mainActivity.mReferralSource = "referrerOrganic";
                        }
                        else {
                            mainActivity.mReferralSource = campaign;
                        }

                        // Organic users are split into the category channels test groups.
                        if (mainActivity.mReferralSource.equals("referrerOrganic")) {

                            String testerType = "out";

                            // Even test groups join the category channels test and odd ones stay
                            // organic. Group 4 gives "categorychannels20141111in" and group 3
                            // gives "...out". Negative odd groups give a remainder of -1, so they
                            // are out too.
                            if (mainActivity.mUserTestGroup % 2 == 0) {
                                mainActivity.mReferralSource = "categorychannels";
                                testerType = "in";
                            }

                            mainActivity.mCategoryChannelsTester = String.format("categorychannels20141111%s", testerType);
                            addGaCohort(mainActivity.mCategoryChannelsTester);
                        }

                        if (mainActivity.mGaTracker != null) {
                            // "&cd%d" with 6 builds the key "&cd6", the Google Analytics custom
                            // dimension 6 parameter.
                            mainActivity.mGaTracker.set(
                                    String.format("&cd%d", 6),
                                    mainActivity.mReferralSource);
                        }
                        mainActivity.logGaEvent("system", "referral tracking", String.format("success/%s", mainActivity.mReferralSource), 1);
                        // The client receives the final referral source before configuration
                        // starts below.
                        ETVClient.getInstance().setReferralSource(mainActivity.mReferralSource);
                        ETVApplication.log("ETVMainActivity", String.format("referral source = '%s'", mainActivity.mReferralSource));
                        if (mainActivity.mAmazonAbTestingEnabled) {
                            mainActivity.startAmazonAbTests();
                        }
                        else {
                            ETVClient.getInstance().loadAppConfiguration();
                        }
                    }
                }

                @Override
                public void onConversionFailure(String errorMessage) {
                    ETVMainActivity mainActivity = mSelf.get();
                    if (mainActivity == null) {
                        ETVApplication.log("ETVMainActivity", "Activity stopped while contacting AppsFlyer.");
                    }
                    else {
                        appsFlyerTimeout.cancel();
                        appsFlyerTimeout.purge();
                        mainActivity.logGaEvent("system", "referral tracking", "failure", 1);
                        ETVApplication.log("ETVMainActivity", "Failed to load data from AppsFlyer.");
                        if (mainActivity.mAmazonAbTestingEnabled) {
                            mainActivity.startAmazonAbTests();
                        }
                        else {
                            ETVClient.getInstance().loadAppConfiguration();
                        }
                    }
                }
            });
        }
        else {
            // A referral source that is already stored skips the AppsFlyer lookup and the category
            // channels assignment.
            ETVApplication.log("ETVMainActivity", String.format("Referrer '%s' already set.", mReferralSource));

            if (mGaTracker != null) {
                mGaTracker.set(
                        String.format("&cd%d", 6),
                        mReferralSource);
            }

            if (mAmazonAbTestingEnabled) {
                startAmazonAbTests();
            }
            else {
                ETVClient.getInstance().loadAppConfiguration();
            }
        }
    }

    /**
     * Each Timer runs its own thread and fires once, after 300,000 ms and 600,000 ms.
     */
    private void startSessionTimers() {

        // Start timers for minute interval logging
        mFiveMinuteTimer = new Timer();
        mFiveMinuteTimer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    ETVMainActivity mainActivity = mSelf.get();
                    if (mainActivity != null) {
                        mainActivity.logAmazonEvent("minutes five");
                    }
                }
            }, 1000L * 60 * 5); // Run after 5 minutes

        mTenMinuteTimer = new Timer();
        mTenMinuteTimer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    ETVMainActivity mainActivity = mSelf.get();
                    if (mainActivity != null) {
                        mainActivity.logAmazonEvent("minutes ten");
                    }
                }
            }, 1000L * 60 * 10); // Run after 10 minutes
    }

    /**
     * The web view is added over mainContainer rather than replacing its content. The back stack
     * name "WebView" lets popFragmentIfOnTop("WebView") remove it.
     */
    private void openWebUrl(String pUrl) {
        if (ETVApplication.getDebugMode()) {
            Log.v("ETVMainActivity", String.format("openWebUrl: %s", pUrl));
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        EtvWebViewFragment webViewFragment = new EtvWebViewFragment();
        webViewFragment.setUrl(pUrl);

        // The same slide animations are used for entering, leaving and popping the back stack.
        ft.setCustomAnimations(
                R.anim.slide_in_from_bottom,
                R.anim.slide_out_to_bottom,
                R.anim.slide_in_from_bottom,
                R.anim.slide_out_to_bottom);
        ft.add(R.id.mainContainer, webViewFragment, "WebView");
        ft.addToBackStack("WebView");
        ft.commit();
    }

    /**
     * Pops only when the top back stack entry has this name. An empty back stack is left alone.
     * pFragmentName must be non-null.
     */
    private void popFragmentIfOnTop(String pFragmentName) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 0 && pFragmentName.equals(fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName())) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * pSavedState must be non-null. Each missing key leaves its field as it was, except
     * allow_sync_cellular, which becomes false when absent.
     */
    private void restoreFromSavedState(Bundle pSavedState) {
        ETVApplication.log("ETVMainActivity", "restoreFromSavedState");

        if (pSavedState.containsKey("user_channels")) {
            ETVApplication.log("ETVMainActivity", "Loading user channels from saved state.");
            EtvSubscriptionManager.loadUserChannelsFromBundle(pSavedState.getBundle("user_channels"));
        }

        if (pSavedState.containsKey("app_config_loaded")) {
            mAppConfigurationLoaded = pSavedState.getBoolean("app_config_loaded");
            // A restored configuration flag means no load is counted as in progress.
            mAppConfigurationLoading = false;
        }

        if (pSavedState.containsKey("last_app_open")) {
            mLastAppOpen = pSavedState.getLong("last_app_open");
        }

        if (pSavedState.containsKey("show_paywall")) {
            mShowPaywall = pSavedState.getInt("show_paywall");
        }

        if (pSavedState.containsKey("show_onboarding")) {
            mShowOnboarding = pSavedState.getBoolean("show_onboarding");
        }

        mAllowSyncOnCellular = pSavedState.containsKey("allow_sync_cellular") && pSavedState.getBoolean("allow_sync_cellular");

        if (pSavedState.containsKey("app_style_variant")) {
            mAppStyleVariant = pSavedState.getInt("app_style_variant");
        }
    }

    /**
     * The save runs on a new thread because commit() writes synchronously. Fields are read from
     * that thread at the moment it runs.
     */
    private void savePreferences() {
        new Thread(new Runnable() {
          @Override
          public void run() {
            ETVMainActivity mainActivity = mSelf.get();
            if (mainActivity != null) {
              SharedPreferences prefs = mainActivity.getSharedPreferences(ETVApplication.PREFERENCES, 0);
              if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                  if (mainActivity.emailAddress != null) {
                    editor.putString("emailAddress", mainActivity.emailAddress);
                  }
                  EtvUser.saveToSharedPreferences(editor, false);
                  editor.putLong("lastAppOpen", System.currentTimeMillis());

                  editor.putBoolean("sharedOnFacebook", mainActivity.sharedOnFacebook);
                  editor.putBoolean("sharedOnTwitter", mainActivity.sharedOnTwitter);

                  editor.putLong("downloadLimit", mainActivity.mDownloadsLimit);
                  editor.putBoolean("downloadsEnabled", mainActivity.mBackgroundDownloadingEnabled);

                  editor.putString("referralSource", mainActivity.mReferralSource);
                  // The returning-user flag is written under "indicatorThumbnailUser" and the
                  // "indicatorReturningUser" key is removed.
                  editor.remove("indicatorReturningUser");
                  editor.putBoolean("indicatorThumbnailUser", mainActivity.mIndicatorReturningUser);
                  editor.putBoolean("onboardingTest829", mainActivity.mOnboarding829);
                  editor.putBoolean("etvFirstTimePlayback", mFirstTimePlayback);
                  // These keys are deleted on every save, so they never persist past a successful
                  // commit.
                  editor.remove("etvShownModalView");
                  editor.remove("etvRegisterModalAction");
                  editor.remove("etvModalViewType");
                  editor.putInt("etvMaxChannelCount", mUserMaxChannelCount);
                  editor.putBoolean("testPaywallActive", mPaywallTestActive);
                  editor.remove("etvPaywallPriceTestShown");
                  editor.putBoolean("etvPlayDialogShown", mPlayDialogShown);
                  editor.putBoolean("etvPaywallPriceTestStarted", mPaywallPriceTestStarted);
                  editor.putBoolean("etvPaywallPriceTestCandidate930", mPaywallPriceTestCandidate);
                  editor.putInt("etvSubscriberPlan", mSubscriberPlan);
                  editor.remove("etvAppStyleTestCandidate");
                  editor.putBoolean("etvAppStyleTestCandidate20141015", mAppStyleTestCandidate);
                  editor.putBoolean("etvSuggestionTestUnique", mSuggestionExperimentUnique);
                  editor.putString("etvCategoryChannelsTester", mainActivity.mCategoryChannelsTester);

                  // Reads the stored count from the same preferences and adds one. A stored 3
                  // becomes 4.
                  editor.putInt("numSessions", prefs.getInt("numSessions", 0) + 1);

                  EtvSubscriptionManager.saveFavoritesWithEditor(editor, false);

                  // Save the subscribed channels, with the details of ghost channels stored separately.
                  int numGhostChannels = 0;
                  // etv_channel_N covers every saved channel, ghosts included, while
                  // prefGhostChannel*N covers ghosts only. With channels A (ghost), B and C, this
                  // gives etv_channel_0..2 = A, B, C and prefGhostChannelId0 = A, with counts 3
                  // and 1.
                  int numRegularChannels = 0;
                  for (ETVChannelInfo channelInfo : EtvSubscriptionManager.getChannels()) {
                    if (!channelInfo.getId().equals("favorites")
                        && !channelInfo.getId().equals("offline")) {

                      channelInfo.toSharedPreferences(editor, false);

                      editor.putString(String.format("etv_channel_%d", numRegularChannels++), channelInfo.getId());

                      if (channelInfo.getGhost()) {
                        editor.putString(String.format("prefGhostChannelId%d", numGhostChannels), channelInfo.getId());
                        editor.putString(String.format("prefGhostChannelTitle%d", numGhostChannels), channelInfo.getTitle());
                        editor.putString(String.format("prefGhostChannelLogoUrl%d", numGhostChannels), channelInfo.getLogoUrl());
                        editor.putString(String.format("prefGhostChannelLogoUrlSmall%d", numGhostChannels), channelInfo.getLogoUrlSmall());
                        editor.putString(String.format("prefGhostChannelConfigUrl%d", numGhostChannels), channelInfo.getConfigUrl());
                        ++numGhostChannels;
                        if (ETVApplication.getDebugMode()) {
                          Log.v("ETVMainActivity", String.format("savePreferences: Saved ghost channel \"%s\"", channelInfo.getId()));
                        }
                      }
                      else {
                        // Ghost channels get no "channel_" or "channelWatched_" entry.
                        editor.putBoolean("channel_" + channelInfo.getId(), true); // 'true' indicates that the channel is not removed.

                        editor.putInt("channelWatched_" + channelInfo.getId(), channelInfo.getWatchedCount());
                      }
                    }
                  }
                  // Readers should use these counts to bound the indexed keys. Higher indices left
                  // by an earlier, longer list are not removed.
                  editor.putInt("prefGhostChannelCount", numGhostChannels);
                  editor.putInt("etv_channel_count", numRegularChannels);

                  // Removed channels are written after the subscribed ones. For an id in both
                  // lists, the stored value is false.
                  for (ETVChannelInfo channelInfo : mainActivity.mRemovedChannels) {
                    editor.putBoolean("channel_" + channelInfo.getId(), false); // 'false' indicates that the channel was removed.
                    editor.putInt("channelWatched_" + channelInfo.getId(), channelInfo.getWatchedCount());
                  }

                  // If commit() returns false, mRemovedChannels keeps its entries for the next
                  // save.
                  if (editor.commit()) {
                    if (ETVApplication.getDebugMode()) {
                      Log.v("ETVMainActivity", "savePreferences: success");
                    }
                    mainActivity.mRemovedChannels.clear();
                  }
                  else {
                    if (ETVApplication.getDebugMode()) {
                      Log.e("ETVMainActivity", "savePreferences: failed to save channel preferences.");
                    }
                  }
                }
              }
            }
          }
        }).start();
    }
}
