package com.tellanor.zhihuimendian.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.WebView;

import com.tellanor.zhihuimendian.TestSupport;
import com.tellanor.zhihuimendian.jsinterface.JavaScriptObject;
import com.tellanor.zhihuimendian.tools.Consts;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Map;

import okhttp3.mockwebserver.*;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    private MockWebServer server;
    private MainActivity main;
    private WebView web;

    /** FileProvider keeps each authority's roots in a static cache: drop the last test's storage dirs. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
        server = TestSupport.storeServer();
        server.enqueue(new MockResponse().setBody("{\"status\":\"0\"}"));
        TestSupport.grantAll();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) main.getmWebView().getView();
        shadowOf(main).getNextStartedActivityForResult(); // the battery-optimisation request
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private static File jpeg(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The page's TakePhoto, then the user's item in the 相册/拍照 choice; returns what that started. */
    private Intent takePhoto(int x, int y, int item) {
        main.scriptObject.TakePhoto(x, y, 200, 100, "p1");
        assertArrayEquals(new String[]{"相册", "拍照"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** The crop app: checks what was asked, writes the cut picture where asked. */
    private void crop(Uri source, String asked) throws IOException {
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(source, crop.getData());
        assertEquals(asked, crop.getIntExtra("aspectX", 0) + ":" + crop.getIntExtra("aspectY", 0) + " "
                + crop.getIntExtra("outputX", 0) + "x" + crop.getIntExtra("outputY", 0));
        jpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200, 100);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** Size of the picture the page got through pictureResource(data, 'p1'). */
    private String answered() throws Exception {
        TestSupport.idle();
        String url = shadowOf(web).getLastLoadedUrl();
        String head = "javascript:pictureResource('data:image/jpeg;base64,", tail = "','p1')";
        assertTrue(url, url.startsWith(head) && url.endsWith(tail));
        byte[] data = Base64.decode(URLDecoder.decode(url.substring(head.length(), url.length() - tail.length()), "UTF-8"), 0);
        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
        return picture.getWidth() + "x" + picture.getHeight();
    }

    @Test
    public void albumPictureIsCroppedAndAnsweredOrUncroppedWithoutRatio() throws Exception {
        Uri album = Uri.fromFile(jpeg(new File(main.getCacheDir(), "album.jpg"), 400, 200));
        Intent pick = takePhoto(2, 1, 0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(album));
        crop(album, "2:1 200x100");
        assertEquals("200x100", answered());

        shadowOf(main).receiveResult(takePhoto(0, 0, 0), Activity.RESULT_OK, new Intent().setData(album));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("400x200", answered());
    }

    @Test
    public void cameraPictureGoesThroughFileProviderToCrop() throws Exception {
        Intent camera = takePhoto(1, 1, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.tellanor.zhihuimendian/external/" + output.getLastPathSegment(), output.toString());
        jpeg(new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()), 640, 480);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        crop(output, "1:1 200x100");
        assertEquals("200x100", answered());
    }

    @Test
    public void pageFileInputGetsPickedFileAndNoSecondAnswer() throws Exception {
        Uri file = Uri.fromFile(jpeg(new File(main.getCacheDir(), "file.jpg"), 10, 10));
        Uri[][] answer = new Uri[1][];
        shadowOf(main).receiveResult(choose(main, web, answer, 0), Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, answer[0][0]);
        shadowOf(main).receiveResult(takePhoto(0, 0, 0), Activity.RESULT_CANCELED, null); // a later photo, backed out of
        assertEquals(file, answer[0][0]);

        shadowOf(main).receiveResult(choose(main, web, answer, 0), Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
        answer[0] = new Uri[0];
        shadowOf(main).receiveResult(takePhoto(0, 0, 0), Activity.RESULT_CANCELED, null);
        assertEquals(0, answer[0].length);

        Uri gone = Uri.fromFile(new File(main.getCacheDir(), "gone.jpg")); // a pick whose file is not there
        shadowOf(main).receiveResult(choose(main, web, answer, 0), Activity.RESULT_OK, new Intent().setData(gone));
        assertNull(answer[0]);
    }

    /** The page's file input, then the user's item in the 相册/拍照 choice; returns what that started. */
    static Intent choose(Activity a, WebView web, Uri[][] answer, int item) {
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> answer[0] = v, null);
        assertArrayEquals(new String[]{"相册", "拍照"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        answer[0] = new Uri[0];
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void pageWithBridgeAnswersFileInputAndBackHomeCloses() throws Exception {
        MyWebActivity a = Robolectric.buildActivity(MyWebActivity.class, new Intent()).setup().get();
        WebView web = LoginTest.web(a);
        assertEquals(Consts.httpzs + LoginTest.FORM, shadowOf(web).getLastLoadedUrl());
        Uri[][] answer = new Uri[1][];
        Uri picked = Uri.fromFile(jpeg(new File(a.getCacheDir(), "picked.jpg"), 10, 10));
        Intent gallery = choose(a, web, answer, 0);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answer[0][0]);

        Intent camera = choose(a, web, answer, 1);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()); // FileProvider "external"
        new FileOutputStream(shot).close();
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(shot), answer[0][0]);
        Intent gone = new Intent().setData(Uri.fromFile(new File(a.getCacheDir(), "gone.jpg")));
        shadowOf(a).receiveResult(choose(a, web, answer, 0), Activity.RESULT_OK, gone); // picked file is gone
        assertNull(answer[0]);

        shadowOf(a).receiveResult(choose(a, web, answer, 0), Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);

        ((JavaScriptObject) shadowOf(web).getJavascriptInterface("Android")).backHome();
        assertTrue(a.isFinishing());
    }
}
