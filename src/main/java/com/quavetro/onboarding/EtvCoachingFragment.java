/*
 * Shows a full-screen coaching overlay whose content depends on an integer type. The type comes
 * from saved state, or failing that from the fragment arguments, and onSaveInstanceState writes it
 * back so a recreated fragment shows the same content. START_WATCHING is the only type that adds
 * content, a layout showing the logo of the first channel from EtvSubscriptionManager. A click
 * anywhere on the root view closes the overlay through the activity's back handling.
 */
package com.quavetro.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavetro.R;
import com.quavetro.sdk.channel.EtvSubscriptionManager;

/**
 * A coaching screen of one of a set number of different types. Only start watching is
 * implemented.
 */
public class EtvCoachingFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "EtvCoachingFragment";
    
    public static final String KEY_TYPE = "coachingType";
    public static final int START_WATCHING = 1;
    
    /**
     * Zero means no type was given. Any value other than START_WATCHING leaves the overlay empty.
     */
    private int mType;
    
    public void onCreate(Bundle pSavedState) {
        super.onCreate(pSavedState);
        
        // Bundle.getInt returns 0 for a missing key, so a saved state without the key leaves the
        // type unset.
        if (pSavedState != null) {
            mType = pSavedState.getInt(KEY_TYPE);
        }
        
        // The arguments are only read when saved state gave no type, so a restored value takes
        // priority.
        if (mType == 0 && this.getArguments() != null) {
            mType = this.getArguments().getInt(KEY_TYPE);
        }
    }
    
    
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
        ViewGroup rootView;
        
        rootView = (ViewGroup)pInflater.inflate(R.layout.fragment_coaching, pContainer, false);
        
        if (rootView != null) {
            rootView.setOnClickListener(this);
            
            // The root is a ViewGroup so that the content for a given type can be added inside it.
            switch (mType) {
                case START_WATCHING:
                    final View startWatching;
                    
                    startWatching = pInflater.inflate(R.layout.coaching_start_watching, rootView, false);
                    
                    if (startWatching != null) {
                        ImageView image;
                        
                        if ((image = (ImageView)startWatching.findViewById(R.id.coachingStartWatchingImage)) != null) {
                            // The image shows the logo resource of the first entry in
                            // EtvSubscriptionManager.getChannels().
                            image.setImageResource(EtvSubscriptionManager.getChannels().get(0).getLogoResource());
                        }
                        
                        rootView.addView(startWatching);
                    }
                    break; 
                 
                 default:
                     break;
            }
        }
        
        return rootView;
    }
    
    /**
     * The type is saved so that onCreate can restore it from pSavedState after the fragment is
     * recreated.
     */
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        final Bundle outState = (pOutState == null) ? new Bundle() : pOutState;
        outState.putInt(KEY_TYPE, mType);
    }

    public void onClick(View pView) {
        // the fragment hides itself when clicked
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
    
    /**
     * Exposes the resolved type, for example 1 for START_WATCHING or 0 when none was given.
     */
    public int getType() {
        return mType;
    }
}
