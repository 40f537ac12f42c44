/*
 * Inflates a row of three circle views into this FrameLayout and pulses them in a staggered wave
 * for as long as its timer runs. A java.util.Timer ticks every 1500 ms on its own background
 * thread. Each tick posts work to a Handler, which builds three AnimatorSets that fade a circle to
 * 0.3 alpha and shrink it to 0.6 scale, then restore it. A non-null mAnimTimer marks a running
 * loop, so startAnim does nothing while one exists, and stopAnim clears it.
 */
package com.sollenia.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.bgycc.bihehelper.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingView extends FrameLayout {

    private static final String CLASS_SIMPLE_NAME = LoadingView.class.getSimpleName();

    private static final String TAG = CLASS_SIMPLE_NAME;
    protected View mCircle1View;
    protected View mCircle2View;
    protected View mCircle3View;

    /**
     * Created with no arguments inside init, so it is bound to the Looper of the thread that built
     * this view. The animator work posted to it therefore runs there, not on the timer thread.
     */
    protected Handler mHandler;
    /**
     * Null means no loop is scheduled. startAnim creates it, and stopAnim cancels it and sets it
     * back to null.
     */
    protected Timer mAnimTimer;
    public LoadingView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public LoadingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LoadingView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }
    /**
     * attrs is not read here. Inflating with attachToRoot true makes the circles children of this
     * view, so findViewById can resolve them right after.
     */
    protected void init(Context context, AttributeSet attrs){
        LayoutInflater.from(context).inflate(R.layout.view_loading, this, true);

        mHandler = new Handler();

        mCircle1View = findViewById(R.id.circle_1);
        mCircle2View = findViewById(R.id.circle_2);
        mCircle3View = findViewById(R.id.circle_3);

        // Starts the loop while the view is still being constructed, before it is attached. The
        // later call from onAttachedToWindow then finds mAnimTimer set and does nothing.
        startAnim();

    }
    protected void startAnim(){

        if(mAnimTimer == null){
            mAnimTimer = new Timer();
            // A delay of 0 fires the first tick at once, then every 1500 ms.
            mAnimTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AnimatorSet animSet1 = new AnimatorSet();
                            // Each keyframe list starts and ends at 1, so every circle returns to
                            // full size and opacity at the end of a set.
                            animSet1.playTogether(
                                    ObjectAnimator.ofFloat(mCircle1View, View.ALPHA, 1f, 0.3f, 1f),
                                    ObjectAnimator.ofFloat(mCircle1View, View.SCALE_X, 1f, 0.6f, 1f),
                                    ObjectAnimator.ofFloat(mCircle1View, View.SCALE_Y, 1f, 0.6f, 1f));
                            animSet1.setInterpolator(new DecelerateInterpolator());
                            // Circle 1 runs 0–900 ms, circle 2 runs 250–1150 ms and circle 3 runs
                            // 500–1400 ms. That leaves 100 ms idle before the next tick, so one
                            // tick's animations do not overlap the next tick's.
                            animSet1.setDuration(900);
                            animSet1.start();

                            AnimatorSet animSet2 = new AnimatorSet();
                            animSet2.playTogether(
                                    ObjectAnimator.ofFloat(mCircle2View, View.ALPHA, 1f, 0.3f, 1f),
                                    ObjectAnimator.ofFloat(mCircle2View, View.SCALE_X, 1f, 0.6f, 1f),
                                    ObjectAnimator.ofFloat(mCircle2View, View.SCALE_Y, 1f, 0.6f, 1f));
                            animSet2.setInterpolator(new DecelerateInterpolator());
                            animSet2.setStartDelay(250);
                            animSet2.setDuration(900);
                            animSet2.start();

                            AnimatorSet animSet3 = new AnimatorSet();
                            animSet3.playTogether(
                                    ObjectAnimator.ofFloat(mCircle3View, View.ALPHA, 1f, 0.3f, 1f),
                                    ObjectAnimator.ofFloat(mCircle3View, View.SCALE_X, 1f, 0.6f, 1f),
                                    ObjectAnimator.ofFloat(mCircle3View, View.SCALE_Y, 1f, 0.6f, 1f));
                            animSet3.setInterpolator(new DecelerateInterpolator());
                            animSet3.setStartDelay(500);
                            animSet3.setDuration(900);
                            animSet3.start();
                        }
                    });
                }
            }, 0, 1500);
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the loop after a detach. The null guard in startAnim stops a second Timer from
        // being created.
        startAnim();
    }

    @Override
    protected void onDetachedFromWindow() {
        // 移出窗口(界面关闭)时停止定时器, 重新加入时再启动
        stopAnim();
        super.onDetachedFromWindow();
    }

    protected void stopAnim(){
        if(mAnimTimer != null){
            // Stops future ticks only. A Runnable already posted to mHandler still runs once.
            mAnimTimer.cancel();
            // A cancelled Timer cannot schedule again, so clearing the field lets startAnim build
            // a fresh one.
            mAnimTimer = null;
        }
    }
}
