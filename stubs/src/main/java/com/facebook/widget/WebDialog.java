package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x web dialog, here the feed dialog without a page. show()
 * answers on the main thread: while mCancelShares is false (the default) the post is kept
 * (getPostedFeeds()) and the listener gets a "post_id" (the post's number, from 1); when a test has
 * set mCancelShares, the listener gets a FacebookOperationCanceledException.
 */
public class WebDialog {
	/** Set by a test to make the user cancel every feed dialog. */
	public static boolean mCancelShares = false;

	private static final List<Bundle> mPostedFeeds = new ArrayList<>();

	private final Bundle mParameters;
	private final OnCompleteListener mListener;

	private WebDialog(Bundle pParameters, OnCompleteListener pListener) {
		mParameters = pParameters;
		mListener = pListener;
	}

	/**
	 * Told how the dialog ended: the values, or the error.
	 */
	public interface OnCompleteListener {
		void onComplete(Bundle pValues, FacebookException pError);
	}

	/**
	 * Builds a feed dialog from its parameters (name, description, link, picture ...).
	 */
	public static class FeedDialogBuilder {
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		/**
		 * The context and the session are ignored here, and nothing is shown on screen; the
		 * Facebook SDK's builder uses them to open a web view that posts as the session's user.
		 */
		public FeedDialogBuilder(Context pContext, Session pSession, Bundle pParameters) {
			mParameters = pParameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener pListener) {
			mListener = pListener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mParameters, mListener);
		}
	}

	/**
	 * @return the feeds posted so far, oldest first
	 */
	public static synchronized List<Bundle> getPostedFeeds() {
		return new ArrayList<>(mPostedFeeds);
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				if (mCancelShares) {
					mListener.onComplete(values, new FacebookOperationCanceledException("feed dialog cancelled"));
				} else {
					synchronized (WebDialog.class) {
						mPostedFeeds.add(mParameters);
						values.putString("post_id", Integer.toString(mPostedFeeds.size()));
					}
					mListener.onComplete(values, null);
				}
			}
		});
	}
}
