package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the Google Play services advertising id client: the device's advertising id is a
 * random UUID made once per process.
 */
public class AdvertisingIdClient {
	private static final String ID = UUID.randomUUID().toString();

	/**
	 * Blocking in the real service, so callers keep it off the main thread.
	 * @param pContext any context
	 * @return the advertising id
	 * @throws IOException never here; the real service throws it when it cannot be reached
	 */
	public static Info getAdvertisingIdInfo(Context pContext) throws IOException {
		return new Info();
	}

	/**
	 * The advertising id.
	 */
	public static class Info {
		public String getId() {
			return ID;
		}
	}
}
