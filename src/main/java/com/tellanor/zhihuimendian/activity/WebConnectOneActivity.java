/*
 * First step of the web connect flow: back closes it, and the next step button opens
 * WebConnectTwoActivity and finishes this screen, so back from step two does not return here.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;

public class WebConnectOneActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_connect_one);
        App.getInstance().addActivity(this);

        findViewById(R.id.back).setOnClickListener(view -> finish());
        findViewById(R.id.next_step).setOnClickListener(view -> {
            startActivity(new Intent(WebConnectOneActivity.this,WebConnectTwoActivity.class));
            finish();
        });

    }
}
