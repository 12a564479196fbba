/*
 * Sorts the device's network state into three cases: no usable connection, connected without
 * Wi-Fi, or connected over Wi-Fi. It checks the Wi-Fi network and the active network separately
 * through ConnectivityManager, and both must be connected for WIFI.
 */
package com.quavetro.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ETVConnectionChecker {
	public static enum ConnectionStatus {
		NO_CONNECTION, NO_WIFI, WIFI
	};

	/**
	 * The activity must still be reachable whenever checkConnectivity runs, because the result of
	 * get() is used without a null check.
	 */
	private WeakReference<Activity> activityRef;

	public ETVConnectionChecker(Activity pActivity) {
		activityRef = new WeakReference<Activity>(pActivity);
	}

	public ConnectionStatus checkConnectivity() {
		ConnectionStatus retVal = ConnectionStatus.NO_CONNECTION;

		Activity theActivity = activityRef.get();
		if (ETVClient.isDebugEnabled()) {
			Log.v(theActivity.getLocalClassName(), "checkConnectivity");
		}

		ConnectivityManager cm = (ConnectivityManager) theActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean connectedToWiFi = false;
		if (wiFi != null) {
			connectedToWiFi = wiFi.isConnected();
		}

		if (ETVClient.isDebugEnabled()) {
			Log.v(theActivity.getLocalClassName(), //
					"checkConnectivity: connected to WiFi? " + connectedToWiFi);
		}

		NetworkInfo active = cm.getActiveNetworkInfo();

		boolean connectedToInternet = false;
		if (active != null) {
			connectedToInternet = (active.getState() == NetworkInfo.State.CONNECTED);
		}

		if (ETVClient.isDebugEnabled()) {
			Log.v(theActivity.getLocalClassName(), //
					"checkConnectivity: connected to internet? " + connectedToInternet);
		}

		// WIFI needs both checks to pass. A connected active network without Wi-Fi, such as mobile
		// data, gives NO_WIFI, and Wi-Fi alone is not enough.
		if (connectedToWiFi && connectedToInternet) {
			retVal = ConnectionStatus.WIFI;
		} else {
			if (!connectedToInternet) {
				retVal = ConnectionStatus.NO_CONNECTION;
			} else {
				retVal = ConnectionStatus.NO_WIFI;
			}
		}

		return retVal;
	}
}
