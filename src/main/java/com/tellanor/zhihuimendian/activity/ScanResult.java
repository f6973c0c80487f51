/*
 * Shows the outcome of a scanned payment: onCreate copies the launching intent's extras into
 * fields, then initView binds the views and fills them from those fields. A false "result" extra
 * switches the status icon and text to the failure look with the supplied message; otherwise the
 * layout's own status stays. The payment label and the optional discount and "resume" rows depend
 * on the type string, which a non-empty "pay" code can override. Both back controls simply finish
 * the activity.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;

public class ScanResult extends Activity {
    private RelativeLayout disLayout, resLayout;
    private TextView payType, payTextStatus, discount, resumeMoney, payMoney;
    private ImageView payImageStatus;
    /**
     * type and pay_type together pick the display branch below; name is shown only for the time
     * and cycle card types.
     */
    private String type, tMoney, rMoney, discountData, msg, name, pay_type; // type支付类型，tMoney支付金额
    private boolean result = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scan_result);
        type = getIntent().getStringExtra("type");
        tMoney = getIntent().getStringExtra("money");
        discountData = getIntent().getStringExtra("discountData");
        rMoney = getIntent().getStringExtra("rMoney");
        name = getIntent().getStringExtra("name");
        msg = getIntent().getStringExtra("msg");
        // A missing "result" extra defaults to true, so only an explicit false shows the failure
        // state.
        result = getIntent().getBooleanExtra("result", true);

        pay_type = getIntent().getStringExtra("pay");
        initView();
    }

    private void initView() {
        payImageStatus = (ImageView) findViewById(R.id.image_status);
        payTextStatus = (TextView) findViewById(R.id.tv_pay_status);
        payType = (TextView) findViewById(R.id.tv_pay_type);
        resumeMoney = (TextView) findViewById(R.id.tv_resume_money);
        discount = (TextView) findViewById(R.id.tv_discount);
        payMoney = (TextView) findViewById(R.id.tv_pay_money);
        disLayout = (RelativeLayout) findViewById(R.id.layout_discount);
        resLayout = (RelativeLayout) findViewById(R.id.layout_resume);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        if (!result) {
            payImageStatus.setImageResource(R.drawable.allfail);
            payTextStatus.setText(msg);
            payTextStatus.setTextColor(getResources().getColor(R.color.fail_color));
        }
        // A pay code of "28" replaces type with ALIPAY and "13" with WECHAT; any other non-empty
        // code leaves the intent's type as it was.
        if (!TextUtils.isEmpty(pay_type)) {
            if (pay_type.equals("28")) {
                type = "ALIPAY";
            } else if (pay_type.equals("13")) {
                type = "WECHAT";
            }
        }
        // The amount gets the yuan sign here; the time and cycle branches overwrite it with the
        // bare tMoney, so "3" shows as "3" rather than "￥3".
        payMoney.setText("￥" + tMoney);

        // A type outside the six cases leaves the payment label and the hidden rows as the layout
        // defines them.
        switch (type) {
            case "WECHAT":
                payType.setText("微信支付");
                // The discount and resume rows become visible only when discountData is non-empty;
                // otherwise only the paid amount is shown.
                if (!TextUtils.isEmpty(discountData)) {

                    disLayout.setVisibility(View.VISIBLE);
                    resLayout.setVisibility(View.VISIBLE);
                    discount.setText(discountData);
                    resumeMoney.setText("￥" + rMoney);
                }
                break;
            case "ALIPAY":
                payType.setText("支付宝");
                break;
            case "recharge":
                payType.setText("充值卡");
                break;
            case "discount":
                payType.setText("折扣卡");
                if (!TextUtils.isEmpty(discountData)) {
                    disLayout.setVisibility(View.VISIBLE);
                    resLayout.setVisibility(View.VISIBLE);
                    // Unlike the WeChat branch, hyphens become line breaks here, so "a-b" is shown
                    // on two lines.
                    discount.setText(discountData.replace("-", "\n"));
                    resumeMoney.setText("￥" + rMoney);
                }
                break;
            case "time":
                payType.setText("次卡(" + name + ")");
                payMoney.setText(tMoney);
                break;

            case "cycle":
                payType.setText("周期卡(" + name + ")");
                payMoney.setText(tMoney);
                break;
        }
    }

}
