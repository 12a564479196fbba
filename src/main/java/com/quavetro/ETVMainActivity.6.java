package com.quavetro;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;
import com.quavetro.fragments.ETVCategoryListFull;
import com.quavetro.onboarding.EtvCoachingFragment;
import com.quavetro.sdk.ETVCategoryInfo;
import com.quavetro.sdk.ETVChannelFragment;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVEventListener;
import com.quavetro.sdk.EtvModalFragment;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.inet.EtvNoWifiFragment;
import com.quavetro.sdk.purchase.EtvPurchaseManager;
import com.quavetro.sdk.settings.EtvSettingsFragment;
import com.quavetro.sdk.user.EtvAuthFragment;
import com.quavetro.sdk.user.EtvLoginInteractionListener;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Activity that hosts the fragments and receives the listener callbacks. Screen changes are sent
 * through mHandler as messages with what 1, a per-screen arg1, an arg2 and an optional Bundle, so
 * the code values sent here must match what MessageHandler expects.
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
     * Weak reference to this activity, used by callbacks and posted runnables.
     */
    private final WeakReference<ETVMainActivity> mSelf = new WeakReference<>(this);

    /**
     * Google Analytics tracker used to report screen views.
     */
    private Tracker mGaTracker = null;

    /**
     * Set once onboarding has been started in this activity.
     */
    private volatile boolean mShowingOnboarding;

    /**
     * Variant of the category channels onboarding experiment.
     */
    private String mCategoryChannelsTester;

    private MessageHandler mHandler = new MessageHandler();

    /**
     * "none" matches neither featured value tested in showCategoryList, so no channel is promoted
     * or demoted until this is set.
     */
    private String mCategoryListFeatured = "none";
    private boolean mAmazonAbTestingEnabled;
    /**
     * "control" matches no branch in showOnboardingFragment, so the default string resources are
     * used.
     */
    private String mOnboarding829Variant = "control";

    private boolean mBackgroundDownloadingEnabled;

    /**
     * Stays -1 until set. showSettingsFragment shows it as 0 MB, because -1/1024 truncates to 0.
     */
    private long mDownloadsLimit = -1;

    private String mFlurryVideoEvent;
    private String mLastFlurryScreen;

    /**
     * Built only when shareOnTwitter runs without access having been granted.
     */
    private Twitter twitter;
    public boolean twitterAccessGranted;

    /**
     * Used for sharing on Facebook
     */
    UiLifecycleHelper uiLifeCycleHelper;


    /**
     * Report the correct screenName to GA for the given fragment.
     *
     * @param pFragmentName (required) String containing the name of the fragment being shown
     */
    private void sendScreenView(String pFragmentName) {
        // Without a tracker nothing is logged, Flurry included. An unrecognised fragment name
        // still closes the previous Flurry screen event and clears mLastFlurryScreen.
        if ((mGaTracker != null) && (null != pFragmentName)) {
            ETVApplication.log("ETVMainActivity", String.format("Screen view for %s", pFragmentName));

            String gaScreenName = null;
            String flurryScreenName = null;
            // Filled only for the FullCategory and Channel screens; the other screens log an empty
            // map.
            Map<String, String> flurryData = new HashMap<String, String>();

            if (pFragmentName.equals("Home")) {
                gaScreenName = "splash";
                flurryScreenName = "Opened Home";
            } else if (pFragmentName.equals("Suggestion")) {
                gaScreenName = "suggestion";
            } else if (pFragmentName.equals("CategoryList")) {
                gaScreenName = "add channel";
                flurryScreenName = "Opened Add Channel";
                logAmazonEvent("show category list");
                logAmazonEvent("view categories");
            } else if (pFragmentName.equals("FullCategory")) {
                gaScreenName = "all channels";
                flurryScreenName = "Opened All Channels";

                ETVCategoryListFull categoryFragment =
                        (ETVCategoryListFull)getSupportFragmentManager().findFragmentByTag("FullCategory");
                if (null != categoryFragment) {
                    flurryData.put("category",
                            categoryFragment.getCategoryInfo().getHeader());
                }
            } else if (pFragmentName.equals("CategoryOnboarding")) {
                gaScreenName = "category onboarding";
                flurryScreenName = "Opened Category Onboarding";
            } else if (pFragmentName.equals("AppboyNewsFeed")) {
                gaScreenName = "appboy messages";
                flurryScreenName = "Opened Appboy Messages";
            } else if (pFragmentName.equals("Coaching")) {
                EtvCoachingFragment fragment = (EtvCoachingFragment)
                        getSupportFragmentManager().findFragmentByTag("Coaching");
                int coachingType = 0;
                if (null != fragment) {
                    coachingType = fragment.getType();
                }
                // Gives "coaching0" and "Opened Coaching 0" when the fragment is not found. For
                // type 2 it gives "coaching2" and "Opened Coaching 2".
                gaScreenName = String.format("coaching%s", coachingType);
                flurryScreenName = String.format("Opened Coaching %d", coachingType);
            } else if (pFragmentName.equals("AppboyFeedback")) {
                gaScreenName = "appboy feedback";
                flurryScreenName = "Opened Appboy Feedback";
            } else if (pFragmentName.equals("Settings")) {
                gaScreenName = "settings";
                flurryScreenName = "Opened Settings";
            } else if (pFragmentName.equals("Modal")) {
                EtvModalFragment modalFragment =
                        (EtvModalFragment)getSupportFragmentManager().findFragmentByTag("Modal");
                // Assumes the modal fragment was created with arguments, as showModalFragment(int)
                // does. Without them getArguments() returns null and this line throws.
                if ((null != modalFragment) &&
                        ((R.layout.modal_upgrade == modalFragment.getArguments().getInt("etvInflatedView")))) {
                    gaScreenName = "upgrade";
                } else {
                    // Also reached when no "Modal" fragment is found. The "upgrade" name depends
                    // on the same layout id that showModalFragment picks for deprecated versions.
                    gaScreenName = "paywall";
                }
                flurryScreenName = "Opened Paywall";
            } else if (pFragmentName.equals("NoWifi")) {
                gaScreenName = "no wifi";
                flurryScreenName = "Opened No Wifi Warning";
            } else if (pFragmentName.equals("Download")) {
                gaScreenName = "download";
            } else if (pFragmentName.equals("Onboarding")) {
                gaScreenName = "onboarding";
                flurryScreenName = "Opened Onboarding";
            } else if (pFragmentName.equals("ChromecastMenu")) {
                gaScreenName = "chromecast";
                flurryScreenName = "Opened Chromecast Menu";
            } else if (pFragmentName.equals("Auth")) {
                gaScreenName = "auth";
            } else if (pFragmentName.equals("Login")) {
                gaScreenName = "login";
            } else if (pFragmentName.equals("LoginCarousel")) {
                gaScreenName = "login carousel";
            } else if (pFragmentName.equals("Channel")) {
                ETVChannelFragment channelFragment =
                        (ETVChannelFragment)(getSupportFragmentManager().findFragmentByTag("Channel"));
                // The Channel screen sets no GA name, so only Flurry records it.
                if ((null != channelFragment) && (null != channelFragment.getChannelInfo())) {
                    ETVChannelInfo channelInfo = channelFragment.getChannelInfo();
                    flurryData.put("channel id", channelInfo.getId());
                    flurryData.put("channel title", channelInfo.getTitle());
                    flurryData.put("index", String.format("%d",
                            EtvSubscriptionManager.getChannels().indexOf(channelInfo)));
                }
                flurryScreenName = "Opened Channel";
            }

            // The previous timed screen event is closed before the new one starts, so at most one
            // screen event is open at a time.
            if (null != mLastFlurryScreen) {
                FlurryAgent.endTimedEvent(mLastFlurryScreen);
            }
            mLastFlurryScreen = flurryScreenName;
            // A running video event is kept open only while the Channel screen is shown; any other
            // screen view ends it.
            if ((!pFragmentName.equals("Channel")) && (null != mFlurryVideoEvent)) {
                FlurryAgent.endTimedEvent(mFlurryVideoEvent);
                mFlurryVideoEvent = null;
            }
            if (null != flurryScreenName) {
                // Logged as a timed event, so it stays open until the next screen view ends it.
                FlurryAgent.logEvent(flurryScreenName, flurryData, true);
            }

            if (null != gaScreenName) {
                mGaTracker.setScreenName(gaScreenName);
                mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    /**
     * Handle a share on Facebook.
     */
    public void shareOnFacebook () {
        if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
                        FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            Log.e("ETVMainActivity", "shareOnFacebook");

            // Publish the post using the Share Dialog
            FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
                    .setLink("http://streamly.example")
                    .setDescription("TV is free again!")
                    .setName("Streamly")
                    .setPicture("http://static.streamly.example/images/share-image.png")
                    .build();
            // Registers the native dialog with the lifecycle helper so its result can be delivered
            // back to this activity.
            uiLifeCycleHelper.trackPendingDialogCall(shareDialog.present());

        } else {
            // Fallback. For example, publish the post using the Feed Dialog
            Bundle params = new Bundle();
            params.putString("name", "Streamly");
            params.putString("description", "TV is free again!");
            params.putString("link", "http://streamly.example");
            params.putString("picture", "http://static.streamly.example/images/share-image.png");

            WebDialog feedDialog = (
                    new WebDialog.FeedDialogBuilder(this,
                            Session.getActiveSession(),
                            params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                            // Goes through the weak reference so that a dialog finishing after the
                            // activity is gone does nothing.
                            ETVMainActivity mainActivity = mSelf.get();
                            if ((null != mainActivity) && (null != mainActivity.getApplicationContext())) {
                                if (error == null) {
                                    // When the story is posted, echo the success
                                    // and the post Id.
                                    final String postId = values.getString("post_id");
                                    // A null post id counts as a cancel. A share is recorded only
                                    // when a story was actually posted.
                                    if (postId != null) {
                                        Toast.makeText(mainActivity,
                                                "Posted story, id: " + postId,
                                                Toast.LENGTH_SHORT).show();
                                        mainActivity.submitShare("facebook");
                                    } else {
                                        // User clicked the Cancel button
                                        Toast.makeText(mainActivity.getApplicationContext(),
                                                "Publish cancelled",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else if (error instanceof FacebookOperationCanceledException) {
                                    // User clicked the "x" button
                                    Toast.makeText(mainActivity.getApplicationContext(),
                                            "Publish cancelled",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // Generic, ex: network error
                                    Toast.makeText(mainActivity.getApplicationContext(),
                                            "Error posting story",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    })
                    .build();
            feedDialog.show();
        }
    }

    /**
     * Log the result of the native Facebook share dialog and record the share.
     * @param data the result data of the native dialog
     */
    private void shareOnFacebookComplete (Bundle data) {
        // These values are only logged in debug mode. The share is recorded whatever the dialog
        // returned.
        boolean didCancel = FacebookDialog.getNativeDialogDidComplete(data);
        String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
        String postId = FacebookDialog.getNativeDialogPostId(data);
        if (ETVApplication.getDebugMode()) {
            Log.v("ETVMainActivity",
                String.format("shareOnFacebookComplete: canceled=%s id=%s gesture=%s",
                    Boolean.toString(didCancel), postId, completionGesture));
        }
        submitShare("facebook");
    }

    /**
     * Handle a share on Twitter.
     */
    public void shareOnTwitter() {
        // Once access is granted the token request is skipped. Otherwise a new client is built on
        // every call.
        if (twitterAccessGranted) {
            showTweetFragment();
        } else {
            twitter4j.conf.Configuration config = new ConfigurationBuilder()
                    .setDebugEnabled(ETVApplication.getDebugMode())
                    .setOAuthConsumerKey(getString(R.string.twitter_oauth_key))
                    .setOAuthConsumerSecret(getString(R.string.twitter_oauth_secret))

                    .build();

            // Get Twitter access to post the tweet on user's behalf.
            twitter = new TwitterFactory(config).getInstance();

            EtvTwitterRequestTokenTask requestTokenTask =
                    new EtvTwitterRequestTokenTask(this, twitter);
            requestTokenTask.execute(new String[]{"etv.flagship://twitter/request"});
        }
    }

    /**
     * Show the category list page for the given category.
     *
     * @param pCategoryInfo (required) the content of this category
     * @param subscribedIds (required) ids of the currently subscribed channels
     */
    protected void showCategoryFull(ETVCategoryInfo pCategoryInfo, Set subscribedIds) {
        if (mHandler != null) {
            if (ETVApplication.getDebugMode()) {
                Log.v("ETVMainActivity", String.format("Showing the full category for \"%s\"",
                        pCategoryInfo.getHeader()));
            }
            Bundle b = new Bundle();
            // 4 columns in landscape, 3 otherwise. showCategoryList uses the same split.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                b.putInt("numColumns", 4);
            } else {
                b.putInt("numColumns", 3);
            }
            // Add the currently subscribed channels to the bundle.
            Object [] objectArray = subscribedIds.toArray();
            // Copying into String[] throws ArrayStoreException if any element of subscribedIds is
            // not a String. An empty set gives an empty array.
            b.putStringArray("subscribedIds", Arrays.copyOf(objectArray,
                    objectArray.length, String[].class));
            b.putBundle("categoryInfo", pCategoryInfo.toBundle());

            b.putInt("screenWidth", getScreenWidth());

            // The arguments are what, arg1, arg2 and obj. The Bundle travels as the message
            // object.
            mHandler.sendMessage(mHandler.obtainMessage(1, 7, 2, b));
            logAmazonEvent("view all channels");
        }
    }

    /**
     * Show the category list page.
     */
    public void showCategoryList() {
        ETVApplication.log("ETVMainActivity", "Showing category list");
        if ((null != mHandler)) {
            Bundle args = new Bundle();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                args.putInt("numColumns", 4);
                args.putInt("numRows", 2);
            } else {
                args.putInt("numColumns", 3);
                args.putInt("numRows", 2);
            }

            // Ids are stored under consecutive keys, skipping "offline" and "favorites" so that no
            // index is left empty. For the channels news, offline, sports this gives
            // channel0=news, channel1=sports and numChannels=2.
            int numChannels = 0;
            for (ETVChannelInfo channelInfo : (EtvSubscriptionManager.getChannels())) {
                if (!channelInfo.getId().equals("offline") &&
                    !channelInfo.getId().equals("favorites")) {
                    args.putString(String.format("channel%d", numChannels++), channelInfo.getId());
                }
            }
            args.putInt("numChannels", numChannels);
            // Defaults are always written, so the receiving fragment finds every key even when the
            // experiment is off.
            args.putBoolean("multiSelect", true);
            args.putBoolean("demoteCnn", false);
            args.putBoolean("promoteBaebleMusic", false);
            args.putInt("layout", R.layout.fragment_category_list);

            // The featured variant applies only while Amazon A/B testing is enabled. Any value
            // other than the two tested leaves both flags false.
            if (mAmazonAbTestingEnabled) {
                if (mCategoryListFeatured.equals("promoteBaebleMusic")) {
                    args.putBoolean("promoteBaebleMusic", true);
                } else if (mCategoryListFeatured.equals("demoteCnn")) {
                    args.putBoolean("demoteCnn", true);
                }
            }

            mHandler.sendMessage(mHandler.obtainMessage(1, 3, 3, args));
        }
    }

    /**
     * Display the given channel content in a Fragment.
     *
     * @param pChannelInfo (required) the channel to display
     */
    public void showChannel(ETVChannelInfo pChannelInfo) {
        if (null != mHandler) {
            mHandler.sendMessage(mHandler.obtainMessage(1, 4, 3, pChannelInfo.toBundle()));
        }

        // pChannelInfo must not be null. It is dereferenced here even when no message was sent.
        if (pChannelInfo.getId().equals("offline")) {
            logAmazonEvent("show channel offline");
        }
    }

    /**
     * Configure the message handler to show the Chromecast device menu.
     */
    public void showChromecastFragment() {
        if (null != mHandler) {
            if (ETVApplication.getDebugMode()) {
                Log.v("ETVMainActivity", "Showing the Chromecast menu.");
            }
            mHandler.sendMessage(mHandler.obtainMessage(1, 5, 1));
        }
    }

    /**
     * Show the download fragment.
     */
    public void showDownloadFragment() {
        mHandler.sendMessage(mHandler.obtainMessage(1, 25, 1));
    }

    /**
     * Hook for hiding the messages bar; does nothing here.
     */
    protected void hideMessagesBar() {
    }

    /**
     * Hook for showing the messages bar; does nothing here.
     */
    protected void showMessagesBar() {
    }

    /**
     * Show the modal fragment: the upgrade prompt if this app version is deprecated,
     * the paywall otherwise.
     */
    public void showModalFragment() {
        if (null != mHandler) {
            // Posted so that the version lookup and the choice of modal run later on the handler's
            // thread. If the package is not found, nothing is shown.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Find the version code of this application so we can show the correct prompt.
                    final ETVMainActivity mainActivity = mSelf.get();
                    if ((null != mainActivity) &&
                            (mainActivity.getPackageManager() != null)) {
                        PackageInfo packageInfo = null;
                        try {
                            packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(),
                                    PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException nnfe) {
                            Log.e("ETVMainActivity", String.format("Failed to find package data for package %s.",
                                    mainActivity.getPackageName()), nnfe);
                            return;
                        }

                        // The upgrade layout id chosen here is also what sendScreenView reads to
                        // report "upgrade" instead of "paywall".
                        if ((ETVClient.isAppDeprecated(packageInfo.versionCode))) {
                            mainActivity.showModalFragment(R.layout.modal_upgrade);
                        } else {
                            mainActivity.showModalFragment(R.layout.modal_channel_unlimited);
                        }
                    }
                }
            });
        }
    }

    /**
     * Show the modal fragment with a specific layout.
     *
     * @param pLayout (required) the XML layout file that the fragment should inflate
     */
    public void showModalFragment(int pLayout) {
        if (null != mHandler) {
            Bundle args = new Bundle();
            args.putInt("etvInflatedView", pLayout);
            mHandler.sendMessage(mHandler.obtainMessage(1, 10, 1, args));
        }
    }

    /**
     * Show the user's settings fragment, pushing it on top of the stack.
     */
    public void showSettingsFragment() {
        if (null != mHandler) {
            ETVApplication.log("ETVMainActivity", "Showing settings fragment");

            // Settings for showing in EtvSettingsFragment.
            Bundle settingsArgs = new Bundle();
            settingsArgs.putBoolean("downloadsEnabled", mBackgroundDownloadingEnabled);

            // Convert to megabytes.
            settingsArgs.putLong("downloadsLimit", (mDownloadsLimit/1024)/1024);
            settingsArgs.putLong("lastDataSync", ETVClient.getLastSync());
            settingsArgs.putLong("storageInUse", (EtvDownloadService.calculateStorageUsed()/1024)/1024);

            Bundle meArgs = new Bundle();
            // The settings travel nested under the "settings" key, not as top-level arguments.
            meArgs.putBundle("settings", settingsArgs);

            mHandler.sendMessage(mHandler.obtainMessage(1, 24, 1, meArgs));
        }
    }

    /**
     * Blur the given bitmap in place with RenderScript.
     */
    @TargetApi(17)
    private void blurBitmap (Bitmap bitmap) {
        // Requires API 17. The bitmap must be ARGB_8888, because the blur is set up for four 8-bit
        // channels per pixel.
        RenderScript rs = RenderScript.create(this);

        final Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(rs, input.getType());
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25.
        script.setRadius(10);
        script.setInput(input);
        // The blurred result is copied back into the caller's bitmap, so the original pixels are
        // overwritten.
        script.forEach(output); output.copyTo(bitmap);
    }

    /**
     * Hook run before a foreground fragment is shown; does nothing here.
     */
    private void showForeground () {
    }

    /**
     * Show the "No Wifi; continue or return?" fragment, in front of the others.
     */
    private void showNoWifiFragment() {
        if (mHandler != null) {

            // The listener reaches the activity only through the weak reference. Connecting does
            // nothing, ignoring hides with true and reminding hides with false.
            EtvNoWifiFragment.EventListener eventListener = new EtvNoWifiFragment.EventListener() {
                @Override
                public void onConnect() {
                }

                @Override
                public void onIgnore() {
                    ETVMainActivity mainActivity = mSelf.get();
                    if (null != mainActivity) {
                        mainActivity.hideNoWifiFragment(true);
                    }
                }

                @Override
                public void onRemind() {
                    ETVMainActivity mainActivity = mSelf.get();
                    if (null != mainActivity) {
                        mainActivity.hideNoWifiFragment(false);
                    }
                }
            };

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity mainActivity = mSelf.get();
                    if (null != mainActivity) {
                        mainActivity.showForeground();
                        FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
                        EtvNoWifiFragment fragment = new EtvNoWifiFragment();
                        fragment.setEventListener(eventListener);

                        // The four animations cover enter, exit, pop-enter and pop-exit, so the
                        // warning slides up when shown and back down when popped.
                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom,
                                R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
                        // Added rather than replaced, so the current screen stays underneath. The
                        // back-stack entry lets Back remove only this fragment.
                        fragmentTransaction.add(R.id.mainContainer, fragment, "NoWifi");
                        fragmentTransaction.addToBackStack("NoWifi");
                        fragmentTransaction.commit();
                    }
                }
            });
        }
    }

    /**
     * Show the onboarding fragment.
     */
    protected void showOnboardingFragment() {
        // Don't start onboarding again while it is already being shown in this Activity.
        if (!mShowingOnboarding) {
            // Set before anything is sent and not reset here, so later calls in this activity
            // instance do nothing.
            mShowingOnboarding = true;
            // Only this exact variant string opens category onboarding. A null or other value
            // falls through to the screen sequence.
            if ((mCategoryChannelsTester != null) && mCategoryChannelsTester.equals("categorychannels20141111in")) {
                ETVApplication.log("ETVMainActivity", "Showing category onboarding");
                mHandler.sendMessage(mHandler.obtainMessage(1, 27, 0));
            } else {
                Bundle args = new Bundle();
                // Message and button text depend on the onboarding experiment variant.
                String message = getString(R.string.onboarding_enter_email);
                String buttonText = getString(R.string.onboarding_email_button);
                // "msg_button" changes only the message, while "msg2_button" and "msg" change both
                // message and button. Any other value, such as "control", keeps the string
                // resources.
                if (mOnboarding829Variant.equals("msg_button")) {
                    message = "Want your personal newscast?";
                } else if (mOnboarding829Variant.equals("msg2_button")) {
                    message = "Want secret channels?";
                    buttonText = "Yes!";
                } else if (mOnboarding829Variant.equals("msg")) {
                    message = "Want your personal newscast?";
                    buttonText = "Yes!";
                }

                // Only the two button variants swap the fourth screen for the email prompt layout.
                // "msg" changes the text but keeps the plain email screen.
                if (mOnboarding829Variant.equals("msg_button") ||
                        mOnboarding829Variant.equals("msg2_button")) {
                    int[] screens = { R.layout.onboarding_10,
                            R.layout.onboarding_4,
                            R.layout.onboarding_5,
                            R.layout.onboarding_email_prompt,
                            R.layout.onboarding_7 };
                    args.putIntArray("screens", screens);
                } else {
                    int[] screens = { R.layout.onboarding_10,
                            R.layout.onboarding_4,
                            R.layout.onboarding_5,
                            R.layout.onboarding_email,
                            R.layout.onboarding_7 };
                    args.putIntArray("screens", screens);
                }
                args.putString("message", message);
                args.putString("buttonText", buttonText);
                mHandler.sendMessage(mHandler.obtainMessage(1, 12, 3, args));
            }
        }
    }
}
