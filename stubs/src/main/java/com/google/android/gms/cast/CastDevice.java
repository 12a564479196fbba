package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' Cast device. The stand-in MediaRouter's Cast route carries the
 * device's id in its extras under {@link #EXTRA_CAST_DEVICE_ID}.
 */
public class CastDevice {

	/** Extras key of the device id. */
	static final String EXTRA_CAST_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";

	private final String mDeviceId;

	private CastDevice(String pDeviceId) {
		mDeviceId = pDeviceId;
	}

	/**
	 * @return the device of a route's extras, null for a route that is no Cast device
	 */
	public static CastDevice getFromBundle(Bundle pExtras) {
		String deviceId = pExtras == null ? null : pExtras.getString(EXTRA_CAST_DEVICE_ID);
		return deviceId == null ? null : new CastDevice(deviceId);
	}
}
