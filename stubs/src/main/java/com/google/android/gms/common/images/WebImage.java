package com.google.android.gms.common.images;

import android.net.Uri;

/**
 * Stand-in for Google Play services' web image: the address of an image in media metadata.
 */
public final class WebImage {

	private final Uri mUrl;

	public WebImage(Uri pUrl) {
		mUrl = pUrl;
	}
}
