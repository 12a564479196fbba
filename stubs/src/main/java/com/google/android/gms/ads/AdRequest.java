package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request (built by its builder) and its error codes.
 */
public class AdRequest {
	/** The error code of a request that cannot be served, such as one without an ad unit id. */
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	private AdRequest() {
	}

	/**
	 * Builds a request.
	 */
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
