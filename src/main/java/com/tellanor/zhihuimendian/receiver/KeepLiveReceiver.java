/*
 * Starts KeepLiveActivity when the screen turns off and finishes it when the screen turns on; any
 * other action is ignored. Screen-on and screen-off broadcasts reach only receivers registered in
 * code.
 */
package com.tellanor.zhihuimendian.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellanor.zhihuimendian.activity.KeepLiveActivity;

public class KeepLiveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            KeepLiveActivity.startKeepAcitivity(context);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            KeepLiveActivity.finishKeepActivity();
        }
    }
}
