/*
 * Lays out one category's channels as a grid of cells that toggle a subscription when tapped.
 * getCount pads the channel list to whole rows, with at least three rows, and getView draws the
 * padding positions as blank cells that cannot be tapped. Each channel cell is tagged with its
 * position. Its click listener reads that tag, subscribes or unsubscribes through
 * EtvSubscriptionManager, then shows or hides the subscribed cover through showSubscribedCover and
 * hideSubscribedCover. getView also calls these, so a recycled cell matches the current
 * subscription state. setNumColumns should match the grid's column count for the padding to line
 * up.
 */
package com.quavetro;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quavetro.sdk.ETVCategoryInfo;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelLogoImageView;
import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.tasks.ETVDownloadImageTask;

import java.lang.ref.WeakReference;

public class ETVCategoryListFullAdapter extends ArrayAdapter<ETVChannelInfo> {
    private static final String TAG = "EtvCategoryListFullAdapter";
    private static final int MINIMUM_ROW_COUNT = 3;
    /**
     * Weak self-reference read by the click listeners, which do nothing if the adapter has been
     * collected.
     */
    private final WeakReference<ETVCategoryListFullAdapter> mCategoryListFullAdapterRef = new WeakReference(ETVCategoryListFullAdapter.this);
    /**
     * Columns per row, used only for padding in getCount; it is 4 until setNumColumns is called.
     * It must be positive, since getCount takes the count modulo it.
     */
    private int mNumColumns = 4;

    public ETVCategoryListFullAdapter(ETVMainActivity pContext, int pResource, ETVCategoryInfo pCategoryInfo) {
        super(pContext, pResource, pCategoryInfo.getChannels());
    }

    @Override
    public int getCount() {
        // A count below columns times MINIMUM_ROW_COUNT is raised to that minimum; any other count
        // is rounded up to a multiple of the column count. With 4 columns, 5 channels give 12, 14
        // give 16 (14 % 4 = 2, plus 2), and 16 stay 16.
        int count = super.getCount();
        if (count < mNumColumns * MINIMUM_ROW_COUNT) {
            count = mNumColumns * MINIMUM_ROW_COUNT;
        } else if (count % mNumColumns != 0) {
            count += (mNumColumns - (count % mNumColumns));
        }
        return count;
    }

    @Override
    public View getView(final int pPosition, View pRecycledView, ViewGroup pParent) {
        View view = null;
        if (pRecycledView != null) {
            view = pRecycledView;
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.channel_grid_channel_item, pParent, false);
        }
        if (view == null) {
            return null;
        }
        final ETVChannelLogoImageView channelLogo = (ETVChannelLogoImageView) view.findViewById(R.id.channelItemImage);
        final EtvTextView channelLabel = (EtvTextView) view.findViewById(R.id.channelItemLabel);
        // Positions from the real item count up to the padded getCount are filler. A recycled cell
        // may still show a channel, so the logo, label, tag, listener and cover are all cleared.
        if (pPosition >= super.getCount()) {
            if (channelLogo != null) {
                channelLogo.setBackgroundResource(android.R.color.transparent);
                channelLogo.setImageResource(android.R.color.transparent);
            }
            if (channelLabel != null) {
                channelLabel.setText("");
            }
            view.setOnClickListener(null);
            view.setTag(null);
            hideSubscribedCover(view);
        } else {
            final ETVChannelInfo channelInfo = getItem(pPosition);
            if (channelLogo != null) {
                // A bundled logo resource is used when its id is positive; otherwise the logo is
                // fetched from its URL by a background task into the image view.
                if (channelInfo.getLogoResource() > 0) {
                    channelLogo.setImageResource(channelInfo.getLogoResource());
                } else {
                    final ETVDownloadImageTask imageDownloader = new ETVDownloadImageTask(channelLogo);
                    imageDownloader.execute(channelInfo.getLogoUrl());
                }
            }
            if (channelLabel != null) {
                channelLabel.setText(channelInfo.getTitle());
            }
            if (EtvSubscriptionManager.isSubscribed(channelInfo)) {
                showSubscribedCover(view);
            } else {
                hideSubscribedCover(view);
            }
            // The position is stored on the view because the cell may be rebound to another
            // position; the listener reads it back at click time instead of capturing pPosition.
            view.setTag(pPosition);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = (Integer)v.getTag();
                    final ETVCategoryListFullAdapter categoryListFullAdapter = mCategoryListFullAdapterRef.get();
                    if (categoryListFullAdapter != null) {
                        final ETVChannelInfo channel = getItem(position);
                        // Tapping toggles the subscription. The cover changes only when the
                        // manager returns SUCCESS, so a failed call leaves the cell as it was.
                        if (EtvSubscriptionManager.isSubscribed(channel)) {
                            final int result = EtvSubscriptionManager.unsubscribe(channel);
                            if (result == EtvSubscriptionManager.SUCCESS) {
                                categoryListFullAdapter.hideSubscribedCover(v);
                            }
                        } else {
                            final int result = EtvSubscriptionManager.subscribe(channel);
                            Log.e(TAG, String.format("%d", result));
                            if (result == EtvSubscriptionManager.SUCCESS) {
                                ETVApplication.log(TAG, String.format("Subscribed to channel %s (%s)", channel.getId(), channel.getTitle()));
                                categoryListFullAdapter.showSubscribedCover(v);
                            } else if (result == 6) {
                                if (v.getContext() instanceof ETVMainActivity) {
                                    final ETVMainActivity mainActivity = (ETVMainActivity)v.getContext();
                                    mainActivity.showModalFragment();
                                }
                            }
                        }
                    }
                }
            });
        }
        return view;
    }

    public void setNumColumns(int pNumColumns) {
        mNumColumns = pNumColumns;
    }

    /**
     * Returns a cell to the unsubscribed look: the subscribed badge is gone, the title is visible,
     * and the cover is reset to white at 0.6 alpha and hidden. It is public, so code outside
     * getView can also clear a cell.
     */
    public void hideSubscribedCover(View pView) {
        final View subscribeLabel = pView.findViewById(R.id.channelItemSubscribed);
        if (subscribeLabel != null) {
            subscribeLabel.setVisibility(View.GONE);
        }
        final View channelLabel = pView.findViewById(R.id.channelItemLabel);
        if (channelLabel != null) {
            channelLabel.setVisibility(View.VISIBLE);
        }
        final ImageView cover = (ImageView)pView.findViewById(R.id.channelItemCover);
        if (cover != null) {
            cover.setAlpha(0.6f);
            cover.setImageResource(android.R.color.white);
            cover.setVisibility(View.GONE);
        }
    }

    /**
     * Marks a cell as subscribed: the badge is shown, the title is made INVISIBLE so it keeps its
     * space, and a green cover at 0.3 alpha is shown over the logo.
     */
    private void showSubscribedCover(View pView) {
        final View subscribeLabel = pView.findViewById(R.id.channelItemSubscribed);
        if (subscribeLabel != null) {
            subscribeLabel.setVisibility(View.VISIBLE);
        }
        final View channelLabel = pView.findViewById(R.id.channelItemLabel);
        if (channelLabel != null) {
            channelLabel.setVisibility(View.INVISIBLE);
        }
        final ImageView cover = (ImageView)pView.findViewById(R.id.channelItemCover);
        if (cover != null) {
            cover.setAlpha(0.3f);
            cover.setImageResource(R.color.etv_green);
            cover.setVisibility(View.VISIBLE);
        }
    }
}
