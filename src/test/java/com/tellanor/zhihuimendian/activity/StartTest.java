package com.tellanor.zhihuimendian.activity;

import static com.tellanor.zhihuimendian.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.TestSupport;
import com.tellanor.zhihuimendian.tools.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsGuideAndConfirmOpensMain() {
        BootPageActivity boot = Robolectric.setupActivity(BootPageActivity.class);
        ViewPager pager = boot.findViewById(R.id.bootpage_viewpager);
        View ok = boot.findViewById(R.id.btn_ok);
        assertEquals(4, pager.getAdapter().getCount());
        assertNotEquals(View.VISIBLE, ok.getVisibility());
        pager.setCurrentItem(3, false);
        TestSupport.idle();
        assertEquals(View.VISIBLE, ok.getVisibility());

        ok.performClick();
        assertEquals(MainActivity.class.getName(), started(boot));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(boot).getBoolean("Boot", true));
    }

    @Test
    public void laterLaunchOpensMainAfterSplash() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("Boot", false).commit();
        BootPageActivity boot = Robolectric.setupActivity(BootPageActivity.class);
        assertEquals(null, shadowOf(boot).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), started(boot));
        assertTrue(boot.isFinishing());
    }

    @Test
    public void mainLoadsLoginPageWithBridgeWhenPermitted() throws Exception {
        TestSupport.storeServer().enqueue(new okhttp3.mockwebserver.MockResponse().setBody("{\"status\":\"0\"}"));
        TestSupport.grantAll();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        android.webkit.WebView web = (android.webkit.WebView) main.getmWebView().getView();
        assertEquals(Consts.httpzs + "waiterapp/login/menu#/login", shadowOf(web).getLastLoadedUrl());
        assertSame(main.scriptObject, shadowOf(web).getJavascriptInterface("Android"));
    }

    @Test
    public void mainFinishesWhenPermissionRefused() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertTrue(controller.get().isFinishing());
    }
}
