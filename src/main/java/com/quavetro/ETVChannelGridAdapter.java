/*
 * Drives the home grid of subscribed channels, reading them from EtvSubscriptionManager rather
 * than from the adapter's own backing list. Position 0 is an action cell, "Add Channels" normally
 * or "Done Editing" in edit mode; position p from 1 up shows channel p - 1, and any later position
 * becomes a blank filler. ETVMainActivity owns edit mode: a long press on a channel enables it,
 * and the first cell disables it. While it is on, channel cells show a remove badge and a tap
 * unsubscribes. Views are recycled by tag, and the listeners reach the adapter and activity only
 * through weak references.
 */
package com.quavetro;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelLogoImageView;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.tasks.ETVDownloadImageTask;

import java.lang.ref.WeakReference;
import java.util.List;

public class ETVChannelGridAdapter extends ArrayAdapter<ETVChannelInfo> {
    private static final String TAG = "ETVChannelGridAdapter";
    /**
     * Tags that mark the two kinds of first cell, so getView reuses a recycled view only as the
     * kind it was inflated as.
     */
    protected static final String CELL_TAG_ADD_CHANNEL = "AddChannel";
    protected static final String CELL_TAG_DONE_EDITING = "DoneEditing";
    /**
     * Static, so the thumbnail mode is shared by every instance. When true, channel cells other
     * than favorites and offline show their first video's thumbnail and a play icon instead of the
     * logo.
     */
    private static boolean mShowBackgroundThumbnail = false;
    private static final float CHANNEL_LOGO_SCALE_EDIT = 0.8f;
    private int mNumColumns;
    private int mNumRows;
    /**
     * Indices of the trending and favorites channels. Among the shown methods only remove changes
     * them, moving them down when an entry before them is removed.
     */
    private int mTrendingChannelIndex;
    private int mFavoritesChannelIndex;
    /**
     * Counts the items added or removed through this adapter's add, insert and remove. It is
     * separate from getCount, which follows EtvSubscriptionManager.
     */
    private int mChannelCount;
    private WeakReference<ETVMainActivity> mMainActivity;
    private String mLoadingText;
    private String mOfflineText;
    private WeakReference<ETVChannelGridAdapter> mSelf = new WeakReference<ETVChannelGridAdapter>(ETVChannelGridAdapter.this);


    public ETVChannelGridAdapter(Context pContext, int pResource, List<ETVChannelInfo> channels) {
        super(pContext, pResource, channels);
        mChannelCount = channels.size();
        // The context must be an ETVMainActivity, or this cast throws ClassCastException. The weak
        // reference keeps the adapter from holding the activity alive.
        mMainActivity = new WeakReference<ETVMainActivity>((ETVMainActivity) pContext);
        // Both status labels are read once here, so getView need not look them up for each cell.
        mLoadingText = pContext.getString(R.string.home_channel_label_loading);
        mOfflineText = pContext.getString(R.string.home_channel_label_offline);
    }

    public int getCount() {
        // Sized from the subscription manager's current channel list plus the action cell; with 5
        // subscribed channels the grid has 6 cells.
        int count = EtvSubscriptionManager.getChannels().size();
        // plus one for the 'Add Channels' item
        return ++count;
    }

    @Override
    public View getView(final int pPosition, View pRecycledView, ViewGroup pParent) {
        ETVMainActivity mainActivity = mMainActivity.get();
        if (mainActivity == null) {
            return null;
        }
        View view = null;
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        if (pPosition == 0) {
            if (mainActivity.isInEditMode()) {
                // A recycled view is reused only if its tag is the Done Editing marker. Any other
                // view, such as a channel cell or the Add Channels cell, gets a newly inflated
                // layout instead.
                if ((pRecycledView != null) && (pRecycledView.getTag() != null) && pRecycledView.getTag().equals(CELL_TAG_DONE_EDITING)) {
                    if (ETVApplication.getDebugMode()) {
                        Log.v(TAG, "getView: recycling 'Done Editing' cell");
                    }
                    view = pRecycledView;
                } else {
                    if (ETVApplication.getDebugMode()) {
                        Log.v(TAG, "getView: inflating 'Done Editing' cell");
                    }
                    view = inflater.inflate(R.layout.channel_grid_done_editing, null);
                    if (view != null) {
                        view.setTag(CELL_TAG_DONE_EDITING);
                        final TextView label = (TextView) view.findViewById(R.id.channelItemAddSaveText);
                        label.setTypeface(ETVMainActivity.mTypeface);
                    }
                }
            } else {
                if ((pRecycledView != null) && (pRecycledView.getTag() != null) && pRecycledView.getTag().equals(CELL_TAG_ADD_CHANNEL)) {
                    if (ETVApplication.getDebugMode()) {
                        Log.v(TAG, "getView: recycling 'Add Channels'");
                    }
                    view = pRecycledView;
                } else {
                    if (ETVApplication.getDebugMode()) {
                        Log.v(TAG, "getView: inflating 'Add Channels'");
                    }
                    view = inflater.inflate(R.layout.channel_grid_add_channel, null);
                    if (view != null) {
                        view.setTag(CELL_TAG_ADD_CHANNEL);
                        final TextView label = (TextView) view.findViewById(R.id.channelItemAddSaveText);
                        label.setTypeface(ETVMainActivity.mTypeface);
                    }
                }
            }
            if (view != null) {
                // Both kinds of first cell share one listener, which checks the activity's edit
                // mode at click time.
                view.setOnClickListener(mAddSaveClickListener);
            }
        } else if (pPosition <= EtvSubscriptionManager.getChannels().size()) {
            ETVApplication.log(TAG, String.format("Fetching channel %d of %d", pPosition - 1, EtvSubscriptionManager.getChannels().size()));
            final ETVChannelInfo channelInfo = EtvSubscriptionManager.getChannels().get(pPosition - 1);
            ETVApplication.log(TAG, String.format("Creating view for %s", channelInfo.getTitle()));
            // A recycled view whose tag equals this channel's title was built for this channel.
            // Its logo and click listener stay valid, so only the label, cover and remove badge
            // are refreshed.
            if ((pRecycledView != null) && (pRecycledView.getTag() != null) && pRecycledView.getTag().equals(channelInfo.getTitle())) {
                if (ETVApplication.getDebugMode()) {
                    Log.v(TAG, String.format("getView: using recycled view for channel %s (%s)", channelInfo.getId(), channelInfo.getTitle()));
                }
                view = pRecycledView;
                final ImageView cover = (ImageView)view.findViewById(R.id.channelItemCover);
                final TextView label = (TextView)view.findViewById(R.id.channelItemLabel);
                // Until a channel is loaded, the cover stays up and the label reads loading or
                // offline, depending on the activity's connectivity check.
                if (channelInfo.isLoaded()) {
                    cover.setVisibility(View.GONE);
                    label.setText(channelInfo.getTitle());
                } else {
                    cover.setVisibility(View.VISIBLE);
                    if (mainActivity.isConnectedToInternet()) {
                        label.setText(mLoadingText);
                    } else {
                        label.setText(mOfflineText);
                    }
                }
                final View removeView = view.findViewById(R.id.channelItemRemove);
                // The remove badge appears only in edit mode and never on the channels with id
                // favorites or offline; in every other case it is hidden.
                if ((removeView != null) && mainActivity.isInEditMode() && !channelInfo.getId().equals("favorites") && !channelInfo.getId().equals("offline")) {
                    removeView.clearAnimation();
                    removeView.setVisibility(View.VISIBLE);
                } else if (removeView != null) {
                    removeView.setVisibility(View.GONE);
                }
            } else {
                // No matching recycled view exists, so a fresh cell is inflated and tagged with
                // the channel title for later reuse.
                view = inflater.inflate(R.layout.channel_grid_channel_item, null);
                if (view == null) {
                    return null;
                }
                final ETVChannelLogoImageView imageView = (ETVChannelLogoImageView)view.findViewById(R.id.channelItemImage);
                view.setTag(channelInfo.getTitle());
                final TextView textView = (TextView)view.findViewById(R.id.channelItemLabel);
                textView.setTypeface(ETVMainActivity.mTypeface);
                // In thumbnail mode the first video's thumbnail is downloaded behind the cell, but
                // only if the channel has videos. A cover is shown over it and the label turns
                // white.
                if (mShowBackgroundThumbnail && !channelInfo.getId().equals("favorites") && !channelInfo.getId().equals("offline")) {
                    if (channelInfo.getVideos().size() > 0) {
                        final ImageView thumbnailView = (ImageView)view.findViewById(R.id.channelItemThumbnailView);
                        final ETVDownloadImageTask downloadImageTask = new ETVDownloadImageTask(thumbnailView, view, channelInfo.getTitle());
                        downloadImageTask.execute(channelInfo.getVideos().get(0).getThumbnailUrl());
                    }
                    final View thumbnailCover = view.findViewById(R.id.channelItemThumbnailViewCover);
                    if (thumbnailCover != null) {
                        thumbnailCover.setVisibility(View.VISIBLE);
                    }
                    textView.setTextColor(getContext().getResources().getColor(android.R.color.white));
                }
                final ImageView cover = (ImageView)view.findViewById(R.id.channelItemCover);
                if (channelInfo.isLoaded()) {
                    cover.setVisibility(View.GONE);
                    textView.setText(channelInfo.getTitle());
                } else {
                    cover.setVisibility(View.VISIBLE);
                    if (mainActivity.isConnectedToInternet()) {
                        textView.setText(mLoadingText);
                    } else {
                        textView.setText(mOfflineText);
                    }
                    // An unloaded channel gets the default channel icon, which the branch below
                    // still replaces with the play icon or the channel's logo.
                    imageView.setImageResource(R.drawable.ic_default_channel);
                }
                // In thumbnail mode the logo slot holds a play icon. Otherwise a bundled logo
                // resource is used when its id is positive, and the logo URL is downloaded if not.
                if (mShowBackgroundThumbnail && !channelInfo.getId().equals("favorites") && !channelInfo.getId().equals("offline") ) {
                    imageView.setImageResource(R.drawable.ic_action_play);
                } else {
                    if (channelInfo.getLogoResource() > 0) {
                        imageView.setImageResource(channelInfo.getLogoResource());
                    } else {
                        final ETVDownloadImageTask downloadImageTask = new ETVDownloadImageTask(imageView);
                        downloadImageTask.execute(channelInfo.getLogoUrl());
                    }
                }
                // The listener acts on the channel the cell was made for, which stays the cell's
                // channel: a cell is recycled only for the channel with its title, at any slot.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ETVChannelGridAdapter channelGridAdapter = mSelf.get();
                        if (channelGridAdapter == null) {
                            return;
                        }
                        final ETVMainActivity mainActivity = channelGridAdapter.mMainActivity.get();
                        if (mainActivity == null) {
                            return;
                        }
                        // In edit mode a tap unsubscribes the channel, except for the one titled
                        // Favorites and the one with the localized offline title. Outside edit
                        // mode, or on those two, the tap opens the channel.
                        if (mainActivity.isInEditMode() && !channelInfo.getTitle().equals("Favorites") && !channelInfo.getTitle().equals(mainActivity.getString(R.string.offline_channel_title)) ) {
                            EtvSubscriptionManager.unsubscribe(channelInfo);
                            return;
                        }
                        mainActivity.showChannel(channelInfo);
                    }
                });
                // A long press enters edit mode through the shared listener.
                view.setLongClickable(true);
                view.setOnLongClickListener(mChannelLongClickListener);
                if (mainActivity.isInEditMode() && !channelInfo.getId().equals("favorites") && !channelInfo.getId().equals(mainActivity.getString(R.string.offline_channel_id))) {
                    // setScaleX and setScaleY exist only from API 11, so older devices keep the
                    // logo at full size in edit mode.
                    if (Build.VERSION.SDK_INT >= 11) {
                        imageView.setScaleX(CHANNEL_LOGO_SCALE_EDIT);
                        imageView.setScaleY(CHANNEL_LOGO_SCALE_EDIT);
                    }
                    final View removeImage = view.findViewById(R.id.channelItemRemove);
                    if (removeImage != null) {
                        removeImage.clearAnimation();
                        removeImage.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // blank filler cell
            view = inflater.inflate(R.layout.channel_grid_blank, null);
            if (view != null) {
                // Filler cells carry no tag and no listener, so they match none of the recycle
                // checks and ignore taps.
                view.setTag(null);
                view.setOnClickListener(null);
            }
        }
        return view;
    }

    /**
     * Handles the first cell: in edit mode it leaves edit mode; otherwise it opens the category
     * list.
     */
    private final View.OnClickListener mAddSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ETVChannelGridAdapter channelGridAdapter = mSelf.get();
            if (channelGridAdapter == null) {
                return;
            }
            if (channelGridAdapter.mMainActivity == null) {
                return;
            }
            final ETVMainActivity mainActivity = channelGridAdapter.mMainActivity.get();
            if (mainActivity == null) {
                return;
            }
            if (mainActivity.isInEditMode()) {
                mainActivity.disableEditMode();
            } else {
                mainActivity.showCategoryList();
            }
        }
    };

    /**
     * Returns true in every case, so the long press is consumed. It enables edit mode only when
     * the activity exists and is not already in it.
     */
    private final View.OnLongClickListener mChannelLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final ETVChannelGridAdapter channelGridAdapter = mSelf.get();
            if (channelGridAdapter == null) {
                return true;
            }
            if (channelGridAdapter.mMainActivity == null) {
                return true;
            }
            final ETVMainActivity mainActivity = channelGridAdapter.mMainActivity.get();
            if (mainActivity != null && !mainActivity.isInEditMode()) {
                mainActivity.enableEditMode();
            } else {
                if (ETVApplication.getDebugMode()) {
                    Log.v(TAG, "onLongClick: grid is already in edit mode");
                }
            }
            return true;
        }
    };

    /**
     * Keeps mChannelCount in step with the backing list; add and insert each count one item.
     */
    public void add(ETVChannelInfo channelInfo) {
        super.add(channelInfo);
        mChannelCount++;
    }

    public void insert(ETVChannelInfo channelInfo, int index) {
        super.insert(channelInfo, index);
        mChannelCount++;
    }

    /**
     * Removing favorites moves the trending index down one, and removing offline moves both
     * favorites and trending down one, since those entries sit after the removed one. The grid is
     * then notified.
     */
    public void remove(ETVChannelInfo channelInfo) {
        super.remove(channelInfo);
        mChannelCount--;
        if (channelInfo.getId().equals("favorites")) {
            mTrendingChannelIndex--;
        } else if (channelInfo.getId().equals("offline")) {
            mFavoritesChannelIndex--;
            mTrendingChannelIndex--;
        }
        notifyDataSetChanged();
    }

    public int getChannelCount() {
        return mChannelCount;
    }

    /**
     * The change applies to cells inflated afterwards; a recycled channel cell keeps the look it
     * was built with.
     */
    public static void setShowBackgroundThumbnail(boolean pShowBackgroundThumbnail) {
        mShowBackgroundThumbnail = pShowBackgroundThumbnail;
    }

    public static boolean shouldShowBackgroundThumbnail() {
        return mShowBackgroundThumbnail;
    }

    public void setNumColumns(int pNumColumns) {
        mNumColumns = pNumColumns;
    }

    public void setNumRows(int pNumRows) {
        mNumRows = pNumRows;
    }
}
