/*
 * Finishes the activity on a rightward swipe: the down position is kept, and on release the
 * activity closes if the horizontal move exceeds a third of the window width and also exceeds the
 * vertical move. For a 1080-pixel window, dx 400 with dy 100 finishes it; dx 300 does not.
 */
package com.sollenia.mrmodel;

import android.view.MotionEvent;

import org.apache.cordova.CordovaActivity;

/**
 * 右滑关闭的Activity
 */

public class SwipeActivity extends CordovaActivity {

    private float mDownX;
    private float mDownY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            // 向右滑过三分之一屏宽, 且以横向为主
            if (dx > getWindow().getDecorView().getWidth() / 3f && dx > Math.abs(dy)) {
                finish();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
