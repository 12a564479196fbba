package tv.freewheel.ad.interfaces;

/**
 * Stand-in for FreeWheel's constants, which are read through methods.
 */
public interface IConstants {
	int VIDEO_STATE_PLAYING();

	int VIDEO_STATE_PAUSED();

	int VIDEO_STATE_COMPLETED();
}
