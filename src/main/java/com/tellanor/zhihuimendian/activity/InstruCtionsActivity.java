/*
 * Shows the instructions screen with one checkbox whose state is saved in preferences under
 * "isChecked" as "1" or "0". A non-empty saved value decides the initial state; otherwise the
 * static ischecked field, shared by every instance for the life of the process, decides it. Each
 * click writes the new state to both places.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;

public class InstruCtionsActivity extends Activity {
    private ImageView img_back;
    private CheckBox ck;
    /**
     * Starts at "0" and is updated on every click, so it survives closing this screen but not a
     * process restart.
     */
    public static String ischecked = "0";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除系统自带的title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.instructions_layout);
        App.getInstance().addActivity(InstruCtionsActivity.this);
        ck = findViewById(R.id.cbox);
        img_back = findViewById(R.id.instru_back);
        // An empty stored value means nothing has been saved yet, so the static field is used
        // instead.
        if (!"".equals(PreferenceHelper.getInstance(this).getStringValue("isChecked"))) {
            // Any saved value other than "0" checks the box.
            if (PreferenceHelper.getInstance(this).getStringValue("isChecked").equals("0")) {
                ck.setChecked(false);
            } else {
                ck.setChecked(true);
            }
        } else {
            if (ischecked.equals("1")) {
                ck.setChecked(true);
            } else {
                ck.setChecked(false);
            }
        }
        ck.setOnClickListener(view -> {
            // By the time the click listener runs, isChecked() already returns the toggled state,
            // so this records the new state.
            if (ck.isChecked()) {
                ischecked = "1";
                ck.setChecked(true);
                PreferenceHelper.getInstance(InstruCtionsActivity.this).setStringValue("isChecked", ischecked);
            } else {
                ischecked = "0";
                ck.setChecked(false);
                PreferenceHelper.getInstance(InstruCtionsActivity.this).setStringValue("isChecked", ischecked);
            }
        });
        // The back image only closes the screen; the checkbox state has already been saved on each
        // click.
        img_back.setOnClickListener(v -> finish());
    }
}
