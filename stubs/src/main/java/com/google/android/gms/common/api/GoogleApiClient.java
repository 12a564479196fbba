package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Google Play services' API client, here serving the Cast stand-in alone. connect()
 * answers on the main thread after the caller's current work: connected while the Cast device is
 * present (system property {@code stubs.cast.route} is {@code true}, see
 * android.support.v7.media.MediaRouter), else failed with {@link ConnectionResult#NETWORK_ERROR}.
 */
public class GoogleApiClient {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ConnectionCallbacks mConnectionCallbacks;
	private final OnConnectionFailedListener mOnConnectionFailedListener;
	private volatile boolean mConnected;

	public interface ConnectionCallbacks {
		void onConnected(Bundle pConnectionHint);

		void onConnectionSuspended(int pCause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult pResult);
	}

	private GoogleApiClient(Builder pBuilder) {
		mConnectionCallbacks = pBuilder.mConnectionCallbacks;
		mOnConnectionFailedListener = pBuilder.mOnConnectionFailedListener;
	}

	public void connect() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnected = Boolean.getBoolean("stubs.cast.route");
				if (mConnected) {
					mConnectionCallbacks.onConnected(null);
				} else {
					mOnConnectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
				}
			}
		});
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void disconnect() {
		mConnected = false;
	}

	public static final class Builder {

		private ConnectionCallbacks mConnectionCallbacks;
		private OnConnectionFailedListener mOnConnectionFailedListener;

		public Builder(Context pContext) {
		}

		/**
		 * The stand-in serves the Cast API alone, whose options it does not need.
		 */
		public <O> Builder addApi(Api<O> pApi, O pOptions) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks pCallbacks) {
			// Only the last callbacks added are kept and told, while Google Play services keeps
			// and tells every one added.
			mConnectionCallbacks = pCallbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener pListener) {
			mOnConnectionFailedListener = pListener;
			return this;
		}

		/**
		 * Nothing checks that an API was added, while Google Play services' build() throws
		 * IllegalArgumentException without one.
		 */
		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
