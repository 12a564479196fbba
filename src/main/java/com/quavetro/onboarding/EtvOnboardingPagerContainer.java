package com.quavetro.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavetro.ETVApplication;
import com.quavetro.R;
import com.quavetro.sdk.ui.EtvButton;

/**
 * Hosts the pager, dots, pacer and next button; places the pacer and animates the button.
 */
public class EtvOnboardingPagerContainer extends RelativeLayout {

  /** tag for logging. */
  private static final String TAG = "ETVOnboardingPagerContainer";

  /**
   * Standard constructor for use in code.
   *
   * @param context the current context
   */
  public EtvOnboardingPagerContainer(Context context) {
    super(context);
  }

  /**
   * Standard constructor for inflation.
   *
   * @param context the current context
   * @param attrs view attributes
   */
  public EtvOnboardingPagerContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Standard constructor for inflation.
   *
   * @param context the current context
   * @param attrs view attributes
   * @param defStyle implemented style to use
   */
  public EtvOnboardingPagerContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // This runs after super, so the pacer's placement over the first dot replaces the one from its
    // layout params.
    super.onLayout(changed, l, t, r, b);


    //If the layout has changed... e.g. During the first draw
    //We redraw the indicator pacer
    if(changed) {
      // Only runs when bounds changed, for example on the first layout. Relayouts at the same size
      // leave the pacer where moveDot put it.
      EtvOnboardingPager pager = (EtvOnboardingPager) findViewById(R.id.onboardingPager);
      if (pager != null) {
        ImageView dotPacer = (ImageView) findViewById(R.id.onboardingPacer);
        if (dotPacer != null) {
          // Initialize the position of the pacer
          ImageView dotView = (ImageView) findViewById(R.id.onboardingDot1); // first dot
          if (dotView != null) {
            // The dot's coordinates are relative to its LinearLayout, so the layout's offset is
            // added, as in moveDot.
            int parentLeft =((LinearLayout)dotView.getParent()).getLeft();
            int parentTop =((LinearLayout)dotView.getParent()).getTop();
            if(ETVApplication.getDebugMode()) {
              Log.d(TAG, "onLayout: setting pacer l=" + (dotView.getLeft() + parentLeft) + " t=" + (dotView.getTop() + parentTop));
            }

            // Place the pacer over the first dot
            dotPacer.layout(dotView.getLeft() + parentLeft, dotView.getTop() + parentTop, dotView.getRight() + parentLeft, dotView.getBottom() + parentTop);
            dotPacer.postInvalidate();
          }
        }
      }
    }
  }

  /**
   * Plays the pop animation on the provided view.
   * @param  view the view to animate
   */
  protected void popButton(View view) {
    // Animate
    AnimationSet as = new AnimationSet(false);
    // The view grows to 110% around its centre over 100 ms, then shrinks back over the next 100
    // ms. The set has no fill-after, so the view ends unscaled.
    ScaleAnimation scaleAnimation1 = new ScaleAnimation(1.0F, 1.1F, 1.0F, 1.1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    scaleAnimation1.setDuration(100);
    scaleAnimation1.setInterpolator(new DecelerateInterpolator( ));
    ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.0F, 1.0F / 1.1F, 1.0F, 1.0F / 1.1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    scaleAnimation2.setDuration(100);
    scaleAnimation2.setStartOffset(100);
    scaleAnimation2.setInterpolator(new AccelerateDecelerateInterpolator( ));
    as.addAnimation(scaleAnimation1);
    as.addAnimation(scaleAnimation2);
    view.startAnimation(as);
  }

  /**
   * Toggles the button face between the next and go states.
   * @param button the Button to act upon
   */
  protected void switchButton(EtvButton button) {
    // Toggle between next and go
    if (button != null && getContext( ) != null) {
      // Compares the displayed text with the next string. Any other text, including custom text,
      // switches to next. This toggles rather than sets, so the face depends on how many times it
      // is called.
      if (getContext( ).getString(R.string.onboarding_next).equals(button.getText( ))) {
        button.setText(getContext( ).getString(R.string.onboarding_go));
        button.setBackgroundResource(R.drawable.onboarding_button_go);
      } else {
        button.setText(getContext( ).getString(R.string.onboarding_next));
        button.setBackgroundResource(R.drawable.onboarding_button_next);
      }
    }
  }

}
