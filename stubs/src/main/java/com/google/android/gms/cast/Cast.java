package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' Cast API, for one Cast device: {@link #CastApi} keeps the
 * receiver application running on it (its id and a session id) and its volume, which starts at
 * half. Results arrive through PendingResult.
 */
public final class Cast {

	/** Status code of a join when the application is not running. */
	private static final int APPLICATION_NOT_RUNNING = 2005;

	public static final Api<CastOptions> API = new Api<>();

	public static final CastApi CastApi = new CastApi() {

		private String mApplicationId;
		private String mSessionId;
		private double mVolume = 0.5;

		/**
		 * Starts the application unless it already runs and pRelaunch is false.
		 */
		@Override
		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient pClient, String pApplicationId, boolean pRelaunch) {
			// Neither the client nor its connection is checked, so this succeeds on a client that
			// is not connected, unlike Google Play services, which throws IllegalStateException
			// then.
			if (pRelaunch || mSessionId == null || !pApplicationId.equals(mApplicationId)) {
				mApplicationId = pApplicationId;
				mSessionId = UUID.randomUUID().toString();
			}
			return connection(new Status(0), mSessionId);
		}

		@Override
		public PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient pClient, String pApplicationId) {
			if (mSessionId != null && pApplicationId.equals(mApplicationId)) {
				return connection(new Status(0), mSessionId);
			}
			return connection(new Status(APPLICATION_NOT_RUNNING), null);
		}

		@Override
		public PendingResult<Status> stopApplication(GoogleApiClient pClient, String pSessionId) {
			// pSessionId is ignored: any stop ends the one running application, whichever session
			// it names.
			mApplicationId = null;
			mSessionId = null;
			return new PendingResult<>(new Status(0));
		}

		/**
		 * The stand-in's media channel needs no registration: RemoteMediaPlayer answers itself.
		 */
		@Override
		public void setMessageReceivedCallbacks(GoogleApiClient pClient, String pNamespace, MessageReceivedCallback pCallback) throws IOException {
		}

		@Override
		public void removeMessageReceivedCallbacks(GoogleApiClient pClient, String pNamespace) throws IOException {
		}

		@Override
		public double getVolume(GoogleApiClient pClient) {
			return mVolume;
		}

		@Override
		public void setVolume(GoogleApiClient pClient, double pVolume) {
			// Any value is kept, with no range check, while Google Play services throws
			// IllegalArgumentException for NaN or infinity.
			mVolume = pVolume;
		}

		private PendingResult<ApplicationConnectionResult> connection(final Status pStatus, final String pSessionId) {
			return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
				@Override
				public Status getStatus() {
					return pStatus;
				}

				@Override
				public String getSessionId() {
					return pSessionId;
				}
			});
		}
	};

	private Cast() {
	}

	/**
	 * Controls the receiver application of the device the client is connected to.
	 */
	public interface CastApi {
		PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient pClient, String pApplicationId, boolean pRelaunch);

		PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient pClient, String pApplicationId);

		PendingResult<Status> stopApplication(GoogleApiClient pClient, String pSessionId);

		void setMessageReceivedCallbacks(GoogleApiClient pClient, String pNamespace, MessageReceivedCallback pCallback) throws IOException;

		void removeMessageReceivedCallbacks(GoogleApiClient pClient, String pNamespace) throws IOException;

		double getVolume(GoogleApiClient pClient);

		void setVolume(GoogleApiClient pClient, double pVolume);
	}

	/**
	 * Result of a launch or join.
	 */
	public interface ApplicationConnectionResult extends Result {
		String getSessionId();
	}

	/**
	 * Receives the messages of a channel (RemoteMediaPlayer is one).
	 */
	public interface MessageReceivedCallback {
	}

	/**
	 * Told of changes of the device; the stand-in's device never drops the application.
	 */
	public static class Listener {
		public void onApplicationDisconnected(int pStatusCode) {
		}
	}

	/**
	 * Options of the Cast API: the device and its listener.
	 */
	public static final class CastOptions {

		private final CastDevice mCastDevice;
		private final Listener mListener;

		private CastOptions(Builder pBuilder) {
			mCastDevice = pBuilder.mCastDevice;
			mListener = pBuilder.mListener;
		}

		public static Builder builder(CastDevice pCastDevice, Listener pListener) {
			return new Builder(pCastDevice, pListener);
		}

		public static final class Builder {

			private final CastDevice mCastDevice;
			private final Listener mListener;

			private Builder(CastDevice pCastDevice, Listener pListener) {
				mCastDevice = pCastDevice;
				mListener = pListener;
			}

			/**
			 * The stand-in logs nothing.
			 */
			public Builder setVerboseLoggingEnabled(boolean pEnabled) {
				return this;
			}

			public CastOptions build() {
				return new CastOptions(this);
			}
		}
	}
}
