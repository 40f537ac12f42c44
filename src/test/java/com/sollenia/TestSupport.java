package com.sollenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollenia.bhhelper.updater.Updater;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/** Shared test plumbing: reaching protected/private state and waiting for background work. */
public class TestSupport {

    public static Object field(Class<?> cls, Object target, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Updater is a process-wide singleton: a test that needs a fresh one drops the old. */
    public static void resetUpdater() throws Exception {
        Field f = Updater.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    public static CordovaWebView appView(CordovaActivity activity) throws Exception {
        return (CordovaWebView) field(CordovaActivity.class, activity, "appView");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
