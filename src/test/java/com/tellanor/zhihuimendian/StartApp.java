/*
 * Finds the launcher activity through the package manager instead of naming it, and runs it
 * through setup. Then it checks that the screen started next is MainActivity. Requests the app
 * makes go to a local server, and all runtime permissions are granted before anything is built.
 */
package com.tellanor.zhihuimendian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.tellanor.zhihuimendian.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/**
 * Starts the app in its host as the launcher does (README: the start command), walks past the
 * guide or the splash and prints the screen it reached and the URL the web shell loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs before any activity is built, so the launch already uses the local server's
        // address.
        TestSupport.storeServer();
        TestSupport.grantAll();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching launcher activity; get(0) throws if the manifest declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity boot = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name)
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("launcher: " + boot.getClass().getSimpleName());
        // btn_ok must exist on the first screen; clicking it is what moves the app on to the next
        // screen.
        boot.findViewById(R.id.btn_ok).performClick();
        // Runs the main-looper tasks that fall due within one second, so a start delayed by the
        // first screen fires.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(boot).getNextStartedActivity();
        // MainActivity is only created at this point, so the URL read next is the one loaded
        // during onCreate, before start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).create();
        MainActivity main = controller.get();
        String url = shadowOf((android.webkit.WebView) main.getmWebView().getView()).getLastLoadedUrl();
        controller.start().resume().visible();
        System.out.println("screen reached: " + main.getClass().getSimpleName() + "\nweb shell loaded: " + url);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
