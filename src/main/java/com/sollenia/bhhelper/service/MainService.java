/*
 * Android service that polls App.isBackground every 100 ms on a Timer and posts a BackgroundEvent
 * on the default EventBus only when the value changes. onCreate seeds the stored state before the
 * timer starts, so the first tick posts nothing unless the state changed in between. start delays
 * startService through App's handler until the app is in the foreground. stop calls stopService
 * directly, and onDestroy cancels the timer.
 */
package com.sollenia.bhhelper.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.sollenia.bhhelper.App;
import com.sollenia.bhhelper.event.BackgroundEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * 主服务
 */

public class MainService extends Service {

    public static final String TAG = MainService.class.getSimpleName();

    protected static final int MAIN_TIMER_INTERVAL = 100;

    protected Timer mMainTimer;
    protected boolean mInBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // 在后台
        mInBackground = App.isBackground();

        // 主定时器
        mMainTimer = new Timer();
        // Fixed-rate schedule with no initial delay; checkInBackground runs on the Timer's own
        // thread, so events are posted from that thread.
        mMainTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkInBackground();
            }
        }, 0, MAIN_TIMER_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    // 启动
    public static void start(final Context context) {
        // The runnable re-posts itself with a 500 ms delay while the app is in the background,
        // with no retry limit, and starts the service on the first check that finds it in the
        // foreground.
        App.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {

                // 判断在前台
                if (App.isBackground()) {
                    // 稍后再试
                    App.getInstance().getHandler().postDelayed(this, 500);
                }

                // 启动服务
                else {
                    Intent intent = new Intent(context, MainService.class);
                    context.startService(intent);
                }

            }
        });
    }

    // 停止
    public static void stop(Context context) {
        Intent intent = new Intent(context, MainService.class);
        context.stopService(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMainTimer.cancel();
    }

    // 检查后台
    protected void checkInBackground() {

        // Example: stored false and current true posts BackgroundEvent(true); equal values post
        // nothing.
        boolean curInBackground = App.isBackground();

        // 后台 -> 前台
        if (mInBackground && !curInBackground)
            EventBus.getDefault().post(new BackgroundEvent(false));

            // 前台 -> 后台
        else if (!mInBackground && curInBackground)
            EventBus.getDefault().post(new BackgroundEvent(true));

        // 保存状态
        mInBackground = curInBackground;
    }

}
