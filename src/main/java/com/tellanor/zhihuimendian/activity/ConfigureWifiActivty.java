/*
 * Lists nearby Wi-Fi networks, or waits for Wi-Fi, depending on the "from" extra. In smart mode
 * each onResume closes the page once Wi-Fi is connected and scan results exist, so returning from
 * the system settings ends it. Otherwise onResume loads a deduplicated scan list and shows it when
 * it is non-empty. Tapping a network stores its BSSID and Consts.isAdd, then opens
 * IntelligentBoxActivity with name, password and mode, and closes this page.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.adapter.WifiListAdapter;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.tools.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigureWifiActivty extends Activity {

    private RecyclerView recyclerView;
    private WifiListAdapter adapter;
    private List<ScanResult> list;
    private BroadcastReceiver mWifiChangedReceiver;
    /**
     * Set in onCreate from the "from" extra: true only for "smart", false for any other value.
     */
    boolean smartMode = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_wifi);
        App.getInstance().addActivity(this);

        findViewById(R.id.back).setOnClickListener(view -> {
            finish();
        });

        findViewById(R.id.open_wifi).setOnClickListener(view -> {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });

        if (getIntent().getStringExtra("from").equals("smart")) {
            smartMode = true;
        } else {
            smartMode = false;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again when the user comes back from the Wi-Fi settings opened by
        // open_wifi, so these checks repeat on every return.
        if (smartMode) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> mWifiList = mWifiManager.getScanResults();
            // Both a connected Wi-Fi network and at least one scan result are needed to close the
            // page; otherwise it stays open.
            if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected() && mWifiList != null && mWifiList.size() > 0) {
                finish();
            }
        } else {
            list = getWifiList();
            // With an empty list setData is skipped and the list views are left unchanged.
            if (list.size() > 0) {
                setData();
            }
        }
    }

    private void setData() {
        findViewById(R.id.nestScrollView).setVisibility(View.VISIBLE);
        findViewById(R.id.wifi_title).setVisibility(View.VISIBLE);

        recyclerView = findViewById(R.id.recyclerview);
        // A new adapter is built on each call, so every resume with results rebuilds the list from
        // the fresh scan.
        adapter = new WifiListAdapter(this, list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // Auto-measure and disabled nested scrolling let the RecyclerView size to its content and
        // scroll with the enclosing nestScrollView.
        manager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(manager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        // The adapter passes the chosen network's name, entered password and BSSID.
        adapter.setOnItemClickListener((name, pass, bssid) -> {
            Consts.Bssid = bssid;
            Consts.isAdd = true;
            Intent intent = new Intent(ConfigureWifiActivty.this, IntelligentBoxActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("pass", pass);
            intent.putExtra("smart", smartMode);
            startActivity(intent);
            finish();
        });

    }

    public List<ScanResult> getWifiList() {
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> oriList = mWifiManager.getScanResults();
        List<ScanResult> resList = new ArrayList<>();
        // A null or empty scan gives an empty list.
        if (oriList != null && oriList.size() > 0) {
            int nLen = oriList.size();
            // skip hidden networks and duplicates with the same SSID and capabilities
            HashMap<String, Integer> ssidmap = new HashMap<>();
            for (int nloop = 0; nloop < nLen; nloop++) {
                ScanResult scanResult = oriList.get(nloop);
                if (scanResult.SSID.isEmpty()) {
                    continue;
                }
                // Example: two entries with SSID "Shop" and the same capabilities string give one
                // key, so only the first is kept. The same SSID with different capabilities keeps
                // both.
                String keyid = scanResult.SSID + " " + scanResult.capabilities;
                if (!ssidmap.containsKey(keyid)) {
                    // The stored index is never read; only the key's presence matters.
                    ssidmap.put(keyid, nloop);
                    resList.add(scanResult);
                }
            }
        }
        // Wi-Fi is switched on only after the scan results were read, so this call's list comes
        // from results that already existed.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        return resList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


}
