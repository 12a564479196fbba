/*
 * Offers the user a substitute channel in place of the current one. Both channel infos come from
 * saved state or arguments in onCreate, and the substitute's logo is shown from a bundled resource
 * or downloaded. Taps either dismiss the screen through back or ask ETVClient to switch from the
 * current channel to the substitute. Both infos are written back to saved state, so a recreated
 * fragment shows the same suggestion.
 */
package com.quavetro.sdk.playback;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavetro.sdk.ETVChannelInfo;
import com.quavetro.sdk.ETVChannelLogoImageView;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.EtvUtils;
import com.quavetro.sdk.R;
import com.quavetro.sdk.tasks.ETVDownloadImageTask;
import com.quavetro.sdk.ui.EtvButton;

/**
 * 频道推荐UI
 */
public class EtvSuggestionFragment extends Fragment implements View.OnClickListener {

    public static final String KEY_CHANNEL_INFO = "channelInfo";
    public static final String KEY_SUBSTITUTE_INFO = "substituteInfo";

    private static final String TAG = "EtvSuggestionFragment";

    private ETVChannelInfo mChannelInfo;
    private ETVChannelInfo mSubstituteChannelInfo;

    /**
     * 恢复频道信息
     * @param pSavedState bundle
     */
    @Override
    public void onCreate(Bundle pSavedState) {
        super.onCreate(pSavedState);
        // Only the channel key decides which source is read; the substitute is then read from that
        // same source without its own check.
        if(pSavedState!=null && pSavedState.containsKey(KEY_CHANNEL_INFO)) {
            mChannelInfo = ETVChannelInfo.fromBundle(pSavedState.getBundle(KEY_CHANNEL_INFO));
            mSubstituteChannelInfo = ETVChannelInfo.fromBundle(pSavedState.getBundle(KEY_SUBSTITUTE_INFO));
        }
        else if(getArguments()!=null && getArguments().containsKey(KEY_CHANNEL_INFO)) {
            mChannelInfo = ETVChannelInfo.fromBundle(getArguments().getBundle(KEY_CHANNEL_INFO));
            mSubstituteChannelInfo = ETVChannelInfo.fromBundle(getArguments().getBundle(KEY_SUBSTITUTE_INFO));
        }

        // Both objects are dereferenced here, so the arguments must carry both channel bundles.
        EtvUtils.v(TAG, String.format("Suggesting channel %s (%s) instead of channel %s (%s)", mSubstituteChannelInfo.getTitle(), mSubstituteChannelInfo.getId(), mChannelInfo.getTitle(), mChannelInfo.getId()));
    }

    /**
     * 创建视图
     * @param pInflater view 填充器
     * @param pContainer 父容器
     * @param pSavedState bundle
     * @return 视图
     */
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
        View view = pInflater.inflate(R.layout.fragment_suggestion, pContainer, false);
        if(view != null) {
            //点击关闭
            LinearLayout cover = (LinearLayout) view.findViewById(R.id.suggestCover);
            if(cover != null) {
                // Tapping the cover dismisses the screen just like the close button, since onClick
                // treats the two the same.
                cover.setOnClickListener(this);
            }

            //点击事件
            View childView = view.findViewById(R.id.suggestClose);
            if(childView != null) {
                ((EtvButton)childView).setOnClickListener(this);
            }
            childView = (LinearLayout) view.findViewById(R.id.suggestSwitch);
            if(childView != null) {
                childView.setOnClickListener(this);
            }
            childView = view.findViewById(R.id.suggestImage);
            if(childView != null) {
                ((ETVChannelLogoImageView)childView).setOnClickListener(this);
                // A positive logo resource id is shown directly; otherwise the logo is fetched
                // from the substitute's logo URL into the same view.
                if(mSubstituteChannelInfo.getLogoResource() > 0) {
                    ((ETVChannelLogoImageView)childView).setImageResource(mSubstituteChannelInfo.getLogoResource());
                }
                else {
                    //下载图片内容
                    ETVDownloadImageTask channelLogoDownloader = new ETVDownloadImageTask(((ETVChannelLogoImageView)childView));
                    channelLogoDownloader.execute(mSubstituteChannelInfo.getLogoUrl());
                }
            }
        }

        return view;
    }

    /**
     * 保存当前 频道信息
     * @param pOutState 储存,频道信息, bundle
     */
    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        if(pOutState==null) {
            pOutState = new Bundle();
        }
        // Writing both bundles lets onCreate take its saved-state branch, which checks only the
        // channel key.
        pOutState.putBundle(KEY_CHANNEL_INFO, mChannelInfo.toBundle());
        pOutState.putBundle(KEY_SUBSTITUTE_INFO, mSubstituteChannelInfo.toBundle());
    }

    /**
     * 处理点击事件
     * @param pView 被点击的视图
     */
    @Override
    public void onClick(View pView) {
        // The close button and the cover go back; every other view given this listener, the switch
        // row and the logo image, requests a change from the current channel to the substitute.
        if(pView.getId() == R.id.suggestClose || pView.getId() == R.id.suggestCover) {
            //点击关闭
            getActivity().onBackPressed();
        }
        else {
            //请求转换
            EtvUtils.v(TAG, "Requesting a channel change.");
            ETVClient.requestChangeChannel(mChannelInfo, mSubstituteChannelInfo);
        }
    }

}
