/*
 * Sync wall screen with one button that asks ETVMainActivity to start a download sync, plus a
 * spinner that rotates while downloads run. The fragment listens for download events only between
 * onResume and onPause. onDownloadsStarted starts the rotation on the UI thread, and a cancel or
 * the all-completed event clears it. Single completions are only logged, and deletions are
 * ignored.
 */
package com.quavetro.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.quavetro.ETVApplication;
import com.quavetro.ETVMainActivity;
import com.quavetro.R;
import com.quavetro.sdk.download.EtvDownloadService;

public class EtvSyncwallFragment
    extends Fragment
    implements EtvDownloadService.Listener
{
    // ------ Constants ------------------------------------------------------------------------------------------------------------
    public static final String TAG = "EtvSyncwallFragment";

    @Override
    public void onPause() {
        super.onPause();
        EtvDownloadService.detachListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EtvDownloadService.attachListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View fragmentView = pInflater.inflate(R.layout.new_syncwall, pContainer, false);

        if (fragmentView != null) {
            // The click handler casts the host to ETVMainActivity, so this fragment must be hosted
            // by that activity; if the button is missing from the layout, nothing is wired.
            ViewGroup startButton = (ViewGroup) fragmentView.findViewById(R.id.syncwallSyncButton);
            if (startButton != null) {
                startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ETVMainActivity) getActivity()).onSettingsSyncDownloads();
                    }
                });
            }
        }

        return fragmentView;
    }

    /**
     * Starts an endless one-second rotation of the spinner; it does nothing if there is no view or
     * spinner.
     */
    private void animateSpinner() {
        View fragmentView = getView();
        if (fragmentView != null) {
            final ImageView spinner = (ImageView) fragmentView.findViewById(R.id.syncwallSpinner);
            if (spinner != null) {
                ETVApplication.log(TAG, String.format("Rotation pivot: %d, %d", spinner.getMeasuredWidth() / 2, spinner.getMeasuredHeight() / 2));
                // The pivot is given in absolute pixels from the laid-out size with integer
                // halving, e.g. 48x47 pivots at (24, 23). Before layout, the width and height are
                // 0, so the pivot becomes the top-left corner. The log line prints the measured
                // size instead.
                RotateAnimation rotation = new RotateAnimation(0, 359, spinner.getWidth() / 2, spinner.getHeight() / 2);
                rotation.setDuration(1000);
                rotation.setInterpolator(new LinearInterpolator());
                // With fillAfter set, the last frame's transform is kept if the animation ends;
                // with infinite repeats, it turns until stopSpinner clears it.
                rotation.setFillAfter(true);
                rotation.setRepeatCount(Animation.INFINITE);
                rotation.setRepeatMode(Animation.RESTART);
                rotation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                spinner.startAnimation(rotation);
            }
        }
    }

    /**
     * Removes any spinner rotation, or does nothing if the view or spinner is absent; it is called
     * straight from the cancel and all-completed callbacks.
     */
    public void stopSpinner() {
        View fragmentView = getView();
        if (fragmentView != null) {
            ImageView spinner = (ImageView) fragmentView.findViewById(R.id.syncwallSpinner);
            if (spinner != null) {
                spinner.clearAnimation();
                return;
            }
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // -----                                               EtvDownloadService.Listener                                        -----
    // --------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDownloadsStarted(int total) {
        // animateSpinner creates and starts a view animation, so it is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animateSpinner();
            }
        });
    }

    /** No-Op. */
    @Override
    public void onDownloadsDeleted() {
    }

    @Override
    public void onDownloadCompleted(int completed, int total) {
        // Progress of single downloads is only logged; the spinner keeps turning until a cancel or
        // onAllDownloadsCompleted arrives.
        ETVApplication.log(TAG, "onDownloadCompleted");
    }

    @Override
    public void onDownloadsCanceled(EtvDownloadService.CancelReason pCancelReason) {
        stopSpinner();
    }

    @Override
    public void onAllDownloadsCompleted() {
        stopSpinner();
    }

}
