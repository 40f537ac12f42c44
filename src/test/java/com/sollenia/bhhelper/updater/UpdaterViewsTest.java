/*
 * Robolectric tests of the updater's views and helpers. The overlay fragment in MainActivity is
 * driven by hand, with no update running, through its message, progress, hide and toast calls. The
 * stand-alone message and progress fragments are checked in a plain activity, and FixScaleLayout
 * is measured under several specs. Utils is exercised for plain downloads, a file download with
 * progress callbacks, and APK installation. Ring drawing is checked by recording arc sweeps and
 * text on a custom Canvas.
 */
package com.sollenia.bhhelper.updater;

import static com.sollenia.TestSupport.resetUpdater;
import static com.sollenia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.sollenia.bhhelper.App;
import com.sollenia.bhhelper.MainActivity;
import com.sollenia.bhhelper.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterViewsTest {

    /**
     * One second of main-looper time lets posted view updates run before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Draws the ring into a canvas that records the arc's sweep and the text. */
    private static List<Object> draw(CircleProgressView view) {
        final List<Object> drawn = new ArrayList<>();
        // Gives the view a 100x100 size so onDraw has bounds to draw in.
        view.layout(0, 0, 100, 100);
        // Only drawArc and drawText are overridden, so the list keeps each arc's sweep and each
        // string in drawing order.
        view.onDraw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) {
                drawn.add(sweep);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    @Test
    public void overlayShowsMessageForceAndProgress() throws Exception {
        resetUpdater();
        App.URL_HOT_UPDATE = ""; // no update runs: the overlay is driven by hand
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdaterFragment fragment = (UpdaterFragment) activity.getFragmentManager().getFragments().get(0);
        View root = fragment.getView();
        View container = (View) root.getParent();
        // The overlay starts hidden when no update runs.
        assertEquals(View.GONE, container.getVisibility());

        final List<String> clicks = new ArrayList<>();
        View.OnClickListener ok = v -> clicks.add("ok");
        View.OnClickListener cancel = v -> clicks.add("cancel");
        // With force false the cancel button is shown, and each button calls the listener passed
        // for it.
        fragment.showMessage("V2.0.0", "修复问题", false, ok, cancel);
        idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, visibility(root, R.id.message_layout));
        assertEquals("V2.0.0", text(root, R.id.version));
        assertEquals("修复问题", text(root, R.id.detail));
        assertEquals(View.VISIBLE, visibility(root, R.id.cancel));
        root.findViewById(R.id.ok).performClick();
        root.findViewById(R.id.cancel).performClick();
        assertEquals(List.of("ok", "cancel"), clicks);

        // Force true hides both the cancel button and the split beside it, and leaves ok in place.
        fragment.showMessage("V3.0.0", "", true, ok, cancel);
        idle();
        assertEquals(View.GONE, visibility(root, R.id.cancel));
        assertEquals(View.GONE, visibility(root, R.id.split));

        // A null second tip keeps tips2 hidden. Progress 0.25 draws a 90 degree sweep (0.25 × 360)
        // labelled 25%.
        fragment.showProgress("下载中", null);
        fragment.updateProgress(0.25f);
        idle();
        assertEquals(View.GONE, visibility(root, R.id.message_layout));
        assertEquals(View.VISIBLE, visibility(root, R.id.progress_layout));
        assertEquals("下载中", text(root, R.id.tips));
        assertEquals(View.GONE, visibility(root, R.id.tips2));
        CircleProgressView ring = root.findViewById(R.id.progress);
        assertEquals(List.of(90f, "25%"), draw(ring));

        // hide makes the whole overlay container GONE again.
        fragment.hide();
        idle();
        assertEquals(View.GONE, container.getVisibility());

        // A toast shows while the overlay is attached; one still posted when it is removed is dropped.
        fragment.toast("更新完成");
        idle();
        assertEquals("更新完成", ShadowToast.getTextOfLatestToast());
        fragment.toast("下载失败");
        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        idle();
        assertEquals("更新完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void standAloneMessageAndProgressFragments() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageFragment message = new MessageFragment();
        ProgressFragment progress = new ProgressFragment();
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, message).add(android.R.id.content, progress).commitNow();

        final List<String> calls = new ArrayList<>();
        // Force true here hides cancel and split, as it does in the overlay.
        message.initialize("V2.0.0", "detail", true, new MessageFragment.Callback() {
            @Override
            public void onOk() {
                calls.add("ok");
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        });
        View root = message.getView();
        assertEquals("V2.0.0", text(root, R.id.version));
        assertEquals(View.GONE, visibility(root, R.id.cancel));
        assertEquals(View.GONE, visibility(root, R.id.split));
        root.findViewById(R.id.ok).performClick();
        // performClick still reaches the hidden cancel button, so its callback fires. After
        // uninitialize the callback is gone and the ok click adds nothing.
        root.findViewById(R.id.cancel).performClick();
        message.uninitialize();
        root.findViewById(R.id.ok).performClick();
        assertEquals(List.of("ok", "cancel"), calls);

        root = progress.getView();
        // A new progress fragment shows its default message before any setMessage.
        assertEquals("准备中", text(root, R.id.msg));
        progress.setMessage("下载中");
        progress.setProgress(0.5f);
        assertEquals("下载中", text(root, R.id.msg));
        // Progress 0.5 gives a 180 degree sweep and the label 50%.
        assertEquals(List.of(180f, "50%"), draw((CircleProgressView) root.findViewById(R.id.progress)));
    }

    @Test
    public void fixScaleLayoutKeepsItsXmlRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FixScaleLayout layout = new FixScaleLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.whScale, "2").build());
        View child = new View(activity);
        layout.addView(child);

        // An exact width of 400 fixes the height at 200. An exact height of 100 sets the width to
        // 200 even though 400 is allowed. With both specs at most 400 by 300, width 400 gives
        // height 200, which fits within 300, so the width wins.
        int[][] cases = {
                // width spec, height spec, expected width, expected height
                {MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), 400, 200},
                {MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), 200, 100},
                {MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), 400, 200},
        };
        for (int[] c : cases) {
            layout.measure(c[0], c[1]);
            assertEquals(c[2], layout.getMeasuredWidth());
            assertEquals(c[3], layout.getMeasuredHeight());
            // The child is measured to the layout's height.
            assertEquals(c[3], child.getMeasuredHeight());
        }
    }

    @Test
    public void utilsDownloadAndInstall() throws Exception {
        MockWebServer server = new MockWebServer();
        // MockWebServer serves queued responses in order whatever the path. The four downloads
        // below therefore receive version, 404, apk bytes and 500 in that order, and the paths
        // only label the calls.
        server.enqueue(new MockResponse().setBody("version"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        server.enqueue(new MockResponse().setBody("apk bytes"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error page"));
        server.start();
        // Given only a URL, downloadFile returns the response body on success and null for an
        // error status.
        assertEquals("version", Utils.downloadFile(server.url("/v").toString()).string());
        assertNull(Utils.downloadFile(server.url("/missing").toString()));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final File apk = new File(activity.getExternalFilesDir("temp"), "bihe.apk");
        final List<Object> events = new ArrayList<>();
        Utils.DownloadListener listener = new Utils.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                events.add(progress);
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }
        };
        Utils.downloadFile(server.url("/apk").toString(), apk, listener);
        // The listener reports asynchronously, so the test waits for the outcome.
        waitFor(() -> events.contains("success"));
        // The last two events are the final progress of 100 and then success.
        assertEquals(List.of(100, "success"), events.subList(events.size() - 2, events.size()));
        assertEquals("apk bytes", new String(Files.readAllBytes(apk.toPath())));

        // An error status is a failure, not the file.
        events.clear();
        Utils.downloadFile(server.url("/apk").toString(), apk, listener);
        waitFor(() -> events.contains("failed"));
        assertFalse(events.contains("success"));

        server.shutdown();
        events.clear();
        Utils.downloadFile(server.url("/apk").toString(), apk, listener);
        // With the server shut down the connection fails, and that is also reported as failed.
        waitFor(() -> events.contains("failed"));

        // installAPK opens the file with ACTION_VIEW and the package-archive MIME type through a
        // content URI under the opener.provider authority, then kills the app's own process.
        Utils.installAPK(activity, apk);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.sollenia.bhhelper.opener.provider", intent.getData().getAuthority());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
