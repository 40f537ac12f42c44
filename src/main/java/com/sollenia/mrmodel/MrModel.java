/*
 * Exposes native actions to the Cordova web layer: execute matches the action name and calls one
 * private handler, which answers through the CallbackContext it is given. The handlers cover
 * navigation (a finish broadcast for OutLinkActivity, returning to MainActivity, opening
 * OutLinkActivity), the app version and package name, Wi-Fi state and connection through
 * WifiHelpler's static methods, sizing and clearing web cache folders, reading and clearing the
 * clipboard, and the status bar height in dp. The latest CallbackContext is also kept in a field,
 * so that permission and activity results, which arrive later, report to the last caller.
 */
package com.sollenia.mrmodel;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.widget.Toast;

import com.sollenia.bhhelper.App;
import com.sollenia.bhhelper.MainActivity;
import com.sollenia.utils.AndroidUtil;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MrModel extends CordovaPlugin {
    private final String TAG = MrModel.class.getSimpleName();
    /**
     * Overwritten on every execute call; onRequestPermissionResult and onActivityResult send their
     * outcome to whichever call came last, and an earlier caller still waiting gets nothing.
     */
    private CallbackContext mCallback;

    private String JUMP_URL = "";
    private String imgUrl;
    private Runnable mGetLastLocationRunnable;
    private String mLocationUpdatesCallbackId;
    private Runnable mStartLocationUpdatesRunnable;

    // 二维码扫描
    public static final int REQUEST_SCAN_BAR = 100;

    // 权限
    public static final int PERMISSION_SAVE_TO_ALBUM_SEC = 10010;
    public static final int PERMISSION_GET_LOCATION = 10011;
    public static final int PERMISSION_START_LOCATION_UPDATES = 10012;

    public MrModel() {
        // Builds a file URL for a folder named files inside the app's internal files directory, so
        // the path ends in /files/files; it runs during construction, so the application context
        // has to exist by then.
        JUMP_URL = "file://" + new File(App.getContext().getFilesDir(), "files").getAbsolutePath();
    }

    /**
     * Broadcast action sent by backToNative; OutLinkActivity listens for it while started and
     * finishes itself when it arrives.
     */
    public static final String FINISH_MODELACTIVITY_RECEIVER =
            "com.biguiyuan.finish.modelactivity.RECEIVER";

    public static final String LIGHT = "LIGHT";
    public static final String INNER = "INNER";
    public static final String ABROAD = "ABROAD";

    private final String INNER_URL = "/innerApplication/";
    private final String OUTER_URL = "/outterApplication/";

    /**
     * 插件接口分发
     *
     * @param action          接口方法名
     * @param args            参数
     * @param callbackContext 回调
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        mCallback = callbackContext;

        // Each branch hands the callback to one handler, which is responsible for calling success
        // or error; returning true only means the action name was recognised, not that the action
        // succeeded.
        if (action.equals("downLoadUrl")) {
            String message = args.getString(0);
            this.downLoadUrl(message, callbackContext);
        } else if (action.equals("backToNative")) {
            this.backToNative(callbackContext);
        } else if (action.equals("backToMainController")) {
            this.backToMainController(callbackContext);
        } else if (action.equals("isMainController")) {
            // Answers with the string main or other rather than a boolean, depending on whether
            // MainActivity is the top activity of the running task.
            if (isActivityTop(MainActivity.class, cordova.getActivity())) {
                callbackContext.success("main");
            } else {
                callbackContext.success("other");
            }
        } else if (action.equals("toOutterLink")) {
            toOutterLink(args, callbackContext);
        } else if (action.equals("readAppVersion")) {
            readAppVersion(callbackContext);
        } else if (action.equals("wifiGetInfo")) {
            wifiGetInfo(callbackContext);
        } else if (action.equals("wifiIsEnabled")) {
            wifiIsEnabled(callbackContext);
        } else if (action.equals("wifiSetEnable")) {
            wifiSetEnable(args, callbackContext);
        } else if (action.equals("wifiConnect")) {
            wifiConnect(args, callbackContext);
        } else if (action.equals("getCurrentDiskUsage")) {
            getCurrentDiskUsage(callbackContext);
        } else if (action.equals("clearCurrentDiskUsage")) {
            clearCurrentDiskUsage(callbackContext);
        } else if (action.equals("getClipdata")) {
            getClipdata(callbackContext);
        } else if (action.equals("clearClipdata")) {
            clearClipdata(callbackContext);
        } else if (action.equals("getProjectInfo")) {
            getProjectInfo(callbackContext);
        } else if (action.equals("getStatusBarHeight")) {
            getStatusBarHeight(callbackContext);
        } else {
            // Unknown action names fall through to here; returning false tells Cordova the plugin
            // did not handle the action.
            return false;
        }
        return true;
    }

    // 判断指定Activity是否在栈顶
    private boolean isActivityTop(Class cls, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one running task and reads its top activity; the comparison uses the
        // fully qualified class name, so cls must be the exact activity class, not a superclass.
        ComponentName cn = manager.getRunningTasks(1).get(0).topActivity;
        String cmdName = cn.getClassName();
        return cmdName.equals(cls.getName());
    }

    // 弹出提示显示链接
    private void downLoadUrl(String url, CallbackContext callbackContext) {
        Toast.makeText(cordova.getActivity(), url, Toast.LENGTH_SHORT).show();
    }

    private void backToNative(CallbackContext callbackContext) {
        // Implicit broadcast with no target component; any started OutLinkActivity receives it and
        // finishes, and success is sent at once without waiting for that.
        Intent intent = new Intent(FINISH_MODELACTIVITY_RECEIVER);
        cordova.getActivity().sendBroadcast(intent);
        callbackContext.success();
    }

    private void backToMainController(CallbackContext callbackContext) {
        Intent i = new Intent(cordova.getActivity(), MainActivity.class);
        // 清空当前Activity上面的其他栈内的Activity
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cordova.getActivity().startActivity(i);
        // Success is reported as soon as the intent has been handed to startActivity.
        callbackContext.success();
    }

    // 权限结果回调函数
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Only denials produce a reply: the first PERMISSION_DENIED entry sends an error to the
        // stored mCallback and stops, while a fully granted result sends nothing. requestCode is
        // not checked, so every permission result for this plugin ends up here.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                mCallback.error("没给权限");
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the scan request code is handled, and only RESULT_OK sends a reply, carrying the
        // result extra of the returned intent; other result codes send nothing.
        switch (requestCode) {
            case REQUEST_SCAN_BAR:
                if (resultCode == Activity.RESULT_OK) {
                    mCallback.success(intent.getStringExtra("result"));
                }
                break;
        }
    }

    private void toOutterLink(JSONArray args, CallbackContext callback) {
        try {
            // The first argument is a JSON string, not a JSON object, and is parsed here; url is
            // required, so a missing url or unparsable text goes to the catch and reports an
            // error.
            JSONObject obj = new JSONObject(args.getString(0));
            Intent i = new Intent(cordova.getActivity(), OutLinkActivity.class);
            i.putExtra("url", obj.getString("url"));
            i.putExtra("title", obj.optString("title"));
            // useActionBar defaults to true when absent; title and linkType become empty strings
            // when absent, and OutLinkActivity then receives them as present extras.
            i.putExtra("useActionBar", obj.optBoolean("useActionBar", true));
            i.putExtra("linkType", obj.optString("linkType"));
            cordova.getActivity().startActivity(i);
            callback.success();
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error("数据解析错误");
        }
    }

    private void readAppVersion(CallbackContext callback) {
        try {
            // Looks up this app's own package with no flags and answers with its versionName
            // string.
            PackageInfo pi = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
            callback.success(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            callback.error("获取失败");
        }
    }

    /**
     * Formats a 32-bit IPv4 address whose lowest byte is the first octet, taking one byte per
     * step. Example: 0x0101A8C0 gives 192, then 168, 1 and 1, so the result is 192.168.1.1. The
     * mask keeps each octet within 0..255 even when the shift carries the sign bit of a negative
     * value.
     */
    private String ipToString(int i) {
        StringBuilder sb = new StringBuilder();
        sb.append(i & 0xFF).append(".");
        i >>= 8;
        sb.append(i & 0xFF).append(".");
        i >>= 8;
        sb.append(i & 0xFF).append(".");
        i >>= 8;
        sb.append(i & 0xFF);
        return sb.toString();
    }

    private void wifiGetInfo(CallbackContext callback) {
        // Either helper returns null when WifiHelpler has no manager or the call fails; the
        // exception that follows inside the try is caught and becomes the error callback.
        WifiInfo wifiInfo = WifiHelpler.getWifiInfo();
        DhcpInfo dhcpInfo = WifiHelpler.getDhcpInfo();
        JSONObject json = new JSONObject();
        try {
            String ssid = wifiInfo.getSSID();
            // Strips one pair of surrounding double quotes, as Android reports named networks
            // quoted: "Office" becomes Office. The length check keeps a lone quote character from
            // reaching substring(1, 0), which would throw.
            if (null != ssid && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.lastIndexOf("\""));
            }
            json.put("enable", WifiHelpler.isWifiEnabled());
            json.put("ssid", ssid);
            json.put("bssid", wifiInfo.getBSSID());
            json.put("hiddenSSID", wifiInfo.getHiddenSSID());
            json.put("macAddress", wifiInfo.getMacAddress());
            json.put("gateway", ipToString(dhcpInfo.gateway));
            // Each address is sent twice, as a dotted string and as the raw int, so the web side
            // can use either form.
            json.put("gatewayInt", dhcpInfo.gateway);
            json.put("ip", ipToString(wifiInfo.getIpAddress()));
            json.put("ipInt", wifiInfo.getIpAddress());
            json.put("linkSpeed", wifiInfo.getLinkSpeed());
            json.put("rssi", wifiInfo.getRssi());
            callback.success(json);
        } catch (Exception e) {
            callback.error("wifi信息获取失败");
        }
    }

    private void wifiIsEnabled(CallbackContext callback) {
        if (WifiHelpler.isWifiEnabled()) {
            callback.success();
        } else {
            // Wi-Fi state is signalled only by which callback fires; the error message is empty
            // and carries no reason.
            callback.error("");
        }
    }

    private void wifiSetEnable(JSONArray args, CallbackContext callback) {
        // optBoolean yields false when the first argument is missing or cannot be read as a
        // boolean, so a call without arguments asks to turn Wi-Fi off.
        boolean enable = args.optBoolean(0);
        if (WifiHelpler.setEnable(enable)) {
            callback.success();
        } else {
            callback.error("失败");
        }
    }

    private void wifiConnect(JSONArray args, CallbackContext callback) {
        // The first argument must be a JSON object; missing ssid, pwd or type read as empty
        // strings, and WifiHelpler treats an empty pwd as an open network and an empty ssid as a
        // failure.
        JSONObject params = args.optJSONObject(0);
        if (null == params) {
            callback.error("参数不能为空");
            return;
        }
        String ssid = params.optString("ssid");
        String pwd = params.optString("pwd");
        String type = params.optString("type");
        if (WifiHelpler.connect(ssid, pwd, type)) {
            callback.success();
        } else {
            callback.error("失败");
        }
    }

    /**
     * 取得文件夹大小
     */
    private long getFolderSize(File f) {
        // Recursive sum of regular-file lengths in bytes. If listFiles returns null (f is not a
        // readable directory), the exception is caught and 0 is returned; an exception partway
        // through keeps the bytes already counted at this level.
        long size = 0;
        try {
            File flist[] = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFolderSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     *
     * @param file 将要删除的文件目录
     */
    public void deleteFolderFile(File file) {
        // Walks depth first and deletes only regular files; directories, including file itself,
        // are kept. A null listing or any other exception stops the walk at that level and is only
        // printed, and the result of each delete is not checked.
        if (null == file) {
            return;
        }
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFolderFile(files[i]);
                }
            } else {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取当前cache大小
    private void getCurrentDiskUsage(CallbackContext callback) {
        // 当前磁盘占用情况
        int useSize = 0;
        // Looks in the app-private xwalkcore directory for a Default folder and sums its Cache and
        // GPUCache subfolders; getDir creates xwalkcore if it is absent. The total is sent as an
        // int count of bytes.
        File dir = cordova.getActivity().getDir("xwalkcore", Context.MODE_PRIVATE);
        File[] flist = dir.listFiles();
        for (File file : flist) {
            if ("Default".equals(file.getName())) {
                File[] defaultFiles = file.listFiles();
                for (File defaultFile : defaultFiles) {
                    if ("Cache".equals(defaultFile.getName()) || "GPUCache".equals(defaultFile.getName())) {
                        useSize += getFolderSize(defaultFile);
                    }
                }
            }
        }

        callback.success(useSize);
    }

    // 清除当前cache
    private void clearCurrentDiskUsage(CallbackContext callback) {
        // Same Default/Cache and Default/GPUCache lookup as getCurrentDiskUsage, so the two must
        // be changed together; files are deleted and the folder tree stays, and success is sent
        // whatever the individual deletes returned.
        File dir = cordova.getActivity().getDir("xwalkcore", Context.MODE_PRIVATE);
        File[] flist = dir.listFiles();
        for (File file : flist) {
            if ("Default".equals(file.getName())) {
                File[] defaultFiles = file.listFiles();
                for (File defaultFile : defaultFiles) {
                    if ("Cache".equals(defaultFile.getName()) || "GPUCache".equals(defaultFile.getName())) {
                        deleteFolderFile(defaultFile);
                    }
                }
            }
        }

        callback.success();
    }

    // 获取系统粘贴板数据
    private void getClipdata(CallbackContext callback) {
        try {
            ClipboardManager cmb = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            boolean isClip = false;
            // Each clip item whose text begins exactly with biheApp# (index 0) is sent as its own
            // result with the 8-character prefix cut off, so biheApp#abc sends abc.
            // setKeepCallback keeps the callback open so several matching items can each be
            // delivered.
            if (cmb.hasPrimaryClip()) {
                ClipData clip = cmb.getPrimaryClip();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    String temp = clip.getItemAt(i).getText().toString();
                    int index = temp.indexOf("biheApp#");
                    if (index == 0) {
                        isClip = true;
                        PluginResult pr = new PluginResult(PluginResult.Status.OK, temp.substring(8));
                        pr.setKeepCallback(true);
                        callback.sendPluginResult(pr);
                    }
                }
            }
            // An error is sent only when no item matched; any exception while reading, such as an
            // item with no text, also ends in the error reply.
            if (!isClip) {
                callback.error("没有相关数据");
            }
        } catch (Exception e) {
            callback.error("没有相关数据");
        }
    }

    // 清除系统粘贴板数据
    private void clearClipdata(CallbackContext callback) {
        try {
            ClipboardManager cmb = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // Replaces the primary clip with an empty plain-text clip rather than removing it; any
            // failure is ignored and success is still reported.
            cmb.setPrimaryClip(ClipData.newPlainText(null, ""));
        } catch (Exception e) {
        }
        callback.success();
    }

    // 获取当前项目信息
    private void getProjectInfo(CallbackContext callback) {
        // Answers with the package name from App, the same value OutLinkActivity puts into the
        // user agent.
        callback.success(App.getInstance().getAppPackageName());
    }

    /**
     * 状态栏高度
     */
    private void getStatusBarHeight(CallbackContext callback) {
        int statusBarHeight = AndroidUtil.getStatusBarHeight(cordova.getActivity());
        float density =
                cordova.getActivity().getResources().getDisplayMetrics().density;
        // Converts pixels to dp by dividing by the display density and truncating: 72 px at
        // density 3.0 gives 24, and 75 px at 2.75 gives 27.
        statusBarHeight = (int) (statusBarHeight / density);
        callback.success(statusBarHeight);
    }
}
