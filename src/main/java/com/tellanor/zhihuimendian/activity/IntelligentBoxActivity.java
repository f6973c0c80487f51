/*
 * Runs a device-binding screen in one of two modes, chosen by the "smart" intent extra. In smart
 * mode it sends the Wi-Fi name and password through the one-shot UDP config object while a
 * listener thread waits on UDP port 65534 for a device reply. Otherwise it submits the credentials
 * by HTTP GET to a fixed local page, switches the phone to that network and listens the same way
 * under a 60-second countdown. A reply becomes deviceCode and a SUCCESS message to the main-thread
 * handler, which either registers the device with the backend (when Consts.isAdd) or shows
 * success. The sender thread, listener thread and handler coordinate only through isThreadDisable,
 * isSuccess and deviceCode.
 */
package com.tellanor.zhihuimendian.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.thanosfisherman.wifiutils.WifiUtils;
import com.winnermicro.smartconfig.ConfigType;
import com.winnermicro.smartconfig.IOneShotConfig;
import com.winnermicro.smartconfig.SmartConfigFactory;
import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.GifLoadOneTimeGif;
import com.tellanor.zhihuimendian.tools.GraduallyText;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能宝箱页面
 */

public class IntelligentBoxActivity extends Activity {
    private static String Tag = IntelligentBoxActivity.class.getSimpleName();
    private AnimatorSet animatorSet;
    private ImageView image, successImage, back;
    private TextView text, textTwo, bindText;
    private ImageView imageViewTwo;
    private GraduallyText graduallyText;
    private String successText = "绑定成功";
    private String failText = "绑定失败";
    private Button button;
    private RelativeLayout connectLayout;
    private static int SUCCESS = 0;
    private static int FAIL = 1;
    /**
     * Passed as the timeout argument to oneshotConfig.start.
     */
    private int timeout = 60;
    private SmartConfigFactory factory = null;
    private IOneShotConfig oneshotConfig = null;
    private Thread tReceived;
    private UdpHelper udphelper;
    /**
     * Stop flag polled by the listener loop; set by the handler, by the sender thread on failure,
     * by the listener's own finally and by onDestroy.
     */
    private Boolean isThreadDisable = false;
    /**
     * Hex payloads already reported, so a repeated reply with the same bytes does not post a
     * second SUCCESS.
     */
    private List<String> lstMac = new ArrayList<String>();
    private String deviceCode;
    /**
     * Set by the listener on a new reply; the sender thread reads it to decide whether to post
     * FAIL.
     */
    private boolean isSuccess = false;
    private boolean isSmart = true;
    private String name, pass;
    private Timer timer;
    /**
     * Seconds left in the non-smart countdown; Task subtracts one per second, so starting at 60
     * fail(false) runs after about 60 ticks.
     */
    private int recLen = 60;
    private String tip = "现已达绑定上限";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to smart mode; the chosen layout must contain every id that
        // initView looks up.
        isSmart = getIntent().getBooleanExtra("smart", true);
        if (isSmart) {
            setContentView(R.layout.activity_intelligentbox);
        } else {
            setContentView(R.layout.activity_configure_web_wifi);
        }
        App.getInstance().addActivity(this);
        name = getIntent().getStringExtra("name");
        pass = getIntent().getStringExtra("pass");
        initView();
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        image = (ImageView) findViewById(R.id.image_balloon);
        text = (TextView) findViewById(R.id.success_text);
        textTwo = (TextView) findViewById(R.id.success_text_two);
        bindText = (TextView) findViewById(R.id.bind_text);
        imageViewTwo = (ImageView) findViewById(R.id.image_rotate_two);
        successImage = (ImageView) findViewById(R.id.success_image);
        button = (Button) findViewById(R.id.button_bind_again);
        connectLayout = (RelativeLayout) findViewById(R.id.layout_connect);

        // When no device is being added the screen is for switching networks, so the status,
        // success and failure texts change accordingly.
        if (!Consts.isAdd) {
            bindText.setText("网络切换中");
        }
        startAnimate(image, 1.6f);
        // The second ring starts one second after the first, so the two pulses stay out of phase.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                runOnUiThread(() -> {
                    imageViewTwo.setVisibility(View.VISIBLE);
                    startAnimate(imageViewTwo, 1.3f);
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
        if (isSmart) {
            factory = new SmartConfigFactory();
            oneshotConfig = factory.createOneShotConfig(ConfigType.UDP);
            bindBox();
        } else {
            // The countdown starts before the request because onError only logs, so in this mode
            // the timer is the only route to failure when the box never answers.
            timer = new Timer();
            timer.schedule(new Task(), 1000, 1000);
            sendDataToBox();
        }
        back.setOnClickListener((v) -> finish());
    }

    public void recviveData() {
        // Each call builds a new listener and socket on its own thread; bindBox calls it before
        // sending, sendDataToBox calls it after the box accepts the credentials.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        udphelper = new UdpHelper(wifiManager);
        tReceived = new Thread(udphelper);
        tReceived.start();
    }

    public void sendDataToBox() {
        Log.i(Tag, "name  " + name);
        // Sends name as both Ssid and Encry and pass as Key; on a response it starts the listener,
        // then joins that network with a 3000 ms limit, whose result is only logged.
        OkHttpUtils.get().url("http://192.168.1.1/hedbasic.html").addParams("Ssid", name)
                .addParams("Encry", name).addParams("Key", pass)
                .addParams("Save", "Save").build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e(Tag, e.toString());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(Tag, "connect success");
                recviveData();
                WifiUtils.withContext(IntelligentBoxActivity.this).connectWith(name, pass).setTimeout(3000).onConnectionResult(isSuccess -> {
                    if (isSuccess) {
                        Log.i(Tag, "switch success");
                    }
                }).start();
            }
        });
    }

    private void bindBox() {
        text.setText("");
        // The flag must be cleared before the listener starts, or its loop would exit at once; the
        // listener starts before the sender so an early reply is not missed.
        isThreadDisable = false;
        recviveData();
        new Thread(new UDPReqThread()).start();
    }

    @SuppressLint("WrongConstant")
    private void startAnimate(ImageView image, float volume) {
        // The field is overwritten on every call, so it only ever references the most recently
        // started set.
        animatorSet = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(image, "scaleX", 0, volume).setDuration(3000);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(image, "scaleY", 0, volume).setDuration(3000);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(image, "alpha", 0.26f, 0.0f).setDuration(2200);
        alpha.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        alpha.setRepeatMode(ValueAnimator.RESTART);
        scaleX.setRepeatMode(ValueAnimator.RESTART);
        scaleY.setRepeatMode(ValueAnimator.RESTART);
        // Setting the set's duration applies 3000 ms to all three children, replacing the 2200 ms
        // given to alpha.
        animatorSet.setDuration(3000);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.play(scaleX).with(scaleY).with(alpha);
        animatorSet.start();
    }

    /**
     * Hides the retry button and the connecting layout, plays the success GIF once, then hands
     * successText to GraduallyText and closes the screen 3 s later from a background thread.
     */
    private void success() {
        if (!Consts.isAdd) {
            successText = "网络切换成功";
        }
        text.setTextColor(getResources().getColor(R.color.zhuse));
        button.setVisibility(View.GONE);
        connectLayout.setVisibility(View.GONE);
        GifLoadOneTimeGif.loadOneTimeGif(IntelligentBoxActivity.this, R.drawable.success_status, successImage, true, 1, () -> {
            graduallyText = new GraduallyText(text, successText, 50);
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        });
    }

    /**
     * A true refused means the backend answered with status "0" or "3"; Consts.REFRESH_CODE "3"
     * shows failText and tip at once instead of through GraduallyText.
     */
    private void fail(boolean refused) {
        if (!Consts.isAdd) {
            failText = "网络切换失败";
        }
        if (refused && Consts.REFRESH_CODE.equals("3")) {
            failText = "最多绑定6个账号";
        }
        text.setTextColor(getResources().getColor(R.color.zhuse_red));
        connectLayout.setVisibility(View.GONE);
        GifLoadOneTimeGif.loadOneTimeGif(IntelligentBoxActivity.this, R.drawable.bind_fail, successImage, false, 1, () -> {
            if (refused && Consts.REFRESH_CODE.equals("3")) {
                text.setText(failText);
                textTwo.setText(tip);
            } else {
                graduallyText = new GraduallyText(text, failText, 50);
            }
        });
        // A refusal closes the screen after 6 s; any other failure leaves a retry button that
        // opens WebConnectOneActivity and closes this one.
        if (refused) {
            new Thread(() -> {
                try {
                    Thread.sleep(6000);
                    finish();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        } else {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener((v) -> {
                startActivity(new Intent(IntelligentBoxActivity.this, WebConnectOneActivity.class));
                finish();
            });
        }
    }

    private void linkToBackStage() {
        // The store id falls back from TAG_BOXSID to TAG_SID when the first is empty.
        String sid = PreferenceHelper.getInstance(this).getStringValue("TAG_BOXSID");
        if(sid.isEmpty()){
            sid = PreferenceHelper.getInstance(this).getStringValue("TAG_SID");
        }
        String mid = PreferenceHelper.getInstance(this).getStringValue("TAG_BMID");
        Log.i(Tag, "sid  " + sid + "  mid  " + mid + " deviceCode " + deviceCode);
        // Registers deviceCode with the backend; network errors and unparsable bodies go to
        // fail(false), which offers a retry.
        OkHttpUtils.post().url(Consts.httpzs + "group=winapp&action=treasurebox&method=boxadd")
                .addParams("storeId", sid)
                .addParams("memberId", mid)
                .addParams("deviceCode", deviceCode)
                .addParams("platform", "treasurebox")
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                fail(false);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i(Tag, response);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    // Stored before branching because fail reads Consts.REFRESH_CODE to pick its
                    // text.
                    Consts.REFRESH_CODE = status;
                    // Every other status counts as success, including a missing one, since
                    // optString then yields an empty string.
                    if (status.equals("0") || status.equals("3")) {
                        fail(true);
                    } else {
                        success();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    fail(false);
                }
            }
        });
    }

    /**
     * 发送数据线程
     */
    class UDPReqThread implements Runnable {

        @Override
        public void run() {
            try {
                Log.i(Tag, "name  " + name);
                oneshotConfig.start(name, pass, timeout, IntelligentBoxActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whenever start returns or throws; if no reply has arrived by then, it stops
                // the config, stops the listener and posts FAIL.
                if (!(isSuccess) && oneshotConfig != null) {
                    oneshotConfig.stop();
                    isThreadDisable = true;
                    Message message = handler.obtainMessage();
                    message.what = FAIL;
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * 接收数据线程
     */
    @SuppressLint("DefaultLocale")
    class UdpHelper implements Runnable {
        /**
         * Held around each receive so that the Wi-Fi stack passes multicast and broadcast packets
         * up to the socket.
         */
        private WifiManager.MulticastLock lock;

        public UdpHelper(WifiManager manager) {
            this.lock = manager.createMulticastLock("UDPwifi");
        }

        public void StartListen() {
            DatagramSocket udpSocket = null;
            int port = 65534;
            // Replies longer than 100 bytes are cut to 100.
            byte[] message = new byte[100];
            try {
                udpSocket = new DatagramSocket(port);
                udpSocket.setBroadcast(true);
                // The 1 s receive timeout lets the loop recheck isThreadDisable at least once a
                // second; the timeout exception is swallowed and the loop goes on.
                udpSocket.setSoTimeout(1000);
                DatagramPacket dataPacket = new DatagramPacket(message, message.length);
                try {
                    while (!isThreadDisable) {
                        lock.acquire();
                        try {
                            udpSocket.receive(dataPacket);
                            String strMsg = "";
                            int datalen = dataPacket.getLength();
                            for (int i = 0; i < datalen; i++) {
                                // Each byte becomes two lowercase hex digits, so bytes 0x0A and
                                // 0xFF give "0aff", upper-cased below to "0AFF".
                                strMsg += String.format("%02x", dataPacket.getData()[i]);
                            }
                            strMsg = strMsg.toUpperCase();
                            // Each new distinct payload posts SUCCESS and overwrites deviceCode;
                            // the loop keeps running until the handler sets the stop flag.
                            if (!(lstMac.contains(strMsg))) {
                                lstMac.add(strMsg);
                                deviceCode = strMsg;
                                isSuccess = true;
                                Message successMessage = handler.obtainMessage();
                                successMessage.what = SUCCESS;
                                handler.sendMessage(successMessage);
                            }
                            Log.i(Tag, strMsg);
                        } catch (SocketTimeoutException e) {
                        }
                        lock.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                udpSocket.close();
            } catch (SocketException e) {
                e.printStackTrace();
            } finally {
                // Reached with the flag still clear only when the socket fails, so the listener
                // also stops the sender instead of waiting out its timeout.
                if (!(isThreadDisable)) {
                    isThreadDisable = true;
                    if (oneshotConfig != null) {
                        oneshotConfig.stop();
                    }
                }
            }
        }

        @Override
        public void run() {
            StartListen();
        }
    }

    /**
     * Created while the activity is constructed, so it handles messages on the main thread, where
     * all view changes and fail and success calls happen.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Stops the listener loop on either outcome before any UI work.
            isThreadDisable = true;
            if (msg.what == SUCCESS) {
                // Only smart mode has a config object; in the other mode oneshotConfig is null.
                if (isSmart) {
                    oneshotConfig.stop();
                }
                if (Consts.isAdd) {
                    linkToBackStage();
                }else{
                    success();
                }
            } else if (msg.what == FAIL) {
                fail(false);
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener exits within one socket timeout after this flag is set; stopping the config
        // ends the sender, and cancelling the timer prevents a later fail call on a closed screen.
        isThreadDisable = true;
        if (oneshotConfig != null) {
            oneshotConfig.stop();
            oneshotConfig = null;
        }
        if (tReceived != null) {
            tReceived = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    class Task extends TimerTask {

        @Override
        public void run() {
            // The tick runs on the timer thread, so the decrement and the fail call are posted to
            // the UI thread, keeping recLen and the views on one thread.
            runOnUiThread(() -> {
                recLen--;
                if (recLen == 0) {
                    timer.cancel();
                    fail(false);
                }
            });
        }
    }

}
