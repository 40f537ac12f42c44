/*
 * Robolectric tests launch OutLinkActivity with an intent carrying a url, a title, a bar flag and
 * a link type, then check its web view, title bar, loading overlay, window flags and touch
 * handling. JUnit runs setUp before each test, so MainActivity is always set up first. Helpers
 * build the intent, advance the main looper's clock, read the close image's source resource and
 * send a two-event swipe. For animation checks, ShadowChoreographer is paused so frames advance
 * only as idleFor moves the clock.
 */
package com.sollenia.mrmodel;

import static com.sollenia.TestSupport.appView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bgycc.bihehelper.R;
import com.sollenia.bhhelper.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class OutLinkActivityTest {

    /**
     * Shared by the launch intent and by the assertions on the last loaded URL and the page
     * callbacks.
     */
    private static final String URL = "https://example.com/page";

    @Before
    public void setUp() {
        // As in the app, the main page (and its updater) comes first.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Returns the controller after setup() so a test can later destroy the activity; open keeps
     * only the activity.
     */
    private static ActivityController<OutLinkActivity> launch(boolean useActionBar, String linkType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutLinkActivity.class)
                .putExtra("url", URL)
                .putExtra("title", "标题")
                .putExtra("useActionBar", useActionBar)
                .putExtra("linkType", linkType);
        return Robolectric.buildActivity(OutLinkActivity.class, intent).setup();
    }

    private static OutLinkActivity open(boolean useActionBar, String linkType) {
        return launch(useActionBar, linkType).get();
    }

    /**
     * Advances the main looper's fake clock by millis and runs every task due in that span.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gives the drawable resource id the close image was created from, for comparison with
     * R.drawable ids.
     */
    private static int imageRes(OutLinkActivity activity) {
        ImageView image = activity.findViewById(R.id.close_img);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pageWithBarShowsTitleIconsBackAndClose() throws Exception {
        OutLinkActivity activity = open(true, "");
        WebView webView = (WebView) appView(activity).getView();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" com.sollenia.bhhelper/1.0.0.1 (MAIN)"));
        assertEquals("标题", ((TextView) activity.findViewById(org.xwalk.core.R.id.title)).getText().toString());
        assertEquals(R.drawable.ic_bar_phone, imageRes(activity));
        View back = activity.findViewById(R.id.back);
        View loading = activity.findViewById(R.id.loading);
        // Before any page finishes loading, back is invisible (alpha 0) and disabled.
        assertEquals(0f, back.getAlpha(), 0f);
        assertFalse(back.isEnabled());

        // The page loads with history: the overlay fades out and back appears, then goes back.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // History is set before the callbacks, so the finished page can report that it can go
        // back.
        shadowOf(webView).setCanGoBack(true);
        client.onPageStarted(webView, URL, null);
        client.onPageFinished(webView, URL);
        // Two seconds of clock let both fades complete.
        idleFor(2000);
        assertEquals(0f, loading.getAlpha(), 0f);
        assertEquals(1f, back.getAlpha(), 0f);
        back.performClick();
        // With history, back calls goBack exactly once and leaves the activity open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // During a load the overlay fades in at once (frames now follow the clock) and back closes the page.
        ShadowChoreographer.setPaused(true);
        client.onPageStarted(webView, URL, null);
        // Twelve separate 50 ms steps (600 ms in all) let paused frames run one by one, which a
        // single long idle would not.
        for (int i = 0; i < 12; i++) {
            idleFor(50);
        }
        assertEquals(1f, loading.getAlpha(), 0f);
        back.performClick();
        assertTrue(activity.isFinishing());
        // Closing from back queues slide_right_out as the exit transition.
        assertEquals(R.anim.slide_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());

        // Link type "close" swaps the bar icon to the close drawable, and tapping close finishes
        // the page.
        activity = open(true, "close");
        assertEquals(R.drawable.ic_bar_close, imageRes(activity));
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageWithoutBarIsTranslucentAndPadsContentToTheFitView() throws Exception {
        ActivityController<OutLinkActivity> controller = launch(false, "");
        OutLinkActivity activity = controller.get();
        // Masks the window flags to test only the translucent-status bit.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        ViewGroup content = activity.findViewById(R.id.content);
        View fit = activity.findViewById(R.id.fit);
        assertEquals(0, content.getPaddingBottom());

        // The fit view shrinks (as when the keyboard shows): the content keeps above it.
        ViewGroup.LayoutParams params = fit.getLayoutParams();
        // Example: if content is 1000 px tall, fit becomes 900 px, and the expected bottom padding
        // is the 100 px difference.
        params.height = content.getHeight() - 100;
        fit.setLayoutParams(params);
        idleFor(100);
        assertEquals(100, content.getPaddingBottom());

        // The loading dots pulse one after another (frames now follow the clock).
        ShadowChoreographer.setPaused(true);
        View circle1 = activity.findViewById(R.id.circle_1);
        View circle3 = activity.findViewById(R.id.circle_3);
        // Up to 200 steps (10 s of clock, about 4 s of wall time) until the first dot dims; the
        // sleep lets real time pass as well.
        for (int i = 0; i < 200 && circle1.getAlpha() == 1f; i++) {
            idleFor(50);
            Thread.sleep(20);
        }
        assertTrue(circle1.getAlpha() < 1f);
        // The third dot still at full alpha shows the dots are not pulsing together.
        assertEquals(1f, circle3.getAlpha(), 0f);

        // Once the page is destroyed no new pulse starts.
        controller.destroy();
        // Clock and wall time both run past any pulse already in progress, then six more frames
        // run; the first dot back at 1 means no pulse restarted.
        idleFor(2000);
        Thread.sleep(1600);
        for (int i = 0; i < 6; i++) {
            idleFor(50);
        }
        assertEquals(1f, circle1.getAlpha(), 0f);
    }

    @Test
    public void rightwardSwipeClosesThePage() {
        OutLinkActivity activity = open(true, "");
        int width = activity.getWindow().getDecorView().getWidth();
        // A 30 px drag leaves the page open; a drag across nearly the whole width finishes it.
        swipe(activity, 10, 40);
        assertFalse(activity.isFinishing());
        swipe(activity, 10, width - 10);
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends only a down at (fromX, 300) at time 0 and an up at (toX, 310) at 100 ms, with no move
     * events between.
     */
    private static void swipe(OutLinkActivity activity, float fromX, float toX) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 310, 0));
    }
}
