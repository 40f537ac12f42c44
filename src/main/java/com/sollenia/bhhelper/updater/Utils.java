/*
 * Static helpers for the updater: string and URL checks, MD5 hex digests of bytes or files,
 * deleting, copying, loading and saving files, HTTP downloads through one shared OkHttp client,
 * starting the APK installer, and extracting asset entries from an app archive. Most helpers catch
 * their own exceptions and report failure only through a null or false result, or the listener's
 * onFailed. The async download calls its listener on an OkHttp worker thread.
 */
package com.sollenia.bhhelper.updater;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import io.github.pwlin.cordova.plugins.fileopener2.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Utils {
    /**
     * One client is reused by both download methods. Connect, write and read each time out after
     * 10 seconds.
     */
    private static OkHttpClient sHttp = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * 检查字符串是否为空
     * @param str 源字符串
     * @return 若空返回TRUE 否则返回FALSE
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 检测URL正确性
     * @param url 地址
     * @return 正确URL返回TRUE 否则返回FALSE
     */
    public static boolean checkUrl(String url) {
        return !isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * 哈希校验码
     * @param data 数据
     * @return 哈希代码
     */
    public static String hash(byte[] data) {
        // Null or empty input gives null, not the digest of empty data.
        if (data == null || data.length == 0) return null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            byte[] md5sum = md5.digest();
            // Signum 1 reads the digest as a positive number. toString(16) drops leading zeros, so
            // "%32s" pads with spaces that become '0'. A digest whose first byte is 0x0a gives 31
            // hex digits and one added leading zero.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            return String.format("%32s", output).replace(' ', '0');
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 哈希校验码
     * @param file 文件
     * @return 哈希代码
     */
    public static String hash(File file) {
        // A missing or empty file gives null, as does any read error, because hashcode stays null.
        if (file == null || !file.exists() || file.length() <= 0) return null;
        String hashcode = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // Reads in 64 KiB chunks, so large files are never held in memory whole.
                byte[] buf = new byte[1024 * 64];
                int len;
                while ((len = fis.read(buf)) > 0) {
                    md5.update(buf, 0, len);
                }

                byte[] md5sum = md5.digest();

                BigInteger bigInt = new BigInteger(1, md5sum);
                String output = bigInt.toString(16);
                hashcode = String.format("%32s", output).replace(' ', '0');
            } catch (Exception e) {

            } finally {
                try {
                    if (fis != null) fis.close();
                } catch (Exception e) {

                }
            }

        } catch (Exception e) {

        }
        return hashcode;
    }

    /**
     * 删除文件（或目录）
     * @param file 文件或目录
     */
    public static void deleteFile(File file) {
        // Children are removed first because File.delete fails on a directory that is not empty.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                deleteFile(f);
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 拷贝文件
     * @param source 源文件
     * @param target 目标文件
     * @return 成功返回TRUE 否则返回FALSE
     */
    public static boolean copyFile(File source, File target) {
        if (source == null || !source.exists() || target == null) return false;
        // mkdirs creates the parent directories and also the target path itself as a directory.
        // The delete then removes that empty leaf, or an existing old file, so createNewFile
        // starts fresh.
        target.mkdirs();
        target.delete();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel sourceChannel = null, targetChannel = null;
        boolean ret = false;
        try {
            target.createNewFile();
            fis = new FileInputStream(source);
            fos = new FileOutputStream(target);
            sourceChannel = fis.getChannel();
            targetChannel = fos.getChannel();
            // The whole source size is passed in one call, and ret becomes true only if no
            // exception is thrown.
            sourceChannel.transferTo(0, sourceChannel.size(), targetChannel);
            ret = true;
        } catch (Exception e) {

        } finally {
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
                if (sourceChannel != null) sourceChannel.close();
                if (targetChannel != null) targetChannel.close();
            } catch (Exception e) {

            }
        }
        return ret;
    }

    /**
     * 加载文件内容
     * @param file 文件
     * @return 二进制数据
     */
    public static byte[] loadFile(File file) {
        // A missing file reports length 0, so it returns null just like an empty file.
        if (file == null || file.length() <= 0){
            return null;
        }
        byte[] data = null;
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(file);
            int length = (int)file.length();
            // The limit is 10 MiB, 10485760 bytes. Anything larger returns null, and finally still
            // closes the stream.
            if (length > 10 * 1024 * 1024) {
                // 文件大小大于十兆
                return null;
            }
            data = new byte[length];
            fis.read(data);
        }catch(Exception e){
            return null;
        }finally{
            try {
                if (fis != null) fis.close();
            } catch (Exception e) {

            }
        }
        return data;
    }

    /**
     * 保存文件
     * @param file 文件
     * @param data 字符串数据
     * @return 成功返回TRUE 否则返回FALSE
     */
    public static boolean saveFile(File file, String data) {
        // Encodes with the platform default charset, and a null string passes on as null data.
        return saveFile(file, data == null ? null : data.getBytes());
    }

    /**
     * 保存文件
     * @param file 文件
     * @param data 二进制数据
     * @return 成功返回true 否则返回false
     */
    public static boolean saveFile(File file, byte[] data) {
        if (file == null) return false;

        // Same mkdirs-then-delete step as copyFile, so the old file is always removed.
        file.mkdirs();
        file.delete();

        // 无数据不保存
        if (data == null || data.length == 0) return true;

        FileOutputStream fos = null;
        boolean ret = false;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            ret = true;
        } catch (Exception e) {
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {

            }
        }
        return ret;
    }

    /**
     * 下载一个文件
     * @param url 文件地址
     * @return 二进制流
     */
    public static ResponseBody downloadFile(String url) {
        ResponseBody ret = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            // execute() blocks the calling thread, so this must not run on Android's main thread.
            Response response = sHttp.newCall(request).execute();
            // 错误状态不算下载成功
            if (response.isSuccessful()) ret = response.body();
            else response.close();
        } catch (SocketTimeoutException ex) {

        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * 下载文件
     * @param url 地址
     * @param file 文件
     * @param listener 下载事件
     */
    public static void downloadFile(String url, final File file, final DownloadListener listener) {
        // Recreates an empty file before the request starts. If that fails, onFailed runs at once
        // on the caller's thread.
        file.delete();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFailed();
            return;
        }
        final Request request = new Request.Builder().url(url).build();
        Call call = sHttp.newCall(request);
        // enqueue returns at once, and the callbacks below run on an OkHttp worker thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed();
            }



            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    // A non-2xx status is turned into an exception so it reaches onFailed.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    long sum = 0;
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // For example, 512000 of 1024000 bytes gives 50. When the length is
                        // unknown, reported as -1, every report is 0, and a report is sent for
                        // each chunk even if the value has not changed.
                        int progress = total > 0 ? (int) (100.0f * sum / total) : 0;
                        // 下载中
                        listener.onProgress(progress);
                    }
                    fos.flush();
                    // 下载完成
                    listener.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailed();
                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {

                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {

                    }
                }
            }
        });
    }

    /**
     * 安装APK
     * @param context 上下文对象
     * @param apk APK文件
     */
    public static void installAPK(Context context, File apk) {
        Intent intents = new Intent();
        intents.setAction(Intent.ACTION_VIEW);
        intents.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".opener.provider", apk);
            intents.setDataAndType(uri, "application/vnd.android.package-archive");
            intents.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intents.setDataAndType(Uri.parse("file://" + apk.getAbsoluteFile()), "application/vnd.android.package-archive");
            intents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Starts the installer and then kills this process, so nothing after this call runs.
        context.startActivity(intents);
        // 结束当前进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Copies every file entry under "assets/<assetsDir>/" in the archive into toDirectory, keeping
     * the relative path. With assetsDir "www", the entry "assets/www/js/a.js" becomes
     * toDirectory/js/a.js. Any empty argument makes it do nothing.
     */
    public static void copyAssets(String appJarPath, String assetsDir, String toDirectory) {
        if (Utils.isEmpty(appJarPath) || Utils.isEmpty(assetsDir) || Utils.isEmpty(toDirectory)) return;
        JarFile appJar = null;
        try {
            // The trailing slash keeps "assets/www2/..." from matching assetsDir "www".
            String rootDir = String.format("assets/%s/", assetsDir);
            appJar = new JarFile(appJarPath);
            Enumeration<JarEntry> files = appJar.entries();
            while (files.hasMoreElements()) {
                JarEntry file = files.nextElement();
                String fileName = file.getName();
                if (file.isDirectory() || !fileName.startsWith(rootDir)) {
                    continue;
                }

                OutputStream out = null;
                InputStream in = null;
                try {
                    File target = new File(toDirectory, fileName.substring(rootDir.length()));
                    // The first delete removes an existing file. mkdirs then builds the parents
                    // plus the leaf as a directory, the second delete removes that leaf, and
                    // createNewFile leaves an empty file.
                    target.delete();
                    target.mkdirs();
                    target.delete();
                    target.createNewFile();
                    out = new FileOutputStream(target);
                    in = appJar.getInputStream(file);
                    byte[] buf = new byte[8 * 1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                } catch (Exception ex) {

                } finally {
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    } catch (Exception ignore) {

                    }
                }
            }
        } catch (Exception e) {

        } finally {
            try {
                if (appJar != null) appJar.close();
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * 下载件事件
     */
    public interface DownloadListener {
        /**
         * 进度改变事件
         *
         * @param progress 进度改变成功
         */
        void onProgress(int progress);

        /**
         * 下载成功时触发
         */
        void onSuccess();

        /**
         * 下载失败时触发
         */
        void onFailed();
    }
}
