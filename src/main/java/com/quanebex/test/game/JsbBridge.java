/*
 * Bridges the Cocos game's JavaScript side and Android: JS calls these public static methods, and
 * results go back to JS as JSON events through callByJs, which evaluates JSBridge.callByNative
 * with a 'java-' prefixed event name. Downloads run on their own threads and post throttled
 * progress events to the game thread. downloadAndUnzip chains downloadAsync, then unzip, then
 * finish, so the game gets per-entry unZip events and then one unZipEnd result. The device helpers
 * (clipboard, keyboard and view metrics, browser, gallery, APK install, vibration) reach the
 * Android context through AppActivity.getInstance().
 */
package com.quanebex.test.game;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.core.util.Consumer;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all state is shared by the whole process rather than held per
 * instance.
 */
public class JsbBridge {
    private static Activity activity;

    /**
     * Each call overwrites the stored activity reference.
     */
    public static void init(AppActivity app) {
        activity = app;
    }

    // 下载完成后解压，结果通过 unZipEnd 回调
    public static void downloadAndUnzip(String url, String zipPath, String targetDir) {
        // downloadAsync starts its own thread and returns at once, so this outer thread ends
        // quickly and the callback below runs later on the download thread.
        new Thread(() -> {
            try {
                System.out.println("开始下载");
                // 下载
                JsbBridge.downloadAsync(url, zipPath, "downZip", success -> {
                    // With a callback supplied, downloadAsync sends no error event of its own, so
                    // unZipEnd with success false is the only failure signal JS gets for a failed
                    // download.
                    if (!success) {
                        System.out.println("下载失败");
                        JsbBridge.finish(false, "download failed", url);
                        return;
                    }
                    System.out.println("开始解压");
                    // 解压
                    boolean unzipSuccess = false;
                    // Extraction runs on the download thread. Catching here ensures finish is
                    // still sent, with unzipSuccess left false.
                    try {
                        unzipSuccess = JsbBridge.unzip(zipPath, targetDir);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.out.println("解压完成");
                    // unzip either returns true or throws, so 'unzip failed' is reported only when
                    // it threw.
                    JsbBridge.finish(unzipSuccess,
                            unzipSuccess ? "ok" : "unzip failed", url);
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Only exceptions thrown while starting downloadAsync reach here. getMessage() may
                // be null, in which case Android's JSONObject.put drops the msg key.
                JsbBridge.finish(false, e.getMessage(), url);
            }
        }).start();
    }
    /**
     * With no callback, a failure is reported to JS as an eventName event carrying success false
     * and the exception text.
     */
    public static void download(String urlStr, String savePath,String eventName) {
        downloadAsync(urlStr,savePath,eventName,null);
    }
        /**
     * JS调用Java
     */
    public static void downloadAsync(String urlStr, String savePath,String eventName, Consumer<Boolean> onComplete) {
        // Each call starts a new named thread, and the method returns before any bytes are read.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                // The limits are 10 s to connect and 30 s between reads. A timeout throws and
                // takes the catch path below.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                conn.connect();
                int response = conn.getResponseCode();
                // Only 2xx counts as success. HttpURLConnection follows same-protocol redirects by
                // default, so a 3xx that still arrives here is treated as an error.
                if (response < 200 || response >= 300) {
                    throw new IOException("HTTP error: " + response);
                }
                // getContentLength returns -1 when the server sends no length, and every event
                // then reports total -1.
                long total = conn.getContentLength();
                long current = 0;
                File file = new File(savePath);
                // 确保父目录存在
                File parent = file.getParentFile();
                // If the directories cannot be created, opening the FileOutputStream below throws,
                // which leads to the failure path.
                if (parent != null && !parent.exists()) parent.mkdirs();
                // An existing file at savePath is truncated and rewritten from the start, not
                // resumed.
                try (BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
                     BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
                    byte[] buf = new byte[8192];
                    int len;
                    // Starting at 0 makes the first chunk always notify, because now minus 0 far
                    // exceeds 100.
                    long lastNotifyTime = 0; // 记录上次通知时间
                    while ((len = input.read(buf)) != -1) {
                        output.write(buf, 0, len);
                        current += len;
                        // 增加时间判断：每100ms才传回一次数据
                        long now = System.currentTimeMillis();
                        // For example, after a notify at 0 ms, chunks at 40, 90 and 130 ms produce
                        // the next notify only at 130 ms. 'percent' carries a byte count, not a
                        // percentage.
                        if (now - lastNotifyTime >= 100) {
                            lastNotifyTime = now;
                            // current keeps changing in the loop, so a final copy is captured for
                            // the lambda that runs later on the game thread.
                            final long c = current;
                            runOnGameThread(() -> {
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("type",0);
                                    json.put("percent",c);
                                    json.put("total",total);
                                    json.put("url",urlStr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callByJs(eventName, json);
                            });
                        }
                    }
                    // Flushing pushes the last buffered bytes before try-with-resources closes
                    // both streams.
                    output.flush();
                }
                 // 下载完成后的最终回调（确保进度到100%）
                runOnGameThread(() -> {
                    // This event sets percent equal to total, so JS sees completion even when the
                    // last chunks fell inside the 100 ms throttle window. With an unknown length,
                    // both values are -1.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("type",0);
                        json.put("percent",total);
                        json.put("total",total);
                        json.put("url",urlStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callByJs(eventName, json);
                });
                // 在下载线程上回调，解压不占用游戏线程
                if (onComplete != null) onComplete.accept(true);
            } catch (Exception e) {
                // The HTTP status check, stream I/O and file creation all fail into this block.
                // With a callback, only false is passed on; otherwise JS gets a failure event.
                e.printStackTrace();
                // A partly written file is left at savePath.
                final String msg = e.toString();
                if (onComplete != null) {
                    onComplete.accept(false);
                } else {
                    runOnGameThread(() -> {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("type",0);
                            json.put("success",false);
                            json.put("msg",msg);
                            json.put("url",urlStr);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        callByJs(eventName, json);
                    });
                }
            }finally {
                // Runs on both success and failure, after the streams above are already closed.
                if (conn != null) conn.disconnect();
            }
        }, "CocosDownloadThread").start();
    }

    /**
     * Extracts each zip entry under targetDir on the calling thread and posts one unZip event with
     * type 1 and a running count per extracted entry. It returns true after the last entry and
     * lets any I/O failure propagate. Entries that resolve outside targetDir are skipped and not
     * counted, so the final percent can stay below total.
     */
    private static boolean unzip(String zipPath, String targetDir) throws Exception {
        File target = new File(targetDir);
        // The directory must exist before getCanonicalPath below, so the prefix check compares
        // real paths.
        if (!target.exists()) target.mkdirs();
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            // size() counts directory entries too, and those also produce progress events.
            int total = zipFile.size();
            int current = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // 统一路径分隔符（Windows兼容）
                String entryName = entry.getName().replace("\\", "/");

                // 拼接完整路径 targetDir + entryName
                File outFile = new File(targetDir, entryName);

                // 目录遍历安全检查（防止../攻击）
                String targetPath = target.getCanonicalPath();
                // Canonical paths resolve '..' and symlinks. For example, with targetDir /data/x,
                // the entry "../y" becomes /data/y, which fails the check and is skipped.
                String outPath = outFile.getCanonicalPath();
                // Appending the separator stops a sibling such as /data/xy from matching the
                // prefix /data/x. An entry that resolves to targetDir itself is allowed.
                if (!outPath.equals(targetPath) && !outPath.startsWith(targetPath + File.separator)) {
                    continue;
                }

                // Directory entries only create folders and write no bytes.
                if (entry.isDirectory()) {
                    // 创建目录（包括多级目录）
                    outFile.mkdirs();
                } else {
                    // 创建父目录（防止父目录不存在）
                   File parent = outFile.getParentFile();
                   // A zip may list a file before its directory entry, or have no directory entry
                   // at all, so parents are created here.
                   if (parent != null && !parent.exists()) {
                       parent.mkdirs();
                   }

                   // 写入文件（try-with-resources自动关闭流）
                   try (InputStream is = zipFile.getInputStream(entry);
                        FileOutputStream fos = new FileOutputStream(outFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fos)) {

                       // An existing file with the same name is overwritten.
                       byte[] buffer = new byte[8192];
                       int len;
                       while ((len = is.read(buffer)) != -1) {
                           bos.write(buffer, 0, len);
                       }
                   }
                }

                // 更新进度
                current++;
                // A copy is captured because current changes before the queued lambda runs.
                final int c = current;
                // Events are queued to the game thread while extraction continues, so each one is
                // posted after its file has been fully written.
                runOnGameThread(() -> {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("type",1);
                        json.put("percent",c);
                        json.put("total",total);
                        // zipUrl holds the local zip path, and fileUrl holds the entry name with
                        // '/' separators, relative to targetDir.
                        json.put("zipUrl",zipPath);
                        json.put("fileUrl",entryName);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    callByJs("unZip",json);
                });
            }
        }
        return true; // 统一返回true
    }

    /**
     * Sends the single unZipEnd result for downloadAndUnzip, switching to the game thread first so
     * it can be called from the download thread.
     */
    private static void finish(boolean success, String msg, String url) {
        runOnGameThread(() -> {
            JSONObject json = new JSONObject();
            try {
                json.put("success", success);
                json.put("msg", msg);
                json.put("url", url);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            callByJs("unZipEnd",json);
        });
    }


    /**
     * Callable from any thread, because building the event and evaluating JS both happen on the
     * game thread.
     */
    public static void showKeyboard(int h) {
        runOnGameThread(() -> {
            JSONObject json = new JSONObject();
            try {
                json.put("keyboardHeight",h);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            callByJs("showKeyboard",json);
        });
    }

    //获取androidId
    public static String getAndrid()
    {
        return Settings.Secure.getString(AppActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    //获取键盘高度
    public static  int getKeyboardH()
    {
        return AppActivity.getInstance().getKeyboardHeight();
    }
    //获取视图高度
    public static int getViewH()
    {
        // A view reports height 0 until it has been laid out.
        return AppActivity.getInstance().getWindow().getDecorView().getHeight();
    }

    //google登录
    public static void GoogleLogin()
    {
        GoogleLoginManager.login();
    }
    //facebook登录
    public static void  FacebookLogin()
    {
        FacebookLoginManager.login();
    }


    //登录回调
    public static  void  GoogleLoginCall(String token,Boolean state, String message)
    {
        // Both login callbacks send the same externalLoginCall event and differ only in the
        // platform label, which JS uses to tell them apart. Android's JSONObject.put drops a key
        // whose value is null, so a null token, state or message is omitted rather than sent.
        runOnGameThread(() -> {
            JSONObject json = new JSONObject();
            try {
                json.put("token",token);
                json.put("platform","Google");
                json.put("isSucceed",state);
                json.put("msg",message);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            callByJs("externalLoginCall", json);
        });
    }
    public static  void  FaceBookLoginCall(String token,Boolean state,String message)
    {
        runOnGameThread(() -> {
            JSONObject json = new JSONObject();
            try {
                json.put("token",token);
                json.put("platform","FaceBook");
                json.put("isSucceed",state);
                json.put("msg",message);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            callByJs("externalLoginCall", json);
        });
    }


    public static void toBrowserUrl(String url)
    {
        // The intent is started from the activity instance, so unlike installApk it adds no
        // FLAG_ACTIVITY_NEW_TASK.
        runOnGameThread(() -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            AppActivity.getInstance().startActivity(intent);
        });
    }


    public static void showSplash(String jsonStr) {
        // Only the string's length is logged, not its content.
        Log.d("传入字符：", ""+jsonStr.length());
        AppActivity.showSplash(jsonStr,false);
    }


        /**
     * 关闭分包加载页面
     *
     */
    public static void closeSplash() {
        AppActivity.closeSplash(true);
    }


    /*
    * 复制到剪贴板
    * */
    public static void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) AppActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // "text" is the clip's label, not its content.
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
    }


    /*
    *
    * 从剪贴板获取文字
    * */
    public static String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) AppActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns "" when there is no clip, the clip is empty, or the first item has no text, such
        // as a URI-only clip.
        if (clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                // Only the first item of a multi-item clip is read.
                CharSequence text = clip.getItemAt(0).getText();
                Log.d("打印结果：", String.valueOf((text != null) ? text : ""));
                return (text != null) ? String.valueOf(text) : "";
            }
        }
        return "";
    }



    public static boolean clearZip(String  url)
    {
        // The argument is a local file path. The result is false both when the file is missing and
        // when delete fails, and File.delete removes only empty directories.
        File file = new File(url);
        if (file.exists()) {
            return file.delete();
        } else {
            return  false;
        }
    }


    /**
     * 刷新系统相册，使PNG显示在相册最新位置
     * @param pngPath PNG文件绝对路径（如 /sdcard/DCIM/test.png）
     * @param pngName 指定保存到相册的文件名（可重命名）
     */
    public static void refreshPhoto(String pngPath, String pngName) {
        Context context = AppActivity.getInstance();
        File sourceFile = new File(pngPath);

        // Failures in this method are only logged, and the caller gets no result.
        if (!sourceFile.exists()) {
            Log.e("RefreshPhoto", "源文件不存在: " + pngPath);
            return;
        }

        // 确保文件名以 .png 结尾
        if (!pngName.toLowerCase().endsWith(".png")) {
            // For example, "shot" becomes "shot.png", while "A.PNG" is kept as is because the
            // check lowercases the name.
            pngName = pngName + ".png";
        }

        try {
            // Below API 29 the file is copied into public Pictures; from API 29 on, it is inserted
            // through MediaStore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Android 9.0 及以下，直接拷贝到 Pictures 目录触发扫描
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (!picturesDir.exists()) {
                    if (!picturesDir.mkdirs()) {
                        Log.e("RefreshPhoto", "创建 Pictures 目录失败");
                        return;
                    }
                }
                // A file with the same name already in Pictures is overwritten by the copy.
                File targetFile = new File(picturesDir, pngName);
                boolean copyres = copyFile(sourceFile, targetFile);
                Log.i("RefreshPhoto","copyres: " + copyres + " targetFile: " + targetFile.getAbsolutePath());
                if (!copyres) {
                    return;
                }


                // 通知系统扫描
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The legacy scan broadcast makes the media index pick up the copied file.
                scanIntent.setData(Uri.fromFile(targetFile));
                context.sendBroadcast(scanIntent);

                Log.i("RefreshPhoto", "保存成功: " + targetFile.getAbsolutePath());

            } else {
                // Android 10 及以上，用 MediaStore API
                android.content.ContentResolver resolver = context.getContentResolver();
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, pngName);
                values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                // IS_PENDING 1 keeps the new item hidden from other apps until the write completes
                // and the flag is cleared below.
                values.put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);

                Uri uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (java.io.FileInputStream in = new java.io.FileInputStream(sourceFile);
                         java.io.OutputStream out = resolver.openOutputStream(uri)) {
                        // This exception goes to the outer catch, which only logs it.
                        if (out == null) throw new Exception("openOutputStream 返回 null");
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                    }

                    // 更新 MediaStore，使系统扫描生效
                    android.content.ContentValues finishValues = new android.content.ContentValues();
                    // Clearing IS_PENDING publishes the item so gallery apps can see it.
                    finishValues.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(uri, finishValues, null, null);

                    Log.i("RefreshPhoto", "保存成功: " + uri);

                } else {
                    Log.e("RefreshPhoto", "MediaStore insert 失败");
                }
            }
        } catch (Exception e) {
            Log.e("RefreshPhoto", "保存失败", e);
        }
    }

    /**
     * Logs failures and returns false instead of throwing, and refreshPhoto stops when it gets
     * false.
     */
    private static boolean copyFile(File src, File dst) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(src);
             java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            Log.e("RefreshPhoto", "复制文件失败", e);
            return false;
        }
    }
    


        /**
         * 安装指定路径的APK
         * @param filePath APK文件路径
         */
    public static void installApk(String filePath) {

        Context context = AppActivity.getInstance();

        try {
            // 检查文件路径是否存在
            File apkFile = new File(filePath);
            if (!apkFile.exists()) {
                Log.e("InstallApk", "APK文件不存在: " + filePath);
                return;
            }
            if (!apkFile.isFile()) {
                Log.e("InstallApk", "不是有效的文件: " + filePath);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException when the file lies outside that provider's configured
            // paths, and the catch below logs it.
            Uri apkUri;

            // 使用 FileProvider 获取 URI
            apkUri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    apkFile
            );

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

            // 新任务启动，并授予读取 URI 权限
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The installer can read the content URI only with this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 启动安装
            context.startActivity(intent);

        } catch (Exception e) {
            Log.e("InstallApk", "安装APK失败", e);
        }
    }


    // -------- Java -> JS ----------
    private static void callByJs(String methodName, JSONObject json) {
        // 转义后放入 JS 单引号字符串
        String jsonText = json.toString().replace("\\", "\\\\").replace("'", "\\'");
        // The backslashes are doubled before the quotes are escaped; in the other order, the
        // backslash added before each quote would be doubled too. For example, it's becomes it\'s
        // inside the single-quoted JS literal, and the method name download becomes
        // 'java-download'.
        String js = String.format(
                "JSBridge.callByNative('java-%s', '%s')",
                methodName,
                jsonText
        );

        // Every caller in this class invokes this from inside runOnGameThread, so evaluation
        // happens on the game thread.
        CocosJavascriptJavaBridge.evalString(js);
    }

        /**
     * 触发震动
     *
     * @param millis    震动时长
     * @param amplitude 未使用，强度固定为 DEFAULT_AMPLITUDE = -1
     */
    public static void vibrate(int millis, int amplitude) {
        Vibrator vibrator = (Vibrator) AppActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;
        // VibrationEffect exists from API 26. createOneShot throws IllegalArgumentException when
        // millis is not positive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(millis);
        }

    }

    // 线程切换
    private static void runOnGameThread(Runnable r) {
        // Queues r to run later on the Cocos game thread instead of running it on the current
        // thread.
        CocosHelper.runOnGameThread(r);
    }
}
