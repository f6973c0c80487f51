// Stand-in for the WifiUtils library (not served): joins a WPA network through WifiManager and reports whether it got connected in time.
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class WifiUtils {
    private final WifiManager wifiManager;
    private String ssid, password;
    private long timeout = 30000;
    private ConnectionResultListener listener;

    public interface ConnectionResultListener {
        void onResult(boolean isSuccess);
    }

    private WifiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public WifiUtils connectWith(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    public WifiUtils setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionResultListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + password + "\"";
        // Every network is added here as WPA-PSK with no scan first; WifiUtils scans for the SSID
        // and takes its security type from the scan result.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int id = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(id, true);
        wifiManager.reconnect();
        final long deadline = SystemClock.uptimeMillis() + timeout;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean connected = wifiManager.getConnectionInfo() != null
                        && ("\"" + ssid + "\"").equals(wifiManager.getConnectionInfo().getSSID());
                if (connected || SystemClock.uptimeMillis() >= deadline) {
                    listener.onResult(connected);
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        });
    }
}
