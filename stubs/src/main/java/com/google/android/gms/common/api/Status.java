package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' status of a call: code 0 (or below) is success.
 */
public final class Status implements Result {

	private final int mStatusCode;

	public Status(int pStatusCode) {
		mStatusCode = pStatusCode;
	}

	public boolean isSuccess() {
		return mStatusCode <= 0;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
