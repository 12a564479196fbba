package com.amazon.device.ads;

/**
 * Stand-in for the Amazon Mobile Ads ad size, in dp.
 */
public class AdSize {
	/** The 300x250 medium rectangle. */
	public static final AdSize SIZE_300x250 = new AdSize(300, 250);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int pWidth, int pHeight) {
		mWidth = pWidth;
		mHeight = pHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
