/*
 * Shows the result of an xcard or points payment from a JSON string in the "data" extra. onCreate
 * parses it into string fields, which initView then writes into the views. The "failure" extra or
 * a parse error routes to the error panel instead. The "type" extra picks the content: "xcard"
 * shows the amount, level discount and saving, and any other type shows the goods name and money
 * plus points. In both cases a status of "0" repaints the result in red as a failed payment.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;

import org.json.JSONException;
import org.json.JSONObject;

public class XCardPayResultActivity extends Activity {
    private TextView tMoney, levelDiscount, textTop, textBottom, save, payResult, textCoin;
    private ImageView xCardImage;
    private Button backButton;
    private LinearLayout fail, success;
    private boolean failure = false;
    String msg;
    private String data, type, money, mname, dismoney, rebate, status, goodsName, point;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x_card_pay);
        App.getInstance().addActivity(this);
        data = getIntent().getStringExtra("data");
        type = getIntent().getStringExtra("type");
        // The extra defaults to false, so the success panel is used unless failure is set or
        // parsing fails.
        failure =  getIntent().getBooleanExtra("failure", false);
        try {
            // optString gives "" for a missing key, but fields for the other payment type stay
            // null. If data is not valid JSON, the error panel shows "支付失败".
            JSONObject jsonObject = new JSONObject(data);
            if(failure) {
                // In failure mode only msg is read; the payment fields stay null.
                msg = jsonObject.optString("msg");
            }else{
                money = jsonObject.optString("money");
                mname = jsonObject.optString("mname");
                status = jsonObject.optString("status");
                if(type.equals("xcard")){
                    dismoney = jsonObject.optString("dismoney");
                    rebate = jsonObject.optString("rebate");
                }else{
                    goodsName = jsonObject.optString("goodsName");
                    point = jsonObject.optString("point");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            failure = true;
            msg = "支付失败";
        }
        initView();
    }

    private void initView() {
        fail = (LinearLayout) findViewById(R.id.xcard_fail);
        success = (LinearLayout) findViewById(R.id.xcard_success);
        textTop = (TextView) findViewById(R.id.msg_top);
        textBottom = (TextView) findViewById(R.id.msg_bottom);
        xCardImage = (ImageView) findViewById(R.id.image_x_card);
        payResult = (TextView) findViewById(R.id.text_pay_result);
        tMoney = (TextView) findViewById(R.id.cz_money);
        levelDiscount = (TextView) findViewById(R.id.cz_yuanjia);
        save = (TextView) findViewById(R.id.text_save);
        textCoin = (TextView) findViewById(R.id.cz_tp);
        backButton = (Button) findViewById(R.id.btn_back);

        backButton.setOnClickListener(v -> finish());
        findViewById(R.id.cz_back).setOnClickListener(v -> finish());

        if(failure){
            fail.setVisibility(View.VISIBLE);
            success.setVisibility(View.GONE);
            // A msg containing "本店还没有加入" ("this store has not yet joined") keeps the layout's own
            // top and bottom texts. Any other msg hides the bottom line and replaces the top text.
            if(!msg.contains("本店还没有加入")){
                textBottom.setVisibility(View.GONE);
                textTop.setText(msg);
            }

        }else{

            if(type.equals("xcard")){
                tMoney.setText(money);
                // For example, mname "Gold" and rebate "8.5" show "Gold8.5折", and dismoney "12"
                // shows "已节省: 12元".
                levelDiscount.setText(mname + rebate + "折");
                save.setText("已节省: " + dismoney + "元");
                if(status.equals("0")){
                    xCardImage.setImageResource(R.drawable.xcard_red);
                    payResult.setText("支付失败");
                    payResult.setTextColor(getResources().getColor(R.color.zhuse_red));
                    backButton.setBackground(getResources().getDrawable(R.drawable.shape_btn_red));
                    backButton.setTextColor(getResources().getColor(R.color.zhuse_red));
                }
                // A rebate of exactly "10" hides the level discount and saving rows; INVISIBLE
                // keeps their space in the layout.
                if(rebate.equals("10")){
                    levelDiscount.setVisibility(View.INVISIBLE);
                    save.setVisibility(View.INVISIBLE);
                }

            }else{
                tMoney.setTextSize(25f);
                xCardImage.setImageResource(R.drawable.pointgreen);

                tMoney.setText(goodsName);
                // For example, money "5" and point "200" show "5元+200积分" and "节省200元"; the point
                // count is reused as the yuan saving.
                levelDiscount.setText(money + "元+" + point + "积分");
                save.setText("节省" +point + "元");
                // The coin label is hidden only for the points layout.
                textCoin.setVisibility(View.GONE);
                if(status.equals("0")){
                    xCardImage.setImageResource(R.drawable.pointred);
                    payResult.setText("支付失败");
                    payResult.setTextColor(getResources().getColor(R.color.zhuse_red));
                    backButton.setBackground(getResources().getDrawable(R.drawable.shape_btn_red));
                    backButton.setTextColor(getResources().getColor(R.color.zhuse_red));
                }

            }
        }
    }
}
