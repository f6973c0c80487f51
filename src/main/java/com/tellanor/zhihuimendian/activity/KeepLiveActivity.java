/*
 * Shows a 1×1-pixel activity pinned to the top-left corner, started and finished by other code
 * through the static helpers. The one live instance is kept in a static field. On destroy it
 * checks whether the app's package is still alive and, if not, launches MainActivity in a new
 * task.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.tools.SystemUtils;

public class KeepLiveActivity extends Activity {

    private static final String TAG = "KeepLiveActivity";

    /**
     * Lets finishKeepActivity reach the current instance without holding a reference of its own.
     */
    private static KeepLiveActivity keepLiveActivity = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keepLiveActivity = this;
        App.getInstance().addActivity(this);
        Window window = this.getWindow();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置成1像素
        lp.x = 0;
        lp.y = 0;
        lp.height = 1;
        lp.width = 1;
        window.setAttributes(lp);
    }

    /**
    *启动这个Activity的Helper
    */
    public static void  startKeepAcitivity(Context context) {
        Log.i(TAG, "----------------startKeepActivity: " );
        Intent intent = new Intent(context, KeepLiveActivity.class);
        // A new-task flag is needed because the caller's context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
    *结束这个 KeepAlive 1像素 Activity 的方法
    */
    public static void finishKeepActivity() {
        //结束掉这个Activity
        if (keepLiveActivity != null) {
            keepLiveActivity.finish();
        }
        Log.i(TAG, "----------------finishKeepActivity: " + keepLiveActivity);
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still points to this instance, so a newer instance created in the
        // meantime is not forgotten.
        if (keepLiveActivity == this) keepLiveActivity = null;
        App.getInstance().removeActivity(this);
        // When SystemUtils.isAPPALive reports the package as not alive, MainActivity is started in
        // its own task.
        boolean appAlive = SystemUtils.isAPPALive(this,"com.tellanor.zhihuimendian");
        if(!appAlive){
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.i(TAG, "MainActivity---->APP被干掉了，我要重启它");
        }
        super.onDestroy();
    }
}
