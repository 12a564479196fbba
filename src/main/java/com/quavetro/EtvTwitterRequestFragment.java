/*
 * Hosts the authorization step of the Twitter sign-in: a WebView, with JavaScript enabled, loads
 * the request URL that was set beforehand. Navigation to any URL beginning with etv.flagship is
 * intercepted and handed to the activity's twitterAuthorizationComplete along with the full
 * callback URL. Any other URL is loaded in the same WebView.
 */
package com.quavetro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * Fragment to handle the authorization request step of twitter permissions
 */
public class EtvTwitterRequestFragment extends Fragment {

    private static final String TAG = "EtvTwitterRequestFragment";

    /**
     * URL for authorization request step
     */
    private String twitterRequestUrl;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.twitter_request_, null);

        if (v != null) {

            // grab our etv activity and a weak reference to it
            ETVMainActivity mainActivity = (ETVMainActivity) v.getContext();
            // The WebView client outlives this method, so it holds the activity weakly. If the
            // activity is gone, the callback URL is still swallowed, but nothing is notified.
            final WeakReference<ETVMainActivity> mainActivityRef = new WeakReference<>(mainActivity);

            WebView webView = (WebView) v.findViewById(R.id.twitterRequestWebView);
            // The URL must be set through setTwitterRequestUrl before the view is created;
            // otherwise the WebView stays empty.
            if (webView != null && twitterRequestUrl != null) {
                Log.v(TAG, String.format("onCreateView: loading %s", twitterRequestUrl));
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        if (url.startsWith("etv.flagship")) {
                            ETVMainActivity mainActivity = mainActivityRef.get();
                            if (mainActivity != null) {
                                mainActivity.twitterAuthorizationComplete(url);
                            }
                            // Returning true keeps the WebView from trying to load the callback
                            // URL itself.
                            return true;
                        } else {
                            webView.loadUrl(url);
                        }
                        return false;
                    }
                });
                webView.loadUrl(twitterRequestUrl);
            }
        }

        return v;
    }

    /**
     * Set the URL for this fragment
     *
     * @param twitterRequestUrl the URL to load
     */
    public void setTwitterRequestUrl(String twitterRequestUrl) {
        this.twitterRequestUrl = twitterRequestUrl;
    }
}
