/*
 * Static helpers for the status bar: one looks up its height from the platform's dimension
 * resource, and two reflective routes switch its icons to the dark form where a vendor window flag
 * exists. Each route returns false instead of throwing when its class, field or method is absent.
 */
package com.sollenia.utils;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 系统工具
 */

public class AndroidUtil {

    /**
     * 状态栏高度(像素)
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // An id of 0 means the resource does not exist, so the height falls back to 0.
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * MIUI状态栏深色图标
     *
     * @return 是否设置成功
     */
    public static boolean MIUISetStatusBarLightMode(Window window, boolean dark) {
        if (window == null) return false;
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value and a mask. Passing the flag as the mask, with either
            // the flag or 0 as the value, sets or clears only that bit and leaves the others
            // untouched.
            setExtraFlags.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Flyme状态栏深色图标
     *
     * @return 是否设置成功
     */
    public static boolean FlymeSetStatusBarLightMode(Window window, boolean dark) {
        if (window == null) return false;
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            // Read-modify-write of one bit: with value 0b0100 and bit 0b0001, dark gives 0b0101
            // and light gives 0b0100.
            meizuFlags.setInt(lp, dark ? value | bit : value & ~bit);
            // The changed params take effect only once they are written back to the window.
            window.setAttributes(lp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
