package com.quavetro;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.quavetro.fragments.ETVCategoryListFull;
import com.quavetro.fragments.EtvCategoryListFragment;
import com.quavetro.fragments.EtvHomeFragment;
import com.quavetro.fragments.EtvNewHomeFragment;
import com.quavetro.fragments.EtvSplashFragment;
import com.quavetro.fragments.EtvSyncwallFragment;
import com.quavetro.me.EtvMeFragment;
import com.quavetro.onboarding.EtvCategoryOnboardingFragment;
import com.quavetro.onboarding.EtvCoachingFragment;
import com.quavetro.onboarding.EtvNewOnboardingFragment;
import com.quavetro.onboarding.EtvOnboardingFragment;
import com.quavetro.sdk.ETVCategoryInfo;
import com.quavetro.sdk.ETVChannelFragment;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVConnectionChecker;
import com.quavetro.sdk.ETVEventListener;
import com.quavetro.sdk.ETVVideoFragment;
import com.quavetro.sdk.ETVVideoInfo;
import com.quavetro.sdk.ETVVideoOverlay;
import com.quavetro.sdk.EtvModalFragment;
import com.quavetro.sdk.EtvUtils;
import com.quavetro.sdk.EtvWebViewFragment;
import com.quavetro.sdk.cast.EtvCastManager;
import com.quavetro.sdk.cast.EtvChromecastMenuFragment;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadFragment;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.inet.EtvConnectionChangeReceiver;
import com.quavetro.sdk.inet.EtvNoWifiFragment;
import com.quavetro.sdk.playback.EtvSuggestionFragment;
import com.quavetro.sdk.purchase.EtvProduct;
import com.quavetro.sdk.purchase.EtvPurchase;
import com.quavetro.sdk.purchase.EtvPurchaseManager;
import com.quavetro.sdk.settings.EtvSettingsFragment;
import com.quavetro.sdk.tasks.ETVApiTask;
import com.quavetro.sdk.ui.EtvButton;
import com.quavetro.sdk.user.EtvAuthFragment;
import com.quavetro.sdk.user.EtvLoginCarouselFragment;
import com.quavetro.sdk.user.EtvLoginFragment;
import com.quavetro.sdk.user.EtvLoginInteractionListener;
import com.quavetro.sdk.user.EtvUser;
import com.quavetro.sdk.youtube.EtvYouTubeDirectDataTask;

import com.amazon.insights.AmazonInsights;
import com.amazon.insights.Event;
import com.amazon.insights.EventClient;
import com.amazon.insights.InsightsCallback;
import com.amazon.insights.InsightsCredentials;
import com.amazon.insights.InsightsOptions;
import com.amazon.insights.Variation;
import com.amazon.insights.VariationSet;
import com.amazon.insights.error.InsightsError;
import com.appboy.Appboy;
import com.appboy.events.FeedUpdatedEvent;
import com.appboy.events.IEventSubscriber;
import com.appboy.ui.AppboyFeedFragment;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.ConversionDataListener;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Implements every SDK listener interface it answers, so this one activity is the callback target
 * for channel paging, settings, back-stack changes, modal and purchase prompts, subscriptions,
 * login and auth screens, downloads and channel changes. Removing an interface stops it from being
 * passed where that listener type is required.
 *
 * Main activity. It receives events from the SDK client, purchase, subscription, download, login
 * and modal fragments. It also owns the receivers and the message handler tied to its lifecycle.
 *
 * Main screen activity. It receives events from the SDK managers, fragments and downloads, and it
 * owns the referral lookup, the Appboy session and the saving of preferences.
 *
 * Activity that hosts the fragments and receives the listener callbacks. Screen changes are sent
 * through mHandler as messages with what 1, a per-screen arg1, an arg2 and an optional Bundle, so
 * the code values sent here must match what MessageHandler expects.
 *
 * Main activity which serves as the base container for the SDK UI.
 */
public class ETVMainActivity extends FragmentActivity implements ETVEventListener, EtvSettingsFragment.EventListener, FragmentManager.OnBackStackChangedListener, EtvModalFragment.InteractionListener, EtvSubscriptionManager.EventListener, EtvPurchaseManager.InteractionListener, ETVChannelPager.EndOfChannelListener, EtvLoginInteractionListener, EtvAuthFragment.InteractionListener, EtvDownloadService.Listener, ETVClient.ChannelListener {

    /**
     * Flurry event names. The coaching one carries a %d that sendScreenView fills with the
     * coaching fragment's type, so type 2 is logged as "Opened Coaching 2". Events logged with the
     * timed flag stay open until FlurryAgent.endTimedEvent is called with the same name.
     */
    private static final String FLURRY_EVENT_OPENED_COACHING        = "Opened Coaching %d";
    private static final String FLURRY_EVENT_OPENED_SETTINGS        = "Opened Settings";
    private static final String FLURRY_EVENT_OPENED_HOME            = "Opened Home";
    private static final String FLURRY_EVENT_OPENED_CHROMECAST_MENU = "Opened Chromecast Menu";
    private static final String FLURRY_EVENT_OPENED_ALL_CHANNELS    = "Opened All Channels";
    private static final String FLURRY_EVENT_OPENED_ADD_CHANNEL     = "Opened Add Channel";
    private static final String FLURRY_EVENT_OPENED_CHANNEL         = "Opened Channel";
    private static final String FLURRY_EVENT_OPENED_MODAL           = "Opened Paywall";
    private static final String FLURRY_EVENT_OPENED_APPBOY_FEEDBACK = "Opened Appboy Feedback";
    private static final String FLURRY_EVENT_OPENED_APPBOY_MESSAGES = "Opened Appboy Messages";
    private static final String FLURRY_EVENT_AD_CLICKED             = "Ad Clicked";
    private static final String FLURRY_EVENT_SYNC_NOW               = "Sync Now";
    private static final String FLURRY_EVENT_CANCELLED_SYNC         = "Cancelled Sync";
    private static final String FLURRY_EVENT_TOGGLED_OFFLINE_MODE   = "Toggled Offline Mode";
    private static final String FLURRY_EVENT_DELETED_DOWNLOADS      = "Deleted Downloads";
    private static final String FLURRY_EVENT_VIDEO_CHANGED          = "Video Changed";
    private static final String FLURRY_EVENT_VIDEO_LOADING          = "Video Loading";
    private static final String FLURRY_EVENT_VIDEO_PLAYING          = "Video Playing";
    private static final String FLURRY_EVENT_VIDEO_PAUSED           = "Video Paused";
    private static final String FLURRY_EVENT_VIDEO_ENDED            = "Video Ended";
    private static final String FLURRY_EVENT_VIDEO_REACHED_25       = "Video Reached 25%";
    private static final String FLURRY_EVENT_VIDEO_REACHED_50       = "Video Reached 50%";
    private static final String FLURRY_EVENT_VIDEO_REACHED_75       = "Video Reached 75%";
    private static final String FLURRY_EVENT_ADDED_CHANNEL          = "Added Channel";
    private static final String FLURRY_EVENT_REMOVED_CHANNEL        = "Removed Channel";
    private static final String FLURRY_EVENT_ADDED_FAVORITE         = "Added Favorite";
    private static final String FLURRY_EVENT_REMOVED_FAVORITE       = "Removed Favorite";
    private static final String FLURRY_EVENT_ENTERED_EDIT_MODE      = "Entered Edit Mode";
    private static final String FLURRY_EVENT_OPENED_NO_WIFI_WARNING = "Opened No Wifi Warning";
    private static final String FLURRY_EVENT_OPENED_CATEGORY_ONBOARDING = "Opened Category Onboarding";
    private static final String FLURRY_EVENT_OPENED_ONBOARDING = "Opened Onboarding";
    private static final String FLURRY_EVENT_SENT_APPBOY_FEEDBACK = "Sent Appboy Feedback";
    /**
     * Parameter keys for the maps sent with Flurry events. flurryDataForVideo fills the video id,
     * channel id and video title keys, and the progress callbacks add the percent and elapsed
     * keys.
     */
    private static final String FLURRY_DATA_VIEW            = "view";
    private static final String FLURRY_DATA_CATEGORY        = "category";
    private static final String FLURRY_DATA_CHANNEL_TITLE   = "channel title";
    private static final String FLURRY_DATA_CHANNEL_ID      = "channel id";
    private static final String FLURRY_DATA_CHANNEL_INDEX   = "index";
    private static final String FLURRY_DATA_VIDEO_TITLE     = "video title";
    private static final String FLURRY_DATA_VIDEO_ID        = "video id";
    private static final String FLURRY_DATA_ELAPSED_TIME    = "elapsed";
    private static final String FLURRY_DATA_PERCENT_COMPLETE = "percent";
    private static final String FLURRY_DATA_VALUE            = "value";

    /**
     * Google Analytics event actions. The suggested and changed-channel forms take the current
     * channel id and then the other channel id, so a change from "news" to "sports" is sent as
     * "changed channel/news/sports".
     */
    private static final String GA_ACTION_SUGGEST_CHANNEL    = "suggested/%s/%s";
    private static final String GA_ACTION_CHANGED_CHANNEL    = "changed channel/%s/%s";
    private static final String GA_ACTION_ADD_CHANNEL        = "added channel";
    private static final String GA_ACTION_REMOVE_CHANNEL     = "removed channel";
    private static final String GA_ACTION_VIDEO_REQUESTED    = "video requested";
    private static final String GA_ACTION_VIDEO_LOADED       = "video loaded";
    private static final String GA_ACTION_VIDEO_PLAYED       = "video played";
    private static final String GA_ACTION_VIDEO_PAUSED       = "video paused";
    private static final String GA_ACTION_VIDEO_RESUMED      = "video resumed";
    private static final String GA_ACTION_VIDEO_COMPLETED    = "video completed";
    private static final String GA_ACTION_AD_CLICKED         = "ad clicked";
    private static final String GA_ACTION_REFERRAL           = "referral tracking";
    private static final String GA_ACTION_STATE_CHANGE       = "state change";
    private static final String GA_ACTION_APP_CONFIG         = "load app config";
    private static final String GA_ACTION_AUTH               = "authenticate";
    private static final String GA_ACTION_SUBSCRIPTION_PURCHASED = "subscription purchased";
    private static final String GA_ACTION_SUBSCRIPTION_CANCELED = "subscription canceled";
    private static final String GA_ACTION_REACTIVATION_LOCAL_MSG = "reactivation local msg";
    protected static final String GA_ACTION_FAVORITE         = "add favorite";
    protected static final String GA_ACTION_UNFAVORITE       = "remove favorite";
    protected static final String GA_ACTION_SHARE            = "share";
    protected static final String GA_ACTION_PAYWALL_ACCEPT   = "paywall accepted";
    private static final String GA_ACTION_PAYWALL_CANCEL     = "paywall cancel";
    protected static final String GA_ACTION_SYNC_START       = "start downloads";
    protected static final String GA_ACTION_SYNC_COMPLETE    = "downloads complete";
    protected static final String GA_ACTION_SYNC_CANCEL      = "cancel downloads";
    protected static final String GA_ACTION_SYNC_DELETE      = "delete downloads";
    protected static final String GA_ACTION_SYNC_TOGGLE      = "download switch";

    /**
     * Google Analytics event labels. The AppsFlyer success label takes the resolved referral
     * source, which gives for example "success/referrerOrganic" when no campaign was found.
     */
    private static final String GA_LABEL_FAIL               = "fail";
    private static final String GA_LABEL_ADD_CHANNEL        = "add channel %s";
    private static final String GA_LABEL_CONNECTED          = "connected";
    private static final String GA_LABEL_DISCONNECTED       = "disconnected";
    private static final String GA_LABEL_SKIP               = "skip";
    private static final String GA_LABEL_BILLING_NOT_SUPPORTED = "billing not available";
    private static final String GA_LABEL_APPSFLYER_SUCCESS  = "success/%s";
    private static final String GA_LABEL_APPSFLYER_FAILURE  = "failure";
    private static final String GA_LABEL_APPSFLYER_TIMEOUT  = "timeout";
    private static final String GA_LABEL_FAILED_CONNECT     = "failed to connect";

    /**
     * Appboy custom event and user attribute names. The per-channel attribute joins the channel id
     * with a "d" suffix in debug builds, so channel "abc" is stored as "Channelabc" in release and
     * as "Channelabcd" in debug.
     */
    private static final String APPBOY_EVENT_CHANNEL_ADDED  = "Channel Added";
    private static final String APPBOY_EVENT_CHANNEL_REMOVED = "Channel Removed";
    private static final String APPBOY_EVENT_FAVORITE_ADDED  = "Favorite Added";
    private static final String APPBOY_EVENT_FAVORITE_REMOVED = "Favorite Removed";
    private static final String APPBOY_ATTR_LANGUAGE        = "Lang";
    private static final String APPBOY_ATTR_REGION          = "Region";
    private static final String APPBOY_ATTR_SUBSCRIBER      = "Subscriber";
    private static final String APPBOY_ATTR_CHANNEL         = "Channel%s%s";
    private static final String APPBOY_ATTR_CHANNEL_COUNT   = "ChannelCount";
    private static final String APPBOY_ATTR_FAVORITES_COUNT = "FavoritesCount";

    /**
     * Fragment tags. Every back-stack transaction in this class names its entry with the same
     * string it uses as the tag. That is how popFragmentIfOnTop, onBackPressed, onBackStackChanged
     * and MessageHandler identify the screen on top, so a tag change must be made in all of them.
     */
    private static final String FRAGMENT_HOME               = "Home";
    private static final String FRAGMENT_MODAL              = "Modal";
    private static final String FRAGMENT_COACHING           = "Coaching";
    private static final String FRAGMENT_SETTINGS           = "Settings";
    private static final String FRAGMENT_CHROMECAST_MENU    = "ChromecastMenu";
    private static final String FRAGMENT_FULL_CATEGORY      = "FullCategory";
    private static final String FRAGMENT_CHANNEL            = "Channel";
    private static final String FRAGMENT_SUGGESTION         = "Suggestion";
    private static final String FRAGMENT_CATEGORY_LIST      = "CategoryList";
    private static final String FRAGMENT_ME                 = "Me";
    private static final String FRAGMENT_APPBOY_FEEDBACK    = "AppboyFeedback";
    protected static final String FRAGMENT_APPBOY_NEWS_FEED = "AppboyNewsFeed";
    private static final String FRAGMENT_DOWNLOAD           = "Download";
    private static final String FRAGMENT_NO_WIFI            = "NoWifi";
    private static final String FRAGMENT_CATEGORY_ONBOARDING = "CategoryOnboarding";
    protected static final String FRAGMENT_ONBOARDING       = "Onboarding";
    private static final String FRAGMENT_SPLASH             = "Splash";
    private static final String FRAGMENT_WAITING_LINE       = "WaitingLine";
    private static final String FRAGMENT_AUTH               = "Auth";
    private static final String FRAGMENT_WEB_VIEW           = "WebView";
    private static final String FRAGMENT_SYNCWALL           = "Syncwall";
    private static final String FRAGMENT_LOGIN              = "Login";
    private static final String FRAGMENT_LOGIN_CAROUSEL     = "LoginCarousel";
    private static final String FRAGMENT_TWITTER_REQUEST    = "TwitterRequest";
    private static final String FRAGMENT_TWITTER_TWEET      = "TwitterTweet";
    private static final String FRAGMENT_NEW_ONBOARDING     = "NewOnboarding";

    /**
     * Values of the "app style" A/B variable. checkInitializationState starts the login form for 4
     * and the login carousel for 6. Any other value starts ordinary onboarding, including the
     * default 5, which is used when the user is not a test candidate or the lookup fails.
     */
    private static final int AMAZON_VALUE_APP_STYLE_NOLOGIN = 5;

    private static final int AMAZON_VALUE_APP_STYLE_LOGIN   = 4;

    private static final int AMAZON_VALUE_APP_STYLE_LOGIN_CAROUSEL = 6;

    /**
     * Values of the "48 hour msg" variable in the reengagement project. startAmazonAbTests
     * schedules the reactivation alarm only when the variable equals 1, and it reads 0 when the
     * variable is absent.
     */
    private static final int AMAZON_VALUE_48_HOUR_MESSAGE_ADD_CHANNEL = 1;
    private static final int AMAZON_VALUE_48_HOUR_MESSAGE_NONE = 0;

    /**
     * Event names recorded in Amazon Insights through logAmazonEvent, which drops them in debug
     * builds or when A/B testing is off. The two "%s" forms append a channel id, for example "add
     * channel news".
     */
    private static final String AMAZON_EVENT_CHANNEL_CHANGED = "channel changed";
    private static final String AMAZON_EVENT_SYNC_STARTED = "sync started";
    private static final String AMAZON_EVENT_SYNC_COMPLETED = "sync completed";
    private static final String AMAZON_EVENT_SYNC_CANCELED = "sync canceled";
    private static final String AMAZON_EVENT_VIDEO_WATCH = "watch video";
    private static final String AMAZON_EVENT_VIDEO_WATCH_25 = "watch video 25";
    private static final String AMAZON_EVENT_VIDEO_WATCH_50 = "watch video 50";
    private static final String AMAZON_EVENT_VIDEO_WATCH_75 = "watch video 75";
    private static final String AMAZON_EVENT_VIDEO_COMPLETED = "complete video";
    private static final String AMAZON_EVENT_ADD_CHANNEL = "add channel";
    private static final String AMAZON_EVENT_ADD_CHANNEL_WITH_ID = "add channel %s";
    private static final String AMAZON_EVENT_REMOVE_CHANNEL = "remove channel";
    private static final String AMAZON_EVENT_REMOVE_CHANNEL_WITH_ID = "remove channel %s";
    private static final String AMAZON_EVENT_VIDEO_SKIP_FORWARD = "skip forward";
    private static final String AMAZON_EVENT_VIDEO_SKIP_BACK = "skip back";
    private static final String AMAZON_EVENT_VIDEO_FAVORITE = "favorite";
    private static final String AMAZON_EVENT_VIDEO_UNFAVORITE = "unfavorite";
    private static final String AMAZON_EVENT_VIEW_CATEGORIES = "view categories";
    private static final String AMAZON_EVENT_VIEW_ALL_CHANNELS = "view all channels";
    private static final String AMAZON_EVENT_SCREEN_CATEGORY_LIST = "show category list";
    private static final String AMAZON_EVENT_CHANNEL_OFFLINE = "show channel offline";
    private static final String AMAZON_EVENT_VIDEO_LOAD = "load video";
    private static final String AMAZON_EVENT_VIDEO_PAUSE = "pause video";
    private static final String AMAZON_EVENT_PRICE_PAYWALL_CANDIDATE = "price paywall candidate 930";
    private static final String AMAZON_EVENT_PAYWALL_ACCEPTED = "price paywall accept";
    private static final String AMAZON_EVENT_PAYWALL_REJECTED = "price paywall cancel";
    private static final String AMAZON_EVENT_PURCHASED = "purchase";
    private static final String AMAZON_EVENT_RETURNED_WITH_0_CHANNELS = "returned with 0 channels";
    private static final String AMAZON_EVENT_RETURNED = "returned";
    private static final String AMAZON_EVENT_APP_EXIT_WITH_0_CHANNELS = "exited with 0 channels";
    private static final String AMAZON_EVENT_DAY_ONE_RETURN = "day one return";
    private static final String AMAZON_EVENT_ONBOARDING_FINISHED = "finished onboarding";
    private static final String AMAZON_EVENT_SUBMITTED_EMAIL = "submitted email";
    private static final String AMAZON_EVENT_SKIPPED_EMAIL = "skipped email";

    /**
     * Suggestion events. The session form is recorded once per activity instance and the unique
     * form once per install, as tracked by the persisted mSuggestionExperimentUnique.
     */
    private static final String AMAZON_EVENT_CHANNEL_SUGGESTION = "channel suggested";
    private static final String AMAZON_EVENT_CHANNEL_SUGGESTION_SESSION = "channel suggested session";

    private static final String AMAZON_EVENT_CHANNEL_SUGGESTION_UNIQUE = "channel suggested unique";

    /**
     * The unique paywall-candidate event is recorded once per install. The minute events come from
     * the session timers, and the play-dialog events from enterSubscriptionFlow.
     */
    private static final String AMAZON_EVENT_PRICE_PAYWALL_CANDIDATE_UNIQUE = "price paywall candidate unique";
    private static final String AMAZON_EVENT_MINUTES_FIVE = "minutes five";
    private static final String AMAZON_EVENT_MINUTES_TEN = "minutes ten";
    private static final String AMAZON_EVENT_PLAY_DIALOG_SHOWN = "play dialog shown";
    private static final String AMAZON_EVEN_PLAY_DIALOG_SHOWN_UNIQUE = "play dialog shown unique";

    /**
     * A/B project names queried by startAmazonAbTests, together with the variable names and
     * expected values read from each project's variation.
     */
    private static final String AMAZON_VARIATION_CATEGORY_LIST = "Channel Picker";
    private static final String AMAZON_VARIATION_APP_STYLE = "App Style";
    private static final String AMAZON_VARIATION_PLAYBACK = "Playback";
    private static final String AMAZON_VARIABLE_FAVORITESDATA = "favoritesData";
    private static final String AMAZON_VALUE_NO_FAVORITES = "noFavorites";
    private static final String AMAZON_VALUE_NORMAL_FAVORITES = "normalFavorites";

    private static final String AMAZON_VARIATION_FAVORITESDATA = "Favorites";
    private static final String AMAZON_VARIABLE_ONBOARDING829 = "onboarding829";
    private static final String AMAZON_VARIATION_ONBOARDING = "Onboarding";
    private static final String AMAZON_VARIATION_REENGAGEMENT = "Reengagement";
    private static final String AMAZON_VARIABLE_INDICATOR = "indicator";
    private static final String AMAZON_VALUE_INDICATOR_NOTEXT = "notext";
    private static final String AMAZON_VALUE_INDICATOR_OFFLINE_ONLY = "offlineonly";
    private static final String AMAZON_VALUE_INDICATOR_THUMBNAIL = "thumbnail";
    private static final String AMAZON_VARIATION_NEW_CONTENT = "New Content Indicators";
    /**
     * When the config variable comes back as its default "flagship", the standard configuration
     * URL is kept. Any other value is formatted into R.string.app_config_variant before the
     * configuration loads.
     */
    private static final String AMAZON_VARIABLE_CONFIG_URL = "config";
    private static final String AMAZON_VALUE_CONFIG_DEFAULT = "flagship";

    private static final String AMAZON_VALUE_CONTROL = "control";
    private static final String AMAZON_VALUE_SHOW_FAVORITES_DATA = "favoritesData";
    private static final String AMAZON_VALUE_FEATURED_NONE = "none";
    private static final String AMAZON_VALUE_FEATURED_DEMOTE_CNN = "demoteCnn";
    private static final String AMAZON_VALUE_FEATURED_PROMOTE_BAEBLE = "promoteBaebleMusic";

    /**
     * Onboarding variant values compared in showOnboardingFragment. Each changes the prompt
     * message or button text, and the two button variants also swap the plain email screen for the
     * email prompt screen.
     */
    private static final String AMAZON_VARIABLE_SUGGESTION = "suggestion";
    private static final String AMAZON_VALUE_NEW_MESSAGE = "msg";
    private static final String AMAZON_VALUE_BUTTON = "msg_button";
    private static final String AMAZON_VALUE_BUTTON2 = "msg2_button";

    private static final String AMAZON_VARIABLE_APP_STYLE = "app style";

    private static final String AMAZON_VARIABLE_48_HOUR_MESSAGE = "48 hour msg";

    /**
     * Name of the variable read into mShowPaywall; the value is 1 when the variable is absent.
     */
    private static final String AMAZON_VARIABLE_SHOW_PAYWALL = "paywall";

    // Builds a Google Analytics custom dimension key from its index.
    protected static final String GA_CUSTOM_FIELD_FMT = "&cd%d";

    /**
     * Google Analytics custom dimension indexes, turned into parameter keys through
     * GA_CUSTOM_FIELD_FMT. Index 1 becomes "&cd1", which initializeGoogleAnalytics sets to "wifi",
     * "cellular" or "none" from the connectivity flags.
     */
    protected static final int GA_CUSTOM_INET_STATE = 1;
    protected static final String GA_CUSTOM_INET_STATE_NONE = "none";
    protected static final String GA_CUSTOM_INET_STATE_CELL = "cellular";
    protected static final String GA_CUSTOM_INET_STATE_WIFI = "wifi";

    /**
     * Dimension 2 holds the cohort list built by addGaCohort. Dimension 3 holds the whole number
     * of days between LAUNCH_TIME and the first install.
     */
    protected static final int GA_CUSTOM_COHORT = 2;
    protected static final int GA_CUSTOM_DAILY_COHORT = 3;

    /**
     * Values for the subscriber dimension (7) and the logged-in dimension (9): "1" means yes and
     * "0" means no.
     */
    private static final String GA_CUSTOM_VALUE_NOT_SUBSCRIBER = "0";
    private static final String GA_CUSTOM_VALUE_NOT_AUTHENTICATED = "0";
    private static final String GA_CUSTOM_VALUE_SUBSCRIBER = "1";
    private static final String GA_CUSTOM_VALUE_AUTHENTICATED = "1";
    /**
     * Remaining dimension indexes: 4 carries the user channel count, 5 the video's channel id on
     * playback hits, 6 the referral source and 8 the screen orientation.
     */
    protected static final int GA_CUSTOM_CHANNEL_COUNT = 4;
    protected static final int GA_CUSTOM_CHANNEL_ID = 5;
    protected static final int GA_CUSTOM_APPSFLIER_RFR = 6;
    protected static final int GA_CUSTOM_SUBSCRIBER = 7;
    protected static final int GA_CUSTOM_LOGGED_IN = 9;
    protected static final int GA_CUSTOM_ORIENTATION = 8;

    /**
     * Google Analytics event categories. The labels below use "count" for simple tallies and
     * "%s/%s" for id/title pairs such as "abc/Morning News".
     */
    protected static final String GA_CATEGORY_ACCOUNT = "account";
    protected static final String GA_CATEGORY_CHANNEL = "channel";
    protected static final String GA_CATEGORY_ENGAGEMENT = "engagement";
    protected static final String GA_CATEGORY_INTERFACE = "interface";
    protected static final String GA_CATEGORY_PLAYBACK = "playback";
    protected static final String GA_CATEGORY_SETTINGS = "settings";
    private static final String GA_CATEGORY_PURCHASE_MANAGER = "purchase manager";
    protected static final String GA_CATEGORY_SYSTEM = "system";
    protected static final String GA_CATEGORY_VIDEO = "video";
    protected static final String GA_LABEL_CHANNEL = "%s/%s";
    protected static final String GA_LABEL_COUNT = "count";
    private static final String GA_LABEL_INTENT_TO_LOGIN = "intent to login";
    private static final String GA_LABEL_INTENT_TO_REGISTER = "intent to register";
    protected static final String GA_LABEL_ATTEMPT = "attempt";
    protected static final String GA_LABEL_BACKGROUND = "background";
    protected static final String GA_LABEL_LOADING = "loading";
    protected static final String GA_LABEL_MANUAL = "manual";
    protected static final String GA_LABEL_PUSH = "push notification";

    /**
     * Scheme of the app's deep links. processIntent recognises the "video/", "channel/" and
     * "web/open" paths under it, and onNewIntent treats any data string starting with "etv." as
     * one of them.
     */
    public static final String EXTERNAL_ACTION_URI = "etv.flagship";
    /**
     * Actions accepted from deep links and notification extras. "add" subscribes or opens the
     * category list, while "play", "favorite" and "share" are stored as pending work that
     * channelPrepared carries out.
     */
    private static final String EXTERNAL_ACTION_ADD = "add";
    private static final String EXTERNAL_ACTION_PLAY = "play";
    private static final String EXTERNAL_ACTION_FAVORITE = "favorite";
    private static final String EXTERNAL_ACTION_SHARE = "share";

    private static final String FACEBOOK_SHARE_NAME = "Streamco";
    private static final String FACEBOOK_SHARE_DESCRIPTION = "TV is free again!";
    private static final String FACEBOOK_SHARE_LINK = "http://streamco.example";
    private static final String FACEBOOK_SHARE_PICTURE = "http://static.streamco.example/images/streamco-facebook-share-image-02.png";

    private static final String EMAIL_REGISTRATION_URL = "http://my.streamco.example/api/register";

    // Four hours, in milliseconds.
    private static final long DOWNLOAD_INTERVAL = 240L * 60L * 1000L;


	// Receives broadcast messages, such as download completion notices
	private class MessageReceiver extends BroadcastReceiver
	{
		/**
		 * Only download-complete notices are acted on; intents without extras and any other
		 * message type are ignored. The receiver is registered in onResume and unregistered in
		 * onPause, so broadcasts sent while the activity is paused never reach it.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getExtras() != null)
			{
				int messageType = intent.getIntExtra(MESSAGE_RECEIVER_MESSAGE_TYPE, MESSAGE_TYPE_UNKNOWN);
				if (messageType != MESSAGE_TYPE_UNKNOWN && messageType == MESSAGE_TYPE_DOWNLOAD_COMPLETE)
				{
					// Each count is 0 when its extra is absent, and both are passed on unchanged
					// to EtvDownloadService.downloadCompleted. The sender must use the
					// "completed_downloads" and "num_downloads" keys.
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
	/**
	 * Google Analytics labels for download cancellation. onDownloadsCanceled maps each
	 * CancelReason to one of these and sends "unknown" for any other reason.
	 */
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
	protected static final String GA_LABEL_VIDEO = "%s/%s";

	// Google Analytics views
	protected static final String GA_VIEW_ADD_CHANNEL = "add channel";
	/**
	 * Google Analytics screen names. The error form takes the video's tracking string, its player
	 * number and the error code, so player 2 failing with code 7 gives
	 * "video/error/<tracking>/2/7".
	 */
	protected static final String GA_VIEW_ALL_CHANNELS = "all channels";
	protected static final String GA_VIEW_APPBOY_FEEDBACK = "appboy feedback";
	protected static final String GA_VIEW_APPBOY_MESSAGES = "appboy messages";
	protected static final String GA_VIEW_AUTH = "auth";
	protected static final String GA_VIEW_CATEGORY_ONBOARDING = "category onboarding";
	protected static final String GA_VIEW_CHROMECAST = "chromecast";
	protected static final String GA_VIEW_COACHING = "coaching%s";
	protected static final String GA_VIEW_DOWNLOAD = "download";
	/**
	 * The home screen is reported under the name "splash", which sendScreenView sends whenever the
	 * back stack empties.
	 */
	protected static final String GA_VIEW_HOME = "splash";
	protected static final String GA_VIEW_LOGIN = "login";
	protected static final String GA_VIEW_LOGIN_CAROUSEL = "login carousel";
	protected static final String GA_VIEW_NO_WIFI = "no wifi";
	protected static final String GA_VIEW_ONBOARDING = "onboarding";
	protected static final String GA_VIEW_PAYWALL = "paywall";
	protected static final String GA_VIEW_SETTINGS = "settings";
	protected static final String GA_VIEW_SUGGESTION = "suggestion";
	protected static final String GA_VIEW_UPGRADE = "upgrade";
	protected static final String GA_VIEW_VIDEO_ERROR = "video/error/%s/%d/%d";
	protected static final String GA_VIEW_VIDEO_LOADING = "video/loading/%s";
	protected static final String GA_VIEW_VIDEO_PAUSE = "video/pause/%s";
	protected static final String GA_VIEW_VIDEO_PLAY = "video/play/%s";

	// Session timers
    // session length timers
	private Timer mFiveMinuteTimer;
	/**
	 * Both timers are created in startSessionTimers from onStart, then cancelled and set to null
	 * in onStop. onStop dereferences them without a check, so it depends on onStart having run
	 * first.
	 */
	private Timer mTenMinuteTimer;

	// Schedule downloads at 2am
	private static final int MORNING_HOUR = 2;
	/**
	 * The first background download is anchored to this hour and minute, then stepped forward in
	 * four-hour steps by scheduleBackgroundDownloading.
	 */
	private static final int MORNING_MINUTE = 0;
	/**
	 * Request code for the download PendingIntent. Reusing it with FLAG_UPDATE_CURRENT updates the
	 * same PendingIntent's extras, and setting an alarm with an equal PendingIntent replaces the
	 * earlier alarm instead of adding another.
	 */
	private static final int MORNING_DOWNLOAD = 1;

	// Logic to schedule reactivation message when we've been closed for two days
	private static final long LAUNCH_TIME = 1399348800000L;
	/**
	 * Request code for the reactivation PendingIntent. As with the download code, reusing it
	 * replaces the pending alarm, so only the 48-hour alarm from the most recent pause stays
	 * scheduled.
	 */
	private static final int PENDING_INTENT_REACTIVATE_48_HOURS = 4;

	// Messages broadcast to the activity
	protected static final String MESSAGE_RECEIVER_INTENT_FILTER = "com.quavetro.PAPER_AIRPLANE";
	/**
	 * Extra key that carries the message type in broadcasts sent to
	 * MESSAGE_RECEIVER_INTENT_FILTER; type 0 means unknown and type 1 means a download completed.
	 */
	protected static final String MESSAGE_RECEIVER_MESSAGE_TYPE = "messageType";
	protected static final int MESSAGE_TYPE_UNKNOWN = 0;
	protected static final int MESSAGE_TYPE_DOWNLOAD_COMPLETE = 1;

	// Category channels tester
    /**
     * Variant of the category channels onboarding experiment.
     */
	private String mCategoryChannelsTester;


	// State
	private volatile int mState;
	/**
	 * Bit flags OR-ed into mState: configuration loaded (1), app style variant settled (2) and
	 * configuration variant settled (4). checkInitializationState requests Home only when mState
	 * holds all three, that is, when it equals 7.
	 */
	private static final int LOADED_CONFIGURATION = 1;
	private static final int LOADED_APP_STYLE_VARIANT = 1 << 1;
	private static final int LOADED_CONFIGURATION_VARIANT = 1 << 2;

	// Show onboarding in main activity
	private static final String SI_SHOW_ONBOARDING = "show_onboarding";
	/**
	 * True until hideOnboardingFragment(true) sets the "onboarding" preference to 1. The value
	 * also survives recreation through SI_SHOW_ONBOARDING.
	 */
	private boolean mShowOnboarding;
    /**
     * Set once onboarding has been started in this activity.
     */
	private volatile boolean mShowingOnboarding = false;

	// Whether the play dialog has been shown
	private boolean mPlayDialogShown;

	// Last app open time
	private static final String SI_LAST_APP_OPEN = "last_app_open";
	/**
	 * Epoch milliseconds written as "lastAppOpen" on each pause. A value of 0 means no earlier
	 * save: several A/B candidate flags then default to true, and channelPrepared skips new-video
	 * counting.
	 */
	private long mLastAppOpen;

	// State stored within instance state
	private static final String SI_CONFIG_LOADED = "app_config_loaded";
	/**
	 * onPostResume starts configuration only while both flags are false. startAppConfiguration
	 * sets the loading flag, appConfigurationLoaded sets the loaded flag and clears loading, and
	 * only the loaded flag goes into instance state.
	 */
	private volatile boolean mAppConfigurationLoaded = false;
	private volatile boolean mAppConfigurationLoading = false;
	private static final String SI_SHOW_PAYWALL = "show_paywall";
	private static final String SI_APP_STYLE_VARIANT = "app_style_variant";

	// Background downloading
	private boolean mBackgroundDownloadingEnabled;

	// Cellular Sync
	private static final String SI_ALLOW_SYNC_CELLULAR = "allow_sync_cellular";
	/**
	 * Becomes true only when the user accepts the sync-without-Wi-Fi modal; after that,
	 * onSettingsSyncDownloads stops asking on cellular. The value survives recreation and is false
	 * when the saved state lacks the key.
	 */
	private boolean mAllowSyncOnCellular;
	
	// User channels are saved to the instance state as a bundle
	private static final String SI_USER_CHANNELS = "user_channels";


	// Handler message types
	private static final int MSG_FRAGMENT_REQUEST = 1;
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
    /**
     * Weak reference to this activity, used by callbacks and posted runnables.
     */
	/**
	 * Posted runnables read the activity through this reference and skip their work when it
	 * returns null.
	 */
    // Used to keep a reference to self for message-passing
	private final WeakReference<ETVMainActivity> mSelf = new WeakReference<ETVMainActivity>(this);
	
    // Referral source passed to the client
    private String mReferralSource;

    // Message receiver for broadcast messages
    private MessageReceiver mMessageReceiver;
    /**
     * Tracks whether mMessageReceiver is registered, so onPause unregisters it only after onResume
     * has registered it. Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean mMessageReceiverRegistered;

    // Indicates when user is in editing mode
    private boolean mEditMode = false;

	// Manages message processing
    // Handler for passing messages to main activity
	private MessageHandler mHandler = new MessageHandler();


	// Shared Preferences (SP_xxx) for storing the num of channels and their urls (if need be)
	protected static final String SP_CHANNEL_COUNT = "etv_channel_count";
	/**
	 * Channel list keys. savePreferences writes the id of each subscribed channel, other than
	 * favorites and offline, to "etv_channel_0", "etv_channel_1" and so on in list order, and
	 * writes the total to "etv_channel_count".
	 */
	protected static final String SP_CHANNEL_N = "etv_channel_%d";

	// Preferences for ghost channels
	private static final String PREF_GHOST_CHANNEL_CONFIG_URL = "prefGhostChannelConfigUrl%d";
	/**
	 * Ghost channel records, indexed from 0 in save order, with their number in
	 * "prefGhostChannelCount". For index 0 the keys are "prefGhostChannelId0",
	 * "prefGhostChannelTitle0" and so on.
	 */
	private static final String PREF_GHOST_CHANNEL_COUNT = "prefGhostChannelCount";
	private static final String PREF_GHOST_CHANNEL_ID = "prefGhostChannelId%d";
	private static final String PREF_GHOST_CHANNEL_LOGO_URL = "prefGhostChannelLogoUrl%d";
	private static final String PREF_GHOST_CHANNEL_LOGO_URL_SMALL = "prefGhostChannelLogoUrlSmall%d";
	private static final String PREF_GHOST_CHANNEL_TITLE = "prefGhostChannelTitle%d";

	// Server endpoints
	private static final String PURCHASE_REGISTRATION_URL = "http://my.videoapp.example/api/payment";
	private static final String SHARE_SUBMISSION_URL = "http://queue.videoapp.example:3000/share";

	// Share types
	public static final String SHARE_TYPE_FACEBOOK = "facebook";
	/**
	 * Share type values. submitShare sends them in the request body and sets sharedOnTwitter or
	 * sharedOnFacebook when the value matches.
	 */
	public static final String SHARE_TYPE_TWITTER = "twitter";


	// Insights instance
	private AmazonInsights mInsightsInstance;

	// Google Analytics tracker
    /**
     * Google Analytics tracker used to report screen views.
     */
    // Tracker instance
	private Tracker mGaTracker = null;

    // Keep track of the screen metrics for use in determining other properties
    private int mScreenWidth;
    /**
     * Screen size in pixels and screen density, captured once in onCreate by
     * configureScreenMetrics and read through the getters below. showCategoryFull passes the width
     * on to the full category fragment.
     */
    private int mScreenHeight;
    private float screenDensity;

    // Fonts
    public static Typeface mTypeface;

    // Flurry
    private String mLastFlurryScreen;
    /**
     * Names of the Flurry timed events currently open for the screen and for video playback. Each
     * new screen or video event ends the previous one with endTimedEvent, and onPause ends the
     * video event.
     */
    private String mFlurryVideoEvent;

    // Appboy
    private boolean mAppboySessionOpen;

    // Connectivity state
    private boolean mConnectedToInternet;
    /**
     * Set by checkConnectivity: with no connection both flags are false, with cellular only the
     * Internet flag is true, and on Wi-Fi both are true.
     */
    private boolean mConnectedToWifi;
    /**
     * False once the "noWarningNoWifi" preference is 1, which hideNoWifiFragment(true) writes.
     * hideOnboardingFragment reads it to decide whether to show the no-Wi-Fi warning.
     */
    private boolean mShouldShowWifiWarning;
    /**
     * Registered for connectivity broadcasts in every onResume and unregistered in every onPause.
     */
    private EtvConnectionChangeReceiver mConnectionChangeReceiver;

    // We need to represent the purchase manager
    // In-app billing
    private EtvPurchaseManager mPurchaseManager;
    /**
     * Product inventory and owned purchases, both keyed by SKU and filled by the queries in
     * onPurchaseManagerConnected. enterSubscriptionFlow reads both maps without a null check, so
     * those queries must have completed before the paywall is accepted.
     */
    private Map<String, EtvProduct> mProductInventory;
    private Map<String, EtvPurchase> mPurchases;
    
    // Track current product status
    private int mSubscriberPlan;

    // Settings fragment
    private WeakReference<EtvSettingsFragment> mSettingsFragmentRef;

    // Channels
    private int mUserMaxChannelCount = 6;
    /**
     * Channels in this list are written as "channel_<id>" = false on the next save. The list is
     * cleared only after that commit succeeds, so a failed commit writes them again on the
     * following save.
     */
    // Channels the user has removed
    private final ArrayList<ETVChannelInfo> mRemovedChannels = new ArrayList<ETVChannelInfo>();

    // Install age and cohort
    private long mDaysInstalled = 0L;
    /**
     * Both values are computed in loadRequiredPreferences by integer division by one day's
     * milliseconds, so 30 hours since the first install gives mDaysInstalled 1.
     */
    private long mDailyCohort = 0L;

	// Toggle showing new category indicator
	private String mShowNewIndicator = "offlineonly";
	/**
	 * Featured-placement mode for the category list, compared in showCategoryList when A/B testing
	 * is on. "none" leaves both featured flags false.
	 */
	private String mCategoryListFeatured = "none";
	/**
	 * Persisted as "indicatorThumbnailUser". The new-content indicator callback records the
	 * unique-user event the first time and then sets this flag, so later sessions record the
	 * returned-user event instead.
	 */
	private boolean mIndicatorReturningUser;

	/**
	 * Keeps the indicator start events to at most one recording per activity instance.
	 */
	private boolean mIndicatorTestStarted;

	/**
	 * Persisted as "onboardingTest829"; it defaults to true only on a first run, when mLastAppOpen
	 * is 0.
	 */
	private boolean mOnboarding829;
	/**
	 * Variant read by showOnboardingFragment. "control" matches none of its branches, so the
	 * message and button keep their string resources.
	 */
	private String mOnboarding829Variant = "control";

	// Coachmarks
	private boolean mShowStartWatchingCoachmark;

	// Controlling paywall
	private int mShowPaywall = 1;

	// App Style Variant
    // storage for app view variants
	private int mAppStyleVariant = AMAZON_VALUE_APP_STYLE_NOLOGIN;
	/**
	 * Persisted candidate flag that defaults to true only on a first run. It decides whether
	 * startAmazonAbTests asks for the App Style variation or settles on the no-login style at
	 * once.
	 */
	private boolean mAppStyleTestCandidate;

	// A/B testing for paywall price
	public boolean mPaywallTestActive;
	/**
	 * Marks the user as part of the paywall price test. It gates the Channel Picker lookup, the
	 * purchase event in enableSubscription and the paywall accept and cancel events.
	 */
	private boolean mPaywallPriceTestCandidate;
	/**
	 * Persisted, so the unique price-paywall-candidate event is recorded only once per install.
	 */
	private boolean mPaywallPriceTestStarted;
	
	// A/B testing for suggestion experiment
	private boolean mSuggestionExperimentStarted;
	/**
	 * mSuggestionExperimentUnique is persisted, so the unique suggestion event fires once per
	 * install. mSuggestionExperimentStarted starts false in each new activity and gates the
	 * per-session event.
	 */
	private boolean mSuggestionExperimentUnique;
	/**
	 * Set from the Playback variation. When it is true, onChannelSuggested shows the suggestion
	 * fragment and the cohort is tagged as shown.
	 */
	private boolean mSuggestionExperimentShow;

	// A/B testing for features in Endless TV
    // Amazon-specific stuff
	private boolean mAmazonAbTestingEnabled;
	/**
	 * Read from the "testGroup" preference, with 0 as the default. startAppConfiguration uses its
	 * parity to split organic users: even groups get category-channel onboarding and odd groups
	 * the ordinary flow.
	 */
	private int mUserTestGroup;
	/**
	 * Cohort names, reported to Google Analytics as a single string by addGaCohort; they stay in
	 * insertion order without duplicates.
	 */
	ArrayList<String> mCohorts = new ArrayList<String>();
	

	// Pending deep link actions
    private String autoplayChannelId;
    /**
     * Pending deep-link work. processIntent fills these ids, and the auto* helpers clear each pair
     * once the matching channel, and video where one is named, has been handled.
     */
    private String autoplayVideoId;
    private boolean autoplayHandled;
    private String autofaveChannelId;
    private String autofaveVideoId;
    private String autoshareChannelId;
    private String autoshareVideoId;
    private String autoaddChannelId;
    /**
     * Saved as "emailAddress" on each pause and restored at start; startAppboySession switches the
     * Appboy user to this address.
     */
    private String emailAddress;

	// Catch the volume key events if we're casting and pass them to the cast manager
	@Override
	public boolean dispatchKeyEvent(KeyEvent pEvent)
	{
		// We only handle key events if we're casting
		if (ETVClient.isCasting())
		{
			// While casting, both volume keys are consumed on key down and on key up, so the
			// device volume does not change. Only ACTION_DOWN adjusts the cast volume, which gives
			// one step per press. Other keys, and every key when not casting, go to the default
			// dispatch.
			int action = pEvent.getAction();
			int keyCode = pEvent.getKeyCode();
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN)
					EtvCastManager.volumeIncrease();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN)
					EtvCastManager.volumeDecrease();
				return true;
			default:
				return super.dispatchKeyEvent(pEvent);
			}
		}
		return super.dispatchKeyEvent(pEvent);
	}

	// Purchase and Facebook results
	@Override
	public void onActivityResult(int pRequestCode, int pResultCode, Intent pData)
	{
		// The purchase manager sees every result first. The Facebook helper then receives the same
		// result, which is how a native share dialog's result reaches shareOnFacebookComplete
		// through onComplete.
		super.onActivityResult(pRequestCode, pResultCode, pData);
		Log.v(TAG, "Received activity result");
		
		// Handle purchase result
		if (mPurchaseManager.handleActivityResult(pRequestCode, pResultCode, pData))
		{
		}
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
                    // The activity is fetched through mSelf, and nothing is recorded when that
                    // returns null.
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

		// Resource default for background downloading. loadRequiredPreferences later replaces it
		// with the "downloadsEnabled" preference, which defaults to true.
		mBackgroundDownloadingEnabled = getResources().getBoolean(R.bool.background_downloading);

		// Receiver to detect changes in connectivity
        mConnectionChangeReceiver = new EtvConnectionChangeReceiver();

        // Message receiver for broadcast messages
        mMessageReceiver = new MessageReceiver();

		// Load the normal typeface
        loadTypeface();

        // Keep track of the screen size
        configureScreenMetrics();

		// The layout must be set before any fragment is added to R.id.mainContainer, including the
		// splash below.
		setContentView(R.layout.main);

		// Log the data string of the launching intent
		if (getIntent() != null && getIntent().getDataString() != null)
			ETVApplication.log(TAG, getIntent().getDataString());

        if (pSavedState != null)
		{
			// Must run before the splash check, because it restores mAppConfigurationLoaded, which
			// decides whether a splash is needed. It also reloads the subscribed channels from the
			// saved Bundle.
			restoreFromSavedState(pSavedState);
		}
		
		// Add the splash page while the configuration file is loading
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !mAppConfigurationLoaded
                && getSupportFragmentManager().findFragmentByTag("Splash") == null)
        {
            // The splash is added only on an empty back stack while the configuration is not
            // loaded. After recreation the fragment manager restores its own fragments, the splash
            // among them (it is not on the back stack), and adding again would stack a second one.
            EtvSplashFragment splash = new EtvSplashFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.mainContainer, splash, "Splash");
            ft.commit();
        }
		
		// Initialize the Endless SDK client
		initializeETVClient();

		// Must run before the referral check below, which reads mReferralSource. The A/B and
		// analytics setup that follows also reads the install age, cohorts and channel limit
		// loaded here.
		loadRequiredPreferences();
		
		// On a fresh start the channels come from SharedPreferences. After recreation they were
		// already restored from the instance-state Bundle, so this load is skipped.
		if (pSavedState == null)
			loadUserChannelsFromSubscriptionManager();

        // Set the referral source
        if (!mReferralSource.equals("referrerNotSet"))
		    ETVClient.getInstance().setReferralSource(mReferralSource);

		// Needs mDaysInstalled from the preferences loaded above to decide whether to record the
		// day-one-return event.
		initializeAmazonAbTesting();

		// AppsFlyer
		initializeAppsFlyer();

		// Google analytics
		checkConnectivity();
		// Connectivity is checked first so the Internet-state dimension set during Google
		// Analytics setup reflects the current network.
		initializeGoogleAnalytics();

        // Facebook
        initializeFacebook(pSavedState);

        // Initialize purchase manager
        initializePurchaseManager();
	}

    /** Facebook UI lifecycle helper **/
    /**
     * Used for sharing on Facebook
     */
    UiLifecycleHelper uiLifeCycleHelper;

    /**
     * The activity is both the context and the listener. The purchase manager reports back through
     * onPurchaseManagerConnected, onPurchaseManagerError and onPurchaseManagerDisconnected.
     */
    private void initializePurchaseManager()
    {
    	// Start the purchase manager
		mPurchaseManager = new EtvPurchaseManager(this);
		mPurchaseManager.initialize(this);
    }

	@Override
	public void onDestroy()
	{
        // For Facebook
        if (uiLifeCycleHelper != null)
            uiLifeCycleHelper.onDestroy();

		// Release the purchase manager
		mPurchaseManager.deinitialize();
		// The manager is dropped after deinitialization, and onActivityResult dereferences it
		// without a check, so such calls must not arrive after onDestroy.
		mPurchaseManager = null;
		super.onDestroy();
	}

	/**
	 * Saves state on a worker thread, schedules the download and reactivation alarms, and releases
	 * what onResume set up: both receivers, the open Flurry video event and the handler binding.
	 * The handler is unbound last; processMessage then only logs until onResume binds it again.
	 */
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
			mMessageReceiverRegistered = false;
			unregisterReceiver(mMessageReceiver);
		}

        // Unconditional, because onResume registers this receiver on every resume, which keeps the
        // two calls paired.
        unregisterReceiver(mConnectionChangeReceiver);
        // Close the Flurry video event when pausing
        if (mFlurryVideoEvent != null)
        {
        	// A video event left open would keep timing through the pause, so it is ended here and
        	// the field cleared.
        	FlurryAgent.endTimedEvent(mFlurryVideoEvent);
        	mFlurryVideoEvent = null;
        }

        mHandler.pause();
        mHandler.setActivity(null);
		super.onPause();
	}
	
	@Override
	public void onPostResume()
	{
        // The modal fragment calls this class via interface methods - reset the interaction listener
        EtvModalFragment modalFragment = (EtvModalFragment)getSupportFragmentManager().findFragmentByTag("Modal");
        // onStop removes the modal listener and clears the channel fragment's end-of-channel
        // listener, so both are restored here each time the activity comes forward.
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
		// Binding the handler lets processMessage perform fragment transactions again. The binding
		// comes before processIntent and the other steps below that send messages.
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
        	// Registered only when not already registered; onPause clears the flag when it
        	// unregisters.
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

		// restoreFromSavedState reads these keys back. The loading flag is not saved, so a
		// recreated activity that had not finished loading starts configuration again in
		// onPostResume.
		pOutState.putInt(SI_SHOW_PAYWALL, mShowPaywall);
		pOutState.putBoolean(SI_CONFIG_LOADED, mAppConfigurationLoaded);
		pOutState.putBoolean(SI_SHOW_ONBOARDING, mShowOnboarding);
		pOutState.putLong(SI_LAST_APP_OPEN, mLastAppOpen);
		// Subscribed channels are saved as a Bundle so onCreate can restore them without reading
		// SharedPreferences.
		pOutState.putBundle(SI_USER_CHANNELS, EtvSubscriptionManager.getUserChannelsAsBundle());
		pOutState.putBoolean(SI_ALLOW_SYNC_CELLULAR, mAllowSyncOnCellular);
		pOutState.putInt(SI_APP_STYLE_VARIANT, mAppStyleVariant);
		super.onSaveInstanceState(pOutState);
	}

    /**
     * Sentinel meaning no downloads limit has been chosen yet; appConfigurationLoaded replaces it
     * with the client's limit for the test group. showSettingsFragment divides the value by 1024
     * twice, so 52,428,800 bytes shows as 50 and the sentinel -1 shows as 0.
     */
    private static final long NO_DOWNLOADS_LIMIT = -1;
    private long mDownloadsLimit = NO_DOWNLOADS_LIMIT;
	/**
	 * True until the reengagement variation says otherwise; scheduleReactivation skips scheduling
	 * while it is false.
	 */
	private boolean mScheduleReactivationMessage = true;
	/**
	 * Persisted as "etvFirstTimePlayback", with true as the default.
	 */
	private boolean mFirstTimePlayback;
	/**
	 * Sentinel text for the Google Analytics tracking id; initializeGoogleAnalytics compares the
	 * resource with the same string.
	 */
	private static final String NONE = "NONE";

	// Social sharing
	private boolean sharedOnFacebook;
	/**
	 * Persisted as "sharedOnFacebook" and "sharedOnTwitter"; submitShare sets them.
	 */
	private boolean sharedOnTwitter;
	/**
	 * Set when a tweet task starts; tweet() ignores further requests while it is true.
	 */
	private volatile boolean tweeting;
	/**
	 * When true, shareOnTwitter goes straight to the tweet screen instead of starting OAuth.
	 */
	public boolean twitterAccessGranted;
	/**
	 * Twitter client built by shareOnTwitter; tweet() does nothing until it exists.
	 */
	private Twitter twitter;
	/**
	 * Request token from the OAuth request step. twitterAuthorizationComplete continues only when
	 * the returned oauth_token equals this token's value.
	 */
	private RequestToken twitterRequestToken;
	/**
	 * Verifier parsed from the authorization callback and passed to the access-token task.
	 */
	private String twitterRequestVerifier;
	/**
	 * When true, leaving Settings or another back-stack screen through Back calls hideForeground.
	 */
	private boolean mForegroundVisible;

    @Override
    public void onStart() {
        super.onStart();

        // onStop detaches each listener attached here. Callbacks from the client, subscription
        // manager, login, auth, download and settings components therefore reach this activity
        // only while it is started.
        ETVClient.onStart();
        ETVClient.attachChannelListener(this);
        EtvSubscriptionManager.attachListener(this);
        EtvLoginFragment.attachListener(this);
        EtvLoginCarouselFragment.attachListener(this);
        EtvAuthFragment.attachListener(this);
        EtvDownloadService.attachListener(this);
        EtvSettingsFragment.attachEventListener(this);

        // The timers start with each onStart and are cancelled in onStop, so the five- and
        // ten-minute events measure continuous visible time.
        startSessionTimers();

		// A returning user, meaning one with an earlier save, who has no subscribed channels gets
		// this event.
		if (mLastAppOpen > 0 && EtvSubscriptionManager.getUserChannelCount() == 0)
			logAmazonEvent("returned with 0 channels");
    } // onStart()

    @Override
    public void onStop() {
		if (mLastAppOpen > 0 && EtvSubscriptionManager.getUserChannelCount() == 0)
			logAmazonEvent("exited with 0 channels");

        // Events recorded during the session are submitted to Amazon Insights when the activity
        // stops. mInsightsInstance exists only when testing is enabled, which the flag check
        // ensures.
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

        // Paired with onPostResume, which attaches the same two listeners again when the activity
        // returns.
        EtvModalFragment modalFragment = (EtvModalFragment) getSupportFragmentManager().findFragmentByTag("Modal");
        if (modalFragment != null) modalFragment.removeInteractionListener(this);
        ETVChannelFragment channelFragment = (ETVChannelFragment) getSupportFragmentManager().findFragmentByTag("Channel");
        if (channelFragment != null) channelFragment.setEndOfChannelListener(null);

        FlurryAgent.onEndSession(this);
        if (mAppboySessionOpen) {
            mAppboySessionOpen = Appboy.getInstance(this).closeSession(this);
        }

        // The timers from startSessionTimers are cancelled so their pending minute events do not
        // fire after the activity stops, then purged to drop the cancelled tasks.
        mFiveMinuteTimer.cancel();
        mFiveMinuteTimer.purge();
        mFiveMinuteTimer = null;

        mTenMinuteTimer.cancel();
        mTenMinuteTimer.purge();
        mTenMinuteTimer = null;

        super.onStop();
    } // onStop()

	/**
	 * Adds a cohort name once and republishes the whole list to dimension 2. ArrayList.toString
	 * gives a bracketed, comma-separated value, so adding "a" and then "b" sends "[a]" and then
	 * "[a, b]". When the tracker is null the name is still kept, and it goes out with the list on
	 * a later call made once a tracker exists.
	 */
	private void addGaCohort(String pCohort) {
		// Add entry to cohort ArrayList
		if (!mCohorts.contains(pCohort)) mCohorts.add(pCohort);

		String cohorts = mCohorts.toString();

		// Add cohort information to analytics tracker.
		if (mGaTracker != null) {
			ETVApplication.log("ETVMainActivity", String.format("Setting Google Analytics cohort to %s", cohorts));
			mGaTracker.set(String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_COHORT), cohorts);
		}
	} // addGaCohort()

    /**
     * Installs the YouTube stream picker that matches the connection state. onResume calls this
     * only when some connection exists, after checkConnectivity has refreshed the flags.
     */
    private void determineYouTubePicker() {
		// Off Wi-Fi, pick a lower-quality stream where one is available.
        if (!mConnectedToWifi) {
            ETVClient.setYouTubeVideoPicker(new EtvYouTubeDirectDataTask.VideoPicker() {
                @Override
                public String pick(String[] videoUrls) {
                    // Three or more URLs give index 2, exactly two give index 1 and one gives
                    // index 0; the array must hold at least one URL.
                    int index = 0;
                    if (videoUrls.length > 2) index = 2;
                    else if (videoUrls.length > 1) index = 1;
                    return videoUrls[index];
                } // pick()
            });
        } else {
            // On Wi-Fi the SDK's default picker applies.
            ETVClient.setYouTubeVideoPicker(EtvYouTubeDirectDataTask.DEFAULT_PICKER);
        }
    } // determineYouTubePicker()

    /**
     * Returns the user to the free limit of 6 channels and records non-subscriber state in the
     * subscription manager, in Google Analytics (dimension 7 becomes "0") and in Appboy.
     * onPurchaseManagerConnected calls this whenever the purchase list holds no purchased
     * subscription.
     */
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

	/**
	 * Lifts the channel limit to Integer.MAX_VALUE, stores the plan value 499 in mSubscriberPlan
	 * and in the Appboy "Subscriber" attribute, and sets dimension 7 to "1". savePreferences
	 * persists both values, and initializeGoogleAnalytics later treats a MAX_VALUE limit as a
	 * subscriber.
	 */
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

	/**
	 * Runs when the paywall's accept button is pressed. It logs the acceptance, picks the SKU (the
	 * platform test SKU in debug builds), looks it up in mProductInventory and starts the purchase
	 * with request code 42. The billing result returns through onActivityResult to the purchase
	 * manager, which then calls the listener below.
	 */
	private void enterSubscriptionFlow() {
        final ETVMainActivity mainActivity = mSelf.get();
        if (mainActivity != null) {
            mainActivity.logGaEvent("interface", "paywall accepted", "count", 1L);

            // The Amazon paywall events are recorded only for price-test candidates outside debug
            // builds. The unique play-dialog event is recorded only the first time, as tracked by
            // the persisted mPlayDialogShown.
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
            // With no matching product the flow stops after logging, and nothing is shown to the
            // user.
            if (product == null) ETVApplication.log("ETVMainActivity", "Can't find product!");
            else {
                ETVApplication.log("ETVMainActivity", String.format("Trying to purchase product %s", product.toString()));
                mainActivity.mPurchaseManager.purchase(product, mainActivity, 42,
                    new EtvPurchaseManager.EtvPurchaseManagerPurchaseListener() {
                        @Override
                        public void onPurchaseComplete(EtvPurchase purchase) {
                            ETVApplication.log("ETVMainActivity", "Purchase complete");
                            // A null purchase means the flow produced none, and nothing further
                            // happens.
                            if (purchase != null) {
                                ETVApplication.log("ETVMainActivity", String.format("Successfully purchased item %s", purchase.toString()));
                                // Requires mPurchases to have been filled by the purchase query in
                                // onPurchaseManagerConnected.
                                mainActivity.mPurchases.put(purchase.getSku(), purchase);
                                // The purchase is reported to the server with its order id and raw
                                // purchase data; success and failure are only logged.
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
                                // A purchase of the requested SKU turns on subscriber mode. A
                                // test-SKU purchase that does not match is consumed instead, which
                                // lets the test item be bought again, and is removed from
                                // mPurchases once consumption completes.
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
		// The font is decoded off the main thread into the static mTypeface, so code that reads it
		// must cope with null until this thread finishes.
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
            // "cid" carries an Appboy campaign id in push notification extras; logging it credits
            // that campaign with an opened notification.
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
		// Returns the "url" extra, or null when there are no extras or no such key. onNewIntent
		// stores deep-link data strings under this key.
		String url = null;
		if (extras == null) EtvUtils.w("ETVMainActivity", "No extras to process for a uri");
		else url = extras.getString("url");
		return url;
	} // processExtrasForUri()
	
	/**
	 * Parse the current 'incoming' Intent.
	 */
	private void processIntent() {
        // Turns the pending launch or new intent into immediate actions or pending deep-link
        // state. setIntent(null) takes the intent out first, so later onResume calls do not
        // process it again. The "url" extra is preferred over the data string, and with neither
        // only the push campaign id in the extras is examined.
        Intent intent = getIntent();

        if (intent == null) EtvUtils.w("ETVMainActivity", "No Intent to process");
        else {
			setIntent(null);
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
					if(uriParts.length > 5)
						videoId = uriParts[5];	
				} else if(uri.startsWith(String.format("%s://channel/", "etv.flagship"))) {
					String[] uriParts = uri.split("/");
					action = uriParts[3];
					if(uriParts.length > 4)
						channelId = uriParts[4];
				} else if(uri.startsWith(String.format("%s://web/open", "etv.flagship"))) {
					// The "url" query value is URL-decoded and opened in a web view with the
					// flagship id and the subscribed channel ids appended, so channels "news" and
					// "sports" give "<decoded url>?id=flagship&channels=news,sports". These URIs
					// set no action, so none of the action branches below runs for them.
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
					// Intents without a recognised URI can still carry the action and the ids as
					// plain extras.
					action = intent.getExtras().getString("action");
					channelId = intent.getExtras().getString("channel_id");
					videoId = intent.getExtras().getString("video_id");
				} // if/else

				// With a video, the ids are kept for channelPrepared, which runs the matching
				// pending action when that channel is prepared. The channel's configuration is
				// requested here only if the app configuration has loaded; otherwise
				// appConfigurationLoaded requests it, for a pending autoplay.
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
                        // Intents whose action is "Reactivate" also send a Google Analytics
                        // engagement event naming the channel, for example the label "add channel
                        // news".
                        if (intent.getAction() != null && intent.getAction().equals("Reactivate"))
                            logGaEvent("engagement", "reactivation local msg", String.format("add channel %s", channelId), 1L);

                        // Before configuration has loaded the channel cannot be looked up, so its
                        // id is kept and appConfigurationLoaded subscribes to it later.
                        if (mAppConfigurationLoaded) {
                            EtvSubscriptionManager.subscribe(ETVClient.getChannelById(channelId));
                        } else autoaddChannelId = channelId;
					}
				} else if(channelId == null && action != null) {
					if(action.equals("add")) {
						// "add" without a channel shows the category list so the user can choose
						// one.
						showCategoryList();
					}
				}
			} // if/else
		} // if/else
	} // processIntent()
	
	/**
	 * Subscribes the offline channel again so the user's list reflects the current downloads.
	 * Passing true first rebuilds the offline channel, as onAllDownloadsCompleted does after a
	 * sync, while onResume passes false. Nothing happens when background downloading is off or the
	 * client is not initialized.
	 */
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
        // Only stores the intent, and processIntent handles it in the onResume that follows.
        // Copying an "etv." data string into the "url" extra makes processIntent read it from
        // there first.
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

		// The pending id is cleared after subscribing, so a later preparation of the same channel
		// does not subscribe again.
		EtvSubscriptionManager.subscribe(pChannelInfo);
		autoaddChannelId = null;
	} // autoadd()
	
	/**
	 * Favorites a video contained in an external invitation.
	 * 
	 * @param pChannelInfo ETVChannelInfo
	 */
	private void autofave(ETVChannelInfo pChannelInfo) {
		// Runs only when both pending ids are set and the prepared channel matches. The ids are
		// cleared only once the video is found, so a channel without that video keeps the request
		// for a later preparation.
		if(autofaveChannelId == null || autofaveVideoId == null || !autofaveChannelId.equals(pChannelInfo.getId())) {
			return;
		}
		
		for(int l = 0; l < pChannelInfo.getVideos().size(); l++) {
			ETVVideoInfo video = pChannelInfo.getVideos().get(l);
			if(video.getId().equals(autofaveVideoId)) {
				ETVClient.getInstance().videoFavorited(video);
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
			// The requested video is moved to the front so the channel starts with it; a video id
			// that is not found leaves the order unchanged.
			for(int l = 0; l < pChannelInfo.getVideos().size(); l++) {
				ETVVideoInfo video = pChannelInfo.getVideos().get(l);
				if(video.getId().equals(autoplayVideoId)) {
					if(ETVApplication.getDebugMode())
					Log.d("ETVMainActivity", String.format(
							"channelPrepared: autoplaying %s in channel %s",
							video.getId(), pChannelInfo.getId()));
					
					// if the video we're looking for isn't in the first spot, but in some other mystery position, swap the two.
					if(l > 0) {
						// A swap rather than a shift: videos [a, b, c] with c requested at l = 2
						// become [c, b, a].
						ETVVideoInfo temp = pChannelInfo.getVideos().get(0);
						pChannelInfo.getVideos().set(0, video);
						pChannelInfo.getVideos().set(l, temp);
					} // if
					
					break;
				} // if
			} // for
		} // if
		
		// reset the values
		autoplayChannelId 	= null;
		// The pending state is cleared even when the video was not found, and the channel is then
		// shown starting from its first video.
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
		// As in autofave, the pending share stays set until a prepared channel with that channel
		// id contains the video.
		if(autoshareChannelId == null || autoshareVideoId == null || !autoshareChannelId.equals(pChannelInfo.getId())) {
			return;
		}
		
		// find the video to share
		for(int l = 0; l < pChannelInfo.getVideos().size(); l++) {
			ETVVideoInfo video = pChannelInfo.getVideos().get(l);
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

        // Maps the checker's three statuses onto the two flags; any other status leaves the
        // previous values in place.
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

    /**
     * Screen metrics captured in onCreate and exposed to subclasses; the width also goes to the
     * full category fragment.
     */
    protected float getScreenDensity() {
		return screenDensity;
	}
    protected int getScreenHeight() {
    	return mScreenHeight;
    }
    protected int getScreenWidth() {
    	return mScreenWidth;
    }

    /**
     * Empty hook; onBackPressed calls it when mForegroundVisible is true.
     */
    private void hideForeground() {
    	
    }
    private void hideNoWifiFragment(final boolean pSaveSetting) {
    	// The pop is posted to run on the handler, and it removes the no-Wi-Fi screen only if that
    	// screen is still on top. Saving "noWarningNoWifi" as 1 suppresses the warning from the
    	// next start, when loadRequiredPreferences reads it; the in-memory mShouldShowWifiWarning
    	// is not changed here.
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
    	// Cleared at once, before the posted pop, so showOnboardingFragment can start onboarding
    	// again.
    	mShowingOnboarding = false;
    	if(mHandler != null) {
    		mHandler.post(new Runnable() {
				@Override
				public void run() {
					ETVMainActivity mainActivity = mSelf.get();
					if(mainActivity != null) {
						mainActivity.popFragmentIfOnTop("Onboarding");

						// After onboarding closes, the no-Wi-Fi warning takes priority. Otherwise
						// the category list opens when the user has no real channel, meaning no
						// channels at all or a single channel that is offline, favorites or
						// trending. A user whose only channel is "favorites" goes to the category
						// list, while one with only "news" stays on the current screen.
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

	        // Only a saved dismissal ends onboarding for good. The cleared flag stops
	        // checkInitializationState and onAuthSuccessful from starting it again, and the
	        // preference keeps it off after a restart.
	        if(pSaveSetting) {
	        	mShowOnboarding = false;
		        savePreference("onboarding", 1);
	        }
    	}
    }

    protected void enableEditMode() {
    	// Entering edit mode hides the messages bar and starts a timed Flurry event that
    	// disableEditMode ends. If the home grid is on screen, it switches to editing with the
    	// current channels.
    	if(ETVApplication.getDebugMode()) {
        	Log.v("ETVMainActivity", "enableEditMode");
    	}
    	Appboy.getInstance(this).logCustomEvent("Entered Edit Mode");
    	mEditMode = true;
		hideMessagesBar();
        FlurryAgent.logEvent("Entered Edit Mode", true);
    	ETVGridView gridView = ((ETVGridView) findViewById(R.id.homeGridView));
    	if(gridView != null) {
    		gridView.enterEditMode(EtvSubscriptionManager.getChannels());
    	}
    }
    protected void disableEditMode() {
    	// Does nothing unless edit mode is on, so onPause and onBackPressed can call it in any
    	// state.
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
     * Builds a new map on each call, so callers can add the percent and elapsed keys without
     * touching other events' data.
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
    	// The client loads its configuration from R.string.app_configuration_url unless
    	// startAmazonAbTests replaces the URL, and it reports SDK events to this activity.
    	// onResume initializes it again if the instance is null.
    	ETVClient.Options options = new ETVClient.Options();
    	options.setAppConfigurationUrl(getString(R.string.app_configuration_url));
    	options.setDebugEnabled(ETVApplication.getDebugMode());
    	options.setEventListener(this);
    	ETVClient.initialize(this, options);
    }

    public boolean isConnectedToInternet() {
    	return mConnectedToInternet;
    }

    /**
     * Packs the channels to download into a Bundle with keys "channel_0" to "channel_<n-1>",
     * "num_channels", "limit" and "user_initialized". Favorites and offline are skipped. A channel
     * with substitute channels is replaced by each substitute the client knows that the user is
     * not already subscribed to. For [favorites, news, sports], where sports lists s1 and s2 and
     * s1 is subscribed, the result is channel_0 = news and channel_1 = s2, with num_channels = 2.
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
    	// The limit is in bytes and may be the -1 sentinel when no limit has been chosen.
    	channels.putLong("limit", mDownloadsLimit);
    	channels.putInt("num_channels", numChannels);
    	channels.putBoolean("user_initialized", pUserInitiated);
    	return channels;
    }

    private void scheduleBackgroundDownloading() {
    	if(ETVApplication.getDebugMode()) {
			Log.v("ETVMainActivity", "Scheduling background downloads");
		}
		// The alarm is built on a worker thread with the channel list as it stands at this pause.
		// Later subscription changes reach the download service only after the next pause
		// reschedules it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ETVMainActivity mainActivity = mSelf.get();
				if(mainActivity == null) {
					Log.e("ETVMainActivity", "Activity not present for background downloading setup");
				} else {
					// repeating alarm that starts the download service with the current list of channels
					Intent intent = new Intent(mainActivity, EtvDownloadService.class);
		        	intent.putExtras(mainActivity.generateChannelsForBackgroundDownloading(false));

		        	PendingIntent op = PendingIntent.getService(mainActivity, MORNING_DOWNLOAD, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		        	// Starts from today at 02:00:00 and steps forward four hours at a time until
		        	// the time is no longer in the past. At 09:30 the steps are 02:00, 06:00 and
		        	// 10:00, so the first run is at 10:00.
		        	Calendar cal = Calendar.getInstance();
		        	cal.set(Calendar.HOUR_OF_DAY, MORNING_HOUR);
		        	cal.set(Calendar.MINUTE, MORNING_MINUTE);
		        	cal.set(Calendar.SECOND, 0);

		        	int intervalInHours = 4;
		        	if (intervalInHours > 0) {
		        		while(cal.before(Calendar.getInstance())) {
		        			cal.add(Calendar.HOUR_OF_DAY, intervalInHours);
		        		}
		        	}
		        	// The alarm wakes the device and repeats every INTERVAL_HOUR * 4, which
		        	// matches the four-hour step used above.
		        	AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);

		        	//Set download interval
		        	mgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR * 4, op);
				}
			}
		}).start();
    }

    /**
     * Schedules a one-shot alarm that starts the reactivation service 48 hours after this pause,
     * or one minute after it in debug builds. The extras give the service the install time, this
     * pause's time, the channel count, the session count, the referral source and whether sync is
     * enabled.
     */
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
        					args.putLong("date_app_installed", sharedPreferences.getLong("firstInstallTime", 0));
        					args.putLong("date_last_opened", (new Date()).getTime());
        					args.putInt("channel_count", EtvSubscriptionManager.getUserChannelCount());
        					args.putInt("num_sessions", sharedPreferences.getInt("numSessions", 0));
        					args.putString("referral_source", mainActivity.mReferralSource);
        					args.putBoolean("sync_enabled", mainActivity.mBackgroundDownloadingEnabled);
        					intent.putExtras(args);

        					// The same request code with FLAG_UPDATE_CURRENT each time, so each
        					// pause moves the single reactivation alarm forward instead of adding
        					// another.
        					PendingIntent operation = PendingIntent.getService(mainActivity, PENDING_INTENT_REACTIVATE_48_HOURS, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        					long time;
        					if(ETVApplication.getDebugMode()) {
        						time = System.currentTimeMillis() + (60 * 1000);
        					} else {
        						// 48 * 60 * 60 * 1000 is 172,800,000, which fits in an int before
        						// it is added to the long current time.
        						time = System.currentTimeMillis() + (48 * 60 * 60 * 1000);
        					}
        					ETVApplication.log("ETVMainActivity", String.format("Scheduling reactivation for %d", time) );
        					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        					// From API 19 onward set() may deliver late, so setExact is used there
        					// to keep the exact time.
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

    private void initializeFacebook(Bundle savedInstanceState) {
    	// The Facebook helper needs every lifecycle call forwarded to it, which onResume, onPause,
    	// onSaveInstanceState, onDestroy and onActivityResult do. The status callback only logs.
    	uiLifeCycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
            	ETVMainActivity mainActivity = mSelf.get();
            	if(mainActivity != null) {
            		Log.v("ETVMainActivity", "StatusCallback.call");
            	}
            }
        });
        uiLifeCycleHelper.onCreate(savedInstanceState);
    }

    private void initializeAmazonAbTesting() {
    	// This resource switch governs all Amazon Insights use: when it is false no instance is
    	// created, and logAmazonEvent and onStop skip the client.
    	mAmazonAbTestingEnabled = getResources().getBoolean(R.bool.amazon_ab_testing);
    	if(mAmazonAbTestingEnabled) {
    		// Initialize the AmazonInsights class.
    		if(ETVApplication.getDebugMode()) {
    			Log.v("ETVMainActivity", "Initializing Amazon A/B testing.");
    		}
    		InsightsCredentials credentials = AmazonInsights.newCredentials(getString(R.string.amazon_ab_public_key), getString(R.string.amazon_ab_private_key));
    		InsightsOptions options = AmazonInsights.newOptions(true, true);

    		mInsightsInstance = AmazonInsights.newInstance(credentials, getApplicationContext(), options);

    		// mDaysInstalled is truncated, so 1 means between one and two whole days since the
    		// first install.
    		if(mDaysInstalled == 1) {
    			logAmazonEvent("day one return");
    		}
    	}
    }

    private void initializeAppsFlyer() {
    	// Reports to AppsFlyer with the app's key on each onCreate. The conversion data used for
    	// the referral source is fetched later, in startAppConfiguration.
    	AppsFlyerLib.setAppsFlyerKey(getString(R.string.appsflyer_key));
    	AppsFlyerLib.sendTracking(getApplicationContext());
    }

    private void initializeGoogleAnalytics() {
    	if(ETVApplication.getDebugMode()) {
    		Log.v("ETVMainActivity", "initializeGoogleAnalytics");
    	}
    	String gaId_code=getString(R.string.ga_trackingId);
		// A tracking id of "NONE" turns Google Analytics off: mGaTracker stays null, and every
		// Google Analytics call site in this class checks it before sending.
		if (gaId_code.equals("NONE")) {
			return;
		}
    	GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
    	mGaTracker = googleAnalytics.newTracker(gaId_code);
    	// In debug builds hits are built but not sent, because dry-run mode is on.
    	googleAnalytics.setDryRun(ETVApplication.getDebugMode());

    	if(mGaTracker != null) {
	    	String customFieldLabel = String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_INET_STATE);
	        // These dimensions are set on the tracker, so they accompany every later hit. The
	        // connectivity value is taken only here, at start-up.
	        if (mConnectedToInternet && mConnectedToWifi) {
	        	mGaTracker.set(customFieldLabel, "wifi");
	        } else if (mConnectedToInternet) {
	            mGaTracker.set(customFieldLabel, "cellular");
	        } else {
	            mGaTracker.set(customFieldLabel, "none");
	        }
	        if(EtvUser.isLoggedIn()) {
	        	mGaTracker.set(String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_LOGGED_IN), "1");
	        } else {
	        	mGaTracker.set(String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_LOGGED_IN), "0");
	        }
	        // The subscriber dimension follows the stored channel limit. The purchase query later
	        // overwrites it through enableSubscription or disableSubscription.
	        if ( mUserMaxChannelCount == Integer.MAX_VALUE) {
	        	mGaTracker.set(String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_SUBSCRIBER), "1");
	        } else {
	        	mGaTracker.set(String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_SUBSCRIBER), "0");
	        }
	        // Reinstates the category-channels cohort saved by an earlier run; on a first run,
	        // startAppConfiguration adds it later.
	        if(mCategoryChannelsTester != null) {
	        	addGaCohort(mCategoryChannelsTester);
	        }
	        // Orientation is captured once, at start-up.
	        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	ETVApplication.log("ETVMainActivity", "Setting orientation cohort to 'portrait'");
	        	mGaTracker.set(String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_ORIENTATION), "portrait");
	        } else {
	        	ETVApplication.log("ETVMainActivity", "Setting orientation cohort to 'landscape'");
	        	mGaTracker.set(String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_ORIENTATION), "landscape");
	        }
	        // The daily cohort is the number of whole days between LAUNCH_TIME and the first
	        // install.
	        mGaTracker.set(String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_DAILY_COHORT), Long.toString(mDailyCohort));
	        ETVApplication.log("ETVMainActivity", String.format("User is in daily cohort %d", mDailyCohort));
	        mGaTracker.set(String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_CHANNEL_COUNT), Integer.toString(EtvSubscriptionManager.getUserChannelCount()));
	        ETVApplication.log("ETVMainActivity", String.format("Found %d user channels", EtvSubscriptionManager.getUserChannelCount()));
    	}
    }

    private void loadRequiredPreferences() {
        // Reads every persisted setting used at start-up and applies the channel limit to the
        // subscription manager. Keys absent on a first run fall back to the defaults given here.
        SharedPreferences sharedPreferences = getSharedPreferences(ETVApplication.PREFERENCES, 0);
        if (sharedPreferences != null) {
    		EtvUser.loadFromSharedPreferences(sharedPreferences);
            // A stored 0, or no value, means onboarding has not been finished.
            mShowOnboarding = sharedPreferences.getInt("onboarding", 0) == 0;
            mShouldShowWifiWarning = sharedPreferences.getInt("noWarningNoWifi", 0) == 0;
            // "referrerNotSet" marks an unknown referral; onCreate and startAppConfiguration
            // compare against this text.
            mReferralSource = sharedPreferences.getString("referralSource", "referrerNotSet");
            mIndicatorReturningUser = sharedPreferences.getBoolean("indicatorThumbnailUser", false);
            mUserTestGroup = sharedPreferences.getInt("testGroup", 0);
            mCategoryChannelsTester = sharedPreferences.getString("etvCategoryChannelsTester", null);
            emailAddress = sharedPreferences.getString("emailAddress", null);
            mDownloadsLimit = sharedPreferences.getLong("downloadLimit", NO_DOWNLOADS_LIMIT);
            mLastAppOpen = sharedPreferences.getLong("lastAppOpen", 0);
            // The candidate flags default to true only when mLastAppOpen is 0, so only first-run
            // users enter these tests. savePreferences persists each value, which keeps those
            // users in their tests.
            mOnboarding829 = sharedPreferences.getBoolean("onboardingTest829", mLastAppOpen == 0);
            // Replaces the resource default read in onCreate.
            mBackgroundDownloadingEnabled = sharedPreferences.getBoolean("downloadsEnabled", true);

            // With no saved install time the current time is used, which gives 0 days installed.
            long firstTime = sharedPreferences.getLong("firstInstallTime", System.currentTimeMillis() );
            // Integer division by 86,400,000 ms, so an install three days and five hours after
            // LAUNCH_TIME gives cohort 3.
            mDailyCohort = (firstTime - LAUNCH_TIME) / (24 * 60 * 60 * 1000);
            mDaysInstalled = (System.currentTimeMillis() - firstTime) / (24 * 60 * 60 * 1000);

            mFirstTimePlayback = sharedPreferences.getBoolean("etvFirstTimePlayback", true);

            // Floored at 6: a stored 4 becomes 6, while a subscriber's Integer.MAX_VALUE is kept.
            mUserMaxChannelCount = Math.max(sharedPreferences.getInt("etvMaxChannelCount", 6), 6);
            mSubscriberPlan = sharedPreferences.getInt("etvSubscriberPlan", 0);
            mPaywallPriceTestCandidate = sharedPreferences.getBoolean("etvPaywallPriceTestCandidate930", mLastAppOpen == 0);
            mPlayDialogShown = sharedPreferences.getBoolean("etvPlayDialogShown", false);
            mPaywallPriceTestStarted = sharedPreferences.getBoolean("etvPaywallPriceTestStarted", false);
            mAppStyleTestCandidate = sharedPreferences.getBoolean("etvAppStyleTestCandidate20141015", (mLastAppOpen == 0));
            mSuggestionExperimentUnique = sharedPreferences.getBoolean("etvSuggestionTestUnique", false);

    		EtvSubscriptionManager.setMaxChannelCount(mUserMaxChannelCount);
        }
    }

    private void checkForAppDeprecation() {
    	if(mHandler != null) {
    		// The package lookup is posted to the handler. The upgrade modal is shown when the SDK
    		// reports this version code as deprecated, and nothing happens if the package info
    		// cannot be read.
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
    					if( (packageInfo != null) &&
    						(ETVClient.isAppDeprecated(packageInfo.versionCode)) ) {
    						mainActivity.showModalFragment(R.layout.modal_upgrade);
    					}
    				}
    			}
    		});
    	}
    }
    /**
     * Called each time an initialization bit is set. Once all three are present it requests Home,
     * which is not added to the back stack, and, while onboarding is still due, the screen chosen
     * by the app style variant. MessageHandler drops a second Home request because a fragment with
     * that tag already exists.
     */
    private void checkInitializationState() {
    	if(mHandler != null) {
        	// all three initialization flags (1, 4 and 2) must be set before the channels are reported ready
        	if( ((mState & LOADED_CONFIGURATION) == LOADED_CONFIGURATION) &&
    			((mState & LOADED_CONFIGURATION_VARIANT) == LOADED_CONFIGURATION_VARIANT) &&
    			((mState & LOADED_APP_STYLE_VARIANT) == LOADED_APP_STYLE_VARIANT)) {
        		mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_HOME, MessageHandler.FRAGMENT_TRANSITION_NONE));
        		// The login (4) and login carousel (6) styles open their login screens first; any
        		// other style starts onboarding directly.
        		if(mShowOnboarding) {
        			if (mAppStyleVariant == AMAZON_VALUE_APP_STYLE_LOGIN)
        				mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_LOGIN, MessageHandler.FRAGMENT_TRANSITION_NONE));
        			else if (mAppStyleVariant == AMAZON_VALUE_APP_STYLE_LOGIN_CAROUSEL)
        				mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_LOGIN_CAROUSEL, MessageHandler.FRAGMENT_TRANSITION_NONE));
        			else
        				showOnboardingFragment();
        		}
        	}
    	}
    }

    private void configureScreenMetrics() {
    	// Reads the default display's metrics, whose height and width follow the orientation at
    	// that moment.
    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.density;
        mScreenHeight = metrics.heightPixels;
        mScreenWidth = metrics.widthPixels;
    }

    private void loadUserChannelsFromSubscriptionManager() {
        // The limit grows to cover channels that are already saved, so a free user with 8 saved
        // channels gets a limit of 8 rather than 6.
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

    private void loadUserChannels() {
        // Runs after the app configuration loads. Only subscribed channels that the client now
        // knows and that are not yet loaded have their configuration requested.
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

    public void logOnboardingResults(
            boolean pCommuteCheckbox,
            boolean pWorkCheckbox,
            boolean pHomeCheckbox,
            String pEmailAddress) {
        // A non-empty address becomes the Appboy user and records the submitted-email event; a
        // null or empty address records the skipped-email event.
        if (pEmailAddress != null && pEmailAddress.length() > 0) {
            this.emailAddress = pEmailAddress;
            Appboy.getInstance(ETVMainActivity.this).changeUser(emailAddress);

            logAmazonEvent("submitted email");
        }
        else {
            logAmazonEvent("skipped email");
        }
    }

    private void startAppboySession() {
        // Everything below runs only when openSession reports that a session opened; onStop uses
        // the stored result.
        mAppboySessionOpen = Appboy.getInstance(this).openSession(this);
        if (mAppboySessionOpen) {
            if (this.emailAddress != null) {
                Appboy.getInstance(this).changeUser(emailAddress);
            }
            // Appboy user attributes: the plan value (0 for non-subscribers), the language in
            // lower case and the country in upper case, for example "en" and "US".
            Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute("Subscriber", mSubscriberPlan);
            Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute(
                    "Lang",
                    Locale.getDefault().getLanguage().toLowerCase());
            Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute(
                    "Region",
                    Locale.getDefault().getCountry().toUpperCase());
            // Each feed update passes its unread card count to updateUnreadMessages while the
            // activity is still reachable through mSelf.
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
                if (!channelInfo.getId().equals("favorites")
                        && !channelInfo.getId().equals("offline")) {
                    // Incrementing by 0 leaves an existing count unchanged. Favorites and offline
                    // are left out, and debug builds use the name with the "d" suffix.
                    Appboy.getInstance(this).getCurrentUser().incrementCustomUserAttribute(
                            String.format(
                                    "Channel%s%s",
                                    channelInfo.getId(),
                                    ETVApplication.getDebugMode() ? "d" : ""),
                            0);
                }
            }
            // ChannelCount is the full list size, with the special channels included.
            Appboy.getInstance(this).getCurrentUser().setCustomUserAttribute(
                    "ChannelCount",
                    EtvSubscriptionManager.getChannels().size());

            Appboy.getInstance(this).requestFeedRefresh();
        }
    }

    /**
     * Starts the configuration chain: settle the referral source, then either run the A/B lookups,
     * which load the configuration themselves, or load it directly.
     */
    private void startAppConfiguration() {
        mAppConfigurationLoading = true;

        // With no saved referral, AppsFlyer is asked for conversion data. A five-second timer
        // starts configuration anyway if AppsFlyer has not answered by then, leaving the referral
        // unset.
        if (mReferralSource.equals("referrerNotSet")) {
            ETVApplication.log("ETVMainActivity", "Referrer not set, checking AppsFlyer for one.");
            final Timer appsFlyerTimeout = new Timer();
            final TimerTask appsFlyerTimeoutTask = new TimerTask() {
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
            };
            // TimerTask.cancel returns false once the task has run, and the callbacks below use
            // this to tell whether the timeout has already started configuration. The timeout task
            // runs on the Timer's own thread.
            appsFlyerTimeout.schedule(appsFlyerTimeoutTask, 5000);
            AppsFlyerLib.getConversionData(this, new ConversionDataListener() {
                @Override
                public void onConversionDataLoaded(Map<String, String> conversionData) {
                    ETVMainActivity mainActivity = mSelf.get();
                    if (mainActivity == null) {
                        ETVApplication.log("ETVMainActivity", "Activity stopped while contacting AppsFlyer.");
                    }
                    else {
                        // Cancelling the timeout stops it from starting configuration as well;
                        // once it has run, configuration is already started.
                        boolean timedOut = !appsFlyerTimeoutTask.cancel();
                        appsFlyerTimeout.cancel();
                        appsFlyerTimeout.purge();
                        ETVApplication.log("ETVMainActivity", "Successfully loaded data from AppsFlyer.");
                        String campaign = null;
                        // Every key is written to the debug log, but only "campaign" matters; with
                        // no campaign the user is treated as organic.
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

                            // Organic users are split by test-group parity. Groups 0 and 2 become
                            // "categorychannels" with the tester suffix "in", so
                            // showOnboardingFragment shows category onboarding. Group 3 keeps
                            // "referrerOrganic" and gets the suffix "out".
                            String testerType = "out";

                            if (mainActivity.mUserTestGroup % 2 == 0) {
                                mainActivity.mReferralSource = "categorychannels";
                                testerType = "in";
                            }

                            mainActivity.mCategoryChannelsTester = String.format("categorychannels20141111%s", testerType);
                            addGaCohort(mainActivity.mCategoryChannelsTester);
                        }

                        // Dimension 6 carries the resolved referral source. savePreferences stores
                        // it, so later runs skip AppsFlyer.
                        if (mainActivity.mGaTracker != null) {
                            mainActivity.mGaTracker.set(
                                    String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_APPSFLIER_RFR),
                                    mainActivity.mReferralSource);
                        }
                        mainActivity.logGaEvent("system", "referral tracking", String.format("success/%s", mainActivity.mReferralSource), 1);
                        ETVClient.getInstance().setReferralSource(mainActivity.mReferralSource);
                        ETVApplication.log("ETVMainActivity", String.format("referral source = '%s'", mainActivity.mReferralSource));
                        // After a timeout the referral is still recorded, but configuration is not
                        // started a second time.
                        if (timedOut) {
                            return;
                        }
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
                        // Same timeout handling as on success. The referral source stays
                        // "referrerNotSet", so AppsFlyer is asked again on the next run.
                        boolean timedOut = !appsFlyerTimeoutTask.cancel();
                        appsFlyerTimeout.cancel();
                        appsFlyerTimeout.purge();
                        mainActivity.logGaEvent("system", "referral tracking", "failure", 1);
                        ETVApplication.log("ETVMainActivity", "Failed to load data from AppsFlyer.");
                        if (timedOut) {
                            return;
                        }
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
            // A referral saved by an earlier run skips AppsFlyer entirely.
            ETVApplication.log("ETVMainActivity", String.format("Referrer '%s' already set.", mReferralSource));

            if (mGaTracker != null) {
                mGaTracker.set(
                        String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_APPSFLIER_RFR),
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

    private void startSessionTimers() {

        // Start timers for minute interval logging
        mFiveMinuteTimer = new Timer();
        // One-shot timers, each on its own thread. They fire only if the activity stays started
        // for five and ten minutes, because onStop cancels them.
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

    private void openWebUrl(String pUrl) {
        if (ETVApplication.getDebugMode()) {
            Log.v("ETVMainActivity", String.format("openWebUrl: %s", pUrl));
        }
        // Added straight to the container rather than through the handler, and put on the back
        // stack as "WebView" so Back closes it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        EtvWebViewFragment webViewFragment = new EtvWebViewFragment();
        webViewFragment.setUrl(pUrl);

        ft.setCustomAnimations(
                R.anim.slide_in_from_bottom,
                R.anim.slide_out_to_bottom,
                R.anim.slide_in_from_bottom,
                R.anim.slide_out_to_bottom);
        ft.add(R.id.mainContainer, webViewFragment, "WebView");
        ft.addToBackStack("WebView");
        ft.commit();
    }

    private void popFragmentIfOnTop(String pFragmentName) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        // Pops only when the named entry is on top, so a posted hide cannot remove a screen the
        // user opened in the meantime. With the stack [Onboarding, Settings], a request for
        // "Onboarding" does nothing.
        if (backStackEntryCount > 0 && pFragmentName.equals(fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName())) {
            fragmentManager.popBackStack();
        }
    }

    private void restoreFromSavedState(Bundle pSavedState) {
        ETVApplication.log("ETVMainActivity", "restoreFromSavedState");

        // Each key is checked first, so a Bundle without it keeps the field's current value.
        if (pSavedState.containsKey("user_channels")) {
            ETVApplication.log("ETVMainActivity", "Loading user channels from saved state.");
            EtvSubscriptionManager.loadUserChannelsFromBundle(pSavedState.getBundle("user_channels"));
        }

        if (pSavedState.containsKey("app_config_loaded")) {
            mAppConfigurationLoaded = pSavedState.getBoolean("app_config_loaded");
            // A restored instance is never mid-load, so onPostResume starts configuration again if
            // the saved loaded flag is false.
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

        // An absent key means false, so cellular sync needs the user's consent again.
        mAllowSyncOnCellular = pSavedState.containsKey("allow_sync_cellular") && pSavedState.getBoolean("allow_sync_cellular");

        if (pSavedState.containsKey("app_style_variant")) {
            mAppStyleVariant = pSavedState.getInt("app_style_variant");
        }
    }

    private void savePreferences() {
        // Writes all persisted state on a worker thread and commits once. Fields are read as the
        // thread reaches them, so a value changed after the thread starts may or may not be
        // included.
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
                  // The save time becomes the next run's mLastAppOpen, which channelPrepared
                  // compares with video creation times.
                  editor.putLong("lastAppOpen", System.currentTimeMillis());

                  editor.putBoolean("sharedOnFacebook", mainActivity.sharedOnFacebook);
                  editor.putBoolean("sharedOnTwitter", mainActivity.sharedOnTwitter);

                  editor.putLong("downloadLimit", mainActivity.mDownloadsLimit);
                  editor.putBoolean("downloadsEnabled", mainActivity.mBackgroundDownloadingEnabled);

                  editor.putString("referralSource", mainActivity.mReferralSource);
                  // remove() deletes keys this class does not read, and the deletion takes effect
                  // with the commit below.
                  editor.remove("indicatorReturningUser");
                  editor.putBoolean("indicatorThumbnailUser", mainActivity.mIndicatorReturningUser);
                  editor.putBoolean("onboardingTest829", mainActivity.mOnboarding829);
                  editor.putBoolean("etvFirstTimePlayback", mFirstTimePlayback);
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

                  // Incremented on every save, and a save happens on every pause, so this counts
                  // pauses; scheduleReactivation passes the count to the reactivation service.
                  editor.putInt("numSessions", prefs.getInt("numSessions", 0) + 1);

                  EtvSubscriptionManager.saveFavoritesWithEditor(editor, false);

                  // Save the subscribed channels, with the details of ghost channels stored separately.
                  int numGhostChannels = 0;
                  int numRegularChannels = 0;
                  // Favorites and offline are skipped, and every other channel goes to
                  // "etv_channel_<n>" in list order. Ghost channels also get a prefGhostChannel*
                  // record, while others get "channel_<id>" = true and their watch count.
                  // [favorites, news, g1 (ghost)] gives etv_channel_0 = news, etv_channel_1 = g1
                  // and prefGhostChannelId0 = g1, with etv_channel_count 2 and
                  // prefGhostChannelCount 1.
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
                        editor.putBoolean("channel_" + channelInfo.getId(), true); // 'true' indicates that the channel is not removed.

                        editor.putInt("channelWatched_" + channelInfo.getId(), channelInfo.getWatchedCount());
                      }
                    }
                  }
                  editor.putInt("prefGhostChannelCount", numGhostChannels);
                  editor.putInt("etv_channel_count", numRegularChannels);

                  // Removed channels are written as false after the subscribed ones.
                  // onUserSubscribed takes a channel out of this list, so a resubscribed channel
                  // is not marked as removed.
                  for (ETVChannelInfo channelInfo : mainActivity.mRemovedChannels) {
                    editor.putBoolean("channel_" + channelInfo.getId(), false); // 'false' indicates that the channel was removed.
                    editor.putInt("channelWatched_" + channelInfo.getId(), channelInfo.getWatchedCount());
                  }

                  // commit() writes synchronously on this worker thread and returns whether the
                  // write succeeded.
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


    /**
     * Report the correct screenName to GA for the given fragment.
     *
     * @param pFragmentName (required) String containing the name of the fragment being shown
     */
    private void sendScreenView(String pFragmentName) {
        // Does nothing without a tracker, so Flurry screen events stop as well when Google
        // Analytics is disabled. Each branch picks a GA screen name, a Flurry event and extra
        // Flurry data, and screens without a Flurry name leave mLastFlurryScreen null.
        if ((mGaTracker != null) && (null != pFragmentName)) {
            ETVApplication.log("ETVMainActivity", String.format("Screen view for %s", pFragmentName));

            String gaScreenName = null;
            String flurryScreenName = null;
            Map<String, String> flurryData = new HashMap<String, String>();

            if (pFragmentName.equals("Home")) {
                gaScreenName = "splash";
                flurryScreenName = "Opened Home";
            } else if (pFragmentName.equals("Suggestion")) {
                gaScreenName = "suggestion";
            } else if (pFragmentName.equals("CategoryList")) {
                gaScreenName = "add channel";
                flurryScreenName = "Opened Add Channel";
                // The category list also records two Amazon events each time it is reported.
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
                // When no coaching fragment is found the type stays 0, which gives "coaching0" and
                // "Opened Coaching 0".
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
                // A modal inflating the upgrade layout is reported as "upgrade"; every other
                // modal, including the sync-without-Wi-Fi prompt, counts as the paywall.
                if ((null != modalFragment) &&
                        ((R.layout.modal_upgrade == modalFragment.getArguments().getInt("etvInflatedView")))) {
                    gaScreenName = "upgrade";
                } else {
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
                if ((null != channelFragment) && (null != channelFragment.getChannelInfo())) {
                    ETVChannelInfo channelInfo = channelFragment.getChannelInfo();
                    flurryData.put("channel id", channelInfo.getId());
                    flurryData.put("channel title", channelInfo.getTitle());
                    // The index is the channel's position in the subscription list, or -1 when the
                    // channel is not subscribed.
                    flurryData.put("index", String.format("%d",
                            EtvSubscriptionManager.getChannels().indexOf(channelInfo)));
                }
                flurryScreenName = "Opened Channel";
            }

            // The previous timed screen event ends before the new one starts, so each screen's
            // duration covers only its own time on top.
            if (null != mLastFlurryScreen) {
                FlurryAgent.endTimedEvent(mLastFlurryScreen);
            }
            mLastFlurryScreen = flurryScreenName;
            // Leaving the channel screen ends any open video event, while reporting the channel
            // screen again keeps it open.
            if ((!pFragmentName.equals("Channel")) && (null != mFlurryVideoEvent)) {
                FlurryAgent.endTimedEvent(mFlurryVideoEvent);
                mFlurryVideoEvent = null;
            }
            if (null != flurryScreenName) {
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
        // The native share dialog is used when the Facebook app supports it, and its result comes
        // back through onActivityResult to shareOnFacebookComplete. Otherwise the web feed dialog
        // opens with the active session.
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
            // Tracking the pending call is what lets uiLifeCycleHelper match the later activity
            // result to this dialog.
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
                            ETVMainActivity mainActivity = mSelf.get();
                            if ((null != mainActivity) && (null != mainActivity.getApplicationContext())) {
                                if (error == null) {
                                    // When the story is posted, echo the success
                                    // and the post Id.
                                    final String postId = values.getString("post_id");
                                    // A post id means the story was posted, and only then is the
                                    // share submitted; a null id means the user cancelled.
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
        // The dialog's outcome is read only for the debug log; submitShare runs for each result
        // passed to this method.
        boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
        String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
        String postId = FacebookDialog.getNativeDialogPostId(data);
        if (ETVApplication.getDebugMode()) {
            Log.v("ETVMainActivity",
                String.format("shareOnFacebookComplete: canceled=%s id=%s gesture=%s",
                    Boolean.toString(didComplete), postId, completionGesture));
        }
        submitShare("facebook");
    }

    /**
     * Handle a share on Twitter.
     */
    public void shareOnTwitter() {
        // With access already granted, the tweet screen opens directly. Otherwise a Twitter client
        // is built from the app's OAuth key and secret, and a request-token task starts with a
        // callback URI in the app's own scheme.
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
            // Landscape gets 4 columns, and any other orientation gets 3.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                b.putInt("numColumns", 4);
            } else {
                b.putInt("numColumns", 3);
            }
            // Add the currently subscribed channels to the bundle.
            Object [] objectArray = subscribedIds.toArray();
            // Arrays.copyOf into String[] requires every element of subscribedIds to be a String;
            // any other type throws ArrayStoreException.
            b.putStringArray("subscribedIds", Arrays.copyOf(objectArray,
                    objectArray.length, String[].class));
            b.putBundle("categoryInfo", pCategoryInfo.toBundle());

            b.putInt("screenWidth", getScreenWidth());

            // Slides in from the left, whereas the category list slides in from the right.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_FULL_CATEGORY, MessageHandler.FRAGMENT_TRANSITION_LEFT, b));
            logAmazonEvent("view all channels");
        }
    }

    /**
     * Show the category list page.
     */
    public void showCategoryList() {
        ETVApplication.log("ETVMainActivity", "Showing category list");
        if ((null != mHandler)) {
            // Arguments for the category list: 4 by 2 in landscape and 3 by 2 otherwise, and the
            // user's channel ids as "channel0", "channel1" and so on, with offline and favorites
            // left out. Their count goes in numChannels, multi-selection is on, and both
            // featured-placement flags are false unless the A/B value below sets one.
            Bundle args = new Bundle();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                args.putInt("numColumns", 4);
                args.putInt("numRows", 2);
            } else {
                args.putInt("numColumns", 3);
                args.putInt("numRows", 2);
            }

            int numChannels = 0;
            for (ETVChannelInfo channelInfo : (EtvSubscriptionManager.getChannels())) {
                if (!channelInfo.getId().equals("offline") &&
                    !channelInfo.getId().equals("favorites")) {
                    args.putString(String.format("channel%d", numChannels++), channelInfo.getId());
                }
            }
            args.putInt("numChannels", numChannels);
            args.putBoolean("multiSelect", true);
            args.putBoolean("demoteCnn", false);
            args.putBoolean("promoteBaebleMusic", false);
            args.putInt("layout", R.layout.fragment_category_list);

            if (mAmazonAbTestingEnabled) {
                if (mCategoryListFeatured.equals("promoteBaebleMusic")) {
                    args.putBoolean("promoteBaebleMusic", true);
                } else if (mCategoryListFeatured.equals("demoteCnn")) {
                    args.putBoolean("demoteCnn", true);
                }
            }

            mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_CATEGORY_LIST, MessageHandler.FRAGMENT_TRANSITION_RIGHT, args));
        }
    }

    /**
     * Display the given channel content in a Fragment.
     *
     * @param pChannelInfo (required) the channel to display
     */
    public void showChannel(ETVChannelInfo pChannelInfo) {
        // The channel travels as a Bundle. The channel code is exempt from MessageHandler's
        // duplicate check, so each request adds another channel screen.
        if (null != mHandler) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_CHANNEL, MessageHandler.FRAGMENT_TRANSITION_RIGHT, pChannelInfo.toBundle()));
        }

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
            // Slides in from the bottom; a second request while the menu is open is dropped as a
            // duplicate.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_CHROMECAST_MENU, MessageHandler.FRAGMENT_TRANSITION_BOTTOM));
        }
    }

    /**
     * Show the download fragment.
     */
    public void showDownloadFragment() {
        // Slides in from the bottom, and the request is dropped if a download screen already
        // exists.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_DOWNLOAD, MessageHandler.FRAGMENT_TRANSITION_BOTTOM));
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
        // The version check is posted to the handler, and if the package info cannot be read no
        // modal is shown. Deprecated versions see the upgrade prompt in place of the paywall.
        if (null != mHandler) {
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
            // The layout id travels in "etvInflatedView"; sendScreenView, onPress and onCancel
            // read it back to tell the paywall, upgrade and sync prompts apart.
            args.putInt("etvInflatedView", pLayout);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_MODAL, MessageHandler.FRAGMENT_TRANSITION_BOTTOM, args));
        }
    }

    /**
     * Show the user's settings fragment, pushing it on top of the stack.
     */
    public void showSettingsFragment() {
        // Opens the Me screen with the settings values nested under "settings", rather than the
        // bare settings fragment.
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
            meArgs.putBundle("settings", settingsArgs);

            mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_ME, MessageHandler.FRAGMENT_TRANSITION_BOTTOM, meArgs));
        }
    }

    /**
     * Blur the given bitmap in place with RenderScript.
     */
    @TargetApi(17)
    private void blurBitmap (Bitmap bitmap) {
        // ScriptIntrinsicBlur requires API 17, which the annotation declares, and a radius of 10
        // lies within the intrinsic's allowed range of up to 25. The result is copied back into
        // the same bitmap.
        RenderScript rs = RenderScript.create(this);

        final Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        final Allocation output = Allocation.createTyped(rs, input.getType());
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(10);
        script.setInput(input);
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

            // Connect does nothing, ignore hides the warning and saves the choice, and remind
            // hides it for now only.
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

            // The transaction is posted so it runs on the handler. It adds the warning over the
            // existing screens, with "NoWifi" as both tag and back-stack name.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity mainActivity = mSelf.get();
                    if (null != mainActivity) {
                        mainActivity.showForeground();
                        FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
                        EtvNoWifiFragment fragment = new EtvNoWifiFragment();
                        fragment.setEventListener(eventListener);

                        fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom,
                                R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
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
            // Set before sending, so a second call made before the fragment appears does nothing;
            // hideOnboardingFragment clears it.
            mShowingOnboarding = true;
            // Users in the category-channels test group (the "in" suffix) get category onboarding
            // and none of the arguments built below.
            if ((mCategoryChannelsTester != null) && mCategoryChannelsTester.equals("categorychannels20141111in")) {
                ETVApplication.log("ETVMainActivity", "Showing category onboarding");
                mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_CATEGORY_ONBOARDING, MessageHandler.FRAGMENT_TRANSITION_NONE));
            } else {
                Bundle args = new Bundle();
                // Message and button text depend on the onboarding experiment variant.
                String message = getString(R.string.onboarding_enter_email);
                String buttonText = getString(R.string.onboarding_email_button);
                // Variant texts: "msg_button" changes the message only, while "msg2_button" and
                // "msg" change both message and button. Any other value keeps the string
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

                // Screens passed to the onboarding pager. The two lists differ only in the fourth
                // screen: the email prompt for the button variants and the plain email screen
                // otherwise.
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
                mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_ONBOARDING, MessageHandler.FRAGMENT_TRANSITION_RIGHT, args));
            }
        }
    }

    public void showTweetFragment() {
        if (ETVApplication.getDebugMode()) {
            Log.v("ETVMainActivity", "showTweetFragment");
        }
        // Added directly rather than through the handler, so no duplicate check applies.
        EtvTwitterTweetFragment twitterTweetFragment = new EtvTwitterTweetFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
        fragmentTransaction.add(R.id.mainContainer, twitterTweetFragment, "TwitterTweet");
        fragmentTransaction.addToBackStack("TwitterTweet");
        fragmentTransaction.commit();
    }
    public void showTwitterRequestFragment(RequestToken requestToken ) {
        // Kept so twitterAuthorizationComplete can match the token in the callback and the
        // access-token task can use it.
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
     * Starts the A/B lookups, and each answer is handled on the handler through mSelf. Two of them
     * feed start-up: the referral project sets the configuration-variant bit and loads the
     * configuration, and App Style sets the style bit. Requires mInsightsInstance, and every
     * caller checks that Amazon A/B testing is enabled first.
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
                                                // Only the value 1 schedules the reactivation
                                                // message, and the cohort records which branch the
                                                // user is in.
                                                int messageTestRegime = variations.getVariation("Reengagement")
                                                        .getVariableAsInt("48 hour msg", 0);
                                                EtvUtils.v("ETVMainActivity", String.format("User is in reengagement variant %d",
                                                        messageTestRegime));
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
        // The project is named after the referral source, so the variation is chosen per source.
        // On success or error alike, the configuration-variant bit is set and the configuration
        // loads, so start-up does not stall on a failed lookup.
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
                                            // Returning users record "returned", and first-run
                                            // users record "<referral>_unique", for example
                                            // "referrerOrganic_unique".
                                            if (self.mLastAppOpen > 0) {
                                                self.logAmazonEvent("returned");
                                            } else {
                                                self.logAmazonEvent(String.format("%s_unique", mReferralSource));
                                            }

                                            // Any value other than "flagship" replaces the
                                            // configuration URL before loading.
                                            if (!configVariant.equals("flagship")) {
                                                ETVClient.getInstance()
                                                        .setAppConfigurationUrl(
                                                                String.format(self.getString(R.string.app_config_variant), configVariant));
                                            }
                                            self.mState |= LOADED_CONFIGURATION_VARIANT;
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
                                            self.mState |= LOADED_CONFIGURATION_VARIANT;
                                            ETVClient.getInstance()
                                                    .loadAppConfiguration();
                                        }
                                    }
                                });
                            }
                        }
                );

        // Only App Style candidates wait for this lookup; other users get the no-login style and
        // the bit at once. An error also falls back to the no-login style.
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
                                                self.mAppStyleVariant = variations.getVariation("App Style").getVariableAsInt("app style", AMAZON_VALUE_APP_STYLE_NOLOGIN);
                                                // Either outcome marks bit 2 and re-runs the
                                                // initialization check.
                                                self.mState |= LOADED_APP_STYLE_VARIANT;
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
                                                self.mAppStyleVariant = AMAZON_VALUE_APP_STYLE_NOLOGIN;
                                                self.mState |= LOADED_APP_STYLE_VARIANT;
                                                checkInitializationState();
                                            }
                                        }
                                    });
                                }
                            }
                    );

        }
        else {
            mAppStyleVariant = AMAZON_VALUE_APP_STYLE_NOLOGIN;
            mState |= LOADED_APP_STYLE_VARIANT;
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
                                            // Reads the suggestion flag used by
                                            // onChannelSuggested, which is false when the variable
                                            // is absent.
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
                                            // These events go through the event client directly,
                                            // not through logAmazonEvent, so debug builds record
                                            // them too. The first start in each activity records
                                            // either the returned-user event or, once per install,
                                            // the unique-user event.
                                            if (!mIndicatorTestStarted) {
                                                mIndicatorTestStarted = true;
                                                Event started = mInsightsInstance.getEventClient().createEvent("thumbnail start");
                                                mInsightsInstance.getEventClient().recordEvent(started);
                                                if (mIndicatorReturningUser) {
                                                    Event returnedUser = mInsightsInstance.getEventClient().createEvent("thumbnail returned user");
                                                    mInsightsInstance.getEventClient().recordEvent(returnedUser);
                                                } else {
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
        // Only paywall price candidates query this project, and debug builds force the paywall
        // value to 1.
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
                                                if (ETVApplication.getDebugMode())
                                                    self.mShowPaywall = 1;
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
                                            // "noFavorites" calls setShowFavoritesBug(false), and
                                            // "favoritesData" turns both the bug and the favorites
                                            // data on. Any other value turns the bug on and the
                                            // data off, and the overlay's favorites data is turned
                                            // off in every case.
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
     * Records through Amazon Insights unless in a debug build or with testing off. That check
     * comes first, so mInsightsInstance is not read when it was never created, and onStop submits
     * the recorded events.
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
     * The hit is built and sent later, when the handler runs the posted runnable, and the tracker
     * is read again at that point; nothing is sent when it is null.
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

    /**
     * Builds the JSON body with String.format: the device id and order number are inserted as they
     * are, while JSONObject.quote quotes and escapes the purchase data. The response handler
     * receives the server's answer.
     */
    public void submitPurchase(String orderNumber, String purchaseToken, ETVApiTask.ApiResponseHandler responseHandler) {
        String device = EtvUtils.getUniqueId(ETVMainActivity.this);
        String payment = String.format("{\"device_id\":\"%s\", \"order_number\":\"%s\", \"payload\":%s}", device, orderNumber, JSONObject.quote(purchaseToken));
        ETVApiTask submitPurchase = new ETVApiTask(payment);
        ETVApplication.log("ETVMainActivity", String.format("Submitting purchase %s", orderNumber));
        submitPurchase.setResponseHandler(responseHandler);
        submitPurchase.execute("https://api.example/api/payment");
    }

    public void submitEmailAddress(String emailString, ETVApiTask.ApiResponseHandler responseHandler) {
        String device = EtvUtils.getUniqueId(ETVMainActivity.this);
        // The email is quoted with JSONObject.quote. The address is stored after the request
        // starts and saved on the next pause.
        ETVApiTask submitEmail = new ETVApiTask(String.format("{\"device_id\": \"%s\", \"email\": %s}", device, JSONObject.quote(emailString)));
        Log.d("ETVMainActivity", String.format("Submitting email address for device %s", device));
        submitEmail.setResponseHandler(responseHandler);
        submitEmail.execute("https://api.example/api/register");
        emailAddress = emailString;
    }

    public void submitShare(String service) {
        String device = EtvUtils.getUniqueId(ETVMainActivity.this);
        String submitQuery = String.format("{\"device_id\": \"%s\", \"sharetype\": \"%s\"}", device, service);
        // The matching shared flag is set before the request, whatever its outcome.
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
        // The SDK client gets the first chance at Back; when it reports the press as handled,
        // nothing else happens.
        boolean handled = ETVClient.onBackPressed();
        if (handled)
            return;
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        ETVApplication.log("ETVMainActivity", String.format("Back pressed with %d fragments on the stack",
                getSupportFragmentManager().getBackStackEntryCount()));
        if (stackCount > 0) {
            // During onboarding, Back advances the onboarding pager instead of leaving it. On
            // category onboarding it is ignored until the user subscribes to a channel.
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
            // Past the onboarding checks, Back with screens on the stack turns on full-screen mode
            // before popping.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            // Settings and ordinary screens are popped on the handler. A modal on top goes through
            // onCancel instead, which pops it and logs a paywall cancel for the paywall layout.
            if ("Settings".equals(getSupportFragmentManager()
                    .getBackStackEntryAt(stackCount - 1).getName())) {
                mHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                ETVMainActivity activity = mSelf.get();
                                if (activity != null) {
                                    activity.getSupportFragmentManager().popBackStack();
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
                                    ETVMainActivity activity = mSelf.get();
                                    if (activity != null) {
                                        activity.getSupportFragmentManager().popBackStack();
                                    }
                                }
                            });
                    if (mForegroundVisible)
                        hideForeground();
                }
            }
        } else if (isInEditMode()) {
            // With an empty stack, Back first leaves edit mode, and only a later press reaches the
            // default behaviour of finishing the activity.
            disableEditMode();
        } else
            super.onBackPressed();
    }

    public void enableCoaching() {
        // The coachmark appears the next time the back stack becomes empty; onBackStackChanged
        // clears the flag when it shows it.
        mShowStartWatchingCoachmark = true;
    }
    private void enableOfflineIndicator() {
    }

    public void returnHome() {
        if (mHandler != null) {
            // Posted, then pops every entry immediately in a loop. Home is not on the back stack,
            // so it stays.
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

    public void returnToWaitingLine() {
        // Pops immediately until an entry named "WaitingLine" is on top, where it stops and keeps
        // that entry, or until the stack is empty.
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry =
                    getSupportFragmentManager().getBackStackEntryAt(
                            getSupportFragmentManager().getBackStackEntryCount() - 1);
            if (entry.getName().equals("WaitingLine"))
                break;
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

	/**
	 * Writes a single int on a worker thread with its own commit.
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
		// The Twitter client must exist, which shareOnTwitter ensures, and no tweet may be in
		// progress; otherwise the call does nothing.
		if (twitter != null && !tweeting)
		{
			tweeting = true;
			EtvTwitterTweetTask task = new EtvTwitterTweetTask(twitter);

			task.setTweetHandler(pHandler);
			task.execute(pMessage);
		}
	}

	public void twitterAuthorizationComplete(String pResult)
	{
		// The request screen is closed whenever it exists, before the result is parsed.
		if (getSupportFragmentManager().findFragmentByTag("TwitterRequest") != null)
			getSupportFragmentManager().popBackStack();

		// Everything after the first "?" is split into name=value pairs, so
		// "...?oauth_token=T&oauth_verifier=V" gives token T and verifier V with two pairs
		// processed. Without a "?", indexOf returns -1 and the whole string is parsed. A "denied"
		// pair stops the loop.
		String[] params= pResult.substring(pResult.indexOf("?") + 1).split("&");
		int paramsProcessed = 0;
		String token = "";

		for (String lParam : params)
		{
			String[] lParse = lParam.split("=");

			if (lParse.length == 2 && lParse[0] != null)
			{
				if (lParse[0].equals("denied"))
				{
					Toast.makeText(this, "But whyyyyyy?", Toast.LENGTH_SHORT).show();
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

		// The access token is requested only when both values arrived and the token matches the
		// one from the request step.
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
		// Acts only when the Me button is on screen, and the posted runnable only logs the count.
		EtvButton lBtn = (EtvButton) findViewById(R.id.homeMeButton);
		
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
		if(mHandler != null)
		{
			FlurryAgent.logEvent("Ad Clicked");
			logGaEvent("video", "ad clicked", "count", 1L);
		}
	}

	@Override
	public void appConfigurationFailed(Map<String, Object> pError)
	{
		// The error is logged in debug builds, and the user sees a long toast.
		if(ETVApplication.getDebugMode())
			Log.e("ETVMainActivity", String.format("Failed to retrieve app configuration: %s", pError.get("error")));

		Toast.makeText(this, getString(R.string.error_app_configuration), Toast.LENGTH_LONG).show();
		logGaEvent("system", "load app config", "fail", 1L);
	}
	
	@Override
	public void appConfigurationLoaded()	
	{
		// Marks configuration as done, requests the subscribed channels' configurations, sets the
		// configuration bit and rechecks start-up state. It then takes the downloads limit from
		// the client if none was saved, refreshes an open category list, replays pending autoplay
		// and auto-add deep links, and posts the deprecation check.
		mAppConfigurationLoaded = true;
		mAppConfigurationLoading = false;
		loadUserChannels();
		mState |= LOADED_CONFIGURATION;
		checkInitializationState();
		
		// Load our downloads limit if necessary
		if(mDownloadsLimit == NO_DOWNLOADS_LIMIT)
			mDownloadsLimit = ETVClient.getDownloadsLimit(ETVApplication.TEST_GROUP);
		
		final EtvCategoryListFragment lList = (EtvCategoryListFragment) getSupportFragmentManager().findFragmentByTag("CategoryList");
		
		if(lList != null)
		{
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
		
		// A pending autoplay with a video loads its channel now that configuration exists, and
		// channelPrepared then plays it.
		if(autoplayChannelId != null && autoplayVideoId != null && !autoplayHandled)
			ETVClient.getInstance().loadChannelConfiguration(autoplayChannelId);
		
		if(autoaddChannelId != null)
		{
			// The deferred auto-add subscribes only if the user is not already subscribed, and
			// loads the channel so it can be prepared.
			ETVChannelInfo lChannelInfo = ETVClient.getChannelById(autoaddChannelId);
			
			if(!EtvSubscriptionManager.isSubscribed(lChannelInfo))
			{
				EtvSubscriptionManager.subscribe(ETVClient.getChannelById(autoaddChannelId));
				ETVClient.loadChannelConfiguration(lChannelInfo);
			}
		}

		// Reached through mSelf, so nothing happens if the activity is gone by the time the
		// runnable runs.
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
		// Runs the pending deep-link actions for the prepared channel and tells the home grid to
		// enable it with a new-content marker; the grid update is posted to the handler.
		if(channelInfo != null && mHandler != null)
		{
			if(ETVApplication.getDebugMode())
				Log.v("ETVMainActivity", String.format("Prepared channel %s (%s)", channelInfo.getId(), channelInfo.getTitle()));

			int newVideoCount = 0;

			autofave(channelInfo);
			autoplay(channelInfo);
			autoshare(channelInfo);

			// Only returning users are checked, and videos created after the last save count as
			// new. A count above zero becomes -1 before it reaches the grid, so 3 new videos pass
			// -1 and none passes 0; on a first run, 0 is passed.
			if(mLastAppOpen > 0)
			{
				ETVApplication.log("ETVMainActivity", String.format("Calculating number of videos since last app open for %s (%s).", channelInfo.getTitle(), channelInfo.getId()));

				for(ETVVideoInfo lVideo : channelInfo.getVideos())
				{
					ETVApplication.log("ETVMainActivity", String.format("%d > %d ? %s", lVideo.getCreated(), mLastAppOpen, lVideo.getCreated() > mLastAppOpen));

					if(lVideo.getCreated() > mLastAppOpen)
						newVideoCount++;
				}
				
				if(newVideoCount > 0)
				{
					ETVApplication.log("ETVMainActivity", String.format("Found %d new videos since last app open.", newVideoCount));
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
			// Posted to the handler, then reports the completion to Google Analytics, Flurry as an
			// untimed event, and Amazon.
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
						// "&cd" is the screen name parameter, so the hit names a screen
						// "video/error/<tracking>/<player>/<code>" and carries the channel id in
						// dimension 5.
						if(lMn.mGaTracker != null)
							lMn.mGaTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", String.format("video/error/%s/%d/%d", ETVVideoInfo.trackingFormat(pVideoInfo), pVideoInfo.getPlayer(), pErrorCode)).setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId()).build());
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
		// Runs on the caller's thread without posting; percent and elapsed come from the video's
		// current state as decimal strings.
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
						// FavoritesCount is the size of the favorites channel after the change.
						Appboy.getInstance(lMn).getCurrentUser().setCustomUserAttribute("FavoritesCount", EtvSubscriptionManager.getFavoritesChannel().getVideos().size());
						
						if(lMn.mGaTracker != null)
							lMn.mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("add favorite").setLabel(String.format("%s/%s", pVideoInfo.getId(), pVideoInfo.getTitle())).setValue(1L).setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId()).build());
						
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
							lMn.mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("video requested").setLabel("count").setValue(1L).setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId()).build());
							lMn.mGaTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", String.format("video/loading/%s", ETVVideoInfo.trackingFormat(pVideoInfo))).setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId()).build());
						}
						
						lMn.logAmazonEvent("load video");
						
						// Ends whichever video event is open before starting the timed loading
						// event, so at most one video event is open; playing and pausing do the
						// same.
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
							lMn.mGaTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", String.format("video/pause/%s", ETVVideoInfo.trackingFormat(pVideoInfo))).setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId()).build());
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
							lMn.mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("video played").setLabel("count").setValue(1L).setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId()).build());
							lMn.mGaTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", String.format("video/play/%s", ETVVideoInfo.trackingFormat(pVideoInfo))).setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId()).build());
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
		
		// Sent directly on the caller's thread: a "video loaded" event, plus a timing hit whose
		// value is the load time in milliseconds and whose variable is "<id>/<title>".
		if(mGaTracker != null)
		{
			mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("video loaded").setLabel("count").setValue(1L).setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId()).build());
			mGaTracker.send(new HitBuilders.TimingBuilder().setCategory("playback").setValue(pLoadTimeMs).setVariable(String.format("%s/%s", pVideoInfo.getId(), pVideoInfo.getTitle())).setLabel("loading").setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId()).build());
		}
	}
	
	@Override
	public void videoReachedPosition(final ETVVideoInfo pVideoInfo, final long pPercentComplete)
	{
		final ETVMainActivity lMn = mSelf.get();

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
						
						// Only the exact values 25, 50 and 75 produce events, so 30 produces none.
						// The Flurry data takes percent and elapsed from the video object, not
						// from the parameter.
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
		if(pVideoInfo != null)
		{
			if(mGaTracker != null)
			{
				mGaTracker.send(new HitBuilders.EventBuilder().setCategory("video").setAction("video resumed").setLabel("count").setValue(1L).setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId()).build());
				// The screen view uses the bare tracking string as its name, and a new timed
				// "Video Playing" event replaces the open one.
				mGaTracker.send(new HitBuilders.ScreenViewBuilder().set("&cd", ETVVideoInfo.trackingFormat(pVideoInfo)).setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId()).build());
			}
			
			if(mFlurryVideoEvent != null)
				FlurryAgent.endTimedEvent(mFlurryVideoEvent);
			
			mFlurryVideoEvent = "Video Playing";
			FlurryAgent.logEvent("Video Playing", flurryDataForVideo(pVideoInfo), true);
		}
	}

    @Override
    public void videoSkipBack(ETVVideoInfo pVideoInfo) {
        if (pVideoInfo != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity activity = mSelf.get();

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
                                    .setCustomDimension(GA_CUSTOM_CHANNEL_ID, pVideoInfo.getChannelId())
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
        // Once billing connects, the inventory and the owned purchases are queried. The results
        // decide subscriber mode and fill the maps that enterSubscriptionFlow needs.
        logGaEvent("purchase manager", "state change", "connected", 1);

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

                                // Any subscription ("subs") in purchase state 0, the purchased
                                // state, sets the flag; with no such purchase, subscriber mode is
                                // turned off.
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

                                // In debug builds an owned test purchase also turns subscriber
                                // mode on, after the decision above.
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
        // Each failure reason is sent to Google Analytics as a state-change label, and unlisted
        // reasons become "failed to connect".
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
            // Added on the handler without the duplicate check, with "Syncwall" as the back-stack
            // name.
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
            // With arg1 19, the handler presses Back only when the new onboarding screen is on top
            // or the stack is empty, so a late request cannot close a different screen.
            mHandler.sendMessage(
                    mHandler.obtainMessage(MSG_BACK_REQUEST, MSG_FRAGMENT_NEW_ONBOARDING, 0));
        }
    }

    public void showNewOnboardingFragment() {
        if (mHandler != null) {
            // The handler creates the new onboarding screen only when the category list is on top;
            // otherwise the request is dropped.
            mHandler.sendMessage(
                    mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_NEW_ONBOARDING, MessageHandler.FRAGMENT_TRANSITION_BOTTOM));
        }
    }

    @Override
    public void onSettingsCancelSync() {
        // The toast appears only while a sync is running, but downloads are cancelled and the
        // cancel is logged in every case.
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
        // Only the downloads-enabled key is handled. Any value other than Boolean true turns
        // downloading off, which first cancels a running sync and deletes all downloads.
        if (pKey.equals(getString(R.string.settings_downloads_enabled))) {
            if (pValue instanceof Boolean && ((Boolean) pValue)) {
                mBackgroundDownloadingEnabled = true;
                ETVClient.enableBackgroundDownloading();
            } else {
                mBackgroundDownloadingEnabled = false;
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

        // On success the offline channel is unsubscribed because its videos are gone; on failure
        // the user sees a toast.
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

        // arg1 is 0, so the handler treats this as a plain Back.
        mHandler
                .sendMessage(mHandler
                        .obtainMessage(MSG_BACK_REQUEST));
    }

    @Override
    public void onSettingsSyncDownloads() {
        ETVApplication.log("ETVMainActivity", "onSettingsSyncDownloads");

        // Checked in order: a sync already running, then cellular without consent (which shows the
        // sync-without-Wi-Fi modal), then no channels. Only when all three pass does the sync
        // start.
        if (EtvDownloadService.isSyncing(this)) {
            Toast.makeText(this,
                    getString(R.string.offline_syncing_in_progress),
                    Toast.LENGTH_SHORT).show();
        } else if (!mConnectedToWifi && mConnectedToInternet && !mAllowSyncOnCellular) {
            showModalFragment(R.layout.modal_sync_without_wifi);
        } else if (EtvSubscriptionManager.getChannels().size() == 0) {
            Toast.makeText(this, "You're not subscribed to any channels!", Toast.LENGTH_LONG).show();
        } else {
            // The service start runs on a worker thread: the channel Bundle is built, the offline
            // channel unsubscribed and the seen queue saved before the download service starts.
            // The toast below appears at once, without waiting for the thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity activity = mSelf.get();

                    if (activity == null) {
                        Log.e("ETVMainActivity",
                                "Activity not present for background downloading setup");
                    } else {
                        Intent intent
                                = new Intent(activity, EtvDownloadService.class);
                        intent.putExtras(
                                activity.generateChannelsForBackgroundDownloading(true));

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
        // An empty back stack means Home is showing, since it is never added to the stack.
        // Otherwise the top entry's name, which equals its tag, is reported as the screen.
        int back = getSupportFragmentManager().getBackStackEntryCount();
        if (back == 0) {
            enableOfflineIndicator();
            sendScreenView("Home");

            // A pending coachmark is shown once, the first time the stack empties after
            // enableCoaching.
            if (mShowStartWatchingCoachmark) {
                ETVApplication.log("ETVMainActivity", "Showing 'start watching' coachmark");

                mShowStartWatchingCoachmark = false;

                Bundle extras = new Bundle();
                extras.putInt("coachingType", EtvCoachingFragment.START_WATCHING);
                mHandler.sendMessage(
                        mHandler.obtainMessage(MSG_FRAGMENT_REQUEST, MSG_FRAGMENT_COACHING, MessageHandler.FRAGMENT_TRANSITION_NONE, extras));
            }
        } else {
            String title = getSupportFragmentManager()
                    .getBackStackEntryAt(back - 1)
                    .getName();

            sendScreenView(title);
        }
    }

    @Override
    public void onPress(View pView) {
        // Only the view tagged "modalAccept" acts. The modal is popped immediately, and its layout
        // decides the follow-up: the purchase flow for the paywall, the store page for the upgrade
        // prompt, and cellular consent plus a sync for the sync prompt.
        if (pView.getTag() != null && pView.getTag().equals("modalAccept") && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ETVMainActivity activity = mSelf.get();

                    if (activity != null) {
                        EtvModalFragment modal = (EtvModalFragment)
                                activity.getSupportFragmentManager().findFragmentByTag("Modal");

                        if (modal != null && modal.getArguments() != null) {
                            int layout = modal.getArguments().getInt("etvInflatedView");

                            // Close the modal, then act on the layout it showed
                            activity.getSupportFragmentManager().popBackStackImmediate();

                            if (layout == R.layout.modal_channel_unlimited) {
                                ETVApplication.log("ETVMainActivity", "Attempting purchase...");

                                activity.enterSubscriptionFlow();
                            } else if (layout == R.layout.modal_upgrade) {
                                Uri marketUri = Uri.parse("market://details?id=com.quavetro");
                                Intent marketIntent
                                        = new Intent(Intent.ACTION_VIEW, marketUri);
                                startActivity(marketIntent);
                            } else if (layout == R.layout.modal_sync_without_wifi) {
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
        // Pops the modal. For the paywall layout only, it logs the cancel to Google Analytics, and
        // to Amazon for price-test candidates outside debug builds.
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
                    // A resubscribed channel is taken out of the removed list, so the next save
                    // does not mark it removed; the rest reports the subscription to every
                    // analytics service.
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
                        ETVCategoryListFull fullCategoryFragment
                                = (ETVCategoryListFull) activity.getSupportFragmentManager()
                                .findFragmentByTag("FullCategory");

                        // The Flurry event records where the add happened: the all-channels screen
                        // with its category header, or the category list.
                        if (fullCategoryFragment != null) {
                            channelInfo.put("view", "all channels");
                            channelInfo.put("category", fullCategoryFragment.getCategoryInfo().getHeader());
                        } else {
                            EtvCategoryListFragment categoryListFragment
                                    = (EtvCategoryListFragment) activity.getSupportFragmentManager()
                                    .findFragmentByTag("CategoryList");

                            if (categoryListFragment != null) {
                                channelInfo.put("view", "add channel");
                            }
                        }

                        FlurryAgent.logEvent("Added Channel", channelInfo);

                        // Amazon events are recorded both plain and with the channel id, for
                        // example "add channel" and "add channel news".
                        if (activity.mAmazonAbTestingEnabled) {
                            String event = "add channel";

                            if (ETVApplication.getDebugMode()) {
                                Log.v("ETVMainActivity",
                                        String.format("Recording Amazon A/B testing event %s",
                                                event));
                            }
                            activity.logAmazonEvent(event);
                            activity.logAmazonEvent(String.format("%s %s",
                                    event,
                                    pChannelInfo.getId()));
                        }
                    }
                }
            });
        }
    }
	
	@Override
	public void onUserUnsubscribed(final ETVChannelInfo pChannelInfo)
	{
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run()
				{
					ETVMainActivity mainActivity = mSelf.get();
					if (mainActivity != null) {
						Map<String, String> flurryData = new HashMap<String, String>();
						flurryData.put("channel id", pChannelInfo.getId());
						flurryData.put("channel title", pChannelInfo.getTitle());
						FlurryAgent.logEvent("Removed Channel", flurryData);
						mainActivity.logAmazonEvent("remove channel");
						mainActivity.logAmazonEvent(String.format("remove channel %s", pChannelInfo.getId()));
						if (mGaTracker != null) {
							mGaTracker.send(new HitBuilders.EventBuilder()
								.setCategory("channel")
								.setAction("removed channel")
								.setLabel(String.format("%s/%s", pChannelInfo.getId(), pChannelInfo.getTitle()))
								.setValue(1L)
								.build());
						}
						Appboy.getInstance(mainActivity).logCustomEvent("Channel Removed");
						Appboy.getInstance(mainActivity).getCurrentUser().setCustomUserAttribute("ChannelCount", EtvSubscriptionManager.getChannels().size());
						// Removes the per-channel attribute that onUserSubscribed and
						// startAppboySession create.
						Appboy.getInstance(mainActivity).getCurrentUser().unsetCustomUserAttribute(String.format("Channel%s%s", pChannelInfo.getId(), ETVApplication.getDebugMode() ? "d" : ""));
					}
				}});
		}
	}

	@Override
	public void onEnded() {
		if (mHandler != null) {
			// Sent with arg1 0, which MessageHandler treats as a plain Back.
			mHandler.sendMessage(mHandler.obtainMessage(MessageHandler.MESSAGE_GO_BACK));
		}
	}

	@Override
	public void onLogin()
	{
		if (mHandler != null) {
			Bundle args = new Bundle();
			// "cta" tells the auth screen which action it presents; the handler replaces the login
			// form with it when the form is on top.
			args.putString("cta", "LOGIN");
			mHandler.sendMessage(mHandler.obtainMessage(
					MessageHandler.MESSAGE_SHOW_FRAGMENT,
					MessageHandler.FRAGMENT_AUTH,
					MessageHandler.FRAGMENT_TRANSITION_BOTTOM,
					args));
			logGaEvent("account", "authenticate", "intent to login", 1L);
		}
	}
	
	@Override
	public void onRegister()
	{
		if (mHandler != null) {
			Bundle args = new Bundle();
			args.putString("cta", "SIGN UP");
			mHandler.sendMessage(mHandler.obtainMessage(
					MessageHandler.MESSAGE_SHOW_FRAGMENT,
					MessageHandler.FRAGMENT_AUTH, MessageHandler.FRAGMENT_TRANSITION_BOTTOM, args));
			logGaEvent("account", "authenticate", "intent to register", 1L);
		}
	}
	
	@Override
	public void onSkip()
	{
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(MessageHandler.MESSAGE_GO_BACK));
		}
		// The skip is logged whether or not a handler exists.
		logGaEvent("account", "authenticate", "skip", 1L);
	}
	
	@Override
	public void onAuthFailure()
	{
		logGaEvent("account", "authenticate", "fail", 1L);
		if (mGaTracker != null) {
			// Resets the logged-in dimension 9 to "0".
			mGaTracker.set(String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_LOGGED_IN), "0");
		}
	}
	
	@Override
	public void onAuthSubmitted()
	{
		logGaEvent("account", "authenticate", "attempt", 1L);
	}

	@Override
	public void onAuthSuccessful(String pEmailAddress)
	{
		// Stores the email, marks the user as logged in and sets dimension 9 to "1". The handler
		// then clears the back stack and adds Home back if it is absent, and onboarding starts if
		// it is still due.
		emailAddress = pEmailAddress;			
		EtvUser.loginUser(emailAddress);
		logGaEvent("account", "authenticate", "success", 1L);
		if (mGaTracker != null) {
			mGaTracker.set(String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_LOGGED_IN), "1");
		}
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(MessageHandler.MESSAGE_CLEAR_BACK_STACK));
			if (mShowOnboarding) {
				showOnboardingFragment();
			}
		}
	}

	@Override
	public void onDownloadsStarted(int totalDownloads) 
	{
	}
	
	@Override
	public void onDownloadCompleted(int completedDownloads, int totalDownloads)
	{
	}
	
	@Override
	public void onDownloadsCanceled(EtvDownloadService.CancelReason pCancelReason)
	{
		String pReasonString;
		// Each reason maps to a label, and any unlisted reason becomes "unknown".
		switch (pCancelReason) {
		case ALREADY_SYNCING:
			pReasonString = "already syncing";
			break;
		case FILE_SYSTEM_ERROR:
			pReasonString = "file system error";
			break;
		case NO_CHANNELS:
			pReasonString = "no channels";
			break;
		case NO_DATA_FROM_INTENT:
			pReasonString = "no data from intent";
			break;
		case NO_DATA_LIMIT:
			pReasonString = "no data limit";
			break;
		case NO_VIDEOS:
			pReasonString = "no videos";
			break;
		case SYNCING_DISABLED:
			pReasonString = "syncing disabled";
			break;
		case USER_INACTIVE:
			pReasonString = "user inactive";
			break;
		case USER_REQUESTED:
			pReasonString = "user requested";
			break;
		default:
			pReasonString = "unknown";
			break;
		}
		logGaEvent("system", "cancel downloads", pReasonString, 1L);
		
		ETVApplication.log("ETVMainActivity",
				String.format("Downloads request canceled: %s",
						pReasonString));
	}
	
	@Override
	public void onDownloadsDeleted()
	{
	}
	
	@Override
	public void onAllDownloadsCompleted()
	{
		ETVApplication.log("ETVMainActivity", "Sync complete.");
		// Rebuilds and re-subscribes the offline channel so the new downloads appear, then logs
		// the sync and resets the persisted completed count.
		this.refreshMyDownloads(true);

		logGaEvent("settings", "downloads complete", null, 1L);
		logAmazonEvent("sync completed");
		// All downloads have finished, so the persisted completed count goes back to 0 in the
		// "com_quavetro_sdk" preferences.
		SharedPreferences.Editor editor = this.getSharedPreferences("com_quavetro_sdk", MODE_PRIVATE).edit();
		editor.putInt("completed_downloads", 0);
		editor.apply();
	}

	@Override
	public void onChannelChanged(ETVChannelInfo currentChannelInfo, ETVChannelInfo newChannelInfo)
	{
		// The handler clears the back stack and opens the new channel sliding in from the right.
		logAmazonEvent("channel changed");
		if (mGaTracker != null) {
			logGaEvent("playback", String.format("changed channel/%s/%s", currentChannelInfo.getId(), newChannelInfo.getId()), "count", 1L);
		}
		mHandler.sendMessage(mHandler.obtainMessage(MessageHandler.MESSAGE_CHANGE_CHANNEL, newChannelInfo.toBundle()));
    }

    @Override
	public void onChannelSuggested(ETVChannelInfo currentChannelInfo, ETVChannelInfo suggestedChannelInfo)
	{
		// The first suggestion in each activity starts the experiment: it records a session event
		// and the cohort chosen by mSuggestionExperimentShow, plus the unique event once per
		// install.
		if (!mSuggestionExperimentStarted) {
			ETVApplication.log("ETVMainActivity", "Starting the suggestion experiment");
			mSuggestionExperimentStarted = true;
			logAmazonEvent("channel suggested session");
			if (mSuggestionExperimentShow) {				
				addGaCohort("suggestion20141031show");
			} else {
				addGaCohort("suggestion20141031noshow");
			}
			if (!mSuggestionExperimentUnique) {
				mSuggestionExperimentUnique = true;
				logAmazonEvent("channel suggested unique");
			}
		}
		logAmazonEvent("channel suggested");
		if (mGaTracker != null) {
			logGaEvent("playback", String.format("suggested/%s/%s", currentChannelInfo.getId(), suggestedChannelInfo.getId()), "count", 1L);
		}
		if (mSuggestionExperimentShow) {
			// The suggestion screen receives both channels as Bundles, under "channelInfo" and
			// "substituteInfo".
			Bundle args = new Bundle();
			args.putBundle("channelInfo", currentChannelInfo.toBundle());
			args.putBundle("substituteInfo", suggestedChannelInfo.toBundle());
			mHandler.sendMessage(mHandler.obtainMessage(
					MessageHandler.MESSAGE_SHOW_FRAGMENT,
					MessageHandler.FRAGMENT_SUGGESTION_MODAL,
					MessageHandler.FRAGMENT_TRANSITION_BOTTOM,
					args));
		}
	}
	
	// ----------------------------------------------------------------------
	// Handler Classes
	
	private static class MessageHandler
		extends EtvHandler
	{

		/**
		 * The activity whose fragment manager receives the transactions. It is null between
		 * onPause and onResume, when processMessage only logs. It is cast to ETVMainActivity for
		 * the channel and modal listeners, so only that activity type may be set.
		 */
		protected FragmentActivity mActivity; 
		
		/**
		 * Values of Message.what; each matches an MSG_* constant of the outer class.
		 */
		public static final int MESSAGE_SHOW_FRAGMENT = 1; ///< navigate to a new fragment
		public static final int MESSAGE_GO_BACK = 2; ///< navigate to the previous fragment
		public static final int MESSAGE_CLEAR_BACK_STACK = 3; ///< clear the back stack
		public static final int MESSAGE_CHANGE_CHANNEL = 4; ///< reset the back stack and start a channel
		
		/**
		 * Values of arg1 for MESSAGE_SHOW_FRAGMENT, equal to the outer MSG_FRAGMENT_* codes.
		 * MESSAGE_GO_BACK also reads arg1, for FRAGMENT_NEW_ONBOARDING.
		 */
		public static final int FRAGMENT_CHROMECAST_MENU = 5; ///< navigate to the Chromecast menu fragment
		public static final int FRAGMENT_COACHING = 28; ///< display onboarding coaching fragment
		public static final int FRAGMENT_FULLCATEGORY = 7; ///< display the full category list fragment
		public static final int FRAGMENT_NEWS_FEED = 2; ///< used in messages to navigate to the Appboy NewsFeed fragment
		public static final int FRAGMENT_CHANNEL = 4; ///< used in messages to navigate to the channel-viewing fragment
		public static final int FRAGMENT_CATEGORY_LIST = 3; ///< used in messages to navigate to the category list fragment
		public static final int FRAGMENT_CATEGORY_ONBOARDING = 27; ///< used in messages to navigate to the category onboarding fragment
		public static final int FRAGMENT_HOME = 8; ///< navigate to the Home fragment
		public static final int FRAGMENT_NEW_HOME = 9; ///< navigate to the New Home fragment
		public static final int FRAGMENT_ME = 24; ///< navigate to the Me/Profile fragment
		public static final int FRAGMENT_LOGIN_FORM = 21; ///< navigate to the login form fragment
		public static final int FRAGMENT_LOGIN_CAROUSEL = 23; ///< navigate to the login carousel fragment
		public static final int FRAGMENT_AUTH = 22; ///< navigate to the authentication (login/register) fragment
		public static final int FRAGMENT_MODAL = 10; ///< navigate to the promotion modal
		public static final int FRAGMENT_NEW_ONBOARDING = 19; ///< navigate to the new onboarding fragment
		public static final int FRAGMENT_ONBOARDING = 12; ///< navigate to the onboarding fragment
		public static final int FRAGMENT_SETTINGS = 13; ///< navigate to the Settings fragment
		public static final int FRAGMENT_DOWNLOAD = 25; ///< navigate to the Download fragment
		public static final int FRAGMENT_SUGGESTION_MODAL = 26; ///< navigate to the suggestion modal
		
		/**
		 * Values of arg2; NONE and any unlisted value add the fragment without custom animations.
		 */
		private static final int FRAGMENT_TRANSITION_NONE = 0; ///< show no transition when navigating to a new fragment
		private static final int FRAGMENT_TRANSITION_BOTTOM = 1; ///< slide the new fragment in from the bottom of the screen
		private static final int FRAGMENT_TRANSITION_LEFT = 2; ///< slide the new fragment in from the left of the screen
		private static final int FRAGMENT_TRANSITION_RIGHT = 3; ///< slide the new fragment in from the right of the screen
				
		public MessageHandler()
		{
			
		}
		
		protected final void setActivity(FragmentActivity pActivity)
		{
			mActivity = pActivity;
		}
		
		@Override
		protected boolean storeMessage(Message msg)
		{
			return true;
		}
		
		/**
		 * Handles navigation messages: what selects the action, arg1 the fragment
		 * and arg2 the transition.
		 */
		@Override
		protected void processMessage(Message msg) 
		{
			// Handles each message; when no activity is bound it logs and drops the message. The
			// top back-stack entry is read first because several cases depend on which screen is
			// on top.
			if (mActivity == null)
			{
				Log.e("ETVMainActivity", "No activity reference.");
				return;
			}
			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentManager.BackStackEntry topEntry = null;
			if (fm.getBackStackEntryCount()>0)
			{
				topEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1);
			}
			switch(msg.what)
			{
				// Navigate to a new fragment.
				case MESSAGE_SHOW_FRAGMENT:
				{
					Fragment fragment = null;
					String tag = null;
					// By default the new fragment is added over the current ones and pushed on the
					// back stack under its tag.
					boolean addToBackStack = true;
					boolean shouldReplace = false;
					switch (msg.arg1)
					{
						case FRAGMENT_CHROMECAST_MENU:
						{
							fragment = new EtvChromecastMenuFragment();
							tag = "ChromecastMenu";
							break;
						}
						case FRAGMENT_COACHING:
						{
							fragment = new EtvCoachingFragment();
							tag = "Coaching";
							break;
						}
						case FRAGMENT_FULLCATEGORY:
						{
							fragment = new ETVCategoryListFull();
							tag = "FullCategory";
							break;
						}
						case FRAGMENT_NEWS_FEED:
						{
							fragment = new AppboyFeedFragment();
							tag = "AppboyNewsFeed";
							break;
						}
						case FRAGMENT_CATEGORY_LIST:
						{
							fragment = new EtvCategoryListFragment();
							tag = "CategoryList";
							break;
						}
						case FRAGMENT_CATEGORY_ONBOARDING:
						{
							fragment = new EtvCategoryOnboardingFragment();
							tag = "CategoryOnboarding";
							break;
						}
						case FRAGMENT_CHANNEL:
						{
							ETVChannelFragment channelFragment = new ETVChannelFragment();
							channelFragment.setEndOfChannelListener((ETVMainActivity) mActivity);
							fragment = channelFragment;
							tag = "Channel";
							break;
						}
						case FRAGMENT_HOME:
						{
							fragment = new EtvHomeFragment();
							tag = "Home";
							// Home is added without a back-stack entry, so it stays when
							// everything else is popped, and an empty stack means Home is showing.
							addToBackStack = false;
							ETVApplication.log("ETVMainActivity", "Home fragment request.");
							break;
						}
						case FRAGMENT_NEW_HOME:
						{
							fragment = new EtvNewHomeFragment();
							tag = "Home";
							addToBackStack = false;
							break;
						}
						case FRAGMENT_ME:
						{
							fragment = new EtvMeFragment();
							tag = "Me";
							break;
						}
						case FRAGMENT_MODAL:
						{
							EtvModalFragment modal = new EtvModalFragment();
							modal.addInteractionListener((ETVMainActivity) mActivity);
							fragment = modal;
							tag = "Modal";
							break;
						}
						case FRAGMENT_NEW_ONBOARDING:
						{
							// The new onboarding screen is created only over the category list;
							// otherwise fragment stays null and the message does nothing.
							if (topEntry != null && topEntry.getName().equals("CategoryList"))
							{
								fragment = new EtvNewOnboardingFragment();
								tag = "NewOnboarding";
							}
							break;
						}
						case FRAGMENT_LOGIN_FORM:
						{
							fragment = new EtvLoginFragment();
							tag = "Login";
							break;
						}
						case FRAGMENT_AUTH:
						{
							fragment = new EtvAuthFragment();
							tag = "Auth";
							// Over the login form, the auth screen replaces the form instead of
							// stacking on top of it.
							if (topEntry != null && topEntry.getName().equals("Login"))
							{
								shouldReplace = true;
							}
							break;
						}
						case FRAGMENT_ONBOARDING:
						{
							fragment = new EtvOnboardingFragment();
							tag = "Onboarding";
							break;
						}
						case FRAGMENT_SETTINGS:
						{
							fragment = new EtvSettingsFragment();
							tag = "Settings";
							break;
						}
						case FRAGMENT_LOGIN_CAROUSEL:
						{
							fragment = new EtvLoginCarouselFragment();
							tag = "LoginCarousel";
							break;
						}
						case FRAGMENT_DOWNLOAD:
						{
							fragment = new EtvDownloadFragment();
							tag = "Download";
							break;
						}
						case FRAGMENT_SUGGESTION_MODAL:
						{
							fragment = new EtvSuggestionFragment();
							tag = "Suggestion";
							break;
						}
					}
					if (fragment != null)
					{
						// A fragment whose tag already exists is not added again, except for the
						// channel screen: two Settings requests give one Settings screen, while
						// two channel requests give two channel screens.
						Fragment duplicate = fm.findFragmentByTag(tag);
						if (duplicate == null || msg.arg1 == MessageHandler.FRAGMENT_CHANNEL)
						{
							Log.v("ETVMainActivity", String.format("Received Fragment request for \"%s\".", tag));
							// The Bundle in obj, when there is one, becomes the fragment's
							// arguments.
							if (msg.obj != null && msg.obj instanceof Bundle)
							{
								fragment.setArguments((Bundle)msg.obj);
							}
							FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
							if (msg.arg2 == FRAGMENT_TRANSITION_BOTTOM) {
								transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
							} else if (msg.arg2 == FRAGMENT_TRANSITION_LEFT) {
								transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_left);
							} else if (msg.arg2 == FRAGMENT_TRANSITION_RIGHT) {
								transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_right);
							}
							if (shouldReplace) {
								transaction.replace(R.id.mainContainer, fragment, tag);
							} else {
								transaction.add(R.id.mainContainer, fragment, tag);
							}
							if (addToBackStack)
							{
								transaction.addToBackStack(tag);
							}
							transaction.commit();
						} else {
							ETVApplication.log("ETVMainActivity", "Transaction aborted due to duplicate fragment on stack.");
						}
					}
					break;
				}
				// Navigate to previous fragment.
				case MESSAGE_GO_BACK:
				{
					if (mActivity != null)
					{
						// Presses Back unless this is a new-onboarding request (arg1 19) while
						// some other screen is on top. An empty stack, or any other arg1, goes
						// back.
						if (topEntry == null || msg.arg1 != FRAGMENT_NEW_ONBOARDING || topEntry.getName().equals("NewOnboarding"))
						{
							mActivity.onBackPressed();
						}
					}
					break;
				}
				// Clear the Back Stack.
				case MESSAGE_CLEAR_BACK_STACK:
				{
					if (mActivity != null)
					{
						// Every entry is popped immediately, and Home, which is not on the stack,
						// remains. If no Home fragment exists afterwards, one is requested.
						FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
						while(mActivity.getSupportFragmentManager().getBackStackEntryCount()>0)
						{
							mActivity.getSupportFragmentManager().popBackStackImmediate();
						}
						transaction.commit();
						if (mActivity.getSupportFragmentManager().findFragmentByTag("Home") == null) {
							sendMessage(obtainMessage(MESSAGE_SHOW_FRAGMENT, FRAGMENT_HOME, 0));
						}
					}
					break;
				}
				// Reset the back stack and start the given channel.
				case MESSAGE_CHANGE_CHANNEL:
				{
					if (mActivity != null)
					{
						FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
						while(mActivity.getSupportFragmentManager().getBackStackEntryCount()>0)
						{
							mActivity.getSupportFragmentManager().popBackStackImmediate();
						}
						transaction.commit();
						// The channel is decoded only for the log; the same Bundle is passed on as
						// obj to a show-channel request that slides in from the right.
						ETVChannelInfo channelInfo = ETVChannelInfo.fromBundle((Bundle) msg.obj);
						ETVApplication.log("ETVMainActivity", String.format("Message to change channel to %s (%s).",
								channelInfo.getTitle(),
								channelInfo.getId()));
						sendMessage(obtainMessage(MESSAGE_SHOW_FRAGMENT, MessageHandler.FRAGMENT_CHANNEL, MessageHandler.FRAGMENT_TRANSITION_RIGHT, msg.obj));
					}
					break;
				}
			}
		}
		
		
	}

} // class ETVMainActivity extends FragmentActivity ... {
