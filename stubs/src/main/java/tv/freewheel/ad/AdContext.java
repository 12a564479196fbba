package tv.freewheel.ad;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FreeWheel's ad context: the server, network, profile and site section its ads would
 * come from (no ad plays), and the content video's states it is told, kept in order:
 * getVideoStates().
 */
public class AdContext implements IAdContext, IConstants {
	private final String mServerUrl;
	private final int mNetworkId;
	private String mProfileId;
	private String mSiteSectionId;
	private final List<Integer> mVideoStates = new ArrayList<>();

	AdContext(String pServerUrl, int pNetworkId) {
		mServerUrl = pServerUrl;
		mNetworkId = pNetworkId;
	}

	public IConstants getConstants() {
		return this;
	}

	public int VIDEO_STATE_PLAYING() {
		return 1;
	}

	public int VIDEO_STATE_PAUSED() {
		return 2;
	}

	public int VIDEO_STATE_COMPLETED() {
		return 3;
	}

	public void setProfile(String pProfileId) {
		mProfileId = pProfileId;
	}

	public void setSiteSection(String pSiteSectionId) {
		mSiteSectionId = pSiteSectionId;
	}

	public synchronized void setVideoState(int pVideoState) {
		mVideoStates.add(pVideoState);
	}

	public synchronized List<Integer> getVideoStates() {
		return new ArrayList<>(mVideoStates);
	}
}
