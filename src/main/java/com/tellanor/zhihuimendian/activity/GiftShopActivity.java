/*
 * Shows a scanned shopping card, points item or gift card, passed in as a ScanMoudle extra, and on
 * confirm sends a redemption request, then hands the outcome to ScanSuccess or ScanFail. The
 * integer extra "bs" picks the mode: 2 for a shopping card, 3 for points, and any other value for
 * a gift card. onCreate uses it to set the icon, texts and button visibility, and onClick uses it
 * to choose the request. The staff id read from preferences under TAG_BMID goes out as waiterId in
 * every request. Each request shows a progress dialog that both callbacks dismiss and clear, and
 * this screen finishes once a result screen is started.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.entity.ScanMoudle;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;
import com.tellanor.zhihuimendian.tools.ProgressDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftShopActivity extends Activity implements View.OnClickListener {
    private Button btn_sure, btn_cancel;
    private TextView txt_name, txt_type, txt_tp;
    private LinearLayout lin;
    /**
     * Mode code from the intent; it is -1 when the extra is absent, and -1 takes the gift card
     * branches in both the switch and onClick.
     */
    private int bs;
    private Intent mIntent;
    private ImageView img_icon;
    /**
     * Staff id sent as waiterId; it is read once in onCreate, so a later change in preferences is
     * not seen by this screen.
     */
    private String bmid;
    private ScanMoudle sm;
    private String type, requestJson;
    /**
     * Non-null only while a request is in flight; each callback dismisses it and sets it back to
     * null.
     */
    private ProgressDialog progressDialog;
    /**
     * Endpoint for the shopping card request, which is posted as a JSON body.
     */
    String url = Consts.httpzs + "group=winapp&action=pay&method=getPayWay";
    /**
     * Endpoint for the points and gift card requests, which are sent as GET with query parameters.
     */
    String exchangeUrl = Consts.httpzs + "group=winapp&action=pay&method=exchange?key=v";
    private static String TAG = "GiftShopActivity";
    /**
     * Set from the response data of the shopping card request and handed to the next screen; stays
     * null until a response carries a data object.
     */
    private String money;
    /**
     * Written only by the gift card response callback.
     */
    private String status;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.giftshop_layout);
        App.getInstance().addActivity(this);
        mIntent = getIntent();
        bs = mIntent.getIntExtra("bs", -1);
        bmid = PreferenceHelper.getInstance(this).getStringValue("TAG_BMID");
        // The ScanMoudle extra must be present, because the type check below dereferences it
        // without a null check.
        sm = (ScanMoudle) getIntent().getSerializableExtra("ScanMoudle");
        // Must run before any view field is used below.
        initview();
        //是礼品卡
        if (sm.getType().equals("GIFT")) {
            txt_tp.setVisibility(View.GONE);
            img_icon.setImageResource(R.drawable.gift);
            btn_sure.setText("确认兑换");
        }
        //兑换时间未到
        if (sm.getEffective() != null && sm.getEffective().equals("未到时间")) {
            // These settings can still be overwritten by the switch that follows, which runs for
            // every mode and sets texts and visibility last.
            txt_type.setVisibility(View.VISIBLE);
            txt_tp.setVisibility(View.GONE);
            img_icon.setImageResource(R.drawable.gift);
            btn_sure.setVisibility(View.GONE);
            txt_type.setText("还没到使用时间，不能使用");
        }
        // Headline styling is applied the same way in every mode.
        txt_name.setTextSize(35);
        txt_type.setTextSize(15);
        txt_name.getPaint().setFakeBoldText(true);
        txt_name.setTextColor(getResources().getColor(R.color.black));
        // The mode from "bs" chooses the icon and texts; for example bs = 3 shows the point icon,
        // the item name and "<points>积分".
        switch (bs) {
            case 2://购物卡
                txt_type.setVisibility(View.VISIBLE);
                // When getMoney() equals the expired text, the confirm button stays visible; any
                // other value shows the not-yet-usable message and hides the button.
                if (sm.getMoney().equals("已过期")) {
                    txt_type.setText("购物卡已过期");
                } else {
                    txt_type.setText("还没到使用时间，不能使用");
                    btn_sure.setVisibility(View.GONE);
                    txt_type.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
                img_icon.setImageResource(R.drawable.shop);
                // The headline is the card's perMoney value, the same value the confirm request
                // sends.
                txt_name.setText(sm.getPerMoney());
                break;
            case 3://积分
                txt_type.setVisibility(View.VISIBLE);
                txt_tp.setVisibility(View.GONE);
                img_icon.setImageResource(R.drawable.point);
                txt_name.setText(sm.getName());
                txt_type.setTextColor(getResources().getColor(R.color.black));
                txt_type.setText(sm.getPoint() + "积分");
                btn_sure.setText("确认兑换");
                break;
            default://礼品卡
                // type is assigned only in this branch, so it stays null for modes 2 and 3.
                type = sm.getEffective();
                txt_name.setText(sm.getTimeCard());
                // The constant is on the left so that a null effective value skips the branch
                // instead of throwing.
                if ("已过期".equals(type)) {
                    txt_type.setVisibility(View.VISIBLE);
                    txt_type.setText("礼品卡" + type);
                }
                break;
        }
    }

    /**
     * Binds the views and routes the confirm button, the cancel button and the back area to
     * onClick.
     */
    private void initview() {
        txt_name = (TextView) findViewById(R.id.gift_name);
        txt_type = (TextView) findViewById(R.id.gift_type);
        txt_tp = (TextView) findViewById(R.id.gift_tp);
        btn_sure = (Button) findViewById(R.id.btn_sk);
        btn_cancel = (Button) findViewById(R.id.btn_ckback);
        lin = findViewById(R.id.gift_back);
        img_icon = (ImageView) findViewById(R.id.gift_img);
        btn_sure.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        lin.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Cancel and the back area both just close the screen without any request.
        switch (view.getId()) {
            case R.id.btn_ckback:
            case R.id.gift_back:
                finish();
                break;
            case R.id.btn_sk: //点击确定
                // A dialog is created only when none is showing; the request below is sent on
                // every tap either way.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setText("兑换中...");
                    progressDialog.show();
                }
                if (bs == 2) {
                    Log.i(TAG, "请求的数据源: " + bmid + "--;" + sm.getPerMoney() + "--;" + sm.getStoreId() + "--;" + sm.getCode());
                    // Builds the shopping card body from the scanned code, perMoney and storeId,
                    // plus the staff id.
                    JsonObject object = new JsonObject();
                    object.addProperty("code", sm.getCode());
                    object.addProperty("perMoney", sm.getPerMoney());
                    object.addProperty("storeId", sm.getStoreId());
                    object.addProperty("waiterId", bmid);
                    // effective is always sent as this fixed text, whatever the card's own
                    // effective value is.
                    object.addProperty("effective", "忽略过期");
                    requestJson = object.toString();
                    // The body is Gson's serialization of requestJson, which is a String, so the
                    // object text is posted as a quoted JSON string.
                    OkHttpUtils.postString().url(url).content(new Gson().toJson(requestJson))
                            .mediaType(MediaType.parse("application/json;charset=utf-8"))
                            .build().execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // Clearing the field lets the next tap create a fresh dialog.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            Toast.makeText(GiftShopActivity.this, "请检查网络!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            Log.i(TAG, "onResponse: " + response);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // optString gives an empty string when status is missing, so
                                // neither branch below runs and the screen stays open with the
                                // dialog gone.
                                String resultStatus = jsonObject.optString("status");
                                if (resultStatus.equals("1")) {//1表示成功
                                    if (jsonObject.has("data")) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        // On success the amount comes from data.money; without a
                                        // data object, money keeps its earlier value.
                                        money = data.optString("money");
                                    }
                                    Intent intent = new Intent(GiftShopActivity.this, ScanSuccess.class);
                                    intent.putExtra("ScanMoudle", sm);
                                    intent.putExtra("money", money);
                                    // The result screens receive 12 for a shopping card, 3 for
                                    // points and 13 for a gift card, as ck on success and bs on
                                    // failure.
                                    intent.putExtra("ck", 12);
                                    startActivity(intent);
                                    finish();
                                } else if (jsonObject.optString("status").equals("9")) {//9表示失败
                                    if (jsonObject.has("data")) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        // On failure money is replaced by data.perMoney and passed
                                        // on as the "type" extra.
                                        money = data.optString("perMoney");
                                    }
                                    Intent intent = new Intent(GiftShopActivity.this, ScanFail.class);
                                    intent.putExtra("msg", jsonObject.optString("msg"));
                                    intent.putExtra("type", money);
                                    intent.putExtra("bs", 12);
                                    startActivity(intent);
                                    finish();
                                }
                            } catch (JSONException e) {
                                // A body that is not valid JSON gets the same toast as a network
                                // error.
                                e.printStackTrace();
                                Toast.makeText(GiftShopActivity.this, "请检查网络!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else if (bs==3){
                    // Points mode sends the item's type, mcid, goodsId and goodsNum along with the
                    // store and staff ids.
                    Log.i(TAG, "请求的数据源: "+"type="+sm.getType()+"  mcid  "+  sm.getMcid()+"  goodsNum "+sm.getGoodsNum()+"  storeId "+sm.getStoreId()+" goodsId "+ sm.getGoodsId()+" waiterId "+bmid);
                    OkHttpUtils.get().url(exchangeUrl).addParams("type", sm.getType())
                            .addParams("storeId", sm.getStoreId())
                            .addParams("waiterId",bmid)
                            .addParams("mcid",sm.getMcid())
                            .addParams("goodsId",sm.getGoodsId())
                            .addParams("goodsNum",sm.getGoodsNum())
                            .build().execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            Toast.makeText(GiftShopActivity.this, "请检查网络!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            Log.e("Scan", "onResponse: " + response);
                            try {//status 为 1 兑换成功，否则失败；msg 为错误信息
                                JSONObject jsonObject = new JSONObject(response);
                                // getString throws when status is missing, which lands in the
                                // catch below and shows the network toast.
                                String status = jsonObject.getString("status");
                                if (status.equals("1")) {//1表示成功
                                    Intent intent = new Intent(GiftShopActivity.this, ScanSuccess.class);
                                    intent.putExtra("ScanMoudle", sm);
                                    intent.putExtra("ck", 3);
                                    intent.putExtra("type",sm.getName());
                                    // The success screen is given the points text built from
                                    // getPoint(), e.g. 50 becomes "50积分".
                                    intent.putExtra("money",sm.getPoint()+"积分");
                                    startActivity(intent);
                                    finish();
                                } else {//失败
                                    Intent intent = new Intent(GiftShopActivity.this, ScanFail.class);
                                    intent.putExtra("bs",3);
                                    intent.putExtra("msg",jsonObject.optString("msg"));
                                    intent.putExtra("type",sm.getName());
                                    startActivity(intent);
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(GiftShopActivity.this, "请检查网络!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // Gift card mode sends getTimeCard() as perMoney along with the code, mcid and
                    // store and staff ids.
                    Log.i(TAG, "请求的数据源: " + sm.getType() + "--;" + sm.getMcid() + "--;" + bmid + "--;" + sm.getTimeCard() + "--;" + sm.getStoreId() + "--;" + sm.getCode());
                    OkHttpUtils.get().url(exchangeUrl).addParams("type", sm.getType())
                            .addParams("mcid", sm.getMcid())
                            .addParams("perMoney", sm.getTimeCard())
                            .addParams("code", sm.getCode())
                            .addParams("storeId", sm.getStoreId())
                            .addParams("waiterId", bmid)
                            .build().execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            Toast.makeText(GiftShopActivity.this, "请检查网络!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            Log.i(TAG, "onResponse: " + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Uses optString, so a missing status becomes empty and takes the
                                // failure branch rather than the catch.
                                status = jsonObject.optString("status");
                                if (status.equals("1")) {//1表示成功
                                    Intent intent = new Intent(GiftShopActivity.this, ScanSuccess.class);
                                    // Unlike the other success paths, no ScanMoudle extra is
                                    // passed here, only the card value as "type".
                                    intent.putExtra("ck",13);
                                    intent.putExtra("type",sm.getTimeCard());
                                    startActivity(intent);
                                    finish();
                                } else {//失败
                                    Intent intent = new Intent(GiftShopActivity.this, ScanFail.class);
                                    intent.putExtra("bs", 13);
                                    intent.putExtra("msg",jsonObject.optString("msg"));
                                    intent.putExtra("type",sm.getTimeCard());
                                    startActivity(intent);
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(GiftShopActivity.this, "请检查网络!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
        }
    }
}
