/*
 * Shows a confirmation dialog from the dialogs_layout view, with a title, a message and two
 * buttons. The constructor takes the message and a callback, and the chainable setters replace the
 * default title and button labels. onCreate copies these values into the views. Both buttons
 * report to the same OnCloseListener, which gets the dialog and true for the confirm button or
 * false for the cancel button. The dialog is not dismissed here, so the listener decides whether
 * it closes.
 */
package com.tellanor.zhihuimendian.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;

public class Dialogs extends Dialog {
    private final String content;
    private final OnCloseListener listener;
    /**
     * These defaults apply unless setTitle, setDetermine or setCancel runs before the dialog is
     * first shown, because onCreate reads these fields only once.
     */
    private String title = "提示";
    private String determine = "确定";
    private String cancel = "取消";

    public Dialogs(Context context, int theme, String content, OnCloseListener listener) {
        super(context, theme);
        this.content = content;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialogs_layout);
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.dialogs_title)).setText(title);
        ((TextView) findViewById(R.id.dialogs_content)).setText(content);
        TextView determineView = (TextView) findViewById(R.id.dialogs_determine);
        TextView cancelView = (TextView) findViewById(R.id.dialogs_cancel);
        determineView.setText(determine);
        cancelView.setText(cancel);
        determineView.setOnClickListener(v -> listener.onClick(this, true));
        cancelView.setOnClickListener(v -> listener.onClick(this, false));
    }

    public Dialogs setTitle(String title) {
        this.title = title;
        return this;
    }

    public Dialogs setDetermine(String determine) {
        this.determine = determine;
        return this;
    }

    public Dialogs setCancel(String cancel) {
        this.cancel = cancel;
        return this;
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
