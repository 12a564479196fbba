/*
 * Hosts a WebView page that asks the app to subscribe to or unsubscribe from channels, or to close
 * a demo screen, by navigating to special paths. Every navigation goes through
 * shouldOverrideUrlLoading, which reads the path and query from EtvUtils.parseUri and calls
 * EtvSubscriptionManager. setUrl may run before or after the view exists. It stores the URL so
 * onCreateView can load it later, and it loads at once if the WebView is already alive. Page
 * console output is routed to Log only when ETVClient debug is on.
 */
package com.quavetro.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavetro.sdk.channel.EtvSubscriptionManager;

import java.lang.ref.WeakReference;
import java.util.Map;

public class EtvWebViewFragment
        extends Fragment {

    private final static String TAG                  = "EtvWebViewFragment";

    private final static String PATH_ADD_CHANNEL     = "/add";
    private final static String PATH_REMOVE_CHANNEL  = "/remove";

    /**
     * Last requested URL; onCreateView loads it, so a setUrl call made before the view exists
     * still takes effect.
     */
    private String url;
    private WeakReference<WebView> webViewRef;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.web_view_fragment, null);
        if (v != null) {
            // Retrieve the WebView
            WebView webView = (WebView) v.findViewById(R.id.wvfWebView);
            // The reference is weak, so the fragment does not keep the WebView alive; setUrl skips
            // loading once the WebView has been collected or was never found.
            webViewRef = new WeakReference<WebView>(webView);
            if (webView != null) {
                // JavaScript is enabled so the page's scripts run; their console output reaches
                // onConsoleMessage below.
                webView.getSettings().setJavaScriptEnabled(true);
                // Are we supposed to show a URL already?
                if (url != null) {
                    webView.loadUrl(url);
                }
                // Intercept URL loads to handle channel add/remove and demo close requests.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // The parsed map supplies a "path" entry and a "parsedQuery" map; a URL
                        // with no "path" entry falls straight through to return true.
                        Map<String, Object> parsedUri = EtvUtils.parseUri(url, true);
                        if (parsedUri.containsKey("path")) {
                            if (parsedUri.get("path").equals(PATH_ADD_CHANNEL)) {
                                // For a path of exactly "/add", the query map is turned into an
                                // ETVChannelInfo and handed to subscribe; "/remove" does the same
                                // with unsubscribe.
                                ETVChannelInfo channelInfo = EtvUtils.buildChannelFromQueryParameters((Map) parsedUri.get("parsedQuery"));
                                if (ETVClient.isDebugEnabled()) {
                                    Log.v(TAG, String.format("shouldOverrideUrlLoading: add channel \"%s\"", channelInfo.getId()));
                                }
                                EtvSubscriptionManager.subscribe(channelInfo);
                            } else if (parsedUri.get("path").equals(PATH_REMOVE_CHANNEL)) {
                                ETVChannelInfo channelInfo = EtvUtils.buildChannelFromQueryParameters((Map) parsedUri.get("parsedQuery"));
                                if (ETVClient.isDebugEnabled()) {
                                    Log.v(TAG, String.format("shouldOverrideUrlLoading: remove channel \"%s\"", channelInfo.getId()));
                                }
                                EtvSubscriptionManager.unsubscribe(channelInfo);
                            } else if (parsedUri.get("path").equals("/_demo/close.html")) {
                                // This is a demo. Close the activity
                                if (view.getContext() != null) {
                                    // The demo close path only acts when the WebView's context is
                                    // an Activity, by simulating a back press; any other context
                                    // ignores it.
                                    if (view.getContext() instanceof Activity) {
                                        ((Activity) view.getContext()).onBackPressed();
                                    }
                                }
                            }
                        }
                        // True is returned for every URL, matched or not, so the WebView never
                        // loads any link itself; unrecognised pages are simply dropped.
                        return true;
                    }
                });

                webView.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage cm) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.d(TAG, String.format("onConsoleMessage: (%s::%d) %s", cm.sourceId(), cm.lineNumber(), cm.message()));
                        }
                        // Returning true marks the message as handled, so WebChromeClient's
                        // default handling is skipped even when debug logging is off.
                        return true;
                    }
                });
            }
        }
        return v;
    }

    /**
     * Works in either order relative to onCreateView: the URL is stored first, then loaded
     * immediately only if a live WebView exists.
     */
    public void setUrl(String url) {
        this.url = url;
        if (webViewRef != null) {
            WebView webView = webViewRef.get();
            if (webView != null) {
                webView.loadUrl(url);
            }
        }
    }
}
