package tv.freewheel.ad.interfaces;

/**
 * Stand-in for FreeWheel's ad context (made by tv.freewheel.ad.AdManager.newContext()): the profile
 * and site section its ads are for, told the state of the content video.
 */
public interface IAdContext {
	IConstants getConstants();

	void setProfile(String pProfileId);

	void setSiteSection(String pSiteSectionId);

	void setVideoState(int pVideoState);
}
