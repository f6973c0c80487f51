/*
 * Binds a scanned device to the current store. The bind button opens CaptureActivity for a result,
 * and onActivityResult splits the scanned text on commas. When the second field is "wowo", it
 * posts the first field to the bind endpoint together with the store and waiter ids from
 * PreferenceHelper. The JSON status decides the outcome: success shows a toast, sets
 * Consts.REFRESH_CODE to "1" and finishes after three seconds; otherwise the server's msg is
 * shown. showMyToast keeps each toast up for a fixed time by re-showing it on a Timer.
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

public class SmartBusActivity extends Activity {

    /**
     * Ties the scanner launch to the check in onActivityResult, so results from other requests are
     * ignored.
     */
    private static final int REQUEST_CODE_BUS = 124;
    String Tag="SmartBusActivity";
    private String deviceCode="";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smart_bus);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        findViewById(R.id.bind_bus).setOnClickListener(v -> {

            Intent intent = new Intent(SmartBusActivity.this, CaptureActivity.class);
            // Only the "codedContent" extra of the scanner's result is read back here.
            intent.putExtra("num",0.00);
            intent.putExtra("bind",true);
            startActivityForResult(intent,REQUEST_CODE_BUS);
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes fall through with no action.
        if(requestCode ==REQUEST_CODE_BUS &&  resultCode == RESULT_OK){
            Log.i(Tag,data.getStringExtra("codedContent"));
            deviceCode=data.getStringExtra("codedContent");
            // For example, "ABC123,wowo" binds "ABC123", while "ABC123" alone or "ABC123,other"
            // shows the rejection toast.
            String[] split = deviceCode.split(",");
            if(split.length>1 && "wowo".equals(split[1])) {
                linkToBackStage(split[0]);
            }else{
                Toast mytoast = Toast.makeText(this, "非青禾设备", Toast.LENGTH_LONG);
                showMyToast(mytoast, 3000);
            }
        }
    }

    private void linkToBackStage(String deCode) {
        // The store and waiter ids come from the TAG_SID and TAG_BMID preference keys and are sent
        // with the device code as form parameters.
        String storeId =PreferenceHelper.getInstance(this).getStringValue("TAG_SID");
        String waiterId =PreferenceHelper.getInstance(this).getStringValue("TAG_BMID");
        Log.i(Tag,"storeId "+" "+storeId+"  waiterId  "+waiterId+" deviceCode "+deCode);
        OkHttpUtils.post()
                .url(Consts.httpzs + "group=winapp&action=smartbus&method=bind")
                .addParams("storeId", storeId)
                .addParams("waiterId", waiterId)
                .addParams("deCode", deCode)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e(Tag,e.toString());
                        showMyToast(Toast.makeText(SmartBusActivity.this, "绑定失败", Toast.LENGTH_LONG), 3000);
                    }
                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(Tag,response);
                        // A missing "msg" or "status" key throws JSONException, which is only
                        // printed, so no toast appears in that case.
                        try {
                            JSONObject json = new JSONObject(response);
                            String msg=json.getString("msg");
                            if(json.getString("status").equals("1")){

                                Toast mytoast = Toast.makeText(SmartBusActivity.this,"绑定成功",Toast.LENGTH_LONG);
                                showMyToast(mytoast,3000);
                                // Sets the shared static refresh flag only after a successful
                                // bind.
                                Consts.REFRESH_CODE="1";
                                // The worker thread waits 3000 ms, the same as the toast duration,
                                // before finishing, so the success toast is seen first.
                                new Thread(() -> {
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    finish();
                                }).start();
                            }else {
                                Toast mytoast = Toast.makeText(SmartBusActivity.this, msg, Toast.LENGTH_LONG);
                                showMyToast(mytoast, 3000);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    // 固定显示时间的toast
    final  void showMyToast(final Toast toast,final int cnt) {
        // The first task shows the toast at once and again every 3000 ms. The second, after cnt
        // ms, cancels both the toast and the timer, so the toast stays up for about cnt ms.
        final Timer timer =new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        }, 0,3000);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, cnt );
    }
}
