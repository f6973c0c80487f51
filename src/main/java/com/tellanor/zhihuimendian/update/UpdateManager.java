/*
 * Offers an app update, downloads the package and starts its installation. downloadFile shows the
 * offer. Confirming starts a background thread that streams url into fileName under the external
 * Download folder and posts progress to a horizontal progress dialog on the main thread. When the
 * copy ends, the dialog closes and the file is handed to the package installer through a
 * FileProvider URI. setUrl, setFileName and setUpdateMessage must be called on the shared instance
 * before downloadFile, because the offer and the download read them.
 */
package com.tellanor.zhihuimendian.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {
    private static UpdateManager instance;
    private int type;
    private String url;
    private String updateMessage;
    private String fileName;

    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Returns this package's versionCode, or 0 if its package info can't be found.
     */
    public int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Does the same lookup for versionName and returns an empty string when the package info isn't
     * found.
     */
    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public UpdateManager setType(int type) {
        this.type = type;
        return this;
    }

    public UpdateManager setUrl(String url) {
        this.url = url;
        return this;
    }

    public UpdateManager setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage;
        return this;
    }

    public UpdateManager setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * closeBtn decides whether the user can put the update off. When it is false, the offer can't
     * be cancelled and has no later button, so the only way forward is to update.
     */
    public void downloadFile(final Context context, boolean closeBtn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage(updateMessage)
                .setCancelable(closeBtn)
                .setPositiveButton("立即更新", (dialog, which) -> startDownload(context));
        if (closeBtn) {
            builder.setNegativeButton("以后再说", (dialog, which) -> dialog.dismiss());
        }
        builder.show();
    }

    private void startDownload(final Context context) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载...");
        progressDialog.setMax(100);
        // The dialog can't be cancelled, so it stays up until the download ends or fails.
        progressDialog.setCancelable(false);
        progressDialog.show();
        final Handler handler = new Handler(Looper.getMainLooper());
        final File file = new File(Environment.getExternalStorageDirectory() + "/Download/", fileName);
        // Copies url into a local so the thread uses the URL that was set when the download began,
        // even if setUrl runs again later.
        final String downloadUrl = url;
        new Thread(() -> {
            try {
                // Creates the Download folder if it is missing.
                file.getParentFile().mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
                // getContentLength returns -1 when the server sends no length, and then the
                // progress bar stays at 0 until the copy finishes.
                int total = conn.getContentLength();
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[8192];
                int len;
                long done = 0;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    done += len;
                    if (total > 0) {
                        // Computes the percentage of bytes received in long to avoid overflow:
                        // 4096 of 8192 bytes gives 50.
                        final int progress = (int) (done * 100 / total);
                        // Progress updates are posted to the main thread because this loop runs on
                        // the worker thread.
                        handler.post(() -> progressDialog.setProgress(progress));
                    }
                }
                out.close();
                in.close();
                conn.disconnect();
                handler.post(() -> {
                    progressDialog.dismiss();
                    install(context, file);
                });
            } catch (Exception e) {
                // Any network or file failure closes the dialog and shows a toast instead of
                // installing.
                e.printStackTrace();
                handler.post(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private void install(Context context, File file) {
        // Uses a content URI from the app's FileProvider; together with the read grant below, this
        // lets the installer open the downloaded file.
        Uri uri = FileProvider.getUriForFile(context, "com.tellanor.zhihuimendian", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets the installer start even when context is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
