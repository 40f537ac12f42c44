/*
 * Fragment showing an update message with version, detail text and OK/Cancel buttons, forwarding
 * clicks to a Callback. initialize stores the data and callback and may run before or after the
 * view exists: refresh only touches views once onCreateView has inflated them, and onCreateView
 * calls refresh again. When force is true the split line and cancel button are hidden, leaving
 * only OK. uninitialize drops the callback so later clicks do nothing.
 */
package com.sollenia.bhhelper.updater;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sollenia.bhhelper.R;

/**
 * 提示碎片
 */

public class MessageFragment extends Fragment {

    private String mVersion;
    private String mDetail;
    private boolean mForce;
    private Callback mCallback;

    /**
     * Non-null once inflated; refresh uses it as the sign that the child view fields are set.
     */
    private View mRootView;
    private TextView mVersionText;
    private TextView mDetailText;
    private View mSplitView;
    private Button mOkButton;
    private Button mCancelButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // 加载视图
        if (mRootView == null) {
            // The inflated view is cached and reused on later onCreateView calls, so views are
            // looked up and listeners attached only once.
            mRootView = inflater.inflate(R.layout.fragment_updater_message, container, false);

            // 版本
            mVersionText = (TextView) mRootView.findViewById(R.id.version);

            // 详情
            mDetailText = (TextView) mRootView.findViewById(R.id.detail);

            // 分割线
            mSplitView = mRootView.findViewById(R.id.split);

            // 确定按钮
            mOkButton = (Button) mRootView.findViewById(R.id.ok);
            mOkButton.setOnClickListener(mOnClickListener);

            // 取消按钮
            mCancelButton = (Button) mRootView.findViewById(R.id.cancel);
            mCancelButton.setOnClickListener(mOnClickListener);
        }

        // 数据刷新
        refresh();

        return mRootView;
    }

    // 点击事件
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();
            switch (id) {

                // Both cases check mCallback because clicks can arrive before initialize or after
                // uninitialize.
                case R.id.ok:// 确定
                    if (mCallback != null)
                        mCallback.onOk();
                    break;

                case R.id.cancel:// 取消
                    if (mCallback != null)
                        mCallback.onCancel();
                    break;
            }

        }
    };

    // 初始化
    public void initialize(String version, String detail, boolean force, Callback callback) {

        // 保存参数
        mVersion = version;
        mDetail = detail;
        mForce = force;
        mCallback = callback;

        // 数据刷新
        refresh();
    }

    // 反初始化
    public void uninitialize() {

        // 解除回调
        mCallback = null;
    }

    // 数据刷新
    private void refresh() {

        // 加载完毕
        if (mRootView != null) {

            // 刷新版本
            mVersionText.setText(mVersion);

            // 刷新详情
            mDetailText.setText(mDetail);

            // 刷新分割线
            mSplitView.setVisibility(mForce ? View.GONE : View.VISIBLE);

            // 刷新取消按钮
            mCancelButton.setVisibility(mForce ? View.GONE : View.VISIBLE);
        }

    }

    // 回调
    public interface Callback {
        void onOk();// 确定
        void onCancel();// 取消
    }

}
