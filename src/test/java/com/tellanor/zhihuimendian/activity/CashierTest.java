/*
 * Drives the cashier screen end to end under Robolectric: keypad entry and its limits, the
 * first-run instructions page, the scanner reading a real preview frame, the store's answers to a
 * wallet code (refused, paid, or paid after polling), prepay mode, a self-order link handed back
 * to the main page, and a code no flow accepts. Each test opens the cashier and feeds it keys or a
 * code. It then checks the activity started, the page reached, the JSON sent and how many requests
 * the mock server saw.
 */
package com.tellanor.zhihuimendian.activity;

import static com.tellanor.zhihuimendian.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.TestSupport;
import com.tellanor.zhihuimendian.zxing.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.mockwebserver.MockResponse;

/** The cashier's keypad, instructions, scanner, wallet codes, prepay, self-order and unknown codes. */
public class CashierTest extends ScanFlow {
    /**
     * Eighteen-digit code that every wallet test scans. Prepay accepts it where it refuses
     * woo12345, so the screen treats it as a wallet payment code. The scanner test also encodes it
     * into the preview frame.
     */
    static final String WALLET = "134567890123456789";

    /**
     * Reads a TextView from whichever dialog was shown last, so a waiting message or a refusal can
     * be asserted without keeping a dialog reference.
     */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void keypadFillsFocusedFieldAndOpensScannerWithTotal() throws Exception {
        openCashier();
        // The result is 12.6 only if the second point and a third decimal digit are refused: 12.34
        // stays after the 5, the two backspaces leave 12., and then 6 is appended.
        key("12..345<<6");
        assertEquals("12.6", text(cashier, R.id.saca_editText));
        // The discount-exempt field now gets the keys. C clears it and 20 exceeds the 12.6 total,
        // so = shows the limit toast and starts nothing.
        cashier.findViewById(R.id.input_no_benefit).requestFocus();
        key("99C20=");
        assertEquals("不参与优惠金额应小于等于总金额", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cashier).getNextStartedActivity());
        // Two backspaces empty the 20 and 5 is within the total, so = opens the scanner carrying
        // the total, not the exempt amount.
        key("<<5=");
        Intent capture = next(cashier);
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals("12.6", capture.getStringExtra("num"));
        openCashier();
        // An empty total still opens the scanner, with the amount formatted as 0.00.
        key("=");
        assertEquals("0.00", next(cashier).getStringExtra("num"));
    }

    @Test
    public void instructionsOpenFirstTimeAndShowTheStoredBox() throws Exception {
        // Both the stored flag and its static copy are reset, so the cashier treats this as a
        // first visit and opens the instructions by itself.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().remove("isChecked").commit();
        InstruCtionsActivity.ischecked = "0";
        openCashier();
        CheckBox box = open(next(cashier)).findViewById(R.id.cbox);
        assertFalse(box.isChecked());
        // Each click on the box flips the stored flag between 1 and 0, and reopening through
        // scan_speak shows the stored state.
        box.performClick();
        assertEquals("1", pref().getStringValue("isChecked"));
        cashier.findViewById(R.id.scan_speak).performClick();
        box = open(next(cashier)).findViewById(R.id.cbox);
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals("0", pref().getStringValue("isChecked"));
        cashier.findViewById(R.id.scan_speak).performClick();
        assertFalse(((CheckBox) open(next(cashier)).findViewById(R.id.cbox)).isChecked());
    }

    @Test
    public void scannerReturnsQrTextAndBackSendsNothing() throws Exception {
        openCashier();
        key("50=");
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, next(cashier)).setup().get();
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR is sized to the camera's preview, so its module grid maps onto the frame pixel
        // for pixel.
        BitMatrix qr = new QRCodeWriter().encode(WALLET, BarcodeFormat.QR_CODE, size.width, size.height);
        // This is a YUV 4:2:0 frame: width×height luma bytes followed by half as many chroma
        // bytes. A 640×480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Luma is 0 on dark modules and 255 on light ones, with x = i % width and y = i /
            // width. Every chroma byte is 128, the neutral value, so the reader sees a plain grey
            // image.
            frame[i] = (byte) (i >= size.width * size.height ? 128 : qr.get(i % size.width, i / size.width) ? 0 : 255);
        }
        // Hands the frame to the scanner as if the camera had delivered it. Reading succeeds only
        // if the layout above matches the preview size.
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(WALLET, shadowOf(scanner).getResultIntent().getStringExtra("codedContent"));

        key("=");
        Intent toScanner = next(cashier);
        scanner = Robolectric.buildActivity(CaptureActivity.class, toScanner).setup().get();
        // Backing out of the second scan returns RESULT_CANCELED, and feeding that result to the
        // cashier must send no request.
        scanner.findViewById(R.id.capture_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        shadowOf(cashier).receiveResult(toScanner, Activity.RESULT_CANCELED, shadowOf(scanner).getResultIntent());
        TestSupport.idle();
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void walletCodeFailsSettlesOrIsPolled() throws Exception {
        // Status 0 ends on the failure page showing the store's msg. The request carries the code,
        // the 50 typed as the total, the store and waiter ids, and 0.00 as the exempt amount.
        scan(WALLET, "{'type':'wxORalipay','status':'0','msg':'余额不足'}");
        assertEquals("|返回|余额不足|支付方式|微信支付|实收金额|￥50|返回|", reached());
        assertEquals(json("{'code':'" + WALLET + "','perMoney':'50','storeId':'s1','waiterId':'w7','noAmount':'0.00',"
                + "'payType':'pay'}"), sentJson().toString());

        // Status 2 settles at once. The page lists the 50 spent, the discount text and the 45
        // actually received.
        scan(WALLET, "{'type':'wxORalipay','status':'2','data':{'money':'45','discountData':'满50减5'},'orderType':'WECHAT'}");
        assertEquals("|返回|收款成功|支付方式|微信支付|消费金额|￥50|优惠|满50减5|实收金额|￥45|返回|", reached());

        // Status 3 shows its msg in a waiting dialog and starts polling. The first query answers
        // end 0, so a second is made, and end 1 with status 1 ends on the success page.
        scan(WALLET, "{'type':'wxORalipay','status':'3','msg':'等待用户付款','data':{'orderId':'o1','storeId':'s1','money':'45'}}",
                "{'end':'0'}", "{'end':'1','status':'1','type':'WECHAT','data':{}}");
        assertTrue(TestSupport.idleUntil(() -> "等待用户付款".equals(dialogText(R.id.id_tv_loadingmsg))));
        assertEquals("|返回|收款成功|支付方式|微信支付|实收金额|￥45|返回|", reached());
        // Requests are read in arrival order, and the third must be the query naming order o1 and
        // store s1.
        server.takeRequest();
        server.takeRequest();
        assertTrue(server.takeRequest().getPath().endsWith("method=query?key=v&orderId=o1&storeId=s1&payType=pay"));

        scan(WALLET, "{'type':'wxORalipay','status':'3','msg':'请付款','data':{'orderId':'o2','storeId':'s1','money':'45'}}");
        assertTrue(TestSupport.idleUntil(() -> "请付款".equals(dialogText(R.id.id_tv_loadingmsg))));
        // Cancelling the wait for o2 leaves the screen able to take a new code. The o3 code is
        // polled once and settles at 30.
        ShadowDialog.getLatestDialog().cancel();
        scanHere(WALLET, "{'type':'wxORalipay','status':'3','msg':'','data':{'orderId':'o3','storeId':'s1','money':'30'}}",
                "{'end':'1','status':'1','type':'WECHAT','data':{}}");
        assertEquals("|返回|收款成功|支付方式|微信支付|实收金额|￥30|返回|", reached());
    }

    @Test
    public void prepayTakesOnlyWalletCodes() throws Exception {
        pref().setBooleanValue("TAG_PREPAY", true);
        openCashier();
        CheckBox prepay = cashier.findViewById(R.id.ck_prepay);
        assertTrue(prepay.isShown());
        prepay.performClick();
        // With prepay ticked, a non-wallet code is refused in a dialog and sends nothing, so the
        // only request counted is the wallet code's.
        scanHere("woo12345");
        assertEquals("请扫微信、支付宝付款码", dialogText(R.id.login_content_dialog));
        scanHere(WALLET, "{'type':'wxORalipay','status':'0','msg':'余额不足'}");
        assertEquals("prepay", sentJson().getString("payType"));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void selfOrderCodeIsLoadedByMainOnResume() throws Exception {
        TestSupport.grantAll();
        server.enqueue(new MockResponse().setBody("{\"status\":\"0\"}"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().scriptObject.goScan();
        cashier = (ScanActivity) open(next(main.get()));
        // Main is paused here, so the resume below is where the scanned link must be loaded.
        main.pause();
        scanHere("https://shop.example/takeOutSelfOrder?id=9");
        assertTrue(cashier.isFinishing());
        main.resume();
        WebView web = (WebView) main.get().getmWebView().getView();
        assertEquals("https://shop.example/takeOutSelfOrder?id=9", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void unknownCodeIsNotThisStores() throws Exception {
        // An unrecognised code ends on the not-this-store page before any request is made.
        scan("hello");
        assertEquals("|返回|非本店的付款码哦|二维码无法识别\n请扫正确的二维码|返回|", reached());
        assertEquals(0, server.getRequestCount());
    }
}
