/*
 * Shows the home screen: a grid of the user's channels, three buttons that hand off to the main
 * activity, a cast button whose icon follows cast-state callbacks, and a messages bar that slides
 * out of view as the grid scrolls. The channel list is loaded from shared preferences into one
 * adapter the first time the fragment attaches, and subscription events refresh that adapter on
 * the UI thread. Subscription events are received only between onResume and onPause, and cast
 * events between onStart and onStop. Two flags, one for "bar is animating" and one for "bar is
 * visible", keep scroll events from starting overlapping or repeated slides.
 */
package com.quavetro.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.quavetro.ETVApplication;
import com.quavetro.ETVChannelGridAdapter;
import com.quavetro.ETVGridView;
import com.quavetro.ETVMainActivity;
import com.quavetro.R;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.cast.EtvCastListener;
import com.quavetro.sdk.cast.EtvCastManager;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.ui.EtvButton;

import java.lang.ref.WeakReference;

/**
 * Acts as its own scroll listener and scroll-to-end listener for the grid, which are wired up in
 * onCreateView, and as a subscription and cast listener, which are registered through the
 * lifecycle methods below.
 */
public class EtvHomeFragment extends Fragment implements AbsListView.OnScrollListener, ETVGridView.OnScrolledToEndListener, EtvSubscriptionManager.EventListener, EtvCastListener {

    private final static String TAG = "EtvHomeFragment";

    private ETVChannelGridAdapter mChannelGridAdapter;

    /**
     * Animation listeners and UI-thread runnables reach the fragment through this reference and
     * skip their work when get() returns null.
     */
    private final WeakReference<EtvHomeFragment> mHomeRef = new WeakReference<EtvHomeFragment>(this);
    
    /**
     * Set in onAnimationStart and cleared in onAnimationEnd of either bar animation; the scroll
     * handlers do nothing while it is true, so a new slide never starts over a running one.
     */
    private boolean mAnimatingMessagesBar;
    
    /**
     * Grid size chosen by orientation in onAttach; scrolledToBottom also uses rows times columns
     * to judge whether the channels fill more than one screen.
     */
    private int mNumColumns;
    private int mNumRows;
    
    /**
     * Starts true because the bar is laid out in place; it changes only when an animation ends, so
     * during a slide it still holds the old value.
     */
    private boolean mMessagesBarVisible = true;

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);

        // The adapter is built only once per fragment instance, so a later attach reuses it and
        // only its dimensions are updated; loadChannels must run before getChannels so the adapter
        // receives the loaded list.
        if (mChannelGridAdapter == null) {
            EtvSubscriptionManager.loadChannels(getActivity().getSharedPreferences(ETVApplication.PREFERENCES, Context.MODE_PRIVATE));
            mChannelGridAdapter = new ETVChannelGridAdapter(pActivity, R.layout.channel_grid_channel_item, EtvSubscriptionManager.getChannels());
        }
    
        // Portrait gives 3 columns by 5 rows (15 cells); landscape gives 4 by 3 (12 cells).
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mNumColumns = 3;
            mNumRows = 5;
        } else {
            mNumColumns = 4;
            mNumRows = 3;
        }
        
        // Runs on every attach, even when the adapter is reused, so the adapter's dimensions
        // follow the current orientation.
        mChannelGridAdapter.setNumColumns(mNumColumns);
        mChannelGridAdapter.setNumRows(mNumRows);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
        // Inflated without attaching to the container; the fragment framework adds the returned
        // view itself. Each missing child view below only skips its own setup.
        final View v = pInflater.inflate(R.layout.fragment_home, pContainer, false);
        if (v != null) {
            // Setup grid view 
            ETVGridView grid = ((ETVGridView)v.findViewById(R.id.homeGridView));
            if (grid != null) {
                grid.setAdapter(mChannelGridAdapter);
                grid.setOnScrollListener(this);
                grid.setOnScrolledToEndListener(this);
            }

            EtvButton syncButton = ((EtvButton)v.findViewById(R.id.homeSyncButton));
            if (syncButton != null) {
                syncButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        // Starts the download sync and then opens the download screen; the click
                        // does nothing if the context is not the main activity.
                        if (pView.getContext() instanceof ETVMainActivity) 
                        {
                            ((ETVMainActivity) pView.getContext()).onSettingsSyncDownloads();
                            ((ETVMainActivity) pView.getContext()).showDownloadFragment();
                        }
                    }
                });
            }
            
            EtvButton castButton = ((EtvButton)v.findViewById(R.id.homeCastButton));
            if (castButton != null) {
                // Sets only the initial state; later changes arrive through the cast callbacks.
                // Only the top compound drawable (index 1 of left, top, right, bottom) is
                // replaced, so the other three are kept.
                if (EtvCastManager.isChromecastAvailable()) {
                    castButton.setEnabled(true);
                    castButton.setCompoundDrawablesWithIntrinsicBounds(castButton.getCompoundDrawables()[0], getResources().getDrawable(R.drawable.ic_media_route_off_holo_light), castButton.getCompoundDrawables()[2], castButton.getCompoundDrawables()[3]);
                } else {
                    castButton.setCompoundDrawablesWithIntrinsicBounds(castButton.getCompoundDrawables()[0], getResources().getDrawable(R.drawable.ic_media_route_disabled_holo_light), castButton.getCompoundDrawables()[2], castButton.getCompoundDrawables()[3]);
                    castButton.setEnabled(false);
                }
                castButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        if (pView != null && pView.getContext() != null) {
                            if (pView.getContext() instanceof ETVMainActivity) 
                            {
                                ((ETVMainActivity) pView.getContext()).showChromecastFragment();
                            }
                        }
                    }
                });
            }

            EtvButton meButton = ((EtvButton)v.findViewById(R.id.homeMeButton));
            if (meButton != null) {
                meButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        if (pView.getContext() instanceof ETVMainActivity) 
                        {
                            ((ETVMainActivity) pView.getContext()).showSettingsFragment();
                        }
                    }
                });
            }
        }
        return v;
    }
    
    @Override
    public void onPause() {
        // Detached before super.onPause so no subscription events reach the fragment once it is no
        // longer resumed.
        EtvSubscriptionManager.detachListener(this);
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        EtvSubscriptionManager.attachListener(this);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Cast events are received over the wider started window, so the cast icon still updates
        // while the fragment is visible but paused.
        EtvCastManager.attachListener(this);
    }
    
    @Override
    public void onStop() {
        EtvCastManager.detachListener(this);
        super.onStop();
    }

    @Override
    public void onScrollStateChanged(AbsListView pView, int pScrollState) { }

    @Override
    public void onScroll(AbsListView pView, int pFirstVisibleItem, int pVisibleItemCount, int pTotalItemCount) {
        if (getActivity() instanceof ETVMainActivity) 
        {
            ETVMainActivity activity = (ETVMainActivity)getActivity();
            if (!activity.isInEditMode() && !mAnimatingMessagesBar) {
                if (pFirstVisibleItem > 0) {
                    hideMessagesBar();
                } else if (pFirstVisibleItem == 0) {
                    showMessagesBar();
                }
            }
        }
    }

    @Override
    public void scrolledToTop() {
        if (getActivity() instanceof ETVMainActivity) 
        {
            ETVMainActivity activity = (ETVMainActivity)getActivity();
            if (!activity.isInEditMode() && !mAnimatingMessagesBar) {
                showMessagesBar();
            }
        }
    }

    @Override
    public void scrolledToBottom() {
        if (getActivity() instanceof ETVMainActivity) 
        {
            ETVMainActivity activity = (ETVMainActivity)getActivity();
            // Hides only when the count is at least rows times columns. In portrait, 15 channels
            // gives 15 > 14 and the bar hides; with 14 channels the grid fits one screen and the
            // bar stays.
            if (!activity.isInEditMode() && !mAnimatingMessagesBar && mChannelGridAdapter.getCount() > (mNumRows * mNumColumns - 1)) {
                hideMessagesBar();
            }
        }
    }
    
    /**
     * Used by the UI-thread runnables, through the weak self reference, to refresh the grid.
     */
    public ETVChannelGridAdapter getGridAdapter() {
        return mChannelGridAdapter;
    }

    @Override
    public void onChromecastAvailable() {
        // Each cast callback follows this pattern: capture the root view, load the drawable on the
        // calling thread, then swap the top drawable on the UI thread. If the view or activity is
        // null the event is dropped, and the icon is set again from availability the next time
        // onCreateView runs.
        final View v = getView();
        if (v != null && getActivity() != null) {
            final Drawable off = getResources().getDrawable(R.drawable.ic_media_route_off_holo_light);
            
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvButton b = ((EtvButton)v.findViewById(R.id.homeCastButton));
                    if (b != null)
                    {
                        // Available means the button is enabled and shows the "off" icon.
                        b.setEnabled(true);
                        b.setCompoundDrawablesWithIntrinsicBounds(b.getCompoundDrawables()[0], off, b.getCompoundDrawables()[2], b.getCompoundDrawables()[3]);
                        b.postInvalidate();
                    }
                }
            });
        }
    }

    @Override
    public void onChromecastConnected() {
        final View v = getView();
        if (v != null && getActivity() != null) {
            // Connected only swaps in the "on" icon; the enabled state is left unchanged.
            final Drawable on = getResources().getDrawable(R.drawable.ic_media_route_on_holo_light);
            
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvButton b = ((EtvButton)v.findViewById(R.id.homeCastButton));
                    if (b != null)
                    {
                        b.setCompoundDrawablesWithIntrinsicBounds(b.getCompoundDrawables()[0], on, b.getCompoundDrawables()[2], b.getCompoundDrawables()[3]);
                        b.postInvalidate();
                    }
                }
            });
        }
    }

    @Override
    public void onChromecastConnecting() {
        final View v = getView();
        if (v != null && getActivity() != null) {
            // Cast to AnimationDrawable so it can be started; start() is called after it is set on
            // the button so its frames animate in place.
            final AnimationDrawable connecting = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_media_route_connecting_holo_light);
            
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvButton b = ((EtvButton)v.findViewById(R.id.homeCastButton));
                    if (b != null)
                    {
                        b.setCompoundDrawablesWithIntrinsicBounds(b.getCompoundDrawables()[0], connecting, b.getCompoundDrawables()[2], b.getCompoundDrawables()[3]);
                        connecting.start();
                        b.postInvalidate();
                    }
                }
            });
        }
    }

    @Override
    public void onChromecastConnectionFailed() {
        final View v = getView();
        if (v != null && getActivity() != null) {
            // A failed connection reverts to the "off" icon without changing the enabled state.
            final Drawable off = getResources().getDrawable(R.drawable.ic_media_route_off_holo_light);
            
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvButton b = ((EtvButton)v.findViewById(R.id.homeCastButton));
                    if (b != null)
                    {
                        b.setCompoundDrawablesWithIntrinsicBounds(b.getCompoundDrawables()[0], off, b.getCompoundDrawables()[2], b.getCompoundDrawables()[3]);
                        b.postInvalidate();
                    }
                }
            });
        }
    }

    @Override
    public void onChromecastDisconnected() {
        final View v = getView();
        if (v != null && getActivity() != null) {
            // Disconnection is handled the same way as a failed connection: "off" icon, enabled
            // state unchanged.
            final Drawable off = getResources().getDrawable(R.drawable.ic_media_route_off_holo_light);
            
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvButton b = ((EtvButton)v.findViewById(R.id.homeCastButton));
                    if (b != null)
                    {
                        b.setCompoundDrawablesWithIntrinsicBounds(b.getCompoundDrawables()[0], off, b.getCompoundDrawables()[2], b.getCompoundDrawables()[3]);
                        b.postInvalidate();
                    }
                }
            });
        }
    }

    @Override
    public void onChromecastUnavailable() {
        final View v = getView();
        if (v != null && getActivity() != null) {
            // Unavailable means the button is disabled and shows the "disabled" icon, matching the
            // unavailable branch in onCreateView.
            final Drawable disabled = getResources().getDrawable(R.drawable.ic_media_route_disabled_holo_light);
            
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvButton b = ((EtvButton)v.findViewById(R.id.homeCastButton));
                    if (b != null)
                    {
                        b.setEnabled(false);
                        b.setCompoundDrawablesWithIntrinsicBounds(b.getCompoundDrawables()[0], disabled, b.getCompoundDrawables()[2], b.getCompoundDrawables()[3]);
                        b.postInvalidate();
                    }
                }
            });
        }
    }
    
    /**
     * Slides the bar down by its own height over 200 ms and marks it hidden when the slide ends.
     * It does nothing if there is no view or the bar is already marked hidden. If the bar has not
     * been laid out yet, getHeight() is 0 and the slide moves nothing.
     */
    public void hideMessagesBar() {
        View v = getView();
        if (v != null && mMessagesBarVisible) {
            RelativeLayout messages = (RelativeLayout)v.findViewById(R.id.homeMessagesBar);
            if (messages != null) {
                TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, messages.getHeight());
                animation.setDuration(200);
                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                // A view animation does not move the view's layout, so fill-after is what keeps
                // the bar at the slid-off position once the animation finishes.
                animation.setFillEnabled(true);
                animation.setFillAfter(true);
                animation.setAnimationListener(new TranslateAnimation.AnimationListener() {

                    @Override
                    public void onAnimationRepeat(Animation pAnimation) { }

                    @Override
                    public void onAnimationStart(Animation pAnimation) {
                        final EtvHomeFragment homeParent = mHomeRef.get();
                        if (homeParent != null) {
                            homeParent.mAnimatingMessagesBar = true;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation pAnimation) {
                        EtvHomeFragment homeParent = mHomeRef.get();
                        if (homeParent != null) {
                            homeParent.mAnimatingMessagesBar = false;
                            homeParent.mMessagesBarVisible = false;
                        }
                    }

                });
                // Starting an animation on the view replaces any animation already running on it;
                // the callers' mAnimatingMessagesBar check keeps this from happening during
                // scrolling.
                messages.startAnimation(animation);
            }
        }
    }

    public void showMessagesBar() {
        // Shows the bar only when it is marked hidden.
        showMessagesBar(false);
    }
    
    public void showMessagesBar(boolean pOverride) {
        View v = getView();
        // pOverride forces the slide even when the bar is already marked visible, replaying it
        // from one bar-height below up to its laid-out position.
        if (v != null && ((pOverride) || !mMessagesBarVisible)) {
            RelativeLayout messages = (RelativeLayout)v.findViewById(R.id.homeMessagesBar);
            if (messages != null) {
                // This is the reverse of hideMessagesBar: it starts at the bar's height and ends
                // at offset 0, and fill-after leaves it at rest there.
                TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, messages.getHeight(), 0.0f);
                animation.setDuration(200);
                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                animation.setFillEnabled(true);
                animation.setFillAfter(true);
                animation.setAnimationListener(new TranslateAnimation.AnimationListener() {

                    @Override
                    public void onAnimationRepeat(Animation pAnimation) { }

                    @Override
                    public void onAnimationStart(Animation pAnimation) {
                        EtvHomeFragment homeParent = mHomeRef.get();
                        if (homeParent != null) {
                            homeParent.mAnimatingMessagesBar = true;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation pAnimation) {
                        EtvHomeFragment homeParent = mHomeRef.get();
                        if (homeParent != null) {
                            homeParent.mAnimatingMessagesBar = false;
                            homeParent.mMessagesBarVisible = true;
                        }
                    }

                });
                messages.startAnimation(animation);
            }
        }
    }

    @Override
    public void onUserChannelsLoaded() {
        // Events can arrive off the UI thread, so the refresh is posted with runOnUiThread;
        // notifyDataSetChanged makes the grid re-query the adapter. The event is dropped if the
        // fragment has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvHomeFragment homeParent = mHomeRef.get();
                    if (homeParent != null) {
                        homeParent.getGridAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onUserSubscribed(ETVChannelInfo pChannel) {
        if (getActivity() != null) {
            ETVApplication.log(TAG, String.format("User subscribed to %s (%s)", pChannel.getId(), pChannel.getTitle()));
            
            // An unloaded channel has its configuration requested before the grid refresh is
            // posted.
            if (!pChannel.isLoaded()) {
                ETVClient.loadChannelConfiguration(pChannel);
            }
            
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvHomeFragment homeParent = mHomeRef.get();
                    if (homeParent != null) {
                        homeParent.getGridAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onUserUnsubscribed(ETVChannelInfo pChannel) {
        if (getActivity() != null) {
            // Logs the channel and refreshes the grid on the UI thread; the channel itself is not
            // touched here.
            ETVApplication.log(TAG, String.format("User unsubscribed from %s (%s)", pChannel.getId(), pChannel.getTitle()));
            
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvHomeFragment homeParent = mHomeRef.get();
                    if (homeParent != null) {
                        homeParent.getGridAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
