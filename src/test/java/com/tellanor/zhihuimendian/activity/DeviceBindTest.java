/*
 * Exercises the device menu and each bind screen against a mock store server. The treasure box
 * path is the involved one. A password dialog or a web-step route hands an SSID and password to
 * the box screen. On the web route the screen first sends them to the box's configuration page, a
 * proxied mock. The screen then waits for the box's UDP reply on local port 65534 and posts the
 * reply bytes, as uppercase hex, to the store. The tests play the box by sending that reply from
 * loopback, and hold the port themselves to force the failure paths. Cloud gun, speaker, printer
 * and bus each take a scanned or typed code and post one form.
 */
package com.tellanor.zhihuimendian.activity;

import static com.tellanor.zhihuimendian.TestSupport.started;
import static com.tellanor.zhihuimendian.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.method.HideReturnsTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.TestSupport;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;
import com.tellanor.zhihuimendian.zxing.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Device menu and binding: treasure box (Wi-Fi provisioning, UDP answer), cloud gun, speaker, printer, bus. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindTest {
    /**
     * The reply the fake box sends. The bind form must carry it as ACDE48001122, so the screen
     * turns each byte into two uppercase hex digits.
     */
    private static final byte[] MAC = {(byte) 0xAC, (byte) 0xDE, 0x48, 0x00, 0x11, 0x22};
    /**
     * Start of every box, gun, speaker and printer form. storeId comes from TAG_BOXSID and
     * memberId from TAG_BMID, both set in setUp, and the device code and platform follow.
     */
    private static final String FORM = "storeId=B5&memberId=W7&deviceCode=";
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = app.getSystemService(WifiManager.class);
    private MockWebServer server;
    /**
     * Stands in for the box's own web page. Only tests that route HTTP through it create it, hence
     * the null check in tearDown.
     */
    private MockWebServer box;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.storeServer();
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        prefs.setStringValue("TAG_BOXSID", "B5");
        prefs.setStringValue("TAG_SID", "S9");
        prefs.setStringValue("TAG_BMID", "W7");
        prefs.setBooleanValue("WifiSee", false);
        // Reset so the cloud gun test can see a successful bind set it to 1.
        Consts.REFRESH_CODE = "0";
        // Returns only once port 65534 can be bound, so no test starts while the port that the box
        // reply goes to is still held.
        takePort().close();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
        if (box != null) box.shutdown();
    }

    private static DatagramSocket takePort() throws Exception {
        // Makes up to 51 attempts 100 ms apart, about five seconds, before rethrowing the
        // BindException and failing the test.
        for (int i = 0; ; i++) {
            try {
                return new DatagramSocket(65534);
            } catch (BindException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Runs the main looper (its clock too) until the condition holds or the seconds have passed. */
    static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall time, but each pass advances the main looper's clock by 100 ms.
        // Screen timers therefore run faster than real time. The 20 ms sleep lets background
        // socket and HTTP threads make progress.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static boolean toast(String text) throws InterruptedException {
        return waitFor(10, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void scan(Activity activity, String code) {
        // Takes the scanner launch the screen made with startActivityForResult and answers it as
        // the scanner would, with the code under codedContent.
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", code));
    }

    /** The store answers the next request with the status; returns the form it was sent. */
    private String answer(String status) throws Exception {
        // The msg is always the already-bound text, and only screens that show msg on failure use
        // it. takeRequest returns null after five silent seconds, which fails the test.
        server.enqueue(new MockResponse().setBody("{\"status\":\"" + status + "\",\"msg\":\"设备已被绑定\"}"));
        return server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
    }

    /** The phone's Wi-Fi: connected to ssid on the given band, or off when ssid is null. */
    private void wifi(String ssid, int mhz) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports <unknown ssid> when not connected. The screens see this together with a
        // disconnected Wi-Fi network.
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        shadowOf(info).setFrequency(mhz);
        shadowOf(wifiManager).setConnectionInfo(info);
        NetworkInfo.State state = ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    private static ScanResult network(String ssid) {
        // Fixed BSSID, WPA2, -50 dBm on 2437 MHz, so only the SSID differs between results.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2437);
    }

    private static boolean boxAnswers(BooleanSupplier until) throws Exception {
        // The reply goes to loopback port 65534, where the bind screen listens.
        DatagramPacket answer = new DatagramPacket(MAC, MAC.length, InetAddress.getLoopbackAddress(), 65534);
        try (DatagramSocket socket = new DatagramSocket()) {
            // UDP drops a datagram when nothing is bound yet. The reply is therefore resent up to
            // 100 times, with up to a second of looper time between sends, until the condition
            // holds.
            for (int i = 0; i < 100 && !until.getAsBoolean(); i++) {
                socket.send(answer);
                waitFor(1, until);
            }
        }
        return until.getAsBoolean();
    }

    private static void submitPassword(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.wifi_pwd)).setText(password);
        dialog.findViewById(R.id.submit).performClick();
    }

    /** A finger's tap: unlike performClick it does nothing on a view that is not clickable. */
    private static void tap(View view) {
        // Sends down and up at point (1,1) of the view. Idling then runs the click the view posts
        // on release.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The box's page (http://192.168.1.1/) is reached through the JVM's proxy setting. */
    private void boxPageThroughProxy() throws Exception {
        box = new MockWebServer();
        box.start();
        // Cleared in tearDown. While it is set, every HTTP request from the app reaches this mock
        // whatever its host.
        System.setProperty("http.proxyHost", box.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(box.getPort()));
    }

    @Test
    public void pageOpensMenuAndEachRowOpensItsScreen() {
        server.enqueue(new MockResponse().setBody("{\"status\":\"0\"}"));
        TestSupport.grantAll();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().resume().get();
        // The page's chooseDevice call starts the device menu.
        main.scriptObject.chooseDevice();
        assertEquals(DeviceTypeActivity.class.getName(), started(main));

        int[] rows = {R.id.layout_gun, R.id.layout_new_box, R.id.layout_print, R.id.layout_bus};
        Class<?>[] screens = {CloudGunActivity.class, NewBoxBindActivity.class, BindSmartPrintActivity.class, SmartBusActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // A fresh menu is built for each row, because each row finishes the menu it was
            // clicked on.
            DeviceTypeActivity menu = Robolectric.setupActivity(DeviceTypeActivity.class);
            menu.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), started(menu));
            assertTrue(menu.isFinishing());
        }
        shadowOf(main).clearNextStartedActivities();
        DeviceTypeActivity menu = Robolectric.setupActivity(DeviceTypeActivity.class);
        // The face row only shows a toast: it starts nothing and the menu stays open.
        menu.findViewById(R.id.layout_face).performClick();
        assertEquals("通过刷脸设备登录后即可绑定", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void boxOn24GhzWifiIsProvisionedAndBound() throws Exception {
        // 2437 MHz is in the 2.4 GHz band, so the box row asks for this network's password instead
        // of sending the user to settings.
        wifi("Shop", 2437);
        DeviceTypeActivity menu = Robolectric.setupActivity(DeviceTypeActivity.class);
        menu.findViewById(R.id.layout_box).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请输入Shop的密码", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The eye toggle stores WifiSee and shows the password in plain text.
        dialog.findViewById(R.id.wifi_pwd_type).performClick();
        assertTrue(PreferenceHelper.getInstance(app).getBooleanValue("WifiSee"));
        assertTrue(((EditText) dialog.findViewById(R.id.wifi_pwd)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
        // Spaces around seven digits are refused without starting anything. Eight digits pass the
        // name and password on and finish the menu.
        submitPassword(dialog, " 1234567 ");
        assertNull(shadowOf(menu).getNextStartedActivity());
        submitPassword(dialog, "12345678");
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(IntelligentBoxActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Shop 12345678", next.getStringExtra("name") + " " + next.getStringExtra("pass"));
        assertTrue(menu.isFinishing());

        server.enqueue(new MockResponse().setBody("{\"status\":\"1\"}"));
        IntelligentBoxActivity screen = Robolectric.buildActivity(IntelligentBoxActivity.class, next).setup().get();
        // The box's reply triggers exactly one bind request, carrying the reply bytes as hex.
        // Store status 1 shows success and then finishes the screen.
        assertTrue(boxAnswers(() -> server.getRequestCount() == 1));
        assertEquals(FORM + "ACDE48001122&platform=treasurebox", server.takeRequest().getBody().readUtf8());
        assertTrue(waitFor(10, () -> text(screen, R.id.success_text).equals("绑定成功")));
        assertTrue(waitFor(10, screen::isFinishing));

        // Waits until the first screen has released the port before the second one binds it.
        takePort().close();
        // A 500 from the store shows the failure text.
        server.enqueue(new MockResponse().setResponseCode(500));
        IntelligentBoxActivity failed = Robolectric.buildActivity(IntelligentBoxActivity.class, next).setup().get();
        assertTrue(boxAnswers(() -> server.getRequestCount() == 2));
        assertTrue(waitFor(10, () -> text(failed, R.id.success_text).equals("绑定失败")));
    }

    @Test
    public void boxRowWithoutUsableWifiOpensWifiSettings() {
        // A 5 GHz connection opens the system Wi-Fi settings.
        wifi("Shop5", 5180);
        DeviceTypeActivity menu = Robolectric.setupActivity(DeviceTypeActivity.class);
        menu.findViewById(R.id.layout_box).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());

        // With Wi-Fi off, the menu opens the list screen. That screen stays open until a resume
        // finds the phone on a 2.4 GHz network that appears in the scan results, and then
        // finishes.
        wifi(null, 0);
        menu.findViewById(R.id.layout_box).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ConfigureWifiActivty.class.getName(), next.getComponent().getClassName());
        ActivityController<ConfigureWifiActivty> wait = Robolectric.buildActivity(ConfigureWifiActivty.class, next).setup();
        assertFalse(wait.get().isFinishing());
        wifi("Shop", 2437);
        shadowOf(wifiManager).setScanResults(Arrays.asList(network("Shop")));
        wait.pause().resume();
        assertTrue(wait.get().isFinishing());
    }

    @Test
    public void webStepsSendNetworkToBoxPageAndBindItsAnswer() throws Exception {
        WebConnectOneActivity one = Robolectric.setupActivity(WebConnectOneActivity.class);
        one.findViewById(R.id.next_step).performClick();
        Intent next = shadowOf(one).getNextStartedActivity();
        assertTrue(one.isFinishing());

        wifi("Shop", 2437);
        ActivityController<WebConnectTwoActivity> two = Robolectric.buildActivity(WebConnectTwoActivity.class, next).setup();
        // tap, not performClick, so a view left unclickable on the shop network really does
        // nothing.
        tap(two.get().findViewById(R.id.text_switch_gone));
        assertNull(shadowOf(two.get()).getNextStartedActivity());
        tap(two.get().findViewById(R.id.text_go_switch));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(two.get()).getNextStartedActivity().getAction());

        // Once joined to wmap_01 the roles swap: the settings link does nothing, and the other
        // link needs location turned on.
        wifi("wmap_01", 2437);
        two.pause().resume();
        tap(two.get().findViewById(R.id.text_go_switch));
        assertNull(shadowOf(two.get()).getNextStartedActivity());
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap(two.get().findViewById(R.id.text_switch_gone));
        assertEquals("请打开定位", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(two.get().findViewById(R.id.text_switch_gone));
        next = shadowOf(two.get()).getNextStartedActivity();
        assertEquals(ConfigureWifiActivty.class.getName(), next.getComponent().getClassName());

        // Duplicate and empty SSIDs are dropped, leaving Shop and Cafe as two rows.
        shadowOf(wifiManager).setScanResults(Arrays.asList(network("Shop"), network("Shop"), network(""), network("Cafe")));
        ConfigureWifiActivty list = Robolectric.buildActivity(ConfigureWifiActivty.class, next).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows.getChildCount());
        assertEquals("Cafe", ((TextView) rows.getChildAt(1).findViewById(R.id.item_wifi_name)).getText().toString());
        ((EditText) rows.getChildAt(0).findViewById(R.id.item_wifi_pass)).setText("pass1234");
        // Connecting from the Shop row starts the box screen with smart false, the web route.
        rows.getChildAt(0).findViewById(R.id.item_wifi_connect).performClick();
        next = shadowOf(list).getNextStartedActivity();
        assertFalse(next.getBooleanExtra("smart", true));

        boxPageThroughProxy();
        box.enqueue(new MockResponse().setBody("<html>saved</html>"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"1\"}"));
        IntelligentBoxActivity screen = Robolectric.buildActivity(IntelligentBoxActivity.class, next).setup().get();
        // The box screen first saves the network on the box page. The Host header shows the page
        // was addressed to the box itself and reached through the proxy.
        RecordedRequest page = box.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("192.168.1.1", page.getHeader("Host"));
        assertTrue(page.getRequestLine().contains("/hedbasic.html?Ssid=Shop&Encry=Shop&Key=pass1234&Save=Save"));
        assertTrue(boxAnswers(() -> server.getRequestCount() == 1));
        assertEquals(FORM + "ACDE48001122&platform=treasurebox", server.takeRequest().getBody().readUtf8());
        assertTrue(waitFor(10, () -> text(screen, R.id.success_text).equals("绑定成功")));
        // The phone is also joined back to the chosen network. WifiConfiguration keeps the SSID in
        // double quotes.
        int joined = shadowOf(wifiManager).getLastEnabledNetwork().first;
        assertEquals("\"Shop\"", shadowOf(wifiManager).getWifiConfiguration(joined).SSID);

        // With the port held by the test, another screen must fail without an uncaught exception
        // on any thread. The default handler records any such exception for three seconds and is
        // restored in finally.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        box.enqueue(new MockResponse().setBody("<html>saved</html>"));
        try (DatagramSocket taken = takePort()) {
            Robolectric.buildActivity(IntelligentBoxActivity.class, next).setup();
            waitFor(3, () -> crash[0] != null);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertNull(crash[0]);
    }

    @Test
    public void noBoxAnswerWithinAMinuteFails() throws Exception {
        // Set true here, while the page's network-switch path in the test below leaves it false.
        Consts.isAdd = true;
        boxPageThroughProxy();
        box.enqueue(new MockResponse().setResponseCode(500));
        Intent start = new Intent(app, IntelligentBoxActivity.class).putExtra("name", "Shop").putExtra("pass", "12345678");
        IntelligentBoxActivity smart = Robolectric.buildActivity(IntelligentBoxActivity.class, start).setup().get();
        // Runs two screens at once, the default route and smart false. Nobody sends the UDP reply,
        // and the box page answers 500.
        IntelligentBoxActivity web = Robolectric.buildActivity(IntelligentBoxActivity.class,
                new Intent(start).putExtra("smart", false)).setup().get();
        // Allows up to 75 real seconds for both screens to give up, with no bind request made.
        assertTrue(waitFor(75, () -> text(smart, R.id.success_text).equals("绑定失败")
                && text(web, R.id.success_text).equals("绑定失败")));
        assertEquals(0, server.getRequestCount());
        // Bind again restarts from the first web step.
        smart.findViewById(R.id.button_bind_again).performClick();
        assertEquals(WebConnectOneActivity.class.getName(), started(smart));
        assertTrue(smart.isFinishing());
    }

    @Test
    public void pageSwitchesBoxNetworkWithoutBinding() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"0\"}"));
        TestSupport.grantAll();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().resume().get();
        wifi("Shop", 2437);
        // configBoxWifi reuses the password dialog but leaves isAdd false, so the box screen only
        // switches the box's network.
        main.scriptObject.configBoxWifi();
        submitPassword(ShadowDialog.getLatestDialog(), "newpass88");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IntelligentBoxActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Consts.isAdd);
        // Main's own requests are counted first, so the check below proves the switch adds none.
        int requests = server.getRequestCount();

        IntelligentBoxActivity screen = Robolectric.buildActivity(IntelligentBoxActivity.class, next).setup().get();
        assertEquals("网络切换中", text(screen, R.id.bind_text));
        assertTrue(boxAnswers(() -> text(screen, R.id.success_text).equals("网络切换成功")));
        assertEquals(requests, server.getRequestCount());

        // Holding the port means no reply can arrive, which produces the switch-failed text.
        try (DatagramSocket taken = takePort()) {
            IntelligentBoxActivity failed = Robolectric.buildActivity(IntelligentBoxActivity.class, next).setup().get();
            assertTrue(waitFor(10, () -> text(failed, R.id.success_text).equals("网络切换失败")));
        }
    }

    @Test
    public void cloudGunBindsScannedCode() throws Exception {
        CloudGunActivity gun = Robolectric.setupActivity(CloudGunActivity.class);
        gun.findViewById(R.id.bind_gun).performClick();
        scan(gun, "GUN1");
        // Status 0 shows a failure toast and keeps the screen. Status 1 shows a success toast,
        // sets REFRESH_CODE to 1 and finishes only after a delay.
        assertEquals(FORM + "GUN1&platform=cloudgun", answer("0"));
        assertTrue(toast("绑定失败"));

        gun.findViewById(R.id.bind_gun).performClick();
        scan(gun, "GUN1");
        answer("1");
        assertTrue(toast("绑定成功"));
        assertEquals("1", Consts.REFRESH_CODE);
        assertFalse(gun.isFinishing());
        assertTrue(waitFor(10, gun::isFinishing));
    }

    @Test
    public void smartSpeakerBindsScannedOrTypedCode() throws Exception {
        NewBoxBindActivity speaker = Robolectric.setupActivity(NewBoxBindActivity.class);
        speaker.findViewById(R.id.btn_scan).performClick();
        scan(speaker, "SPK-9");
        speaker.findViewById(R.id.btn_bind).performClick();
        // Status 2 shows an alert dialog rather than a toast.
        assertEquals(FORM + "SPK-9&platform=smartspeaker", answer("2"));
        assertTrue(waitFor(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        TextView content = ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.login_content_dialog);
        assertEquals("绑定失败，请重新尝试", content.getText().toString());

        ((EditText) speaker.findViewById(R.id.box_new_code)).setText("SPK-10");
        // A typed code replaces the scanned one, and success finishes the screen at once.
        speaker.findViewById(R.id.btn_bind).performClick();
        assertEquals(FORM + "SPK-10&platform=smartspeaker", answer("1"));
        assertTrue(toast("绑定成功"));
        assertTrue(speaker.isFinishing());
    }

    @Test
    public void smartPrinterBindsScannedOrTypedCode() throws Exception {
        BindSmartPrintActivity print = Robolectric.setupActivity(BindSmartPrintActivity.class);
        ((EditText) print.findViewById(R.id.print_code)).setText("PR-1");
        // Typed and scanned codes go through the same button. Success here also finishes only
        // after a delay.
        print.findViewById(R.id.band_print).performClick();
        assertEquals(FORM + "PR-1&platform=printer", answer("0"));
        assertTrue(toast("绑定失败"));

        print.findViewById(R.id.image_scan).performClick();
        scan(print, "PR-2");
        print.findViewById(R.id.band_print).performClick();
        assertEquals(FORM + "PR-2&platform=printer", answer("1"));
        assertTrue(toast("绑定成功"));
        assertFalse(print.isFinishing());
        assertTrue(waitFor(10, print::isFinishing));
    }

    @Test
    public void smartBusBindsOnlyItsOwnCodes() throws Exception {
        SmartBusActivity bus = Robolectric.setupActivity(SmartBusActivity.class);
        bus.findViewById(R.id.bind_bus).performClick();
        // A code without the ,wowo suffix is refused on the device, with no request.
        scan(bus, "BUS1");
        assertTrue(toast("非青禾设备"));
        assertEquals(0, server.getRequestCount());

        bus.findViewById(R.id.bind_bus).performClick();
        scan(bus, "BUS1,wowo");
        // Only the part before the comma is sent, with storeId from TAG_SID and waiterId. On
        // status 0 the toast shows the server's msg.
        assertEquals("storeId=S9&waiterId=W7&deCode=BUS1", answer("0"));
        assertTrue(toast("设备已被绑定"));

        bus.findViewById(R.id.bind_bus).performClick();
        scan(bus, "BUS1,wowo");
        answer("1");
        assertTrue(toast("绑定成功"));
        assertTrue(waitFor(10, bus::isFinishing));
    }
}
