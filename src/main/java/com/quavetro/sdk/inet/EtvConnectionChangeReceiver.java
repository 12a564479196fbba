/*
 * Handles connectivity broadcasts that carry extras by reading the active network from
 * ConnectivityManager. When debug is enabled it logs whether the user is offline, on Wi-Fi or on
 * another network; it keeps no state and notifies nothing.
 */
package com.quavetro.sdk.inet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVEventListener;

/**
 * 网络连接变化接收
 */
public class EtvConnectionChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "EtvConnectionChangeReceiver";

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        if(ETVClient.isDebugEnabled()) Log.v(TAG, "received connection change message");
        // Broadcasts without extras are ignored entirely.
        Bundle extras = pIntent.getExtras();

        //是否为空
        if(extras!=null) {
            final ConnectivityManager connectivity = (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = connectivity.getActiveNetworkInfo();

            //无链接处理
            if(info==null || (!info.isConnected() && pContext instanceof ETVEventListener)) {
                if(ETVClient.isDebugEnabled()) Log.v(TAG, "User has no internet.");
            }
            //wifi/移动网络 链接处理
            else {
                // Any active connection whose type is not Wi-Fi is logged as cellular, whatever
                // its actual transport.
                if(info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if(ETVClient.isDebugEnabled()) Log.v(TAG, "Wifi");
                }
                else {
                    if(ETVClient.isDebugEnabled()) Log.v(TAG, "Cellular");
                }
            }
        }
    }

}
