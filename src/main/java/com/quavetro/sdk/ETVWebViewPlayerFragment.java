/*
 * Hosts a YouTube IFrame player inside a WebView and controls it from Android through
 * "javascript:" URLs. onCreate reads the video info from saved state or fragment arguments,
 * onCreateView builds an inline HTML page whose title, size and video id come from that info, and
 * onSaveInstanceState stores it again. The page calls back into Java through an object registered
 * as "playerListener". The flags set by setPlayerReady and setUserInitialized decide whether
 * pause, release, rewind and play post their script calls. onStop pauses playback.
 */
package com.quavetro.sdk;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.Locale;

/**
 * A fragment containing a WebView player interface
 */
public class ETVWebViewPlayerFragment extends Fragment {

    // TAG
    private static final String TAG = "EtvWebViewPlayerFragment";

    // Bundle keys
    private static final String KEY_VIDEO_INFO = "videoInfo";

    // State flags
    private volatile boolean playerReady;
    /**
     * Both flags start false, so pause, release, rewind and play only log until both are set.
     * Being volatile, a write from one thread is seen by the next read on another without locking.
     */
    private volatile boolean userInitialized;

    /**
     * Video info
     */
    private ETVVideoInfo mVideoInfo;

    /**
     * State preservation
     *
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle pSavedState) {
        // Saved state takes precedence over arguments. Saved state nests the info under
        // KEY_VIDEO_INFO, while the arguments bundle itself is parsed as the info. With neither,
        // mVideoInfo stays null.
        super.onCreate(pSavedState);

        // Reload saved state
        if ((pSavedState != null) && pSavedState.containsKey(KEY_VIDEO_INFO)) {
            mVideoInfo = ETVVideoInfo.fromBundle(pSavedState.getBundle(KEY_VIDEO_INFO));
        } else if (getArguments() != null) {
            mVideoInfo = ETVVideoInfo.fromBundle(getArguments());
        }
    }

    /**
     * Configure UI
     *
     * {@inheritDoc}
     */
    @SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility", "AddJavascriptInterface" })
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
        // Inflate fragment UI
        RelativeLayout view = (RelativeLayout) pInflater.inflate(R.layout.web_view_player_fragment, null);

        // Attempt to load video info from Bundle if it wasn't set in onCreate(Bundle)
        if ((mVideoInfo == null) && (pSavedState != null) && pSavedState.containsKey(KEY_VIDEO_INFO)) {
            // Second chance when onCreate found nothing. The page below reads mVideoInfo, so it
            // must be set by this point.
            mVideoInfo = ETVVideoInfo.fromBundle(pSavedState.getBundle(KEY_VIDEO_INFO));
        }

        // Configure WebView video for custom UI
        if (view != null) {
            // Configure player web view
            final WebView webView = (WebView) view.findViewById(R.id.wvpfWebView);
            // With no view or no web view, the view is returned without a page and every control
            // method below does nothing.
            if (webView != null) {
                // Configure player listener
                ETVWebViewJsInterface playerListener = new ETVWebViewJsInterface(ETVWebViewPlayerFragment.this);
                // The name "playerListener" must match the identifier the page script calls
                // (ready, played, paused, ended, isCurrentVideo, synchronize). Renaming one side
                // silently breaks those callbacks.
                webView.addJavascriptInterface(playerListener, "playerListener");

                // Configure player view settings
                webView.clearCache(false);
                // Same colour as the page's body and iframe CSS, so the area stays one dark shade
                // while the iframe loads.
                webView.setBackgroundColor(Color.parseColor("#111111"));
                // The orientation is read once, when the view is built, so the touch policy below
                // keeps the orientation seen at that moment.
                final boolean allowPauseInteraction = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true consumes the event, so the WebView never sees it. In
                        // portrait only ACTION_MOVE is eaten and taps reach the player. Otherwise,
                        // moves are eaten, and so is every touch while the client reports paused.
                        // Example: landscape and paused, ACTION_DOWN gives true, so the tap never
                        // reaches the player.
                        boolean result;

                        // Check player orientation
                        if (allowPauseInteraction) {
                            // Consume moves only
                            result = (event.getAction() == MotionEvent.ACTION_MOVE);
                        } else {
                            // Consume moves, and all touches while paused
                            result = ((event.getAction() == MotionEvent.ACTION_MOVE) || ETVClient.getInstance().isPaused());
                        }
                        return result;
                    }
                });
                webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                // Configure player settings
                WebSettings webSettings = webView.getSettings();
                // JavaScript must be on for the IFrame API script and the playerListener bridge.
                // Zoom, overview mode and wide viewport are off, so the page lays out at the
                // device width in CSS pixels.
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
                webSettings.setBuiltInZoomControls(false);
                webSettings.setSupportZoom(false);
                webSettings.setLoadWithOverviewMode(false);
                webSettings.setUseWideViewPort(false);

                // Build YouTube player WebView document
                int videoWidth = (int) (ETVClient.getInstance().getScreenWidth() / ETVClient.getInstance().getScreenDensity());
                int videoHeight = (int) (ETVClient.getInstance().getScreenHeight() / ETVClient.getInstance().getScreenDensity());
                // The title is HTML-encoded before it goes into the title tag. String.valueOf
                // turns a null title into the text "null" instead of throwing.
                String titleTag = String.format("<title>%s</title>", TextUtils.htmlEncode(String.valueOf(mVideoInfo.getTitle())));
                String heightSetting = String.format("height: %d,", videoHeight);
                String widthSetting = String.format("width: %d,", videoWidth);
                // The id is inserted inside single-quoted JavaScript literals, both for videoId
                // and in the ready log, so it is escaped once here and reused.
                String externalId = escapeJsString(String.valueOf(mVideoInfo.getExternalId()));
                String videoIdSetting = String.format("videoId: '%s',", externalId);
                String playerReadyLog = String.format("  console.log('player ready for %s');", externalId);

                // Set WebChromeClient
                webView.setWebChromeClient(new WebChromeClient() {
                    // Page console output, including the state names logged by
                    // onPlayerStateChange, reaches logcat only in debug mode. Returning true marks
                    // each message as handled.
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, String.format(
                                    "onConsoleMessage: (%s::%d) %s",
                                    consoleMessage.sourceId(),
                                    consoleMessage.lineNumber(),
                                    consoleMessage.message()
                            ));
                        }
                        return(true);
                    }
                });
                // Setting any WebViewClient keeps page navigations inside this WebView instead of
                // handing them to another app.
                webView.setWebViewClient(new WebViewClient() {});

                // Load player document
                webView.loadDataWithBaseURL("http://videosdk.example", "<!DOCTYPE html>" +
                        "<html>" +
                        "<head>" +
                                 titleTag +
                        "<style type=\"text/css\">" +
                        "  body { margin: 0; padding: 0; background-color: #111111; }" +
                        "  iframe { background-color: #111111; }" +
                        "</style>" +
                        "<body>" +
                        "<div id=\"player\"></div>" +
                        "<script>" +
                        "var tag = document.createElement('script');" +
                        "tag.src = \"https://www.youtube.com/iframe_api\";" +
                        "var firstScriptTag = document.getElementsByTagName('script')[0];" +
                        "firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);" +
                        "var player;" +
                        "var autoPlayOnReady = false;" +
                        "var ready = false;" +
                        "var initialized = false;" +
                        "function onYouTubeIframeAPIReady() {" +
                        "  console.log('YouTube API ready');" +
                        "  player = new YT.Player('player', {" +
                                       heightSetting +
                                       widthSetting +
                                       videoIdSetting +
                        "  events: {" +
                        "   'onError': onPlayerError," +
                        "   'onReady': onPlayerReady," +
                        "   'onStateChange': onPlayerStateChange" +
                        "  }" +
                        "});" +
                        "};" +
                        "function onPlayerError(error) {" +
                        "  console.log(error.data);" +
                        "};" +
                        "function onPlayerReady(event) {" +
                                   playerReadyLog +
                        "  ready = true;" +
                        "  playerListener.ready();" +
                        "  if (autoPlayOnReady) {" +
                        "    player.play();" +
                        "    autoPlayOnReady = false;" +
                        "  }" +
                        "};" +
                        "function onPlayerStateChange(event) {" +
                        "  var state;" +
                        "  switch (event.data) {" +
                        "    case YT.PlayerState.PLAYING:" +
                        "      initialized = true;" +
                        "      playerListener.played();" +
                        "      state = 'playing'; break;" +
                        "    case YT.PlayerState.BUFFERING: state = 'buffering'; break;" +
                        "    case YT.PlayerState.CUED: state = 'cued'; break;" +
                        "    case YT.PlayerState.PAUSED:" +
                        "      if (playerListener.isCurrentVideo() && !autoPlayOnReady) { playerListener.paused(); state = 'paused'; } else { state = 'released'; }" +
                        "      break;" +
                        "    case YT.PlayerState.ENDED:" +
                        "      playerListener.ended();" +
                        "      state = 'ended'; break;" +
                        "    case -1: state = 'unstarted'; break;" +
                        "    default: state = 'unknown'; break;" +
                        "  }" +
                        "  console.log(state);" +
                        "};" +
                        "function pauseVideo() {" +
                        "  player.pauseVideo();" +
                        "};" +
                        "function playVideo() {" +
                        "  if (player.nodeName && player.nodeName.toLowerCase() === 'div') {" +
                        "    console.log('Set autoplay to true'); autoPlayOnReady = true;" +
                        "  } else if (ready && initialized) {" +
                        "    console.log('Playing video'); player.playVideo();" +
                        "  }" +
                        "};" +
                        "function seekTo(ms) {" +
                        "  player.seekTo(ms);" +
                        "};" +
                        "function stopVideo() {" +
                        "  player.stopVideo();" +
                        "};" +
                        "function synchronize() {" +
                        "  playerListener.synchronize(ready, initialized);" +
                        "};" +
                        "</script>" +
                        "</body>" +
                        "</html>"
                , "text/html", "UTF-8", null);
            }
        }
        // The view is returned even if the web view was not found.
        return(view);
    }

    /**
     * State preservation
     *
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);

        if (pOutState == null) {
            pOutState = new Bundle();
        }

        // Save video info
        if (mVideoInfo != null) {
            // Nested under KEY_VIDEO_INFO, which is the key onCreate and onCreateView read back.
            pOutState.putBundle(KEY_VIDEO_INFO, mVideoInfo.toBundle());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        // Stop playback
        pauseWebViewPlayer();
        // Pausing runs before super.onStop, while the view is still attached. It only takes effect
        // when both flags are set.
        super.onStop();
    }

    /**
     * Retrieve the video to be played by this fragment
     *
     * @return video info
     */
    protected ETVVideoInfo getVideoInfo() {
        // Null when neither saved state nor arguments held video info.
        return(mVideoInfo);
    }

    /**
     * Pause the WebView player
     */
    protected void pauseWebViewPlayer() {
        // A detached fragment or a missing web view makes this a no-op.
        if ((getView() != null) && (getView().findViewById(R.id.wvpfWebView) != null)) {
            final WebView webView = (WebView) getView().findViewById(R.id.wvpfWebView);
            if (!playerReady) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.v(TAG, "pauseWebViewPlayer: player not ready");
                }
            } else if (!userInitialized) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.v(TAG, "pauseWebViewPlayer: player not user initialized");
                }
            } else {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.v(TAG, "pauseWebViewPlayer: pausing player");
                }
                // View.post runs the call on the UI thread, so this method may be called from any
                // thread. The script only runs once the queued runnable executes.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs the page's pauseVideo, which calls player.pauseVideo.
                        webView.loadUrl("javascript:pauseVideo()");
                    }
                });
            }
        }
    }

    /**
     * Release the WebView player by pausing it
     */
    protected void releaseWebViewPlayer() {
        // Takes the same steps as pauseWebViewPlayer. The page's PAUSED handler then reports
        // paused() or logs "released", depending on playerListener.isCurrentVideo.
        if ((getView() != null) && (getView().findViewById(R.id.wvpfWebView) != null)) {
            final WebView webView = (WebView) getView().findViewById(R.id.wvpfWebView);
            if (!playerReady) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.v(TAG, "releaseWebViewPlayer: player not ready");
                }
            } else if (!userInitialized) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.v(TAG, "releaseWebViewPlayer: player not user initialized");
                }
            } else {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.v(TAG, "releaseWebViewPlayer: pausing player");
                }
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:pauseVideo()");
                    }
                });
            }
        }
    }

    /**
     * Set video playback to time 0
     */
    protected void rewindWebViewPlayer() {
        if ((getView() != null) && (getView().findViewById(R.id.wvpfWebView) != null)) {
            final WebView webView = (WebView) getView().findViewById(R.id.wvpfWebView);
            if (!playerReady) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.v(TAG, "rewindWebViewPlayer: player not ready");
                }
            } else if (!userInitialized) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.v(TAG, "rewindWebViewPlayer: player not user initialized");
                }
            } else {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.v(TAG, "rewindWebViewPlayer: rewinding player");
                }
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Seeks to the start through the page's seekTo. Whether the video is
                        // playing or paused is left unchanged.
                        webView.loadUrl("javascript:seekTo(0)");
                    }
                });
            }
        }
    }

    /**
     * Set the player ready state flag
     *
     * @param playerReady player ready state to set
     */
    protected void setPlayerReady(boolean playerReady) {
        // The client is told the video is prepared on every call, even when the flag is being set
        // to false, and before the flag is stored.
        ETVClient.getInstance().videoPrepared(mVideoInfo);
        this.playerReady = playerReady;
    }

    /**
     * Set the player user initialized state flag
     *
     * @param userInitialized user initialized state to set
     */
    protected void setUserInitialized(boolean userInitialized) {
        // Gates pause, release, rewind and play together with playerReady.
        this.userInitialized = userInitialized;
    }

    /**
     * Start the player, or prepare it if it isn't ready yet; playback only starts
     * once the player has been initialized by the user and the global state isn't paused
     */
    protected void startWebViewPlayer() {
        if (getView() == null) {
            if (ETVClient.isDebugEnabled()) {
                Log.e(TAG, "Unable to start web view player: no view found");
            }
        } else {
            final WebView webView = (WebView) getView().findViewById(R.id.wvpfWebView);
            if (webView == null) {
                if (ETVClient.isDebugEnabled()) {
                    Log.e(TAG, "Unable to start web view player: no web view found");
                }
            } else {
                if (ETVClient.isDebugEnabled()) {
                    Log.v(TAG, "startWebViewPlayer: synchronizing player");
                }

                // Synchronize player state
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Queued first, whatever the flags say. The page answers through
                        // playerListener.synchronize with its own ready and initialized values.
                        webView.loadUrl("javascript:synchronize()");
                    }
                });

                // Instruct the WebView to start playback
                if (!playerReady) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.v(TAG, "startWebViewPlayer: player not ready");
                    }
                    // While the player is not ready, the client is asked to prepare the video
                    // instead of starting playback.
                    ETVClient.getInstance().startPrepareMediaPlayer(mVideoInfo);
                } else if (!userInitialized) {
                    // Wait for the user to start playback in the player
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.v(TAG, "startWebViewPlayer: player not user initialized");
                    }
                } else {
                    // Check playback state
                    if (ETVClient.getInstance().isPaused()) {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.v(TAG, "startWebViewPlayer: paused global state");
                        }
                        // The synchronize call above is already queued, but play is not.
                        return;
                    }

                    // Start playback
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the IFrame API has not yet replaced the placeholder div, the page
                            // sets autoPlayOnReady and onPlayerReady starts playback later.
                            // Otherwise it plays only once the page's ready and initialized values
                            // are both true.
                            webView.loadUrl("javascript:playVideo()");
                        }
                    });
                }
            }
        }
    }

    /**
     * Synchronize the web view player state with the overall app state
     */
    public void synchronizeWebViewPlayer() {
        // Unlike the other control methods, this one checks no flags. It only asks the page to
        // report its state.
        if ((getView() != null) && (getView().findViewById(R.id.wvpfWebView) != null)) {
            final WebView webView = (WebView) getView().findViewById(R.id.wvpfWebView);
            if (ETVClient.getInstance().getDebugMode()) {
                Log.v(TAG, "synchronizeWebViewPlayer: synchronizing player");
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:synchronize()");
                }
            });
        }
    }

    /**
     * Escape a value for use inside a JavaScript string literal embedded in an HTML script block
     *
     * @param pValue value to escape
     * @return escaped value
     */
    private static String escapeJsString(String pValue) {
        StringBuilder builder = new StringBuilder(pValue.length());
        for (int i = 0; i < pValue.length(); i++) {
            char c = pValue.charAt(i);
            if ((c < 0x20) || (c == '\'') || (c == '"') || (c == '\\') || (c == '<') || (c == '>')
                    || (c == '&') || (c == (char) 0x2028) || (c == (char) 0x2029)) {
                builder.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return(builder.toString());
    }
}
