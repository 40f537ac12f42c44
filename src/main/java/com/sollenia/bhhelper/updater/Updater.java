/*
 * Keeps a local copy of the app's web assets in a www folder under internal storage and updates
 * it, or the APK itself, from remote sources. The singleton needs initialize before anything else:
 * it builds the folder paths, resets www from the APK's bundled assets whenever the stored native
 * version string differs, and starts a 200 ms timer. On each tick the timer runs the pending APK
 * prompt runnable, or the hot-update runnable only when there is no APK prompt. The hot update
 * stages files named by a remote manifest of file/hash pairs into a new folder, reusing matching
 * local copies. It then swaps that folder into www, keeps the previous www as a backup, and rolls
 * back if index.html or version.json is broken. stop clears every pending runnable and hides the
 * fragment, so later ticks do nothing.
 */
package com.sollenia.bhhelper.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sollenia.bhhelper.App;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class Updater {

    private static final String TAG = Updater.class.getSimpleName();

    /**
     * Preference keys: the full "name(code)" native version last set up, the APK version the user
     * chose to skip, and when they skipped it in epoch milliseconds.
     */
    private final static String SP_KEY_APK_VERSION = "SP_KEY_APK_VERSION";
    private final static String SP_KEY_APK_IGNORE_VERSION = "SP_KEY_APK_IGNORE_VERSION";
    private final static String SP_KEY_APK_IGNORE_TIME = "SP_KEY_APK_IGNORE_TIME";

    private static Updater sInstance = null;

    /**
     * Lazy creation; synchronized so concurrent first calls still share one instance.
     */
    public static synchronized Updater getInstance() {
        if (sInstance == null) {
            sInstance = new Updater();
        }
        return sInstance;
    }

    private Context mContext;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread; initialize replaces
     * it, so posted work runs on the thread that called initialize.
     */
    private Handler mHandler = new Handler();
    private Timer mTaskTimer;
    private SharedPreferences mSharedPreferences;
    /**
     * One editor is reused for all writes, and each write is followed by a synchronous commit.
     */
    private SharedPreferences.Editor mSharedPreferencesEditor;

    /**
     * Makes start run once; only stop clears it, after which a new start is accepted.
     */
    private boolean mStarted = false;
    private boolean mShowingDialog = false;
    private UpdaterFragment mUpdaterFragment;
    private Callback mCallback;

    private File mSandboxFile;
    private File mExternalFile;
    private File mWwwFile;// www文件夹
    private File mOldWwwFile;// 旧www文件夹
    private File mNewWwwFile;// 新www文件夹
    private File mApkFile;// 新安装包
    private File mIndexFile;// index.html

    /**
     * Written from the main, download and dialog threads and read by the timer thread, so task
     * copies them before use.
     */
    private Runnable mShowTaskRunnable;
    private Runnable mApkTaskRunnable;
    private Runnable mHotTaskRunnable;

    /**
     * Fallbacks kept when the package info lookup below throws.
     */
    private String mApkVersion = "V0.0.0";
    private int mApkVersionCode = 0;

    /**
     * Must run before start, stop, getIndexUrl or getHotVersion, since they dereference the
     * context, fragment and File fields set here.
     */
    public void initialize(Context ctx, UpdaterFragment uf) {

        Log.d("patpat", "update initialize");

        mContext = ctx;
        mHandler = new Handler();
        mUpdaterFragment = uf;

        // Layout: www is what gets rendered, old is the backup from the last hot install, and new
        // is the staging folder for a download in progress.
        mSandboxFile = new File(mContext.getFilesDir(), "files");
        mExternalFile = mContext.getExternalFilesDir("temp");
        mWwwFile = new File(mSandboxFile, "www");
        mOldWwwFile = new File(mSandboxFile, "old");
        mNewWwwFile = new File(mSandboxFile, "new");
        mApkFile = new File(mExternalFile, "bihe.apk");
        mIndexFile = new File(mWwwFile, "index.html");

        mSharedPreferences = mContext.getSharedPreferences("Updater", Context.MODE_PRIVATE);
        mSharedPreferencesEditor = mSharedPreferences.edit();

        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            mApkVersion = pi.versionName.toUpperCase();
            mApkVersionCode = pi.versionCode;
        } catch (Exception e) {
            Log.e(TAG, "无法获取原生版本");
            e.printStackTrace();
        }

        // 检查是否覆盖安装
        String apkVersionFull = String.format(Locale.getDefault(), "%s(%d)", mApkVersion, mApkVersionCode);
        // When App.DEBUG_UPDATE is false this branch never runs, so www is rebuilt from assets on
        // every initialize; when it is true, an unchanged version only verifies www, which may
        // roll back.
        if (App.DEBUG_UPDATE && mSharedPreferences.getString(SP_KEY_APK_VERSION, "").equals(apkVersionFull)) {
            // 原生版本未变, 检查www文件是否损坏
            checkWWW();
        } else {
            // 直接覆盖安装, 重置www资源
            Log.d(TAG, "原生覆盖安装重置www文件夹");
            initWWW();
            // 更换apk版本
            mSharedPreferencesEditor.putString(SP_KEY_APK_VERSION, apkVersionFull).commit();
        }

        // The timer starts only after the folders are ready, because the tasks it runs read and
        // replace them.
        initTask();
    }

    private void initTask() {
        // Guards against a second timer if initialize is called again.
        if (mTaskTimer == null) {
            mTaskTimer = new Timer();
            mTaskTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    task();
                }
            }, 0, 200);
        }
    }

    private void task() {
        // stop() 可在其它线程清空任务, 先取本地引用
        Runnable apkTask = mApkTaskRunnable, hotTask = mHotTaskRunnable, showTask = mShowTaskRunnable;
        // The APK prompt has priority: the hot task runs only on ticks where no APK runnable is
        // pending. The show task is posted to the handler again on every tick while it is set.
        if (apkTask != null) apkTask.run();
        else if (hotTask != null) hotTask.run();

        if (showTask != null) mHandler.post(showTask);
    }

    /**
     * Shares the instance lock with stop, so starting and clearing tasks cannot interleave.
     */
    public synchronized void start(Callback callback) {
        if (App.DEBUG_UPDATE && !mStarted) {
            Log.d("patpat", "update start");
            mStarted = true;
            mCallback = callback;

            // 更新
            checkUpdate();
        }
    }

    /**
     * Can be called many times from any of the worker paths; each call leaves the timer ticking
     * but with nothing to run.
     */
    public synchronized void stop() {
        mStarted = false;
        mShowingDialog = false;

        mShowTaskRunnable = null;
        mApkTaskRunnable = null;
        mHotTaskRunnable = null;

        mUpdaterFragment.hide();
    }

    public void toast(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clearing old and new as well means a stale backup can never be restored over fresh assets
     * and no half-staged files get reused. Files are then copied out of the APK file at sourceDir,
     * cordova first and www second.
     */
    private void initWWW() {
        // 删除旧文件
        Utils.deleteFile(mWwwFile);
        Utils.deleteFile(mOldWwwFile);
        Utils.deleteFile(mNewWwwFile);
        // 创建目录
        mWwwFile.mkdirs();
        // 从本地资源包中解压文件到www目录
        Log.d(TAG, "正在初始化cordova目录");
        Utils.copyAssets(mContext.getApplicationInfo().sourceDir, "cordova", mWwwFile.getAbsolutePath());
        Log.d(TAG, "正在初始化www");
        Utils.copyAssets(mContext.getApplicationInfo().sourceDir, "www", mWwwFile.getAbsolutePath());
    }

    /**
     * index.html是否存在或损坏
     *
     * @return 是否正常
     */
    private boolean checkWWW() {
        // index.html是否存在或损坏
        // version.json是否存在或损坏
        if (!mIndexFile.exists() || mIndexFile.length() == 0 || Utils.isEmpty(getHotVersion())) {
            Log.w(TAG, "壳应用回滚");
            rollBack();
            return false;
        }
        return true;
    }

    /**
     * Prefers the backup made by installHot and falls back to a full reset from bundled assets
     * when no backup exists.
     */
    private void rollBack() {
        if (mOldWwwFile.exists()) {
            // 删除当前文件
            Utils.deleteFile(mWwwFile);
            // 从备份恢复
            mOldWwwFile.renameTo(mWwwFile);
        } else {
            initWWW();
        }
    }

    private void installHot() {
        if (mNewWwwFile.exists()) {
            // 删除备份文件
            Utils.deleteFile(mOldWwwFile);
            // 备份当前文件
            mWwwFile.renameTo(mOldWwwFile);
            // 应用更新
            mNewWwwFile.renameTo(mWwwFile);
        }
    }

    /**
     * File URL of index.html inside the current www, given to the callback for rendering.
     */
    public String getIndexUrl() {
        return "file://" + mIndexFile.getAbsolutePath();
    }

    public String getApkVersion() {
        return mApkVersion;
    }

    public int getApkVersionCode() {
        return mApkVersionCode;
    }

    /**
     * Returns null when version.json is missing or not valid JSON, and an empty string when it has
     * no webVersion key. For example, {"webVersion":"v1.0.4"} gives "V1.0.4".
     */
    public String getHotVersion() {
        String hotVersion = null;
        try {
            // 加载壳应用文件
            File f = new File(mWwwFile, "version.json");
            byte[] b = Utils.loadFile(f);

            // 获取壳应用包版本
            String s = new String(b);
            hotVersion = new JSONObject(s).optString("webVersion").toUpperCase();
        } catch (Exception e) {
            Log.w(TAG, "无法获取壳应用版本");
        }
        return hotVersion;
    }

    /**
     * Goes straight to the hot update using the URL constant; no APK task is created on this path.
     */
    private void checkUpdate() {
        createHotTask(App.URL_HOT_UPDATE);
    }

    private void parseUpdateInfo(JSONObject info) {
        int code = info.optInt("code");
        JSONObject data = info.optJSONObject("data");

        // The APK task is created before the hot task because createHotTask, on a bad URL, stops
        // only when no APK runnable is pending.
        if (code == 0 && data != null) {
            JSONObject apk = data.optJSONObject("newProtogenesisVersionResponseDTO");
            if (apk != null) {
                createApkTask(apk);
            }
            createHotTask(App.URL_HOT_UPDATE);
        } else {
            Log.d(TAG, "无法获取更新信息");
            stop();
        }
    }

    /**
     * Does nothing without a callback; otherwise the URL is delivered on the handler's thread.
     */
    private void render() {
        Log.d(TAG, "渲染壳应用");
        if (mCallback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.render(Updater.this.getIndexUrl());
                }
            });
        }
    }

    public void onRenderComplate(String indexUrl, boolean success) {
    }

    /**
     * Stops at once on a missing object or a fileUrl that Utils.checkUrl rejects, so the progress
     * view is never shown for a bad link.
     */
    private void downloadApk(final JSONObject apk) {
        if (apk == null || !Utils.checkUrl(apk.optString("fileUrl"))) {
            toast("无效的下载路径");
            stop();
            return;
        }

        mUpdaterFragment.showProgress("下载中", null);

        Utils.downloadFile(apk.optString("fileUrl"), mApkFile, new Utils.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Progress arrives as a whole percentage and the fragment takes a fraction, so 45
                // becomes 0.45.
                mUpdaterFragment.updateProgress(progress * 0.01f);
            }

            @Override
            public void onSuccess() {
                // Hands the downloaded file to the installer, clears all tasks, then ends this
                // process one second later.
                Utils.installAPK(mContext, mApkFile);
                stop();
                // 延时关闭进程
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 1000);
            }

            @Override
            public void onFailed() {
                // 切换到主线程
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toast("下载失败");
                        stop();
                    }
                });
            }
        });
    }

    private void createApkTask(final JSONObject apk) {
        // apk下载任务
        if (apk == null) return;

        // Only an updateTip of exactly "PROTOGENESIS" forces the update; forced updates skip the
        // ignore check below.
        final boolean force = "PROTOGENESIS".equals(apk.optString("updateTip"));
        final String version = apk.optString("version");

        if (!force) {
            String s = mSharedPreferences.getString(SP_KEY_APK_IGNORE_VERSION, "");
            if (s.equals(version)) {
                long l = mSharedPreferences.getLong(SP_KEY_APK_IGNORE_TIME, 0);
                long t = System.currentTimeMillis();
                // 1000 * 3600 * 72 = 259,200,000 ms, which fits in an int. If the user skipped
                // this version 48 hours ago, the prompt is skipped; after 73 hours it shows again.
                if (t - l < 1000 * 3600 * 72) {// 72小时
                    // 如果无热更新, 跳过本次更新
                    if (mHotTaskRunnable == null) stop();
                    return;
                }
            }
        }

        mApkTaskRunnable = new Runnable() {
            // Per-runnable flag, so the 200 ms ticks open the dialog only once.
            private boolean isRunning = false;

            @Override
            public void run() {
                if (isRunning) return;
                isRunning = true;
                mUpdaterFragment.showMessage(
                        version,
                        apk.optString("description"),
                        force,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 取消热更新任务, 并运行安装任务
                                mHotTaskRunnable = null;
                                downloadApk(apk);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 关闭当前任务, 如果无热更新任务, 直接关闭
                                mApkTaskRunnable = null;

                                // 忽视当前版本3天
                                mSharedPreferencesEditor
                                        .putString(SP_KEY_APK_IGNORE_VERSION, version)
                                        .putLong(SP_KEY_APK_IGNORE_TIME, System.currentTimeMillis())
                                        .commit();

                                if (mHotTaskRunnable == null) {
                                    stop();
                                }
                            }
                        });
            }
        };
    }

    /**
     * Unwraps the extractFileUrl field; a null object is ignored without stopping.
     */
    private void createHotTask(JSONObject hot) {
        // 热更新任务
        if (hot == null) return;

        createHotTask(hot.optString("extractFileUrl"));
    }

    private void createHotTask(final String hotUrl) {
        // A bad URL ends the session only when no APK prompt is waiting.
        if (hotUrl == null || !Utils.checkUrl(hotUrl)) {
            if (mApkTaskRunnable == null) stop();
            return;
        }

        mHotTaskRunnable = new Runnable() {
            private boolean isRunning = false;

            @Override
            public void run() {
                if (isRunning) return;
                isRunning = true;
                // Network and file work run on a new thread so the timer thread keeps ticking.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 首先下载版本文件
                        // 如果本地版本保持不变则直接跳过
                        ResponseBody res = Utils.downloadFile(hotUrl + "/version.json");
                        try {
                            String version = res.string();
                            JSONObject j = new JSONObject(version);
                            // Compared after uppercasing, so a local "V1.0.4" and a remote
                            // "v1.0.4" count as equal; throwing routes to the catch, which stops
                            // without downloading.
                            if (getHotVersion().equals(j.getString("webVersion").toUpperCase())) {
                                throw new Exception();// 如果版本号不变, 跳过后续代码!
                            }
                            // 保存version.json到new文件夹, 不做校验
                            File fv = new File(mNewWwwFile, "version.json");
                            Utils.saveFile(fv, version);
                        } catch (Exception e) {
                            stop();
                            return;
                        }

                        mUpdaterFragment.showProgress("资料包更新中...", "优化升级后体验更佳");
                        Log.d(TAG, "正在获取远程指纹列表");
                        res = Utils.downloadFile(hotUrl + "/chcp.manifest");
                        if(res==null) {
                            stop();
                        }else{

                            try {
                                // 从本地资源包中解压文件到www目录, 作为增量升级的资源
                                Log.d(TAG, "正在初始化cordova目录");
                                // Bundled cordova files are seeded into staging first, so manifest
                                // entries that match them need no download.
                                Utils.copyAssets(mContext.getApplicationInfo().sourceDir, "cordova", mNewWwwFile.getAbsolutePath());

                                // 增量下载远程文件
                                Log.d(TAG, "正在下载热更新包");
                                mUpdaterFragment.updateProgressMessage("资料包更新中...");
                                String s = res.string();
                                JSONArray manifest = new JSONArray(s);
                                // 保存manifest到new文件夹
                                Utils.saveFile(new File(mNewWwwFile, "chcp.manifest"), s);

                                for (int i = 0; i < manifest.length(); i++) {

                                    // 更新进度
                                    mUpdaterFragment.updateProgress(1.0f * i / manifest.length());
                                    JSONObject j = manifest.getJSONObject(i);
                                    String file = j.getString("file");
                                    String hash = j.getString("hash");

                                    if (Utils.isEmpty(file) || Utils.isEmpty(hash)) {
                                        stop();
                                        toast("资料包更新错误");
                                        return;
                                    }

                                    // 本地文件
                                    File oldFile = new File(mWwwFile, file);// 旧版www
                                    File newFile = new File(mNewWwwFile, file);// 新版www

                                    // Rejects entries whose canonical path leaves the folder, such
                                    // as "../x", before any file is hashed or written.
                                    if (!isInside(mWwwFile, oldFile) || !isInside(mNewWwwFile, newFile)) {
                                        stop();
                                        toast("资料包更新错误");
                                        return;
                                    }

                                    // 新版共存, 跳过下载
                                    String h = Utils.hash(newFile);
                                    // A file already valid in staging, for example from an earlier
                                    // interrupted run, is kept as is.
                                    if (hash.equals(h)) continue;

                                    // 老版共存, 跳过下载
                                    h = Utils.hash(oldFile);
                                    if (hash.equals(h)) {
                                        // Reuses the current www copy; if the copy fails, the
                                        // entry falls through to a download.
                                        if (Utils.copyFile(oldFile, newFile)) {
                                            continue;
                                        }
                                    }

                                    // 下载远程文件
                                    String errMsg = "";
                                    // Up to three attempts. errMsg holds the last failure and is
                                    // cleared only by a successful save; for example, null, then a
                                    // hash mismatch, then a save gives "".
                                    for (int k = 0; k < 3; k++) {
                                        res = Utils.downloadFile(String.format("%s/%s", hotUrl, file));
                                        // 没有返回正确
                                        if (res == null) {
                                            errMsg = "网络错误";
                                            continue;
                                        }
                                        // 对比哈希值
                                        byte[] data = res.bytes();
                                        h = Utils.hash(data);
                                        if (!hash.equals(h)) {
                                            errMsg = "资料包更新错误";
                                            continue;
                                        }
                                        // 保存文件
                                        if (Utils.saveFile(newFile, data)) {
                                            errMsg = "";
                                            break;
                                        } else {
                                            errMsg = "无法保存文件";
                                        }
                                    }

                                    // 如果有错误, 则返回
                                    if (!errMsg.isEmpty()) {
                                        stop();
                                        toast(errMsg);
                                        return;
                                    }
                                }

                                // 替换旧版www
                                installHot();

                                // 检查www, 损坏则回滚
                                if (checkWWW()) {
                                    // 显示进度完成
                                    mUpdaterFragment.updateProgress(1.0f);
                                    mUpdaterFragment.updateProgressMessage("更新完成");
                                    // 延时隐藏
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            stop();
                                        }
                                    }, 3500);
                                    // 通知渲染
                                    render();
                                } else {
                                    // 通知渲染
                                    render();
                                    stop();
                                    toast("资料包更新失败");
                                }
                            } catch (Exception e) {
                                stop();
                                toast("资料包更新错误");
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        };
    }

    /**
     * The trailing separator keeps a sibling such as "www2" from matching the base "www", and the
     * base folder itself never counts as inside. Resolving canonical paths can throw, which the
     * caller's catch handles.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Receives the file URL from getIndexUrl, posted on the handler's thread.
     */
    public interface Callback {
        void render(String url);
    }
}
