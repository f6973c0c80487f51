/*
 * A background service that receives push messages as JSON in the intent's "msg" extra. It plays a
 * looping raw sound for as long as the service lives. For each message it can play a stored sound
 * or speak text through BaiduSpeak, gated by the message's voice flag and the playVoice
 * preference. It then prints the message's printData on the Bluetooth printer held in
 * BluetoothService.mService. Whether it prints and how many copies depend on the message type and
 * on per-type preferences.
 */
package com.tellanor.zhihuimendian.receiver;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.baidu.BaiduSpeak;
import com.tellanor.zhihuimendian.bluetooth.BluetoothService;
import com.tellanor.zhihuimendian.tools.MediaPlayerTools;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;
import com.tellanor.zhihuimendian.tools.PrintTools;

import org.json.JSONObject;

public class MusicService extends Service {
    private final String TAG = "MusicService";
    private MediaPlayer bgmediaPlayer;
    public String message;
    public String oid;
    public String type;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (bgmediaPlayer == null) {
            // The looping player is created and started once, when the service is created, and
            // kept until onDestroy releases it.
            bgmediaPlayer = MediaPlayer.create(this, R.raw.wusheng);
            bgmediaPlayer.setLooping(true);
            bgmediaPlayer.start();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bgmediaPlayer != null) {
            bgmediaPlayer.release();
            bgmediaPlayer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY is returned in every branch, so the system may restart the service. A
        // restart that brings no intent, or no msg extra, is ignored.
        if (intent == null || intent.getStringExtra("msg") == null) {
            return START_STICKY;
        } else {
            message = intent.getStringExtra("msg");
            playMusic(message);
            // playMusic works on its argument, so clearing the field afterwards means message
            // holds the text only while a message is being handled.
            message = null;
        }

        return START_STICKY;
    }

    private void playMusic(String musics) {
        try {
            JSONObject jsonObject = new JSONObject(musics);

            String voice = jsonObject.optString("voice");
            // The voice setting silences the message; its ticket still prints.
            if (voice.equals("true") && PreferenceHelper.getInstance(this).getBooleanValueTrue("playVoice")) {
                // Any speech still running is stopped before a new sound or new text is started.
                BaiduSpeak.getInstance().stop();
                String voicefile = null;
                String confirm = null;
                if (jsonObject.has("voiceFile")) {
                    voicefile = jsonObject.getString("voiceFile");
                    if (jsonObject.has("confirm")) {
                        confirm = jsonObject.getString("confirm");
                    }
                    // Known voiceFile names pick a raw sound. An unknown name plays nothing but
                    // still goes on to speak voiceData.
                    if (voicefile.equals("refundorder")) {
                        MediaPlayerTools.getInstance(this).play1(this, R.raw.refund);
                    } else if (voicefile.equals("neworder")) {
                        MediaPlayerTools.getInstance(this).play1(this, R.raw.newwoo);
                    } else if (voicefile.equals("bookingOrder")) {
                        // bookingOrder uses play1 when confirm is "OPEN" and play3 in every other
                        // case, including when confirm is missing.
                        if ("OPEN".equals(confirm)) {
                            MediaPlayerTools.getInstance(this).play1(this, R.raw.bookingorder);
                        } else {
                            MediaPlayerTools.getInstance(this).play3(this, R.raw.bookingorder);
                        }
                    }
                }
                // optString gives an empty string for a missing key, and the next check skips an
                // empty string.
                String data = jsonObject.optString("voiceData");
                //如果voicedata为空，不播放
                if (!"".equals(data)) {
                    BaiduSpeak.getInstance().speak(data);
                    Log.i(TAG, "执行了播放方法--------------");
                }
            }
            // id and type are read whatever the voice settings are, so printing does not depend on
            // the voice branch.
            oid = jsonObject.optString("id");
            type = jsonObject.optString("type");
            //------------------------------------------------打印------------------------------------------------------
            String printData = jsonObject.optString("printData");
            if (!TextUtils.isEmpty(printData)) {
                // Printing needs the open preference. Each type then has its own on/off preference
                // and its own preference for the number of copies.
                if (PreferenceHelper.getInstance(this).getBooleanValue("open")) {
                    if (type.equals("takeout")) {
                        if (PreferenceHelper.getInstance(this).getBooleanValue("Takeoutfood")) {
                            if (BluetoothService.mService != null) {
                                // Prints only when the service exists and its getState() returns
                                // 3; otherwise this ticket is dropped and not tried again.
                                if (BluetoothService.mService.getState() == 3) {
                                    printms(printData, PreferenceHelper.getInstance(this).getIntValue("takePrint"));
                                }
                            }
                        }
                    } else if (type.equals("pay")) {
                        if (PreferenceHelper.getInstance(this).getBooleanValue("Smallticket")) {
                            if (BluetoothService.mService != null) {
                                if (BluetoothService.mService.getState() == 3) {
                                    printms(printData, PreferenceHelper.getInstance(this).getIntValue("payPrint"));
                                }
                            }
                        }

                    } else if (type.equals("recharge")) {
                        if (PreferenceHelper.getInstance(this).getBooleanValue("rechargeTicket")) {
                            if (BluetoothService.mService != null) {
                                if (BluetoothService.mService.getState() == 3) {
                                    printms(printData, PreferenceHelper.getInstance(this).getIntValue("rechargePrint"));
                                }
                            }
                        }
                    } else if (type.equals("xgoods")) {
                        if (PreferenceHelper.getInstance(this).getBooleanValue("xgoodsTicket")) {
                            if (BluetoothService.mService != null) {
                                if (BluetoothService.mService.getState() == 3) {
                                    printms(printData, PreferenceHelper.getInstance(this).getIntValue("xgoodsPrint"));
                                }
                            }
                        }
                    } else {
                        // Any other type, including an empty one, prints one copy without checking
                        // the Bluetooth service or its state.
                        printms(printData, 1);
                    }


                }

            }

        } catch (Exception e) {
            // A message that fails to parse is logged and dropped. Anything already done before
            // the failure, such as a sound already started, is not undone.
            e.printStackTrace();
            Log.e("JS", "playMusic: " + e.toString());
        }
    }

    private void printms(String printData, int num) {
        //------------------------------------------------打印------------------------------------------------------
        for (int i = 0; i < num; i++) {
            PrintTools.printms(MusicService.this, BluetoothService.mService, printData);
        }
    }
}
