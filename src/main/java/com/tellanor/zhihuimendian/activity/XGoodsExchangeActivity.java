/*
 * Shows the goods name passed in. On confirm, it turns the JSON string from the "json" extra into
 * flat request parameters, sends them by GET to exchangeUrl, and hands the raw reply to
 * XCardPayResultActivity. The extras are read once in onCreate, and exchange() is only reached
 * from the confirm button. A progress dialog stored in a field spans the request, and whichever
 * callback runs dismisses and clears it.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.ProgressDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms a scanned goods code ("xgoods"): the code's fields go to the exchange endpoint and the
 * answer is shown by XCardPayResultActivity.
 */
public class XGoodsExchangeActivity extends Activity {
    private static String TAG = "XGoodsExchangeActivity";
    /**
     * Built once per instance from the shared Consts.httpzs base; the request builder in
     * exchange() adds the parameters to it when the request is made.
     */
    String exchangeUrl = Consts.httpzs + "group=winapp&action=pay&method=exchange?key=v";
    private String json;
    /**
     * Non-null only while a request is in flight, because both callbacks reset it to null.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xgoods_exchange);
        App.getInstance().addActivity(this);
        // Kept as a string and parsed only when the user confirms, so a malformed value has no
        // effect until the confirm tap.
        json = getIntent().getStringExtra("json");
        ((TextView) findViewById(R.id.xgoods_name)).setText(getIntent().getStringExtra("name"));
        findViewById(R.id.xgoods_back).setOnClickListener(v -> finish());
        findViewById(R.id.xgoods_confirm).setOnClickListener(v -> exchange());
    }

    private void exchange() {
        Map<String, String> params = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every top-level value is sent as text because optString turns numbers and
                // booleans into their string form; for example {"goodsId":12,"num":1} becomes
                // goodsId=12 and num=1.
                params.put(key, object.optString(key));
            }
        } catch (JSONException e) {
            // On unparseable JSON the method returns before any dialog or request, so the tap has
            // no visible effect.
            e.printStackTrace();
            return;
        }
        // The dialog is created only when none is showing, so a repeated tap during a request does
        // not stack a second dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setText("兑换中...");
            progressDialog.show();
        }
        OkHttpUtils.get().url(exchangeUrl).params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // A network failure only logs and dismisses the dialog; the screen stays open, so
                // the user can tap confirm again.
                Log.e(TAG, "onError: " + e);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(TAG, "onResponse: " + response);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Any reply body is passed on unparsed, tagged with type "xgoods", and this screen
                // then finishes so Back does not return to it.
                Intent intent = new Intent(XGoodsExchangeActivity.this, XCardPayResultActivity.class);
                intent.putExtra("type", "xgoods");
                intent.putExtra("data", response);
                startActivity(intent);
                finish();
            }
        });
    }
}
