/*
 * Extends ViewPager so the adapter learns about touches as they happen: a tap pauses the current
 * item, a horizontal drag past the touch slop previews the neighbouring item, and dragging or
 * advancing past the last item fires the end-of-channel listener once. onTouchEvent keeps the
 * start point of the gesture in mInitialX/mInitialY between calls, and advance() moves forward in
 * code. The adapter must be an ETVChannelAdapter, because both methods cast getAdapter() to it.
 */
package com.quavetro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ETVChannelPager extends ViewPager {
	private static final String TAG = "EtvChannelPager";

	/**
	 * -1 means no gesture start has been recorded yet, so the next event's coordinates become the
	 * start point.
	 */
	private static final float DEFAULT_INITIAL_X = -1;
	private static final float DEFAULT_INITIAL_Y = -1;

	private float mInitialX = DEFAULT_INITIAL_X;
	private float mInitialY = DEFAULT_INITIAL_Y;

	/**
	 * The paging touch slop, scaled for this device, is the distance a finger must move before the
	 * touch counts as a drag and not a tap.
	 */
	private final int mTouchSlop;

	/**
	 * Once true, the end-of-channel branches in onTouchEvent and advance are skipped, so onEnded
	 * runs at most once for each pager.
	 */
	private boolean mEndOfChannelNotified;
	private EndOfChannelListener mEndOfChannelListener;

	@SuppressLint("NewApi")
	public ETVChannelPager(Context pContext) {
		super(pContext);

		final ViewConfiguration configuration = ViewConfiguration
				.get(pContext);
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setFitsSystemWindows(true);
		}
		setOffscreenPageLimit(1);
	}

	@SuppressLint("NewApi")
	public ETVChannelPager(Context pContext, AttributeSet pAttributeSet) {
		super(pContext, pAttributeSet);

		final ViewConfiguration configuration = ViewConfiguration
				.get(pContext);
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setFitsSystemWindows(true);
		}
		setOffscreenPageLimit(1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		boolean rc = false;

		// If the pager has an adapter of another type, this cast throws ClassCastException.
		ETVChannelAdapter adapter = ((ETVChannelAdapter) this.getAdapter());

		// If no ACTION_DOWN was seen, the first event that arrives becomes the origin, so its own
		// displacement is zero.
		if (mInitialX == DEFAULT_INITIAL_X) {
			mInitialX = pEvent.getX();
		}
		if (mInitialY == DEFAULT_INITIAL_Y) {
			mInitialY = pEvent.getY();
		}

		final float xDiff = pEvent.getX() - mInitialX;
		final float absX = Math.abs(xDiff);

		final float yDiff = pEvent.getY() - mInitialY;
		final float absY = Math.abs(yDiff);

		final int curItem = this.getCurrentItem();

		if (adapter == null) {
			rc = false;
		} else {
			switch (pEvent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mInitialX = pEvent.getX();
				mInitialY = pEvent.getY();
				break;
			case MotionEvent.ACTION_UP:
				mInitialX = DEFAULT_INITIAL_X;
				mInitialY = DEFAULT_INITIAL_Y;

				// The touch is a tap only if it moved less than the slop on both axes; with a slop
				// of 16, a move of (5, 3) pauses the item, but (20, 3) does not.
				if ((absX < mTouchSlop) && (absY < mTouchSlop)) {
					Log.d(TAG, "Up");
					adapter.pauseAt(this.getCurrentItem());

					ETVClient.getInstance().paused();
				}

				break;
			case MotionEvent.ACTION_CANCEL:
				mInitialX = DEFAULT_INITIAL_X;
				mInitialY = DEFAULT_INITIAL_Y;
				break;
			case MotionEvent.ACTION_MOVE:
				// A negative xDiff is a drag to the left, which previews the next item. On the
				// last item it pauses instead and notifies the listener once.
				if (absX >= mTouchSlop) {

					if (xDiff < 0) {
						if (curItem < adapter.getCount() - 1) {
							adapter.previewAt(curItem + 1);
						} else if (mEndOfChannelListener != null && !mEndOfChannelNotified) {
							mEndOfChannelNotified = true;
							adapter.pauseAt(curItem);
							mEndOfChannelListener.onEnded();
						}
					} else if (xDiff > 0) {
						if (curItem > 0) {
							adapter.previewAt(curItem - 1);
						}
					}
				}

				break;
			}

			// Paging itself is still done by ViewPager for every action, but only when an adapter
			// is set.
			rc = super.onTouchEvent(pEvent);
		}

		return rc;
	}

	/**
	 * Moves to the next item with a smooth scroll. On the last item it calls the end listener the
	 * first time and changeChannel after that, or straight away if no listener is set.
	 */
	public void advance() {
		final ETVChannelAdapter adapter = (ETVChannelAdapter) this.getAdapter();
		if (adapter != null) {
			if (this.getCurrentItem() < adapter.getCount() - 1) {
				if (ETVClient.isDebugEnabled()) {
					Log.d(TAG, "advance: next video");
				}

				ETVClient.getInstance().setInteractionMode(0);
				this.setCurrentItem(this.getCurrentItem() + 1, true);
			} else if (mEndOfChannelListener != null && !mEndOfChannelNotified) {
				mEndOfChannelNotified = true;
				adapter.pauseAt(this.getCurrentItem());
				mEndOfChannelListener.onEnded();
			} else {
				if (ETVClient.getInstance().getDebugMode()) {
					Log.d(TAG, "advance: next channel");
				}
				ETVClient.getInstance().changeChannel();
			}
		}
	}

	public void setEndOfChannelListener(EndOfChannelListener pEndOfChannelListener) {
		mEndOfChannelListener = pEndOfChannelListener;
	}

	public interface EndOfChannelListener {
		void onEnded();
	}
}
