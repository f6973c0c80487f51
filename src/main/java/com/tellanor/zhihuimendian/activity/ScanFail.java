/*
 * Shows a failure screen after a scan, payment or redemption. The int extra "bs" picks the icon,
 * title and texts; the strings "time", "pay", "msg" and "type", and the serialized "ScanMoudle",
 * fill them in. Each branch changes only some views, and every other view keeps what the layout or
 * the shared styling sets. A "bs" value that no branch matches, including the default -1, leaves
 * the screen at that shared styling. Both back controls close the screen.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.entity.ScanMoudle;

public class ScanFail extends Activity implements View.OnClickListener {
    String pay_type, time, msg, type;
    TextView tipText, moneyText,messageText;
    TextView originalPriceText;
    LinearLayout backLayout,centerLayout;
    Button backButton;
    ImageView img_icon;
    TextView titleText;
    /**
     * Read from "bs"; the handled values are 1 to 6, 9, 11, 12, 13 and 20.
     */
    int resultKind;
    Intent mIntent;
    private ScanMoudle scanInfo;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntent = getIntent();
        setContentView(R.layout.pay_fail);
        App.getInstance().addActivity(this);
        resultKind = mIntent.getIntExtra("bs", -1);
        // May be null when the extra is absent; kinds 2 and 9 read it, so their launchers must
        // supply it.
        scanInfo=(ScanMoudle) getIntent().getSerializableExtra("ScanMoudle");
        time = mIntent.getStringExtra("time");
        pay_type = mIntent.getStringExtra("pay");
        msg = mIntent.getStringExtra("msg");
        type = mIntent.getStringExtra("type");
        moneyText = findViewById(R.id.cz_money);
        originalPriceText = findViewById(R.id.cz_yuanjia);
        tipText = findViewById(R.id.cz_tp);
        backLayout = findViewById(R.id.cz_back);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.cz_shoukuan);
        img_icon = findViewById(R.id.cz_icon);
        messageText=findViewById(R.id.fail_message);
        centerLayout=findViewById(R.id.cz_center);

        // Shared styling applied before any branch, so branches only override what differs.
        moneyText.getPaint().setFakeBoldText(true);
        titleText.setTextSize(20);
        originalPriceText.setTextSize(15);
        originalPriceText.setGravity(Gravity.CENTER);
        moneyText.setGravity(Gravity.CENTER);
        originalPriceText.setTextColor(getResources().getColor(R.color.text_color));
        // Kind 1: "time" is the main line and "msg" sits below it.
        if (resultKind==1){
            img_icon.setImageResource(R.drawable.cyclefail);
            originalPriceText.setText(msg);
            tipText.setVisibility(View.GONE);
            moneyText.setText(time);
            titleText.setText("打卡失败");

        }else if (resultKind==2){
            img_icon.setImageResource(R.drawable.th);
            tipText.setVisibility(View.GONE);

            moneyText.setVisibility(View.GONE);
            titleText.setText("您没有输入收款金额");
            Log.e("Scan","onCreate: "+type);
            originalPriceText.setText("用户出示的是"+scanInfo.getType()+"\n"+"请返回输入金额重新扫码并收款");
        }else if (resultKind==3){
            tipText.setVisibility(View.GONE);
            img_icon.setImageResource(R.drawable.point_red);
            titleText.setTextColor(getResources().getColor(R.color.zhuse_red));
            titleText.setText("兑换失败");
            moneyText.setText(type);
            originalPriceText.setText(msg);
        }else if (resultKind==9){
            if (scanInfo.getType().equals("discount")){

                img_icon.setImageResource(R.drawable.zk_red);

            }else if (scanInfo.getType().equals("recharge")){
                img_icon.setImageResource(R.drawable.cz_red);
            }else if (scanInfo.getType().equals("SHOP")){
                img_icon.setImageResource(R.drawable.shop);

            }
            originalPriceText.setVisibility(View.VISIBLE);
            moneyText.setText(scanInfo.getPerMoney());
        }else if (resultKind==4){
            tipText.setVisibility(View.GONE);
            img_icon.setImageResource(R.drawable.ci_fail);
            originalPriceText.setVisibility(View.GONE);
            moneyText.setText(time);
            titleText.setText("次数不足");
        }else if (resultKind==5){
            img_icon.setImageResource(R.drawable.th);
            moneyText.setVisibility(View.GONE);

            tipText.setVisibility(View.GONE);
            titleText.setText("非本店的付款码哦");
            originalPriceText.setText("二维码无法识别\n请扫正确的二维码");
        }else if (resultKind==6){
            img_icon.setImageResource(R.drawable.shop_red);
            originalPriceText.setText("还没到使用时间，不能使用");

        }else if (resultKind==11){
            img_icon.setImageResource(R.drawable.th);
            tipText.setVisibility(View.GONE);
            if (pay_type.equals("28")) {
                originalPriceText.setText("用户出示的是支付宝付款码"+"\n"+"请返回输入金额重新扫码并收款");
            } else if (pay_type.equals("13")) {
                originalPriceText.setText("用户出示的是微信付款码"+"\n"+"请返回输入金额重新扫码并收款");

            } else {
                originalPriceText.setText("用户出示的是购物卡付款码"+"\n"+"请返回输入金额重新扫码并收款");

            }
            moneyText.setVisibility(View.GONE);
            titleText.setText("您没有输入收款金额");

        }else if (resultKind==12){
            img_icon.setImageResource(R.drawable.shop_red);
            moneyText.setText(type);
        }else if (resultKind==13){

            moneyText.setGravity(Gravity.CENTER);
            if (msg.equals("礼品卡已兑换，无法再次兑换")){
                titleText.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
                img_icon.setImageResource(R.drawable.th);
                moneyText.setText(type);
                originalPriceText.setText(msg);
            }else {
                img_icon.setImageResource(R.drawable.gift_red);
                titleText.setText("兑换失败");
                moneyText.setText(type);
                originalPriceText.setText(msg);
            }
        }else if (resultKind==20){
            img_icon.setImageResource(R.drawable.th);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(msg);
            centerLayout.setVisibility(View.GONE);
        }

        backLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // The top back area and the bottom button both only finish this screen.
        switch (v.getId()) {
            case R.id.cz_back:
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
