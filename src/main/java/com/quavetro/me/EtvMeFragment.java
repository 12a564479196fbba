package com.quavetro.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavetro.R;
import com.quavetro.sdk.ui.EtvButton;

import java.lang.ref.WeakReference;

/**
 * The "me" fragment. A view pager with various child fragments (alerts, feedback, settings)
 * 
 * All the layouts live in fragment_me.xml but the page for each tab is replaced/loaded accordingly.
 */
public class EtvMeFragment extends Fragment implements View.OnClickListener {
    // if you add new pages to the view pager, you must change these constants
    protected static final int PAGE_ALERTS = 0;
    protected static final int PAGE_FEEDBACK = 1;
    protected static final int PAGE_SETTINGS = 2;
    /**
     * Any value outside 0..count-1 makes setPageTo keep the pager where it is and only resync the
     * tab indicators to it. The scroll listener uses this after a swipe.
     */
    private static final int PAGE_CURRENT = -1;
    
    public static final String KEY_SETTINGS_DATA = "settings";
    
    private static final String KEY_DATA = "data"; // saved state

    private EtvMeAdapter mAdapter; // view pager adapter

    /**
     * Saved state takes priority over the fragment arguments, so page data handed in at creation
     * is restored after recreation.
     */
    @Override
    public void onCreate(Bundle pSavedState) {
        super.onCreate(pSavedState);
        
        mAdapter = new EtvMeAdapter(getChildFragmentManager());

        if (pSavedState != null && pSavedState.containsKey(KEY_DATA)) {  
            mAdapter.setData(pSavedState.getBundle(KEY_DATA));
        } else {
            mAdapter.setData(this.getArguments());
        }
    }

    /**
     * Inflate the layout and wire up the view pager. Wire up the tab buttons and set the
     * tab indicators to reflect the current page.
     */
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
        View rootView = pInflater.inflate(R.layout.fragment_me, pContainer, false);
        
        if (rootView != null) {
            final ViewPager pager;
            
            if ((pager = (ViewPager)rootView.findViewById(R.id.meViewPager)) != null) {
                pager.setAdapter(mAdapter);
                // Goes through setPageTo before this method returns, when getView() is still null,
                // so the indicators are set directly further down.
                setPageTo(pager.getCurrentItem());

                // keep a weak ref to the fragment in the page change listener
                final WeakReference<EtvMeFragment> weakSelf = new WeakReference<EtvMeFragment>(this);
                
                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) { }

                    public void onPageSelected(int pPosition) { }

                    // Acting only once the pager is idle updates the indicators once per swipe,
                    // not on every scroll frame.
                    public void onPageScrollStateChanged(int pState) {
                        if (pState == ViewPager.SCROLL_STATE_IDLE) {
                            final EtvMeFragment self;
                            
                            if ((self = weakSelf.get()) != null) {
                                // resync the tab indicators with the page the pager settled on
                                self.setPageTo(PAGE_CURRENT);
                            }
                        }
                    }});
            }
            
            EtvButton button;
            
            if ((button = (EtvButton)rootView.findViewById(R.id.meAlertsButton)) != null) {
                button.setOnClickListener(this);
            }
            
            if ((button = (EtvButton)rootView.findViewById(R.id.meFeedbackButton)) != null) {
                button.setOnClickListener(this);
            }
            
            if ((button = (EtvButton)rootView.findViewById(R.id.meSettingsButton)) != null) {
                button.setOnClickListener(this);
            }
            
            if ((button = (EtvButton)rootView.findViewById(R.id.meDoneButton)) != null) {
                button.setOnClickListener(this);
            }
            
            // Exactly one indicator is green, the one matching the pager's current item. The other
            // two are transparent. setPageTo applies the same rule later.
            ImageView indicator;
            
            if ((indicator = (ImageView)rootView.findViewById(R.id.meAlertsIndicator)) != null) {
                if (pager.getCurrentItem() == PAGE_ALERTS) {
                    indicator.setImageResource(R.color.etv_green);
                } else {
                    indicator.setImageResource(android.R.color.transparent);
                }
            }
            
            if ((indicator = (ImageView)rootView.findViewById(R.id.meFeedbackIndicator)) != null) {
                if (pager.getCurrentItem() == PAGE_FEEDBACK) {
                    indicator.setImageResource(R.color.etv_green);
                } else {
                    indicator.setImageResource(android.R.color.transparent);
                }
            }
            
            if ((indicator = (ImageView)rootView.findViewById(R.id.meSettingsIndicator)) != null) {
                if (pager.getCurrentItem() == PAGE_SETTINGS) {
                    indicator.setImageResource(R.color.etv_green);
                } else {
                    indicator.setImageResource(android.R.color.transparent);
                }
            }
        }
        
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        
        final Bundle outState = (pOutState == null) ? new Bundle() : pOutState;
        
        // Stored under KEY_DATA, where onCreate looks first when the fragment is recreated.
        outState.putBundle(KEY_DATA, this.getArguments());
    }
    
    /**
     * Handle clicks for the tab buttons
     */
    public void onClick(View pView) {
        int viewId;
        
        // A null view or a view whose id is 0 is ignored.
        if (pView == null || (viewId = pView.getId()) == 0) {
            return;
        }
        
        if (viewId == R.id.meAlertsButton) {
            setPageTo(PAGE_ALERTS);
        } else if (viewId == R.id.meFeedbackButton) {
            setPageTo(PAGE_FEEDBACK);
        } else if (viewId == R.id.meSettingsButton) {
            setPageTo(PAGE_SETTINGS);
        
        } else if (viewId == R.id.meDoneButton) {
            // hide me fragment
            getActivity().onBackPressed();
        }
    }

    /**
     * Switches the view pager. This also updates the indicators next to the tab buttons to reflect
     * the current selected tab and provides for one-call the changing of the pager. Note that the
     * tab button indicators can't update automatically because the tab buttons aren't part of the
     * view pager logically.
     * 
     * @param pPage One of the PAGE_ constants
     */
    private void setPageTo(int pPage) {
        final View rootView;
        
        if ((rootView = getView()) != null) {
            final ViewPager pager;
            
            if ((pager = (ViewPager)rootView.findViewById(R.id.meViewPager)) != null) {
                // A PAGE_CURRENT request never matches here, because the current item is never
                // negative. It always falls through to the range check.
                if (pager.getCurrentItem() == pPage) {
                    return; // nothing to do
                }
                
                // PAGE_CURRENT and any other out-of-range value fall back to the current item. For
                // example, after a swipe to page 2, a call with -1 paints the settings indicator.
                if (pPage < 0 || pPage >= pager.getAdapter().getCount()) {
                    pPage = pager.getCurrentItem();
                }
                
                ImageView indicator;
                
                if ((indicator = (ImageView)rootView.findViewById(R.id.meAlertsIndicator)) != null) {
                    if (pPage == PAGE_ALERTS) {
                        indicator.setImageResource(R.color.etv_green);
                    } else {
                        indicator.setImageResource(android.R.color.transparent);
                    }
                }
                
                if ((indicator = (ImageView)rootView.findViewById(R.id.meFeedbackIndicator)) != null) {
                    if (pPage == PAGE_FEEDBACK) {
                        indicator.setImageResource(R.color.etv_green);
                    } else {
                        indicator.setImageResource(android.R.color.transparent);
                    }
                }
                
                if ((indicator = (ImageView)rootView.findViewById(R.id.meSettingsIndicator)) != null) {
                    if (pPage == PAGE_SETTINGS) {
                        indicator.setImageResource(R.color.etv_green);
                    } else {
                        indicator.setImageResource(android.R.color.transparent);
                    }
                }
                
                // The page switch comes last, so the indicators already show the new page when the
                // pager moves.
                pager.setCurrentItem(pPage);
            }
        }
    }
}
