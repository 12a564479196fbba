package com.quavetro.sdk.cast;

/**
 * Chromecast state callbacks. Implementations in this package move their UI updates onto the UI
 * thread with runOnUiThread.
 */
public interface EtvCastListener {

    /**
     * Notify when Chromecasting is available.
     */
    void onChromecastAvailable();

    /**
     * Notify when Chromecasting is connecting.
     */
    void onChromecastConnecting();

    /**
     * Notify when Chromecasting is connected.
     */
    void onChromecastConnected();

    /**
     * Notify when Chromecasting failed to connect.
     */
    void onChromecastConnectionFailed();

    /**
     * Notify when Chromecasting is disconnected.
     */
    void onChromecastDisconnected();

    /**
     * Notify when Chromecasting is unavailable.
     */
    void onChromecastUnavailable();
}
