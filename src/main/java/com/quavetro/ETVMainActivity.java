package com.quavetro;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import com.quavetro.sdk.ETVChannelPager;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVEventListener;
import com.quavetro.sdk.EtvModalFragment;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;
import com.quavetro.sdk.purchase.EtvPurchaseManager;
import com.quavetro.sdk.settings.EtvSettingsFragment;
import com.quavetro.sdk.user.EtvAuthFragment;
import com.quavetro.sdk.user.EtvLoginInteractionListener;

/**
 * Implements every SDK listener interface it answers, so this one activity is the callback target
 * for channel paging, settings, back-stack changes, modal and purchase prompts, subscriptions,
 * login and auth screens, downloads and channel changes. Removing an interface stops it from being
 * passed where that listener type is required.
 */
public class ETVMainActivity extends FragmentActivity implements ETVEventListener, EtvSettingsFragment.EventListener, FragmentManager.OnBackStackChangedListener, EtvModalFragment.InteractionListener, EtvSubscriptionManager.EventListener, EtvPurchaseManager.InteractionListener, ETVChannelPager.EndOfChannelListener, EtvLoginInteractionListener, EtvAuthFragment.InteractionListener, EtvDownloadService.Listener, ETVClient.ChannelListener {

    /**
     * Format string with one %d, so it needs an integer argument. String.format throws
     * IllegalFormatConversionException on a non-integer and MissingFormatArgumentException when
     * the argument is left out.
     */
    private static final String FLURRY_EVENT_OPENED_COACHING        = "Opened Coaching %d";
    private static final String FLURRY_EVENT_OPENED_SETTINGS        = "Opened Settings";
    private static final String FLURRY_EVENT_OPENED_HOME            = "Opened Home";
    private static final String FLURRY_EVENT_OPENED_CHROMECAST_MENU = "Opened Chromecast Menu";
    private static final String FLURRY_EVENT_OPENED_ALL_CHANNELS    = "Opened All Channels";
    private static final String FLURRY_EVENT_OPENED_ADD_CHANNEL     = "Opened Add Channel";
    private static final String FLURRY_EVENT_OPENED_CHANNEL         = "Opened Channel";
    /**
     * The constant is named for a modal, but the event is reported under the text "Opened
     * Paywall".
     */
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
    /**
     * The percentages are part of the fixed event names, so each threshold is its own event and is
     * not a parameter.
     */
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
     * Parameter keys attached to the event names above. Changing a key string changes what is
     * recorded, even though the Java name stays the same.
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
     * Each action takes two %s arguments. With fewer, String.format throws
     * MissingFormatArgumentException.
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
    /**
     * The protected constants can also be reached from subclasses and the package, so renaming or
     * changing them affects code beyond this class.
     */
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

    private static final String GA_LABEL_FAIL               = "fail";
    /**
     * Needs one %s argument, and the result is reported as the label.
     */
    private static final String GA_LABEL_ADD_CHANNEL        = "add channel %s";
    private static final String GA_LABEL_CONNECTED          = "connected";
    private static final String GA_LABEL_DISCONNECTED       = "disconnected";
    private static final String GA_LABEL_SKIP               = "skip";
    private static final String GA_LABEL_BILLING_NOT_SUPPORTED = "billing not available";
    /**
     * One %s argument after "success/". Failure and timeout use the fixed labels below.
     */
    private static final String GA_LABEL_APPSFLYER_SUCCESS  = "success/%s";
    private static final String GA_LABEL_APPSFLYER_FAILURE  = "failure";
    private static final String GA_LABEL_APPSFLYER_TIMEOUT  = "timeout";
    private static final String GA_LABEL_FAILED_CONNECT     = "failed to connect";

    private static final String APPBOY_EVENT_CHANNEL_ADDED  = "Channel Added";
    private static final String APPBOY_EVENT_CHANNEL_REMOVED = "Channel Removed";
    private static final String APPBOY_EVENT_FAVORITE_ADDED  = "Favorite Added";
    private static final String APPBOY_EVENT_FAVORITE_REMOVED = "Favorite Removed";
    private static final String APPBOY_ATTR_LANGUAGE        = "Lang";
    private static final String APPBOY_ATTR_REGION          = "Region";
    private static final String APPBOY_ATTR_SUBSCRIBER      = "Subscriber";
    /**
     * Takes two arguments and joins them with no separator. For example,
     * String.format(APPBOY_ATTR_CHANNEL, "X", "3") gives "ChannelX3".
     */
    private static final String APPBOY_ATTR_CHANNEL         = "Channel%s%s";
    private static final String APPBOY_ATTR_CHANNEL_COUNT   = "ChannelCount";
    private static final String APPBOY_ATTR_FAVORITES_COUNT = "FavoritesCount";

    /**
     * Fragment tags. They must stay unique among themselves, because a lookup by a shared tag
     * could return a different fragment than the one meant.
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
     * The app-style codes are not in declaration order: no-login is 5, login is 4 and carousel is
     * 6. Renumbering or reordering them by position would change which style each value selects.
     */
    private static final int AMAZON_VALUE_APP_STYLE_NOLOGIN = 5;

    private static final int AMAZON_VALUE_APP_STYLE_LOGIN   = 4;

    private static final int AMAZON_VALUE_APP_STYLE_LOGIN_CAROUSEL = 6;

    /**
     * Codes for the 48-hour message variable. 0 means no message and 1 means the add-channel
     * message.
     */
    private static final int AMAZON_VALUE_48_HOUR_MESSAGE_ADD_CHANNEL = 1;
    private static final int AMAZON_VALUE_48_HOUR_MESSAGE_NONE = 0;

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
    /**
     * Each of these "with id" forms takes one %s. The plain forms next to them take no argument.
     */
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

    private static final String AMAZON_EVENT_CHANNEL_SUGGESTION = "channel suggested";
    private static final String AMAZON_EVENT_CHANNEL_SUGGESTION_SESSION = "channel suggested session";

    private static final String AMAZON_EVENT_CHANNEL_SUGGESTION_UNIQUE = "channel suggested unique";

    private static final String AMAZON_EVENT_PRICE_PAYWALL_CANDIDATE_UNIQUE = "price paywall candidate unique";
    private static final String AMAZON_EVENT_MINUTES_FIVE = "minutes five";
    private static final String AMAZON_EVENT_MINUTES_TEN = "minutes ten";
    private static final String AMAZON_EVENT_PLAY_DIALOG_SHOWN = "play dialog shown";
    private static final String AMAZON_EVEN_PLAY_DIALOG_SHOWN_UNIQUE = "play dialog shown unique";

    private static final String AMAZON_VARIATION_CATEGORY_LIST = "Channel Picker";
    private static final String AMAZON_VARIATION_APP_STYLE = "App Style";
    private static final String AMAZON_VARIATION_PLAYBACK = "Playback";
    /**
     * Holds the same text as AMAZON_VALUE_SHOW_FAVORITES_DATA, but one is a variable name and the
     * other a value. Changing one does not require changing the other.
     */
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
    private static final String AMAZON_VARIABLE_CONFIG_URL = "config";
    private static final String AMAZON_VALUE_CONFIG_DEFAULT = "flagship";

    /**
     * Shared value text, kept separate from the per-variable values that follow.
     */
    private static final String AMAZON_VALUE_CONTROL = "control";
    /**
     * Same string as AMAZON_VARIABLE_FAVORITESDATA, but used in the value role.
     */
    private static final String AMAZON_VALUE_SHOW_FAVORITES_DATA = "favoritesData";
    private static final String AMAZON_VALUE_FEATURED_NONE = "none";
    private static final String AMAZON_VALUE_FEATURED_DEMOTE_CNN = "demoteCnn";
    private static final String AMAZON_VALUE_FEATURED_PROMOTE_BAEBLE = "promoteBaebleMusic";

    /**
     * Variable name whose possible values are the three message and button codes listed below.
     */
    private static final String AMAZON_VARIABLE_SUGGESTION = "suggestion";
    private static final String AMAZON_VALUE_NEW_MESSAGE = "msg";
    private static final String AMAZON_VALUE_BUTTON = "msg_button";
    private static final String AMAZON_VALUE_BUTTON2 = "msg2_button";

    private static final String AMAZON_VARIABLE_APP_STYLE = "app style";

    private static final String AMAZON_VARIABLE_48_HOUR_MESSAGE = "48 hour msg";

    private static final String AMAZON_VARIABLE_SHOW_PAYWALL = "paywall";

    // Builds a Google Analytics custom dimension key from its index.
    protected static final String GA_CUSTOM_FIELD_FMT = "&cd%d";

    /**
     * Custom dimension indices, turned into keys with GA_CUSTOM_FIELD_FMT. For example,
     * String.format(GA_CUSTOM_FIELD_FMT, GA_CUSTOM_INET_STATE) gives "&cd1". Each index from 1 to
     * 9 is used exactly once, so a new dimension needs an unused number. Reusing one makes two
     * values land in the same dimension.
     */
    protected static final int GA_CUSTOM_INET_STATE = 1;
    /**
     * Values for the internet-state dimension at index 1: none, cellular or wifi.
     */
    protected static final String GA_CUSTOM_INET_STATE_NONE = "none";
    protected static final String GA_CUSTOM_INET_STATE_CELL = "cellular";
    protected static final String GA_CUSTOM_INET_STATE_WIFI = "wifi";

    /**
     * Cohort and daily cohort occupy separate dimensions, 2 and 3.
     */
    protected static final int GA_CUSTOM_COHORT = 2;
    protected static final int GA_CUSTOM_DAILY_COHORT = 3;

    /**
     * Dimension values are strings, not booleans. "0" means no and "1" means yes for both the
     * subscriber and the authenticated flags, so the two pairs are interchangeable in value but
     * are kept apart by name.
     */
    private static final String GA_CUSTOM_VALUE_NOT_SUBSCRIBER = "0";
    private static final String GA_CUSTOM_VALUE_NOT_AUTHENTICATED = "0";
    private static final String GA_CUSTOM_VALUE_SUBSCRIBER = "1";
    private static final String GA_CUSTOM_VALUE_AUTHENTICATED = "1";
    protected static final int GA_CUSTOM_CHANNEL_COUNT = 4;
    protected static final int GA_CUSTOM_CHANNEL_ID = 5;
    protected static final int GA_CUSTOM_APPSFLIER_RFR = 6;
    protected static final int GA_CUSTOM_SUBSCRIBER = 7;
    protected static final int GA_CUSTOM_LOGGED_IN = 9;
    /**
     * Orientation is 8 and logged-in is 9, so the declaration order does not follow the index
     * order. Match on the number, not on position.
     */
    protected static final int GA_CUSTOM_ORIENTATION = 8;

    protected static final String GA_CATEGORY_ACCOUNT = "account";
    protected static final String GA_CATEGORY_CHANNEL = "channel";
    protected static final String GA_CATEGORY_ENGAGEMENT = "engagement";
    protected static final String GA_CATEGORY_INTERFACE = "interface";
    protected static final String GA_CATEGORY_PLAYBACK = "playback";
    protected static final String GA_CATEGORY_SETTINGS = "settings";
    private static final String GA_CATEGORY_PURCHASE_MANAGER = "purchase manager";
    protected static final String GA_CATEGORY_SYSTEM = "system";
    protected static final String GA_CATEGORY_VIDEO = "video";
    /**
     * Two %s arguments joined by a slash. For example, String.format(GA_LABEL_CHANNEL, "a", "b")
     * gives "a/b".
     */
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
     * The only public constant in this block. The action names after it are private to this class.
     */
    public static final String EXTERNAL_ACTION_URI = "etv.flagship";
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
}
