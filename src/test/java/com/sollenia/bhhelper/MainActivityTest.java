/*
 * Robolectric tests of the launched main activity. The first checks that creating the activity
 * unpacks the bundled web files into files/www, loads index.html from there and starts
 * MainService. The second drives the activity into and out of the background while the service
 * runs. It records the BackgroundEvents posted on the default EventBus, which should appear once
 * per flip and stop after the service is destroyed.
 */
package com.sollenia.bhhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.sollenia.TestSupport.appView;
import static com.sollenia.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sollenia.bhhelper.event.BackgroundEvent;
import com.sollenia.bhhelper.service.MainService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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

    public static class Recorder {
        /**
         * Events may be added on the thread that posts them while the test thread reads the list,
         * so a copy-on-write list is used.
         */
        final List<Boolean> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(BackgroundEvent event) {
            events.add(event.isInBackground());
        }
    }

    @Test
    public void serviceTellsEachBackgroundFlipOnce() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        try {
            // Pausing and stopping the only activity brings the started count to zero, which the
            // service reports as true; restarting it reports false.
            controller.pause().stop();
            waitFor(() -> recorder.events.size() == 1);
            controller.restart().resume();
            waitFor(() -> recorder.events.size() == 2);
            // The pause after the second event gives the timer time to post a duplicate if it
            // would, so the exact list proves each flip is told once.
            Thread.sleep(300);
            assertEquals(Arrays.asList(true, false), recorder.events);

            // Once the service is destroyed, its timer no longer tells flips.
            service.destroy();
            controller.pause().stop();
            Thread.sleep(300);
            assertEquals(Arrays.asList(true, false), recorder.events);
        } finally {
            // The default bus is process-wide, so the recorder is removed even when an assertion
            // fails.
            EventBus.getDefault().unregister(recorder);
        }
    }
}
