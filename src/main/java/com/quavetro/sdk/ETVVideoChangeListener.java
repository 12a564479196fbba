/*
 * Watches the channel pager and acts only when a scroll comes to rest. If the pager settled on a
 * different item than last time, it reports the change to the client along with the previous index
 * and then remembers the new one. If the pager settled back on the same item, it asks the adapter
 * to refresh that item instead. Both the adapter and the pager are held weakly, and events are
 * dropped once either has been collected.
 */
package com.quavetro.sdk;

import android.support.v4.view.ViewPager;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Listens for page changes of the channel pager and reports a video change once scrolling settles
 * on a different item.
 */
public class ETVVideoChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {
    private static final String TAG = "ETVVideoChangeListener";
    /**
     * These are weak references, so this listener does not keep the adapter or pager alive.
     */
    private final WeakReference<ETVChannelAdapter> mChannelAdapter;
    private final WeakReference<ETVChannelPager> mChannelPager;
    private int mLastItem = 0;

    /**
     * The constructor for the video change listener.
     * @param channelAdapter The channel adapter
     * @param channelPager The view pager
     */
    public ETVVideoChangeListener(ETVChannelAdapter channelAdapter, ETVChannelPager channelPager) {
        mChannelAdapter = new WeakReference<>(channelAdapter);
        mChannelPager = new WeakReference<>(channelPager);
        // The pager must not be null, and its current item at construction time is the baseline
        // for the first change.
        mLastItem = channelPager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (ETVClient.getInstance().getDebugMode())
            Log.d(TAG, "p="+position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        ETVChannelAdapter channelAdapter = mChannelAdapter.get();
        ETVChannelPager channelPager = mChannelPager.get();
        // Once either object has been collected, events are ignored.
        if (channelAdapter == null || channelPager == null) return;

        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                if (channelPager.getCurrentItem()!= mLastItem) {
                    if (ETVClient.getInstance().getDebugMode())
                        Log.d(TAG, "onPageScrollStateChanged: video changed");
                    // The previous index goes out before mLastItem moves on. For example, a swipe
                    // from 2 to 3 reports 2 and then stores 3.
                    ETVClient.getInstance().videoChanged(channelPager, mLastItem);
                    mLastItem = channelPager.getCurrentItem();
                } else {
                    // A swipe that snaps back to the same item leads here and refreshes that item.
                    channelAdapter.refreshAt(channelPager.getCurrentItem());
                }
        }
    }
}
