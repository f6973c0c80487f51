/*
 * A loading dialog with a transparent window that shows a message and is not dismissed by touches
 * outside it. setText only stores the string; onCreate, which runs when the dialog is first shown,
 * copies it into the TextView. setText must therefore be called before the first show for the text
 * to appear.
 */
package com.tellanor.zhihuimendian.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;

public class ProgressDialog extends Dialog {

    private String text;

    TextView loadingMessage;

    public ProgressDialog(@NonNull Context context) {
        super(context, R.style.progress_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingMessage = (TextView) findViewById(R.id.id_tv_loadingmsg);
        loadingMessage.setText(text);
    }

    public ProgressDialog setText(String text) {
        this.text = text;
        return this;
    }

}
