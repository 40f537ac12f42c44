/*
 * Fragment holding a CircleProgressView and a message line. setProgress and setMessage store their
 * value and push it to the views only after inflation, and onCreateView applies the stored values,
 * so the setters may be called before the view exists.
 */
package com.sollenia.bhhelper.updater;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollenia.bhhelper.R;

/**
 * 进度碎片
 */

public class ProgressFragment extends Fragment {

    /**
     * Passed straight to CircleProgressView, which reads it as a 0 to 1 fraction.
     */
    private float mProgress = 0f;
    /**
     * Shown until setMessage replaces it.
     */
    private String mMessage = "准备中";

    private View mRootView;
    private CircleProgressView mProgressView;
    private TextView mMessageText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // 加载视图
        if (mRootView == null) {
            // Inflated once and reused on later onCreateView calls, keeping the same child view
            // references.
            mRootView = inflater.inflate(R.layout.fragment_updater_progress, container, false);

            // 进度视图
            mProgressView = (CircleProgressView) mRootView.findViewById(R.id.progress);

            // 提示文字
            mMessageText = (TextView) mRootView.findViewById(R.id.msg);
        }

        // 数据刷新
        refresh();

        return mRootView;
    }

    // 设置进度
    public void setProgress(float progress) {

        // 保存参数
        mProgress = progress;

        // 刷新数据
        refresh();
    }

    // 设置消息
    public void setMessage(String message) {

        // 保存参数
        mMessage = message;

        // 刷新数据
        refresh();
    }

    // 数据刷新
    private void refresh() {

        // 加载完毕
        if (mRootView != null) {

            // 刷新进度
            mProgressView.setProgress(mProgress);

            // 刷新消息
            mMessageText.setText(mMessage);
        }

    }

}
