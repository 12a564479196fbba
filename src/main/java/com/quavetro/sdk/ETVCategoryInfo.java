package com.quavetro.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

/**
 * A class for storing the information associated with a single content category.
 */
public class ETVCategoryInfo {

    /**
     * The template string for the bundle keys for each channel.
     */
    private static final String KEY_CHANNEL = "channel%d";

    /**
     * The name of the category.
     */
    private static final String KEY_HEADER = "title";

    /**
     * The logo URL.
     */
    private static final String KEY_LOGO_URL = "category_logo_url";

    /**
     * The number of channels.
     */
    private static final String KEY_NUM_CHANNELS = "num_channels";

    /**
     * The subtitle.
     */
    private static final String KEY_SUBHEADER = "subheader";

    /**
     * The array list of channels.
     */
    private ArrayList<ETVChannelInfo> mChannels;

    /**
     * The name of the category.
     */
    private String mHeader;

    /**
     * The subtitle.
     */
    private String mSubheader;

    /**
     * The LOGO URL.
     */
    private String mLogoUrl;

    /**
     * Initializing constructor. For internal use only.
     */
    private ETVCategoryInfo() {
        // Both constructors rely on this, so the channel list is never null and addChannel can
        // always append.
        mChannels = new ArrayList<ETVChannelInfo>();
    }

    /**
     * Constructs a category from a map of category data. Channels are added separately.
     *
     * @param pCategoryData The category data (title, subheader and logo URL).
     */
    public ETVCategoryInfo(final Map<String, Object> pCategoryData) {
        this();
        // Reads the same key strings as the KEY_ constants. A missing key leaves the field null,
        // and a non-String value throws ClassCastException.
        mHeader = (String) pCategoryData.get("title");
        mSubheader = (String) pCategoryData.get("subheader");
        mLogoUrl = (String) pCategoryData.get("category_logo_url");
    }

    /**
     * Adds a channel to the category.
     *
     * @param pChannelInfo The channel info.
     */
    public void addChannel(final ETVChannelInfo pChannelInfo) {
        mChannels.add(pChannelInfo);
    }

    /**
     * Returns the channel count.
     *
     * @return The count.
     */
    public int getChannelCount() {
        return mChannels.size();
    }

    /**
     * Gets the channels (ETVChannelInfo) for this category.
     *
     * @return The channels.
     */
    public ArrayList<ETVChannelInfo> getChannels() {
        // Returns the live list, not a copy, so changes made by a caller change this category and
        // its channel count.
        return mChannels;
    }

    /**
     * Returns the category header string.
     *
     * @return The header.
     */
    public String getHeader() {
        return mHeader;
    }

    /**
     * Returns the category logo URL string.
     *
     * @return The URL.
     */
    public String getLogoUrl() {
        return mLogoUrl;
    }

    /**
     * Returns the category subheader string.
     *
     * @return The subheader.
     */
    public String getSubheader() {
        return mSubheader;
    }

    /**
     * Creates a bundle from this category info.
     *
     * @return The bundle.
     */
    public Bundle toBundle() {
        Bundle result = new Bundle();
        result.putString(ETVCategoryInfo.KEY_HEADER, mHeader);
        result.putString(ETVCategoryInfo.KEY_SUBHEADER, mSubheader);
        result.putString(ETVCategoryInfo.KEY_LOGO_URL, mLogoUrl);
        // The count tells fromBundle how many channel bundles to read back. Keys are zero-based,
        // so three channels are stored as channel0, channel1 and channel2.
        result.putInt(ETVCategoryInfo.KEY_NUM_CHANNELS, mChannels.size());
        int channelIndex = 0;
        for (ETVChannelInfo channelInfo : mChannels)
            result.putBundle(String.format(ETVCategoryInfo.KEY_CHANNEL, channelIndex++), channelInfo.toBundle());
        return result;
    }

    /**
     * Creates a category info object from a bundle object.
     *
     * @param pBundle The bundle.
     * @return The category info object.
     */
    public static ETVCategoryInfo fromBundle(final Bundle pBundle) {
        ETVCategoryInfo result = new ETVCategoryInfo();
        result.mHeader = pBundle.getString(ETVCategoryInfo.KEY_HEADER);
        result.mSubheader = pBundle.getString(ETVCategoryInfo.KEY_SUBHEADER);
        result.mLogoUrl = pBundle.getString(ETVCategoryInfo.KEY_LOGO_URL);
        // A bundle without the count key yields 0, so the category comes back with no channels.
        int numChannels = pBundle.getInt(ETVCategoryInfo.KEY_NUM_CHANNELS);
        for (int i = 0; i < numChannels; i++)
            result.addChannel(ETVChannelInfo.fromBundle(pBundle.getBundle(String.format(ETVCategoryInfo.KEY_CHANNEL, i))));
        return result;
    }
}
