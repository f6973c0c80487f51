/*
 * Static helpers for Wi-Fi, network, power, cache and image tasks that callers use independently.
 * Wi-Fi access always goes through the application context, and all callers share one static
 * WifiLock, so it is created once and acquired once.
 */
package com.tellanor.zhihuimendian.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.tellanor.zhihuimendian.update.UpdateManager;

import java.io.ByteArrayOutputStream;

public class ContentUtil {
    private static WifiManager.WifiLock wifiLock;

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static String getSSID(Context context) {
        // The platform wraps a UTF-8 SSID in double quotes, so they are stripped: "Shop" becomes
        // Shop.
        return wifiManager(context).getConnectionInfo().getSSID().replace("\"", "");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isSupport(Context context) {
        // The frequency is in MHz, so only the 2.4 GHz band passes: 2437 gives true, while 5180
        // gives false.
        int frequency = wifiManager(context).getConnectionInfo().getFrequency();
        return frequency > 2400 && frequency < 2500;
    }

    public static String getAppVersionCode(Context context) {
        return String.valueOf(UpdateManager.getInstance().getVersionCode(context));
    }

    public static void clearCache(Context context) {
        DataCleanManager.clearAllCache(context);
    }

    public static boolean isNetWorkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void ignoreBatteryOptimization(Activity activity) {
        // Returns at once, without prompting, for one device brand.
        if (Build.BRAND.equals("SMARTISAN")) {
            return;
        }
        // The exemption prompt exists from API 23, and it is opened only when the app is not
        // already exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
            }
        }
    }

    public static void setWifiNeverSleep(Context context) {
        // A WifiLock is reference counted by default, so the isHeld check keeps it to a single
        // acquire however often this method runs.
        if (wifiLock == null) {
            wifiLock = wifiManager(context).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zhihuimendian");
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    public static Bitmap compressImageFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size. The sample size then doubles until the long side is
        // at most 800; for example, 3000 px gives 1500 and then 750, so the sample size is 4.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // If the file cannot be decoded the sizes are not positive, so the loop never runs and the
        // second decode also returns null.
        int longSide = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (longSide / sample > 800) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static String getPath(Context context, Uri uri) {
        // A file URI already carries a path. Other URIs are looked up in the media DATA column,
        // and null is returned when the query yields no cursor or no row.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 100 followed by Base64 with NO_WRAP gives a single line with no line
        // breaks; any transparency is lost, because JPEG has none.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
