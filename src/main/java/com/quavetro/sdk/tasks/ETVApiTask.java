/*
 * Performs one HTTP call to a JSON API on a background thread and reports the result through an
 * ApiResponseHandler. A request body passed to the constructor switches the call from GET to a
 * JSON POST. doInBackground reads the whole response body and parses it into a map. A network,
 * timeout, empty-body or parse failure, or a response carrying an "error" key, fills the shared
 * error map and cancels the task. AsyncTask then calls onCancelled, which hands that map to
 * onApiError, instead of onPostExecute calling onApiResponse.
 */
package com.quavetro.sdk.tasks;

import android.os.AsyncTask;
import android.os.Build;

import com.quavetro.sdk.EtvUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ETVApiTask extends AsyncTask<String, Integer, Map<String, Object>> {
    private static final String TAG = "EtvApiTask";

    public static final String DEFAULT_ERROR_MESSAGE = "An error occurred while contacting QuaveTro.";
    public static final String ERROR_KEY = "error";
    public static final String TIMEOUT_ERROR_MESSAGE = "It took too long to contact QuaveTro!";
    public static final String GET = "GET";
    public static final String POST = "POST";

    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int SOCKET_TIMEOUT = 30000;

    /**
     * Static, so every task shares it; on API 9+ each constructor replaces it with a fresh
     * CookieManager, and doInBackground installs it as the process-wide default handler before
     * connecting.
     */
    public static CookieManager cookieManager;
    /**
     * Filled on failure in doInBackground and read in onCancelled; it is the object onApiError
     * receives.
     */
    private final Map<String, Object> mErrorObject = new HashMap<String, Object>();
    private final String data;
    private ApiResponseHandler mResponseHandler;

    public interface ApiResponseHandler {
        /**
         * Default handler, so callbacks can be invoked without null checks until
         * setResponseHandler replaces it.
         */
        public static final ApiResponseHandler IGNORE_RESPONSE = new ApiResponseHandler() {

            @Override
            public void onApiResponse(Map<String, Object> pResponse) {
            }

            @Override
            public void onApiError(Map<String, Object> pErrorObject) {

            }
        };

        public void onApiResponse(Map<String, Object> pResponse);

        public void onApiError(Map<String, Object> pErrorObject);
    }

    public ETVApiTask() {
        data = null;
        mResponseHandler = ApiResponseHandler.IGNORE_RESPONSE;
        if (Build.VERSION.SDK_INT >= 9) {
            cookieManager = new CookieManager();
        }
    }

    public ETVApiTask(String pData) {
        data = pData;
        mResponseHandler = ApiResponseHandler.IGNORE_RESPONSE;
        if (Build.VERSION.SDK_INT >= 9) {
            cookieManager = new CookieManager();
        }
    }

    public void setResponseHandler(ApiResponseHandler pApiResponseHandler) {
        mResponseHandler = pApiResponseHandler;
    }

    @Override
    protected Map<String, Object> doInBackground(String... urls) {
        Map<String, Object> json = new HashMap<String, Object>();

        try {
            EtvUtils.d(TAG, String.format("Requesting data from %s", urls[0]));

            URL url = new URL(urls[0]);

            JSONParser jsonParser = new JSONParser();

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            CookieHandler.setDefault(cookieManager);

            connection.setDoInput(true);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(SOCKET_TIMEOUT);
            // Output must be enabled and the method set before connect(), because neither can
            // change once connected.
            if (data != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod(POST);
                connection.addRequestProperty("Content-Type", "application/json");
            } else {
                connection.setRequestMethod(GET);
            }
            connection.connect();

            if (data != null) {
                EtvUtils.d(TAG, String.format("Sending data: %s", data));
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(data.getBytes());
                outputStream.close();
            }

            InputStream inputStream = connection.getInputStream();
            // The \A delimiter matches only at the start of input, so next() returns the entire
            // stream as one token; an empty body throws NoSuchElementException, which is caught
            // below.
            String converted = new Scanner(inputStream).useDelimiter("\\A").next();
            EtvUtils.d(TAG, String.format("Received data: %s", converted));
            // For a top-level JSON object, json-simple's parse returns its object type, which is a
            // Map.
            json = (Map<String, Object>) jsonParser.parse(converted);
            inputStream.close();
            connection.disconnect();
        } catch (NoSuchElementException nseex) {
            EtvUtils.e(TAG, "Invalid response from the QuaveTro API", nseex);
            mErrorObject.put(ERROR_KEY, DEFAULT_ERROR_MESSAGE);
            json = mErrorObject;
            // cancel(false) does not interrupt this thread; it only marks the task so that
            // onCancelled runs instead of onPostExecute.
            cancel(false);
        } catch (SocketTimeoutException ste) {
            EtvUtils.e(TAG, "Timed out contacting  while contacting the QuaveTro API", ste);
            mErrorObject.put(ERROR_KEY, TIMEOUT_ERROR_MESSAGE);
            json = mErrorObject;
            cancel(false);
        } catch (ParseException pex) {
            EtvUtils.e(TAG, "JSON parse exception while contacting the QuaveTro API", pex);
            mErrorObject.put(ERROR_KEY, DEFAULT_ERROR_MESSAGE);
            json = mErrorObject;
            cancel(false);
        } catch (IOException ioex) {
            EtvUtils.e(TAG, "I/O exception while contacting the QuaveTro API", ioex);
            mErrorObject.put(ERROR_KEY, DEFAULT_ERROR_MESSAGE);
            json = mErrorObject;
            cancel(false);
        }

        // A completed HTTP exchange can still carry an application error. For example, the body
        // {"error":"bad key"} copies "bad key" into mErrorObject and cancels. On the failure paths
        // above, json already is mErrorObject, so this puts the same value again.
        if (json.containsKey(ERROR_KEY)) {
            EtvUtils.w(TAG, "QuaveTro API responded with an error");
            mErrorObject.put(ERROR_KEY, json.get(ERROR_KEY));
            cancel(false);
        }

        return json;
    }

    @Override
    public void onPostExecute(Map<String, Object> pJsonObject) {
        if (mResponseHandler != null) {
            mResponseHandler.onApiResponse(pJsonObject);
        }
    }

    @Override
    public void onCancelled() {
        if (mResponseHandler != null) {
            // Receives mErrorObject, which holds the error key when doInBackground cancelled; if
            // the task was cancelled from outside before any failure, the map may be empty.
            mResponseHandler.onApiError(mErrorObject);
        }
        super.onCancelled();
    }
}
