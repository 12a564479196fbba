package com.quavetro.sdk;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdSize;

import java.lang.ref.WeakReference;

/**
 * Class for displaying and controlling the fragment for playback of all videos in an QuaveTro channel.
 */
public class ETVChannelFragment extends Fragment
{
    /**
     * The fully opaque alpha value.
     */
    private static final float CHANNEL_OVERLAY_ALPHA_SHOWN = 1f;

    /**
     * Duration (in ms) of the channel overlay's hide animation.
     */
    private static final long CHANNEL_OVERLAY_HIDE_DURATION = 200L;

    /**
     * The fully transparent alpha value.
     */
    private static final float CHANNEL_OVERLAY_ALPHA_HIDDEN = 0f;

    /**
     * Duration (in ms) of the channel overlay's show animation.
     */
    private static final long CHANNEL_OVERLAY_SHOW_DURATION = 200L;

    private static final String TAG = "ETVChannelFragment";

    /**
     * The bundle key for the channel information.
     */
    public static final String KEY_CHANNEL_INFO = "channelInfo";

    /**
     * Key for persisting the ChannelSuggested state.
     */
    private static final String KEY_SUGGESTED = "channelSuggested";

    /**
     * The channel adapter to use with this pager for this channel.
     */
    private ETVChannelAdapter mChannelAdapter;

    /**
     * The channel information for this channel being managed by this pager.
     */
    private ETVChannelInfo mChannelInfo;

    /**
     * The listener that will be notified when the end of the channel is reached.
     */
    private ETVChannelPager.EndOfChannelListener mEndOfChannelListener;

    /**
     * A flag indicating whether we have already shown the overlay suggesting that a new channel be selected.
     */
    private boolean mHasSuggestedNewChannel;

    /**
     * A weak self reference for use within the nested classes.
     */
    final private WeakReference<ETVChannelFragment> mSelf = new WeakReference<ETVChannelFragment>(
        ETVChannelFragment.this);

    /**
     * Constructor.
     */
    public ETVChannelFragment() {
        super();

        // Retained across configuration changes, so fields such as mChannelAdapter and
        // mChannelInfo outlive the view, and onCreate is not run again on recreation. The view is
        // rebuilt from these fields in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle pSavedState) {
        super.onCreate(pSavedState);

        // if we have a saved state, use that to recover our channel information.
        if ((pSavedState != null) && pSavedState.containsKey(KEY_CHANNEL_INFO)) {
            // Saved state wins over the arguments; the arguments are read only when no saved
            // channel bundle exists.
            mChannelInfo = ETVChannelInfo.fromBundle(pSavedState.getBundle(KEY_CHANNEL_INFO));

            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Creating channel %s from saved state.", mChannelInfo.getTitle()));
            }
        } else if (getArguments() != null) {
            mChannelInfo = ETVChannelInfo.fromBundle(getArguments());

            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Creating channel %s from bundled arguments.", mChannelInfo.getTitle()));
            }
        }

        // Same precedence as the channel info. If neither bundle has the key, the flag keeps its
        // current value, false on a fresh instance.
        if ((pSavedState != null) && pSavedState.containsKey(KEY_SUGGESTED)) {
            mHasSuggestedNewChannel = pSavedState.getBoolean(KEY_SUGGESTED);
        } else if ((getArguments() != null) && getArguments().containsKey(KEY_SUGGESTED)) {
            mHasSuggestedNewChannel = getArguments().getBoolean(KEY_SUGGESTED);
        }

        // Must run after mChannelInfo is assigned, because initChannelAdapter dereferences it.
        initChannelAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater pLayoutInflater, ViewGroup pContainer, Bundle pSavedState) {
        View view = pLayoutInflater.inflate(R.layout.channel_fragment, pContainer, false);

        // attempt to recover the channel information from the saved state.
        if ((mChannelInfo == null) && (pSavedState != null) && pSavedState.containsKey(KEY_CHANNEL_INFO)) {
            // Only fills the field when it is still null; a retained instance keeps the info it
            // already holds.
            mChannelInfo = ETVChannelInfo.fromBundle(pSavedState.getBundle(KEY_CHANNEL_INFO));
        }

        // If we have a view with a channel pager, link it to the channel adapter.
        if (view != null) {
            ETVChannelPager channelPager = (ETVChannelPager) view.findViewById(R.id.channelPager);
            if (channelPager != null) {
                channelPager.setAdapter(mChannelAdapter);
                // Resumes the pager at the position stored in the channel info, so a recreated
                // view shows the same video.
                channelPager.setCurrentItem(mChannelInfo.getCurrentPosition());
                // The listener is read only here. A listener set through setEndOfChannelListener
                // after this point reaches the pager only when the view is next created.
                channelPager.setEndOfChannelListener(mEndOfChannelListener);
                channelPager.setOnPageChangeListener(new ETVVideoChangeListener(mChannelAdapter, channelPager));

                ETVVideoOverlay channelOverlay = (ETVVideoOverlay) view.findViewById(R.id.channelOverlay);
                if (channelOverlay != null) {
                    // Reads the pager's position after setCurrentItem, so the overlay matches the
                    // restored video.
                    channelOverlay.updateVideoInfo(mChannelAdapter.getVideo(channelPager.getCurrentItem()));

                    // Make sure that the channel overlay is visible when casting or when playback is paused.
                    if (ETVClient.isCasting() || ETVClient.getInstance().isPaused()) {
                        channelOverlay.setVisibility(View.VISIBLE);
                    }

                    // Add the advertisement to the overlay, if one exists.
                    ViewGroup adView = ETVClient.getInstance().generateAdView();

                    // Configure the ad layout if it is an AdLayout.
                    RelativeLayout.LayoutParams adViewParams;
                    if (adView != null && adView instanceof AdLayout) {
                        // AdSize gives dp, and multiplying by density gives pixels, truncated by
                        // the cast. For example, density 2.0 turns 300x250 into 600x500 px.
                        adViewParams = new RelativeLayout.LayoutParams((int) (AdSize.SIZE_300x250.getWidth() * ETVClient
                            .getInstance().getScreenDensity()), (int) (AdSize.SIZE_300x250.getHeight() *
                            ETVClient.getInstance()
                                .getScreenDensity()));
                    } else {
                        // if it is not an AdLayout, revert to using the default settings.
                        adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    }

                    // Anchors the ad to the overlay's bottom-left corner.
                    adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    adViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    // Left and bottom margins of 20 are raw pixels and are not scaled by density.
                    adViewParams.setMargins(20, 0, 0, 20);
                    if (adView != null) {
                        // The params are built either way but used only when the client produced
                        // an ad view.
                        channelOverlay.addView(adView, adViewParams);
                    }
                }
            }
        }

        return view;
    }

    @Override
    public void onDetach() {
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "onDetach");
        }

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the channel information is loaded, start playing the channel.
        if ((mChannelInfo != null) && mChannelInfo.isLoaded()) {
            // When the info is not loaded yet, the loaded listener set in initChannelAdapter
            // starts playback instead.
            startPlayback();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);

        // if there is no bundle provided, we will need to create one.
        if (pOutState == null) {
            pOutState = new Bundle();
        }

        // save a bundle with the channel information.
        if (mChannelInfo != null) {
            pOutState.putBundle(KEY_CHANNEL_INFO, mChannelInfo.toBundle());

            EtvUtils.v(TAG, String.format("Bundling channel %s to save its state.", mChannelInfo.getTitle()));
        }

        // Save a boolean indicating whether the user has been suggested to change channels. We do this to avoid
        // repeatedly suggesting this to the user.
        pOutState.putBoolean(KEY_SUGGESTED, mHasSuggestedNewChannel);
    }

    @Override
    public void onStop() {
        // Release all mediaPlayers held by the adapter.
        mChannelAdapter.releaseAllMediaPlayers();

        // Restore the app from YouTube full screen mode, if it was ever enacted
        if (ETVClient.isYouTubeFullscreen()) {
            EtvUtils.v(TAG, "Setting the app back to fullscreen");
            // Adds FLAG_FULLSCREEN back to the activity window. This runs only when the client
            // reports YouTube fullscreen.
            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getActivity().getWindow().setAttributes(attrs);
            // Clears the client flag so later stops do not reapply the window flags.
            ETVClient.setYouTubeFullscreen(false);
        }

        super.onStop();
    }

    /**
     * Retrieve information about the currently playing video.
     *
     * @return the currently playing video's information, or NULL if the pager is undefined for the current view.
     */
    protected ETVVideoInfo getCurrentVideo() {
        ETVVideoInfo currentVideo = null;

        if (getView() != null) {
            ETVChannelPager channelPager = (ETVChannelPager) getView().findViewById(R.id.channelPager);
            if (channelPager != null) {
                currentVideo = mChannelAdapter.getVideo(channelPager.getCurrentItem());
            }
        }

        return currentVideo;
    }

    /**
     * Flag indicating whether we have already shown an overlay suggesting that the user select a new channel soon.
     *
     * @return 'true' if we have previously suggested a new channel, 'false' if we have not.
     */
    protected boolean hasSuggestedNewChannel() {
        return mHasSuggestedNewChannel;
    }

    /**
     * Hides the overlay currently being shown with video and channel information.
     */
    protected void hideOverlay() {

        if (getView() != null) {
            ETVChannelPager channelPager = (ETVChannelPager) getView().findViewById(R.id.channelPager);

            if (channelPager != null) {
                // Playback restarts at the current item before the overlay is handled, whether or
                // not casting is active.
                mChannelAdapter.startAt(channelPager.getCurrentItem());

                // if we're currently casting a video, keep the overlay and only update it.
                if (ETVClient.isCasting()) {
                    EtvUtils.v(TAG, "Request to hide the channel overlay denied; casting");
                    // While casting, the overlay stays visible and only its content is refreshed.
                    updateOverlay();
                } else {
                    final RelativeLayout channelOverlay = (RelativeLayout) getView().findViewById(R.id.channelOverlay);
                    if (channelOverlay != null) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(CHANNEL_OVERLAY_ALPHA_SHOWN,
                            CHANNEL_OVERLAY_ALPHA_HIDDEN);

                        alphaAnimation.setDuration(CHANNEL_OVERLAY_HIDE_DURATION);
                        alphaAnimation.setInterpolator(new DecelerateInterpolator());

                        alphaAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation pAnimation) {
                                // no-op.
                            }

                            @Override
                            public void onAnimationRepeat(Animation pAnimation) {
                                // no-op.
                            }

                            @Override
                            public void onAnimationEnd(Animation pAnimation) {
                                // fully hide the overlay once the animation ends.
                                channelOverlay.setVisibility(View.GONE);
                            }
                        });

                        // The overlay stays VISIBLE, and receives touches, for the 200 ms of the
                        // fade.
                        channelOverlay.startAnimation(alphaAnimation);
                    }
                }
            }
        }
    }

    /**
     * Initialization of the channel pager's adapter.
     */
    private void initChannelAdapter() {
        // Note: use the child fragment manager for the paged adapter.
        mChannelAdapter = new ETVChannelAdapter(getChildFragmentManager());

        if (mChannelInfo == null) {
            EtvUtils.w(TAG, "Unexpected missing channel information on fragment start");
        }

        // if the channel information is already loaded, initialize the player immediately. Otherwise, subscribe to
        // the load event.
        if (mChannelInfo.isLoaded()) {
            // Already loaded, so the adapter is fed directly. Playback is left to onResume.
            mChannelAdapter.setChannelInfo(mChannelInfo);
        } else {
            mChannelInfo.setOnLoadedListener(new ETVChannelInfo.OnLoadedListener() {
                @Override
                public void loaded() {
                    // The fragment is reached through mSelf. If that reference has been cleared,
                    // the load result is dropped and playback is not started.
                    ETVChannelFragment channelFragment = mSelf.get();

                    if (channelFragment != null) {
                        // The adapter must hold the channel info before startPlayback, so that
                        // startAt has videos to index.
                        channelFragment.mChannelAdapter.setChannelInfo(mChannelInfo);

                        // auto-start playback on load.
                        channelFragment.startPlayback();
                    }
                }
            });

            // load the channel configuration.
            ETVClient.loadChannelConfiguration(mChannelInfo);
        }

        // register this channel fragment with the client.
        if (ETVClient.getInstance() != null) {
            // Runs on each onCreate, which a retained instance goes through only once.
            ETVClient.getInstance().registerChannelFragment(this);
        }
    }

    /**
     * Setter method for the flag indicating whether a new channel has ever been suggested.
     *
     * @param pHasSuggestedNewChannel true if we have suggested a new channel, false if we have not.
     */
    protected void setHasSuggestedNewChannel(boolean pHasSuggestedNewChannel) {
        mHasSuggestedNewChannel = pHasSuggestedNewChannel;
    }

    /**
     * Show the overlay with information about the currently shown video.
     * <p/>
     * This method will NOT update the overlay's information.
     * <p/>
     * If the current orientation is portrait, this method has no effect.
     */
    protected void showOverlay() {
        final View view = getView();
        if ((view != null) && (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)) {
            final RelativeLayout channelOverlay = (RelativeLayout) view.findViewById(R.id.channelOverlay);
            if (channelOverlay != null) {

                // refresh the overlay's advertisement when showing.
                ETVClient.getInstance().refreshAdView();

                // if the overlay isn't currently showing, then show it now.
                if (channelOverlay.getVisibility() != View.VISIBLE) {

                    // Visibility is set before the fade so the animation has something to draw.
                    // The fade runs from 0 to 1, matching the HIDDEN and SHOWN constants.
                    channelOverlay.setVisibility(View.VISIBLE);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(CHANNEL_OVERLAY_ALPHA_HIDDEN, CHANNEL_OVERLAY_ALPHA_SHOWN);
                    alphaAnimation.setDuration(CHANNEL_OVERLAY_SHOW_DURATION);
                    alphaAnimation.setInterpolator(new DecelerateInterpolator());
                    channelOverlay.startAnimation(alphaAnimation);
                }
            }
        }
    }

    /**
     * Ask the channel fragment to start playback of its current video.
     *
     * @return TRUE if playback is started successfully, FALSE otherwise.
     */
    protected boolean startPlayback() {
        // True means only that a pager was found and startAt was called. It does not mean a video
        // is actually playing.
        boolean startedVideo = false;

        // Returns false without a view, for example when the load finishes before onCreateView or
        // after the view is destroyed.
        if (getView() == null) {

            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, "startPlayback: no view attached to the ChannelFragment");
            }
        } else {
            ETVChannelPager channelPager = (ETVChannelPager) getView().findViewById(R.id.channelPager);
            if (channelPager == null) {
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, "startPlayback: no ChannelPager attached to the ChannelFragment");
                }
            } else {
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, String.format("startPlayback: starting the video at position %d",
                        channelPager.getCurrentItem()));
                }
                mChannelAdapter.startAt(channelPager.getCurrentItem());
                startedVideo = true;
            }
        }

        return startedVideo;
    }

    /**
     * Update the information displayed in the overlay.
     * <p/>
     * This method assumes that the channel adapter is currently indexed to the correct video.
     * <p/>
     * This method does not change the overlay's visibility. To make the overlay visible, use {@link #showOverlay()}.
     */
    protected void updateOverlay() {
        View view = getView();
        if (view != null) {
            ETVVideoOverlay channelOverlay = (ETVVideoOverlay) view.findViewById(R.id.channelOverlay);
            if (channelOverlay != null) {

                // first, refresh the overlay's advertisement.
                ETVClient.getInstance().refreshAdView();

                // then, update its content.
                channelOverlay.updateVideoInfo(getCurrentVideo());
                // Refreshed together with the video info so the cast button reflects the current
                // casting state.
                channelOverlay.updateChromecastButton();
            }
        }
    }

    /**
     * Return the channel information for this fragment.
     *
     * @return The channel information for the channel managed by this fragment.
     */
    public ETVChannelInfo getChannelInfo() {
        return mChannelInfo;
    }

    /**
     * Setter method for the listener to be notified when the end of the channel is reached.
     * <p/>
     * The listener is used by the internal {@link com.quavetro.sdk.ETVChannelPager} instance.
     *
     * @param pEndOfChannelListener the listener to notify when the end of the channel is reached.
     */
    public void setEndOfChannelListener(ETVChannelPager.EndOfChannelListener pEndOfChannelListener) {
        mEndOfChannelListener = pEndOfChannelListener;
    }

}
