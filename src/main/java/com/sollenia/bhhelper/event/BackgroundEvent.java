/*
 * Event object holding a single background flag, set once in the constructor and read through
 * isInBackground.
 */
package com.sollenia.bhhelper.event;

/**
 * 后台事件
 */

public class BackgroundEvent {

    private boolean mInBackground = false;

    public BackgroundEvent(boolean inBackground) {
        mInBackground = inBackground;
    }

    // 是否在后台
    public boolean isInBackground() {
        return mInBackground;
    }

}
