package com.quavetro.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavetro.ETVApplication;
import com.quavetro.ETVMainActivity;
import com.quavetro.R;
import com.quavetro.sdk.ui.EtvButton;

import java.lang.ref.WeakReference;

/**
 * Page navigation and user feedback in onboarding.
 */
public class EtvOnboardingFragment
        extends Fragment
        implements ViewPager.OnPageChangeListener,
        EtvOnboardingAdapter.InteractionListener, View.OnClickListener {
    /** Store user preference for the commute livecard. */
    private boolean mCommuteCheckbox;
    /** Store user preference for the work livecard. */
    private boolean mWorkCheckbox;
    /** Store user preference for the home livecard. */
    private boolean mHomeCheckbox = true;
    /**  contains the email address entered by the user. */
    private String mSubmittedEmail;
    /** Handle to the onboarding pager container so we can update views dynamically. */
    private WeakReference<EtvOnboardingPagerContainer> mContainerRef;
    /** Handle to the pager view showing walkthrough slides. */
    private WeakReference<EtvOnboardingPager> mPagerRef;
    /** Track position so we can move the indicator dot correctly. */
    private int mLastItem;
    /** Adapter supplying the onboarding slides. */
    private EtvOnboardingAdapter mOnboardingAdapter;
    /** Key for the array of onboarding screens. */
    public static final String KEY_SCREENS =  "screens";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter is created here because onCreate runs after onAttach and fills it from saved
        // state or arguments, so it must already exist by then.
        mOnboardingAdapter = new EtvOnboardingAdapter( );
        mOnboardingAdapter.setInteractionListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Saved state wins over the arguments, so the slide setup survives recreation. With
        // neither present, the adapter keeps whatever it starts with.
        if(savedState != null) {
            mOnboardingAdapter.setScreens(savedState.getIntArray(KEY_SCREENS));
            mOnboardingAdapter.setMessage(savedState.getString("message"));
            mOnboardingAdapter.setButtonText(savedState.getString("buttonText"));
        } else if(getArguments() != null) {
            mOnboardingAdapter.setScreens(getArguments().getIntArray(KEY_SCREENS));
            mOnboardingAdapter.setMessage(getArguments().getString("message"));
            mOnboardingAdapter.setButtonText(getArguments().getString("buttonText"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Data is written each time the fragment stops, as well as on every advance.
        saveOnboardingData();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_, parent, false);
        // Get a reference to the onboarding container so we can resize the dot view properly
        if(view != null) {
            EtvOnboardingPagerContainer container = (EtvOnboardingPagerContainer) view.findViewById(R.id.onboardingContainer);
            if(container != null) {
                container.setOnClickListener(this);
                // Views are held weakly, so they can be collected once the view hierarchy goes
                // away. Every use must check get() for null.
                mContainerRef = new WeakReference<EtvOnboardingPagerContainer>(container);
            }

            // Onboarding slides
            EtvOnboardingPager pager = (EtvOnboardingPager) view.findViewById(R.id.onboardingPager);
            if (pager != null) {
                pager.setAdapter(mOnboardingAdapter);
                pager.setOnPageChangeListener(this);
                pager.setOnClickListener(this);
                mPagerRef = new WeakReference<EtvOnboardingPager>(pager);
            }
            View nav = view.findViewById(R.id.onboardingNav);
            if (nav != null) {
                nav.setOnClickListener(this);
            }
            View next = view.findViewById(R.id.onboardingNext);
            if (next != null) {
                next.setOnClickListener(this);
            }
        }

        // Return the result
        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {    }

    @Override
    public void onPageSelected(int position) {    }

    /**
     * Idle on the last page ends onboarding. Settling moves the dot from mLastItem to the new
     * page. mLastItem starts at 0, which matches the pacer placed over the first dot.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        // Make sure both views are still alive
        if (mPagerRef != null && mContainerRef != null) {
            EtvOnboardingPager pager = mPagerRef.get();
            if (pager != null) {
                EtvOnboardingPagerContainer container = mContainerRef.get();
                if (container != null) {
                    // What are we doing with the event?
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // If the page is the last item, dismiss the onboarding fragment
                        if (pager.getCurrentItem() == (mOnboardingAdapter.getCount() - 1)) {
                            finishOnboarding();
                        }
                    } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        // Move the dot indicator to the current page
                        if (mLastItem != pager.getCurrentItem()) {
                            // Guarded by mLastItem, so repeated settling events for the same page
                            // don't replay the dot animation.
                            pager.moveDot(mLastItem, pager.getCurrentItem());
                            mLastItem = pager.getCurrentItem();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(outState == null) {
            outState = new Bundle();
        }
        // These keys mirror the ones read in onCreate, so renaming one side breaks restore.
        outState.putIntArray(KEY_SCREENS, mOnboardingAdapter.getScreens());
        outState.putString("message", mOnboardingAdapter.getMessage());
        outState.putString("buttonText", mOnboardingAdapter.getButtonText());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCheckedWork(boolean watches) {
        mWorkCheckbox = watches;
    }

    @Override
    public void onCheckedHome(boolean watches) {
        mHomeCheckbox = watches;
    }

    @Override
    public void onCheckedCommute(boolean watches) {
        mCommuteCheckbox = watches;
    }

    @Override
    public void onRejectEmail() {
        // Move to the next slide
        requestAdvance( );
    }

    @Override
    public void onSubmittedEmail(String email) {
        mSubmittedEmail = email;
        // Move to the next slide
        requestAdvance( );
    }

    /**
     * Advances to the next slide when the next button is clicked.
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        // The container, pager and nav also send clicks here. Only the next button acts; other
        // taps are consumed with no effect.
        int id = view.getId();
        if(id == R.id.onboardingNext) {
            requestAdvance();
        }
    }

    /**
     * Go to next page. If that is the last page, switch the button face.
     */
    public void requestAdvance( ){
        // Saves before moving, because landing on the last page lets the idle scroll state finish
        // onboarding.
        if(mPagerRef != null && mContainerRef != null) {
            EtvOnboardingPager pager = mPagerRef.get();
            if (pager != null) {
                EtvOnboardingPagerContainer container = mContainerRef.get();
                if (container != null) {
                    saveOnboardingData();
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                    EtvButton button = (EtvButton) getView().findViewById(R.id.onboardingNext);
                    // Flips the face only when this advance lands on the last page. moveDot flips
                    // it separately on dot moves, and switchButton toggles rather than sets.
                    if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1) {
                        container.switchButton(button);
                    }
                    // The pop plays on every advance, whether or not the face changed.
                    container.popButton(button);
                }
            }
        }
    }

    /**
     * Does nothing unless the host is an ETVMainActivity.
     */
    private void finishOnboarding() {
        // Finish the onboarding fragment
        if(getActivity( ) instanceof ETVMainActivity) {
            ((ETVMainActivity) getActivity( )).hideOnboardingFragment(true);
        }
    }

    /** Save the onboarding user data to SharedPreferences and log the results. */
    public void saveOnboardingData() {
        // Do it on a background thread since it blocks
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fields and the activity are read when the thread runs, not when it starts. If
                // the fragment is detached by then, nothing is written. The cast requires an
                // ETVMainActivity host.
                ETVMainActivity etvMainActivity = (ETVMainActivity) getActivity( );
                if(etvMainActivity != null) {
                    SharedPreferences sharedPreferences = etvMainActivity.getSharedPreferences(ETVApplication.PREFERENCES, Context.MODE_PRIVATE);
                    if(sharedPreferences != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit( );
                        if(editor != null) {
                            editor.putBoolean("watchCommute", mCommuteCheckbox);
                            editor.putBoolean("watchWork", mWorkCheckbox);
                            editor.putBoolean("watchHome", mHomeCheckbox);
                            editor.putString("emailAddress", mSubmittedEmail);
                            // Results are logged before commit, so logging sees the values
                            // regardless of the commit outcome.
                            etvMainActivity.logOnboardingResults(mCommuteCheckbox, mWorkCheckbox, mHomeCheckbox, mSubmittedEmail);
                            // commit writes synchronously, which is why this runs off the main
                            // thread.
                            editor.commit();
                        }
                    }
                }
            }
        }).start();
    }
}
