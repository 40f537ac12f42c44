/*
 * Robolectric tests of the updater's start-up check and its hot update, served by a MockWebServer
 * whose /www path is set as App.URL_HOT_UPDATE. Each test starts with a fresh Updater singleton
 * and a map of served files. The dispatcher holds every request until the mGo latch opens, so a
 * test can set up responses and the web view first. The tests cover repairing or resetting
 * files/www at launch, an update that downloads only changed files, and failing updates that leave
 * www untouched.
 */
package com.sollenia.bhhelper.updater;

import static com.sollenia.TestSupport.appView;
import static com.sollenia.TestSupport.field;
import static com.sollenia.TestSupport.resetUpdater;
import static com.sollenia.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollenia.bhhelper.App;
import com.sollenia.bhhelper.MainActivity;
import com.sollenia.bhhelper.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private final MockWebServer mServer = new MockWebServer();
    private final Map<String, MockResponse> mFiles = new HashMap<>();
    /**
     * Opened once with countDown; until then each request waits in the dispatcher for up to ten
     * seconds.
     */
    private final CountDownLatch mGo = new CountDownLatch(1);
    private File mWww;

    @Before
    public void setUp() throws Exception {
        // Without this, the Updater from an earlier test would be reused with its state.
        resetUpdater();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                mGo.await(10, TimeUnit.SECONDS);
                MockResponse response = mFiles.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        mServer.start();
        App.URL_HOT_UPDATE = mServer.url("/www").toString();
        mWww = new File(RuntimeEnvironment.getApplication().getFilesDir(), "files/www");
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private void serve(String path, String body) {
        // Keys match RecordedRequest.getPath, so serving js/app.js answers a request for
        // /www/js/app.js; unknown paths get 404.
        mFiles.put("/www/" + path, new MockResponse().setBody(body));
    }

    private static String md5(String s) {
        // Hashes the UTF-8 bytes with the updater's own Utils.hash, so manifest entries built here
        // match what the updater computes from the content.
        return Utils.hash(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean started() {
        try {
            // Read by reflection; the tests treat false as the update run having ended, whether it
            // succeeded or not.
            return (Boolean) field(Updater.class, Updater.getInstance(), "mStarted");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startCheckRollsBackOrUnpacksAfresh() throws Exception {
        App.URL_HOT_UPDATE = "";
        launch();
        String bundledIndex = read(new File(mWww, "index.html"));

        // Same version, index.html missing: the old/ copy comes back.
        File old = new File(mWww.getParentFile(), "old");
        Utils.saveFile(new File(old, "index.html"), "old page");
        Utils.saveFile(new File(old, "version.json"), "{\"webVersion\": \"0.9\"}");
        new File(mWww, "index.html").delete();
        // Rollback moves the old/ copy into www: its index returns and the old folder is gone.
        launch();
        assertEquals("old page", read(new File(mWww, "index.html")));
        assertFalse(old.exists());

        // Same version, version.json unreadable and no old/: unpacked afresh from the APK.
        Utils.saveFile(new File(mWww, "version.json"), "not json");
        launch();
        assertEquals(bundledIndex, read(new File(mWww, "index.html")));
        // The freshly unpacked version.json gives the bundled web version, 1.0.0.
        assertEquals("1.0.0", Updater.getInstance().getHotVersion());

        // Another APK version: www is reset even though it is whole.
        Utils.saveFile(new File(mWww, "extra.js"), "x");
        // A stored APK version that no longer matches the installed one makes the check wipe www
        // and unpack again, which drops extra.js.
        RuntimeEnvironment.getApplication().getSharedPreferences("Updater", Context.MODE_PRIVATE)
                .edit().putString("SP_KEY_APK_VERSION", "0.1(1)").commit();
        launch();
        assertFalse(new File(mWww, "extra.js").exists());
        assertTrue(new File(mWww, "cordova.js").exists());
    }

    @Test
    public void hotUpdateReusesUnchangedFilesAndDownloadsTheRest() throws Exception {
        MainActivity activity = launch();
        String index = read(new File(mWww, "index.html"));
        serve("version.json", "{\"webVersion\": \"2.0.0\"}");
        serve("chcp.manifest", "[{\"file\": \"index.html\", \"hash\": \"" + md5(index) + "\"},"
                + " {\"file\": \"js/app.js\", \"hash\": \"" + md5("app v2") + "\"}]");
        serve("js/app.js", "app v2");
        WebView webView = (WebView) appView(activity).getView();
        // Blanking the page first lets the later check prove that render reloaded the index URL
        // after the update.
        webView.loadUrl("about:blank");
        // Only now may the server answer the updater's requests.
        mGo.countDown();

        View root = activity.getFragmentManager().getFragments().get(0).getView();
        final TextView tips = root.findViewById(R.id.tips);
        waitFor(() -> "更新完成".equals(tips.getText().toString()));
        assertEquals(View.VISIBLE, root.findViewById(R.id.progress_layout).getVisibility());
        assertEquals("app v2", read(new File(mWww, "js/app.js")));
        assertEquals("2.0.0", Updater.getInstance().getHotVersion());
        // The pre-update index.html is kept under old/, the copy that the start-up check rolls
        // back to.
        assertEquals(index, read(new File(mWww.getParentFile(), "old/index.html")));
        waitFor(() -> Updater.getInstance().getIndexUrl().equals(shadowOf(webView).getLastLoadedUrl()));
        // index.html is not fetched because its manifest hash equals the local file's hash, so
        // only three requests are made.
        assertEquals(3, mServer.getRequestCount()); // version.json, chcp.manifest, js/app.js

        // After the update finishes, the updater clears mStarted and hides the overlay container
        // within four seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(started());
        assertEquals(View.GONE, ((View) root.getParent()).getVisibility());
    }

    @Test
    public void hotUpdateStopsOnErrorsAndKeepsWww() throws Exception {
        mGo.countDown();
        String manifestHead = "[{\"file\": \"";

        // Same version: nothing more is asked.
        serve("version.json", "{\"webVersion\": \"1.0.0\"}");
        launch();
        waitFor(() -> !started());
        // With the served version equal to the local 1.0.0, only version.json is requested.
        assertEquals(1, mServer.getRequestCount());

        serve("version.json", "{\"webVersion\": \"2.0.0\"}");
        // Each case makes one update fail: a body that does not match its hash, a path that climbs
        // out of www, an empty hash, or a dropped connection. The first three cases expect the
        // update-error toast and the last expects the network-error toast.
        String[][] cases = {
                // file, hash, served, toast
                {"js/app.js", md5("app v2"), "tampered", "资料包更新错误"},
                {"../evil.js", md5("evil"), "evil", "资料包更新错误"},
                {"js/app.js", "", "app v2", "资料包更新错误"},
                {"js/app.js", md5("app v2"), null, "网络错误"},
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            serve("chcp.manifest", manifestHead + c[0] + "\", \"hash\": \"" + c[1] + "\"}]");
            if (c[2] != null) serve(c[0], c[2]);
            else mFiles.put("/www/" + c[0], new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
            launch();
            waitFor(() -> !started() && ShadowToast.getTextOfLatestToast() != null);
            // The file path is the assertion message, so a failure names its case.
            assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
            assertEquals("1.0.0", Updater.getInstance().getHotVersion());
            assertFalse(new File(mWww, "js/app.js").exists());
        }
        RecordedRequest request;
        // Drains every recorded request without waiting. None may be for evil.js, which shows the
        // escaping path is rejected before any download.
        while ((request = mServer.takeRequest(0, TimeUnit.SECONDS)) != null) {
            assertFalse(request.getPath().endsWith("evil.js"));
        }
    }
}
