package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result, given to a failed GoogleApiClient's
 * OnConnectionFailedListener.
 */
public class ConnectionResult {

	/** The service could not be reached over the network. */
	public static final int NETWORK_ERROR = 7;

	private final int mErrorCode;

	public ConnectionResult(int pErrorCode) {
		mErrorCode = pErrorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
