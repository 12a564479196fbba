/*
 * Shows a no-Wi-Fi warning with buttons to accept or ignore it, and forwards each press to the
 * onRemind or onIgnore callback of the EventListener set through setEventListener. Both buttons
 * reach the fragment through the same weak reference and do nothing while no listener is set.
 */
package com.quavetro.sdk.inet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavetro.sdk.R;

import java.lang.ref.WeakReference;

/**
  WIFI 通知用户
 */
public class EtvNoWifiFragment extends Fragment {

    /**
     * Both click handlers look the fragment up through this weak reference rather than capturing
     * it directly.
     */
    private WeakReference<EtvNoWifiFragment> mNoWifiFragmentRef = new WeakReference<>(this);

    /**
     * Null until setEventListener is called; it is not written to saved state, so a recreated
     * fragment needs it set again.
     */
    private EventListener mEventListener;

    @Override
    public View onCreateView(LayoutInflater pLayoutInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View noWifiView = pLayoutInflater.inflate(R.layout.fragment_no_wifi, pContainer, false);
        if(noWifiView != null) {
            //确认提醒处理
            Button noWifiAcceptWarning = (Button) noWifiView.findViewById(R.id.noWifiAcceptWarning);
            if(noWifiAcceptWarning != null) {
                noWifiAcceptWarning.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EtvNoWifiFragment fragment = mNoWifiFragmentRef.get();
                        if (fragment != null && fragment.getEventListener() != null) {
                            // Accepting the warning maps to onRemind.
                            fragment.getEventListener().onRemind();
                        }
                    }
                });
            }
            //忽略提醒处理
            Button noWifiIgnoreWarning = (Button) noWifiView.findViewById(R.id.noWifiIgnoreWarning);
            if(noWifiIgnoreWarning != null) {
                noWifiIgnoreWarning.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EtvNoWifiFragment fragment = mNoWifiFragmentRef.get();
                        if(fragment != null && fragment.getEventListener() != null) {
                            // Ignoring the warning maps to onIgnore.
                            fragment.getEventListener().onIgnore();
                        }
                    }
                });
            }
        }

        return noWifiView;
    }

    /**
     * 获取事件监听
     * @return 视图回调
     */
    public EventListener getEventListener() {
        return mEventListener;
    }

    /**
     * Replaces any earlier listener; passing null makes both buttons do nothing.
     */
    public void setEventListener(EventListener pEventListener) {
        mEventListener = pEventListener;
    }


    public interface EventListener {
        void onConnect();
        void onRemind();
        void onIgnore();
    }

}
