/*
 * Robolectric tests for MainActivity's web shell and its JavaScriptObject bridge (page), with a
 * MockWebServer answering the update check that every start() triggers. Most tests call a bridge
 * method or a WebViewClient or WebChromeClient callback directly. They then read back the
 * javascript: URL the activity loaded into the system WebView through answer(), or they inspect
 * preferences, the login table, started intents, dialogs and the shadow media player. Consts
 * fields are static and shared, so defaults() resets isLoadLogin, canBack and REFRESH_CODE both
 * before and after each test. The media-info provider records the last sound source, so the voice
 * tests can compare it with the raw resources.
 */
package com.tellanor.zhihuimendian.activity;

import static com.tellanor.zhihuimendian.TestSupport.press;
import static org.junit.Assert.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.TestSupport;
import com.tellanor.zhihuimendian.bluetooth.BluetoothActivity;
import com.tellanor.zhihuimendian.db.Login_DBHelper;
import com.tellanor.zhihuimendian.jsinterface.JavaScriptObject;
import com.tellanor.zhihuimendian.receiver.MusicService;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.MediaPlayerTools;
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
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import cn.jpush.android.api.JPushInterface;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The web shell: MainActivity and the page's "Android" bridge, against the stand-in store server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityWebTest {
    /**
     * An update answer with status "0" opens no dialog; update() builds a status "1" answer whose
     * content "faster&fixes" the dialog shows as two lines.
     */
    private static final String NO_UPDATE = "{\"status\":\"0\"}";

    private static String update(String version, String url) {
        return "{\"status\":\"1\",\"data\":{\"content\":\"faster&fixes\",\"versionCode\":\"" + version
                + "\",\"updateUrl\":\"" + url + "\"}}";
    }
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the media-info provider each time a MediaPlayer is given a data source.
     */
    private DataSource sound;
    private MockWebServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private JavaScriptObject page;
    private WebView web;

    private static void defaults() {
        Consts.isLoadLogin = true;
        Consts.canBack = false;
        Consts.REFRESH_CODE = "0";
    }

    @Before
    public void setUp() throws Exception {
        defaults();
        server = TestSupport.storeServer();
        TestSupport.grantAll();
        // MediaInfo(100, 0) gives every sound a 100 ms duration and no preparation delay, so
        // playback can start at once under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sound = ds;
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    @After
    public void tearDown() throws Exception {
        // Only picturesAreSavedToTheAlbum sets these proxy properties; they are cleared here so
        // other tests connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
        defaults();
    }

    private void start(String updateAnswer) throws Exception {
        // onCreate checks for updates immediately, so its answer must already be queued; taking
        // that request here leaves later takeRequest calls to see only the test's own requests.
        server.enqueue(new MockResponse().setBody(updateAnswer));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        page = main.scriptObject;
        // The X5 wrapper's getView() gives the system WebView whose shadow records every loadUrl.
        web = (WebView) main.getmWebView().getView();
        server.takeRequest(5, SECONDS);
        TestSupport.idle();
        while (nextStarted() != null) ; // the battery-optimisation request of onCreate
    }

    private String answer() {
        // Idling first lets any loadUrl posted to the main looper run; only the latest URL is
        // returned, so each call checks a single answer.
        TestSupport.idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }

    private Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }

    private Intent started(Class<?> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The DataSource is built from the same android.resource URI form the app plays, so it
     * compares equal to the sound recorded by the provider.
     */
    private DataSource raw(int id) { return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id); }

    private boolean back() {
        // onKeyDown is called directly, and its return value tells whether the activity consumed
        // the key.
        return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private PreferenceHelper prefs() { return PreferenceHelper.getInstance(app); }

    @Test
    public void loginDataIsSentAndSaveAccountKeepsTheLogin() throws Exception {
        new Login_DBHelper(app).insert("S0", "amy", "pw0", 1, 1);
        prefs().setStringValue("TAG_NAME", "amy,pw0");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        start(NO_UPDATE);
        // Finishing the login page makes the activity call getAccount with three arguments: the
        // saved accounts as a JSON array, the last user name, and a JSON object with device id,
        // push id and version.
        client().onPageFinished(web, Consts.httpzs + "waiterapp/login/menu#/login");
        String sent = answer();
        assertTrue(sent, sent.startsWith("javascript: getAccount('[{\"username\":\"amy\",\"password\":\"pw0\","));
        assertTrue(sent, sent.contains("}]','amy','{\"deviceId\":\"dev-1\",\"jpushId\":\""
                + JPushInterface.getRegistrationID(app) + "\",\"version\":\"1\""));

        // saveAccount takes the account list JSON, the user name and the login result; sid, bmid
        // and prepay go to preferences, prepay "1" becomes true, TAG_BOXSID is reset to "" and
        // TAG_NAME becomes name,password.
        page.saveAccount("[{\"username\":\"bob\",\"password\":\"pw1\",\"rememberPass\":1,\"autoLogin\":1}]",
                "bob", "{\"sid\":\"S9\",\"bmid\":\"B2\",\"prepay\":\"1\"}");
        TestSupport.idle();
        assertEquals("S9", prefs().getStringValue("TAG_SID"));
        assertEquals("B2", prefs().getStringValue("TAG_BMID"));
        assertTrue(prefs().getBooleanValue("TAG_PREPAY"));
        assertEquals("", prefs().getStringValue("TAG_BOXSID"));
        assertEquals("bob,pw1", prefs().getStringValue("TAG_NAME"));
        // No log line may contain either password.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("pw0") || l.msg.contains("pw1")));
        // group_concat(sid || name) joins all rows, so "S9bob" means bob's row with sid S9 is now
        // the only one and amy's row is gone.
        Cursor rows = new Login_DBHelper(app).getReadableDatabase().rawQuery("select group_concat(sid || name) from login_table", null);
        rows.moveToFirst();
        assertEquals("S9bob", rows.getString(0));
        // The push tag set becomes just the new sid.
        assertEquals(Collections.singleton("S9"), app.getSharedPreferences("jpush", 0).getStringSet("tags", null));
        // Finishing any page other than the login page loads nothing, so the last URL is still the
        // getAccount call.
        client().onPageFinished(web, Consts.httpzs + "waiterapp/#/home");
        assertEquals(sent, answer());

        // The recreated activity runs onCreate again, which sends another update check.
        server.enqueue(new MockResponse().setBody(NO_UPDATE));
        controller.recreate(); // the phone is turned: the new page object had no sendLoginData
        // After the rotation, the saveAccount call on the new bridge object must still update both
        // preferences and the table.
        controller.get().scriptObject.saveAccount("[{\"username\":\"lina\",\"password\":\"Lina#2024\",\"rememberPass\":1,\"autoLogin\":1}]",
                "lina", "{\"sid\":\"S-2002\",\"bmid\":\"BM-7\",\"prepay\":\"0\"}");
        TestSupport.idle();
        assertEquals("S-2002", prefs().getStringValue("TAG_SID"));
        assertEquals("lina,Lina#2024", prefs().getStringValue("TAG_NAME"));
        rows = new Login_DBHelper(app).getReadableDatabase().rawQuery("select group_concat(sid || name) from login_table", null);
        rows.moveToFirst();
        assertEquals("S-2002lina", rows.getString(0));
    }

    @Test
    public void exitLoginConfirmLogsOutAndCancelKeepsAll() throws Exception {
        new Login_DBHelper(app).insert("S0", "amy", "pw0", 1, 1);
        prefs().setStringValue("TAG_NAME", "amy,pw0");
        start(NO_UPDATE);
        File cached = new File(app.getCacheDir(), "page.bin");
        // The cache file lets the test see whether logging out empties the cache directory.
        Files.write(cached.toPath(), new byte[]{1});

        page.exitLogin();
        // Cancel must leave everything as it was: push still running and the cache file still
        // present.
        press(ShadowDialog.getLatestDialog(), "取消");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(JPushInterface.isPushStopped(app));
        assertTrue(cached.exists());

        page.exitLogin();
        // The confirm label here has two spaces inside it, unlike the exit dialog's.
        press(ShadowDialog.getLatestDialog(), "确  定");
        assertTrue(JPushInterface.isPushStopped(app));
        // Logging out keeps the saved account but sets its autoLogin to 2.
        assertEquals(2, new Login_DBHelper(app).getAll().get(0).getAutoLogin());
        assertFalse(cached.exists());
        String login = Consts.httpzs + "waiterapp/login/menu#/login";
        assertEquals(login, answer());
        // Only the history update that follows the login-page load clears the WebView history, and
        // isLoadLogin stays true afterwards.
        client().doUpdateVisitedHistory(web, login, false);
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertTrue(Consts.isLoadLogin);
    }

    @Test
    public void copyPutsTextOnClipboard() throws Exception {
        start(NO_UPDATE);
        page.copy("ORDER-17");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ORDER-17", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageAlertIsClosedWithoutADialog() throws Exception {
        start(NO_UPDATE);
        boolean[] closed = {false};
        // The chrome client confirms the JsResult itself, which runs the lambda that sets closed,
        // and returns true so that no dialog is shown.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, Consts.httpzs, "saved", new JsResult(r -> closed[0] = true)));
        assertTrue(closed[0]);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void versionCodeIsAnswered() throws Exception {
        start(NO_UPDATE);
        page.getVersionCode();
        // The answer is a single string holding two comma-separated values.
        assertEquals("javascript:returnVersionCode('1,1.0')", answer());
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        byte[] apk = {'P', 'K', 3, 4};
        String url = server.url("/apk/store-2.apk").toString();
        File mine = new File(Environment.getExternalStorageDirectory(), "Download/notes/a.txt");
        mine.getParentFile().mkdirs();
        // This file is written before start(), so any clearing of the download folder during the
        // update check would remove it.
        Files.write(mine.toPath(), apk); // the user's own file stays
        // Version "2" is newer than the installed one, so the check opens the update dialog.
        start(update("2", url));
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("faster\nfixes", shadowOf(dialog).getMessage().toString());
        assertTrue(mine.exists());

        // The APK body is queued before the button press, because the press starts the download.
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("/apk/store-2.apk", server.takeRequest(5, SECONDS).getPath());
        // The install intent is started from a background download, so the test waits until one is
        // pending.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is saved under Download, named after the last segment of the update URL.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/store-2.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void noNewerVersionOrBadAnswerShowsNothing() throws Exception {
        // A non-JSON answer must be ignored; the sleep gives the background request time to end
        // before idling runs whatever it posted.
        start("<html>502 Bad Gateway</html>");
        Thread.sleep(300);
        TestSupport.idle();
        // The three answers are status -1, an update whose version 1 is not newer, and status 0;
        // none of them may open a dialog.
        server.enqueue(new MockResponse().setBody("{\"status\":\"-1\"}"));
        server.enqueue(new MockResponse().setBody(update("1", "x/a.apk")));
        server.enqueue(new MockResponse().setBody(NO_UPDATE));
        for (int i = 0; i < 3; i++) {
            page.getUpdate();
            assertTrue(server.takeRequest(5, SECONDS).getPath().endsWith("method=appcheckupdate?from=android"));
            Thread.sleep(300);
            TestSupport.idle();
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void picturesAreSavedToTheAlbum() throws Exception {
        start(NO_UPDATE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // One 4x4 PNG is served four times: for the QR image, a.jpg, b.jpg and c.jpg.
        for (int i = 0; i < 4; i++) server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        // These properties route the app's plain HTTP through the mock server, so the photo host
        // in the next request is answered locally, with its full URL in the request line.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        File album = new File(Environment.getExternalStorageDirectory(), "store_album");

        // The id is placed into a fixed image URL, and the image is saved in the album as
        // store_giftcard_qrcode.jpg.
        page.getPhotoUrl("42");
        assertTrue(server.takeRequest(5, SECONDS).getRequestLine().contains("www.photos.example/Public/Upload/Miniqr/42miniqr.jpg"));
        assertTrue(TestSupport.idleUntil(() -> new File(album, "store_giftcard_qrcode.jpg").length() > 0));
        // A bracketed list downloads each URL under its last path segment and then answers
        // closeTip('true'); a bare URL below is also accepted.
        page.getUrl("['" + server.url("/p/a.jpg") + "','" + server.url("/p/b.jpg") + "']");
        assertTrue(TestSupport.idleUntil(() -> "javascript:closeTip('true')".equals(answer())));
        assertTrue(new File(album, "a.jpg").length() > 0 && new File(album, "b.jpg").length() > 0);
        page.getUrl(server.url("/p/c.jpg").toString());
        assertTrue(TestSupport.idleUntil(() -> new File(album, "c.jpg").length() > 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存成功,在"));
        // The first broadcast after saving asks the media scanner to index the file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void orderVoiceSwitch() throws Exception {
        start(NO_UPDATE);
        page.getListenStatus();
        // With nothing stored, the status answers 'true'.
        assertEquals("javascript:setListenStatus('true')", answer());
        // "0" turns the voice off and plays close_music; "1" turns it on and plays start_music.
        page.setListenStatus("0");
        assertFalse(prefs().getBooleanValueTrue("playVoice"));
        assertEquals(raw(R.raw.close_music), sound);
        page.getListenStatus();
        assertEquals("javascript:setListenStatus('false')", answer());
        page.setListenStatus("1");
        assertTrue(prefs().getBooleanValueTrue("playVoice"));
        assertEquals(raw(R.raw.start_music), sound);
        // Reflection reads the private player field of the MediaPlayerTools singleton to check
        // that the start sound is really playing.
        java.lang.reflect.Field field = MediaPlayerTools.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(MediaPlayerTools.getInstance(app));
        assertTrue(player.isPlaying());
        // closeAudio releases that player, leaving it in the END state.
        page.closeAudio();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        page.setListenStatus("0");
        controller.pause().stop().destroy();
        // The off choice is kept in preferences, so a fresh activity still answers 'false'.
        start(NO_UPDATE); // a new start still answers what was last set
        page.getListenStatus();
        assertEquals("javascript:setListenStatus('false')", answer());
    }

    @Test
    public void backKeyWalksHistoryOrAsksToExit() throws Exception {
        start(NO_UPDATE);
        // Two history entries let the WebView go back, so back is consumed and goBack runs once.
        shadowOf(web).pushEntryToHistory("a");
        shadowOf(web).pushEntryToHistory("b");
        assertTrue(back());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).pushEntryToHistory("b");
        // With back disabled, back loads reloadPage('') instead of going back, so the goBack count
        // stays 1.
        page.disableBack(true);
        back();
        assertEquals("javascript:reloadPage('')", answer());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // With no history left, back opens the exit dialog; confirm stops push, stops
        // MusicService, finishes and kills the process.
        shadowOf(web).setCanGoBack(false);
        back();
        press(ShadowDialog.getLatestDialog(), "取消");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
        back();
        press(ShadowDialog.getLatestDialog(), "确定");
        assertTrue(JPushInterface.isPushStopped(app));
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void telLinksCallAndOtherLinksLoad() throws Exception {
        start(NO_UPDATE);
        // tel: links return true and start ACTION_CALL; other URLs return false so the WebView
        // loads them itself.
        assertTrue(client().shouldOverrideUrlLoading(web, "tel:10086"));
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        assertFalse(client().shouldOverrideUrlLoading(web, Consts.httpzs + "waiterapp/#/orders"));

        // When the call permission is denied, the link is still consumed, but the activity
        // requests CALL_PHONE instead of calling.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(client().shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void boxListRefreshAndStoreId() throws Exception {
        start(NO_UPDATE);
        Consts.REFRESH_CODE = "2";
        // refreshBoxList answers the current REFRESH_CODE and then sets it to "1".
        page.refreshBoxList();
        assertEquals("javascript:refreshBoxList('2')", answer());
        assertEquals("1", Consts.REFRESH_CODE);
        controller.pause().resume();
        // On resume, a REFRESH_CODE of "1" loads refreshBoxList('1'), while "3" loads
        // setListenStatus instead.
        assertEquals("javascript:refreshBoxList('1')", answer());
        Consts.REFRESH_CODE = "3";
        controller.pause().resume();
        assertEquals("javascript:setListenStatus('true')", answer());
        page.changeStoreId("B77");
        assertEquals("B77", prefs().getStringValue("TAG_BOXSID"));
    }

    @Test
    public void selfOrderAddressIsLoadedOnceOnResume() throws Exception {
        start(NO_UPDATE);
        // A non-empty SelfOrderAddress is loaded on resume and then cleared, so the next resume
        // does not load it again.
        Consts.SelfOrderAddress = Consts.httpzs + "selforder/#/table?id=5";
        controller.pause().resume();
        assertEquals(Consts.httpzs + "selforder/#/table?id=5", shadowOf(web).getLastLoadedUrl());
        assertEquals("", Consts.SelfOrderAddress);
    }

    @Test
    public void navigationCallsOpenScreens() throws Exception {
        prefs().setStringValue("TAG_SID", "S3");
        start(NO_UPDATE);
        page.goScan();
        // The stored TAG_SID travels to the scan screen as its storeId extra.
        assertEquals("S3", started(ScanActivity.class).getStringExtra("storeId"));
        page.getSwitching();
        started(LoginActivity.class);
        page.goBTHList();
        started(BluetoothActivity.class);
        page.chooseDevice();
        started(DeviceTypeActivity.class);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void priceTagScanAnswersTheCode() throws Exception {
        start(NO_UPDATE);
        page.ScanQRCode();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The codedContent extra of the scan result is handed to the page's QRCodeResult.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", "TAG-88"));
        assertEquals("javascript: QRCodeResult('TAG-88')", answer());
    }

    @Test
    public void stationScanOpensTheResultPage() throws Exception {
        start(NO_UPDATE);
        String menu = Consts.httpzs + "group=waiterapp&action=index&method=menu#/";
        for (String type : new String[]{"in", "out"}) {
            // The type goes to the scan screen as stationType; the result loads stationInResult
            // for "in" and verificationResult otherwise, adding the given storeId, then passes the
            // code to dataResult.
            page.goStationScan(type, "{\"oid\":\"7\"}", "S5");
            Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(type, scan.getStringExtra("stationType"));
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                    new Intent().putExtra("codedContent", "ST-" + type).putExtra("codeType", type));
            assertEquals(menu + (type.equals("in") ? "stationInResult" : "verificationResult") + "?storeId=S5",
                    shadowOf(web).getLastLoadedUrl());
            assertEquals("javascript: dataResult('ST-" + type + "')", answer());
        }
    }

    @Test
    public void screenOffKeepsAliveAndNetworkLossIsToasted() throws Exception {
        start(NO_UPDATE);
        // Screen off starts KeepLiveActivity, and screen on finishes it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.idle();
        Intent keep = started(KeepLiveActivity.class);
        ActivityController<KeepLiveActivity> live = Robolectric.buildActivity(KeepLiveActivity.class, keep).setup();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.idle();
        assertTrue(live.get().isFinishing());
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // Destroying the keep-alive screen starts nothing while the app's own process is in the
        // list, but starts MainActivity when only another process is listed.
        am.setProcesses(Collections.singletonList(new RunningAppProcessInfo(app.getPackageName(), 9, null)));
        live.pause().stop().destroy();
        assertNull(nextStarted());
        am.setProcesses(Collections.singletonList(new RunningAppProcessInfo("other", 9, null)));
        Robolectric.buildActivity(KeepLiveActivity.class, keep).setup().pause().stop().destroy();
        started(MainActivity.class);

        // With no active network, a connectivity broadcast produces this toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        assertEquals("请检查网络!", ShadowToast.getTextOfLatestToast());
    }
}
