package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the YouTube Android Player API's support fragment: a support Fragment whose view is
 * an empty frame and which hands out a {@link YouTubePlayer}. Initialising answers on the main
 * thread, after the caller's current work: with a new player, or with
 * {@link YouTubeInitializationResult#SERVICE_MISSING} while the system property
 * {@code stubs.youtube.missing} is {@code true}.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	public static YouTubePlayerSupportFragment newInstance() {
		return new YouTubePlayerSupportFragment();
	}

	/**
	 * @param pDeveloperKey the API key (not checked)
	 * @param pListener told of the new player or of the failure
	 */
	public void initialize(String pDeveloperKey, final YouTubePlayer.OnInitializedListener pListener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (Boolean.getBoolean("stubs.youtube.missing")) {
					pListener.onInitializationFailure(YouTubePlayerSupportFragment.this, YouTubeInitializationResult.SERVICE_MISSING);
				} else {
					// The third argument is always false here; the real fragment passes true when
					// it restores an earlier player, for example after a configuration change.
					pListener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new YouTubePlayer(), false);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		return new FrameLayout(pInflater.getContext());
	}
}
