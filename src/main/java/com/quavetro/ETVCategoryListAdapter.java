/*
 * Rows are bound in getView, which rebuilds the channel grid on every call. The grid's width and
 * height come from setNumColumns and setNumRows, and each cell is inflated from the layout given
 * to setLayout. All three must be set before rows are drawn. If the columns or rows are zero, no
 * cells are built, and any category that has channels shows only its "more" control. Subscription
 * state is read from EtvSubscriptionManager whenever a row is bound or a control is clicked. A
 * successful change redraws the whole list through notifyDataSetChanged. The "more" control and
 * the channel-limit case both hand off to the ETVMainActivity that hosts the list.
 */
package com.quavetro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.quavetro.sdk.ETVCategoryInfo;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelLogoImageView;
import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.tasks.ETVDownloadImageTask;

import java.util.HashSet;
import java.util.List;

/**
 * Add-channel list: one row per category, with its header and its first channels in up to
 * mNumRows rows of mNumColumns cells of the item layout. A click on a cell subscribes to the
 * channel or unsubscribes from it. A category with more channels than cells gets a "more" control
 * that opens the full category.
 */
public class ETVCategoryListAdapter extends ArrayAdapter<ETVCategoryInfo> {
    private static final String TAG = "ETVCategoryListAdapter";
    private final int mResource;
    /**
     * The cell layout, zero until setLayout is called.
     */
    private int mLayout;
    /**
     * Together with mNumRows this caps the cells per category: with 4 columns and 2 rows, at most
     * 8 channels show.
     */
    private int mNumColumns;
    private int mNumRows;

    /**
     * @param pResource The row layout.
     */
    public ETVCategoryListAdapter(Context pContext, int pResource, List<ETVCategoryInfo> pCategories) {
        super(pContext, pResource, pCategories);
        // Kept so getView can inflate the row layout itself when no row is recycled.
        mResource = pResource;
    }

    @Override
    public View getView(int pPosition, View pRecycledView, ViewGroup pParent) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = pRecycledView;
        // A recycled row is reused as it is. The header, the "more" control and the grid below are
        // all reset, so nothing from the category it showed before remains.
        if (view == null) {
            view = inflater.inflate(mResource, pParent, false);
        }
        final ETVCategoryInfo category = getItem(pPosition);
        final List<ETVChannelInfo> channels = category.getChannels();

        ((EtvTextView) view.findViewById(R.id.categoryHeader)).setText(category.getHeader());

        View more = view.findViewById(R.id.categoryMore);
        // For example, 10 channels with 4 columns and 2 rows exceed the 8 cells, so "more" shows;
        // exactly 8 channels hide it.
        if (channels.size() > mNumColumns * mNumRows) {
            more.setVisibility(View.VISIBLE);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    // The subscribed ids are gathered at click time, so they reflect subscriptions
                    // changed since the row was bound.
                    HashSet<String> subscribedIds = new HashSet<String>();
                    for (ETVChannelInfo channel : channels) {
                        if (EtvSubscriptionManager.isSubscribed(channel)) {
                            subscribedIds.add(channel.getId());
                        }
                    }
                    ((ETVMainActivity) pView.getContext()).showCategoryFull(category, subscribedIds);
                }
            });
        } else {
            more.setVisibility(View.GONE);
        }

        // The cells are built anew on every call, so a recycled row shows only this category.
        // Cells past the last channel stay invisible, so the last row keeps the cell width.
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.categoryChannels);
        rows.removeAllViews();
        // Each step adds one row of mNumColumns cells. For example, with 6 channels, 4 columns and
        // 2 rows, index 0 fills cells 0 to 3, index 4 fills cells 4 and 5 and leaves two empty,
        // and index 8 ends the loop.
        for (int index = 0; index < channels.size() && index < mNumColumns * mNumRows; index += mNumColumns) {
            LinearLayout row = new LinearLayout(getContext());
            rows.addView(row);
            for (int column = 0; column < mNumColumns; column++) {
                // A cell is inflated for every column, even past the last channel, so every row
                // has the same number of cells.
                View cell = inflater.inflate(mLayout, row, false);
                row.addView(cell);
                if (index + column < channels.size()) {
                    showChannel(cell, channels.get(index + column));
                } else {
                    cell.setVisibility(View.INVISIBLE);
                }
            }
        }
        return view;
    }

    private void showChannel(View pCell, final ETVChannelInfo pChannel) {
        ETVChannelLogoImageView logo = (ETVChannelLogoImageView) pCell.findViewById(R.id.channelItemImage);
        // A positive logo resource means the logo is bundled. Otherwise it is fetched from its URL.
        if (pChannel.getLogoResource() > 0) {
            logo.setImageResource(pChannel.getLogoResource());
        } else {
            // A new download task starts each time the cell is bound, including when a recycled
            // row is rebound.
            new ETVDownloadImageTask(logo).execute(pChannel.getLogoUrl());
        }
        ((EtvTextView) pCell.findViewById(R.id.channelItemLabel)).setText(pChannel.getTitle());

        // The cover and the check mark share one visibility, so they always appear or vanish
        // together. GONE also takes them out of the layout.
        int subscribedVisibility = EtvSubscriptionManager.isSubscribed(pChannel) ? View.VISIBLE : View.GONE;
        pCell.findViewById(R.id.channelItemCover).setVisibility(subscribedVisibility);
        pCell.findViewById(R.id.channelItemSubscribed).setVisibility(subscribedVisibility);

        // The list is redrawn after a change, so every cell of the channel (it may appear in two
        // categories) shows the new state. Beyond the channel limit the paywall is shown.
        pCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // The result code decides what follows: SUCCESS redraws the list,
                // FAILED_CHANNEL_LIMIT asks the activity for the modal, and any other code leaves
                // the list as it is.
                int result;
                if (EtvSubscriptionManager.isSubscribed(pChannel)) {
                    result = EtvSubscriptionManager.unsubscribe(pChannel);
                } else {
                    result = EtvSubscriptionManager.subscribe(pChannel);
                    // Only subscribe attempts are logged, and only when ETVApplication is in debug
                    // mode.
                    ETVApplication.log(TAG, String.format("Subscribing to channel %s (%s): %d", pChannel.getId(), pChannel.getTitle(), result));
                }
                if (result == EtvSubscriptionManager.SUCCESS) {
                    notifyDataSetChanged();
                } else if (result == EtvSubscriptionManager.FAILED_CHANNEL_LIMIT) {
                    ((ETVMainActivity) pView.getContext()).showModalFragment();
                }
            }
        });
    }

    /**
     * @param pLayout The layout of a channel cell.
     */
    public void setLayout(int pLayout) {
        mLayout = pLayout;
    }

    public void setNumColumns(int pNumColumns) {
        mNumColumns = pNumColumns;
    }

    public void setNumRows(int pNumRows) {
        mNumRows = pNumRows;
    }
}
