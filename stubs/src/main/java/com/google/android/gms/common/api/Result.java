package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' result of a call, delivered by a PendingResult.
 */
public interface Result {
	Status getStatus();
}
