/*
 * Draws a row of five equal-width coloured bars and animates them one after another: each bar
 * slides down into view in turn, then each slides back up out of view in turn, looping until
 * cancelled. start() uses mEndIn to pick one of two variants, which differ in whether a cancelled
 * run settles with every bar shown or every bar hidden. Each variant shares one slide-in and one
 * slide-out TranslateAnimation across all bars, and their end listeners start the next bar, so the
 * loop is driven only by animation-end callbacks. cancel() just raises a flag that those callbacks
 * read, and when the wind-down finishes they fire the CanceledCallback.
 */
package com.quavetro.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A loading animation made of five coloured bars that slide in and out in turn
 */
public class ETVLoadingBarView extends LinearLayout {

    /**
     * Fired only after a cancel, once the wind-down has left every bar in its final position.
     */
    public interface CanceledCallback {
        void onAnimationFinished();
    }

    private static final String TAG = "ETVLoadingBarView";
    private static final int MAX_BARS = 5;
    private static final int ANIMATE_DURATION = 800; // ms
    private static final int CANCEL_DURATION = 400; // ms
    private static final int QUICK_CANCEL_DURATION = 200; // ms
    private static final int FIRST_BAR = 0;
    private static final AccelerateDecelerateInterpolator INTERPOLATOR =
            new AccelerateDecelerateInterpolator();
    /**
     * Shared by every bar of every instance: zero width with weight 1 splits the row into equal
     * columns at full height.
     */
    private static final LinearLayout.LayoutParams barParams =
            new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
    public static final String VIEW_TAG = "loadingBarTag";

    /**
     * Default callback, which only logs in debug mode; the listeners also check for null, so
     * setCanceledCallback(null) silences the notification.
     */
    public static final CanceledCallback IGNORE_CANCELED = new CanceledCallback() {
        @Override
        public void onAnimationFinished() {
            if (ETVClient.getInstance().getDebugMode()) Log.d(TAG, "onAnimationFinished:");
        }
    };

    /**
     * Index 0 is the leftmost bar and the first to move; the listeners walk this array forward
     * while looping and backward while reversing a cancel.
     */
    private final ImageView mBars[] = new ImageView[MAX_BARS];

    /**
     * These flags are volatile so that a cancel() or reset() made outside the animation callbacks
     * is seen by the listeners that read them.
     */
    private volatile boolean canceled = false;
    private volatile boolean reversed = false;
    private volatile boolean animating = false;
    private boolean mEndIn = false;
    /**
     * Replaced through setCanceledCallback(), and read only when a cancelled animation completes.
     */
    private CanceledCallback mCanceledCallback = IGNORE_CANCELED;
    private int mHeight = 0;

    public ETVLoadingBarView(Context context) {
        super(context);
        initLoadingBarView(context);
    }

    public ETVLoadingBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoadingBarView(context);
    }

    public ETVLoadingBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLoadingBarView(context);
    }

    private void initLoadingBarView(Context context) {
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Bar i gets colors[i], so this array needs at least MAX_BARS entries.
        int[] colors = new int[]{
                R.color.logo_1,
                R.color.logo_2,
                R.color.logo_3,
                R.color.logo_4,
                R.color.logo_5
        };

        for (int i = 0; i < MAX_BARS; ++i) {
            mBars[i] = new ImageView(context);
            mBars[i].setBackgroundResource(colors[i]);
            mBars[i].setLayoutParams(barParams);
            addView(mBars[i]);
        }
        setTag(VIEW_TAG);
    }

    /**
     * Tracks which bar the shared animation is currently running on; the empty callbacks let
     * subclasses override only onAnimationEnd.
     */
    private class SlideListener implements Animation.AnimationListener {
        private int mCurrent = 0;

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) { }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        public int getCurrent() {
            return mCurrent;
        }

        public void setCurrent(int pCurrent) {
            mCurrent = pCurrent;
        }
    }

    /**
     * Variant whose cancelled run ends with all bars on-screen. Every bar is first parked one
     * height above its slot, and each animation moves it by exactly pHeight. The animating flag
     * stays true until reset() is called, and this path never calls reset() itself, so a later
     * start() does nothing until the caller resets.
     */
    private void startWithEndIn(int pHeight) {

        // prevents multiple animations
        if (!animating) {
            animating = true;

            if (ETVClient.getInstance().getDebugMode())
                Log.d(TAG, "startWithEndIn: h="+pHeight);

            mHeight = pHeight; // to move views back to off-screen positions in listener

            for (int i = FIRST_BAR; i < MAX_BARS; ++i) {
                // Y value is -mHeight for offscreen
                mBars[i].setY(-mHeight);
            }

            // creates off-screen and on-screen animation
            final TranslateAnimation slideIn =
                    new TranslateAnimation(0, 0, 0, pHeight);
            final TranslateAnimation slideOut =
                    new TranslateAnimation(0, 0,0, -pHeight);

            // The index moves before branching, so getCurrent() below names the bar to animate
            // next, or runs past either end of the array.
            SlideListener slideInListener = new SlideListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // settle on-screen
                    mBars[getCurrent()].setY(0);
                    mBars[getCurrent()].clearAnimation();

                    if (reversed) {
                        setCurrent(getCurrent() - 1);
                    } else {
                        setCurrent(getCurrent() + 1);
                    }

                    // reversed means walking back towards the first bar
                    if (reversed) {
                        if (getCurrent() >= FIRST_BAR) {
                            mBars[getCurrent()].startAnimation(slideIn);
                        } else {
                            if (mCanceledCallback != null)
                                mCanceledCallback.onAnimationFinished();
                        }
                    } // last bar and canceled
                    else if (getCurrent() == MAX_BARS && canceled) {
                        if (mCanceledCallback != null)
                            mCanceledCallback.onAnimationFinished();
                    } // last bar, start sliding bars out from the first one
                    else if (getCurrent() == MAX_BARS && !canceled) {
                        setCurrent(FIRST_BAR);
                        mBars[getCurrent()].startAnimation(slideOut);
                    } else if (getCurrent() < MAX_BARS) {
                        // The shorter duration stays set on this shared animation, so every later
                        // slide-in also uses it.
                        if (canceled) {
                            // cancel animation shorter duration
                            slideIn.setDuration(CANCEL_DURATION);
                        }
                        // start next bar
                        mBars[getCurrent()].startAnimation(slideIn);
                    }
                }
            };

            slideIn.setDuration(ANIMATE_DURATION);
            slideIn.setInterpolator(INTERPOLATOR);
            slideIn.setAnimationListener(slideInListener);

            slideOut.setDuration(ANIMATE_DURATION);
            slideOut.setInterpolator(INTERPOLATOR);
            slideOut.setAnimationListener(new SlideListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // reset to off-screen
                    mBars[getCurrent()].setY(-pHeight);
                    mBars[getCurrent()].clearAnimation();

                    // Cancelling while bars are leaving turns the walk around. For example, if bar
                    // 2 has just slid out, it slides back in over 200 ms, then the slide-in
                    // listener counts down through bars 1 and 0, which slid out earlier, and fires
                    // the callback once the index reaches -1.
                    if (canceled) {
                        reversed = true;
                        // Hands the position over, because the reversed walk is driven by the
                        // slide-in listener's own counter.
                        slideInListener.setCurrent(getCurrent());
                        slideIn.setDuration(QUICK_CANCEL_DURATION); // make cancel slide in faster
                        mBars[getCurrent()].startAnimation(slideIn);
                    } else {
                        setCurrent(getCurrent()+1);
                        // loop animation back to first bar
                        if (getCurrent() == MAX_BARS) {
                            setCurrent(FIRST_BAR);
                            mBars[getCurrent()].startAnimation(slideIn);
                        } else if (getCurrent() < MAX_BARS) {
                            // start next bar
                            mBars[getCurrent()].startAnimation(slideOut);
                        }
                    }
                }
            });

            // start the animation with the first bar
            mBars[FIRST_BAR].startAnimation(slideIn);
        }
    }

    /**
     * Variant whose cancelled run ends with all bars off-screen, and which calls reset() on
     * completion so that start() can run again. Bars are not parked off-screen first; the starting
     * animation is chosen from where bar 0 currently sits.
     */
    private void startWithEndOut(final int pHeight) {
        if (!animating) {
            animating = true;
            if (ETVClient.getInstance().getDebugMode())
                Log.d(TAG, "startWithEndOut: h="+pHeight);

            mHeight = pHeight; // for off-screen position

            // creates off-screen and on-screen animation
            final TranslateAnimation slideIn =
                    new TranslateAnimation( 0,
                            0,
                            0,
                pHeight);
            final TranslateAnimation slideOut =
                    new TranslateAnimation( 0,
                            0,
                            0,
                            -pHeight);

            // The slide-in listener hands this listener its position when a cancel turns the walk
            // around.
            final SlideListener slideOutListener = new SlideListener() {
                @Override
                public void onAnimationEnd(Animation paramAnimation) {
                    // reset to off-screen position
                    mBars[getCurrent()].setY(-pHeight);
                    mBars[getCurrent()].clearAnimation();

                    // reversed means go backwards from current position
                    if (reversed) {
                        setCurrent(getCurrent() - 1);
                    } else {
                        setCurrent(getCurrent() + 1);
                    }

                    if (reversed) {
                        // reverse complete?
                        if (getCurrent() >= FIRST_BAR) {
                            mBars[getCurrent()].startAnimation(slideOut);
                        } else {
                            if (mCanceledCallback != null)
                                mCanceledCallback.onAnimationFinished();
                            // Clearing the flags here is what lets a later start() pass the
                            // animating guard.
                            reset();
                        }
                    } // last bar and canceled
                    else if (getCurrent() == MAX_BARS && canceled) {
                        if (mCanceledCallback != null)
                            mCanceledCallback.onAnimationFinished();
                        reset();
                    } // last bar, start sliding bars in from the first one
                    else if (getCurrent() == MAX_BARS) {
                        setCurrent(FIRST_BAR);
                        mBars[getCurrent()].startAnimation(slideIn);
                    } else if (getCurrent() < MAX_BARS) {
                        // shorter duration when canceled
                        if (canceled) {
                            // The duration is set on every forward step, so a normal loop after an
                            // earlier cancel returns to 800 ms; reversed steps keep the 200 ms set
                            // when the walk turned around.
                            slideOut.setDuration(CANCEL_DURATION);
                        } else {
                            slideOut.setDuration(ANIMATE_DURATION);
                        }
                        // start next bar
                        mBars[getCurrent()].startAnimation(slideOut);
                    }
                }
            };

            slideIn.setDuration(ANIMATE_DURATION);
            slideIn.setInterpolator(INTERPOLATOR);
            slideIn.setAnimationListener(new SlideListener() {
                @Override
                public void onAnimationEnd(Animation paramAnimation) {
                    mBars[getCurrent()].setY(0);
                    mBars[getCurrent()].clearAnimation();

                    // For example, if bar 2 finishes sliding in after a cancel, bars 0 and 1 are
                    // on-screen while 3 and 4 are still off. Bar 2 slides back out, then bars 1
                    // and 0 follow, leaving every bar hidden before the callback and reset.
                    if (canceled) {
                        reversed = true;
                        slideOutListener.setCurrent(getCurrent());
                        // make cancel slide out faster
                        slideOut.setDuration(QUICK_CANCEL_DURATION);
                        mBars[getCurrent()].startAnimation(slideOut);
                    } else {
                        // normal behavior
                        setCurrent(getCurrent()+1);
                        if (getCurrent() == MAX_BARS) {
                            // last bar, first bar starts sliding out
                            setCurrent(FIRST_BAR);
                            mBars[getCurrent()].startAnimation(slideOut);
                        } else if (getCurrent() < MAX_BARS) {
                            // next bar slides in
                            mBars[getCurrent()].startAnimation(slideIn);
                        }
                    }
                }
            });

            slideOut.setDuration(ANIMATE_DURATION);
            slideOut.setInterpolator(INTERPOLATOR);
            slideOut.setAnimationListener(slideOutListener);

            // After an earlier run of this variant finished, every bar sits at -pHeight, so the
            // loop starts by sliding in. Otherwise bar 0 is treated as on-screen and the loop
            // starts by sliding out.
            if (mBars[FIRST_BAR].getY() == -pHeight) {
                mBars[FIRST_BAR].startAnimation(slideIn);
            } else {
                mBars[FIRST_BAR].startAnimation(slideOut);
            }
        }
    }

    /**
     * pHeight should be the distance between a bar's hidden and shown positions, normally this
     * view's height. The call is ignored while an animation is already running.
     */
    public void start(int pHeight) {
        if (mEndIn) {
            startWithEndIn(pHeight);
        } else {
            startWithEndOut(pHeight);
        }
    }

    /**
     * Does nothing when idle, so a cancel made before start() is not remembered.
     */
    public void cancel() {
        if (ETVClient.getInstance().getDebugMode())
            Log.d(TAG, "cancel: ");

        // wind down animation if currently animating
        if (animating)
            canceled = true;
    }

    /**
     * Clears the flags without moving any bar or stopping a running animation; a running chain
     * would then loop again instead of winding down.
     */
    public void reset() {
        canceled = false;
        reversed = false;
        animating = false;
    }

    /**
     * Read only by start(), so it affects the next run, not the current one.
     */
    public void setEndIn(boolean pEndIn) {
        mEndIn = pEndIn;
    }

    public void setCanceledCallback(CanceledCallback pCanceledCallback) {
        mCanceledCallback = pCanceledCallback;
    }
}
