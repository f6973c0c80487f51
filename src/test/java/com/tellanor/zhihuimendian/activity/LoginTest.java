/*
 * Robolectric tests drive the login screen and the product brief screen against a local
 * MockWebServer from TestSupport.storeServer(), checking the login request path, the toasts, the
 * saved rows in Login_DBHelper, the preferences and which screen each tap starts. setUp clears
 * PreferenceHelper and fixes ANDROID_ID to "dev1", so the deviceId in the expected login path is
 * known in advance. The helpers build the usual sequence: start() builds the activity and drops
 * its launch-time intent, type() fills name and password, and login() queues the server's answer,
 * ticks privacy and presses login. pageOf() follows a started intent into MyWebActivity and
 * returns the URL that screen loaded.
 */
package com.tellanor.zhihuimendian.activity;

import static com.tellanor.zhihuimendian.TestSupport.press;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.TestSupport;
import com.tellanor.zhihuimendian.db.Login_DBHelper;
import com.tellanor.zhihuimendian.tools.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.*;

import cn.jpush.android.api.JPushInterface;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.*;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String STORE = "/wss-standin.p12"; // self-signed for 127.0.0.1, password storepw
    /**
     * Path suffix appended to Consts.httpzs; both the login screen's login_ruzhu link and the
     * brief screen's product_checking button must load exactly this page.
     */
    static final String FORM = "group=wap&action=form&method=formindex?edtionstr=1554797514525#/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper prefs = PreferenceHelper.getInstance(app);
    /**
     * ws is only created by wssServer(), so tearDown has to null-check it.
     */
    private MockWebServer server, ws;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.storeServer();
        TestSupport.grantAll();
        // The preference singleton outlives each test, so clearing it keeps privacyCheck,
        // TAG_NAME, See and isCK from leaking between tests.
        prefs.clear();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        if (ws != null) ws.shutdown();
        // Clears javax.net.ssl.trustStore, trustStorePassword and trustStoreType, the three keys
        // wssServer sets; otherwise later tests in the same JVM would keep that trust store.
        for (String p : new String[]{"", "Password", "Type"}) System.clearProperty("javax.net.ssl.trustStore" + p);
    }

    /** The store's websocket (wss like all the picker's servers): a TLS stand-in the device trusts. */
    private void wssServer() throws Exception {
        char[] pass = "storepw".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The same password both loads the PKCS12 file and, on the next lines, unlocks its private
        // key.
        ks.load(getClass().getResourceAsStream(STORE), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server side presents the key pair from STORE; null trust managers and a null random
        // source leave those parts at the platform defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        // These properties point the client side at the same PKCS12 file, so the app's wss
        // connection accepts the server's certificate.
        System.setProperty("javax.net.ssl.trustStore", getClass().getResource(STORE).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "storepw");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        ws = new MockWebServer();
        // The false argument keeps MockWebServer from acting as a tunnelling proxy; it serves TLS
        // directly.
        ws.useHttps(tls.getSocketFactory(), false);
        // Two upgrades are queued because completeLoginSavesAccountOnceAndOpensSocket logs in
        // twice and expects one socket connection per login.
        for (int i = 0; i < 2; i++) ws.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() { }));
        Consts.httpWs = "wss://127.0.0.1:" + ws.getPort() + "/websocket";
    }

    private LoginActivity start(Intent intent) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Dropping it means next() returns only intents that the test's own taps start.
        shadowOf(a).clearNextStartedActivities(); // the battery-optimisation request
        return a;
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private LoginActivity type(LoginActivity a) {
        ((EditText) a.findViewById(R.id.login_name)).setText("waiter");
        ((EditText) a.findViewById(R.id.login_pwd)).setText("pw");
        return a;
    }

    private LoginActivity login(String answer) {
        // The answer must be queued before the click, because the click sends the request at once.
        server.enqueue(new MockResponse().setBody(answer));
        LoginActivity a = type(start(new Intent()));
        tap(a, R.id.check_privacy);
        tap(a, R.id.login_btn);
        return a;
    }

    @Test
    public void loginNeedsPrivacyAndFieldsToastsRefusalAndErrorOpensMainWhenInfoIncomplete() throws Exception {
        LoginActivity a = type(start(new Intent()));
        View btn = a.findViewById(R.id.login_btn);
        // The login button stays disabled until the privacy box is ticked, and ticking it also
        // stores privacyCheck.
        assertFalse(btn.isEnabled());
        tap(a, R.id.check_privacy);
        assertTrue(btn.isEnabled() && prefs.getBooleanValue("privacyCheck"));

        server.enqueue(new MockResponse().setBody("{\"success\":false,\"msg\":\"密码错误\"}"));
        btn.performClick();
        // The expected path carries the typed credentials, the fixed device id, the push
        // registration id, the SDK level, version=1 and type=new.
        assertEquals("/group=waiterapp&action=ajax&method=login?user=waiter&password=pw&deviceId=dev1&source=android&jpushId="
                        + JPushInterface.getRegistrationID(a) + "&version=1&sysVersion=" + Build.VERSION.SDK_INT + "&type=new",
                server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The response arrives on another thread, so the test idles the main looper until the
        // toast shows the server's msg.
        assertTrue(TestSupport.idleUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast())));
        // DISCONNECT_AT_START makes the request fail, and the screen reports that failure as a
        // connection-timeout toast.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        btn.performClick();
        assertTrue(TestSupport.idleUntil(() -> "连接超时，请检查网络".equals(ShadowToast.getTextOfLatestToast())));

        // A successful login with restaurantInfoComplete false still finishes the screen and opens
        // MainActivity, toasting the server's msg.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"msg\":\"请完善门店信息\",\"restaurantInfoComplete\":false}"));
        btn.performClick();
        assertTrue(TestSupport.idleUntil(a::isFinishing));
        assertEquals("请完善门店信息", ShadowToast.getTextOfLatestToast());
        assertEquals("waiter,pw", prefs.getStringValue("TAG_NAME")); // 记住密码 is ticked from the start
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void completeLoginSavesAccountOnceAndOpensSocket() throws Exception {
        wssServer();
        LoginActivity a = login("{\"success\":true,\"sid\":\"s1\",\"restaurantInfoComplete\":true}");
        // Waiting until the socket server has seen exactly one upgrade request also gives the
        // login time to finish.
        assertTrue(TestSupport.idleUntil(() -> ws.getRequestCount() == 1));
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), TestSupport.started(a));
        RecordedRequest upgrade = ws.takeRequest();
        assertEquals("/websocket websocket", upgrade.getPath() + " " + upgrade.getHeader("Upgrade"));
        assertEquals("s1", prefs.getStringValue("socket_Header"));
        // "1 pw s1 11" decodes as one row, password pw, sid s1, then isck 1 and bs 1 printed
        // without a space between them.
        assertEquals("1 pw s1 11", saved("waiter"));

        // A second login under the same name keeps the count at 1 and only replaces the sid with
        // s2.
        login("{\"success\":true,\"sid\":\"s2\",\"restaurantInfoComplete\":true}"); // now a saved account
        assertTrue(TestSupport.idleUntil(() -> ws.getRequestCount() == 2));
        assertEquals("1 pw s2 11", saved("waiter"));
    }

    /** Rows of the account, then pwd, sid, isck and bs. */
    private String saved(String name) {
        // Reads pwd from column 3, sid from 1, isck from 5 and bs from 4; when no row exists the
        // method returns just "0".
        Cursor c = new Login_DBHelper(app).get(name);
        return c.getCount() + (c.moveToFirst() ? " " + c.getString(3) + " " + c.getString(1) + " " + c.getInt(5) + c.getInt(4) : "");
    }

    @Test
    public void savedAccountsArePickedAndDeleted() {
        Login_DBHelper db = new Login_DBHelper(app);
        db.insert("s1", "anna", "pa", 1, 1);
        db.insert("s2", "bob", "pb", 1, 2);
        prefs.setBooleanValue("privacyCheck", true);
        LoginActivity a = start(new Intent());
        EditText name = a.findViewById(R.id.login_name), pwd = a.findViewById(R.id.login_pwd);
        // privacyCheck is preset, so the button is enabled, but empty fields give this toast
        // before any request is sent.
        tap(a, R.id.login_btn);
        assertEquals("用户名、密码不能为空", ShadowToast.getTextOfLatestToast());

        assertEquals(2, accounts(a).getAdapter().getCount());
        // bob's row differs from anna's only in the last insert argument (2 instead of 1), and
        // picking bob fills the name but leaves the password empty.
        row(a, 1).performClick();
        assertEquals("bob|", name.getText() + "|" + pwd.getText());
        row(a, 0).performClick();
        assertEquals("anna|pa", name.getText() + "|" + pwd.getText());
        // Deleting the picked account empties both fields and removes its row, as saved("anna")
        // returning "0" shows.
        row(a, 0).findViewById(R.id.item_login_delete).performClick();
        assertEquals("|", name.getText() + "|" + pwd.getText());
        assertEquals("0", saved("anna"));
    }

    private ListView accounts(LoginActivity a) {
        // Each call taps the dropdown again and reads the newest popup, so every row() works on a
        // freshly opened list.
        tap(a, R.id.login_down);
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.login_list);
    }

    private View row(LoginActivity a, int i) {
        ListView list = accounts(a);
        // A null convertView makes the adapter build a new row whose listeners act on the
        // activity.
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void rememberedAccountLogsInAtOnce() throws Exception {
        // The stored row, the TAG_NAME pair and the bs extra together make onCreate send the login
        // without any tap, so the answer is queued before start().
        new Login_DBHelper(app).insert("s1", "waiter", "pw", 1, 1);
        prefs.setStringValue("TAG_NAME", "waiter,pw");
        prefs.setBooleanValue("privacyCheck", true);
        server.enqueue(new MockResponse().setBody("{\"success\":false,\"msg\":\"x\"}"));
        start(new Intent().putExtra("bs", 1));
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getPath().contains("?user=waiter&password=pw&"));
    }

    @Test
    public void eyeAndRememberBoxKeepTheChoice() {
        LoginActivity a = start(new Intent());
        EditText pwd = a.findViewById(R.id.login_pwd);
        View eye = a.findViewById(R.id.login_pwd_type), remember = a.findViewById(R.id.login_check);
        // The eye toggles the password between plain and masked text and stores the choice in See.
        eye.performClick();
        assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(prefs.getBooleanValue("See"));
        eye.performClick();
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertFalse(prefs.getBooleanValue("See"));
        // The remember box starts ticked, so the first click stores isCK 2 (unticked) and the
        // second stores 1 again.
        remember.performClick();
        assertEquals(2, prefs.getIntValue("isCK"));
        remember.performClick();
        assertEquals(1, prefs.getIntValue("isCK"));
    }

    @Test
    public void linksOpenAgreementFormAndBrief() {
        LoginActivity a = start(new Intent());
        // Both agreement links share this prefix and differ only in the type value.
        String agreement = Consts.httpzs + "group=wap&action=ajax&method=agreement#/privacyPolicy?type=";
        tap(a, R.id.text_service);
        assertEquals(agreement + "service&isfinish=finish", pageOf(next(a)));
        tap(a, R.id.text_privacy);
        assertEquals(agreement + "privacy&isfinish=finish", pageOf(next(a)));
        tap(a, R.id.login_ruzhu);
        assertEquals(Consts.httpzs + FORM, pageOf(next(a)));
        tap(a, R.id.login_info);
        assertEquals(ProductBriefActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void backAsksToExit() {
        LoginActivity a = start(new Intent());
        // Back opens a confirm dialog: cancel closes it and leaves the screen open, while confirm
        // stops push, finishes the activity and kills the process.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出吗", ((TextView) d.findViewById(R.id.dialogs_content)).getText().toString());
        press(d, "取消");
        assertFalse(d.isShowing() || a.isFinishing());

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(ShadowDialog.getLatestDialog(), "确定");
        assertTrue(JPushInterface.isPushStopped(a) && a.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void productBriefShowsButtonsOnLastPage() {
        ProductBriefActivity p = Robolectric.setupActivity(ProductBriefActivity.class);
        ViewPager pager = p.findViewById(R.id.product_viewpager);
        View buttons = p.findViewById(R.id.product_relalayout);
        // The brief has five pages, and its buttons appear only once the last page (index 4) is
        // current.
        assertEquals(5, pager.getAdapter().getCount());
        assertNotEquals(View.VISIBLE, buttons.getVisibility());
        pager.setCurrentItem(4, false);
        // Idling lets the pager's page-change callback run before the visibility is checked.
        TestSupport.idle();
        assertEquals(View.VISIBLE, buttons.getVisibility());

        tap(p, R.id.product_checking);
        // product_checking opens the entry form and finishes the brief, whereas product_login
        // below only finishes it and starts nothing.
        assertEquals(Consts.httpzs + FORM, pageOf(next(p)));
        assertTrue(p.isFinishing());
        ProductBriefActivity q = Robolectric.setupActivity(ProductBriefActivity.class);
        tap(q, R.id.product_login);
        assertTrue(q.isFinishing() && shadowOf(q).getNextStartedActivity() == null);
    }

    /** The system WebView behind the screen's X5 WebView. */
    static WebView web(Activity a) {
        return (WebView) ((com.tencent.smtt.sdk.WebView) a.findViewById(R.id.id_web)).getView();
    }

    /** Opens the page screen a link asked for; returns the page it loaded. */
    static String pageOf(Intent link) {
        assertEquals(MyWebActivity.class.getName(), link.getComponent().getClassName());
        // Building MyWebActivity from the link makes its onCreate load the page, and the shadow
        // records the last URL it loaded.
        return shadowOf(web(Robolectric.buildActivity(MyWebActivity.class, link).setup().get())).getLastLoadedUrl();
    }
}
