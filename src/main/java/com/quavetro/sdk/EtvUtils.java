package com.quavetro.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Static utility methods
 */
public class EtvUtils {

    // Parsed URI elements
    public static final String URI_PROTOCOL = "protocol";
    public static final String URI_PATH = "path";
    public static final String URI_HOST = "host";
    public static final String URI_QUERY = "query";
    public static final String URI_PARSED_QUERY = "parsedQuery";

    // Text encoding
    public static final String UTF_8 = "UTF8";

    // Logging TAG
    private static final String TAG = "EtvUtils";

    // Logging debug flag
    private static boolean mDebugEnabled = false;

    /**
     * Utility method to retrieve a unique identifier for the device.
     *
     * @param context Context instance from which to pull TelephonyManager instance
     * @return unique device identifier
     */
    public static String getUniqueId(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Concatenating with "" turns a null result into the text "null", so hashCode never fails
        // on a missing id.
        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The same three values always yield the same UUID. The ANDROID_ID hash fills the high 64
        // bits; the device and SIM serial hashes fill the low 64.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        return(deviceUuid.toString());
    }

    /**
     * Utility method to retrieve the SDK user agent string.
     *
     * @param context Context instance from which to pull application version information
     * @return user agent string
     */
    public static String getUserAgentString(Context context) {
        // Attempt to use version information from the package info
        String version = "0.0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package is not found, the version stays "0.0". A null versionName prints as
            // "null". The result looks like VideoSdk/1.2 (<manufacturer> <model>; Android 28).
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}

        // Build user agent string
        return(String.format(
            "VideoSdk/%s (%s %s; Android %d)",
            version, android.os.Build.MANUFACTURER, android.os.Build.MODEL,
            Build.VERSION.SDK_INT
        ));
    }

    /**
     * Utility method to parse a standard universal resource identifier into a HashMap.
     *
     * @param uri URI to parse
     * @param parseQueryString parse query string
     * @return parsed {protocol, host, path, query, parsedQuery}
     */
    public static Map<String, Object> parseUri(String uri, boolean parseQueryString) {
        // Initialize parsed URI
        Map<String, Object> parsedUri = new HashMap<>();

        // Parse protocol
        char[] uriArray = uri.toCharArray();
        int cursor;
        if (uri.startsWith("//")) {
            // Add default HTTP protocol
            parsedUri.put(URI_PROTOCOL, "http");
            cursor = 2;
        } else {
            // Assumes "://" follows the first colon. With neither a colon nor a leading "//",
            // indexOf returns -1, the protocol copy gets a negative length and throws.
            cursor = uri.indexOf(":")+3;

            // Add protocol
            parsedUri.put(URI_PROTOCOL, String.copyValueOf(uriArray, 0, cursor-3));
        }
        String hostAndPath;
        int tmpCursor = uri.indexOf("?");
        if (tmpCursor == -1) {
            // hostAndPath holds everything between the scheme and '?'.
            // With no '?' it runs to the end and the query is empty.
            hostAndPath = String.copyValueOf(uriArray, cursor, uri.length()-cursor);
            tmpCursor = uri.length();

            // Add query
            parsedUri.put(URI_QUERY, "");
        } else {
            hostAndPath = String.copyValueOf(uriArray, cursor, tmpCursor-cursor);

            // Add query
            parsedUri.put(URI_QUERY, String.copyValueOf(uriArray, cursor+hostAndPath.length()+1, uri.length() - (cursor + hostAndPath.length() + 1)));
        }

        // Parse host and path
        // With no slash, the whole text is the host and the path defaults to "/". pathCursor is
        // relative to cursor, hence the offsets below.
        int pathCursor = hostAndPath.indexOf("/");
        if (pathCursor == -1) {
            // Add host and path
            parsedUri.put(URI_HOST, hostAndPath);
            parsedUri.put(URI_PATH, "/");
        } else {
            // Add host and path
            parsedUri.put(URI_HOST, String.copyValueOf(uriArray, cursor, pathCursor));
            parsedUri.put(URI_PATH, String.copyValueOf(uriArray, cursor+pathCursor, tmpCursor - cursor - pathCursor));
        }

        // Debug logging
        if (ETVClient.isDebugEnabled()) {
            Log.v(TAG, String.format("parseUri: protocol=%s", parsedUri.get(URI_PROTOCOL)));
            Log.v(TAG, String.format("parseUri: host=%s", parsedUri.get(URI_HOST)));
            Log.v(TAG, String.format("parseUri: path=%s", parsedUri.get(URI_PATH)));
            Log.v(TAG, String.format("parseUri: query=%s", parsedUri.get(URI_QUERY)));
        }

        if (parseQueryString) {
            // Parse and add query
            parsedUri.put(URI_PARSED_QUERY, parseQueryString(parsedUri.get(URI_QUERY).toString()));
        }
        return(parsedUri);
    }

    /**
     * Utility method to parse a query string into a Map.
     *
     * @param queryString query string value
     * @return parsed query string
     */
    public static Map<String, String> parseQueryString(String queryString) {
        // Initialize parsed query
        Map<String, String> parsedQuery = new HashMap<>();

        // Parse query string
        String[] queryParts = queryString.split("&");
        for (String queryPart : queryParts) {
            // Only parts with exactly one '=' are kept. "a=" and "a=b=c" are dropped, and an empty
            // query string gives an empty map. A repeated key keeps its last value. Values are not
            // decoded here.
            String[] keyValue = queryPart.split("=");

            // Handle bad parameters
            if (keyValue.length == 2) {
                // Add parameter
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, String.format("parseQueryString: %s=%s", keyValue[0], keyValue[1]));
                }
                parsedQuery.put(keyValue[0], keyValue[1]);
            }
        }
        return(parsedQuery);
    }

    /**
     * Utility method to parse query parameters and build a channel info instance.
     *
     * @param queryParameters query parameters to parse
     * @return parsed channel info
     */
    public static ETVChannelInfo buildChannelFromQueryParameters(Map<String, String> queryParameters) {
        // Values are decoded here. A key missing from the map passes null to decodeUrlParameter,
        // which gives null back.
        return(new ETVChannelInfo.Builder()
                .id(decodeUrlParameter(queryParameters.get("id")))
                .title(decodeUrlParameter(queryParameters.get("title")))
                .configUrl(decodeUrlParameter(queryParameters.get("url")))
                .logoUrl(decodeUrlParameter(queryParameters.get("logo_url")))
                .logoUrlSmall(decodeUrlParameter(queryParameters.get("logo_url_small")))
                .ghost(true)
                .build());
    }

    /**
     * Utility method for UTF-8 parameter value decoding.
     *
     * @param value value to UTF-8 decode
     * @return decoded value
     */
    public static String decodeUrlParameter(String value) {
        String result;

        // Attempt UTF-8 decoding
        try {
            // URLDecoder turns '+' into a space and decodes %XX sequences as UTF-8 bytes.
            // A missing value (null) stays null.
            result = value == null ? null : URLDecoder.decode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, String.format("Failed to UTF-8 decode \"%s\"", value), e);
            // Returns an empty string on failure, which callers cannot tell apart from an empty
            // value.
            result = "";
        }
        return(result);
    }

    /**
     * Utility method for UTF-8 parameter value encoding.
     *
     * @param value value to UTF-8 encode
     * @return encoded value
     */
    public static String encodeUrlParameter(String value) {
        String result;

        // Attempt UTF-8 encoding
        try {
            // URLEncoder writes a space as '+' and leaves letters, digits and . - * _ unchanged.
            result = URLEncoder.encode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, String.format("Failed to UTF-8 encode \"%s\"", value), e);
            result = "";
        }
        return(result);
    }

    /**
     * Debug log, written at verbose level via {@link Log#v}
     *
     * @param pTag message tag
     * @param pMessage message
     */
    public static void d(String pTag, String pMessage) {
        // mDebugEnabled, set only by setDebugEnabled, gates d, e, v and w. parseUri and
        // parseQueryString check ETVClient.isDebugEnabled() instead.
        if (mDebugEnabled) {
            Log.v(pTag, pMessage);
        }
    }

    /**
     * {@link Log#e}
     *
     * @param pTag message tag
     * @param pMessage message
     * @param pError throwable reference
     */
    @SuppressWarnings("SameParameterValue")
    public static void e(String pTag, String pMessage, Throwable pError) {
        if (mDebugEnabled) {
            Log.e(pTag, pMessage, pError);
        }
    }

    /**
     * Set debug enabled.
     *
     * @param pDebugEnabled debug enabled
     */
    public static void setDebugEnabled(boolean pDebugEnabled) {
        mDebugEnabled = pDebugEnabled;
    }

    /**
     * {@link Log#v}
     *
     * @param pTag message tag
     * @param pMessage message
     */
    public static void v(String pTag, String pMessage) {
        if (mDebugEnabled) {
            Log.v(pTag, pMessage);
        }
    }

    /**
     * {@link Log#w}
     *
     * @param pTag message tag
     * @param pMessage message
     */
    public static void w(String pTag, String pMessage) {
        if (mDebugEnabled) {
            Log.w(pTag, pMessage);
        }
    }
}
