/*
 * Checks the server-picker launcher entry: it shows and clears the app's cache size, lists servers
 * in a popup, and on login rewrites the shared base URLs before opening the main page on the
 * chosen host. Picking a server changes the static Consts.httpzs and Consts.httpWs. Their values
 * are therefore captured when the test instance is built and restored afterwards, along with the
 * proxy properties the last step sets.
 */
package com.tellanor.zhihuimendian.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.*;
import android.widget.*;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.TestSupport;
import com.tellanor.zhihuimendian.tools.Consts;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.*;

@RunWith(RobolectricTestRunner.class)
public class ChooseNetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured before the test runs so tearDown can undo the picker's writes to these statics.
     * Otherwise those writes would leak into later tests in the same JVM.
     */
    private final String httpzs = Consts.httpzs, httpWs = Consts.httpWs;

    @After
    public void tearDown() {
        Consts.httpzs = httpzs;
        Consts.httpWs = httpWs;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the launcher entry labelled 选择服务器. */
    private ChooseNetActivity launch() {
        // Resolves the entry the way a launcher would, by its label among this package's
        // MAIN/LAUNCHER activities. findFirst().get() throws if no entry carries that label.
        PackageManager pm = app.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = pm.queryIntentActivities(launcher, 0).stream()
                .filter(r -> r.loadLabel(pm).toString().equals("选择服务器")).findFirst().get();
        assertEquals(ChooseNetActivity.class.getName(), entry.activityInfo.name);
        return Robolectric.buildActivity(ChooseNetActivity.class, launcher.setClassName(app, entry.activityInfo.name)).setup().get();
    }

    @Test
    public void clearsCacheAndOpensMainOnPickedServer() throws Exception {
        File cached = new File(app.getCacheDir(), "page.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 2048 bytes, which the button shows as 2.0KB before clearing and 0.0Byte after.
            out.write(new byte[2048]);
        }
        ChooseNetActivity picker = launch();
        TextView clear = picker.findViewById(R.id.clear_btn);
        assertEquals("清除缓存2.0KB", clear.getText().toString());
        clear.performClick();
        assertFalse(cached.exists());
        assertEquals("清除缓存0.0Byte", clear.getText().toString());

        TextView chosen = picker.findViewById(R.id.text);
        chosen.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView servers = popup.getContentView().findViewById(R.id.all_type_list);
        assertTrue(popup.isShowing());
        // Thirteen servers are offered. Picking index 1 closes the popup and writes both the HTTP
        // and the WebSocket base.
        assertEquals(13, servers.getAdapter().getCount());
        servers.performItemClick(servers.getAdapter().getView(1, null, servers), 1, 1);
        assertFalse(popup.isShowing());
        assertEquals("http://testapp.store.example/", chosen.getText().toString());
        assertEquals("http://testapp.store.example/ wss://testapp.store.example/websocket", Consts.httpzs + " " + Consts.httpWs);

        MockWebServer host = new MockWebServer(); // the chosen host, reached through the proxy setting
        host.enqueue(new MockResponse().setBody("{\"status\":\"0\"}"));
        // With the mock set as the JVM's HTTP proxy, a request to the chosen host lands here and
        // keeps that host in its Host header.
        System.setProperty("http.proxyHost", host.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(host.getPort()));
        picker.findViewById(R.id.login_btn).performClick();
        assertTrue(picker.isFinishing());
        TestSupport.grantAll();
        // Main is only created, not resumed, and that is enough for it to load the login page
        // under the picked base.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(picker).getNextStartedActivity()).create().get();
        assertEquals("http://testapp.store.example/waiterapp/login/menu#/login",
                shadowOf((android.webkit.WebView) main.getmWebView().getView()).getLastLoadedUrl());
        assertEquals("testapp.store.example", host.takeRequest(5, TimeUnit.SECONDS).getHeader("Host"));
        host.shutdown();
    }
}
