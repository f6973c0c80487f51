/*
 * Shows a dialog with two print choices and a cancel button, and each one reports to the single
 * registered listener. The views are wired in onCreate, but the listener field is read only when a
 * button is tapped, so setOnSelectListener must be called before the user taps. The dialog never
 * dismisses itself, so closing it is left to the listener.
 */
package com.tellanor.zhihuimendian.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tellanor.zhihuimendian.R;

public class PrintDialog extends Dialog {
    private TextView blue;
    private TextView smart;

    public PrintDialog(@NonNull Context context) {
        super(context, R.style.custom_dialog_style);
    }

    private OnPrintSelectListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_dialog);
        // Tapping outside does not close the dialog, so a choice goes through the buttons.
        setCanceledOnTouchOutside(false);

        // A transparent window background lets the layout's own shape show.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        blue = findViewById(R.id.blue_text);
        smart = findViewById(R.id.smart_text);

        blue.setOnClickListener(view -> listener.onClick("1", false));

        smart.setOnClickListener(view -> listener.onClick("2", false));

        findViewById(R.id.cancel).setOnClickListener(view -> listener.onClick("", true));
    }

    public void setOnSelectListener(OnPrintSelectListener listener) {
        this.listener = listener;
    }

    /**
     * type is "1" or "2" for the two options, or empty when cancel is true.
     */
    public interface OnPrintSelectListener {
        void onClick(String type, boolean cancel);
    }
}
