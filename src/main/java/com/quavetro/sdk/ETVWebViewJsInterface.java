/*
 * Exposes player events from a WebView page to Java. Each method looks up the player fragment
 * through a weak reference and does nothing further if it has been collected. ended, paused and
 * played forward to ETVClient on a new thread, and ended and paused first require the fragment's
 * video to be the client's current one. ready and synchronize only update the fragment's ready and
 * user-initialized flags.
 */
package com.quavetro.sdk;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

public class ETVWebViewJsInterface {
    /**
     * Weak, so the page bridge does not keep the fragment alive.
     */
    private final WeakReference<ETVWebViewPlayerFragment> playerFragmentRef;

    private static final String TAG = "ETVWebViewJsInterface";

    public ETVWebViewJsInterface(ETVWebViewPlayerFragment playerFragment) {
        playerFragmentRef = new WeakReference<ETVWebViewPlayerFragment>(playerFragment);
    }

    @JavascriptInterface
    public void ended() {
        // As with pauses, an end from a player not showing the current video is ignored, so it
        // cannot skip the active one.
        if (!isCurrentVideo()) {
            return;
        }
        // The advance is requested on a separate thread, not on the thread that delivered the page
        // call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ETVClient.getInstance().requestAdvance();
            }
        }).start();
    }

    @JavascriptInterface
    public boolean isCurrentVideo() {
        ETVWebViewPlayerFragment playerFragment = playerFragmentRef.get();
        if (null == playerFragment) {
            return false;
        }
        return ETVClient.getInstance().isCurrentVideo(playerFragment.getVideoInfo().getId());
    }

    @JavascriptInterface
    public void paused() {
        ETVWebViewPlayerFragment playerFragment = playerFragmentRef.get();
        if (null == playerFragment) {
            return;
        }

        // Stops a paused event from a player that is no longer current from pausing the active
        // video.
        if (!isCurrentVideo()) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.v(TAG, "pauseWebViewPlayer: not current player");
            }
            return;
        }
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, String.format("paused %s", playerFragment.getVideoInfo().getExternalId()));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ETVClient.getInstance().paused();
            }
        }).start();
    }

    @JavascriptInterface
    public void played() {
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "played");
        }

        ETVWebViewPlayerFragment playerFragment = playerFragmentRef.get();
        if (null == playerFragment) {
            return;
        }

        // The fragment is marked user-initialized before the client is told. Unlike paused and
        // ended, no current-video check is made here.
        playerFragment.setUserInitialized(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ETVClient client = ETVClient.getInstance();
                if (null != client) {
                    client.played();
                }
            }
       }).start();
    }

    @JavascriptInterface
    public void ready() {
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "ready");
        }
        ETVWebViewPlayerFragment playerFragment = playerFragmentRef.get();
        if (null != playerFragment) {
            playerFragment.setPlayerReady(true);
        }
    }

    @JavascriptInterface
    public void synchronize(boolean isPlayerReady, boolean isUserInitialized) {
        ETVWebViewPlayerFragment playerFragment = playerFragmentRef.get();
        if (null == playerFragment) {
            return;
        }

        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, String.format("synchronize %s", playerFragment.getVideoInfo().getExternalId()));
        }
        playerFragment.setPlayerReady(isPlayerReady);
        playerFragment.setUserInitialized(isUserInitialized);
    }
}
