/*
 * Application subclass that exposes itself as a static singleton and tracks open activities, so
 * that exit() can close them all and end the process.
 */
package com.tellanor.zhihuimendian.app;

import android.app.Activity;
import android.app.Application;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    private static App instance;
    private final List<Activity> activities = new ArrayList<>();

    /**
     * Returns null until the platform has run onCreate.
     */
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        // A repeated registration of the same activity is ignored, so each activity is finished
        // only once on exit.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * After every tracked activity is finished, the list is cleared and the process is killed.
     */
    public void exit() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
        Process.killProcess(Process.myPid());
    }
}
