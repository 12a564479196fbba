/*
 * Resolves a video id to one stream URL off the main thread. doInBackground builds a manager that
 * fetches and parses the stream list, and the picker chooses one URL. onPostExecute then hands
 * that URL, or null, to the callback on the UI thread. The picker and callback are read during
 * execution, so set them before execute.
 */
package com.quavetro.sdk.youtube;

import android.os.AsyncTask;
import android.util.Log;

import com.quavetro.sdk.ETVClient;

public class EtvYouTubeDirectDataTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "EtvYouTubeDirectDataTask";
	public static final int YOUTUBE_HIGH_QUALITY = 0;
	public static final int YOUTUBE_MED_QUALITY = 1;
	public static final int YOUTUBE_LOW_QUALITY = 2;

	public interface VideoPicker {
		public String pick(String[] videos);
	}

	public interface Callback {
		public void onComplete(String videoUrl);
	}

	public static final VideoPicker DEFAULT_PICKER = new VideoPicker() {
		
		@Override
		public String pick(String[] videos) {
			// Takes whichever stream the manager listed first; the array is never empty here
			// because doInBackground checks that before picking.
			return videos[YOUTUBE_HIGH_QUALITY];
		}
		
	};

	private VideoPicker mPicker = DEFAULT_PICKER;
	private Callback callback;

	@Override
	public String doInBackground(String... ids) {
		if (ETVClient.isDebugEnabled()) {
			Log.v(TAG, String.format("doInBackground: id=%s", ids[0]));
		}
		EtvYouTubeManager yt = new EtvYouTubeManager(ids[0]);
		// Null means the fetch or parse failed, and an empty array means no usable mp4 stream; in
		// both cases the callback receives null.
		if (yt.getVideos() == null || yt.getVideos().length == 0) {
			return null;
		} else {
			return mPicker.pick(yt.getVideos());
		}
	}

	@Override
	public void onPostExecute(String videoUrl) {
		if (ETVClient.isDebugEnabled()) {
			Log.v(TAG, String.format("onPostExecute: video=%s", videoUrl));
		}
		if (callback != null) {
			callback.onComplete(videoUrl);
		}
	}

	public void setVideoPicker(VideoPicker pPicker) {
		// Null restores the default picker instead of leaving a null that doInBackground would
		// call.
		this.mPicker = pPicker == null ? DEFAULT_PICKER : pPicker;
	}

	private String getVideoUrl(String[] videos) {
		String videoUrl = videos[YOUTUBE_HIGH_QUALITY];
		if (videos.length > YOUTUBE_LOW_QUALITY) {
			String lowQualityUrl = videos[YOUTUBE_LOW_QUALITY];
			String medQualityUrl = videos[YOUTUBE_MED_QUALITY];
		}
		return videoUrl;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
}
