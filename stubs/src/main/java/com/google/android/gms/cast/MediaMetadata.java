package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' Cast media metadata: a media type, string values by key and
 * images.
 */
public class MediaMetadata {

	public static final int MEDIA_TYPE_GENERIC = 0;

	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

	private final int mMediaType;
	private final Map<String, String> mStrings = new HashMap<>();
	private final List<WebImage> mImages = new ArrayList<>();

	public MediaMetadata(int pMediaType) {
		mMediaType = pMediaType;
	}

	public void putString(String pKey, String pValue) {
		mStrings.put(pKey, pValue);
	}

	public void addImage(WebImage pImage) {
		mImages.add(pImage);
	}
}
