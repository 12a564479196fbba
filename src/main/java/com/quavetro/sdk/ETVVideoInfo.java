package com.quavetro.sdk;

import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * The general data type for videos.
 */
public class ETVVideoInfo {
    /**
     * One formatter is shared by every instance. The map constructor sets its time zone before
     * each parse.
     */
    private static final SimpleDateFormat DATE_FORMAT;
    private static final String EMPTY_STRING = "";
    /**
     * These keys are shared by the map constructor, toBundle and fromBundle. Renaming one changes
     * both the map input format and the bundle layout.
     */
    protected static final String KEY_AD_INTERACTIVE_FREQUENCY = "interactive_frequency";
    protected static final String KEY_AD_PASSIVE_FREQUENCY = "passive_frequency";
    protected static final String KEY_ALLOW_DOWNLOADING = "allowBgDl";
    protected static final String KEY_CHANNEL_ID = "channelId";
    protected static final String KEY_CREATED_DATE = "created";
    protected static final String KEY_CURRENT_POSITION = "currentPosition";
    protected static final String KEY_DURATION = "duration";
    protected static final String KEY_EXTERNAL_ID = "exid";
    protected static final String KEY_EXTERNAL_URL = "externalUrl";
    protected static final String KEY_FAVORITED = "favorited";
    private static final String KEY_FAVORITES_NUMBER = "num_favorites";
    protected static final String KEY_FREEWHEEL_NETWORK_ID = "fwNetworkId";
    protected static final String KEY_FREEWHEEL_PROFILE_ID = "fwProfileId";
    protected static final String KEY_FREEWHEEL_SERVER_URL = "fwServerUrl";
    protected static final String KEY_FREEWHEEL_SITE_SECTION_ID = "fwSiteSectionId";
    protected static final String KEY_ID = "id";
    protected static final String KEY_PLAYER = "player";
    protected static final String KEY_SOURCE_LOGO_RESOURCE = "sourceLogoResource";
    protected static final String KEY_SOURCE_LOGO_URL = "sourceLogoUrl";
    protected static final String KEY_TEST_CANDIDATE_POSITION = "testCandidatePosition";
    protected static final String KEY_TEST_CHANNEL_POSITION = "testChannelPosition";
    protected static final String KEY_TEST_NUM_CANDIDATES = "testNumCandidates";
    protected static final String KEY_TEST_NUM_TESTED = "testNumTested";
    protected static final String KEY_THUMBNAIL_URL = "image";
    protected static final String KEY_TITLE = "title";
    protected static final String KEY_VAST_URL = "vast_url";
    protected static final String KEY_VIDEO_RESOURCE_ID = "videoResource";
    protected static final String KEY_VIDEO_URL = "videoUrl";
    protected static final String KEY_YOUTUBE_DATA_CHECKED = "youtubeDataChecked";
    protected static final String KEY_YOUTUBE_DIRECT_URL = "youtubeDirectUrl";
    /**
     * -1 marks test data that is absent, and isTesting() compares against this value.
     */
    private static final int NOT_TESTING = -1;
    private static final String TAG = "EtvVideoInfo";
    /**
     * These are the player type values passed to the Builder and returned by getPlayer(). An
     * out-of-range player value in the map leaves the default, 0.
     */
    public static final int TYPE_ENDLESS = 0;
    public static final int TYPE_INVALID = -1;
    public static final int TYPE_YOUTUBE = 1;
    private boolean mAllowDownloading;
    private String mChannelId;
    private long mCreated;
    private int mNumberOfFavorites = 0;
    private String mExternalId;
    private String mExternalUrl;
    private int freeWheelNetworkId;
    private String freeWheelProfileId;
    private String freeWheelServerUrl;
    private String mFreewheelSiteSectionId;
    private boolean mFavorited = false;
    private final String mId;
    private int mLogoResource;
    private String mLogoUrl;
    private int mPlayer = 0;
    private int mTestChannelPosition = NOT_TESTING;
    private int mTestNumCandidates = NOT_TESTING;
    private int mTestNumTested = NOT_TESTING;
    private int mTestPosition = NOT_TESTING;
    private String thumbnailUrl;
    private final String mTitle;
    private double vastInteractiveFrequency;
    private double vastPassiveFrequency;
    private String vastUrl;
    private String mVideoResourceUrl;
    private String videoUrl;
    private boolean mYouTubeDataChecked;
    private String mYouTubeDirectUrl;
    /**
     * Zero duration means unknown, as getPercentComplete treats it.
     */
    private long duration = 0;
    private int currentPosition = 0;

    /**
     * A Builder fixes the id, video URL and player type at construction. Every other field keeps
     * Java's zero value (null, 0, 0.0, false), the test fields NOT_TESTING, unless its setter is
     * called before build().
     */
    public static class Builder {
        private final String bId;
        private final int bPlayer;
        private final String bVideoUrl;
        private boolean bAllowDownloading;
        private String bChannelId;
        private long bDuration;
        private String bExternalId;
        private String bExternalUrl;
        private boolean bFavorited;
        private int bNumberOfFavorites;
        private int bFreeWheelNetworkId;
        private String bFreeWheelProfileId;
        private String bFreeWheelServerUrl;
        private String bFreeWheelSiteSectionId;
        private int bLogoResource;
        private String bLogoUrl;
        private int bCurrentPosition;
        private int bTestCandidatePosition = NOT_TESTING;
        private int bTestChannelPosition = NOT_TESTING;
        private int bTestNumCandidates = NOT_TESTING;
        private int bTestNumTested = NOT_TESTING;
        private String bThumbnailUrl;
        private String bTitle;
        private double bVastInteractiveFrequency;
        private double bVastPassiveFrequency;
        private String bVastUrl;
        private String bVideoResourceUrl;
        private boolean bYouTubeDataChecked;
        private String bYouTubeDirectUrl;

        /**
         * Construct a video state builder.
         *
         * @param pId   The video identifier.
         * @param pVideoUrl A valid media file URL.
         * @param pType A value in {@link ETVVideoInfo}.
         */
        public Builder(final String pId, final String pVideoUrl, final int pType) {
            bId = pId;
            bPlayer = pType;
            bVideoUrl = pVideoUrl;
        }

        /**
         * Build a complete video state.
         *
         * @return A new complete video state.
         */
        public ETVVideoInfo build() {
            // Each call makes a new object from the builder's current values, so one builder can
            // produce several objects.
            return new ETVVideoInfo(this);
        }

        /**
         * Flag the video as enabling backgrounding downloading for use in
         * offline mode.
         *
         * @param pAllowDownloading Flag to enable background downloading.
         * @return The refreshed builder.
         */
        public Builder setAllowDownloading(final boolean pAllowDownloading) {
            bAllowDownloading = pAllowDownloading;
            return this;
        }

        /**
         * Set the channel identifier for this video.
         *
         * @param channelId A valid channel identifier.
         * @return The refreshed builder.
         */
        public Builder channelId(final String channelId) {
            bChannelId = channelId;
            return this;
        }

        /**
         * Set the video duration.
         *
         * @param pDuration A valid length in milliseconds.
         * @return The refreshed builder.
         */
        public Builder setDuration(final long pDuration) {
            bDuration = pDuration;
            return this;
        }

        /**
         * Set the secondary identifier for this video.
         *
         * @param pExternalId A valid identifier.
         * @return The refreshed builder.
         */
        public Builder externalId(final String pExternalId) {
            bExternalId = pExternalId;
            return this;
        }

        /**
         * Set the secondary URI for this video.
         *
         * @param externalUrl A valid web URL.
         * @return The refreshed builder.
         */
        public Builder externalUrl(final String externalUrl) {
            bExternalUrl = externalUrl;
            return this;
        }

        /**
         * Flag the video as favorited.
         *
         * @param pFavorited Flag that determines if this videos has been set as a favorite.
         * @return The refreshed builder.
         */
        public Builder favorited(final boolean pFavorited) {
            bFavorited = pFavorited;
            return this;
        }

        /**
         * Set the favorites counter for this video.
         *
         * @param pNumberOfFavorites A positive number of times this video has been marked as a favorite.
         * @return The refreshed builder.
         */
        public Builder setNumberOfFavorites(final int pNumberOfFavorites) {
            bNumberOfFavorites = pNumberOfFavorites;
            return this;
        }

        /**
         * Set the FreeWheel account identifier for this video.
         *
         * @param pFreeWheelNetworkId A valid FreeWheel account identifier.
         * @return The refreshed builder.
         */
        public Builder setFreeWheelNetworkId(final int pFreeWheelNetworkId) {
            bFreeWheelNetworkId = pFreeWheelNetworkId;
            return this;
        }

        /**
         * Set the FreeWheel profile identifier for this video.
         *
         * @param pFreeWheelProfileId A valid FreeWheel profile identifier.
         * @return The refreshed builder.
         */
        public Builder setFreeWheelProfileId(final String pFreeWheelProfileId) {
            bFreeWheelProfileId = pFreeWheelProfileId;
            return this;
        }

        /**
         * Set the FreeWheel ad server URL for this video.
         *
         * @param pFreeWheelServerUrl A valid web URL.
         * @return The refreshed builder.
         */
        public Builder setFreeWheelServerUrl(final String pFreeWheelServerUrl) {
            bFreeWheelServerUrl = pFreeWheelServerUrl;
            return this;
        }

        /**
         * Set the FreeWheel site section identifier for this video.
         *
         * @param pFreeWheelSiteSectionId A valid FreeWheel site section identifier.
         * @return The refreshed builder.
         */
        public Builder setFreeWheelSiteSectionId(final String pFreeWheelSiteSectionId) {
            bFreeWheelSiteSectionId = pFreeWheelSiteSectionId;
            return this;
        }

        /**
         * Set the app resource identifier for the source logo.
         *
         * @param pLogoResource An application-specific resource identifier.
         * @return The refreshed builder.
         */
        public Builder logoResource(final int pLogoResource) {
            bLogoResource = pLogoResource;
            return this;
        }

        /**
         * Set the web URL for the source logo.
         *
         * @param pLogoUrl A valid web URL.
         * @return The refreshed builder.
         */
        public Builder logoUrl(final String pLogoUrl) {
            bLogoUrl = pLogoUrl;
            return this;
        }

        /**
         * Set the current video position.
         *
         * @param pCurrentPosition A length in milliseconds.
         * @return The refreshed builder.
         */
        public Builder setCurrentPosition(final int pCurrentPosition) {
            bCurrentPosition = pCurrentPosition;
            return this;
        }

        /**
         * Set the test candidate position for this video.
         *
         * @param pTestCandidatePosition A non-negative candidate number that is being tested.
         * @return The refreshed builder.
         */
        public Builder setTestCandidatePosition(final int pTestCandidatePosition) {
            bTestCandidatePosition = pTestCandidatePosition;
            return this;
        }

        /**
         * Set the testing channel identifier for this video.
         *
         * @param pTestChannelPosition A non-negative channel number that is being tested.
         * @return The refreshed builder.
         */
        public Builder setTestChannelPosition(final int pTestChannelPosition) {
            bTestChannelPosition = pTestChannelPosition;
            return this;
        }

        /**
         * Set the test candidates counter for videos included in this channel.
         *
         * @param pTestNumCandidates A non-negative candidate number that is being tested.
         * @return The refreshed builder.
         */
        public Builder setTestNumCandidates(final int pTestNumCandidates) {
            bTestNumCandidates = pTestNumCandidates;
            return this;
        }

        /**
         * Set the tested candidates counter for videos included in this channel.
         *
         * @param pTestNumTested A non-negative candidate number that is being tested.
         * @return The refreshed builder.
         */
        public Builder setTestNumTested(final int pTestNumTested) {
            bTestNumTested = pTestNumTested;
            return this;
        }

        /**
         * Set the web URL for this video's thumbnail.
         *
         * @param pThumbnailUrl A valid web URL.
         * @return The refreshed builder.
         */
        public Builder thumbnailUrl(final String pThumbnailUrl) {
            bThumbnailUrl = pThumbnailUrl;
            return this;
        }

        /**
         * Set the display title for this video.
         *
         * @param pTitle A valid text string.
         * @return The refreshed builder.
         */
        public Builder title(final String pTitle) {
            bTitle = pTitle;
            return this;
        }

        /**
         * Set the interactive/clickable VAST ad frequency.
         *
         * @param pVastInteractiveFrequency Positive frequency value.
         * @return The refreshed builder.
         */
        public Builder setAdInteractiveFrequency(final double pVastInteractiveFrequency) {
            bVastInteractiveFrequency = pVastInteractiveFrequency;
            return this;
        }

        /**
         * Set the passive/non-interactive VAST ad frequency.
         *
         * @param pVastPassiveFrequency Positive frequency value.
         * @return The refreshed builder.
         */
        public Builder setAdPassiveFrequency(final double pVastPassiveFrequency) {
            bVastPassiveFrequency = pVastPassiveFrequency;
            return this;
        }

        /**
         * Set the URL for the VAST ad definition.
         *
         * @param pVastUrl A valid web URL.
         * @return The refreshed builder.
         */
        public Builder setVastUrl(final String pVastUrl) {
            bVastUrl = pVastUrl;
            return this;
        }

        /**
         * Set the URL for direct playback of this video, typically via HTTP(s)
         * Live Streaming.
         *
         * @param pVideoResourceUrl A valid web URL.
         * @return The refreshed builder.
         */
        public Builder setVideoResourceUrl(final String pVideoResourceUrl) {
            bVideoResourceUrl = pVideoResourceUrl;
            return this;
        }

        /**
         * Set whether the YouTube direct playback URL has been checked for validity.
         *
         * @param pYouTubeDataChecked Flag that identifies that the direct URL has been checked.
         * @return The refreshed builder.
         */
        public Builder setYouTubeDataChecked(final boolean pYouTubeDataChecked) {
            bYouTubeDataChecked = pYouTubeDataChecked;
            return this;
        }

        /**
         * Set the YouTube direct playback URL returned from the lookup process.
         *
         * @param pYouTubeDirectUrl A valid HTTP(s) Live Streaming URL or null.
         * @return The refreshed builder.
         */
        public Builder setYouTubeDirectUrl(final String pYouTubeDirectUrl) {
            bYouTubeDirectUrl = pYouTubeDirectUrl;
            return this;
        }
    }

    // Desired format: "yyyy-MM-dd'T'kk:mm:ss.SSS'Z'"
    static {
        // Locale.ENGLISH makes the digits and pattern letters parse the same way on every device.
        // 'kk' reads hours in the range 1 to 24.
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS'Z'", Locale.ENGLISH);
    }

    /**
     * Construct a new video data object from a builder.
     *
     * @param pBuilder Builder that holds the video properties.
     */
    public ETVVideoInfo(final Builder pBuilder) {
        mId = pBuilder.bId;
        videoUrl = pBuilder.bVideoUrl;
        mPlayer = pBuilder.bPlayer;
        mAllowDownloading = pBuilder.bAllowDownloading;
        mChannelId = pBuilder.bChannelId;
        currentPosition = pBuilder.bCurrentPosition;
        duration = pBuilder.bDuration;
        mExternalId = pBuilder.bExternalId;
        mExternalUrl = pBuilder.bExternalUrl;
        mFavorited = pBuilder.bFavorited;
        mNumberOfFavorites = pBuilder.bNumberOfFavorites;
        freeWheelNetworkId = pBuilder.bFreeWheelNetworkId;
        freeWheelProfileId = pBuilder.bFreeWheelProfileId;
        freeWheelServerUrl = pBuilder.bFreeWheelServerUrl;
        mFreewheelSiteSectionId = pBuilder.bFreeWheelSiteSectionId;
        mLogoResource = pBuilder.bLogoResource;
        mLogoUrl = pBuilder.bLogoUrl;
        mTestPosition = pBuilder.bTestCandidatePosition;
        mTestChannelPosition = pBuilder.bTestChannelPosition;
        mTestNumCandidates = pBuilder.bTestNumCandidates;
        mTestNumTested = pBuilder.bTestNumTested;
        thumbnailUrl = pBuilder.bThumbnailUrl;
        mTitle = pBuilder.bTitle;
        vastInteractiveFrequency = pBuilder.bVastInteractiveFrequency;
        vastPassiveFrequency = pBuilder.bVastPassiveFrequency;
        vastUrl = pBuilder.bVastUrl;
        mVideoResourceUrl = pBuilder.bVideoResourceUrl;
        mYouTubeDataChecked = pBuilder.bYouTubeDataChecked;
        mYouTubeDirectUrl = pBuilder.bYouTubeDirectUrl;
    }

    /**
     * Construct a new video data object from an encoded map.
     *
     * @param pVideo The source detail model for a single video item.
     */
    public ETVVideoInfo(final Map<String, Object> pVideo) {
        // The id has to be set before the thumbnail fallback below, which builds its path from
        // mId. toString() accepts both numeric and string ids, so a Long 42 becomes "42".
        if (pVideo.containsKey(KEY_ID)) {
            mId = pVideo.get(KEY_ID).toString();
        } else {
            // With no id in the map, a random id in [0, Integer.MAX_VALUE) is made. equals() and
            // hashCode() use only the id, so two maps that both lack an id almost always yield
            // unequal objects.
            mId = Integer.toString((new Random()).nextInt(Integer.MAX_VALUE));
        }
        // A missing key gives null here, since only a cast is applied.
        mChannelId = (String) pVideo.get(KEY_CHANNEL_ID);
        mTitle = (String) pVideo.get(KEY_TITLE);
        if (pVideo.containsKey(KEY_DURATION)) {
            // The map must hold a Long under this key, because a boxed Integer would fail the
            // cast. When the key is absent, duration stays 0, which getPercentComplete treats as
            // unknown.
            duration = (Long) pVideo.get(KEY_DURATION);
        }
        if (pVideo.containsKey(KEY_PLAYER)) {
            // The player type arrives as a Long and is narrowed only when it fits in an int.
            // Otherwise mPlayer keeps its default of 0, which is TYPE_ENDLESS.
            final long p = (Long) pVideo.get(KEY_PLAYER);
            if ((p >= Integer.MIN_VALUE) && (p <= Integer.MAX_VALUE)) {
                mPlayer = (int) p;
            }
        }
        // When the key is absent, the field stays null.
        if (pVideo.containsKey(KEY_EXTERNAL_ID)) {
            mExternalId = (String) pVideo.get(KEY_EXTERNAL_ID);
        }
        if (pVideo.containsKey(KEY_EXTERNAL_URL)) {
            mExternalUrl = (String) pVideo.get(KEY_EXTERNAL_URL);
        }
        // The video URL is read without a default, so it is null when the key is absent.
        videoUrl = (String) pVideo.get(KEY_VIDEO_URL);
        String thumbnail = (String) pVideo.get(KEY_THUMBNAIL_URL);
        // A null or empty thumbnail is replaced by "<root>/<id>.jpg". For example, root "r" and id
        // "42" give "r/42.jpg".
        if ((thumbnail == null) || (thumbnail.equals(EMPTY_STRING))) {
            thumbnail = String.format("%s/%s.jpg", ETVClient.getInstance().getThumbnailDownloadRoot(), mId);
        }
        thumbnailUrl = thumbnail;
        // The map must hold an Integer here. Unboxing a missing value throws a
        // NullPointerException out of the constructor.
        mLogoResource = (Integer) pVideo.get(KEY_SOURCE_LOGO_RESOURCE);
        mLogoUrl = (String) pVideo.get(KEY_SOURCE_LOGO_URL);

        if (pVideo.containsKey(KEY_FREEWHEEL_NETWORK_ID)) {
            try {
                // Any value whose string form is an int is accepted, such as Integer 123 or "123".
                // A bad value is logged and leaves the id at 0, and 0 keeps isFreeWheelEnabled()
                // false.
                freeWheelNetworkId = Integer.parseInt(pVideo.get(KEY_FREEWHEEL_NETWORK_ID).toString());
            } catch (Exception e) {
                Log.e(TAG, "Invalid FreeWheel network identifier");
            }
        }
        if (pVideo.containsKey(KEY_FREEWHEEL_PROFILE_ID)) {
            freeWheelProfileId = (String) pVideo.get(KEY_FREEWHEEL_PROFILE_ID);
        }
        if (pVideo.containsKey(KEY_FREEWHEEL_SERVER_URL)) {
            freeWheelServerUrl = (String) pVideo.get(KEY_FREEWHEEL_SERVER_URL);
        }
        if (pVideo.containsKey(KEY_FREEWHEEL_SITE_SECTION_ID)) {
            mFreewheelSiteSectionId = (String) pVideo.get(KEY_FREEWHEEL_SITE_SECTION_ID);
        }

        if (pVideo.containsKey(KEY_VAST_URL)) {
            vastUrl = (String) pVideo.get(KEY_VAST_URL);
        }
        if (pVideo.containsKey(KEY_AD_INTERACTIVE_FREQUENCY)) {
            // Parsing the string form accepts a Double or a numeric string. A non-numeric value
            // throws NumberFormatException, which this constructor does not catch.
            vastInteractiveFrequency = Double.parseDouble(pVideo.get(KEY_AD_INTERACTIVE_FREQUENCY).toString());
        }
        if (pVideo.containsKey(KEY_AD_PASSIVE_FREQUENCY)) {
            vastPassiveFrequency = Double.parseDouble(pVideo.get(KEY_AD_PASSIVE_FREQUENCY).toString());
        }

        // With no key, downloading is disabled.
        if (pVideo.containsKey(KEY_ALLOW_DOWNLOADING)) {
            // Boolean.valueOf gives true only for "true", ignoring case. Any other value gives
            // false.
            mAllowDownloading = Boolean.valueOf(pVideo.get(KEY_ALLOW_DOWNLOADING).toString());
        } else {
            mAllowDownloading = false;
        }

        if (pVideo.containsKey(KEY_CREATED_DATE)) {
            // The 'Z' in the pattern is quoted literal text, not a zone designator, so the parser
            // takes the zone from the formatter itself. Without this call the device's default
            // zone would shift every timestamp. This sets the zone on the shared static instance
            // on each parse rather than once.
            DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                // For example, "2015-03-04T10:20:30.000Z" parses as that instant in GMT, and
                // getTime() gives epoch milliseconds.
                final Date d = DATE_FORMAT.parse(pVideo.get(KEY_CREATED_DATE).toString());
                mCreated = d.getTime();
            } catch (final Exception ex) {
                if (ETVClient.isDebugEnabled()) {
                    Log.e(TAG, "ParseException", ex);
                }
            }
        }

        // The four test values are taken together or not at all. Only the candidate position key
        // gates the block. If any of the other three keys is missing (toString on null throws) or
        // any value fails to parse, the catch resets all four to NOT_TESTING. That keeps
        // isTesting() false and keeps trackingFormat from mixing real and default values.
        if (pVideo.containsKey(KEY_TEST_CANDIDATE_POSITION)) {
            try {
                mTestChannelPosition = Integer.parseInt(pVideo.get(KEY_TEST_CHANNEL_POSITION).toString());
                mTestNumCandidates = Integer.parseInt(pVideo.get(KEY_TEST_NUM_CANDIDATES).toString());
                mTestNumTested = Integer.parseInt(pVideo.get(KEY_TEST_NUM_TESTED).toString());
                // The candidate position is assigned last, so it is only set once the other three
                // parsed. isTesting() depends on this field alone.
                mTestPosition = Integer.parseInt(pVideo.get(KEY_TEST_CANDIDATE_POSITION).toString());
            } catch (final Exception e) {
                mTestChannelPosition = NOT_TESTING;
                mTestNumCandidates = NOT_TESTING;
                mTestNumTested = NOT_TESTING;
                mTestPosition = NOT_TESTING;
            }
        }
    }

    /**
     * Fetch the channel identifier for this video, if any.
     *
     * @return A valid channel identifier.
     */
    public String getChannelId() {
        return mChannelId;
    }

    /**
     * Fetch the video's creation timestamp.
     *
     * @return The number of milliseconds elapsed since January 1, 1970.
     */
    public long getCreated() {
        return mCreated;
    }

    /**
     * Fetch this video's current playback position.
     *
     * @return The number of milliseconds elapsed since the video started,
     * or zero to indicate that the video has not started playback.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Fetch this video's duration in milliseconds.
     *
     * @return The length of the video in milliseconds, or zero if unknown.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Fetch this video's external identifier.
     *
     * @return A valid alternate identifier for this video.
     */
    public String getExternalId() {
        return mExternalId;
    }

    /**
     * Fetch this video's alternate URL.
     *
     * @return A valid web URL that points to this video.
     */
    public String getExternalUrl() {
        return mExternalUrl;
    }

    /**
     * Fetch this video's FreeWheel network identifier.
     *
     * @return The FreeWheel network identifier for the current video.
     */
    public int getFreeWheelNetworkId() {
        return freeWheelNetworkId;
    }

    /**
     * Fetch this video's FreeWheel profile identifier.
     *
     * @return The current video's FreeWheel profile identifier.
     */
    public String getFreeWheelProfileId() {
        return freeWheelProfileId;
    }

    /**
     * Fetch this video's FreeWheel ad server URL.
     *
     * @return The current video's ad server URL.
     */
    public String getFreeWheelServerUrl() {
        return freeWheelServerUrl;
    }

    /**
     * Fetch this video's FreeWheel site section identifier.
     *
     * @return The current video's site section identifier.
     */
    public String getFreeWheelSiteSectionId() {
        return mFreewheelSiteSectionId;
    }

    /**
     * Determine whether a user has set this video as a favorite.
     *
     * @return true if a user has clicked on a video's favorite icon, false otherwise.
     */
    public boolean getFavorited() {
        return mFavorited;
    }

    /**
     * Fetch the number of times that this video has been set as a favorite by all users.
     *
     * @return The number of times that a user has clicked on a video's favorite icon.
     */
    public int getNumberOfFavorites() {
        return mNumberOfFavorites;
    }

    /**
     * Fetch this video's identifier.
     *
     * @return The identifier assigned to this video.
     */
    public String getId() {
        return mId;
    }

    /**
     * Fetch this video's app resource for a local source logo.
     *
     * @return A positive resource identifier.
     */
    public int getLogoResource() {
        return mLogoResource;
    }

    /**
     * Fetch this video's source logo URL.
     *
     * @return A valid web URL that points to the source logo image.
     */
    public String getLogoUrl() {
        return mLogoUrl;
    }

    /**
     * Determine this video's playback percentage complete.
     *
     * @return A non-negative percentage that indicates how much of the video
     * length was already played.
     */
    public long getPercentComplete() {
        long l = 0;
        // A zero duration means unknown, and the method returns 0 instead of dividing by zero.
        if (duration != 0) {
            // For example, a position of 30000 and a duration of 120000 give 25. The result is not
            // clamped, so a position past the duration gives more than 100.
            final float p = (100.0f * (float) currentPosition) / (float) duration;
            l = Math.round(p);
        }
        return l;
    }

    /**
     * Fetch this video's player type.
     *
     * @return The implementation type for this video.
     */
    public int getPlayer() {
        return mPlayer;
    }

    /**
     * Determine if the current video is included in an active test.
     *
     * @return true if a test has been included, false otherwise.
     */
    public boolean isTesting() {
        // Only the candidate position decides this. The other three test fields are not consulted.
        return (mTestPosition != NOT_TESTING);
    }

    /**
     * Fetch this video's test channel position, if any.
     *
     * @return The testing offset for the current video; otherwise, -1.
     */
    public int getTestChannelPosition() {
        return mTestChannelPosition;
    }

    /**
     * Fetch this video's number of test candidates, if any.
     *
     * @return The number of videos in this set that are being tested; otherwise, -1.
     */
    public int getTestNumCandidates() {
        return mTestNumCandidates;
    }

    /**
     * Fetch this video's number of tested videos.
     *
     * @return The number of videos in this set that have been tested; otherwise, -1.
     */
    public int getTestNumTested() {
        return mTestNumTested;
    }

    /**
     * Fetch this video's test candidate position, if any.
     *
     * @return The testing offset for the current video; otherwise, -1.
     */
    public int getTestPosition() {
        return mTestPosition;
    }

    /**
     * Fetch this video's thumbnail image URL.
     *
     * @return A valid web URL that points to a thumbnail image.
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Fetch this video's clean display title.
     *
     * @return A valid title that can be shown in a user interface.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Fetch this video's VAST interactive frequency.
     *
     * @return A positive VAST interactive frequency.
     */
    public double getVastInteractiveFrequency() {
        return vastInteractiveFrequency;
    }

    /**
     * Fetch this video's VAST passive frequency.
     *
     * @return A positive VAST passive frequency.
     */
    public double getVastPassiveFrequency() {
        return vastPassiveFrequency;
    }

    /**
     * Fetch this video's VAST ad URL.
     *
     * @return A valid URL pointed to an XML-based VAST ad definition.
     */
    public String getVastUrl() {
        return vastUrl;
    }

    /**
     * Fetch the URL for live streaming-based playback of this video.
     *
     * @return A valid HTTP(s) Live Streaming URL.
     */
    public String getVideoResourceUrl() {
        return mVideoResourceUrl;
    }

    /**
     * Fetch this video's main content URL.
     *
     * @return A valid URL that can be read as a video stream.
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Overridden equality predicate that returns true if two video objects have
     * the same identifier.
     *
     * @param o The odject to compare.
     * @return true if this object is equal to the given one, false otherwise.
     */
    @Override
    public boolean equals(final Object o) {
        if ((o == null) || !(o instanceof ETVVideoInfo)) {
            return false;
        }

        // Identity rests on the id alone. An object with a null id is never equal to anything, not
        // even itself.
        return ((getId() != null) && getId().equals(((ETVVideoInfo) o).getId()));
    }

    /**
     * Generate a simple video hash code based entirely on its identifier.
     *
     * @return The hash code for the video's string identifier if non-null.
     */
    @Override
    public int hashCode() {
        // This matches equals(): equal ids hash alike, and a null id hashes to 0.
        return (getId() != null) ? getId().hashCode() : 0;
    }

    /**
     * Determine if this YouTube video has been checked for a direct playback URL.
     *
     * @return true if the direct data check flag is set, false otherwise.
     */
    public boolean hasCheckedDirectData() {
        return mYouTubeDataChecked;
    }

    /**
     * Determine if this YouTube video has a valid direct URL for playback.
     *
     * @return true if the direct URL is non-null, false otherwise.
     */
    public boolean hasDirectData() {
        // Only null counts as no direct data. The checked flag is kept separately, so a lookup can
        // be marked done while the URL stays null.
        return (mYouTubeDirectUrl != null);
    }

    /**
     * Determine if background downloading is allowed for this video.
     *
     * @return true if the offline downloading flag is set, false otherwise.
     */
    public boolean isDownloadingEnabled() {
        return mAllowDownloading;
    }

    /**
     * Determine if FreeWheel is enabled for the current video.
     *
     * @return true if the network identifier is positive and all other FreeWheel values are set, false otherwise.
     */
    public boolean isFreeWheelEnabled() {
        // All four FreeWheel values are required. A network id of 0, the default when it is
        // missing or unparsable, disables FreeWheel even if the strings are set.
        return ((freeWheelNetworkId > 0) && (freeWheelProfileId != null) && (freeWheelServerUrl != null) &&
                (mFreewheelSiteSectionId != null));
    }

    /**
     * Set this video's current playback position.
     *
     * @param currentPosition A length in milliseconds that has been played.
     */
    public void setCurrentPosition(final int currentPosition) {
        // The position is stored as given, with no check against the duration.
        this.currentPosition = currentPosition;
    }

    /**
     * Notify the data object that the direct playback URL has been looked up.
     * Unrelated to the actual URL returned by the server.
     *
     * @param directDataChecked Flag that indicates if the direct URL process has occurred.
     */
    public void setDirectDataChecked(final boolean directDataChecked) {
        // This records only that the lookup ran, whatever it returned.
        mYouTubeDataChecked = directDataChecked;
    }

    /**
     * Set the YouTube direct playback URL.
     *
     * @param pYouTubeDirectUrl A valid HTTP(s) Live Streaming URL or null.
     */
    public void setYouTubeDirectUrl(final String pYouTubeDirectUrl) {
        // Setting null makes hasDirectData() return false.
        mYouTubeDirectUrl = pYouTubeDirectUrl;
    }

    /**
     * Set the video duration.
     *
     * @param duration A length in milliseconds.
     */
    public void setDuration(final long duration) {
        this.duration = duration;
    }

    /**
     * Flag this video instance as favorited by the current user.
     *
     * @param pFavorited If true, set this video as a favorite; otherwise, clear the favorited flag.
     */
    public void setFavorited(final boolean pFavorited) {
        mFavorited = pFavorited;
    }

    /**
     * Set the total number of users that have marked this video as a favorite.
     *
     * @param pNumberOfFavorites A non-negative number of times that this video has been favorited.
     */
    public void setNumberOfFavorites(final int pNumberOfFavorites) {
        mNumberOfFavorites = pNumberOfFavorites;
        // Negative counts are clamped, so -3 is stored as 0.
        if (mNumberOfFavorites < 0) {
            mNumberOfFavorites = 0;
        }
    }

    /**
     * Set the URL for native playback of this video, typically via HTTP(s)
     * Live Streaming.
     *
     * @param pVideoResourceUrl A valid web URL.
     */
    public void setVideoResourceUrl(final String pVideoResourceUrl) {
        mVideoResourceUrl = pVideoResourceUrl;
    }

    /**
     * Modify this video's primary playback URL.
     *
     * @param videoUrl A valid playback URL (as HTTP, typically).
     */
    public void setVideoUrl(final String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Fetch the tracking/etvData string for this video.
     *
     * @param pVideoInfo The source video state object.
     * @return A valid tracking string for the given video.
     */
    public static String trackingFormat(final ETVVideoInfo pVideoInfo) {
        if (pVideoInfo.isTesting()) {
            // For example, channel "c1", id "42", title "T" and test values 2, 5, 3, 10 give
            // "c1/42/T/_/2/5/3/10". Note the order: the number tested comes before the number of
            // candidates. A null field is printed as the text "null".
            return String.format("%s/%s/%s/_/%d/%d/%d/%d", pVideoInfo.getChannelId(), pVideoInfo.getId(),
                    pVideoInfo.getTitle(), pVideoInfo.getTestChannelPosition(), pVideoInfo.getTestPosition(),
                    pVideoInfo.getTestNumTested(), pVideoInfo.getTestNumCandidates());
        } else {
            // For example, channel "c1", id "42" and title "T" give "c1/42/T".
            return String.format("%s/%s/%s", pVideoInfo.getChannelId(), pVideoInfo.getId(), pVideoInfo.getTitle());
        }
    }

    /**
     * Flatten this object into a {@link Bundle}.
     *
     * @return A bundle version of this object.
     */
    public Bundle toBundle() {
        // The keys written here must match those read in fromBundle. The creation time is not
        // written, so an object rebuilt from this bundle reports 0 from getCreated().
        final Bundle bundle = new Bundle();
        bundle.putDouble(KEY_AD_PASSIVE_FREQUENCY, vastPassiveFrequency);
        bundle.putDouble(KEY_AD_INTERACTIVE_FREQUENCY, vastInteractiveFrequency);
        bundle.putBoolean(KEY_ALLOW_DOWNLOADING, mAllowDownloading);
        bundle.putString(KEY_CHANNEL_ID, mChannelId);
        bundle.putInt(KEY_CURRENT_POSITION, currentPosition);
        bundle.putLong(KEY_DURATION, duration);
        bundle.putString(KEY_EXTERNAL_ID, mExternalId);
        bundle.putString(KEY_EXTERNAL_URL, mExternalUrl);
        bundle.putBoolean(KEY_FAVORITED, mFavorited);
        bundle.putInt(KEY_FAVORITES_NUMBER, mNumberOfFavorites);
        bundle.putInt(KEY_FREEWHEEL_NETWORK_ID, freeWheelNetworkId);
        bundle.putString(KEY_FREEWHEEL_PROFILE_ID, freeWheelProfileId);
        bundle.putString(KEY_FREEWHEEL_SERVER_URL, freeWheelServerUrl);
        bundle.putString(KEY_FREEWHEEL_SITE_SECTION_ID, mFreewheelSiteSectionId);
        bundle.putString(KEY_ID, mId);
        bundle.putInt(KEY_PLAYER, mPlayer);
        bundle.putInt(KEY_SOURCE_LOGO_RESOURCE, mLogoResource);
        bundle.putString(KEY_SOURCE_LOGO_URL, mLogoUrl);
        bundle.putInt(KEY_TEST_CANDIDATE_POSITION, mTestPosition);
        bundle.putInt(KEY_TEST_CHANNEL_POSITION, mTestChannelPosition);
        bundle.putInt(KEY_TEST_NUM_CANDIDATES, mTestNumCandidates);
        bundle.putInt(KEY_TEST_NUM_TESTED, mTestNumTested);
        bundle.putString(KEY_THUMBNAIL_URL, thumbnailUrl);
        bundle.putString(KEY_TITLE, mTitle);
        bundle.putString(KEY_VAST_URL, vastUrl);
        // The video resource URL is stored under KEY_VIDEO_RESOURCE_ID, and fromBundle reads it
        // back from the same key.
        bundle.putString(KEY_VIDEO_RESOURCE_ID, mVideoResourceUrl);
        bundle.putString(KEY_VIDEO_URL, videoUrl);
        bundle.putBoolean(KEY_YOUTUBE_DATA_CHECKED, mYouTubeDataChecked);
        bundle.putString(KEY_YOUTUBE_DIRECT_URL, mYouTubeDirectUrl);
        return bundle;
    }

    /**
     * Create an {@link ETVVideoInfo} object from a {@link Bundle}.
     *
     * @param pBundle The bundle previously created from an {@link ETVVideoInfo}.
     * @return A new {@link ETVVideoInfo} built from that bundle.
     */
    public static ETVVideoInfo fromBundle(final Bundle pBundle) {
        // Absent keys get the Bundle defaults, which are null, 0, 0.0 and false. The id, URL and
        // player type go into the Builder constructor because those fields are final there.
        return new Builder(pBundle.getString(KEY_ID), pBundle.getString(KEY_VIDEO_URL), pBundle.getInt(KEY_PLAYER))
                .setAdInteractiveFrequency(pBundle.getDouble(KEY_AD_INTERACTIVE_FREQUENCY))
                .setAdPassiveFrequency(pBundle.getDouble(KEY_AD_PASSIVE_FREQUENCY))
                .setAllowDownloading(pBundle.getBoolean(KEY_ALLOW_DOWNLOADING))
                .channelId(pBundle.getString(KEY_CHANNEL_ID))
                .setCurrentPosition(pBundle.getInt(KEY_CURRENT_POSITION))
                .setDuration(pBundle.getLong(KEY_DURATION))
                .externalId(pBundle.getString(KEY_EXTERNAL_ID))
                .externalUrl(pBundle.getString(KEY_EXTERNAL_URL))
                .favorited(pBundle.getBoolean(KEY_FAVORITED))
                .setNumberOfFavorites(pBundle.getInt(KEY_FAVORITES_NUMBER))
                .setFreeWheelNetworkId(pBundle.getInt(KEY_FREEWHEEL_NETWORK_ID))
                .setFreeWheelProfileId(pBundle.getString(KEY_FREEWHEEL_PROFILE_ID))
                .setFreeWheelServerUrl(pBundle.getString(KEY_FREEWHEEL_SERVER_URL))
                .setFreeWheelSiteSectionId(pBundle.getString(KEY_FREEWHEEL_SITE_SECTION_ID))
                .logoResource(pBundle.getInt(KEY_SOURCE_LOGO_RESOURCE))
                .logoUrl(pBundle.getString(KEY_SOURCE_LOGO_URL))
                .setTestCandidatePosition(pBundle.getInt(KEY_TEST_CANDIDATE_POSITION))
                .setTestChannelPosition(pBundle.getInt(KEY_TEST_CHANNEL_POSITION))
                .setTestNumCandidates(pBundle.getInt(KEY_TEST_NUM_CANDIDATES))
                .setTestNumTested(pBundle.getInt(KEY_TEST_NUM_TESTED))
                .thumbnailUrl(pBundle.getString(KEY_THUMBNAIL_URL))
                .title(pBundle.getString(KEY_TITLE))
                .setVastUrl(pBundle.getString(KEY_VAST_URL))
                .setVideoResourceUrl(pBundle.getString(KEY_VIDEO_RESOURCE_ID))
                .setYouTubeDataChecked(pBundle.getBoolean(KEY_YOUTUBE_DATA_CHECKED))
                .setYouTubeDirectUrl(pBundle.getString(KEY_YOUTUBE_DIRECT_URL))
                .build();
    }
}
