/*
 * Inflates the onboarding screen, whose close button finishes the host activity, and listens to
 * `EtvDownloadService` only between `onResume` and `onPause`. Download callbacks arrive off the UI
 * thread and are posted to it. A completed download hides the sync button and shows the play
 * button, and a deletion hides the play button again. Each button slides vertically by its own
 * height, and a visibility flag per button means repeated show or hide calls start no new
 * animation.
 */
package com.quavetro.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.quavetro.ETVApplication;
import com.quavetro.R;
import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.download.EtvDownloadService;

import java.lang.ref.WeakReference;

public class EtvNewOnboardingFragment extends Fragment implements EtvDownloadService.Listener {
  private static final String TAG = "EtvNewOnboardingFragment";
  /**
   * `stopSpinner` cancels the animation held here if it is still reachable; while this is null,
   * `stopSpinner` returns without doing anything.
   */
  private WeakReference<RotateAnimation> mRotationRef;
  private WeakReference<EtvNewOnboardingFragment> mSelf = new WeakReference<>(this);
  /**
   * Tracks whether the sync button was last slid in. Both flags start false, so a hide call made
   * before any show call does nothing.
   */
  private boolean mSyncButtonVisible = false;
  private boolean mPlayButtonVisible = false;


  public EtvNewOnboardingFragment() {
  }

  @Override
  public void onPause() {
    super.onPause();
    // Detaching here and attaching in `onResume` keeps download callbacks limited to the time the
    // fragment is in the foreground, and the two calls stay paired across repeated pause and
    // resume cycles.
    EtvDownloadService.detachListener(this);
  }

  @Override
  public void onResume() {
    ETVApplication.log(TAG, "onResume");
    super.onResume();
    EtvDownloadService.attachListener(this);
  }

  @Override
  public void onAttach(Activity activity) {
    ETVApplication.log(TAG, "onAttach");
    super.onAttach(activity);

  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ETVApplication.log(TAG,"onCreateView");
    // `attachToRoot` is false because the fragment manager adds the returned view to `container`
    // itself.
    View v = inflater.inflate(R.layout.new_onboarding, container, false);

    if(v != null) {
      EtvTextView closeButton = (EtvTextView) v.findViewById(R.id.closeAppButton);
      if(closeButton != null) {
        closeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            getActivity().finish();
          }
        });
      }
    }
    return v;
  }

  private void animateSpinner() {
  }

  public void stopSpinner() {
    if(mRotationRef == null) {
      return;
    }
    RotateAnimation animation = mRotationRef.get();
    if(animation != null) {
      animation.cancel();
    }
  }

  /**
   * Slides the group down by its own height over 200 ms. `setFillAfter` keeps it drawn at the end
   * offset, while its visibility and layout slot are left unchanged. If it has not been laid out
   * yet, `getHeight` is 0 and nothing visibly moves. The id must name a `ViewGroup`, or the cast
   * throws.
   */
  private void hideButton(int id) {
    View v = getView();
    if(v != null) {
      final ViewGroup button = (ViewGroup) v.findViewById(id);
      if(button != null) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, button.getHeight());
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
        });
        button.startAnimation(animation);
      }
    }
  }

  public void hideSyncButton() {
    ETVApplication.log("EtvCategoryListFragment", "Hiding sync button");
    // The flag is cleared before the animation starts, so a second call made while the slide runs
    // returns early.
    if(mSyncButtonVisible) {
      mSyncButtonVisible = false;
      hideButton(R.id.categorySyncButton);
    }
  }

  public void hidePlayButton() {
    ETVApplication.log("EtvCategoryListFragment", "Hiding play button");
    if(mPlayButtonVisible) {
      mPlayButtonVisible = false;
      hideButton(R.id.categoryPlayButton);
    }
  }


  /**
   * The group is made `VISIBLE` first, then slid from one height below its slot back to 0. For
   * example, a 120 px button starts 120 px lower and rises into place over 200 ms.
   */
  private void showButton(int id) {
    View v = getView();
    if(v != null) {
      final ViewGroup button = (ViewGroup) v.findViewById(id);
      if(button != null) {
        button.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(0, 0, button.getHeight(), 0);
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());

        animation.setFillAfter(true);


        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
        });
        button.startAnimation(animation);
      }
    }
  }

  public void showSyncButton() {
    ETVApplication.log("EtvCategoryListFragment", "Showing sync button");
    if(!mSyncButtonVisible) {
      mSyncButtonVisible = true;
      showButton(R.id.categorySyncButton);
    }
  }

  public void showPlayButton() {
    ETVApplication.log("EtvCategoryListFragment", "Showing play button");
    if(!mPlayButtonVisible) {
      mPlayButtonVisible = true;
      showButton(R.id.categoryPlayButton);
    }
  }

  /**
   * `GONE` removes the group from layout entirely. The call does nothing before the view exists or
   * when the id is absent.
   */
  public void hideLayout(int layoutId) {
    View view = getView();
    if(view != null) {
      ViewGroup layout = (ViewGroup) view.findViewById(layoutId);
      if (layout != null) {
        layout.setVisibility(View.GONE);
      }
    }
  }

  public void showLayout(int layoutId) {
    View view = getView();
    if(view != null) {
      ViewGroup layout = (ViewGroup) view.findViewById(layoutId);
      if (layout != null) {
        layout.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
  }

  @Override
  public void onDownloadsStarted(int numResources) {

  }

  @Override
  public void onDownloadCompleted(int numCompleted, int numOutstanding) {
    ETVApplication.log(TAG, "onDownloadCompleted");
    // The download service calls from its worker thread; the buttons change on the UI thread.
    if(getActivity() != null) {
      // When the fragment is detached, `getActivity` is null and this update is dropped rather
      // than queued.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          hideSyncButton();
          showPlayButton();
        }
      });
    }
  }

  @Override
  public void onDownloadsCanceled(EtvDownloadService.CancelReason cancelReason) {
  }

  @Override
  public void onDownloadsDeleted() {
    // The posted `Runnable` holds the fragment only weakly, so the update is skipped if the
    // fragment has been collected before the UI thread runs it.
    final WeakReference<EtvNewOnboardingFragment> weakSelf = new WeakReference<EtvNewOnboardingFragment>(this);
    if(getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          EtvNewOnboardingFragment self = weakSelf.get();
          if (self != null) {
            self.hidePlayButton();
          }
        }
      });
    }
  }

  @Override
  public void onAllDownloadsCompleted() {

  }

}
