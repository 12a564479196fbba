package com.google.android.gms.cast;

/**
 * Stand-in for Google Play services' Cast media control intent: the route category of Cast devices
 * that run an application.
 */
public final class CastMediaControlIntent {

	private CastMediaControlIntent() {
	}

	public static String categoryForCast(String pApplicationId) {
		// A null id is appended as text here, unlike Google Play services, which throws
		// IllegalArgumentException.
		return "com.google.android.gms.cast.CATEGORY_CAST/" + pApplicationId;
	}
}
