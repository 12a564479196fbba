/*
 * Fetches a YouTube video-info response over HTTP and turns it into a list of playable mp4 stream
 * URLs. The constructor, refreshVideos and changeVideoId all run the network request
 * synchronously, so callers such as the background task run them off the UI thread.
 * getFormatStreamList splits the form-encoded response into one key/value map per format, and
 * getYouTubeVideos filters those maps into URLs. The result is cached in mVideos until a refresh
 * replaces it. One static CookieManager is shared by every instance and installed as the default
 * handler before each request.
 */
package com.quavetro.sdk.youtube;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class EtvYouTubeManager {

	public static final String TAG = "EtvYouTubeManager";
	private static final String YOUTUBE_VIDEO_INFO_URL = "https://www.youtube.com/get_video_info?video_id=%s";
	private static final String HTTP_METHOD_GET = "GET";

	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int SOCKET_TIMEOUT = 30000;

	private static final String UTF_8 = "UTF8";

	/**
	 * Created on first construction and shared, so cookies carry over between requests from any
	 * instance.
	 */
	private static CookieManager cookieManager;

	private String mVideoId;
	private String[] mVideos;

	/*
	 * Itags of 3D videos, which are skipped
	 */
	public static final String[] THREE_D_ITAGS = {"82", "84", "100", "102"};

	public EtvYouTubeManager(final String videoId) {
		if (cookieManager == null) {
			cookieManager = new CookieManager();
		}

		mVideoId = videoId;
		// Any network or read failure is logged inside getYouTubeApiResponse and leaves mVideos
		// null rather than making the constructor throw.
		mVideos = getYouTubeVideos(getYouTubeApiResponse());
	}

	public String getYouTubeApiResponse() {
		String youTubeApiResponse = null;
		String url = String.format(YOUTUBE_VIDEO_INFO_URL, mVideoId);
		try {
			URL requestUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) requestUrl
					.openConnection();
			// Sets the process-wide default cookie handler, so it applies to every URL connection
			// in the app, not only this one.
			CookieHandler.setDefault(cookieManager);
			connection.setDoInput(true);
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(SOCKET_TIMEOUT);
			connection.setRequestMethod(HTTP_METHOD_GET);
			InputStream inputStream = connection.getInputStream();
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body as one token; an empty body throws NoSuchElementException, which is caught and
			// leaves the result null.
			youTubeApiResponse = new Scanner(inputStream).useDelimiter("\\A")
					.next();
			inputStream.close();
			connection.disconnect();
		} catch (NoSuchElementException nsee) {
			Log.e(TAG, "Scanner failed to read input stream", nsee);
		} catch (MalformedURLException mue) {
			Log.e(TAG, String.format("Incorrect URL %s", url), mue);
		} catch (IOException ioe) {
			Log.e(TAG, "I/O", ioe);
		}

		return youTubeApiResponse;
	}

	public String[] getVideos() {
		return mVideos;
	}

	public String getVideoId() {
		return mVideoId;
	}

	public void changeVideoId(final String videoId) {
		mVideoId = videoId;
		refreshVideos();
	}

	public void refreshVideos() {
		mVideos = getYouTubeVideos(getYouTubeApiResponse());
	}

	public static String decodeUrlEncodedUtf8String(final String text) {
		String decodedString = null;
		try {
			// Also turns '+' into spaces, as form decoding does.
			decodedString = URLDecoder.decode(text, UTF_8);
		} catch (UnsupportedEncodingException uee) {
			Log.e(TAG, "decodeUrlEncodedUtf8String", uee);
		}
		return decodedString;
	}

	public static String[] getYouTubeVideos(final String youtubeApiResponse) {
		if (youtubeApiResponse == null) {
			return null;
		}
		List<String> youTubeVideoUrls = new ArrayList<String>();
		ArrayList<HashMap<String, String>> formatStreamList = getFormatStreamList(youtubeApiResponse);
		if (formatStreamList == null || formatStreamList.isEmpty()) {
			return null;
		}
		List<String> itags = Arrays.asList(THREE_D_ITAGS);
		for (HashMap<String, String> formatStreamMap : formatStreamList) {
			// Keeps a format only if its type contains "mp4", it has both itag and url, and its
			// itag is not in the 3D list; for example type "video/webm" is dropped whatever its
			// url.
			if (formatStreamMap != null
					&& formatStreamMap.get("type") != null
					&& formatStreamMap.get("type").contains("mp4")) {
				if (formatStreamMap.get("itag") != null
						&& formatStreamMap.get("url") != null
						&& !itags.contains(formatStreamMap.get("itag"))) {
					if (!youTubeVideoUrls.add(formatStreamMap.get("url"))) {
						Log.e(TAG, "Error getting YouTube Video Url");
						return null;
					}
				}
			}
		}
		// toArray gives Object[], so copyOf with String[].class produces the typed array; no match
		// yields an empty array, not null.
		return Arrays.copyOf(youTubeVideoUrls.toArray(),
				youTubeVideoUrls.size(), String[].class);
	}

	public static ArrayList<HashMap<String, String>> getFormatStreamList(
			final String youtubeApiResponse) {
		if (youtubeApiResponse == null) {
			return null;
		}
		ArrayList<HashMap<String, String>> formatStreamList = new ArrayList<HashMap<String, String>>();
		// The response is form-encoded: top-level pairs are split on '&', and the stream-map value
		// is itself an encoded list.
		String[] response_keys = youtubeApiResponse.split("&");
		for (String response_key : response_keys) {
			if (response_key.contains("url_encoded_fmt_stream_map")) {
				String to_skip = "url_encoded_fmt_stream_map=";
				// Decoding the whole pair exposes its value as comma-separated formats, each an
				// '&'-joined query string; the key prefix is then cut off by its length.
				String map_string = decodeUrlEncodedUtf8String(response_key)
						.substring(to_skip.length());
				String[] formats = map_string.split(",");
				for (String format : formats) {
					HashMap<String, String> formatStreamMap = new HashMap<String, String>();
					String[] kv_pairs = format.split("&");
					for (String kv_pair_string : kv_pairs) {
						// Inner values are still percent-encoded, so each is decoded again;
						// "itag=18" becomes key itag, value "18", and a piece with no '=' is
						// dropped.
						String[] kv_pair = kv_pair_string.split("=");
						if (kv_pair.length >= 2) {
							String key = kv_pair[0];
							String val = decodeUrlEncodedUtf8String(kv_pair[1]);
							formatStreamMap.put(key, val);
						}
					}
					// Added even when empty, so the list has one map per comma-separated format.
					formatStreamList.add(formatStreamMap);
				}
			}
		}
		return formatStreamList;
	}
}
