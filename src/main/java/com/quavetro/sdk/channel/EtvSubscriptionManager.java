package com.quavetro.sdk.channel;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVVideoInfo;
import com.quavetro.sdk.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Static facade over a lazily created singleton that tracks the user's channel list, the set of
 * subscribed channel IDs and the favorites channel. In the channel list the offline channel is
 * kept at index 0 and favorites just after it, with other channels appended after them.
 */
public class EtvSubscriptionManager
{
    /**
     * <p>Constant representing success</p>
     */
    public static final int SUCCESS = 0;


    /**
     * <p>Constant representing that the channel is not subscribed</p>
     */
    public static final int NOT_SUBSCRIBED = 1;


    /**
     * <p>Constant representing failure to unsubscribe</p>
     */
    public static final int FAILED_TO_UNSUBSCRIBE = 2;


    /**
     * <p>Constant representing that the channel is already subscribed</p>
     */
    public static final int ALREADY_SUBSCRIBED = 3;


    /**
     * <p>Constant representing failure to subscribe</p>
     */
    public static final int FAILED_TO_SUBSCRIBE = 4;


    /**
     * <p>Constant representing a failure to subscribe due to there being an empty channel</p>
     */
    public static final int FAILED_EMPTY_CHANNEL = 5;


    /**
     * <p>Constant representing a failure to subscribe due to having reached the channel limit</p>
     */
    public static final int FAILED_CHANNEL_LIMIT = 6;


    /**
     * <p>Favorites channel ID</p>
     */
    public static final String FAVORITES_CHANNEL_ID = "favorites";


    /**
     * <p>Offline channel ID</p>
     */
    public static final String OFFLINE_CHANNEL_ID = "offline";


    /**
     * <p>Maximum number of favorites allowed</p>>
     */
    public static final int MAX_FAVORITES = 25;


    /**
     * <p>
     *     XML key structure for storing the channel count
     * </p>
     */
    protected static final String SP_CHANNEL_COUNT = "etv_channel_count";


    /**
     * <p>
     *     XML key structure for storing a specific channel
     * </p>
     */
    protected static final String SP_CHANNEL_N = "etv_channel_%d";


    /**
     * <p>
     *     Bundle key for storing how many user channels were saved
     * </p>
     */
    private static final String B_NUM_USER_CHANNELS = "user_channel_count";


    /**
     * <p>
     *     Bundle key structure for storing a specific channel
     * </p>
     */
    private static final String B_CHANNEL_N = "user_channel_%d";


    /**
     * <p>
     *     Title of the Favorites channel
     * </p>
     */
    private static final String FAVORITES_CHANNEL_TITLE = "Favorites";


    /**
     * <p>
     *     Favorite video file external ID key
     * </p>
     */
    private static final String FAVORITE_N_EXTERNAL_ID = "favorite_exid_%d";


    /**
     * <p>
     *     Favorite video file external URL key
     * </p>
     */
    private static final String FAVORITE_N_EXTERNAL_URL = "favorite_external_url_%d";


    /**
     * <p>
     *     Favorite video file ID key
     * </p>
     */
    private static final String FAVORITE_N_ID = "favorite_id_%d";


    /**
     * <p>
     *     Favorite logo's drawable resource ID key for when no logo URL is provided
     * </p>
     */
    private static final String FAVORITE_N_LOGO_RESOURCE_ID = "favorite_logo_resource_%d";


    /**
     * <p>
     *     Favorite logo's URL key
     * </p>
     */
    private static final String FAVORITE_N_LOGO_URL = "favorite_logo_url_%d";


    /**
     * <p>
     *     Favorite video file player API key
     * </p>
     */
    private static final String FAVORITE_N_PLAYER = "favorite_player_%d";


    /**
     * <p>
     *     Favorite video file thumbnail URL key
     * </p>
     */
    private static final String FAVORITE_N_THUMBNAIL_URL = "favorite_thumbnail_url_%d";


    /**
     * <p>
     *     Favorite video file title key
     * </p>
     */
    private static final String FAVORITE_N_TITLE = "favorite_title_%d";


    /**
     * <p>
     *     Favorite video file URL key
     * </p>
     */
    private static final String FAVORITE_N_VIDEO_URL = "favorite_video_url_%d";


    /**
     * <p>Log tag</p>
     */
    private static final String TAG = "EtvSubscriptionManager";


    /**
     * <p>The maximum number of channels allowed</p>
     */
    private static volatile int mMaxChannelCount = EtvSubscriptionManager.DEFAULT_MAX_CHANNEL_COUNT;


    /**
     * <p>The default maximum number of channels</p>
     */
    public static final int DEFAULT_MAX_CHANNEL_COUNT = 6;


    /**
     * <p>
     *     Keep track of the singleton instance
     * </p>
     */
    private static EtvSubscriptionManager mInstance = null;


    /**
     * <p>Keep track of whether channels are currently loading</p>
     */
    private volatile boolean mChannelsLoading;


    /**
     * <p>Keep track of whether the user channels have been loaded</p>
     */
    private volatile boolean mChannelsLoaded;


    /**
     * <p>Keep track of all the event listeners that are registered with this manager</p>
     */
    private final ArrayList<WeakReference<EventListener>> mEventListenerRefs;


    /**
     * <p>Keep track of the Channel IDs of all the subscribed channels</p>
     */
    private final HashSet<String> mSubscribedIds;


    /**
     * <p>Keep track of the user channels that are saved in shared preferences</p>
     */
    private final ArrayList<ETVChannelInfo> mUserChannels;


    /**
     * <p>Keep track of this user's favorites</p>
     */
    private final ETVChannelInfo mFavoritesChannel;


    /**
     * <p>Keep track of the IDs of the videos that the user has favorited</p>
     */
    private final HashSet<String> mFavoritesIds;


    /**
     * <p>
     *     Constructs an EtvSubscriptionManager
     * </p>
     */
    private EtvSubscriptionManager()
    {
        // Initialize class variables
        mSubscribedIds = new HashSet<>();
        mEventListenerRefs = new ArrayList<>();
        mChannelsLoaded = false;
        mUserChannels = new ArrayList<>();
        // Built once and marked loaded from the start. The field is final, so loadChannels and
        // reset empty its video list instead of replacing it, and objects returned by
        // getFavoritesChannel stay current.
        mFavoritesChannel = new ETVChannelInfo.Builder()
                .id(EtvSubscriptionManager.FAVORITES_CHANNEL_ID)
                .loaded(true)
                .logoResource(R.drawable.favorites_channel)
                .title(EtvSubscriptionManager.FAVORITES_CHANNEL_TITLE)
                .build();
        mFavoritesIds = new HashSet<>();
    }


    /**
     * <p>
     *     Retrieve the singleton instance of this class
     * </p>
     *
     * @return      The singleton instance of EtvSubscriptionManager
     */
    public static EtvSubscriptionManager getInstance()
    {
        // If the instance hasn't been created yet, create it.
        if (EtvSubscriptionManager.mInstance == null)
        {
            // Created on first use; every static method goes through here, so no separate init
            // call is needed.
            EtvSubscriptionManager.mInstance = new EtvSubscriptionManager();
        }
        return EtvSubscriptionManager.mInstance;
    }


    /**
     * <p>
     *     Add a video to the user's favorites
     * </p>
     *
     * @param       pVideoInfo      information about the video to add as a favorite
     */
    public static void addFavorite(ETVVideoInfo pVideoInfo)
    {
        // Check whether the ID is already in the favorites
        if (!EtvSubscriptionManager.getInstance().mFavoritesIds.contains(pVideoInfo.getId()))
        {
            // Add the video
            EtvSubscriptionManager.getInstance().mFavoritesChannel.addVideo(pVideoInfo);

            // Add the ID to the list of favorite IDs
            EtvSubscriptionManager.getInstance().mFavoritesIds.add(pVideoInfo.getId());

            // Check if this is the first video in the favorites channel
            if (EtvSubscriptionManager.getInstance().mFavoritesChannel.getVideos().size() == 1)
            {
                // Subscribe to the new favorites channel
                EtvSubscriptionManager.subscribe(EtvSubscriptionManager.getInstance().mFavoritesChannel);
            }
        }
    }


    /**
     * <p>
     *     Set the maximum channel count to be allowed
     * </p>
     *
     * @param   pMaxChannelCount    maximum number of channels to allow
     */
    public static void setMaxChannelCount(int pMaxChannelCount)
    {
        // No range check is made. The limit only gates later subscribe calls, so lowering it
        // removes nothing. With the default 6 and six ordinary IDs subscribed, a seventh returns
        // FAILED_CHANNEL_LIMIT while favorites and offline still go through.
        EtvSubscriptionManager.mMaxChannelCount = pMaxChannelCount;
    }


    /**
     * <p>
     *     Retrieve the max channel count which defaults to EtvSubscriptionManager.DEFAULT_MAX_CHANNEL_COUNT
     * </p>
     *
     * @return      max channel count
     */
    public static int getMaxChannelCount()
    {
        return EtvSubscriptionManager.mMaxChannelCount;
    }


    /**
     * <p>
     *     Retrieve the channels that the user has subscribed to
     * </p>
     *
     * @return      The channels that the user has subscribed to
     */
    public static ArrayList<ETVChannelInfo> getChannels()
    {
        // Returns the live list, not a copy, so changes made by the caller alter the manager's own
        // state.
        return EtvSubscriptionManager.getInstance().mUserChannels;
    }


    /**
     * <p>
     *     Retrieve the favorites channel
     * </p>
     *
     * @return      The favorites channel
     */
    public static ETVChannelInfo getFavoritesChannel()
    {
        return EtvSubscriptionManager.getInstance().mFavoritesChannel;
    }


    /**
     * <p>
     *     Retrieve the total number of channels the user is subscribed to
     * </p>
     *
     * @return      total number of subscribed channels
     */
    public static int getUserChannelCount()
    {
        // Counts the ID set, not the channel list. subscribe never adds the favorites or offline
        // IDs, so offline, favorites and two other channels give a list of 4 but a count of 2,
        // unless they were restored from a bundle.
        return EtvSubscriptionManager.getInstance().mSubscribedIds.size();
    }


    /**
     * <p>
     *     Retrieve the channels that the user has subscribed to as a bundle
     * </p>
     *
     * @return      The user channels as a bundle
     */
    public static Bundle getUserChannelsAsBundle()
    {
        // Initialize local variables
        Bundle result = new Bundle();

        // Iterate through the saved user channels
        for (int i = 0; i < EtvSubscriptionManager.getInstance().mUserChannels.size(); i++)
        {
            // Insert the current channel into the result bundle
            result.putBundle(String.format(EtvSubscriptionManager.B_CHANNEL_N, i), EtvSubscriptionManager.getInstance().mUserChannels.get(i).toBundle());
        }

        // Insert the number of user channels
        result.putInt(EtvSubscriptionManager.B_NUM_USER_CHANNELS, EtvSubscriptionManager.getInstance().mUserChannels.size());

        // Layout is "user_channel_count" = n plus "user_channel_0" to "user_channel_{n-1}", each
        // holding one channel's toBundle() in list order. loadUserChannelsFromBundle reads exactly
        // these keys.
        return result;
    }


    /**
     * <p>
     *     Check whether the given video has been favorited by the user
     * </p>
     *
     * @param       pVideoInfo      information about the video to check
     * @return      true if it has been saved as a favorite; false otherwise
     */
    public static boolean isFavorite(ETVVideoInfo pVideoInfo)
    {
        // pVideoInfo must not be null, since its ID is read without a check.
        return EtvSubscriptionManager.getInstance().mFavoritesIds.contains(pVideoInfo.getId());
    }


    /**
     * <p>
     *     Check whether a user is subscribed to a channel by passing in a reference to their channel info
     * </p>
     *
     * @param   pChannelInfo    channel information to check
     * @return  true if the user is subscribed; false otherwise
     */
    public static boolean isSubscribed(ETVChannelInfo pChannelInfo)
    {
        // Initialize local variables
        boolean result = false;

        // Check whether a valid channel info object was passed in
        if (pChannelInfo != null)
        {
            // Check if in debug mode
            if (ETVClient.isDebugEnabled())
            {
                // Debug message
                Log.v(EtvSubscriptionManager.TAG, String.format("Checking %d channels for a subscription to %s (%s)", EtvSubscriptionManager.getInstance().mSubscribedIds.size(), pChannelInfo.getId(), pChannelInfo.getTitle()));
            }

            // Check whether the provided channel ID is found in the set
            result = EtvSubscriptionManager.getInstance().mSubscribedIds.contains(pChannelInfo.getId());
        }

        // A null channel is reported as not subscribed.
        return result;
    }


    /**
     * <p>
     *     Load any channels that the user is subscribed to from the Android Preferences.
     *     Notifies the registered event listeners on completion.
     * </p>
     *
     * @param       pSP     Shared preferences to load the channels from
     */
    public static void loadChannels(SharedPreferences pSP)
    {
        // Check if the user channels are already loaded
        if (!EtvSubscriptionManager.getInstance().mChannelsLoading && !EtvSubscriptionManager.getInstance().mChannelsLoaded)
        {
            // Set that we are loading user channels
            EtvSubscriptionManager.getInstance().mChannelsLoading = true;

            // Retrieve the number of channels that the user is subscribed to
            int channelCount = pSP.getInt(EtvSubscriptionManager.SP_CHANNEL_COUNT, 0);

            // Check that the Endless SDK was instantiated properly
            if (ETVClient.getInstance() != null)
            {
                // Retrieve the offline channel's info
                ETVChannelInfo offlineChannel = ETVClient.getInstance().getOfflineChannel();

                // Check whether the offline channel's info is valid and videos are available
                if (offlineChannel != null && offlineChannel.getVideos().size() > 0)
                {
                    // Debug output
                    if (ETVClient.isDebugEnabled())
                    {
                        // Debug message
                        Log.v(EtvSubscriptionManager.TAG, "Adding offline channel");
                    }

                    // Add the offline channel to our channels array
                    EtvSubscriptionManager.getInstance().mUserChannels.add(offlineChannel);
                }
            }

            // Clear out any existing favorites
            EtvSubscriptionManager.getInstance().mFavoritesChannel.getVideos().clear();
            // Runs only once until reset, guarded by the loading and loaded flags. The offline
            // channel is appended first, then favorites are rebuilt from their slots and
            // subscribed, and only then are stored channels appended. Favorites therefore land
            // after offline and ahead of them. A slot is kept only if its ID, video URL and player
            // (not -1) are all present; the other fields may be missing.
            EtvSubscriptionManager.getInstance().mFavoritesIds.clear();
            // Slots are read from 24 down to 0, so the first three player-1 favorites found in the
            // highest-numbered slots are offered with ranks 0, 1 and 2. Later ones are not
            // offered.
            int ytdRequested = 0;

            // Iterate through the favorites slots starting with the last
            for (int i = EtvSubscriptionManager.MAX_FAVORITES - 1; i >= 0; i--)
            {
                // Load the ID for this favorite
                String currentFavID = pSP.getString(String.format(EtvSubscriptionManager.FAVORITE_N_ID, i), null);

                // Load the video's video file URL
                String currentFavVidUrl = pSP.getString(String.format(EtvSubscriptionManager.FAVORITE_N_VIDEO_URL, i), null);

                // Load the video player number
                int currentFavPlayer = pSP.getInt(String.format(EtvSubscriptionManager.FAVORITE_N_PLAYER, i), -1);

                // Check whether the ID, video file URL and player are set
                if (currentFavID != null && currentFavVidUrl != null && currentFavPlayer != -1)
                {
                    // Create the video info object
                    ETVVideoInfo videoInfo = new ETVVideoInfo.Builder(currentFavID, currentFavVidUrl, currentFavPlayer)
                                                            .channelId(EtvSubscriptionManager.FAVORITES_CHANNEL_ID)
                                                            .externalId(pSP.getString(String.format(EtvSubscriptionManager.FAVORITE_N_EXTERNAL_ID, i), null))
                                                            .externalUrl(pSP.getString(String.format(EtvSubscriptionManager.FAVORITE_N_EXTERNAL_URL, i), null))
                                                            .favorited(true)
                                                            .logoResource(pSP.getInt(String.format(EtvSubscriptionManager.FAVORITE_N_LOGO_RESOURCE_ID, i), 0))
                                                            .logoUrl(pSP.getString(String.format(EtvSubscriptionManager.FAVORITE_N_LOGO_URL, i), null))
                                                            .thumbnailUrl(pSP.getString(String.format(EtvSubscriptionManager.FAVORITE_N_THUMBNAIL_URL, i), null))
                                                            .title(pSP.getString(String.format(EtvSubscriptionManager.FAVORITE_N_TITLE, i), null))
                                                            .build();

                    // Add the favorite to the list of favorites
                    EtvSubscriptionManager.getInstance().mFavoritesChannel.addVideo(videoInfo);

                    // Add the ID to the list of favorite IDs
                    EtvSubscriptionManager.getInstance().mFavoritesIds.add(currentFavID);

                    // Offer at most three YouTube favorites (player 1)
                    if (ytdRequested < 3 && currentFavPlayer == ETVVideoInfo.TYPE_YOUTUBE)
                    {
                        // Let the YoutubeDataCommunicator know that we have a video for it and how important it is
                        ETVClient.getInstance().youTubeDataOffer(videoInfo, ytdRequested++);
                    }

                    // Check whether we should print a debug message
                    if (ETVClient.isDebugEnabled())
                    {
                        // Print debug message
                        Log.v(EtvSubscriptionManager.TAG, String.format("Added favorite \"%s\"", currentFavID));
                    }
                }
                else
                {
                    // Check whether we should print a debug message
                    if (ETVClient.isDebugEnabled())
                    {
                        // Print debug message
                        Log.e(EtvSubscriptionManager.TAG, String.format("Video at favorites slot %d was invalid", i));
                    }
                }
            }

            // Check whether we should subscribe to the favorites channel
            if (EtvSubscriptionManager.getInstance().mFavoritesChannel.getVideos().size() > 0)
            {
                // Subscribe to the favorites channel
                EtvSubscriptionManager.subscribe(EtvSubscriptionManager.getInstance().mFavoritesChannel);
            }

            // Check if in debug mode
            if (ETVClient.isDebugEnabled())
            {
                // Debug output
                Log.v(EtvSubscriptionManager.TAG, String.format("Loading %d user channels from shared preferences", channelCount));
            }

            // Iterate through the list of user channels
            for (int i = 0; i < channelCount; i++)
            {
                // Load the current channel's ID
                String channelId = pSP.getString(String.format(EtvSubscriptionManager.SP_CHANNEL_N, i), null);

                // Check whether the provided channel ID is valid
                if (channelId != null)
                {
                    // Construct the channel info object
                    ETVChannelInfo channelInfo = ETVChannelInfo.fromSharedPreferences(pSP, channelId);

                    // Check if in debug mode
                    if (ETVClient.isDebugEnabled())
                    {
                        // Debug output
                        Log.v(EtvSubscriptionManager.TAG, String.format("Loaded channel %s (%s) from SharedPreferences", channelId, channelInfo.getTitle()));
                    }

                    // Check whether the channel info is valid
                    if (channelInfo.getConfigUrl() != null)
                    {
                        // Store the channel info object
                        EtvSubscriptionManager.getInstance().mUserChannels.add(channelInfo);

                        // Subscribe to the user channel
                        EtvSubscriptionManager.getInstance().mSubscribedIds.add(channelInfo.getId());

                        // Check whether this is a ghost channel
                        if (channelInfo.getGhost())
                        {
                            // Load the channel configuration
                            ETVClient.loadChannelConfiguration(channelInfo);
                        }
                    }
                }
            }

            // Indicate that user channels are loaded
            EtvSubscriptionManager.getInstance().mChannelsLoaded = true;

            // Indicate that the user channels are no longer in the process of loading
            EtvSubscriptionManager.getInstance().mChannelsLoading = false;

            // Iterate through the registered event listeners
            for (int i = 0; i < EtvSubscriptionManager.getInstance().mEventListenerRefs.size(); i++)
            {
                // Retrieve the current internal event listener reference
                EventListener eventListener = EtvSubscriptionManager.getInstance().mEventListenerRefs.get(i).get();

                // Check whether the current reference is valid
                if (eventListener != null)
                {
                    // Forward the event
                    eventListener.onUserChannelsLoaded();
                }
            }
        }
        else if (ETVClient.isDebugEnabled())
        {
            // Debug message
            Log.e(EtvSubscriptionManager.TAG, "Already loaded");
        }
    }


    /**
     * <p>
     *     Load users' saved user channels from a bundle created by getUserChannelsAsBundle()
     * </p>
     *
     * @param       pBundle     The bundle to pull the user channels from
     */
    public static void loadUserChannelsFromBundle(Bundle pBundle)
    {
        // Debug output
        Log.v(EtvSubscriptionManager.TAG, String.format("Loading user channels from bundle. %s %s %d", Boolean.toString(EtvSubscriptionManager.getInstance().mChannelsLoading), Boolean.toString(EtvSubscriptionManager.getInstance().mChannelsLoaded), EtvSubscriptionManager.getInstance().mSubscribedIds.size()));

        // Check if we're already loading channels in the background and they have not finished loading yet
        if (!EtvSubscriptionManager.getInstance().mChannelsLoading && !EtvSubscriptionManager.getInstance().mChannelsLoaded)
        {

            // Set that we are loading user channels
            EtvSubscriptionManager.getInstance().mChannelsLoading = true;

            // Clear out the channels loaded from shared preferences
            EtvSubscriptionManager.getInstance().mUserChannels.clear();
            // Replaces everything in the list and the ID set. Unlike subscribe, every restored
            // channel has its ID added, including offline or favorites if they were bundled. The
            // favorites video list and ID set are left untouched. This only runs if no load has
            // happened since the last reset; a missing count key reads as 0 and restores nothing.
            EtvSubscriptionManager.getInstance().mSubscribedIds.clear();

            // Retrieve the number of user channels stored in the bundle
            int channelCount = pBundle.getInt(EtvSubscriptionManager.B_NUM_USER_CHANNELS);

            // Check if in debug mode
            if (ETVClient.isDebugEnabled())
            {
                // Debug output
                Log.v(EtvSubscriptionManager.TAG, String.format("Loading %d user channels from bundle.", channelCount));
            }

            // Iterate through the list of user channels within the bundle
            for (int i = 0; i < channelCount; i++)
            {
                // Construct the channel info object
                ETVChannelInfo channelInfo = ETVChannelInfo.fromBundle(pBundle.getBundle(String.format(EtvSubscriptionManager.B_CHANNEL_N, i)));

                // Store the channel info object
                EtvSubscriptionManager.getInstance().mUserChannels.add(channelInfo);

                // Subscribe to the user channel
                EtvSubscriptionManager.getInstance().mSubscribedIds.add(channelInfo.getId());

                // Check if in debug mode
                if (ETVClient.isDebugEnabled())
                {
                    // Debug output
                    Log.v(EtvSubscriptionManager.TAG, String.format("Loaded channel %s (%s) from bundle (isLoaded? %s)", channelInfo.getId(), channelInfo.getTitle(), Boolean.toString(channelInfo.isLoaded())));
                }

                // Check whether the current channel was able to be loaded as a stub
                if (!channelInfo.isLoaded())
                {
                    // Load the current channel
                    ETVClient.loadChannelConfiguration(channelInfo);
                }
            }

            // Indicate that user channels are loaded
            EtvSubscriptionManager.getInstance().mChannelsLoaded = true;

            // Indicate that the user channels are no longer in the process of loading
            EtvSubscriptionManager.getInstance().mChannelsLoading = false;

            // Iterate through the registered event listeners
            for (int i = 0; i < EtvSubscriptionManager.getInstance().mEventListenerRefs.size(); i++)
            {
                // Retrieve the current internal event listener reference
                EventListener eventListener = EtvSubscriptionManager.getInstance().mEventListenerRefs.get(i).get();

                // Check whether the current reference is valid
                if (eventListener != null)
                {
                    // Forward the event
                    eventListener.onUserChannelsLoaded();
                }
            }
        }
    }


    /**
     * <p>
     *     Remove a video from the user's favorites
     * </p>
     *
     * @param       pVideoInfo      information about the video to remove from the favorites
     */
    public static void removeFavorite(ETVVideoInfo pVideoInfo)
    {
        // Check whether the ID is already in the ID set
        if (EtvSubscriptionManager.getInstance().mFavoritesIds.contains(pVideoInfo.getId()))
        {
            // Remove the video
            EtvSubscriptionManager.getInstance().mFavoritesChannel.removeVideo(pVideoInfo);

            // Remove the ID from the ID set
            EtvSubscriptionManager.getInstance().mFavoritesIds.remove(pVideoInfo.getId());

            // Check if this was the last thing in the favorites
            if (EtvSubscriptionManager.getInstance().mFavoritesChannel.getVideos().size() == 0)
            {
                // Unsubscribe from the now-empty favorites channel
                EtvSubscriptionManager.unsubscribe(EtvSubscriptionManager.getInstance().mFavoritesChannel);
            }
        }
    }


    /**
     * <p>
     *     Reset the state of the singleton instance of this class
     * </p>
     */
    public static void reset()
    {
        // Returns the manager to its first-use state so that either load method can run again. The
        // max channel count is not reset.
        EtvSubscriptionManager.getInstance().mChannelsLoading = false;
        EtvSubscriptionManager.getInstance().mChannelsLoaded = false;
        // Listeners are dropped as well, so anything attached earlier must attach again to hear
        // later events.
        EtvSubscriptionManager.getInstance().mEventListenerRefs.clear();
        EtvSubscriptionManager.getInstance().mFavoritesChannel.getVideos().clear();
        EtvSubscriptionManager.getInstance().mFavoritesIds.clear();
        EtvSubscriptionManager.getInstance().mSubscribedIds.clear();
        EtvSubscriptionManager.getInstance().mUserChannels.clear();
    }


    /**
     * <p>
     *     Save the user's favorites to shared preferences using the provided editor
     * </p>
     *
     * @param       pEditor     a shared preferences editor to use
     * @param       pApply      indicates whether the changes should be committed or not
     */
    public static void saveFavoritesWithEditor(SharedPreferences.Editor pEditor, boolean pApply)
    {
        // Retrieve the current list of favorites
        ArrayList<ETVVideoInfo> favorites = EtvSubscriptionManager.getInstance().mFavoritesChannel.getVideos();

        // Iterate through the favorites slots
        for (int i = 0; i < EtvSubscriptionManager.MAX_FAVORITES; i++)
        {
            // Check whether there is a favorite to store in this favorites slot
            if (i < favorites.size())
            {
                // Retrieve the video information
                ETVVideoInfo videoInfo = favorites.get(i);

                // Store the various properties
                pEditor.putString(String.format(EtvSubscriptionManager.FAVORITE_N_EXTERNAL_ID, i), videoInfo.getExternalId());
                // Slot i holds list position i, so only the first 25 favorites are stored.
                pEditor.putString(String.format(EtvSubscriptionManager.FAVORITE_N_EXTERNAL_URL, i), videoInfo.getExternalUrl());
                pEditor.putString(String.format(EtvSubscriptionManager.FAVORITE_N_ID, i), videoInfo.getId());
                pEditor.putInt(String.format(EtvSubscriptionManager.FAVORITE_N_LOGO_RESOURCE_ID, i), videoInfo.getLogoResource());
                pEditor.putString(String.format(EtvSubscriptionManager.FAVORITE_N_LOGO_URL, i), videoInfo.getLogoUrl());
                // loadChannels treats a stored player of -1 as an empty slot, so a favorite with
                // that player is not reloaded.
                pEditor.putInt(String.format(EtvSubscriptionManager.FAVORITE_N_PLAYER, i), videoInfo.getPlayer());
                pEditor.putString(String.format(EtvSubscriptionManager.FAVORITE_N_THUMBNAIL_URL, i), videoInfo.getThumbnailUrl());
                pEditor.putString(String.format(EtvSubscriptionManager.FAVORITE_N_TITLE, i), videoInfo.getTitle());
                pEditor.putString(String.format(EtvSubscriptionManager.FAVORITE_N_VIDEO_URL, i), videoInfo.getVideoUrl());

                // Check whether we should print a debug message
                if (ETVClient.isDebugEnabled())
                {
                    // Print a debug message
                    Log.v(EtvSubscriptionManager.TAG, String.format("Saved %s (%s) to favorites", videoInfo.getId(), videoInfo.getTitle()));
                }
            }
            else
            {
                // Remove any stored values for this favorites slot
                pEditor.remove(String.format(EtvSubscriptionManager.FAVORITE_N_EXTERNAL_ID, i));
                // Slots past the current list size are cleared so that a shorter list does not
                // leave entries from an earlier, longer save that loadChannels would read back as
                // favorites.
                pEditor.remove(String.format(EtvSubscriptionManager.FAVORITE_N_EXTERNAL_URL, i));
                // Removing the ID alone would already make loadChannels skip the slot, but every
                // field is cleared to leave no leftovers.
                pEditor.remove(String.format(EtvSubscriptionManager.FAVORITE_N_ID, i));
                pEditor.remove(String.format(EtvSubscriptionManager.FAVORITE_N_LOGO_RESOURCE_ID, i));
                pEditor.remove(String.format(EtvSubscriptionManager.FAVORITE_N_LOGO_URL, i));
                pEditor.remove(String.format(EtvSubscriptionManager.FAVORITE_N_PLAYER, i));
                pEditor.remove(String.format(EtvSubscriptionManager.FAVORITE_N_THUMBNAIL_URL, i));
                pEditor.remove(String.format(EtvSubscriptionManager.FAVORITE_N_TITLE, i));
                pEditor.remove(String.format(EtvSubscriptionManager.FAVORITE_N_VIDEO_URL, i));
            }

            // Check whether we should commit these changes
            if (pApply)
            {
                // With pApply false nothing is committed here, and the caller must commit or apply
                // the editor.
                pEditor.commit();
            }
        }
    }


    /**
     * <p>
     *     Subscribe a user to the given channel
     * </p>
     *
     * @param   pChannelInfo    The channel information to subscribe to
     * @return  one of the EtvSubscriptionManager constants indicating the result
     */
    public static int subscribe(ETVChannelInfo pChannelInfo)
    {
        // Initialize local variables
        int result = EtvSubscriptionManager.FAILED_EMPTY_CHANNEL;

        // Check whether a valid channel info object was passed in
        if (pChannelInfo != null)
        {
            // Check if the channel is already subscribed to
            if (EtvSubscriptionManager.isSubscribed(pChannelInfo))
            {
                // The currently logged in user is already subscribed
                result = EtvSubscriptionManager.ALREADY_SUBSCRIBED;
            }
            else if (!pChannelInfo.getId().equals(EtvSubscriptionManager.OFFLINE_CHANNEL_ID) || pChannelInfo.getVideos().size() != 0)
            {
                // Check if in debug mode
                if (ETVClient.isDebugEnabled())
                {
                    // Debug message
                    Log.v(EtvSubscriptionManager.TAG, String.format("Subscribing to %s", pChannelInfo.getTitle()));
                }

                // Check whether the channel limit has been reached (favorites and offline channels are exempt)
                if (EtvSubscriptionManager.getInstance().mSubscribedIds.size() >= EtvSubscriptionManager.mMaxChannelCount
                        && !pChannelInfo.getId().equals(EtvSubscriptionManager.FAVORITES_CHANNEL_ID)
                        && !pChannelInfo.getId().equals(EtvSubscriptionManager.OFFLINE_CHANNEL_ID))
                {
                    // Cannot subscribe to any more channels
                    result = EtvSubscriptionManager.FAILED_CHANNEL_LIMIT;
                }
                else
                {
                    // Start from failure; only the branches below that actually place the channel
                    // overwrite it.
                    result = EtvSubscriptionManager.FAILED_TO_SUBSCRIBE;

                    // Try to add the channel to the list of channels
                    // Check if we're adding the offline channel
                    if (pChannelInfo.getId().equals(EtvSubscriptionManager.OFFLINE_CHANNEL_ID))
                    {
                        // Check if the offline channel is already first (an empty list takes it)
                        if (EtvSubscriptionManager.getInstance().mUserChannels.size() >= 1 && EtvSubscriptionManager.getInstance().mUserChannels.get(0).getId().equals(EtvSubscriptionManager.OFFLINE_CHANNEL_ID))
                        {
                            result = EtvSubscriptionManager.ALREADY_SUBSCRIBED;
                        }
                        else
                        {
                            // The offline channel always goes to the front, ahead of favorites.
                            EtvSubscriptionManager.getInstance().mUserChannels.add(0, pChannelInfo);
                            result = EtvSubscriptionManager.SUCCESS;
                        }
                    }
                    else if (pChannelInfo.getId().equals(EtvSubscriptionManager.FAVORITES_CHANNEL_ID))
                    {
                        // Favorites go to index 0, or to index 1 when offline is first. For
                        // example, [offline, A] becomes [offline, favorites, A].
                        int addAt = 0;

                        // If the first channel is already the offline channel then we insert at the second position
                        if (EtvSubscriptionManager.getInstance().mUserChannels.size() >= 1 && EtvSubscriptionManager.getInstance().mUserChannels.get(0).getId().equals(EtvSubscriptionManager.OFFLINE_CHANNEL_ID))
                        {
                            addAt++;
                        }

                        // No check is made here for a favorites entry already in the list;
                        // addFavorite and loadChannels call this only when favorites go from empty
                        // to non-empty.
                        EtvSubscriptionManager.getInstance().mUserChannels.add(addAt, pChannelInfo);

                        // Check if the channel at the insert position is the favorites channel
                        if (EtvSubscriptionManager.getInstance().mUserChannels.size() >= addAt + 1 && EtvSubscriptionManager.getInstance().mUserChannels.get(addAt).getId().equals(EtvSubscriptionManager.FAVORITES_CHANNEL_ID))
                        {
                            // Successfully subscribed to the favorites channel
                            result = EtvSubscriptionManager.SUCCESS;
                        }
                    }
                    else if (EtvSubscriptionManager.getInstance().mUserChannels.add(pChannelInfo))
                    {
                        // Ordinary channels are appended after offline and favorites;
                        // ArrayList.add always returns true.
                        result = EtvSubscriptionManager.SUCCESS;
                    }

                    // Check if the user was able to successfully subscribe to the channel
                    if (pChannelInfo.getId().equals(EtvSubscriptionManager.FAVORITES_CHANNEL_ID) || pChannelInfo.getId().equals(EtvSubscriptionManager.OFFLINE_CHANNEL_ID) || (result == EtvSubscriptionManager.SUCCESS && EtvSubscriptionManager.getInstance().mSubscribedIds.add(pChannelInfo.getId())))
                    {
                        // Check if in debug mode
                        if (ETVClient.isDebugEnabled())
                        {
                            // Debug output
                            Log.v(EtvSubscriptionManager.TAG, String.format("Notifying %d listeners of subscribtion to %s (%s)", EtvSubscriptionManager.getInstance().mEventListenerRefs.size(), pChannelInfo.getId(), pChannelInfo.getTitle()));
                        }

                        // The condition above accepts the favorites and offline IDs without adding
                        // them to the ID set, so subscribe never counts those two toward the limit
                        // or getUserChannelCount.
                        result = EtvSubscriptionManager.SUCCESS;

                        // Iterate through the registered event listeners
                        for (WeakReference<EventListener> eventListenerRef : EtvSubscriptionManager.getInstance().mEventListenerRefs)
                        {
                            // Check whether the current refernece is valid
                            EventListener eventListener = eventListenerRef.get();
                            // Listeners already garbage-collected are skipped but stay in the
                            // list. A listener must not attach or detach during this callback,
                            // because the for-each iterator would throw
                            // ConcurrentModificationException.
                            if (eventListener != null)
                            {
                                // Forward the subscribed event
                                eventListener.onUserSubscribed(pChannelInfo);
                            }
                        }
                    }
                    else
                    {
                        result = EtvSubscriptionManager.FAILED_TO_SUBSCRIBE;
                    }
                }
            }
        }

        // A null channel, or an offline channel with no videos, returns FAILED_EMPTY_CHANNEL
        // without changing any state.
        return result;
    }


    /**
     * <p>
     *     Unsubscribe a user from the given channel
     * </p>
     *
     * @param   pChannelInfo    The channel information to unsubscribe from
     * @return  one of the EtvSubscriptionManager constants indicating the result
     */
    public static int unsubscribe(ETVChannelInfo pChannelInfo)
    {
        // Initialize local variables
        int result = EtvSubscriptionManager.NOT_SUBSCRIBED;

        // Check if the user is even subscribed (the favorites and offline channels are only in the list)
        if (EtvSubscriptionManager.getInstance().mUserChannels.contains(pChannelInfo))
        {
            // Remove the channel from the list of channel info objects (it returns true if anything changed)
            if (EtvSubscriptionManager.getInstance().mUserChannels.remove(pChannelInfo))
            {
                EtvSubscriptionManager.getInstance().mSubscribedIds.remove(pChannelInfo.getId());
                // Check if in debug mode
                if (ETVClient.isDebugEnabled())
                {
                    // Debug output
                    Log.v(EtvSubscriptionManager.TAG, String.format("Notifying %d listeners of unsubscribe to %s (%s)", EtvSubscriptionManager.getInstance().mEventListenerRefs.size(), pChannelInfo.getId(), pChannelInfo.getTitle()));
                }

                // The list removal matches with equals(), so the passed object must equal the
                // stored one under ETVChannelInfo's equals, not just share its ID.
                result = EtvSubscriptionManager.SUCCESS;

                // Iterate through the registered event listeners
                for (WeakReference<EventListener> eventListenerRef : EtvSubscriptionManager.getInstance().mEventListenerRefs)
                {
                    // Check whether the current refernece is valid
                    EventListener eventListener = eventListenerRef.get();
                    // Same rules as for subscribe listeners: collected ones are skipped, and
                    // attaching or detaching during the callback throws
                    // ConcurrentModificationException.
                    if (eventListener != null)
                    {
                        // Forward the unsubscribed event
                        eventListener.onUserUnsubscribed(pChannelInfo);
                    }
                }
            }
            else
            {
                // The ID is removed only after the list removal succeeds.
                result = EtvSubscriptionManager.FAILED_TO_UNSUBSCRIBE;
            }
        }

        // A null channel is not subscribed, so it returns NOT_SUBSCRIBED.
        return result;
    }


    /**
     * <p>
     *     Attach a subscription event listener to this manager
     * </p>
     *
     * @param       pEventListener  The event listener to attach
     */
    public static void attachListener(EventListener pEventListener)
    {
        // Only a weak reference is kept, so the caller must hold the listener strongly or it may
        // be collected and silently stop getting events. Attaching the same listener twice is
        // allowed and gives two calls per event.
        EtvSubscriptionManager.getInstance().mEventListenerRefs.add(new WeakReference<>(pEventListener));
    }


    /**
     * Removes only the first entry that equals the given listener, so a listener attached twice
     * needs two detaches. Entries already collected are passed over, not pruned.
     */
    public static void detachListener(EventListener pEventListener)
    {
        // Iterate through the list of listener references
        for (Iterator<WeakReference<EventListener>> it = EtvSubscriptionManager.getInstance().mEventListenerRefs.iterator(); it.hasNext();)
        {
            // Retrieve the current reference
            WeakReference<EventListener> ref = it.next();

            // Retrieve the current reference's event listener
            EventListener listener = ref.get();
            if (listener != null && listener.equals(pEventListener))
            {
                // Removing through the iterator avoids ConcurrentModificationException while the
                // list is being walked.
                it.remove();
                break;
            }
        }
    }


    /**
     * <p>
     *     Event listener interface used to listen for user subscribed and unsubscribed events
     * </p>
     */
    public interface EventListener
    {
        /**
         * <p>
         *     Callback called when the user channels have been loaded
         * </p>
         */
        public abstract void onUserChannelsLoaded();

        /**
         * <p>
         *     Callback called when the user has successfully subscribed to the channel
         * </p>
         *
         * @param       pChannelInfo        channel information for the channel the user subscribed to
         */
        public abstract void onUserSubscribed(ETVChannelInfo pChannelInfo);

        /**
         * <p>
         *     Callback called when the user has successfully unsubscribed from the channel
         * </p>
         *
         * @param       pChannelInfo        channel information for the channel the user unsubscribed from
         */
        public abstract void onUserUnsubscribed(ETVChannelInfo pChannelInfo);


    }
}
