/*
 * Shows an app-update prompt (version, details, OK and optional cancel) or a download progress
 * panel over a fading mask, inside the container the fragment is placed in. Callers use the public
 * methods, which only pass state to the inner ModelView. ModelView keeps that state and posts a
 * refresh to mHandler, so the view work runs on the handler's thread even when the caller is a
 * background download callback. Calls made before onCreateView only store state, and onCreateView
 * then renders it once with no animation. The container is hidden at first and becomes visible
 * only while a panel is shown.
 */
package com.sollenia.bhhelper.updater;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sollenia.bhhelper.R;

/**
 * Both panels share one mask and container, and ModelView's flags decide which panel is showing,
 * if any.
 */
public class UpdaterFragment extends Fragment {
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, and every post in
     * this class runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Created with the fragment, so state can be set before any view exists.
     */
    private final ModelView mModelView = new ModelView();

    // region 视图控件
    private ViewGroup mContainerView;
    /**
     * Cached after the first inflation, so a later onCreateView returns the same tree without
     * rebinding views or rerunning the initial refresh.
     */
    private View mRootView;
    /**
     * Its alpha is animated to 1 when a panel shows and to 0 before the container is hidden.
     */
    private View mMaskView;
    private View mMessageLayout;
    private TextView mVersionText;
    private TextView mDetailText;
    private View mSplitView;
    private Button mOkButton;
    private Button mCancelButton;
    private View mProgressLayout;
    private CircleProgressView mProgressView;
    private TextView mProgressTipsText;
    private TextView mProgressTips2Text;
    // endregion

    // region 事件处理
    /**
     * 单击控件事件
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        // Setting a listener makes the root clickable, so it takes touches that would otherwise
        // reach views behind the overlay.
        @Override
        public void onClick(View v) {
            // The switch has no cases, so a click does nothing beyond being taken.
            switch (v.getId()) {
                // Todo：根据ID处理事件
            }
        }
    };
    // endregion

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Stored on every call because ModelView shows and hides this container, not the
        // fragment's own root.
        mContainerView = container;
        // Inflates only on the first call, so all view fields are bound together or not at all.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_updater, container, false);

            // region 控件事件

            mRootView.setOnClickListener(mOnClickListener);

            // endregion

            // region 初始化控件
            mMaskView = mRootView.findViewById(R.id.mask);
            mMessageLayout = mRootView.findViewById(R.id.message_layout);
            mVersionText = (TextView) mRootView.findViewById(R.id.version);
            mDetailText = (TextView) mRootView.findViewById(R.id.detail);
            mSplitView = mRootView.findViewById(R.id.split);
            mOkButton = (Button) mRootView.findViewById(R.id.ok);
            mCancelButton = (Button) mRootView.findViewById(R.id.cancel);
            mProgressLayout = mRootView.findViewById(R.id.progress_layout);
            mProgressView = (CircleProgressView) mRootView.findViewById(R.id.progress);
            mProgressTipsText = (TextView) mRootView.findViewById(R.id.tips);
            mProgressTips2Text = (TextView) mRootView.findViewById(R.id.tips2);
            // endregion

            // region 其它
            mContainerView.setVisibility(View.GONE);
            // Draws any state set before the views existed. With zero duration it appears at once,
            // and if neither flag is set it runs the hide branch, which keeps the container
            // hidden.
            mModelView.refresh(0);
            // endregion
        }
        return mRootView;
    }

    /**
     * 显示消息框
     *
     * @param version 版本名
     * @param detail 详细信息
     * @param force 是否强制更新
     * @param ok 确定事件回调
     * @param cancel 取消事件回调
     */
    public void showMessage(String version, String detail, boolean force, View.OnClickListener ok, View.OnClickListener cancel) {
        // Safe to call from any thread, because the view update is posted, and the same holds for
        // the forwarders below.
        mModelView.showMessage(version, detail, force, ok, cancel);
    }

    /**
     * 显示进度释进框
     *
     * @param message 消息
     * @param message2 第二消息或分类标题
     */
    public void showProgress(String message, String message2) {
        mModelView.showProgress(message, message2);
    }

    /**
     * 更新进度条进度
     *
     * @param progress 进度值( 0 - 100 )
     */
    public void updateProgress(float progress) {
        mModelView.updateProgress(progress);
    }

    /**
     * 更新进度消息
     *
     * @param message 消息
     */
    public void updateProgressMessage(String message) {
        mModelView.updateProgressMessage(message);
    }

    /**
     * 隐藏对话框
     */
    public void hide() {
        mModelView.hide();
    }

    /**
     * 显示Toast消息
     *
     * @param message 消息文本
     */
    public void toast(final String message) {
        // Posted so it can be called from worker threads. The activity check runs when the post
        // executes, since the fragment may have been detached by then.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 已离开界面则不再提示
                if (getActivity() != null) Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // region 视图模型



    /**
     * 视图模型
     * 更新数据则自动更新界面
     */
    private class ModelView {
        /**
         * Field defaults shown until the first showMessage or showProgress.
         */
        private String Version = "V0.0.0";
        private String Detail = "";
        private float Progress = 0f;
        private String Message = "";
        private String Message2 = "";
        private boolean Force = false;
        private View.OnClickListener Ok = null;
        private View.OnClickListener Cancel = null;
        /**
         * At most one of these two flags is set by the public methods. If both were set, refresh
         * would favour the message panel.
         */
        private boolean ShowMessage = false;
        private boolean ShowProgress = false;

        public ModelView() {

        }

        /**
         * Fades the mask in over a fixed 300 ms, whatever duration refresh uses.
         */
        private void show() {
            mMaskView.animate().alpha(1).setDuration(300);
            mContainerView.setVisibility(View.VISIBLE);
        }

        /**
         * Shrinks to 0.7 and fades out, then marks the panel GONE at the end. refresh uses GONE to
         * decide whether to replay the pop-in.
         */
        private void hideMessage(long duration) {
            mMessageLayout.animate().alpha(0).scaleX(0.7f).scaleY(0.7f).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mMessageLayout.setVisibility(View.GONE);
                }
            });
        }

        private void hideProgress(long duration) {
            mProgressLayout.animate().alpha(0).scaleX(0.7f).scaleY(0.7f).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mProgressLayout.setVisibility(View.GONE);
                }
            });
        }

        /**
         * 显示消息框
         * @param version 版本名
         * @param detail 详细信息
         * @param force 是否强制更新
         * @param ok 确定事件回调
         * @param cancel 取消事件回调
         */
        public void showMessage(String version, String detail, boolean force, View.OnClickListener ok, View.OnClickListener cancel) {
            // Stores the listeners now, and refresh attaches them to the buttons.
            this.Version = version;
            this.Detail = detail;
            this.Force = force;
            this.Ok = ok;
            this.Cancel = cancel;

            this.ShowMessage = true;
            // Clearing the other flag makes refresh hide the progress panel.
            this.ShowProgress = false;

            refresh();
        }

        /**
         * 显示进度条
         * @param message 消息
         * @param message2 第二消息或分类标题
         */
        public void showProgress(String message, String message2) {
            this.Message = message;
            this.Message2 = message2;
            // Each new progress session starts from 0.
            this.Progress = 0;

            this.ShowMessage = false;
            this.ShowProgress = true;

            refresh();
        }

        /**
         * 更新进度值
         * @param progress 进度值( 0 - 100 )
         */
        public void updateProgress(float progress) {
            // The field is set at once, and the posted runnable reads it when it runs, so a burst
            // of calls ends showing the newest value.
            Progress = progress;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Null until onCreateView binds the views. Progress set earlier is still drawn
                    // by the initial refresh.
                    if (mProgressView != null) mProgressView.setProgress(Progress);
                }
            });
        }

        /**
         * 更新进度消息
         * @param message 消息
         */
        public void updateProgressMessage(String message) {
            // As with progress, the posted text is read from the field at run time, not from this
            // argument.
            this.Message = message;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressTipsText != null) mProgressTipsText.setText(Message);
                }
            });
        }

        /**
         * 隐藏消息与进度条
         */
        public void hide() {
            this.ShowMessage = false;
            this.ShowProgress = false;
            refresh();
        }

        /**
         * 刷新视图
         */
        public void refresh() {
            // Default animation length is 300 ms.
            refresh(300);
        }

        /**
         * 刷新视图
         * @param duration 动画时长
         */
        public void refresh(final long duration) {
            // Before inflation nothing is posted, and onCreateView later calls refresh(0) to catch
            // up.
            if (mRootView != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ShowMessage) {
                            mVersionText.setText(Version);
                            mDetailText.setText(Detail);
                            // A forced update hides the divider and cancel button, leaving only
                            // OK.
                            mSplitView.setVisibility(Force ? View.GONE : View.VISIBLE);
                            mCancelButton.setVisibility(Force ? View.GONE : View.VISIBLE);
                            mOkButton.setOnClickListener(Ok);
                            mCancelButton.setOnClickListener(Cancel);

                            mMessageLayout.animate().alpha(1).setDuration(duration);
                            // The pop-in plays only when the panel was GONE, so a second
                            // showMessage while it is visible just updates the text.
                            if (mMessageLayout.getVisibility() == View.GONE) {
                                mMessageLayout.setVisibility(View.VISIBLE);
                                // Grows to 1.05 over duration, then settles to 1 over duration/3.
                                // With the default 300 ms that is 300 ms up and 100 ms back.
                                mMessageLayout.animate().scaleX(1.05f).scaleY(1.05f).setDuration(duration).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMessageLayout.animate().scaleX(1f).scaleY(1f).setDuration(duration / 3);
                                    }
                                });
                            }
                            // Hides the other panel so only one is visible at a time.
                            hideProgress(duration);
                            show();
                        } else if (ShowProgress) {
                            mProgressView.setProgress(Progress);
                            mProgressTipsText.setText(Message);
                            // A null second message hides that line, and an empty string keeps it
                            // visible.
                            mProgressTips2Text.setVisibility(Message2 == null ? View.GONE : View.VISIBLE);
                            mProgressTips2Text.setText(Message2);

                            mProgressLayout.animate().alpha(1).setDuration(duration);
                            if (mProgressLayout.getVisibility() == View.GONE) {
                                mProgressLayout.setVisibility(View.VISIBLE);
                                mProgressLayout.animate().scaleX(1.05f).scaleY(1.05f).setDuration(duration).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same settle step as the message panel: duration/3, 100
                                        // ms at the default.
                                        mProgressLayout.animate().scaleX(1f).scaleY(1f).setDuration(duration / 3);
                                    }
                                });
                            }
                            hideMessage(duration);
                            show();
                        } else {
                            // Both panels shrink out while the mask fades. The container goes GONE
                            // only after the mask animation ends.
                            mContainerView.setEnabled(false);
                            hideMessage(duration);
                            hideProgress(duration);
                            mMaskView.animate().alpha(0).setDuration(duration).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mContainerView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            }
        }

    }
    // endregion
}
