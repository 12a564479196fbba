/*
 * Supplies a pager with four fixed screens, one layout per page in array order, inflating each
 * page when the pager asks and removing it when the pager destroys it. Each page's key is its own
 * inflated view, which is why isViewFromObject compares by identity.
 */
package com.quavetro.sdk.user;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavetro.sdk.R;

public class EtvLoginCarouselAdapter extends PagerAdapter {

    // Layout resources
    private int[] mScreens = {
        R.layout.login_carousel_splash,
        R.layout.login_carousel_subscribe,
        R.layout.login_carousel_sync,
        R.layout.login_carousel_play
    };

    @Override
    public int getCount() {
        return mScreens.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        if (container != null) {
            Context context = container.getContext();
            if (context != null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Position indexes the layout array directly, so the page count must stay equal to
                // its length.
                view = inflater.inflate(mScreens[position], null);
            }
            if (view != null) {
                container.addView(view);
            }
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

}
