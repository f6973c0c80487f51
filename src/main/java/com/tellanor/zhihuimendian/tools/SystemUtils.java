/*
 * Reports whether a process whose name exactly equals processName, compared case-sensitively,
 * appears in ActivityManager's list of running app processes. The scan stops at the first match.
 */
package com.tellanor.zhihuimendian.tools;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SystemUtils {

    public static boolean isAPPALive(Context context, String processName) {
        boolean isAPPRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processList) {
            if (processName.equals(processInfo.processName)) {
                isAPPRunning = true;
                break;
            }
        }
        return isAPPRunning;
    }
}
