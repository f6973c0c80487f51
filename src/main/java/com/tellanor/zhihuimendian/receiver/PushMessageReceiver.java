/*
 * Forwards the text of each custom push message to MusicService in the "msg" extra; nothing else
 * in the message is passed on.
 */
package com.tellanor.zhihuimendian.receiver;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public class PushMessageReceiver extends JPushMessageReceiver {

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Intent intent = new Intent(context, MusicService.class);
        intent.putExtra("msg", customMessage.message);
        context.startService(intent);
    }
}
