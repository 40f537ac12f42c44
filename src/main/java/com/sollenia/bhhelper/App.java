/*
 * Keeps the process-wide application object that other code reads statically: the instance behind
 * getInstance and getContext, a Handler on the main looper, the hot-update URL taken from a string
 * resource, and a count of started activities. onCreate sets all of these, so getInstance and
 * getContext return null until it has run.
 */
package com.sollenia.bhhelper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sollenia.mrmodel.WifiHelpler;

/**
 * 应用
 */

public class App extends Application {

    public static final String TAG = App.class.getSimpleName();

    // 是否启用热更新
    public static final boolean DEBUG_UPDATE = true;

    // 热更新地址
    public static String URL_HOT_UPDATE;

    private static App sInstance;

    private Handler mHandler;

    // 已启动的Activity数量
    // MainService 的定时器线程读取
    private volatile int mStartedActivityCount = 0;

    public static App getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mHandler = new Handler(Looper.getMainLooper());
        URL_HOT_UPDATE = getString(R.string.url_hot_update);

        WifiHelpler.initialize(this);

        // 统计前台Activity
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Each onStart is matched by one onStop, so the count equals the activities now
                // started: one visible activity gives 1, and stopping it brings the count back to
                // 0.
                mStartedActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public Handler getHandler() {
        return mHandler;
    }

    public String getAppPackageName() {
        return getPackageName();
    }

    // 是否在后台
    public static boolean isBackground() {
        // The count is volatile, so a reader on another thread sees the latest value; zero means
        // no activity is started.
        return sInstance.mStartedActivityCount == 0;
    }
}
