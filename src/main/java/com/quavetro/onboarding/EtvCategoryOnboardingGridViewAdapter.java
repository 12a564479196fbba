/*
 * Binds the onboarding channel list to grid cells and lets the user tap a cell to subscribe or
 * unsubscribe. Each cell view is tagged with its position, and onClick reads that tag to find the
 * channel, toggles it through EtvSubscriptionManager, and redraws the cell. enableCell and
 * disableCell set the subscribed look and the plain look on the same views, and both load the logo
 * from a bundled drawable or by download. setChannels must supply the list before the grid draws,
 * since getCount reports zero until it does.
 */
package com.quavetro.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavetro.R;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.EtvUtils;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.tasks.ETVDownloadImageTask;

import java.util.List;

public class EtvCategoryOnboardingGridViewAdapter extends ArrayAdapter<ETVChannelInfo> implements View.OnClickListener{
    private static final String TAG = "EtvCategoryOnboardingGridViewAdapter";
    
    /**
     * This list, not ArrayAdapter's own storage, is what getCount, getView and onClick all read.
     */
    private List<ETVChannelInfo> mChannels;
    
    public EtvCategoryOnboardingGridViewAdapter(Context pContext, int pItemLayoutId) {
        super(pContext, pItemLayoutId);
    }
    
    @Override
    public int getCount() {
        // A null list counts as zero items, so the grid shows no cells and getView is not called
        // before setChannels.
        return mChannels == null ? 0 : mChannels.size();
    }
    
    @Override
    public View getView(int pPosition, View pRecycledView, ViewGroup pParent) {
        View detailView = pRecycledView;
        
        // only rebind when the view isn't already showing this position
        if (pRecycledView == null || pRecycledView.getTag() == null || ((Integer)pRecycledView.getTag()) != pPosition) {
            // A recycled view is reused whether it is untagged or tagged with another position. It
            // is only inflated afresh when the grid supplies no view.
            if (pRecycledView != null) {
                detailView = pRecycledView;
            } else {
                detailView = LayoutInflater.from(getContext()).inflate(R.layout.category_onboarding_cell, pParent, false);
            }
            
            // The stored position is what onClick later reads to find the channel for a tapped
            // cell.
            detailView.setTag(Integer.valueOf(pPosition));
            
            detailView.setOnClickListener(this);
        
            // show channel as subscribed if user is already subscribed to it
            if (EtvSubscriptionManager.isSubscribed(mChannels.get(pPosition))) {
                // Cell state follows EtvSubscriptionManager at bind time, so channels subscribed
                // elsewhere already show as subscribed.
                enableCell(detailView, pPosition);
            } else {
                disableCell(detailView, pPosition);
            }
        }

        return detailView;
    }

    /**
     * The adapter itself is the click listener for every cell, and onClick relies on the Integer
     * position tag that getView sets.
     */
    public void onClick(View pClickedView) {
        if (pClickedView != null && mChannels != null) {
            final int channelIndex;
                
            // The bounds check ignores a tag that no longer fits the current list, for example
            // after setChannels swaps in a shorter list.
            if ((channelIndex = (Integer)pClickedView.getTag()) >= 0 && channelIndex < mChannels.size()) {
                final ETVChannelInfo channel = mChannels.get(channelIndex);
                
                // The cell is redrawn right after the subscription changes, so the grid shows the
                // new state without a full rebind.
                if (EtvSubscriptionManager.isSubscribed(channel)) {
                    EtvSubscriptionManager.unsubscribe(channel);
                    disableCell(pClickedView, channelIndex);
                } else {
                    EtvSubscriptionManager.subscribe(channel);
                    enableCell(pClickedView, channelIndex);
                }
            }
        }
    }
    
    /**
     * This only stores the reference and does not notify the grid. Calling it after the grid is
     * showing will not redraw the cells until the grid asks for views again.
     */
    public void setChannels(List<ETVChannelInfo> pChannels) {
        mChannels = pChannels;
    }
    
    /**
     * The unsubscribed look: the subscribed overlay is hidden and the channel title is shown.
     */
    private void disableCell(View pCell, int pIndex) {
        final ETVChannelInfo info;
        final LinearLayout subLayout;
        final EtvTextView label;
        final ImageView image;
        
        info = mChannels.get(pIndex);
        
        if ((subLayout = (LinearLayout)pCell.findViewById(R.id.categoryOnboardingCellSubscribed)) != null) {
            subLayout.setVisibility(View.GONE);
        }
        
        if ((label = (EtvTextView)pCell.findViewById(R.id.categoryOnboardingCellLabel)) != null) {
            label.setVisibility(View.VISIBLE);
            label.setText(info.getTitle());
        }
            
        if ((image = (ImageView)pCell.findViewById(R.id.categoryOnboardingCellImage)) != null) {
            // A logo resource above zero was set only when a bundled drawable matched the logo
            // name in onboarding. Any other channel falls back to downloading its logo URL into
            // the image.
            if (info.getLogoResource() > 0) {
                EtvUtils.d(TAG, String.format("Setting logo resource for channel %s", info.getTitle()));
                
                image.setImageResource(info.getLogoResource());
            } else {
                ETVDownloadImageTask getImage;
                
                getImage = new ETVDownloadImageTask(image);
                getImage.execute(info.getLogoUrl());
            }
        }
    }
    
    /**
     * The subscribed look: the subscribed overlay is shown and the title label is hidden.
     */
    private void enableCell(View pCell, int pIndex) {
        final ETVChannelInfo info;
        final LinearLayout subLayout;
        final EtvTextView label;
        final ImageView image;
        
        info = mChannels.get(pIndex);
        
        if ((subLayout = (LinearLayout)pCell.findViewById(R.id.categoryOnboardingCellSubscribed)) != null) {
            subLayout.setVisibility(View.VISIBLE);
        }
        
        if ((label = (EtvTextView)pCell.findViewById(R.id.categoryOnboardingCellLabel)) != null) {
            // The text is still set while the label is hidden, so the label already holds the
            // right title if the cell is reused as unsubscribed.
            label.setVisibility(View.GONE);
            label.setText(info.getTitle());
        }
            
        if ((image = (ImageView)pCell.findViewById(R.id.categoryOnboardingCellImage)) != null) {
            if (info.getLogoResource() > 0) {
                image.setImageResource(info.getLogoResource());
            } else {
                ETVDownloadImageTask getImage;
                
                getImage = new ETVDownloadImageTask(image);
                getImage.execute(info.getLogoUrl());
            }
        }
    }
}
