/*
 * Wraps one shared TextToSpeech engine, adding texts to its queue and holding back one text while
 * the engine is not ready.
 */
package com.tellanor.zhihuimendian.baidu;

import android.speech.tts.TextToSpeech;

import com.tellanor.zhihuimendian.app.App;

import java.util.Locale;

// 语音播报, 基于系统TextToSpeech
public class BaiduSpeak implements TextToSpeech.OnInitListener {
    private static BaiduSpeak instance;
    private TextToSpeech tts;
    /**
     * Holds only the last text that failed to queue; a later failure overwrites an earlier one.
     */
    private String pending;

    private BaiduSpeak() {
        // Needs App to have been created already, because App's context is used to build the
        // engine.
        tts = new TextToSpeech(App.getInstance(), this);
    }

    public static synchronized BaiduSpeak getInstance() {
        if (instance == null) {
            instance = new BaiduSpeak();
        }
        return instance;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.CHINA);
            // The held text is replayed once after a successful setup; if setup fails, it stays
            // held.
            if (pending != null) {
                speak(pending);
                pending = null;
            }
        }
    }

    public void speak(String text) {
        // 引擎未就绪时返回ERROR, 留待onInit再播
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, null) == TextToSpeech.ERROR) {
            pending = text;
        }
    }

    public void stop() {
        tts.stop();
    }

    /**
     * Clearing the instance makes the next getInstance call build a new engine.
     */
    public void release() {
        tts.shutdown();
        synchronized (BaiduSpeak.class) {
            instance = null;
        }
    }
}
