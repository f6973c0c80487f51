/*
 * Renders a one-shot result screen from intent extras and registers itself with App so App.exit()
 * can close it; nothing is fetched or kept after onCreate.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;

/**
 * Result of a goods code: "status" false shows the failure icon and the server's "msg".
 */
public class XGoodsResultActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xgoods_result);
        App.getInstance().addActivity(this);
        TextView title = (TextView) findViewById(R.id.xgoods_result_title);
        TextView msg = (TextView) findViewById(R.id.xgoods_result_msg);
        // A missing "status" extra reads as false, so an intent without it shows the failure
        // branch.
        if (getIntent().getBooleanExtra("status", false)) {
            title.setText("兑换成功");
            title.setTextColor(getResources().getColor(R.color.zhuse));
        } else {
            ((ImageView) findViewById(R.id.xgoods_result_image)).setImageResource(R.drawable.pointred);
            title.setText("兑换失败");
            title.setTextColor(getResources().getColor(R.color.zhuse_red));
        }
        msg.setText(getIntent().getStringExtra("msg"));
        // Both the back arrow and the bottom button only close this screen.
        findViewById(R.id.xgoods_result_back).setOnClickListener(v -> finish());
        findViewById(R.id.xgoods_result_button).setOnClickListener(v -> finish());
    }
}
