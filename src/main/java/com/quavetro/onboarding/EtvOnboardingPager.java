/*
 * Animates the indicator pacer from one page dot to another when the fragment reports a settled
 * page change through moveDot. The target position is clamped to the last dot, because the final
 * page has no dot of its own. Crossing into or out of that last dot also toggles the next button's
 * face through the parent container's switchButton. Dot coordinates are taken relative to the
 * container, so the pacer must sit in a RelativeLayout container whose dots live in a LinearLayout
 * row.
 */
package com.quavetro.onboarding;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavetro.ETVApplication;
import com.quavetro.R;
import com.quavetro.sdk.ui.EtvButton;

/**
 * Handles moving the position bead.
 */
public class EtvOnboardingPager extends ViewPager {
    /**  tag for logging. */
    private static final String TAG = "ETVOnboardingPager";

    /**
     * Standard constructor.
     *
     * @param context
     *            the current context
     */
    public EtvOnboardingPager(Context context) {
        super(context);
    }

    /**
     * Standard constructor.
     *
     * @param context
     *            the current context
     * @param attrs
     *            view attributes
     */
    public EtvOnboardingPager(Context context, AttributeSet attrs) {
        // Used when the pager is inflated from the onboarding layout, where the fragment looks it
        // up by id.
        super(context, attrs);
    }

    /**
     * Handles moving the indicator dot to the current position.
     *
     * @param fromItem the previous position
     * @param currentItem the current position
     */
    protected void moveDot(int fromItem, int currentItem) {
        // Handle the button state
        int realLastItem;
        // Pages beyond count - 2 map to the last dot; with 5 pages, a move to page 4 targets dot
        // 3.
        if (currentItem > this.getAdapter( ).getCount( ) - 2) {
            realLastItem = this.getAdapter( ).getCount( ) - 2;
        } else {
            realLastItem = currentItem;
        }
        // Nothing happens when the start is past the last dot or the clamped target equals the
        // start; with 5 pages, going from 3 to 4 clamps to 3 and stops here.
        if (fromItem <= this.getAdapter( ).getCount( ) - 2 && fromItem != realLastItem) {
            // Switch the button face when entering or leaving the last dot position.
            if (realLastItem < fromItem && fromItem == this.getAdapter( ).getCount( ) - 2 || realLastItem > fromItem && realLastItem == this.getAdapter( ).getCount( ) - 2) {
                // With 5 pages, going from 2 to 4 clamps to 3 and enters the last dot, and going
                // from 3 to 1 leaves it; either case toggles the button between next and go.
                EtvOnboardingPagerContainer container = (EtvOnboardingPagerContainer) this.getParent( );
                if (container != null) {
                    EtvButton button = (EtvButton) container.findViewById(R.id.onboardingNext);
                    if (button != null) {
                        container.switchButton(button);
                    }
                }
            }
            // Dots are indexed by position, so both the start and the clamped target must fall
            // within 0 to 3.
            int[] dotIds = { R.id.onboardingDot1, R.id.onboardingDot2, R.id.onboardingDot3, R.id.onboardingDot4 };
            if(ETVApplication.getDebugMode()) {
                Log.d(TAG, "moveDot: from=" + fromItem + " to=" + realLastItem);
            }

            // Grab the onboarding container
            final RelativeLayout container = (RelativeLayout) this.getParent( );
            if (container != null) {
                final ImageView pacer = (ImageView) container.findViewById(R.id.onboardingPacer);
                if (pacer != null) {
                    // Retrieve the dot positions.
                    ImageView from = (ImageView) container.findViewById(dotIds[fromItem]);
                    if (from != null) {
                        ImageView to = (ImageView) container.findViewById(dotIds[realLastItem]);
                        if (to != null) {
                            // Calculate dot offsets from the parent layout.
                            int offsetParentX = ((LinearLayout) to.getParent( )).getLeft( );
                            // Dot bounds are relative to their LinearLayout row, so adding the
                            // row's offset expresses them in container coordinates, the same frame
                            // the container's onLayout uses to place the pacer.
                            int offsetParentY = ((LinearLayout) to.getParent( )).getTop( );
                            int fromX = from.getLeft( ) + offsetParentX;
                            int toX = to.getLeft( ) + offsetParentX;
                            int fromY = from.getTop( ) + offsetParentY;
                            int toY = to.getTop( ) + offsetParentY;

                            // Reset the rect positioning
                            if (pacer.getLeft( ) > 0) {
                                // Moves the pacer to the origin while keeping its size, so the
                                // translate deltas below equal absolute container positions and
                                // land it on the dots.
                                pacer.setRight(pacer.getRight( ) - pacer.getLeft( ));
                                pacer.setLeft(0);
                                pacer.setBottom(pacer.getBottom( ) - pacer.getTop( ));
                                pacer.setTop(0);
                            }

                            // Animation Set
                            final AnimationSet as = new AnimationSet(false);
                            // Fill-after holds the pacer over the target dot once the animation
                            // ends, since its layout position itself never changes.
                            as.setFillAfter(true);

                            // Squash
                            ScaleAnimation scaleAnimation1 = new ScaleAnimation(1.0F, 1.25F, 1.0F, 0.8F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                            // Squash for the first 100 ms: 1.25 times wider and 0.8 times as tall,
                            // about the centre.
                            scaleAnimation1.setDuration(100);
                            scaleAnimation1.setInterpolator(new DecelerateInterpolator( ));
                            // Stretch
                            ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.25F, 0.8F, 0.8F, 1.25F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                            scaleAnimation2.setDuration(100);
                            scaleAnimation2.setInterpolator(new AccelerateInterpolator( ));
                            // The stretch begins as the squash ends and runs during the second
                            // half of the 200 ms translate.
                            scaleAnimation2.setStartOffset(100);
                            // Translate
                            final TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
                            animation.setInterpolator(new AccelerateDecelerateInterpolator( ));
                            animation.setDuration(200);

                            as.addAnimation(scaleAnimation1);
                            as.addAnimation(scaleAnimation2);
                            as.addAnimation(animation);
                            ((FragmentActivity) getContext( )).runOnUiThread(new Runnable( ) {
                                @Override
                                public void run() {
                                    // Runs on the UI thread of the hosting activity, so the
                                    // pager's context must be a FragmentActivity for this cast to
                                    // hold.
                                    pacer.setVisibility(View.VISIBLE);
                                    pacer.startAnimation(as);
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
