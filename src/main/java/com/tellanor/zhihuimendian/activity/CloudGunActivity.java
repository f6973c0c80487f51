/*
 * Binds a scanned device code to the current store and staff member. The bind button opens
 * CaptureActivity for a result, onActivityResult keeps the returned "codedContent" in deviceCode,
 * and linkToBackStage posts it to the server together with ids read from PreferenceHelper. The
 * server's reply picks the toast shown through showMyToast. On success it also sets
 * Consts.REFRESH_CODE and closes the page after the toast's 3000 ms.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;
import com.tellanor.zhihuimendian.zxing.android.CaptureActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

public class CloudGunActivity extends Activity {
    String Tag = "CloudGunActivity";
    /**
     * Written by onActivityResult just before linkToBackStage reads it. It stays empty until a
     * scan returns RESULT_OK.
     */
    private String deviceCode = "";
    /**
     * Matches the scan result in onActivityResult to the request made in configureGun.
     */
    private static final int REQUEST_CODE_GUN = 123;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_gun);
        findViewById(R.id.back).setOnClickListener(view -> {
            finish();
        });

        findViewById(R.id.bind_gun).setOnClickListener(view -> {
            configureGun();
        });

    }

    private void configureGun() {
        Intent intent = new Intent(CloudGunActivity.this, CaptureActivity.class);
        // The capture screen gets num 0.0 and bind true, and its result comes back through
        // onActivityResult under REQUEST_CODE_GUN.
        intent.putExtra("num", 0.0);
        intent.putExtra("bind", true);
        startActivityForResult(intent, REQUEST_CODE_GUN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and results for other request codes are ignored, so no request is sent.
        if (requestCode == REQUEST_CODE_GUN && resultCode == RESULT_OK) {
            Log.i(Tag, data.getStringExtra("codedContent"));
            deviceCode = data.getStringExtra("codedContent");
            linkToBackStage();
        }
    }

    private void linkToBackStage() {
        // The store id prefers TAG_BOXSID and falls back to TAG_SID only when TAG_BOXSID is empty.
        String storeId = PreferenceHelper.getInstance(this).getStringValue("TAG_BOXSID");
        if (storeId.isEmpty()) {
            storeId = PreferenceHelper.getInstance(this).getStringValue("TAG_SID");
        }

        String waiterId = PreferenceHelper.getInstance(this).getStringValue("TAG_BMID");
        Log.i(Tag, "storeId  " + storeId + "  waiterId  " + waiterId + " deviceCode " + deviceCode);
        // The four values go as form parameters; the callback runs onError when the request fails
        // and onResponse with the body otherwise.
        OkHttpUtils.post().url(Consts.httpzs + "group=winapp&action=treasurebox&method=boxadd")
                .addParams("storeId", storeId)
                .addParams("memberId", waiterId)
                .addParams("deviceCode", deviceCode)
                .addParams("platform", "cloudgun")
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                showMyToast(Toast.makeText(CloudGunActivity.this, "绑定失败", Toast.LENGTH_LONG), 3000);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(Tag, response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only status "1" counts as success. A missing status field or a non-JSON body
                    // throws JSONException and shows the failure toast.
                    if (jsonObject.getString("status").equals("1")) {
                        Toast toast = Toast.makeText(CloudGunActivity.this, "绑定成功", Toast.LENGTH_LONG);
                        showMyToast(toast, 3000);
                        // Sets the shared Consts.REFRESH_CODE flag to "1" after a successful bind.
                        Consts.REFRESH_CODE = "1";
                        // close the page once the toast has been shown
                        new Thread(() -> {
                            try {
                                // The 3000 ms sleep matches the cnt given to showMyToast, so the
                                // page stays open until the toast is cancelled.
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            finish();
                        }).start();
                    } else {
                        Toast toast = Toast.makeText(CloudGunActivity.this, "绑定失败", Toast.LENGTH_LONG);
                        showMyToast(toast, 3000);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMyToast(Toast.makeText(CloudGunActivity.this, "绑定失败", Toast.LENGTH_LONG), 3000);
                }
            }

        });
    }

    // re-shows the toast every 3 seconds and cancels it after cnt milliseconds
    final void showMyToast(final Toast toast, final int cnt) {
        // Example: with cnt 3000 the toast shows at 0 ms and the timer stops at 3000 ms. With cnt
        // 9000 it is re-shown at 0, 3000 and 6000 ms before the cancel.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                toast.show();
            }
        }, 0, 3000);
        // This one-shot task fires at cnt ms, and its timer.cancel() also stops the repeating show
        // task. Both tasks run on the Timer's single background thread.
        timer.schedule(new TimerTask() {
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, cnt);
    }
}
