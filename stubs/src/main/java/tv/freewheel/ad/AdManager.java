package tv.freewheel.ad;

import tv.freewheel.ad.interfaces.IAdContext;

/**
 * Stand-in for FreeWheel's ad manager, the SDK's entry point: for an ad server and a network, it
 * makes ad contexts.
 */
public class AdManager {
	private final String mServerUrl;
	private final int mNetworkId;

	public AdManager(String pServerUrl, int pNetworkId) {
		mServerUrl = pServerUrl;
		mNetworkId = pNetworkId;
	}

	public IAdContext newContext() {
		return new AdContext(mServerUrl, mNetworkId);
	}
}
