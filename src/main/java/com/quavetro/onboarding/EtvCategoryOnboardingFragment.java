/*
 * Builds the channel grid shown during category onboarding, and keeps a next button in step with
 * the user's subscriptions. onCreate reads the raw JSON resource, turns each entry into an
 * ETVChannelInfo, links a bundled drawable to each logo where one matches, and hands the list to
 * the grid adapter. onCreateView attaches that adapter to the GridView and shows the next button
 * only if the user already has channels. Between onStart and onStop the fragment is registered
 * with EtvSubscriptionManager, whose subscribe and unsubscribe callbacks show or hide the button
 * as the channel count moves between zero and non-zero.
 */
package com.quavetro.onboarding;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.quavetro.ETVMainActivity;
import com.quavetro.R;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.EtvUtils;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.ui.EtvButton;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;

import org.json.simple.parser.JSONParser;

/**
 * The category onboarding fragment. This displays a bunch of channels in a grid. The list of
 * channels is read from a raw resource (JSON)
 */
public class EtvCategoryOnboardingFragment extends Fragment implements View.OnClickListener, EtvSubscriptionManager.EventListener {
    private static final String TAG = "EtvCategoryOnboardingFragment";
    
    private EtvCategoryOnboardingGridViewAdapter mGridViewAdapter;
    
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle pSavedState) {
        super.onCreate(pSavedState);
        
        final Resources resources;
        final JSONParser parser;
        final InputStream stream;
        final String category;
        
        // The adapter is created here in onCreate, before any view exists, so onCreateView only
        // needs to attach the list that has already been built.
        mGridViewAdapter = new EtvCategoryOnboardingGridViewAdapter(getActivity(), R.layout.category_onboarding_cell);
        
        parser = new JSONParser();
        resources = getActivity().getResources();
        stream = resources.openRawResource(R.raw.category_channels);
        // The "\A" delimiter matches only at the start of input, so the single next() call returns
        // the whole resource as one string.
        category = new Scanner(stream).useDelimiter("\\A").next();
        
        try {
            final ArrayList<Map<String, Object>> channelList;
            final ArrayList<ETVChannelInfo> channels;
            
            // The resource's top level must be a JSON array of objects. Any other shape makes this
            // cast throw, and the catch below then leaves the adapter with no channels, so the
            // grid shows nothing.
            channelList = (ArrayList<Map<String, Object>>)parser.parse(category);
            channels = new ArrayList<ETVChannelInfo>();
              
            for (Map<String, Object> jsonChannel : channelList) {
                final ETVChannelInfo channel = new ETVChannelInfo(jsonChannel);
                
                // try to wire up channel resource
                if (channel.getLogoUrl() != null) {
                    final int slashIndex;
                    final int periodIndex;
                    
                    // The logo URL is reduced to its last path segment without the extension, and
                    // that is looked up as a drawable bundled with the app.
                    slashIndex = channel.getLogoUrl().lastIndexOf("/");
                    periodIndex = channel.getLogoUrl().lastIndexOf(".");
                    
                    // Both indexes must be found, with the period after the last slash. A name
                    // with no extension, or one whose only period sits in a directory name such as
                    // "a.b/logo", is skipped and keeps its URL only.
                    if (slashIndex >= 0 && periodIndex > slashIndex) {
                        final String logoResourceName;
                        final int logoResourceId;
                        
                        // For example, "images/news.png" has its slash at 6 and its period at 11,
                        // so substring(7, 11) gives "news".
                        logoResourceName = channel.getLogoUrl().substring(slashIndex + 1, periodIndex);
                        logoResourceId = getActivity().getResources().getIdentifier(logoResourceName, "drawable", getActivity().getPackageName());
                        
                        // getIdentifier returns 0 when no drawable has that name, so only a real
                        // match sets the logo resource. The adapter later uses a positive logo
                        // resource to skip the download.
                        if (logoResourceId > 0) {
                            channel.setLogoResource(logoResourceId);
                            EtvUtils.d(TAG, String.format("Set logo resources for channel %s to %d", channel.getTitle(), logoResourceId));
                        }
                    }
                }
                
                channels.add(channel);
            }
            
            // in landscape, drop the ninth channel of the 3 X 3 grid
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && channels.size() == 9) {
                // Index 8 is the ninth channel, so nine channels become eight. Lists of any other
                // length are kept whole, and so is every list in portrait.
                channels.remove(8);
            }
            
            // The adapter only stores this list. The grid picks it up because onCreateView
            // attaches the adapter after this point.
            mGridViewAdapter.setChannels(channels);
        } catch (Exception e) {
            // A parse failure is logged and the fragment still creates its view, just with an
            // empty grid.
            EtvUtils.e(TAG, "Error parsing category_channels.json", e);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
        final View rootView;

        rootView = pInflater.inflate(R.layout.fragment_category_onboarding, pContainer, false);
        
        if (rootView != null) {
            final EtvButton nextButton;
            final GridView gridView; 
            
            if ((nextButton = (EtvButton)rootView.findViewById(R.id.categoryOnboardingNext)) != null) {
                // INVISIBLE rather than GONE keeps the button's space in the layout, so the layout
                // does not shift when a first subscription reveals the button.
                if (EtvSubscriptionManager.getUserChannelCount() == 0) { 
                    nextButton.setVisibility(View.INVISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    nextButton.setOnClickListener(this);
                }
            }
            
            if ((gridView = (GridView)rootView.findViewById(R.id.categoryOnboardingGridView)) != null) {
                gridView.setAdapter(mGridViewAdapter);
            }
        }

        return rootView;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Registration here, paired with detachListener in onStop, means the subscription
        // callbacks below only change the button while the fragment is started.
        EtvSubscriptionManager.attachListener(this);
        
        // Coaching is only turned on when the host is ETVMainActivity. Any other host skips it.
        if (getActivity() instanceof ETVMainActivity) {
            ((ETVMainActivity)getActivity()).enableCoaching();
        }
    }
    
    @Override
    public void onStop() {
        EtvSubscriptionManager.detachListener(this);
        
        super.onStop();
    }
    
    public void onClick(View pView) {
        // This fragment only registers itself as the click listener on the next button, and the
        // getActivity() check covers a click that arrives after the fragment is detached.
        if (pView.getId() == R.id.categoryOnboardingNext && getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
    
    public void onUserChannelsLoaded() { }
    public void onUserSubscribed(ETVChannelInfo pChannel) {
        final View rootView;
        
        // The button is only revealed once the count is above zero and a view exists. A
        // subscription made before onCreateView has run does nothing here, and onCreateView reads
        // the count itself.
        if (EtvSubscriptionManager.getUserChannelCount() > 0 && (rootView = getView()) != null) {
            final EtvButton nextButton;
            
            // The visibility check keeps repeated subscriptions from re-registering the listener
            // each time.
            if ((nextButton = (EtvButton)rootView.findViewById(R.id.categoryOnboardingNext)) != null && nextButton.getVisibility() != View.VISIBLE) {
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(this); 
            }
        }
    }
    
    public void onUserUnsubscribed(ETVChannelInfo pChannel) {
        final View rootView;
        
        // The button is only hidden when the last channel is removed, so unsubscribing from one
        // channel out of several leaves it showing.
        if (EtvSubscriptionManager.getUserChannelCount() == 0 && (rootView = getView()) != null) {
            final EtvButton nextButton;
            
            if ((nextButton = (EtvButton)rootView.findViewById(R.id.categoryOnboardingNext)) != null) {
                nextButton.setVisibility(View.INVISIBLE);
                // Clearing the listener, as well as hiding the button, stops an invisible button
                // from acting on a click.
                nextButton.setOnClickListener(null);
            }
        }
    }
}
