/*
 * Runs a cashier screen where an on-screen keypad fills an amount field and an optional field for
 * an amount excluded from discounts, then launches the barcode capture screen. When a code comes
 * back, onActivityResult chooses a route from the code's length and content. It builds a JSON body
 * from the code, the captured amounts, the store id and the waiter id, and posts it to the
 * payment-way endpoint. The server's answer decides which result, failure, card-payment or
 * gift-shop screen opens. For a pending wxORalipay order, a background thread polls the query
 * endpoint until a final answer, the back key or onDestroy stops it. The fields num, benefit,
 * content, sm, dialog and flag are shared by the click handler, the scan result and the network
 * callbacks, so an amount must be captured by a scan click before the result arrives.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.entity.ScanMoudle;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.MyWatcher;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;
import com.tellanor.zhihuimendian.zxing.android.CaptureActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Method;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks: every keypad key, both scan buttons, the clear, back and instructions
 * views all route to onClick, which switches on the view id.
 */
public class ScanActivity extends Activity implements View.OnClickListener {
    /**
     * Passed to startActivityForResult and matched again in onActivityResult, so only the capture
     * screen's result is handled.
     */
    private static final int REQUEST_CODE_SCAN = 0x0000;
    /**
     * Extra key that onActivityResult reads the decoded text from in the returned intent.
     */
    private static final String DECODED_CONTENT_KEY = "codedContent";
    /**
     * Keypad views. onClick appends each digit key's own trimmed label, so the text shown on a key
     * is exactly the character that gets typed.
     */
    private TextView scan_s, btn_0, btn_1, btn_2, btn_3, btn_4, btn_5, btn_6, btn_7, btn_8, btn_9, btn_dian, btn_cl;
    private ImageView img_back, btn_delete;
    private Button btn_sk;
    private ImageView btn_sk1;
    /**
     * tempEdit is the field the keypad currently writes into. It points at editText or noBenifit
     * and follows whichever last gained focus.
     */
    private EditText editText, noBenifit, tempEdit;
    /**
     * Scratch copy of the last key label pressed. It is only used inside onClick.
     */
    private String ss;
    private Typeface tf;
    private AssetManager am;
    /**
     * Total amount captured when a scan button is clicked, "0.00" if the field was blank. It is
     * sent as perMoney and passed on as money or rMoney to result screens.
     */
    String num;
    /**
     * Copy of the static InstruCtionsActivity.ischecked taken in onCreate. It is only used when
     * the saved "isChecked" preference is empty.
     */
    private String isfrist;
    /**
     * Waiter id read from the TAG_BMID preference and sent as waiterId in every request body.
     */
    private String bmid;
    /**
     * Store id from the launching intent's "storeId" extra, sent as storeId.
     */
    private String sid;
    /**
     * Amount excluded from discounts. It starts as "0" and is replaced on each scan click by the
     * noBenifit text, or by "0.00" when that field is blank. It is sent as noAmount.
     */
    private String benefit = "0";
    /**
     * Alert dialog built by showNotPraPay. Its sure button dismisses it through this field.
     */
    private AlertDialog dlg;
    /**
     * Read from the TAG_PREPAY preference. It only controls whether the prepay row is shown; the
     * actual choice comes from checkBox.
     */
    private boolean isPrepay = false;
    private LinearLayout prepayLayout;
    /**
     * Read when a scan result arrives. If checked, payType becomes "prepay" and only 18-character
     * codes are accepted.
     */
    private CheckBox checkBox;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity);
        App.getInstance().addActivity(this);
        am = getAssets();
        // Kept as a field because the status "9" branch reads the "storeId" extra from it again.
        mintent = getIntent();
        sid = mintent.getStringExtra("storeId");
        bmid = PreferenceHelper.getInstance(ScanActivity.this).getStringValue("TAG_BMID");
        isPrepay = PreferenceHelper.getInstance(this).getBooleanValue("TAG_PREPAY");
        // The font must be loaded before initView, which applies it to the keys, the amount field
        // and the scan button.
        tf = Typeface.createFromAsset(am, "fonts/ExtremeLeet.ttf");
        // Views must be bound before prepayLayout is used on the next line.
        initView();
        // When the preference is false, the prepay row keeps whatever visibility the layout gives
        // it.
        if (isPrepay) {
            prepayLayout.setVisibility(View.VISIBLE);
        }
        isfrist = InstruCtionsActivity.ischecked;
        // A non-empty saved "isChecked" preference takes priority. When it is "0", the
        // instructions screen is scheduled, but the thread re-checks
        // InstruCtionsActivity.ischecked after the wait, so a change during those 500 ms cancels
        // the launch. When the preference is empty, the isfrist snapshot decides and there is no
        // re-check.
        if (!"".equals(PreferenceHelper.getInstance(this).getStringValue("isChecked"))) {
            if (PreferenceHelper.getInstance(this).getStringValue("isChecked").equals("0")) {
                // The 500 ms wait runs on a new thread so onCreate returns without blocking the UI
                // thread.
                new Thread(() -> {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if ((InstruCtionsActivity.ischecked.equals("0"))) {
                        startActivity(new Intent(ScanActivity.this, InstruCtionsActivity.class));
                    }
                }).start();
            }
        } else {
            // The snapshot taken above is used here, so a change to the static value after
            // onCreate does not stop this launch.
            if (isfrist.equals("0")) {
                new Thread(() -> {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startActivity(new Intent(ScanActivity.this, InstruCtionsActivity.class));
                }).start();
            }
        }
    }

    /**
     * Binds the views, wires clicks to this activity, suppresses the system keyboard and tracks
     * which amount field the keypad edits.
     */
    private void initView() {
        editText = (EditText) findViewById(R.id.saca_editText);
        noBenifit = (EditText) findViewById(R.id.input_no_benefit);
        prepayLayout = (LinearLayout) findViewById(R.id.prepay_layout);
        btn_0 = (TextView) findViewById(R.id.btn_0);
        btn_1 = (TextView) findViewById(R.id.btn_1);
        btn_2 = (TextView) findViewById(R.id.btn_2);
        btn_3 = (TextView) findViewById(R.id.btn_3);
        btn_4 = (TextView) findViewById(R.id.btn_4);
        btn_5 = (TextView) findViewById(R.id.btn_5);
        btn_6 = (TextView) findViewById(R.id.btn_6);
        btn_7 = (TextView) findViewById(R.id.btn_7);
        btn_8 = (TextView) findViewById(R.id.btn_8);
        btn_9 = (TextView) findViewById(R.id.btn_9);
        btn_sk = (Button) findViewById(R.id.btn_sk);
        btn_dian = (TextView) findViewById(R.id.btn_dian);
        btn_cl = (TextView) findViewById(R.id.btn_cle);
        btn_sk1 = (ImageView) findViewById(R.id.btn_sk1);
        btn_delete = (ImageView) findViewById(R.id.btn_delete);
        img_back = (ImageView) findViewById(R.id.scan_back);
        scan_s = (TextView) findViewById(R.id.scan_speak);
        checkBox = (CheckBox) findViewById(R.id.ck_prepay);

        btn_0.setOnClickListener(this);
        btn_1.setOnClickListener(this);
        btn_2.setOnClickListener(this);
        btn_3.setOnClickListener(this);
        btn_4.setOnClickListener(this);
        btn_5.setOnClickListener(this);
        btn_6.setOnClickListener(this);
        btn_7.setOnClickListener(this);
        btn_8.setOnClickListener(this);
        btn_9.setOnClickListener(this);
        btn_dian.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_sk.setOnClickListener(this);
        btn_sk1.setOnClickListener(this);
        btn_cl.setOnClickListener(this);
        img_back.setOnClickListener(this);
        scan_s.setOnClickListener(this);

        // Both amount fields get a watcher with the same constructor arguments.
        editText.addTextChangedListener(new MyWatcher(-1, 2));
        noBenifit.addTextChangedListener(new MyWatcher(-1, 2));

        // The keypad starts out writing into the total-amount field until noBenifit gains focus.
        tempEdit = editText;
        // With the soft keyboard suppressed on both fields, the keypad is the only input path, so
        // the checks in onClick, such as a single decimal point, cover all typed text.
        disableShowInput(editText);
        disableShowInput(noBenifit);
        // Only gaining focus changes tempEdit. Losing focus does nothing, so tempEdit stays on
        // whichever field was focused most recently.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                tempEdit = editText;
            }
        });
        noBenifit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                tempEdit = noBenifit;
            }
        });

        // noBenifit, btn_cl and scan_s are not given the font and keep their default typeface.
        btn_0.setTypeface(tf);
        btn_1.setTypeface(tf);
        btn_2.setTypeface(tf);
        btn_3.setTypeface(tf);
        btn_4.setTypeface(tf);
        btn_5.setTypeface(tf);
        btn_6.setTypeface(tf);
        btn_7.setTypeface(tf);
        btn_8.setTypeface(tf);
        btn_9.setTypeface(tf);
        editText.setTypeface(tf);
        btn_dian.setTypeface(tf);
        btn_sk.setTypeface(tf);
    }


    /**
     * On API 10 and below, the field's input type is set to TYPE_NULL. On newer versions,
     * reflection calls setShowSoftInputOnFocus(false) and then setSoftInputShownOnFocus(false).
     * Each call has its own try, and its exception is swallowed, so if one method is missing on
     * the running platform it is skipped silently and the other is still attempted.
     */
    public void disableShowInput(EditText editText) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            Class<EditText> cls = EditText.class;
            Method method;
            try {
                method = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(editText, false);
            } catch (Exception e) {
            }

            try {
                method = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(editText, false);
            } catch (Exception e) {
            }
        }
    }

    Intent mintent;
    /**
     * Payment-way endpoint. onActivityResult, payXGoods and payXCard all POST to it.
     */
    private String url = Consts.httpzs + "group=winapp&action=pay&method=getPayWay";//支付接口
    /**
     * Query endpoint that the poll thread calls with GET, adding orderId, storeId and payType as
     * parameters.
     */
    String lunxurl = Consts.httpzs + "group=winapp&action=pay&method=query?key=v";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture or any other request code is ignored, leaving the keypad screen as
        // it is.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {

            if (data != null) {
                // The default payType is "pay". It is switched to "prepay" only when the checkbox
                // is ticked at the moment the result arrives.
                String payType = "pay";
                if (checkBox.isChecked()) {//判断是否是预支付
                    payType = "prepay";
                }
                // A fresh ScanMoudle for every scan. Routes that do not replace it hand this
                // empty-by-default object to failure screens, and the card-type branches below
                // fill only its type.
                sm = new ScanMoudle();
                content = data.getStringExtra(DECODED_CONTENT_KEY);
                Log.i("Scan", "扫码返回的数据onResponse: " + content);
                // The first two characters of the code. They go to result and failure screens as
                // the "pay" extra.
                final String pay = content.substring(0, 2);
                //预支付时只接受18位的付款码
                if (checkBox.isChecked() && content.length() != 18) {
                    // A prepay scan with a code of any length other than 18 only shows the notice
                    // dialog. Nothing is sent.
                    showNotPraPay();
                }

                else if (content.length() == 18 || content.contains("woo") || content.length() == 12) {
                    // Routes are tested in order: the prepay check, then length 18 or 12 or
                    // containing "woo" (this branch), then "xcard", "xgoods", "takeOutSelfOrder",
                    // and finally the bs 5 failure. Because this test comes first, a 12- or
                    // 18-character code goes here even if it also contains "xcard" or "xgoods".
                    showDialog("加载中，请稍后...");
                    String body;
                    JsonObject object = null;
                    // A code without the substring "type" is wrapped as {"code": ...}. Otherwise
                    // the code itself must be a JSON object, and the fields are added to it.
                    // Gson's addProperty replaces any key of the same name already present in the
                    // scanned JSON.
                    if (!content.contains("type")) {
                        object = new JsonObject();
                        object.addProperty("code", content);
                        object.addProperty("perMoney", num);
                        object.addProperty("storeId", sid);
                        object.addProperty("waiterId", bmid);
                        object.addProperty("noAmount", benefit);
                        object.addProperty("payType", payType);
                        body = object.toString();
                    } else {
                        object = new JsonParser().parse(content).getAsJsonObject();
                        object.addProperty("perMoney", num);
                        object.addProperty("storeId", sid);
                        object.addProperty("waiterId", bmid);
                        object.addProperty("noAmount", benefit);
                        object.addProperty("payType", payType);
                        body = object.toString();
                    }
                    Log.i("Scan", "拼接后的数据源onActivityResult: " + body);

                    try {
                        // body is parsed again with org.json only to read the scanned "type";
                        // optString returns "" when it is absent.
                        JSONObject jsonObject = new JSONObject(body);
                        // codeType comes from the scanned content, not the server. It is empty
                        // when the code carries no "type". The status "9" branch and the
                        // empty-amount branch below branch on it later.
                        String codeType = jsonObject.optString("type");
                        // These Chinese labels mean recharge card and discount card. They only
                        // survive if the answer carries no data, because a data answer replaces
                        // sm.
                        if (codeType.equals("recharge")) {//充值卡
                            sm.setType("充值卡");
                        } else if (codeType.equals("discount")) { //折扣卡
                            sm.setType("折扣卡");
                        }

                        // payType is copied into a final local so the poll callback can send it.
                        final String queryPayType = payType;
                        // Gson().toJson(body) serialises the string itself, so the posted content
                        // is a quoted, escaped JSON string literal: {"a":1} is sent as
                        // "{\"a\":1}". payXGoods and payXCard post the same way.
                        OkHttpUtils
                                .postString()
                                .url(url)
                                .content(new Gson().toJson(body))
                                .mediaType(MediaType.parse("application/json;charset=utf-8"))
                                .build()
                                .execute(new StringCallback() {
                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        Log.e("Scan", "onError: " + e);
                                        // A network failure only closes the loading dialog. No
                                        // message is shown and the keypad screen stays.
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onResponse(String response, int id) {
                                        Log.i("Scan", "onResponse: " + response);
                                        // Each answer gets its own flag (the field keeps the latest),
                                        // so an earlier scan's poll that was cleared stays stopped.
                                        final Boolean[] flag = ScanActivity.this.flag = new Boolean[]{true};

                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            // optString returns "" for a missing key, so an answer
                                            // without status, type or msg matches none of the
                                            // literal comparisons below.
                                            String status = jsonObject.optString("status");
                                            String type = jsonObject.optString("type");
                                            String msg = jsonObject.optString("msg");
                                            // A wxORalipay answer always closes the loading dialog
                                            // first. Status "0" is an immediate failure, and any
                                            // other status needs a "data" object to proceed.
                                            if (type.equals("wxORalipay")) {
                                                dialog.dismiss();
                                                // The failure screen opens on top of this activity,
                                                // which is not finished, so the cashier can return
                                                // and scan again.
                                                if ("0".equals(status)) {
                                                    Intent intent = new Intent(ScanActivity.this, ScanResult.class);
                                                    intent.putExtra("money", num);
                                                    intent.putExtra("pay", pay);
                                                    intent.putExtra("result", false);
                                                    intent.putExtra("msg", msg);
                                                    startActivity(intent);
                                                } else if (jsonObject.has("data")) {

                                                    //轮询
                                                    String orderType = jsonObject.optString("orderType");
                                                    // getJSONObject throws if "data" is not an object;
                                                    // the catch at the end of onResponse then only logs
                                                    // it.
                                                    final JSONObject orderData = jsonObject.getJSONObject("data");
                                                    final String orderId = orderData.optString("orderId");
                                                    final String storeId = orderData.optString("storeId");
                                                    final String money = orderData.optString("money");
                                                    // discountData stays null unless the order data has
                                                    // that key, so result screens may receive a null
                                                    // extra.
                                                    String discountData = null;
                                                    if (orderData.has("discountData")) {
                                                        discountData = orderData.optString("discountData");
                                                    }

                                                    // Status "2" is treated as already settled. The
                                                    // result opens straight away with the server's money
                                                    // and orderType, and this activity finishes without
                                                    // polling.
                                                    if ("2".equals(status)) {
                                                        Intent intent = new Intent(ScanActivity.this, ScanResult.class);
                                                        intent.putExtra("money", money);
                                                        intent.putExtra("type", orderType);
                                                        intent.putExtra("discountData", discountData);
                                                        intent.putExtra("rMoney", num);
                                                        startActivity(intent);
                                                        finish();
                                                    } else {
                                                        // Any other status shows the server message in a
                                                        // fresh dialog and starts polling. That dialog is
                                                        // the poll's own and is captured below before later
                                                        // showDialog calls replace the field.
                                                        showDialog(msg);
                                                        // The poll keeps its own dialog; closing it with the back
                                                        // key clears this poll's flag.
                                                        final Dialog dialog = ScanActivity.this.dialog;
                                                        dialog.setOnCancelListener(d -> flag[0] = false);
                                                        final int[] i = {1};
                                                        final String discount = discountData;
                                                        new Thread(() -> {
                                                            // Polling continues while flag[0] is true and stops
                                                            // when a terminal answer, the back key or onDestroy
                                                            // sets it false. Each pass sleeps 800 ms, so a request
                                                            // goes out about every 0.8 s, and several requests can
                                                            // be in flight at once.
                                                            while (flag[0]) {
                                                                try {
                                                                    i[0]++;
                                                                    // Sleeping before the first request also gives the
                                                                    // server 800 ms before the first query.
                                                                    Thread.sleep(800);
                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                // A poll request is sent only while this poll's
                                                                // dialog is showing.
                                                                if (dialog.isShowing()) {
                                                                    // Only the request is sent from this thread; the
                                                                    // answer arrives later in the callback. This is why
                                                                    // several requests can overlap when answers take
                                                                    // longer than 800 ms.
                                                                    OkHttpUtils.get().url(lunxurl).
                                                                            addParams("orderId", orderId).
                                                                            addParams("storeId", storeId).
                                                                            addParams("payType", queryPayType).
                                                                            build().execute(new StringCallback() {
                                                                        @Override
                                                                        public void onError(Call call, Exception e, int id) {
                                                                            // Errors are only logged. The loop keeps running, so
                                                                            // the next pass simply queries again.
                                                                            Log.i("Scan", "------------------轮询的错误信息-----------onError: " + e);
                                                                        }

                                                                        @Override
                                                                        public void onResponse(String pollResponse, int id) {
                                                                            Log.i("Scan", "------------------轮询的数据-----------onResponse: " + pollResponse + "---" + flag[0]);
                                                                            try {
                                                                                JSONObject object = new JSONObject(pollResponse);
                                                                                String pollStatus = object.optString("status");
                                                                                String pollMsg = object.optString("msg");
                                                                                String end = object.optString("end");
                                                                                String type = object.optString("type");
                                                                                // end "0" means the order is not final yet.
                                                                                // Returning here leaves the flag true, and the next
                                                                                // pass queries again.
                                                                                if (end.equals("0")) {
                                                                                    return;
                                                                                }
                                                                                // With "data", only pollStatus "1" ends the poll as
                                                                                // a success. Any other status with data changes
                                                                                // nothing, and polling continues.
                                                                                if (object.has("data")) {
                                                                                    object.getJSONObject("data");
                                                                                    if (pollStatus.equals("1")) {
                                                                                        dialog.dismiss();
                                                                                        // The flag check makes the first terminal answer
                                                                                        // win. Overlapping answers that arrive afterwards
                                                                                        // see false and do not open a second result screen
                                                                                        // or finish twice.
                                                                                        if (flag[0]) {
                                                                                            Intent intent = new Intent(ScanActivity.this, ScanResult.class);
                                                                                            intent.putExtra("money", money);
                                                                                            // On success, type comes from the poll answer, not
                                                                                            // from the orderType of the first answer.
                                                                                            intent.putExtra("type", type);
                                                                                            intent.putExtra("discountData", discount);
                                                                                            intent.putExtra("rMoney", num);
                                                                                            startActivity(intent);
                                                                                            flag[0] = false;
                                                                                            finish();
                                                                                        }
                                                                                    }
                                                                                } else {
                                                                                    // A final answer (end not "0") without "data" counts
                                                                                    // as a failure. The result screen gets result false
                                                                                    // and the poll's own message.
                                                                                    if (flag[0]) {
                                                                                        dialog.dismiss();
                                                                                        Intent intent = new Intent(ScanActivity.this, ScanResult.class);
                                                                                        intent.putExtra("money", money);
                                                                                        intent.putExtra("pay", pay);
                                                                                        intent.putExtra("discountData", discount);
                                                                                        intent.putExtra("rMoney", num);
                                                                                        intent.putExtra("result", false);
                                                                                        intent.putExtra("msg", pollMsg);
                                                                                        startActivity(intent);
                                                                                        flag[0] = false;
                                                                                        finish();
                                                                                    }
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }).start();
                                                    }
                                                }
                                            } else {
                                                // Answers of any type other than wxORalipay are card
                                                // or code answers, split first by whether they carry
                                                // "data".
                                                if (jsonObject.has("data")) { //是否存在数据
                                                    JSONObject data = jsonObject.getJSONObject("data");
                                                    Gson gson = new Gson();

                                                    // The server data replaces the ScanMoudle created
                                                    // for this scan, so the card type set from
                                                    // codeType earlier is overwritten by the response
                                                    // type.
                                                    sm = gson.fromJson(data.toString(), ScanMoudle.class);
                                                    // sm now holds the server's fields plus the answer
                                                    // type. Every branch below passes this object on.
                                                    sm.setType(type);
                                                    // Status "0" with data: only the exact message
                                                    // meaning the gift card was already redeemed opens
                                                    // the failure screen (bs 13), with the card's
                                                    // "timeCard" value as its type. Any other message is
                                                    // just a toast. getString throws if "timeCard" is
                                                    // missing, and that is caught below.
                                                    if ("0".equals(status)) {
                                                        dialog.dismiss();
                                                        if (msg.equals("礼品卡已兑换，无法再次兑换")) {
                                                            Intent intent = new Intent(ScanActivity.this, ScanFail.class);
                                                            intent.putExtra("bs", 13);
                                                            intent.putExtra("ScanMoudle", sm);
                                                            intent.putExtra("msg", msg);
                                                            intent.putExtra("type", data.getString("timeCard"));
                                                            startActivity(intent);
                                                            finish();
                                                        } else {
                                                            Toast.makeText(ScanActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                        }

                                                    } else if ("1".equals(status)) {
                                                        // Status "1" routes on the answer type. "time" and
                                                        // "cycle" open card payment, "GIFT" opens the gift
                                                        // shop with the raw scanned text as the code,
                                                        // "point" opens the gift shop with bs 3, and
                                                        // anything else opens the result screen using sm's
                                                        // money, discount and amount. None of these finish
                                                        // this activity.
                                                        dialog.dismiss();
                                                        if (type.equals("time") || type.equals("cycle")) {
                                                            Intent intent = new Intent(ScanActivity.this, CardPayActivity.class);
                                                            intent.putExtra("ScanMoudle", sm);
                                                            startActivity(intent);
                                                        } else if (type.equals("GIFT")) {//礼品卡
                                                            sm.setCode(content);
                                                            Intent intent = new Intent(ScanActivity.this, GiftShopActivity.class);
                                                            intent.putExtra("ScanMoudle", sm);
                                                            startActivity(intent);
                                                        } else if (type.equals("point")) {//积分兑换
                                                            Intent intent = new Intent(ScanActivity.this, GiftShopActivity.class);
                                                            intent.putExtra("ScanMoudle", sm);
                                                            intent.putExtra("bs", 3);
                                                            startActivity(intent);
                                                        } else {
                                                            Intent intent = new Intent(ScanActivity.this, ScanResult.class);
                                                            intent.putExtra("type", type);
                                                            intent.putExtra("money", sm.getMoney());
                                                            intent.putExtra("discountData", sm.getDisAndPrice());
                                                            intent.putExtra("rMoney", sm.getPerMoney());
                                                            startActivity(intent);
                                                        }
                                                    } else if ("9".equals(status)) {// 不在有效期等
                                                        // Status "9": an expired or not-yet-valid code
                                                        // reaches the gift shop with the server message
                                                        // carried in the money field. Other messages split
                                                        // on the scanned type in codeType.
                                                        dialog.dismiss();
                                                        if (msg.equals("已过期") || msg.equals("未到时间")) {
                                                            // This is the same extra that sid was read from in
                                                            // onCreate.
                                                            sm.setStoreId(mintent.getStringExtra("storeId"));
                                                            sm.setCode(content);
                                                            sm.setMoney(msg);
                                                            Intent intent = new Intent(ScanActivity.this, GiftShopActivity.class);
                                                            intent.putExtra("ScanMoudle", sm);
                                                            intent.putExtra("bs", 2);
                                                            startActivity(intent);
                                                        } else {
                                                            // Other status "9" messages use the scanned
                                                            // codeType. Recharge and discount cards get a failed
                                                            // result with the keypad amount, and everything else
                                                            // opens the failure screen with bs 9. On the bs 9
                                                            // path the loading dialog was already dismissed
                                                            // above.
                                                            if ("recharge".equals(codeType) || "discount".equals(codeType)) {
                                                                Intent intent = new Intent(ScanActivity.this, ScanResult.class);
                                                                intent.putExtra("type", codeType);
                                                                intent.putExtra("money", num);
                                                                intent.putExtra("msg", msg);
                                                                intent.putExtra("result", false);
                                                                startActivity(intent);
                                                                dialog.dismiss();
                                                            } else {
                                                                Intent intent = new Intent(ScanActivity.this, ScanFail.class);
                                                                intent.putExtra("ScanMoudle", sm);
                                                                intent.putExtra("bs", 9);
                                                                startActivity(intent);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Without data only status "0" is handled. sm is
                                                    // still the object created for this scan, holding at
                                                    // most the card type set from codeType. Any other
                                                    // status leaves the loading dialog showing and does
                                                    // nothing more.
                                                    if ("0".equals(status)) {
                                                        dialog.dismiss();
                                                        // The answer type "module" goes to the failure
                                                        // screen with bs 20 and the server message.
                                                        if (type.equals("module")) {
                                                            Intent intent = new Intent(ScanActivity.this, ScanFail.class);
                                                            intent.putExtra("ScanMoudle", sm);
                                                            intent.putExtra("bs", 20);
                                                            intent.putExtra("msg", msg);
                                                            startActivity(intent);
                                                        } else if (msg.equals("非我店的付款码哦")) {
                                                            Intent intent = new Intent(ScanActivity.this, ScanFail.class);
                                                            intent.putExtra("ScanMoudle", sm);
                                                            intent.putExtra("bs", 5);
                                                            startActivity(intent);
                                                        } else if (msg.equals("输入金额为空")) {
                                                            if ("recharge".equals(codeType) || "discount".equals(codeType)) {
                                                                Intent intent = new Intent(ScanActivity.this, ScanResult.class);
                                                                intent.putExtra("type", codeType);
                                                                intent.putExtra("money", sm.getMoney());
                                                                intent.putExtra("discountData", sm.getDisAndPrice());
                                                                intent.putExtra("rMoney", sm.getPerMoney());
                                                                intent.putExtra("result", false);
                                                                startActivity(intent);
                                                                dialog.dismiss();
                                                            } else {
                                                                Intent intent = new Intent(ScanActivity.this, ScanFail.class);
                                                                intent.putExtra("bs", 11);
                                                                intent.putExtra("ScanMoudle", sm);
                                                                intent.putExtra("pay", pay);
                                                                startActivity(intent);
                                                                dialog.dismiss();
                                                            }
                                                        } else {
                                                            // Any other status "0" message is shown as a toast
                                                            // while the keypad screen stays.
                                                            Toast.makeText(ScanActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                        }

                                                    }

                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                    } catch (JSONException e) {
                        // Reached only if body cannot be parsed as JSON. Nothing is posted, and
                        // the loading dialog shown above stays up.
                        e.printStackTrace();
                    }
                } else if (content.contains("xcard")) {
                    //核销
                    JsonObject object = new JsonParser().parse(content).getAsJsonObject();
                    object.addProperty("perMoney", num);
                    object.addProperty("storeId", sid);
                    object.addProperty("noAmount", benefit);
                    object.addProperty("waiterId", bmid);
                    object.addProperty("payType", payType);
                    String body = object.toString();
                    Log.i("data", body);
                    payXCard(body);

                } else if (content.contains("xgoods")) {
                    //核销商品
                    JsonObject object = new JsonParser().parse(content).getAsJsonObject();
                    // Goods redemption sends no amounts. The same body string is both posted and
                    // later handed to the exchange screen.
                    object.addProperty("waiterId", bmid);
                    object.addProperty("storeId", sid);
                    object.addProperty("payType", payType);
                    String body = object.toString();
                    Log.i("data", body + "  /n  " + body);
                    payXGoods(body, body);
                } else if (content.contains("takeOutSelfOrder")) {
                    // A self-order code is not sent anywhere. The raw text is stored in the shared
                    // Consts field and this screen closes.
                    Consts.SelfOrderAddress = content;
                    finish();
                } else {
                    // Any code that matches no route opens the failure screen with bs 5 and the
                    // freshly created, unfilled sm.
                    Intent intent = new Intent(ScanActivity.this, ScanFail.class);
                    intent.putExtra("ScanMoudle", sm);
                    intent.putExtra("bs", 5);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Shows the notice asking the cashier to scan a wallet payment code. It is only used when
     * prepay is ticked and the code is not 18 characters long.
     */
    private void showNotPraPay() {
        dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        // The custom layout is set on the dialog's window after show(). Its views are then looked
        // up from that window.
        window.setContentView(R.layout.exit_dialog);
        TextView content = (TextView) window.findViewById(R.id.login_content_dialog);
        TextView tv_sure = (TextView) window.findViewById(R.id.login_sure_dialog);
        content.setGravity(Gravity.CENTER);
        content.setText("请扫微信、支付宝付款码");
        content.setTextSize(15);
        tv_sure.setOnClickListener(v -> dlg.dismiss());
    }

    /**
     * Posts a goods-exchange code. jsonRaw is what the exchange screen receives, and the screen
     * finishes after either outcome. A network error closes the loading dialog with a toast.
     */
    private void payXGoods(String json, final String jsonRaw) {
        showDialog("加载中，请稍后...");
        OkHttpUtils
                .postString()
                .url(url)
                .content(new Gson().toJson(json))
                .mediaType(MediaType.parse("application/json;charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("result", "error " + e.toString());
                        dialog.dismiss();
                        Toast.makeText(ScanActivity.this, "请检查网络!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // The dialog is dismissed before parsing, so a malformed answer leaves no
                        // spinner behind. It only logs and stays on this screen.
                        dialog.dismiss();
                        Log.i("result", "reponse" + response);
                        try {

                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.optString("status");
                            // Only status "1" opens the exchange screen with the server's
                            // goodsName. Any other value, including a missing status, opens the
                            // failure result with the server message.
                            if (status.equals("1")) {
                                String name = jsonObject.optString("goodsName");
                                Intent intent = new Intent(ScanActivity.this, XGoodsExchangeActivity.class);
                                intent.putExtra("name", name);
                                intent.putExtra("json", jsonRaw);
                                startActivity(intent);
                                finish();
                            } else {
                                String msg = jsonObject.optString("msg");
                                Intent intent = new Intent(ScanActivity.this, XGoodsResultActivity.class);
                                intent.putExtra("status", false);
                                intent.putExtra("msg", msg);
                                startActivity(intent);
                                finish();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Posts a card-redemption body and always hands the full server answer to
     * XCardPayResultActivity. Status "1" marks the answer as an xcard success, and anything else
     * as a failure. This screen finishes after either result, while a network error closes the
     * loading dialog and shows a toast.
     */
    private void payXCard(String json) {
        showDialog("加载中，请稍后...");
        OkHttpUtils
                .postString()
                .url(url)
                .content(new Gson().toJson(json))
                .mediaType(MediaType.parse("application/json;charset=utf-8"))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("result", "error " + e.toString());
                        dialog.dismiss();
                        Toast.makeText(ScanActivity.this, "请检查网络!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        dialog.dismiss();
                        Log.i("result", "reponse" + response);
                        try {

                            JSONObject object = new JSONObject(response);
                            String status = object.optString("status");
                            Intent intent;
                            if (status.equals("1")) {
                                intent = new Intent(ScanActivity.this, XCardPayResultActivity.class);
                                intent.putExtra("type", "xcard");
                            } else {
                                intent = new Intent(ScanActivity.this, XCardPayResultActivity.class);
                                intent.putExtra("failure", true);
                            }
                            // The raw answer string is passed unparsed, so the result screen reads
                            // its own fields from it.
                            intent.putExtra("data", response);

                            startActivity(intent);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }


    /**
     * sm and content hold the current scan. They are replaced on every scan result and read later
     * by the network callbacks.
     */
    ScanMoudle sm;
    String content;
    /**
     * This is a one-element array so that anonymous callbacks and lambdas can both read and change
     * the same flag. Each payment answer makes a new one; this holds the latest poll's.
     */
    Boolean flag[] = {true};
    /**
     * The most recent dialog from showDialog. onError and onResponse dismiss whatever this field
     * holds when they run.
     */
    Dialog dialog;

    /**
     * Each call builds a new Dialog and overwrites the field. Later dismiss() calls only see the
     * most recent one; a poll keeps its own.
     */
    private void showDialog(String s) {
        dialog = new Dialog(ScanActivity.this, R.style.progress_dialog);
        dialog.setContentView(R.layout.dialog);
        // Touching outside does not close it, but the back key still cancels it by default. The
        // poll's cancel listener relies on that.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) dialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText(s);
        dialog.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_0:
                // Each digit key appends its own label to the field that last had focus.
                ss = btn_0.getText().toString().trim();
                tempEdit.append(ss);
                break;

            case R.id.btn_1:
                ss = btn_1.getText().toString().trim();
                tempEdit.append(ss);
                break;

            case R.id.btn_2:
                ss = btn_2.getText().toString().trim();
                tempEdit.append(ss);
                break;
            case R.id.btn_3:
                ss = btn_3.getText().toString().trim();
                tempEdit.append(ss);
                break;
            case R.id.btn_4:
                ss = btn_4.getText().toString().trim();
                tempEdit.append(ss);
                break;
            case R.id.btn_5:
                ss = btn_5.getText().toString().trim();
                tempEdit.append(ss);
                break;
            case R.id.btn_6:
                ss = btn_6.getText().toString().trim();
                tempEdit.append(ss);
                break;
            case R.id.btn_7:
                ss = btn_7.getText().toString().trim();
                tempEdit.append(ss);
                break;
            case R.id.btn_8:
                ss = btn_8.getText().toString().trim();
                tempEdit.append(ss);
                break;
            case R.id.btn_9:
                ss = btn_9.getText().toString().trim();
                tempEdit.append(ss);
                break;
            case R.id.btn_dian:
                // A second decimal point is ignored, per field. For example, "12." stays "12."
                // when the key is pressed again.
                if (!tempEdit.getText().toString().contains(".")) {
                    ss = btn_dian.getText().toString().trim();
                    tempEdit.append(ss);
                }
                break;
            case R.id.btn_delete:
                // Removes the last character only. Nothing happens when the field is empty.
                int length = tempEdit.getText().length();
                if (length > 0) {
                    tempEdit.getText().delete(length - 1, length);
                }
                break;
            case R.id.btn_sk://从输入框的值获取支付金额
            case R.id.btn_sk1://从输入框的值获取支付金额

                // Amounts are read from both fields whatever tempEdit points at, so the scan can
                // be started while either field has focus.
                num = editText.getText().toString().trim();
                benefit = noBenifit.getText().toString().trim();
                if (num.isEmpty()) {
                    num = "0.00";
                }
                if (benefit.isEmpty()) {
                    benefit = "0.00";
                }
                // The excluded amount may not exceed the total. For example, a total of 30 with 50
                // excluded shows the toast and no scan starts, while a blank total becomes 0.00
                // and only a blank or zero exclusion passes.
                if (Double.parseDouble(benefit) > Double.parseDouble(num)) {
                    Toast.makeText(this, "不参与优惠金额应小于等于总金额", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The amount also goes to the capture screen. The reply comes back to
                // onActivityResult under REQUEST_CODE_SCAN.
                Intent intent = new Intent(this, CaptureActivity.class);
                intent.putExtra("num", num);
                startActivityForResult(intent, REQUEST_CODE_SCAN);
                // Both fields are cleared 1.5 s after launching the capture screen. num and
                // benefit already hold the captured values, so the request still sends the amounts
                // typed before the scan.
                new Handler().postDelayed(() -> {
                    editText.setText("");
                    noBenifit.setText("");
                }, 1500);

                break;
            case R.id.btn_cle://清空输入框
                // Clears only the field the keypad is currently writing into.
                tempEdit.setText("");
                break;
            case R.id.scan_back:
                finish();
                break;
            case R.id.scan_speak:
                startActivity(new Intent(this, InstruCtionsActivity.class));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops only the poll whose flag this field holds, which is the latest one. Earlier polls
        // end through their own dialogs or final answers.
        flag[0] = false;
    }


}
