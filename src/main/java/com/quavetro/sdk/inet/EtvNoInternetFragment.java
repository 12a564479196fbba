/*
 * Shows a no-internet screen from its layout and forwards a press of its finish button to the
 * onFinish callback of the EventListener set through setEventListener.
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
 * 无网络提示
 */
public class EtvNoInternetFragment extends Fragment {

    /**
     * The click handler reaches the fragment through this weak reference instead of capturing it
     * directly.
     */
    private final WeakReference<EtvNoInternetFragment> mNoInternetFragmentRef = new WeakReference<>(this);

    /**
     * Null until setEventListener is called; it lives only in this field and is not put in saved
     * state, so a recreated fragment needs it set again.
     */
    private EventListener mEventListener;

    @Override
    public View onCreateView(LayoutInflater pLayoutInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View noInternetView = pLayoutInflater.inflate(R.layout.fragment_no_internet, pContainer, false);
        if(noInternetView != null) {
            //监听用户点击完成按钮
            Button noInternetFinishButton = (Button) noInternetView.findViewById(R.id.noInternetFinishButton);
            if(noInternetFinishButton != null) {
                noInternetFinishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        EtvNoInternetFragment fragment = mNoInternetFragmentRef.get();
                        // Presses made before a listener is set do nothing.
                        if(fragment != null && fragment.getEventListener() != null) {
                            fragment.getEventListener().onFinish();
                        }
                    }
                });
            }
        }

        return noInternetView;
    }

    /**
     * 获取事件监听
     * @return 视图回调
     */
    public EventListener getEventListener() {
        return mEventListener;
    }

    /**
     * 提供视图回调
     * @param pEventListener 视图回调函数
     */
    public void setEventListener(EventListener pEventListener) {
        mEventListener = pEventListener;
    }

    public interface EventListener {
        void onConnect();
        void onFinish();
    }

}
