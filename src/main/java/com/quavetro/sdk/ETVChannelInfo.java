/*
 * Holds one channel's metadata and its ordered list of videos, and converts it to and from three
 * forms: a parsed config map (the public constructor), an Android Bundle (toBundle/fromBundle) and
 * SharedPreferences entries keyed by the channel id. The video list is filled by load, which
 * clears it and may assemble it from promoted, randomly tested candidate and rest parts via
 * loadFromParts. load then writes channel defaults into each video map and offers the first few
 * unchecked YouTube videos to the client. Finally it marks the channel loaded and notifies the
 * listener. The private constructor is reached only through Builder, which fromBundle and
 * fromSharedPreferences use to restore instances.
 */
package com.quavetro.sdk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ETVChannelInfo {

    /**
     * Default returned for the shuffle index keys when they are absent from preferences.
     */
    private static final int DO_NOT_SHUFFLE = -1;
    protected static final String KEY_CONFIG_URL = "url";
    protected static final String KEY_GHOST = "ghost";
    protected static final String KEY_ID = "id";
    protected static final String KEY_LOADED = "loaded";
    protected static final String KEY_LOGO_OBJECT = "logo";
    /**
     * Keys inside the nested logo object: the public constructor reads the large logo URL from
     * "150" and the small one from "75".
     */
    protected static final String KEY_LOGO_OBJECT_URL = "150";
    protected static final String KEY_LOGO_OBJECT_URL_SMALL = "75";
    protected static final String KEY_LOGO_RESOURCE_ID = "logo_resource_id";
    protected static final String KEY_LOGO_URL = "logo_url";
    protected static final String KEY_LOGO_URL_SMALL = "logo_url_small";
    protected static final String KEY_SUBSTITUTE_CHANNELS = "substitute_channels";
    protected static final String KEY_TITLE = "title";
    protected static final String KEY_VIDEOS = "items";
    /**
     * Format for per-video bundle keys: video 0 is stored under "video0", video 1 under "video1",
     * and so on up to the stored video count minus one.
     */
    protected static final String KEY_VIDEOS_BUNDLE = "video%d";
    protected static final String KEY_VIDEOS_CANDIDATES = "candidates";
    protected static final String KEY_VIDEOS_COUNT = "video_count";
    protected static final String KEY_VIDEOS_PROMOTED = "promoted";
    protected static final String KEY_VIDEOS_REST = "rest";
    protected static final String KEY_VIDEOS_TEST_COUNT = "test_count";
    protected static final String KEY_WATCHED_COUNT = "watched_count";
    /**
     * Upper bound on how many YouTube videos without checked direct data a single load call offers
     * to the client.
     */
    public static final int MAX_YOUTUBE_VIDEOS_CHECKED_ON_LOAD = 3;
    /**
     * Every preference key format embeds the channel id, so several channels can share one
     * SharedPreferences file; for example id "abc" stores its title under etvci_title_abc.
     */
    private static final String SP_CONFIG_URL = "etvci_config_url_%s";
    private static final String SP_GHOST = "etvci_ghost_%s";
    private static final String SP_LOGO_RESOURCE_ID = "etvci_logo_resource_id_%s";
    private static final String SP_LOGO_URL = "etvci_logo_url_%s";
    private static final String SP_LOGO_URL_SMALL = "etvci_logo_url_small_%s";
    private static final String SP_SHUFFLE_END_INDEX = "etvci_shuffle_end_index_%s";
    private static final String SP_SHUFFLE_START_INDEX = "etvci_shuffle_start_index_%s";
    private static final String SP_SUBSTITUTE_CHANNELS = "etvci_substitute_channels_%s";
    private static final String SP_TITLE = "etvci_title_%s";
    private static final String SP_VIDEO_COUNT = "etvci_video_count_%s";
    /**
     * Per-video key takes the channel id and the video's index, e.g. etvci_video_abc_0 for the
     * first video.
     */
    private static final String SP_VIDEO_N = "etvci_video_%s_%d";
    private static final String SP_WATCHED_COUNT = "etvci_watched_count_%s";
    private static final String TAG = "ETVChannelInfo";
    private OnLoadedListener mOnLoadedListener;
    /**
     * Playback index into mVideos; neither toBundle nor toSharedPreferences writes it, so restored
     * instances start at 0.
     */
    private int mCurrentPosition = 0;
    /**
     * Volatile so that a write made in load is seen by isLoaded when it is called on another
     * thread.
     */
    private volatile boolean mLoaded = false;
    private final String mConfigUrl;
    private final String mId;
    private int mLogoResource;
    private final String mLogoUrl;
    private final String mLogoUrlSmall;
    /**
     * Both constructors replace a missing value with an empty array.
     */
    private String[] mSubstituteChannels;
    private String mTitle;
    private int mWatchedCount;
    private final boolean ghost;
    /**
     * getVideos hands out this same list, so callers that add or remove through it change this
     * channel's state directly.
     */
    private final ArrayList<ETVVideoInfo> mVideos;

    /**
     * Copies the builder fields. A null or empty video list is replaced by a fresh list so mVideos
     * is never null, while a non-empty list is used as is rather than copied.
     */
    private ETVChannelInfo(Builder pBuilder) {
        this.mConfigUrl = pBuilder.bConfigUrl;
        this.mId = pBuilder.bId;
        this.mLoaded = pBuilder.bLoaded;
        this.mLogoResource = pBuilder.bLogoResource;
        this.mLogoUrl = pBuilder.bLogoUrl;
        this.mLogoUrlSmall = pBuilder.bLogoUrlSmall;
        this.mSubstituteChannels = pBuilder.bSubstituteChannels;
        if (this.mSubstituteChannels == null) {
            this.mSubstituteChannels = new String[0];
        }
        this.mTitle = pBuilder.bTitle;
        this.mWatchedCount = pBuilder.bWatchedCount;
        this.ghost = pBuilder.ghost;
        if (pBuilder.bVideos == null || pBuilder.bVideos.size() == 0) {
            this.mVideos = new ArrayList<>();
        } else {
            this.mVideos = pBuilder.bVideos;
        }
    }

    /**
     * Builds an unloaded channel from a parsed config entry. Values are cast directly, so a field
     * of the wrong type throws ClassCastException, and a missing key leaves its field null.
     */
    public ETVChannelInfo(Map<String, Object> channelData) {
        this.mConfigUrl = (String) channelData.get(KEY_CONFIG_URL);
        this.mId = (String) channelData.get(KEY_ID);
        // A nested logo object takes precedence over the flat logo_url and logo_url_small keys.
        if (channelData.containsKey(KEY_LOGO_OBJECT)) {
            Map<String, Object> logoObject = (Map<String, Object>) channelData.get(KEY_LOGO_OBJECT);
            this.mLogoUrl = (String) logoObject.get(KEY_LOGO_OBJECT_URL);
            this.mLogoUrlSmall = (String) logoObject.get(KEY_LOGO_OBJECT_URL_SMALL);
        } else {
            this.mLogoUrl = (String) channelData.get(KEY_LOGO_URL);
            this.mLogoUrlSmall = (String) channelData.get(KEY_LOGO_URL_SMALL);
        }
        this.mTitle = (String) channelData.get(KEY_TITLE);
        if (channelData.containsKey(KEY_SUBSTITUTE_CHANNELS)) {
            // The substitute value must be an ArrayList of strings; its entries are copied into
            // the array in the same order.
            ArrayList<String> subList = (ArrayList<String>) channelData.get(KEY_SUBSTITUTE_CHANNELS);
            this.mSubstituteChannels = new String[subList.size()];
            Log.w(TAG, String.format("Channel %s (%s) has %d substitutes.", this.mTitle, this.mId, subList.size()));
            for (int i = 0; i < subList.size(); i++) {
                this.mSubstituteChannels[i] = subList.get(i);
            }
        } else {
            this.mSubstituteChannels = new String[0];
        }
        // Config entries never produce ghost channels, and videos arrive later through load.
        this.ghost = false;
        this.mVideos = new ArrayList<>();
    }

    /**
     * Appends to the end, unlike addVideo, which inserts at the front.
     */
    public boolean add(ETVVideoInfo pVideoInfo) {
        return this.mVideos.add(pVideoInfo);
    }

    /**
     * Inserting at index 0 shifts every existing video down by one and leaves mCurrentPosition
     * unchanged, so the stored position then points at the video that used to precede it.
     */
    public void addVideo(ETVVideoInfo pVideoInfo) {
        this.mVideos.add(0, pVideoInfo);
    }

    public boolean isLoaded() {
        return this.mLoaded;
    }

    public String getConfigUrl() {
        return this.mConfigUrl;
    }

    /**
     * Clamps the stored position into range, writes the clamped value back and returns it. For
     * example, position 5 with 3 videos becomes 2, and any position with no videos becomes 0.
     */
    public int getCurrentPosition() {
        if (this.mCurrentPosition >= this.mVideos.size()) {
            if (this.mVideos.size() > 0) {
                this.mCurrentPosition = this.mVideos.size() - 1;
            } else {
                this.mCurrentPosition = 0;
            }
        }
        return this.mCurrentPosition;
    }

    public boolean getGhost() {
        return this.ghost;
    }

    public String getId() {
        return this.mId;
    }

    public int getLogoResource() {
        return this.mLogoResource;
    }

    public String getLogoUrl() {
        return this.mLogoUrl;
    }

    public String getLogoUrlSmall() {
        return this.mLogoUrlSmall;
    }

    public String[] getSubstituteChannels() {
        return this.mSubstituteChannels;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public ArrayList<ETVVideoInfo> getVideos() {
        return this.mVideos;
    }

    public int getWatchedCount() {
        return this.mWatchedCount;
    }

    /**
     * List.remove matches by equals and removes only the first match; the current position is not
     * adjusted here, and getCurrentPosition clamps it later if it falls past the end.
     */
    public void removeVideo(ETVVideoInfo pVideoInfo) {
        getVideos().remove(pVideoInfo);
    }

    /**
     * Out-of-range values are ignored and leave the position unchanged. This covers negatives and
     * every value when the list is empty.
     */
    protected void setCurrentPosition(int pPosition) {
        if (pPosition >= 0 && pPosition < this.mVideos.size()) {
            this.mCurrentPosition = pPosition;
        }
    }

    public void setLogoResource(int logoResource) {
        this.mLogoResource = logoResource;
    }

    public void setOnLoadedListener(OnLoadedListener pOnLoadedListener) {
        this.mOnLoadedListener = pOnLoadedListener;
    }

    public void setTitle(String pTitle) {
        this.mTitle = pTitle;
    }

    /**
     * Channels compare by id only. A channel with a null id equals nothing, not even itself, and
     * hashCode gives such channels 0.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null && (object instanceof ETVChannelInfo) && getId() != null) {
            ETVChannelInfo that = (ETVChannelInfo) object;
            result = getId().equals(that.getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }

    /**
     * Uses the client's YouTube setting to decide whether videos are offered for direct data.
     */
    protected boolean load(Map<String, Object> pData) {
        return load(pData, ETVClient.isYouTubeSecretApiEnabled());
    }

    /**
     * Returns false when the items key is absent, without touching the current videos or notifying
     * the listener. Otherwise the list is rebuilt from scratch, so a second call replaces the
     * videos rather than extending them.
     */
    protected boolean load(Map<String, Object> pData, boolean loadYoutube) {
        boolean result;
        if (!pData.containsKey(KEY_VIDEOS)) {
            result = false;
        } else {
            this.mVideos.clear();

            List<Map<String, Object>> videoData = null;
            // Candidates take priority over items. A non-empty candidates list is combined with
            // the promoted and rest parts; an empty one, or a ClassCastException while building
            // from parts, falls back to the plain items list.
            if (pData.containsKey(KEY_VIDEOS_CANDIDATES)) {
                try {
                    List<Map<String, Object>> candidatesData = (List<Map<String, Object>>) pData.get(KEY_VIDEOS_CANDIDATES);
                    if (candidatesData.size() > 0) {
                        videoData = loadFromParts(pData, candidatesData);
                    }
                } catch (final ClassCastException cce) {
                    Log.e(TAG, String.format("Candidates data for channel %s (%s) is invalid.", getId(), getTitle()), cce);
                }
            }

            if (videoData == null) {
                try {
                    videoData = (List<Map<String, Object>>) pData.get(KEY_VIDEOS);
                } catch (ClassCastException e) {
                    Log.e(TAG, String.format("Video data for channel %s (%s) is invalid.", getId(), getTitle()));
                    // A non-list items value aborts after the videos were already cleared, leaving
                    // the channel empty and not marked loaded.
                    return false;
                }
            }

            int numOffered = 0;
            // Defaults are written into the source maps themselves and only where a key is
            // missing, so channel id and logo values in a video's own data take precedence over
            // the channel's.
            for (Map<String, Object> data : videoData) {
                if (!data.containsKey("channelId")) {
                    data.put("channelId", this.mId);
                }
                if (!data.containsKey("sourceLogoResource")) {
                    data.put("sourceLogoResource", this.mLogoResource);
                }
                if (!data.containsKey("sourceLogoUrl")) {
                    data.put("sourceLogoUrl", this.mLogoUrl);
                }
                ETVVideoInfo videoInfo = new ETVVideoInfo(data);
                this.mVideos.add(videoInfo);
                // Player 1 is YouTube; only the first few unchecked videos are offered for direct data.
                if (loadYoutube &&
                        videoInfo.getPlayer() == ETVVideoInfo.TYPE_YOUTUBE &&
                        !videoInfo.hasCheckedDirectData()) {
                    // Only unchecked YouTube videos are counted, and the rank passed to the client
                    // runs from 1 to 3. For example, with such videos at indices 0, 2, 4 and 5,
                    // the first three are offered with ranks 1, 2 and 3, and the one at 5 is added
                    // but not offered.
                    ++numOffered;
                    if (numOffered <= MAX_YOUTUBE_VIDEOS_CHECKED_ON_LOAD) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.v(TAG, String.format("load: offering video \"%s\"", videoInfo.getTitle()));
                        }
                        ETVClient.getInstance().youTubeDataOffer(videoInfo, numOffered);
                    }
                }
            }

            // Set only after the list is filled; being volatile, it publishes those list writes to
            // any thread that later reads it as true.
            this.mLoaded = true;
            if (this.mOnLoadedListener != null) {
                this.mOnLoadedListener.loaded();
            }
            result = true;
        }
        return result;
    }

    /**
     * Fires the same callback as a successful load but leaves mLoaded unchanged, so listeners must
     * call isLoaded to tell success from failure.
     */
    protected void loadError() {
        if (this.mOnLoadedListener != null) {
            this.mOnLoadedListener.loaded();
        }
    }

    protected void setSubstituteChannels(String[] pSubstituteChannels) {
        this.mSubstituteChannels = pSubstituteChannels;
    }

    /**
     * A single callback that fires after a successful load and also from loadError.
     */
    public interface OnLoadedListener {
        public void loaded();
    }

    /**
     * Order of the result: promoted videos, then test_count random candidates (every candidate
     * when test_count is larger), then the remaining
     * candidates in their original order, then rest. With 2 promoted, 5 candidates and test_count
     * 2, the two random picks sit at positions 2 and 3, followed by the 3 other candidates.
     */
    protected List<Map<String, Object>> loadFromParts(
            Map<String, Object> pData,
            List<Map<String, Object>> pCandidates)
            throws ClassCastException {

        List<Map<String, Object>> videos = new ArrayList<>();
        //  Add promoted videos first:
        if (pData.containsKey(KEY_VIDEOS_PROMOTED)) {
            // Promoted and rest values are cast unchecked here. A non-list value throws
            // ClassCastException, which load catches before falling back to items.
            videos.addAll((List<Map<String, Object>>) pData.get(KEY_VIDEOS_PROMOTED));
        }

        final int numCandidates = pCandidates.size();
        int numTested = 0;

        // test_count may be a number or a numeric string because it is parsed from its text. A
        // non-numeric value throws NumberFormatException, and zero or a negative count tests
        // nothing.
        if (pData.containsKey(KEY_VIDEOS_TEST_COUNT)) {
            // No more are tested than there are candidates to draw.
            numTested = Math.min(numCandidates, Integer.parseInt(pData.get(KEY_VIDEOS_TEST_COUNT).toString()));
        }

        if (numTested > 0) {
            Random generator = new Random();
            for (int i = 0; i < numTested; ++i) {
                // Removing each pick from pCandidates means no candidate is picked twice, and it
                // leaves only unpicked candidates for the later addAll. This also changes the
                // caller's list, which in load is the list held inside pData.
                Map<String, Object> videoData = pCandidates.remove(generator.nextInt(pCandidates.size()));
                if (ETVClient.isDebugEnabled()) {
                    Log.d(TAG, String.format("Adding video %s (%s) to test group", videoData.get("id"), videoData.get("title")));
                }
                // Records where each pick landed; testNumCandidates is the count from before any
                // removal. In the javadoc example the first pick gets testChannelPosition 2,
                // testCandidatePosition 0, testNumCandidates 5 and testNumTested 2.
                videoData.put("testChannelPosition", videos.size());
                videoData.put("testCandidatePosition", i);
                videoData.put("testNumCandidates", numCandidates);
                videoData.put("testNumTested", numTested);
                videos.add(videoData);
            }
        }

        // Add the rest of the candidates:
        videos.addAll(pCandidates);

        //  Add rest of videos:
        if (pData.containsKey(KEY_VIDEOS_REST)) {
            videos.addAll((List<Map<String, Object>>) pData.get(KEY_VIDEOS_REST));
        }

        return videos;
    }

    /**
     * Stores the scalar fields under the KEY_ constants and each video as a nested bundle; the
     * current position and the listener are not included.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CONFIG_URL, mConfigUrl);
        bundle.putString(KEY_ID, mId);
        bundle.putBoolean(KEY_LOADED, mLoaded);
        bundle.putInt(KEY_LOGO_RESOURCE_ID, mLogoResource);
        bundle.putString(KEY_LOGO_URL, mLogoUrl);
        bundle.putString(KEY_LOGO_URL_SMALL, mLogoUrlSmall);
        bundle.putString(KEY_TITLE, mTitle);
        bundle.putBoolean(KEY_GHOST, ghost);
        bundle.putInt(KEY_WATCHED_COUNT, mWatchedCount);

        bundle.putStringArray(KEY_SUBSTITUTE_CHANNELS, mSubstituteChannels);

        bundle.putInt(KEY_VIDEOS_COUNT, mVideos.size());
        int i = 0;
        for (ETVVideoInfo videoInfo : mVideos) {
            bundle.putBundle(String.format(KEY_VIDEOS_BUNDLE, i++), videoInfo.toBundle());
        }

        return bundle;
    }

    /**
     * Reads videos back by count and index, so it expects the layout that toBundle writes. A
     * missing count yields 0 and an empty list, which the constructor replaces with a fresh list.
     */
    public static ETVChannelInfo fromBundle(Bundle pBundle) {
        int numVideos = pBundle.getInt(KEY_VIDEOS_COUNT);
        ArrayList<ETVVideoInfo> videos = new ArrayList<>();
        for (int i = 0; i < numVideos; ++i) {
            videos.add(ETVVideoInfo.fromBundle(pBundle.getBundle(String.format(KEY_VIDEOS_BUNDLE, i))));
        }

        return new Builder()
                .configUrl(pBundle.getString(KEY_CONFIG_URL))
                .ghost(pBundle.getBoolean(KEY_GHOST))
                .id(pBundle.getString(KEY_ID))
                .loaded(pBundle.getBoolean(KEY_LOADED))
                .logoResource(pBundle.getInt(KEY_LOGO_RESOURCE_ID))
                .logoUrl(pBundle.getString(KEY_LOGO_URL))
                .logoUrlSmall(pBundle.getString(KEY_LOGO_URL_SMALL))
                .setSubstituteChannels(pBundle.getStringArray(KEY_SUBSTITUTE_CHANNELS))
                .title(pBundle.getString(KEY_TITLE))
                .setVideos(videos)
                .setWatchedCount(pBundle.getInt(KEY_WATCHED_COUNT))
                .build();
    }

    /**
     * Stages every field under id-keyed names, then commits synchronously and returns commit's
     * success flag. Substitutes are written as a string set, so their order and duplicates are
     * lost. With pIncludeVideos, only the count and each video's id are written, not the full
     * video data.
     */
    public boolean toSharedPreferences(SharedPreferences.Editor pEditor, boolean pIncludeVideos) {
        pEditor.putString(String.format(SP_CONFIG_URL, mId), mConfigUrl);
        pEditor.putBoolean(String.format(SP_GHOST, mId), ghost);
        pEditor.putInt(String.format(SP_LOGO_RESOURCE_ID, mId), mLogoResource);
        pEditor.putString(String.format(SP_LOGO_URL, mId), mLogoUrl);
        pEditor.putString(String.format(SP_LOGO_URL_SMALL, mId), mLogoUrlSmall);
        pEditor.putString(String.format(SP_TITLE, mId), mTitle);
        pEditor.putInt(String.format(SP_WATCHED_COUNT, mId), mWatchedCount);

        pEditor.putStringSet(String.format(SP_SUBSTITUTE_CHANNELS, mId), new HashSet<String>(Arrays.asList(mSubstituteChannels)));

        if (pIncludeVideos) {
            pEditor.putInt(String.format(SP_VIDEO_COUNT, mId), mVideos.size());
            int i = 0;
            for (ETVVideoInfo videoInfo : mVideos) {
                pEditor.putString(String.format(SP_VIDEO_N, mId, i++), videoInfo.getId());
            }
        }

        return pEditor.commit();
    }

    /**
     * Restores an unloaded channel with no videos. Absent keys fall back to null, false, 0 or an
     * empty substitute set.
     */
    public static ETVChannelInfo fromSharedPreferences(SharedPreferences pSharedPreferences, String pId) {

        return new Builder()
                .id(pId)
                .configUrl(pSharedPreferences.getString(String.format(SP_CONFIG_URL, pId), null))
                .ghost(pSharedPreferences.getBoolean(String.format(SP_GHOST, pId), false))
                .loaded(false)
                .logoResource(pSharedPreferences.getInt(String.format(SP_LOGO_RESOURCE_ID, pId), 0))
                .logoUrl(pSharedPreferences.getString(String.format(SP_LOGO_URL, pId), null))
                .logoUrlSmall(pSharedPreferences.getString(String.format(SP_LOGO_URL_SMALL, pId), null))
                .setShuffleEndIndex(pSharedPreferences.getInt(String.format(SP_SHUFFLE_END_INDEX, pId), DO_NOT_SHUFFLE))
                .setShuffleStartIndex(pSharedPreferences.getInt(String.format(SP_SHUFFLE_START_INDEX, pId), DO_NOT_SHUFFLE))
                .setSubstituteChannels(pSharedPreferences.getStringSet(String.format(SP_SUBSTITUTE_CHANNELS, pId), new HashSet<String>()))
                .title(pSharedPreferences.getString(String.format(SP_TITLE, pId), null))
                .setWatchedCount(pSharedPreferences.getInt(String.format(SP_WATCHED_COUNT, pId), 0))
                .build();
    }

    /**
     * Collects optional fields for the private constructor; unset fields keep the Java defaults of
     * null, 0 and false.
     */
    public static class Builder {
        private String bConfigUrl;
        private String bId;
        private boolean bLoaded;
        private int bLogoResource;
        private String bLogoUrl;
        private String bLogoUrlSmall;
        private int bShuffleEndIndex;
        private int bShuffleStartIndex;
        private String[] bSubstituteChannels;
        private String bTitle;
        private ArrayList<ETVVideoInfo> bVideos;
        private int bWatchedCount;
        private boolean ghost;

        public Builder configUrl(String pConfigUrl) {
            this.bConfigUrl = pConfigUrl;
            return this;
        }

        public Builder id(String pId) {
            this.bId = pId;
            return this;
        }

        public Builder ghost(boolean ghost) {
            this.ghost = ghost;
            return this;
        }

        public Builder loaded(boolean pLoaded) {
            this.bLoaded = pLoaded;
            return this;
        }

        public Builder logoResource(int pLogoResource) {
            this.bLogoResource = pLogoResource;
            return this;
        }

        public Builder logoUrl(String pLogoUrl) {
            this.bLogoUrl = pLogoUrl;
            return this;
        }

        public Builder logoUrlSmall(String pLogoUrlSmall) {
            this.bLogoUrlSmall = pLogoUrlSmall;
            return this;
        }

        public Builder setShuffleEndIndex(int pShuffleEndIndex) {
            this.bShuffleEndIndex = pShuffleEndIndex;
            return this;
        }

        public Builder setShuffleStartIndex(int pShuffleStartIndex) {
            this.bShuffleStartIndex = pShuffleStartIndex;
            return this;
        }

        /**
         * Copies the set into an array in the set's iteration order, so after a preferences round
         * trip the order need not match the original.
         */
        public Builder setSubstituteChannels(Set<String> pSubstituteChannels) {
            this.bSubstituteChannels = new String[pSubstituteChannels.size()];
            int i = 0;
            for (String channelId : pSubstituteChannels) {
                this.bSubstituteChannels[i++] = channelId;
            }
            return this;
        }

        /**
         * Stores the array as given; null is allowed, and the constructor replaces it with an
         * empty array.
         */
        public Builder setSubstituteChannels(String[] pSubstituteChannels) {
            this.bSubstituteChannels = pSubstituteChannels;
            return this;
        }

        public Builder title(String pTitle) {
            this.bTitle = pTitle;
            return this;
        }

        /**
         * Keeps the list by reference; a non-empty list becomes the channel's own mVideos.
         */
        public Builder setVideos(ArrayList<ETVVideoInfo> pVideos) {
            this.bVideos = pVideos;
            return this;
        }

        public Builder setWatchedCount(int pWatchedCount) {
            this.bWatchedCount = pWatchedCount;
            return this;
        }

        public ETVChannelInfo build() {
            return new ETVChannelInfo(this);
        }
    }

} // END class ETVChannelInfo
