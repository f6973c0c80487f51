/*
 * On each connectivity change broadcast, shows a short toast asking the user to check the network
 * when no active network is connected.
 */
package com.tellanor.zhihuimendian.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A null active network means no network is up; regaining a connection shows nothing.
            if (info == null || !info.isConnected()) {
                Toast.makeText(context, "请检查网络!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
