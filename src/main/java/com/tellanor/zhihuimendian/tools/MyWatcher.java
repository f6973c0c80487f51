/*
 * Limits a numeric text field to integerDigits digits before the dot and decimalDigits after it,
 * by trimming the Editable after each change. A limit of -1 turns off the check for that side.
 */
package com.tellanor.zhihuimendian.tools;

import android.text.Editable;
import android.text.TextWatcher;

public class MyWatcher implements TextWatcher {
    private final int integerDigits;
    private final int decimalDigits;

    public MyWatcher(int integerDigits, int decimalDigits) {
        this.integerDigits = integerDigits;
        this.decimalDigits = decimalDigits;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        int dot = text.indexOf('.');
        int intLength = dot < 0 ? text.length() : dot;
        // Each delete calls this watcher again, which then checks the other part.
        if (integerDigits > -1 && intLength > integerDigits) {
            // Removes the extra digits at the end of the integer part. With a limit of 3,
            // "12345.6" becomes "123.6".
            s.delete(integerDigits, intLength);
        } else if (dot >= 0 && decimalDigits > -1 && text.length() - dot - 1 > decimalDigits) {
            // Cuts the decimal part down to its limit. With a limit of 2, "1.2345" becomes "1.23".
            s.delete(dot + 1 + decimalDigits, text.length());
        }
    }
}
