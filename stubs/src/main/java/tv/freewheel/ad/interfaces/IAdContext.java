package tv.freewheel.ad.interfaces;

/**
 * Stand-in for FreeWheel's ad context, told the state of the content video. The code only
 * receives one (ETVVideoFragment.setAdContext), so a caller, such as a test, brings its own.
 */
public interface IAdContext {
	IConstants getConstants();

	void setVideoState(int pVideoState);
}
