/*
 * Shows the four-screen carousel in a pager with login, register and skip buttons, and turns each
 * button click into the matching call on every registered listener. The adapter is made once in
 * onCreate and attached in onCreateView; when a swipe settles, the dot row is redrawn to highlight
 * the current page. The listener list is static and separate from the one in the plain login
 * fragment.
 */
package com.quavetro.sdk.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavetro.sdk.R;
import com.quavetro.sdk.ui.EtvButton;

import java.util.ArrayList;
import java.util.List;

public class EtvLoginCarouselFragment extends Fragment implements View.OnClickListener {

    // Listeners
    private static final List<EtvLoginInteractionListener> mListeners = new ArrayList<EtvLoginInteractionListener>();

    // Variables
    private EtvLoginCarouselAdapter mAdapter;

    public EtvLoginCarouselFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle pSavedState) {
        super.onCreate(pSavedState);

        // The null check keeps an existing adapter instead of replacing it if onCreate runs again
        // on the same instance.
        if (mAdapter == null) {
            mAdapter = new EtvLoginCarouselAdapter();
        }

    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedSate) {
        // Inflate the layout, set its view, and return it.
        View v = pInflater.inflate(R.layout.fragment_login_carousel, pContainer, false);
        if (v != null) {
            // Setup the login button.
            EtvButton btn = (EtvButton) v.findViewById(R.id.loginCarouselLoginButton);
            if (btn != null) {
                btn.setOnClickListener(this);
            }

            // Setup the register button.
            btn = (EtvButton) v.findViewById(R.id.loginCarouselRegisterButton);
            if (btn != null) {
                btn.setOnClickListener(this);
            }

            // Setup the skip button.
            btn = (EtvButton) v.findViewById(R.id.loginCarouselSkip);
            if (btn != null) {
                btn.setOnClickListener(this);
            }

            // Setup the page indicator and view pager.
            final LinearLayout pageIndicator = (LinearLayout) v.findViewById(R.id.loginCarouselPageIndicator);
            final ViewPager viewPager = (ViewPager) v.findViewById(R.id.loginCarouselViewPager);
            if (viewPager != null) {
                viewPager.setAdapter(mAdapter);
                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Do nothing.
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Do nothing.
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Updating only once the pager is idle changes the dots once per settled
                        // swipe instead of during the drag, reading the page from getCurrentItem
                        // rather than the callback arguments.
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            // No scroll in progress; update the page indicator.
                            if (pageIndicator != null) {
                                Log.v("EtvLoginCarouselFragment", "hi");
                                for (int i = 0; i < pageIndicator.getChildCount(); i++) {
                                    if (pageIndicator.getChildAt(i) instanceof ImageView) {
                                        // Child indices are matched to page numbers directly, so
                                        // any non-image child still takes up an index. For
                                        // example, with page 2 current, child 2 gets the on dot
                                        // and children 0, 1 and 3 the off dot.
                                        if (i == viewPager.getCurrentItem()) {
                                            ((ImageView)pageIndicator.getChildAt(i)).setImageResource(R.drawable.login_carousel_dot_on);
                                        } else {
                                            ((ImageView)pageIndicator.getChildAt(i)).setImageResource(R.drawable.login_carousel_dot_off);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        // Each button id maps to one callback, delivered to listeners in attach order; clicks from
        // other views are ignored.
        if (v != null) {
            if (v.getId() == R.id.loginCarouselLoginButton) {
                for (EtvLoginInteractionListener listener : mListeners) {
                    listener.onLogin();
                }
            } else if (v.getId() == R.id.loginCarouselRegisterButton) {
                for (EtvLoginInteractionListener listener : mListeners) {
                    listener.onRegister();
                }
            } else if (v.getId() == R.id.loginCarouselSkip) {
                for (EtvLoginInteractionListener listener : mListeners) {
                    listener.onSkip();
                }
            }
        }
    }

    public static void attachListener(EtvLoginInteractionListener pListener) {
        // Duplicates are skipped, so each listener gets one call per click.
        if (!mListeners.contains(pListener)) {
            mListeners.add(pListener);
        }
    }

    public static void detachListener(EtvLoginInteractionListener pListener) {
        if (mListeners.contains(pListener)) {
            mListeners.remove(pListener);
        }
    }
}
