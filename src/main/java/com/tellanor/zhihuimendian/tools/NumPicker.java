/*
 * Shows a dialog with a NumberPicker limited to 1 through 9, plus confirm and cancel buttons that
 * each call their own listener. The chosen value is kept in num so selecNum works both before and
 * after the dialog is created: before, onCreate applies it; after, it is set on the picker
 * directly. Neither button dismisses the dialog here.
 */
package com.tellanor.zhihuimendian.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.NumberPicker;

import com.tellanor.zhihuimendian.R;

public class NumPicker extends Dialog {
    private NumberPicker picker;
    private int num = 1;
    private OnComfirmListener comfirmListener;
    private OnNumCancelListener cancelListener;

    public NumPicker(Context context) {
        super(context, R.style.dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.num_picker);
        picker = (NumberPicker) findViewById(R.id.num_picker_value);
        picker.setMinValue(1);
        picker.setMaxValue(9);
        picker.setValue(num);
        // Both listeners must be set before a button is pressed. The confirm listener receives the
        // picker's current value, not num.
        findViewById(R.id.num_picker_confirm).setOnClickListener(v -> comfirmListener.onComfirm(picker.getValue()));
        findViewById(R.id.num_picker_cancel).setOnClickListener(v -> cancelListener.onCancel());
    }

    public void selecNum(int index) {
        // index is zero-based, so index 0 selects 1 and index 8 selects 9.
        num = index + 1;
        if (picker != null) {
            picker.setValue(num);
        }
    }

    public void setOnComfirmListener(OnComfirmListener listener) {
        this.comfirmListener = listener;
    }

    public void setOnCancelListener(OnNumCancelListener listener) {
        this.cancelListener = listener;
    }

    public interface OnComfirmListener {
        void onComfirm(int num);
    }

    public interface OnNumCancelListener {
        void onCancel();
    }
}
