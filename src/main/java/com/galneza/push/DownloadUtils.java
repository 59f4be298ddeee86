/*
 * Fetches an APK named by a URL in one of two ways. downloadAPK hands it to the system
 * DownloadManager, which saves it in the public Downloads folder and keeps a notification until
 * the user taps it. downloadStatic downloads it with OkHttp into the app's own external Downloads
 * folder and then starts the installer itself. The constructor fixes the context, the URL and the
 * file name, and both methods read them.
 */
package com.galneza.push;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 下载推送中的apk
 */
public class DownloadUtils {
    /**
     * Given to the download request and to the installer intent, so the system treats the file as
     * a package to install.
     */
    public static final String APK_TYPE = "application/vnd.android.package-archive";
    private final Context context;
    private final String url;
    private final String fileName;

    public DownloadUtils(Context context, String url) {
        // The application context lets the async callback keep this without holding an Activity;
        // starting an activity from it needs FLAG_ACTIVITY_NEW_TASK, added below.
        this.context = context.getApplicationContext();
        this.url = url;
        this.fileName = Uri.parse(url).getLastPathSegment();
    }

    /**
     * 系统下载，下载完成后点击通知安装
     */
    public void downloadAPK() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .setMimeType(APK_TYPE)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned download id is dropped; the system service carries on after this returns.
        downloadManager.enqueue(request);
    }

    /**
     * 自己下载，下载完成后打开安装
     */
    public void downloadStatic() {
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once, and the callback runs later on an OkHttp worker thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PushClient.showMessage("download fail " + url, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status is turned into an IOException, so it takes the same
                        // failure path as a network error.
                        throw new IOException("HTTP " + response.code());
                    }
                    // The app-specific external folder needs no storage permission, and a file of
                    // the same name is overwritten.
                    File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
                    BufferedSink sink = Okio.buffer(Okio.sink(file));
                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        // The sink is closed even if the copy fails; a partly written file is left
                        // behind.
                        sink.close();
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), APK_TYPE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (IOException e) {
                    // Both HTTP and write errors end in the same showMessage report, and there is
                    // no retry.
                    onFailure(call, e);
                } finally {
                    // The response is closed on every path, which frees its connection.
                    response.close();
                }
            }
        });
    }
}
