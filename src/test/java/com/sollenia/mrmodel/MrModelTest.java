/*
 * Robolectric tests of the MrModel Cordova plugin, taken from a launched MainActivity's plugin
 * manager. Each action is called the way the page would call it, with its arguments packed into a
 * JSONArray. The last PluginResult is captured by a CallbackContext that only records it. The
 * tests cover navigation between activities, app information, toasts, Wi-Fi state and connection,
 * cache size and clearing, and reading and clearing a clipboard code.
 */
package com.sollenia.mrmodel;

import static com.sollenia.TestSupport.appView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sollenia.bhhelper.MainActivity;
import com.sollenia.bhhelper.updater.Utils;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MrModelTest {

    /**
     * Statuses are compared as ordinals because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private MainActivity mActivity;
    private CordovaPlugin mPlugin;
    private PluginResult mResult;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mPlugin = appView(mActivity).getPluginManager().getPlugin("MrModel");
    }

    /** Runs an action as the page's cordova.exec would and keeps its last answer. */
    private boolean exec(String action, Object... args) throws Exception {
        mResult = null;
        // The CallbackContext has no web view and only records the result; execute's boolean tells
        // whether the action name is handled.
        return mPlugin.execute(action, new JSONArray(args), new CallbackContext("id", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                mResult = pluginResult;
            }
        });
    }

    private void assertAnswer(int status, String message) {
        assertEquals(status, mResult.getStatus());
        // String messages are read with getStrMessage and other kinds with getMessage, so both are
        // compared as plain text.
        assertEquals(message, mResult.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                ? mResult.getStrMessage() : mResult.getMessage());
    }

    private void topActivity(Class<?> cls) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(mActivity, cls);
        // A fake running-task list makes the plugin see cls as the top activity.
        shadowOf((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    @Test
    public void navigationActions() throws Exception {
        topActivity(MainActivity.class);
        exec("isMainController");
        assertAnswer(OK, "main");
        topActivity(OutLinkActivity.class);
        exec("isMainController");
        assertAnswer(OK, "other");

        // A malformed JSON string is answered with an error result, not an exception.
        exec("toOutterLink", "{url: broken");
        assertAnswer(ERROR, "数据解析错误");
        exec("toOutterLink", "{\"url\": \"https://example.com/a\", \"title\": \"A\", \"useActionBar\": false, \"linkType\": \"close\"}");
        assertAnswer(OK, "OK");
        Intent link = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(OutLinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://example.com/a", link.getStringExtra("url"));
        assertEquals("A", link.getStringExtra("title"));
        assertFalse(link.getBooleanExtra("useActionBar", true));
        assertEquals("close", link.getStringExtra("linkType"));

        // Building the page from the captured intent puts an OutLinkActivity in place for
        // backToNative to finish.
        OutLinkActivity page = Robolectric.buildActivity(OutLinkActivity.class, link).setup().get();
        exec("backToNative");
        assertAnswer(OK, "OK");
        // The looper is idled before the check, so a finish posted to the main thread has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());

        exec("backToMainController");
        Intent main = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP returns to the existing MainActivity rather than stacking a new one.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void appInfoToastAndUnknownAction() throws Exception {
        exec("readAppVersion");
        assertAnswer(OK, "1.0.0");
        exec("getProjectInfo");
        assertAnswer(OK, "com.sollenia.bhhelper");
        exec("getStatusBarHeight");
        // The value is the status bar height in pixels that the test device reports.
        assertAnswer(OK, "24");

        // downLoadUrl is handled, returning true, and shows the URL as a toast.
        assertTrue(exec("downLoadUrl", "https://example.com/file.zip"));
        assertEquals("https://example.com/file.zip", ShadowToast.getTextOfLatestToast());
        // Unknown actions return false, which Cordova treats as an invalid action.
        assertFalse(exec("noSuchAction"));
    }

    @Test
    public void wifiActions() throws Exception {
        WifiManager wifi = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{10, 0, 0, 5}));
        shadowOf(info).setRssi(-50);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100000A;
        shadowOf(wifi).setDhcpInfo(dhcp);

        exec("wifiGetInfo");
        JSONObject json = new JSONObject(mResult.getMessage());
        assertTrue(json.getBoolean("enable"));
        assertEquals("Home", json.getString("ssid"));
        assertEquals("00:11:22:33:44:55", json.getString("bssid"));
        assertEquals("10.0.0.1", json.getString("gateway"));
        assertEquals(0x0100000A, json.getInt("gatewayInt"));
        assertEquals("10.0.0.5", json.getString("ip"));
        assertEquals(-50, json.getInt("rssi"));
        assertEquals(72, json.getInt("linkSpeed"));

        exec("wifiConnect", new JSONObject("{\"ssid\": \"Office\", \"pwd\": \"secret\", \"type\": \"wpa\"}"));
        assertAnswer(OK, "OK");
        // The saved configuration wraps the SSID and the key in double quotes, as
        // WifiConfiguration expects.
        WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Office\"", saved.SSID);
        assertEquals("\"secret\"", saved.preSharedKey);
        // The unsupported type wpa3 fails with an error. A bare string in place of an object
        // reports empty parameters.
        exec("wifiConnect", new JSONObject("{\"ssid\": \"Office\", \"pwd\": \"secret\", \"type\": \"wpa3\"}"));
        assertAnswer(ERROR, "失败");
        exec("wifiConnect", "Office");
        assertAnswer(ERROR, "参数不能为空");

        exec("wifiIsEnabled");
        assertAnswer(OK, "OK");
        exec("wifiSetEnable", false);
        assertAnswer(OK, "OK");
        exec("wifiIsEnabled");
        // With Wi-Fi off, wifiIsEnabled answers ERROR with an empty message.
        assertAnswer(ERROR, "");
    }

    @Test
    public void cacheUsageAndClearing() throws Exception {
        // Files are placed under the Default folder of the private xwalkcore directory that the
        // plugin measures.
        File base = new File(mActivity.getDir("xwalkcore", Context.MODE_PRIVATE), "Default");
        Utils.saveFile(new File(base, "Cache/a/1"), "abc");
        Utils.saveFile(new File(base, "GPUCache/2"), "abcd");
        File other = new File(base, "Local Storage/3");
        Utils.saveFile(other, "abcde");

        exec("getCurrentDiskUsage");
        // Only Cache and GPUCache count: 3 bytes plus 4 bytes give 7, while the 5 bytes in Local
        // Storage are left out.
        assertAnswer(OK, "7");
        exec("clearCurrentDiskUsage");
        assertAnswer(OK, "OK");
        exec("getCurrentDiskUsage");
        assertAnswer(OK, "0");
        // Clearing empties the counted folders but keeps Local Storage.
        assertTrue(other.exists());
    }

    @Test
    public void clipboardActions() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, "plain text");
        // Only the second item carries the biheApp# prefix, and the answer is the text after it,
        // code42.
        clip.addItem(new ClipData.Item("biheApp#code42"));
        clipboard.setPrimaryClip(clip);

        exec("getClipdata");
        assertAnswer(OK, "code42");
        // keepCallback stays set, so the page's callback can receive further answers.
        assertTrue(mResult.getKeepCallback());

        exec("clearClipdata");
        assertAnswer(OK, "OK");
        exec("getClipdata");
        // Once the clipboard is cleared, reading it reports no data as an error.
        assertAnswer(ERROR, "没有相关数据");
    }
}
