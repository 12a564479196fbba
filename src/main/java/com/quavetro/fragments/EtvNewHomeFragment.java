/*
 * Home screen fragment that shows up to three buttons and sizes them from two counts: subscribed
 * channels and the "num_downloads" value in shared preferences. The subscribe button opens the
 * category list, sync starts a download sync, and play opens the offline channel. onCreateView
 * finds the views, stores them as weak references and wires the clicks; updateLayout then reads
 * those references to pick which buttons show and what weight each gets. Subscription and download
 * listeners are registered from onResume to onPause, and their callbacks either recompute the
 * layout or switch the sync spinner and label between "SYNCING" and "SYNC".
 */
package com.quavetro.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavetro.ETVApplication;
import com.quavetro.ETVGridView;
import com.quavetro.ETVMainActivity;
import com.quavetro.R;
import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.channel.EtvSubscriptionManager;
import com.quavetro.sdk.download.EtvDownloadService;

import java.lang.ref.WeakReference;

public class EtvNewHomeFragment
    extends Fragment
    implements AbsListView.OnScrollListener, ETVGridView.OnScrolledToEndListener, EtvSubscriptionManager.EventListener, EtvDownloadService.Listener
{
    private static final String TAG = "EtvNewHomeFragment";

    /**
     * Views captured in onCreateView and read by updateLayout; held weakly, so get() returns null
     * once a view is collected, and updateLayout then changes nothing.
     */
    private WeakReference<LinearLayout> mPlayButton;
    private WeakReference<LinearLayout> mSubscribeButton;
    private WeakReference<LinearLayout> mSyncButton;
    private WeakReference<LinearLayout> mContainer;

    // ----- Public methods --------------------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
        ETVApplication.log(TAG, "onCreateView");

        View rootView = pInflater.inflate(R.layout.fragment_new_home, pContainer, false);

        if (rootView != null) {
            // Store a weak reference to our container so we can do some custom layout as we're
            // reacting to changes in subscribed channels
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.new_home_container);
            mContainer = new WeakReference<LinearLayout>(container);

            // Find our subscribe button, and add a reference to it
            LinearLayout el = (LinearLayout) rootView.findViewById(R.id.new_home_subscribe);
            // Each button is wired only if the layout contains it, and each click handler casts
            // the host to ETVMainActivity, so this fragment must be hosted by that activity.
            if (el != null) {
                mSubscribeButton = new WeakReference<LinearLayout>(el);

                // Add an onClick handler to the subscribe button to open the category list
                el.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ETVApplication.log(TAG, "Pressed subscribe button");
                        ((ETVMainActivity)getActivity()).showCategoryList();
                    }
                });
            }

            el = (LinearLayout) rootView.findViewById(R.id.new_home_sync);
            if (el != null) {
                mSyncButton = new WeakReference<LinearLayout>(el);

                // Add an OnClick handler
                el.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ETVApplication.log(TAG, "Pressed sync button");
                        ((ETVMainActivity)getActivity()).onSettingsSyncDownloads();
                    }
                });
            }

            el = (LinearLayout) rootView.findViewById(R.id.new_home_play);
            if (el != null) {
                // Play shows whatever channel the ETVClient singleton returns from
                // getOfflineChannel.
                mPlayButton = new WeakReference<LinearLayout>(el);

                // Add an OnClick handler
                el.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ETVApplication.log(TAG, "Pressed play button");
                        ((ETVMainActivity)getActivity()).showChannel(ETVClient.getInstance().getOfflineChannel());
                    }
                });
            }

            // Set the initial layout accordingly taking the current number of subscribed channels and
            // any existing downloads into account
            updateLayout();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both listeners are attached here and removed in onPause, so this fragment is registered
        // for subscription and download events only while resumed.
        EtvSubscriptionManager.attachListener(this);
        EtvDownloadService.attachListener(this);

        // Update our layout as user might have subscribed to a channel while this fragment was paused
        updateLayout();
    }

    @Override
    public void onPause() {
        super.onPause();

        EtvSubscriptionManager.detachListener(this);
        EtvDownloadService.detachListener(this);
    }

    /**
     * Puts the sync button back to idle by stopping the spinner rotation and setting the label to
     * "SYNC"; it does nothing if the fragment has no activity or view, or if either view is
     * missing.
     */
    private void showSync() {
        if ((getActivity() != null) && (getView() != null)) {
            View fragmentView = getView();
            final ImageView spinner = (ImageView) fragmentView.findViewById(R.id.new_home_spinner);
            if (spinner != null) {
                final EtvTextView syncText = (EtvTextView) fragmentView.findViewById(R.id.new_home_sync_label);
                if (syncText != null) {
                    // The view changes are posted through runOnUiThread so they run on the UI
                    // thread whichever thread delivered the download callback.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spinner.clearAnimation();
                            syncText.setText("SYNC");
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts the spinner rotating and shows the "SYNCING" label.
     */
    private void showSyncing() {
        if ((getActivity() != null) && (getView() != null)) {
            View fragmentView = getView();

            final ImageView spinner = (ImageView) fragmentView.findViewById(R.id.new_home_spinner);
            if (spinner != null) {
                final EtvTextView syncText = (EtvTextView) fragmentView.findViewById(R.id.new_home_sync_label);
                if (syncText != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rotates 0 to 359 degrees around the spinner's own centre (pivot 0.5
                            // of width and height), once per second at constant speed, restarting
                            // with no end until clearAnimation is called.
                            RotateAnimation anim = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            anim.setDuration(1000);
                            anim.setInterpolator(new LinearInterpolator());
                            anim.setRepeatCount(Animation.INFINITE);
                            anim.setRepeatMode(Animation.RESTART);

                            // Clearing first means a second onDownloadsStarted replaces the
                            // running rotation rather than stacking on it.
                            spinner.clearAnimation();
                            spinner.startAnimation(anim);
                            syncText.setText("SYNCING");
                        }
                    });
                }
            }
        }
    }

    /**
     * Chooses one, two or three visible buttons from the channel and download counts. It relies on
     * onCreateView having assigned all four weak references and on the fragment having an activity
     * for the preferences lookup.
     */
    private void updateLayout() {
        ETVApplication.log(TAG, "Updating layout");
        LinearLayout subscribeButton = mSubscribeButton.get();
        LinearLayout syncButton = mSyncButton.get();
        LinearLayout playButton = mPlayButton.get();
        LinearLayout container = mContainer.get();

        // If any view has been collected, the whole update is skipped, leaving the previous layout
        // in place.
        if ((subscribeButton != null) && (syncButton != null) && (playButton != null) && (container != null)) {
            LinearLayout.LayoutParams subscribeLayout = (LinearLayout.LayoutParams) subscribeButton.getLayoutParams();
            LinearLayout.LayoutParams syncLayout = (LinearLayout.LayoutParams) syncButton.getLayoutParams();
            LinearLayout.LayoutParams playLayout = (LinearLayout.LayoutParams) playButton.getLayoutParams();

            // Count the number of subscribed channels and downloaded videos to determine which buttons should
            // be shown.
            int nChannels = EtvSubscriptionManager.getChannels().size();
            // The download count comes from the private "com_quavetro_sdk" preferences under
            // "num_downloads", defaulting to 0 when the key is absent; this class only reads it.
            SharedPreferences preferences = getActivity().getSharedPreferences("com_quavetro_sdk", Context.MODE_PRIVATE);
            int nDownloaded = preferences.getInt("num_downloads", 0);

            ETVApplication.log(TAG, String.format("Channels %d, videos %d", nChannels, nDownloaded));

            // No channels: only subscribe is shown and it takes the container's whole weight sum,
            // e.g. a sum of 6 gives weight 6. Sync and play keep their old weights but are GONE,
            // so they take no space.
            if (nChannels == 0) {
                // setWeightSum here applies to the subscribe button's own children, not to its
                // share of the container.
                subscribeButton.setWeightSum(6);
                subscribeLayout.weight = container.getWeightSum();

                syncButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
            else if ((nChannels > 0) && (nDownloaded == 0)) {
                // We've got channels now but no downloads yet so the buttons should be "Explore Channels" and "Sync/Syncing ..."
                subscribeButton.setWeightSum(5);
                // Channels but a download count of 0: subscribe and sync split the container
                // evenly, e.g. a sum of 6 gives 3 and 3, while play stays GONE.
                subscribeLayout.weight = container.getWeightSum() / 2;
                syncLayout.weight = container.getWeightSum() / 2;

                syncButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
            else {
                // There's channels and downloads so all three buttons should be visible
                subscribeButton.setWeightSum(5);
                // At least one channel and a nonzero download count: all three share the sum in
                // float division, e.g. 6 gives 2 each.
                subscribeLayout.weight = container.getWeightSum() / 3;
                syncLayout.weight = container.getWeightSum() / 3;
                playLayout.weight = container.getWeightSum() / 3;

                syncButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
            }

            ETVApplication.log(TAG, String.format("Subscribe weight: %f", subscribeLayout.weight));

            // The params were changed in place; setting them back makes each button lay out again
            // with its new weight.
            subscribeButton.setLayoutParams(subscribeLayout);
            syncButton.setLayoutParams(syncLayout);
            playButton.setLayoutParams(playLayout);
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // -----                    Scroll listeners and EtvSubscriptionManager.EventListener                                    -----
    // --------------------------------------------------------------------------------------------------------------------------

    /** No-Op. */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    /** No-Op. */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void scrolledToBottom() {}

    @Override
    public void scrolledToTop() {}

    /** No-Op. */
    @Override
    public void onUserChannelsLoaded() {}

    @Override
    public void onUserSubscribed(ETVChannelInfo channel) {
        // Subscribe and unsubscribe events call updateLayout directly, unlike the download
        // callbacks, which post it through runOnUiThread.
        updateLayout();
    }

    @Override
    public void onUserUnsubscribed(ETVChannelInfo channel) {
        updateLayout();
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // -----                                             EtvDownloadService.Listener                                         -----
    // --------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDownloadsDeleted() {
        ETVApplication.log(TAG, "onDownloadsDeleted");
        if (getActivity() != null) {
            // The posted runnable reads the fragment through weakSelf and skips the update if it
            // has been cleared; with no activity, nothing is posted at all.
            final WeakReference<EtvNewHomeFragment> weakSelf = new WeakReference<EtvNewHomeFragment>(this);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvNewHomeFragment self = weakSelf.get();
                    if (self != null) {
                        self.updateLayout();
                    }
                }
            });
        }
    }

    @Override
    public void onDownloadsStarted(int total) {
        // showSyncing does its own switch to the UI thread.
        showSyncing();
    }

    /**
     * completed and total are compared only for equality: 2 of 3 keeps the spinner turning, while
     * 3 of 3 resets it to "SYNC". Both recompute the layout.
     */
    @Override
    public void onDownloadCompleted(int completed, int total) {
        ETVApplication.log(TAG, "onDownloadCompleted");
        // The last finished download resets the label to "SYNC"; each one recomputes the layout,
        // since a changed download count can bring in the play button.
        if (completed == total) {
            showSync();
        }
        if (getActivity() != null) {
            final WeakReference<EtvNewHomeFragment> weakSelf = new WeakReference<EtvNewHomeFragment>(this);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvNewHomeFragment self = weakSelf.get();
                    if (self != null) {
                        self.updateLayout();
                    }
                }
            });
        }
    }

    @Override
    public void onDownloadsCanceled(EtvDownloadService.CancelReason pCancelReason) {
        // Any cancel reason resets the label to "SYNC"; the layout is not recomputed here.
        showSync();
    }

    @Override
    public void onAllDownloadsCompleted() {
        // Recomputes the layout only; the label reset to "SYNC" comes from onDownloadCompleted
        // when completed equals total.
        ETVApplication.log(TAG, "onAllDownloadsCompleted");
        if (getActivity() != null) {
            final WeakReference<EtvNewHomeFragment> weakSelf = new WeakReference<EtvNewHomeFragment>(this);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvNewHomeFragment self = weakSelf.get();
                    if (self != null) {
                        self.updateLayout();
                    }
                }
            });
        }
    }

}
