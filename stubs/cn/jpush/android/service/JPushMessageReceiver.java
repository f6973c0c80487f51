// Stand-in for the JPush push SDK (not served): hands the broadcast's "message" extra to onMessage unless push is stopped.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.isPushStopped(context)) {
            return;
        }
        CustomMessage message = new CustomMessage();
        message.message = intent.getStringExtra("message");
        onMessage(context, message);
    }

    public abstract void onMessage(Context context, CustomMessage customMessage);
}
