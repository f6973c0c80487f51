/*
 * Types text into a TextView one character at a time on the main thread, and starts as soon as the
 * object is constructed.
 */
package com.tellanor.zhihuimendian.tools;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class GraduallyText {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView textView;
    private final String text;
    private final int interval;
    private int length = 0;

    public GraduallyText(TextView textView, String text, int interval) {
        this.textView = textView;
        this.text = text;
        this.interval = interval;
        handler.post(step);
    }

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Each step shows one more character. For "abc", the view shows "a", "ab" and then
            // "abc", interval milliseconds apart, and stops after the third step.
            length++;
            textView.setText(text.substring(0, length));
            if (length < text.length()) {
                handler.postDelayed(this, interval);
            }
        }
    };
}
