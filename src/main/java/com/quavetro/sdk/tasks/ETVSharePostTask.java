/*
 * Posts a share record for a video to a server URL as a URL-encoded form on a background thread,
 * and yields whether the server answered with HTTP 200. A missing constructor argument returns
 * false before any request is made. onPostExecute does nothing with the result.
 */
package com.quavetro.sdk.tasks;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.quavetro.sdk.ETVVideoInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;

public class ETVSharePostTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "EndlessSharePostTask";
    private final String mAppId;
    private final ETVVideoInfo mVideoInfo;
    private final String mSharePostUrl;
    private final String mShareKey;

    public ETVSharePostTask(String pAppId, ETVVideoInfo pVideoInfo, String pSharePostUrl, String pShareKey) {
        mAppId = pAppId;
        mVideoInfo = pVideoInfo;
        mSharePostUrl = pSharePostUrl;
        mShareKey = pShareKey;
    }

    @Override
    protected Boolean doInBackground(Void... pNotUsed) {
        Boolean responseSuccess;

        // The required fields are checked in turn; the first null ends the task with false and no
        // network call.
        if (mAppId == null) {
            responseSuccess = false;
        } else if (mVideoInfo == null) {
            responseSuccess = false;
        } else if (mSharePostUrl == null) {
            responseSuccess = false;
        } else if (mShareKey == null) {
            responseSuccess = false;
        } else {
            HttpClient httpClient = new DefaultHttpClient();

            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            // Identifies the client with a fixed name plus the device's OS release, manufacturer
            // and model.
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                    "QuaveTro/1.0.0" + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + "; " + Build.MODEL + ")");

            HttpPost httpPost = new HttpPost(mSharePostUrl);

            List<NameValuePair> data = new ArrayList<NameValuePair>();

            data.add(new BasicNameValuePair("app", mAppId));
            data.add(new BasicNameValuePair("title", mVideoInfo.getTitle()));
            data.add(new BasicNameValuePair("thumbnail", mVideoInfo.getThumbnailUrl()));
            data.add(new BasicNameValuePair("video", mVideoInfo.getVideoUrl()));
            // The share key becomes a page name; for example, key "abc" is sent as path
            // "abc.html".
            data.add(new BasicNameValuePair("path", mShareKey + ".html"));

            try {
                // If encoding fails, the error is only logged and the request goes out with no
                // body.
                httpPost.setEntity(new UrlEncodedFormEntity(data));
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "doInBackground: ", ex);
            }

            try {
                // Only status 200 counts as success; 201 or 204, for example, yield false, as does
                // any I/O failure.
                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse == null) {
                    responseSuccess = false;
                } else if (httpResponse.getStatusLine() == null) {
                    responseSuccess = false;
                } else {
                    responseSuccess = httpResponse.getStatusLine().getStatusCode() == 200;
                }
            } catch (IOException ex) {
                Log.e(TAG, "doInBackground: ", ex);
                responseSuccess = false;
            }
        }

        return responseSuccess;
    }

    @Override
    protected void onPostExecute(Boolean pFinished) {
    }
}
