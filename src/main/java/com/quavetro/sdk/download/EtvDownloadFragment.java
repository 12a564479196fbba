/*
 * Shows download progress as a bar sized to the completed fraction of the screen width and a
 * whole-number percent label, with a close button that triggers back. The fraction is restored in
 * onCreate, drawn in onCreateView, and redrawn by onDownloadCompleted. That method is first called
 * from onViewCreated with counts read from EtvDownloadService, then by the service itself while
 * this fragment is its listener, from onCreate until onDestroy. Updates that arrive before the
 * view exists are dropped, and redraws are posted to the UI thread.
 */
package com.quavetro.sdk.download;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavetro.sdk.EtvTextView;
import com.quavetro.sdk.R;
import com.quavetro.sdk.ui.EtvButton;

import java.lang.ref.WeakReference;

/**
 * 创建下载UI
 */
public class EtvDownloadFragment extends Fragment implements EtvDownloadService.Listener, View.OnClickListener {

    /**
     * Holds the completed fraction, where 1 means everything is downloaded; both the bar width and
     * the percent label multiply it rather than divide it.
     */
    public static final String KEY_PERCENT_COMPLETE = "percentCompleted";

    private float mPercentComplete;

    /**
     * 处理 bundle
     * @param pSavedState bundle
     */
    @Override
    public void onCreate(Bundle pSavedState) {
        super.onCreate(pSavedState);

        if(pSavedState!=null && pSavedState.containsKey(KEY_PERCENT_COMPLETE)) {
            // Saved state wins over the arguments; with neither, the fraction stays at its default
            // of zero.
            mPercentComplete = pSavedState.getFloat(KEY_PERCENT_COMPLETE);
        }
        else if(getArguments()!=null && getArguments().containsKey(KEY_PERCENT_COMPLETE)) {
            mPercentComplete = getArguments().getFloat(KEY_PERCENT_COMPLETE);
        }

        //service 状态通知
        EtvDownloadService.attachListener(this);

    }

    /**
     * 加载下载视图
     * @param pInflater view填充器
     * @param pContainer 父容器
     * @param pSavedState bundle
     * @return 填充视图
     */
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedState) {
        View view = pInflater.inflate(R.layout.fragment_download, pContainer, false);

        if(view != null) {
            View closeBtn = view.findViewById(R.id.downloadsClose);
            if(closeBtn != null) {
                ((EtvButton)closeBtn).setOnClickListener(this);
            }

            ImageView progressBar = (ImageView) view.findViewById(R.id.downloadProgressBar);
            if(progressBar != null) {
                //按屏幕宽度计算进度条宽度
                ViewGroup.LayoutParams params = progressBar.getLayoutParams();
                // The bar spans the screen width times the fraction, so 0.75 on a 1080-pixel-wide
                // screen gives 810 pixels.
                params.width = (int)(mPercentComplete * getActivity().getResources().getDisplayMetrics().widthPixels);
                progressBar.setLayoutParams(params);
            }

            View percentTextView = view.findViewById(R.id.downloadProgressPercent);
            if(percentTextView != null) {
                ((EtvTextView)percentTextView).setText(String.format("%d%%", (int)(mPercentComplete * 100)));
            }
        }

        return view;
    }

    /**
     * Shows the service's current progress once getView() returns the view.
     */
    @Override
    public void onViewCreated(View pView, Bundle pSavedState) {
        super.onViewCreated(pView, pSavedState);
        // Draws the service's current counts at once, because updates delivered before the view
        // existed were dropped by the null view check.
        onDownloadCompleted(EtvDownloadService.getCompletedDownloads(getActivity()), EtvDownloadService.getExpectedDownloads(getActivity()));
    }

    /**
     * 移除 service 状态监听
     */
    @Override
    public void onDestroy() {
        // Matches the attach in onCreate, so the service stops calling back once the fragment is
        // destroyed.
        EtvDownloadService.detachListener(this);

        super.onDestroy();
    }

    /**
     * 存储进度
     * @param pOutState bundle
     */
    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);

        if(pOutState==null) {
            pOutState = new Bundle();
        }

        pOutState.putFloat(KEY_PERCENT_COMPLETE, mPercentComplete);
    }

    /**
     * Only completion counts affect this screen, so the other service events are ignored.
     */
    @Override
    public void onDownloadsStarted(int pTitlesCount) {
        //NOP
    }

    /**
     * 更新进度
     * @param pCompleted 已完成数量
     * @param pExpectedTotal 预期总数
     */
    @Override
    public void onDownloadCompleted(final int pCompleted, final int pExpectedTotal) {
        //获取view
        View view = getView();

        // Without a view nothing is drawn, and the stored fraction is not updated either.
        if(view != null) {
            final ImageView progressBar = (ImageView) view.findViewById(R.id.downloadProgressBar);
            final EtvTextView percentTextView = (EtvTextView) view.findViewById(R.id.downloadProgressPercent);
            // The queued update reaches the fragment through a weak reference and is skipped if
            // the fragment has been collected.
            final WeakReference<EtvDownloadFragment> weakSelf = new WeakReference<>(EtvDownloadFragment.this);

            //在UI线程更新进度
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EtvDownloadFragment self = weakSelf.get();

                    //填充视图下载信息
                    if (self != null && progressBar != null && percentTextView != null) {
                        // A total of zero or less yields 0 instead of dividing by zero; 3 of 4
                        // gives 0.75, and 2 of 3 gives about 0.667, shown as 66% because the cast
                        // truncates.
                        self.mPercentComplete = pExpectedTotal > 0 ? 1f * pCompleted / pExpectedTotal : 0f;
                        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
                        params.width = (int) (self.mPercentComplete * self.getActivity().getResources().getDisplayMetrics().widthPixels);
                        progressBar.setLayoutParams(params);
                        percentTextView.setText(String.format("%d%%", (int) (self.mPercentComplete * 100)));
                    }
                }
            });
        }

    }

    @Override
    public void onDownloadsCanceled(EtvDownloadService.CancelReason pReason) {
        //NOP
    }

    @Override
    public void onDownloadsDeleted() {
        //NOP
    }

    @Override
    public void onAllDownloadsCompleted() {
        //NOP
    }

    @Override
    public void onClick(View pView) {
        if(pView.getId() == R.id.downloadsClose) {
            getActivity().onBackPressed();
        }
    }

}
