/*
 * Receives MediaRouter route events and acts only on routes whose playback type is not local. It
 * counts remote routes added and removed. It tells EtvCastManager that casting is available on
 * each add and unavailable when the count drops to zero. Selecting a remote route connects to it,
 * and unselecting disconnects.
 */
package com.quavetro.sdk.cast;

import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.quavetro.sdk.ETVClient;

/**
 * Class Library to engage and handle new Chromecast devices.
 */
public class EtvMediaRouterCallback
        extends MediaRouter.Callback {

    private final static String TAG = "EtvMediaRouterCallback";

    @Override
    public void onRouteAdded(
            MediaRouter pRouter,
            MediaRouter.RouteInfo pRoute) {
        // Only handle remote destination routes. Ignore local playback.
        if (pRoute.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Chromecast route added %s", pRoute.toString()));
            }
            // Each add increments before the check, so notifyAvailable fires on every add; 0→1 and
            // 1→2 both notify.
            mRouteCount++;
            if (mRouteCount > 0) {
                EtvCastManager.notifyAvailable();
            }
        }
    }

    @Override
    public void onRouteRemoved(
            MediaRouter pRouter,
            MediaRouter.RouteInfo pRoute) {
        // Only handle remote destination routes. Ignore local playback.
        if (pRoute.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Chromecast route removed %s", pRoute.toString()));
            }
            mRouteCount--;
            // Fires only on reaching exactly zero; 1→0 notifies, 2→1 does not.
            if (mRouteCount == 0) {
                EtvCastManager.notifyUnavailable();
            }
        }
    }

    @Override
    public void onRouteSelected(
            MediaRouter pRouter,
            MediaRouter.RouteInfo pRoute) {
        // Only handle remote destination routes. Ignore local playback.
        if (pRoute.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Selected Chromecast %s", pRoute.getName()));
            }
            // Selection, whether from the menu or from MediaRouter itself, is turned into a
            // connection here.
            EtvCastManager.connectToDevice(pRoute);
        }
    }

    @Override
    public void onRouteUnselected(
            MediaRouter pRouter,
            MediaRouter.RouteInfo pRoute) {
        // Only handle remote destination routes. Ignore local playback.
        if (pRoute.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
            if (ETVClient.isDebugEnabled()) {
                Log.v(TAG, String.format("Deselected Chromecast %s", pRoute.getName()));
            }
            EtvCastManager.disconnectFromDevice();
        }
    }

    public int getRouteCount() {
        return mRouteCount;
    }

    /**
     * Number of remote routes currently added; starts at 0 as an int field default and changes
     * only in onRouteAdded and onRouteRemoved.
     */
    private int  mRouteCount;

}
