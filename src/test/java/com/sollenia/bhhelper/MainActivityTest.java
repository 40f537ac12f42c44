package com.sollenia.bhhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sollenia.bhhelper.service.MainService;

import java.io.File;
import java.time.Duration;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static CordovaWebView appView(CordovaActivity activity) throws Exception {
        java.lang.reflect.Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        return (CordovaWebView) f.get(activity);
    }

    @Test
    public void launchUnpacksBundleLoadsIndexAndStartsService() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        File www = new File(activity.getFilesDir(), "files/www");
        assertTrue(new File(www, "index.html").length() > 0);
        assertTrue(new File(www, "cordova.js").length() > 0);
        WebView webView = (WebView) appView(activity).getView();
        assertEquals("file://" + new File(www, "index.html").getAbsolutePath(),
                shadowOf(webView).getLastLoadedUrl());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
    }
}
