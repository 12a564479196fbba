/*
 * Builds a new fragment for each position the pager asks for and keeps no fragments of its own.
 * The only state is the bundle from setData, which is read when the settings page is created. A
 * bundle set after that page exists reaches it only when the pager builds the page again.
 */
package com.quavetro.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.appboy.ui.AppboyFeedFragment;
import com.appboy.ui.AppboyFeedbackFragment;
import com.quavetro.sdk.settings.EtvSettingsFragment;

/**
 * The pages of the "me" view pager, in the order of the EtvMeFragment PAGE_ constants: the Appboy
 * news feed as the alerts, the Appboy feedback form and the settings.
 */
public class EtvMeAdapter extends FragmentStatePagerAdapter {
    private static final int PAGE_COUNT = 3;

    /**
     * The "me" fragment's data. The settings page gets the bundle under KEY_SETTINGS_DATA as its
     * arguments.
     */
    private Bundle mData;

    public EtvMeAdapter(FragmentManager pFragmentManager) {
        super(pFragmentManager);
    }

    /**
     * @param pData The "me" fragment's data, or null, which leaves the settings page without
     *              arguments.
     */
    public void setData(Bundle pData) {
        mData = pData;
    }

    @Override
    public Fragment getItem(int pPosition) {
        switch (pPosition) {
            case EtvMeFragment.PAGE_ALERTS:
                return new AppboyFeedFragment();
            case EtvMeFragment.PAGE_FEEDBACK:
                return new AppboyFeedbackFragment();
            // Every position other than the alerts and feedback pages gets the settings page,
            // including positions out of range.
            default:
                Fragment settings = new EtvSettingsFragment();
                if (mData != null) {
                    // Bundle.getBundle gives null when the key is missing, which also leaves the
                    // settings page without arguments.
                    settings.setArguments(mData.getBundle(EtvMeFragment.KEY_SETTINGS_DATA));
                }
                return settings;
        }
    }

    @Override
    public int getCount() {
        // Must match the number of pages getItem tells apart, or the pager would ask for positions
        // with no distinct page.
        return PAGE_COUNT;
    }
}
