/*
 * Binds a device code to the current store and member. The code is typed into an EditText or
 * filled in from a CaptureActivity scan. Bind posts it with the store and member ids from
 * PreferenceHelper. A JSON reply whose "status" is "1" shows a toast, sets Consts.REFRESH_CODE to
 * "1" and closes the screen; any other reply opens a failure dialog. Network or parse errors show
 * a toast.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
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

public class NewBoxBindActivity extends Activity{
    /**
     * Kept as a field so the dialog's button can dismiss it and onDestroy can close it if it is
     * still showing.
     */
    AlertDialog dlg;
    String Tag="BindSmartPrintActivity";
    private EditText editText;

    /**
     * Request code that marks the scan result in onActivityResult.
     */
    private static final int REQUEST_CODE_BOX=110;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_box);

        editText = findViewById(R.id.box_new_code);
        findViewById(R.id.back).setOnClickListener(v -> finish());

        findViewById(R.id.btn_scan).setOnClickListener(v -> {
            Intent intent = new Intent(this, CaptureActivity.class);
            // "num" goes as the double 0.00, together with "bind" set to true.
            intent.putExtra("num", 0.00);
            intent.putExtra("bind", true);
            startActivityForResult(intent, REQUEST_CODE_BOX);

        });

        // The text is read at click time and sent as is, including an empty string.
        findViewById(R.id.btn_bind).setOnClickListener(v -> Bind(editText.getText().toString()));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan fills the field; its "codedContent" extra replaces any typed
        // text.
        if (requestCode == REQUEST_CODE_BOX && resultCode == RESULT_OK) {
            Log.i(Tag, data.getStringExtra("codedContent"));
            editText.setText(data.getStringExtra("codedContent"));
        }
    }

    private void Bind(String bindCode) {
        // The TAG_BOXSID store id is preferred; when it is empty, TAG_SID is used instead, e.g. ""
        // and "12" give storeId "12".
        String storeId = PreferenceHelper.getInstance(this).getStringValue("TAG_BOXSID");
        if (storeId.isEmpty()) {
            storeId = PreferenceHelper.getInstance(this).getStringValue("TAG_SID");
        }
        String memberId=PreferenceHelper.getInstance(this).getStringValue("TAG_BMID");
        Log.i(Tag,"storeId  "+storeId+"  memberId  "+memberId+" deviceCode "+bindCode);
        OkHttpUtils.post().url(Consts.httpzs + "group=winapp&action=treasurebox&method=boxadd")
                .addParams("storeId", storeId)
                .addParams("memberId",memberId)
                .addParams("deviceCode",bindCode)
                .addParams("platform","smartspeaker")
                .build()   //千万别忘了
                .execute(new StringCallback() {
                    // Network errors show a failure toast, and the screen stays open.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(NewBoxBindActivity.this, "绑定失败，请重新尝试", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {

                        Log.i(Tag,response);
                        try {
                            JSONObject jsonObject=new JSONObject(response);
                            // status is compared as the string "1"; a reply without "status"
                            // throws JSONException and ends in the failure toast below.
                            if (jsonObject.getString("status").equals("1")){
                                Toast.makeText(NewBoxBindActivity.this,"绑定成功",Toast.LENGTH_LONG).show();
                                // Shared static flag set to "1" before the screen closes.
                                Consts.REFRESH_CODE = "1";
                                finish();
                            }else {
                                dlg = new AlertDialog.Builder(NewBoxBindActivity.this).create();
                                dlg.show();
                                // The custom layout is set on the window after show(), because
                                // AlertDialog installs its own content during show and would
                                // replace it if set earlier.
                                Window window = dlg.getWindow();
                                window.setContentView(R.layout.exit_dialog);
                                TextView content_dialog = (TextView) window.findViewById(R.id.login_content_dialog);
                                TextView sure_dialog = (TextView) window.findViewById(R.id.login_sure_dialog);
                                content_dialog.setGravity(Gravity.CENTER);
                                content_dialog.setText("绑定失败，请重新尝试");
                                content_dialog.setTextSize(15);
                                sure_dialog.setOnClickListener(v -> dlg.dismiss());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(NewBoxBindActivity.this, "绑定失败，请重新尝试", Toast.LENGTH_LONG).show();
                        }

                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog that is still open from outliving its activity's window.
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
    }
}
