package com.quavetro;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.appboy.Appboy;
import com.quavetro.fragments.ETVCategoryListFull;
import com.quavetro.fragments.EtvCategoryListFragment;
import com.quavetro.fragments.EtvSyncwallFragment;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVEventListener;
import com.quavetro.sdk.ETVVideoInfo;
import com.quavetro.sdk.EtvModalFragment;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.purchase.EtvProduct;
import com.quavetro.sdk.purchase.EtvPurchase;
import com.quavetro.sdk.purchase.EtvPurchaseManager;
import com.quavetro.sdk.settings.EtvSettingsFragment;
import com.quavetro.sdk.user.EtvAuthFragment;
import com.quavetro.sdk.user.EtvLoginInteractionListener;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ETVMainActivity extends FragmentActivity implements ETVEventListener,
        EtvSettingsFragment.EventListener, FragmentManager.OnBackStackChangedListener,
        EtvModalFragment.InteractionListener, EtvSubscriptionManager.EventListener,
        EtvPurchaseManager.InteractionListener, ETVChannelPager.EndOfChannelListener,
        EtvLoginInteractionListener, EtvAuthFragment.InteractionListener,
        EtvDownloadService.Listener, ETVClient.ChannelListener {
    // Used to keep a reference to self for message-passing
    private final WeakReference<ETVMainActivity> mSelf = new WeakReference<ETVMainActivity>(this);

    // Channels the user has removed
    private final ArrayList<ETVChannelInfo> mRemovedChannels = new ArrayList<ETVChannelInfo>();
    // Tracker instance
    private Tracker mGaTracker = null;

    // Handler for passing messages to main activity
    private MessageHandler mHandler = new MessageHandler();

    private boolean mBackgroundDownloadingEnabled;
    private boolean mConnectedToWifi;
    private boolean mConnectedToInternet;
    private boolean mAllowSyncOnCellular;

    private boolean mShowStartWatchingCoachmark;

    // In-app billing
    private EtvPurchaseManager mPurchaseManager;
    private Map<String, EtvProduct> mProductInventory;
    private Map<String, EtvPurchase> mPurchases;

    // Amazon-specific stuff
    private boolean mAmazonAbTestingEnabled;
    private boolean mPaywallPriceTestCandidate;

    @Override
    public void videoSkipBack(ETVVideoInfo pVideoInfo) {
        // A null video drops the event entirely, with nothing logged.
        if (pVideoInfo != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity activity = mSelf.get();

                    // The Amazon event is recorded only while A/B testing is enabled.
                    if (activity != null && activity.mAmazonAbTestingEnabled) {
                        activity.logAmazonEvent("skip back");
                    }
                }
            });
        }
    }

    @Override
    public void videoSkipForward(ETVVideoInfo pVideoInfo) {
        if (pVideoInfo != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity activity = mSelf.get();

                    if (activity != null && activity.mAmazonAbTestingEnabled) {
                        activity.logAmazonEvent("skip forward");
                    }
                }
            });
        }
    }

    @Override
    public void videoUnfavorited(final ETVVideoInfo pVideoInfo) {
        if (pVideoInfo != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity activity = mSelf.get();

                    if (activity != null) {
                        // log event
                        Appboy
                                .getInstance(activity).logCustomEvent("Favorite Removed");
                        // The favorites count is read when the runnable runs, so it reflects the
                        // favorites channel at that moment, not at the time of the callback.
                        Appboy
                                .getInstance(activity)
                                .getCurrentUser()
                                .setCustomUserAttribute("FavoritesCount", EtvSubscriptionManager
                                        .getFavoritesChannel()
                                        .getVideos()
                                        .size());
                        if (activity.mGaTracker != null) {
                            activity.mGaTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("video")
                                    .setAction("remove favorite")
                                    .setLabel(String
                                            .format("%s/%s",
                                                    pVideoInfo.getId(),
                                                    pVideoInfo.getTitle()))
                                    .setValue(1)
                                    .setCustomDimension(5, pVideoInfo.getChannelId())
                                    .build());
                        }
                        FlurryAgent.logEvent("Removed Favorite",
                                flurryDataForVideo(pVideoInfo));

                        activity.logAmazonEvent("unfavorite");
                    }
                }
            });
        }
    }

    @Override
    public void onPurchaseManagerConnected() {
        ETVApplication.log("ETVMainActivity", "Connected to in-app billing service");
        logGaEvent("purchase manager", "state change", "connected", 1);

        // Inventory and purchases are requested one after the other, and each result is handled in
        // its own listener.
        mPurchaseManager
                .queryInventory(new EtvPurchaseManager.EtvPurchaseManagerQueryInventoryListener() {
                    @Override
                    public void onQueryComplete(Map<String, EtvProduct> pProducts) {
                        ETVMainActivity activity = mSelf.get();

                        if (activity != null) {
                            ETVApplication.log("ETVMainActivity", "Received inventory");

                            // Make sure the list isn't null
                            if (pProducts != null) {
                                // Log how many products we have
                                if (pProducts.size() == 0) {
                                    ETVApplication
                                            .log("ETVMainActivity", "Inventory is empty");
                                }

                                // Log each product
                                for (EtvProduct p : pProducts.values()) {
                                    ETVApplication.log(
                                            "ETVMainActivity",
                                            String.format("Inventory: %s", p.toString()));
                                }

                                // Store the product list
                                activity.mProductInventory = pProducts;
                            } else {
                                ETVApplication
                                        .log("ETVMainActivity",
                                                "Product list is null; error somewhere");
                            }
                        }
                    }
                });

        mPurchaseManager
                .queryPurchases(new EtvPurchaseManager.EtvPurchaseManagerQueryPurchasesListener() {
                    @Override
                    public void onQueryComplete(Map<String, EtvPurchase> pPurchases) {
                        ETVMainActivity activity = mSelf.get();

                        if (activity != null) {
                            ETVApplication
                                    .log("ETVMainActivity", "Received list of purchases");

                            // Make sure the list isn't null
                            if (pPurchases != null) {
                                // Store the purchases for future use
                                activity.mPurchases = pPurchases;

                                // Log how many purchases we have
                                if (pPurchases.size() == 0) {
                                    ETVApplication
                                            .log("ETVMainActivity", "Purchases list is empty");
                                }

                                // Determine whether the user is subscribed or not
                                boolean userIsSubscribed = false;

                                // Log each purchase
                                for (EtvPurchase p : pPurchases.values()) {
                                    ETVApplication.log(
                                            "ETVMainActivity",
                                            String.format("Purchase: %s", p.toString()));

                                    // A purchased subscription means the user is subscribed
                                    if (p.getType().equals("subs") && p.getPurchaseState() == 0) {
                                        userIsSubscribed = true;
                                    }
                                }

                                // Every non-null purchase result calls either enableSubscription
                                // or disableSubscription, so a fresh query always resets the
                                // state.
                                if (userIsSubscribed) {
                                    ETVApplication
                                            .log("ETVMainActivity",
                                                    "User is subscribed; enabling subscription");
                                    activity.enableSubscription();
                                } else {
                                    ETVApplication
                                            .log("ETVMainActivity",
                                                    "User is not subscribed; disabling subscription");

                                    activity.disableSubscription();
                                }

                                // Runs after the enable/disable choice on purpose: in debug mode
                                // an owned "android.test.purchased" item turns the subscription on
                                // even when the loop found no active "subs" purchase, overriding
                                // the disableSubscription() call just made.
                                EtvPurchase appTest = pPurchases.get("android.test.purchased");
                                if (appTest != null && ETVApplication.getDebugMode()) {
                                    activity.enableSubscription();
                                }
                            } else {
                                ETVApplication
                                        .log("ETVMainActivity",
                                                "Purchase list is null; error somewhere");
                            }
                        }
                    }
                });
    }

    @Override
    public void onPurchaseManagerError(EtvPurchaseManager.ErrorReason pError) {
        // Any reason other than the two named ones is logged as a failed connection.
        switch (pError) {
            case BILLING_NOT_SUPPORTED:
                logGaEvent("purchase manager", "state change", "billing not available", 1);
                break;

            case SUBSCRIPTIONS_NOT_SUPPORTED:
                logGaEvent("purchase manager", "state change", "subscriptions not available", 1);
                break;
            default:
                logGaEvent("purchase manager", "state change", "failed to connect", 1);
                break;
        }
    }

    @Override
    public void onPurchaseManagerDisconnected() {
        ETVApplication.log("ETVMainActivity", "Disconnected from in-app billing service");
        logGaEvent("purchase manager", "state change", "disconnected", 1);
    }

    public void showSyncwallFragment() {
        ETVApplication.log("ETVMainActivity", "Showing syncwall fragment");

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity activity = mSelf.get();

                    if (activity != null) {
                        EtvSyncwallFragment syncwallFragment
                                = new EtvSyncwallFragment();

                        FragmentTransaction transaction
                                = getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.mainContainer, syncwallFragment, "Syncwall");
                        // "Syncwall" is also what onBackStackChanged reports as the screen view
                        // while this fragment is on top.
                        transaction.addToBackStack("Syncwall");
                        transaction.commit();
                    }
                }
            });
        }
    }

    public void hideNewOnboardingFragment() {
        ETVApplication.log("ETVMainActivity", "Hiding new onboarding fragment");

        if (mHandler != null) {
            mHandler.sendMessage(
                    mHandler.obtainMessage(2, 19, 0));
        }
    }

    public void showNewOnboardingFragment() {
        if (mHandler != null) {
            mHandler.sendMessage(
                    mHandler.obtainMessage(1, 19, 1));
        }
    }

    @Override
    public void onSettingsCancelSync() {
        // The toast appears only while a sync is running, but cancellation and the analytics below
        // always happen.
        if (EtvDownloadService.isSyncing(this)) {
            Toast.makeText(this,
                    getString(R.string.offline_syncing_canceled),
                    Toast.LENGTH_SHORT).show();
        }
        FlurryAgent.logEvent("Cancelled Sync");
        ETVClient.cancelDownloads();

        if (mGaTracker != null) {
            mGaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("settings")
                    .setAction("cancel downloads")
                    .setValue(1)
                    .build());
        }

        logAmazonEvent("sync canceled");
    }

    @Override
    public void onSettingsChanged(String pKey, Object pValue) {
        if (pKey.equals(getString(R.string.settings_downloads_enabled))) {
            // Anything other than Boolean true, including null or a non-Boolean value, takes the
            // disable path.
            if (pValue instanceof Boolean && ((Boolean) pValue)) {
                mBackgroundDownloadingEnabled = true;
                ETVClient.enableBackgroundDownloading();
            } else {
                mBackgroundDownloadingEnabled = false;
                // Cancelling comes before deleting and disabling. onSettingsCancelSync always logs
                // its analytics events, so turning downloads off also records a cancelled sync
                // even when nothing was syncing.
                onSettingsCancelSync();
                EtvDownloadService.deleteAllDownloads(this);
                ETVClient.disableBackgroundDownloading();
            }

            Map<String, String> data = new HashMap<String, String>();
            data.put("value", Boolean.toString(mBackgroundDownloadingEnabled));
            FlurryAgent.logEvent("Toggled Offline Mode", data);

            if (mGaTracker != null) {
                mGaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("settings")
                        .setAction("download switch")
                        .setValue(1)
                        .build());
            }
        }
    }

    @Override
    public void onSettingsDeleteDownloads() {
        ETVApplication.log("ETVMainActivity", "onSettingsDeleteDownloads");

        // The offline channel is unsubscribed only when deletion reports success. On failure the
        // user sees a toast and the channel stays.
        if (EtvDownloadService.deleteAllDownloads(this)) {
            if (ETVClient.getInstance() != null) {
                EtvSubscriptionManager.unsubscribe(ETVClient
                        .getInstance()
                        .getOfflineChannel());
            }
            FlurryAgent.logEvent("Deleted Downloads");

            if (mGaTracker != null) {
                mGaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("settings")
                        .setAction("delete downloads")
                        .setValue(1)
                        .build());
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.offline_delete_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSettingsDone() {
        ETVApplication.log("ETVMainActivity", "Closing settings");

        mHandler
                .sendMessage(mHandler
                        .obtainMessage(2));
    }

    @Override
    public void onSettingsSyncDownloads() {
        ETVApplication.log("ETVMainActivity", "onSettingsSyncDownloads");

        if (EtvDownloadService.isSyncing(this)) {
            Toast.makeText(this,
                    getString(R.string.offline_syncing_in_progress),
                    Toast.LENGTH_SHORT).show();
        } else if (!mConnectedToWifi && mConnectedToInternet && !mAllowSyncOnCellular) {
            showModalFragment(R.layout.modal_sync_without_wifi);
        } else if (EtvSubscriptionManager.getChannels().size() == 0) {
            Toast.makeText(this, "You're not subscribed to any channels!", Toast.LENGTH_LONG).show();
        } else {
            // Building the download extras and starting the service run on a plain thread. The
            // toast below is shown at once, before this thread has started the service.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity activity = mSelf.get();

                    // The thread may outlive the activity; in that case nothing is started and
                    // only an error is logged.
                    if (activity == null) {
                        Log.e("ETVMainActivity",
                                "Activity not present for background downloading setup");
                    } else {
                        Intent intent
                                = new Intent(activity, EtvDownloadService.class);
                        intent.putExtras(
                                activity.generateChannelsForBackgroundDownloading(true));

                        // The offline channel is unsubscribed before the service starts, as is
                        // also done after downloads are deleted.
                        if (ETVClient.getInstance() != null) {
                            EtvSubscriptionManager.unsubscribe(ETVClient
                                    .getInstance()
                                    .getOfflineChannel());
                        }
                        ETVClient.saveSeenQueue();
                        activity.startService(intent);

                        logGaEvent("settings", "start downloads", "manual", 1);
                        logAmazonEvent("sync started");
                        FlurryAgent.logEvent("Sync Now");
                    }
                }
            }).start();

            Toast.makeText(this,
                    getString(R.string.offline_syncing_start),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackStackChanged() {
        // A count of 0 means only the home view is showing, so the offline indicator comes back
        // and "Home" is reported.
        int back = getSupportFragmentManager().getBackStackEntryCount();
        if (back == 0) {
            enableOfflineIndicator();
            sendScreenView("Home");

            if (mShowStartWatchingCoachmark) {
                ETVApplication.log("ETVMainActivity", "Showing 'start watching' coachmark");

                // Cleared before the message is sent so the coachmark is shown only on the first
                // return to an empty back stack.
                mShowStartWatchingCoachmark = false;

                Bundle extras = new Bundle();
                extras.putInt("coachingType", 1);
                mHandler.sendMessage(
                        mHandler.obtainMessage(1, 28, 0, extras));
            }
        } else {
            // The back-stack entry name is used as the screen name, so every transaction added to
            // the back stack needs a name (as "Syncwall" below) for the screen view to be
            // labelled.
            String title = getSupportFragmentManager()
                    .getBackStackEntryAt(back - 1)
                    .getName();

            sendScreenView(title);
        }
    }

    @Override
    public void onPress(View pView) {
        if (pView.getTag() != null && pView.getTag().equals("modalAccept") && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity activity = mSelf.get();

                    if (activity != null) {
                        EtvModalFragment modal = (EtvModalFragment)
                                activity.getSupportFragmentManager().findFragmentByTag("Modal");

                        // A modal without arguments is left open, since its layout cannot be
                        // known.
                        if (modal != null && modal.getArguments() != null) {
                            int layout = modal.getArguments().getInt("etvInflatedView");

                            // Close the modal, then act on the layout it showed
                            activity.getSupportFragmentManager().popBackStackImmediate();

                            if (layout == R.layout.modal_channel_unlimited) {
                                ETVApplication.log("ETVMainActivity", "Attempting purchase...");

                                activity.enterSubscriptionFlow();
                            } else if (layout == R.layout.modal_upgrade) {
                                // Opens the store listing for this app through a market URI.
                                Uri marketUri = Uri.parse("market://details?id=com.quavetro");
                                Intent marketIntent
                                        = new Intent(Intent.ACTION_VIEW, marketUri);
                                startActivity(marketIntent);
                            } else if (layout == R.layout.modal_sync_without_wifi) {
                                // Set before re-entering onSettingsSyncDownloads so the cellular
                                // check there passes and the same modal is not shown again.
                                // Nothing in this class sets it back to false, so the choice holds
                                // for the rest of this activity's life.
                                activity.mAllowSyncOnCellular = true;
                                activity.onSettingsSyncDownloads();
                            } else {
                                ETVApplication.log("ETVMainActivity",
                                        String.format(
                                                "Unexpected value for 'layout'; expected %d, got %d",
                                                R.layout.modal_channel_unlimited,
                                                layout));
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCancel() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ETVMainActivity activity = mSelf.get();

                if (activity != null) {
                    EtvModalFragment modal = (EtvModalFragment)
                            activity.getSupportFragmentManager().findFragmentByTag("Modal");

                    if (modal != null && modal.getArguments() != null) {
                        int layout = modal.getArguments().getInt("etvInflatedView");

                        // Hide the modal fragment
                        activity.getSupportFragmentManager().popBackStack();

                        if (layout == R.layout.modal_channel_unlimited) {
                            // Log canceling the purchase
                            if (activity.mAmazonAbTestingEnabled
                                    && activity.mPaywallPriceTestCandidate
                                    && !ETVApplication.getDebugMode()) {
                                activity.logAmazonEvent("price paywall cancel");
                            }

                            if (activity.mGaTracker != null) {
                                activity.mGaTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("interface")
                                        .setAction("paywall cancel")
                                        .setLabel("count")
                                        .setValue(1)
                                        .build());
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onUserChannelsLoaded() {}

    @Override
    public void onUserSubscribed(final ETVChannelInfo pChannelInfo) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity activity = mSelf.get();

                    if (activity != null) {
                        // Remove the channel from the list of removed channels
                        activity.mRemovedChannels.remove(pChannelInfo);

                        // Track in GA
                        if (activity.mGaTracker != null) {
                            activity.mGaTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("channel")
                                    .setAction("added channel")
                                    .setLabel(String.format("%s/%s",
                                            pChannelInfo.getId(),
                                            pChannelInfo.getTitle()))
                                    .setValue(1)
                                    .build());
                        }

                        // log event
                        Appboy
                                .getInstance(activity).logCustomEvent("Channel Added");
                        Appboy
                                .getInstance(activity)
                                .getCurrentUser()
                                .setCustomUserAttribute("ChannelCount",
                                        EtvSubscriptionManager
                                                .getChannels()
                                                .size());
                        // The attribute key is "Channel" plus the channel id, with "d" appended in
                        // debug mode, e.g. id 42 gives "Channel42", or "Channel42d" when
                        // debugging.
                        Appboy
                                .getInstance(activity)
                                .getCurrentUser()
                                .setCustomUserAttribute(String.format("Channel%s%s",
                                        pChannelInfo.getId(),
                                        ETVApplication.getDebugMode() ? "d" : ""),
                                        1);
                        Appboy
                                .getInstance(activity)
                                .requestImmediateDataFlush();
                        Appboy
                                .getInstance(activity)
                                .requestFeedRefresh();

                        Map<String, String> channelInfo = new HashMap<String, String>();
                        channelInfo.put("channel title", pChannelInfo.getTitle());
                        channelInfo.put("channel id", pChannelInfo.getId());

                        // Figure out where we are
                        ETVCategoryListFull fragmentOne
                                = (ETVCategoryListFull) activity.getSupportFragmentManager()
                                .findFragmentByTag("FullCategory");

                        // "FullCategory" is checked first, so it wins if both fragments exist. If
                        // neither is found, the Flurry event has no "view" key.
                        if (fragmentOne != null) {
                            channelInfo.put("view", "all channels");
                            channelInfo.put("category", fragmentOne.getCategoryInfo().getHeader());
                        } else {
                            EtvCategoryListFragment fragmentTwo
                                    = (EtvCategoryListFragment) activity.getSupportFragmentManager()
                                    .findFragmentByTag("CategoryList");

                            if (fragmentTwo != null) {
                                channelInfo.put("view", "add channel");
                            }
                        }

                        FlurryAgent.logEvent("Added Channel", channelInfo);

                        if (activity.mAmazonAbTestingEnabled) {
                            String event = "add channel";

                            if (ETVApplication.getDebugMode()) {
                                Log.v("ETVMainActivity",
                                        String.format("Recording Amazon A/B testing event %s",
                                                event));
                            }
                            activity.logAmazonEvent(event);
                            // Two events are logged, a generic one and one per channel, e.g. "add
                            // channel" and "add channel 42".
                            activity.logAmazonEvent(String.format("%s %s",
                                    event,
                                    pChannelInfo.getId()));
                        }
                    }
                }
            });
        }
    }
}
