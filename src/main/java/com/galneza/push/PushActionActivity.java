/*
 * Handles a tapped push link. onCreate and onNewIntent both hand the Intent to goTo, which reads
 * the query parameters of its data Uri and reports a click through PushClient.setLog. It then
 * opens a web address or launches an app, and, when a download address is present, either
 * downloads the package named by pkg or launches it. The activity finishes once a data Uri has
 * been handled or an exception is caught; checkApkExist and showMessage are static helpers it
 * calls along the way.
 */
package com.galneza.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PushActionActivity extends Activity {


    /**
     * The type parameter and the dlt parameter are compared against separate constants, so
     * TYPE_URL and DOWNLOAD_TYPE_SELF can both be "2" without clashing. A dlt of
     * DOWNLOAD_TYPE_NONE, or any unknown value, starts no download.
     */
    public static final String DOWNLOAD_TYPE_SYSTEM = "1";
    public static final String TYPE_URL = "2";
    public static final String TYPE_APP = "3";
    public static final String DOWNLOAD_TYPE_SELF = "2";
    public static final String DOWNLOAD_TYPE_NONE = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        goTo(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Repeats the same handling when a new Intent reaches an existing instance.
        goTo(intent);
    }

    private void goTo(Intent intent) {
        if (intent != null) {
            try {
                Uri uri = intent.getData();
                if (uri != null) {
                    String type = uri.getQueryParameter("type");
                    String url = uri.getQueryParameter("url");
                    String logCode = uri.getQueryParameter("code");
                    String downloadType = uri.getQueryParameter("dlt");
                    String downloadUrl = uri.getQueryParameter("dl");
                    String packName = uri.getQueryParameter("pkg");
                    //上传点击log
                    PushClient.setLog(this, logCode, PushClient.LOG_TYPE_CLICK);
                    try {
                        if (!TextUtils.isEmpty(url)) {
                            url = URLDecoder.decode(url, "utf-8");
                        }
                        if (!TextUtils.isEmpty(downloadUrl)) {
                            downloadUrl = URLDecoder.decode(downloadUrl, "utf-8");
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String host = uri.getHost();
                    showMessage(uri.toString(), null);
                    // Type "2" opens url with whatever handles ACTION_VIEW. Type "3" launches the
                    // app whose package name is the Uri's host, and does nothing if that app has
                    // no launch intent.
                    if (TYPE_URL.equals(type)) {
                        Uri webUri = Uri.parse(url);
                        Intent action = new Intent(Intent.ACTION_VIEW, webUri);
                        action.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(action);
                    } else if (TYPE_APP.equals(type)) {
                        Intent action = getPackageManager().getLaunchIntentForPackage(host);
                        if (action != null) {
                            startActivity(action);
                        }
                    }

                    // This runs whatever the type, so one link can both open a page and start a
                    // download. A null or empty pkg makes checkApkExist return false, which sends
                    // it down the download branch.
                    if (!TextUtils.isEmpty(downloadUrl)) {
                        showMessage("dl is not null", null);
                        if (!checkApkExist(this, packName)) {
                            showMessage("apk is not exits", null);
                            DownloadUtils downloadUtils = new DownloadUtils(this, downloadUrl);
                            if (DOWNLOAD_TYPE_SYSTEM.equals(downloadType)) {
                                showMessage("download by system", null);
                                downloadUtils.downloadAPK();
                            } else if (DOWNLOAD_TYPE_SELF.equals(downloadType)) {
                                showMessage("download by self", null);
                                downloadUtils.downloadStatic();
                            }
                        } else {
                            // An already installed package is launched rather than downloaded. The
                            // launch is posted 2000 ms later on the main looper, and the post
                            // happens before finish() below is called.
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent action = getPackageManager().getLaunchIntentForPackage(packName);
                                    if (action != null) {
                                        startActivity(action);
                                    }
                                }
                            }, 2000);
                        }
                    }
                    // Reached only when the Intent carried a data Uri; the catch below also
                    // finishes after any failure.
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    /**
     * A null or empty name returns false without a lookup. GET_UNINSTALLED_PACKAGES also matches a
     * package that was removed with its data kept, and NameNotFoundException means the package is
     * absent.
     */
    public static boolean checkApkExist(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Logs at error level under PushClient.TAG, adding the stack trace when e is given.
     */
    public static void showMessage(String msg, Throwable e) {
        if (e == null) {
            Log.e(PushClient.TAG, msg);
        } else {
            Log.e(PushClient.TAG, msg, e);
        }
    }
}
