package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * Stand-in for Google Play services' Cast media description: content id, stream type, content
 * type, metadata and custom data.
 */
public final class MediaInfo {

	public static final int STREAM_TYPE_BUFFERED = 1;

	private final String mContentId;
	private int mStreamType;
	private String mContentType;
	private MediaMetadata mMetadata;
	private JSONObject mCustomData;

	private MediaInfo(String pContentId) {
		mContentId = pContentId;
	}

	public String getContentId() {
		return mContentId;
	}

	public static class Builder {

		private final MediaInfo mMediaInfo;

		public Builder(String pContentId) {
			mMediaInfo = new MediaInfo(pContentId);
		}

		public Builder setStreamType(int pStreamType) {
			mMediaInfo.mStreamType = pStreamType;
			return this;
		}

		public Builder setContentType(String pContentType) {
			mMediaInfo.mContentType = pContentType;
			return this;
		}

		public Builder setMetadata(MediaMetadata pMetadata) {
			mMediaInfo.mMetadata = pMetadata;
			return this;
		}

		public Builder setCustomData(JSONObject pCustomData) {
			mMediaInfo.mCustomData = pCustomData;
			return this;
		}

		/**
		 * Returns the built object without checking it, unlike Play services, which throws
		 * IllegalArgumentException for an empty content type or an unset stream type.
		 */
		public MediaInfo build() {
			return mMediaInfo;
		}
	}
}
