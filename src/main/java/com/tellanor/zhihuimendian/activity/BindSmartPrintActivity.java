/*
 * Binds a printer to the current store. The device code is typed in, or filled from a scan started
 * with startActivityForResult. It is then posted to the boxadd endpoint with the store and member
 * ids read from PreferenceHelper. Every outcome is reported through showMyToast. On success the
 * screen sets a shared refresh flag and closes after three seconds.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;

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

public class BindSmartPrintActivity extends Activity {
    private EditText editText;
    /**
     * Request code that onActivityResult matches, so only results from this scan launch fill the
     * field.
     */
    private static final int REQUEST_CODE_PRINT = 110;
    String Tag = "BindSmartPrintActivity";

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_smart_print);
        this.editText = (EditText) findViewById(R.id.print_code);
        findViewById(R.id.back).setOnClickListener(view -> finish());
        // Opens the scanner with the extras num 0.0 and bind true; its result comes back through
        // onActivityResult under REQUEST_CODE_PRINT.
        findViewById(R.id.image_scan).setOnClickListener(view -> {
            Intent intent = new Intent(this, CaptureActivity.class);
            intent.putExtra("num", 0.0d);
            intent.putExtra("bind", true);
            startActivityForResult(intent, REQUEST_CODE_PRINT);
        });
        // Sends whatever text is in the field, including an empty string; nothing is checked
        // before the request.
        findViewById(R.id.band_print).setOnClickListener(view -> Bind(this.editText.getText().toString()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner returns the scanned text in the "codedContent" extra.
        if (requestCode == REQUEST_CODE_PRINT && resultCode == RESULT_OK) {
            // Logs the raw scanned text before copying it into the field, replacing anything typed
            // there.
            Log.i(this.Tag, data.getStringExtra("codedContent"));
            this.editText.setText(data.getStringExtra("codedContent"));
        }
    }

    private void Bind(String deviceCode) {
        // TAG_BOXSID takes priority; TAG_SID is used only when that value is empty.
        String storeId = PreferenceHelper.getInstance(this).getStringValue("TAG_BOXSID");
        if (storeId.isEmpty()) {
            storeId = PreferenceHelper.getInstance(this).getStringValue("TAG_SID");
        }
        String waiterId = PreferenceHelper.getInstance(this).getStringValue("TAG_BMID");
        Log.i(this.Tag, "storeId  " + storeId + "  waiterId  " + waiterId + " deviceCode " + deviceCode);
        // Posts form parameters with platform fixed to printer; network failures land in onError,
        // while a refusal from the server comes back through onResponse with a status other than
        // 1.
        OkHttpUtils.post().url(Consts.httpzs + "group=winapp&action=treasurebox&method=boxadd").addParams("storeId", storeId).addParams("memberId", waiterId).addParams("deviceCode", deviceCode).addParams("platform", "printer").build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                showMyToast(Toast.makeText(BindSmartPrintActivity.this, "绑定失败", Toast.LENGTH_LONG), 3000);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(Tag, response);
                try {
                    // getString throws when "status" is missing. That exception is caught below
                    // and shows the failure toast.
                    if (new JSONObject(response).getString("status").equals("1")) {
                        showMyToast(Toast.makeText(BindSmartPrintActivity.this, "绑定成功", Toast.LENGTH_LONG), 3000);
                        // Records the success in the static Consts.REFRESH_CODE, which outlives
                        // this activity.
                        Consts.REFRESH_CODE = "1";
                        // The 3000 ms sleep matches the toast duration, so the success message is
                        // seen before finish closes the screen; the sleep runs on its own thread
                        // so the callback does not block.
                        new Thread(() -> {
                            try {
                                Thread.sleep(3000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            finish();
                        }).start();
                    } else {
                        showMyToast(Toast.makeText(BindSmartPrintActivity.this, "绑定失败", Toast.LENGTH_LONG), 3000);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMyToast(Toast.makeText(BindSmartPrintActivity.this, "绑定失败", Toast.LENGTH_LONG), 3000);
                }
            }
        });
    }

    /**
     * Shows the toast right away and repeats it every 3000 ms. After cnt ms, a second task on the
     * same timer cancels both the toast and the timer. With cnt = 3000 the repeat and the cancel
     * fire at about the same moment.
     */
    final void showMyToast(final Toast toast, int cnt) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0L, 3000L);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, cnt);
    }
}
