/*
 * Shows a success screen whose content is chosen by the integer "ck" extra. Kinds 4 and 5 show
 * card count text, and kind 2 reads a serialized ScanMoudle to show a recharge, discount or shop
 * payment. Kinds 3 and 13 show redemptions, kind 6 a WeChat or Alipay payment, and kind 12 a shop
 * payment. initView runs before the branches because they all write into the views it looks up.
 * Any other value, including the default -1, leaves the layout as defined apart from the enlarged
 * amount and title.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.entity.ScanMoudle;

import java.text.DecimalFormat;

public class ScanSuccess extends Activity implements View.OnClickListener {
	String num;
	TextView titleView;
	TextView infoView;
	TextView titleText;
	TextView moneyText;
	TextView cardTimeText;
	TextView originalPriceText;
	TextView discountText;
	TextView returnText;
	Button backButton;
	ImageView iconView;
	LinearLayout backLayout;
	LinearLayout discountLayout;
	String timeText, money, payType, singleDiscount;
	private ScanMoudle scanModel;
	Intent intent;
	/**
	 * Holds the "ck" extra, or -1 when it is absent.
	 */
	int resultKind;
    @Override

    protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_success);
        App.getInstance().addActivity(this);
		intent = getIntent();
		initView();
		// The model is only read by the kind 2 branch.
		scanModel= (ScanMoudle) intent.getSerializableExtra("ScanMoudle");
		resultKind=intent.getIntExtra("ck",-1);
		timeText=intent.getStringExtra("time");
		money=intent.getStringExtra("money");
		payType=intent.getStringExtra("type");
		singleDiscount=intent.getStringExtra("danzk");

		// Every kind except the two card kinds gets a bold 35sp amount and a 20sp title.
		if(resultKind !=4&& resultKind!=5){
			moneyText.getPaint().setFakeBoldText(true);
			moneyText.setTextSize(35f);
			titleText.setTextSize(20f);
		}
		// Count card: the return hint is hidden, timeText takes the amount slot and num goes in
		// the card time row.
		if(resultKind==4){
			returnText.setVisibility(View.GONE);
		    iconView.setImageResource(R.drawable.ci);
			num=getIntent().getStringExtra("num");
            moneyText.setText(timeText);
			cardTimeText.setVisibility(View.VISIBLE);
			cardTimeText.setText(num);
		}else if(resultKind==5){
			returnText.setVisibility(View.GONE);
			iconView.setImageResource(R.drawable.cycle);
			titleText.setText("打卡成功");
			num=getIntent().getStringExtra("num");

            moneyText.setText(timeText);
			cardTimeText.setVisibility(View.VISIBLE);
			// For example, num "3" shows as "打卡3" ("check-in 3").
			cardTimeText.setText("打卡"+num);
		}else if(resultKind==2){
			// Model types other than recharge, discount and SHOP leave the amount and icon
			// untouched.
			if("recharge".equals(scanModel.getType())){
				moneyText.setText(scanModel.getMoney());
				iconView.setImageResource(R.drawable.cz);
			}else if(scanModel.getType().equals("discount")){
				discountLayout.setVisibility(View.VISIBLE);
				iconView.setImageResource(R.drawable.zk);
				// The saving is perMoney minus money; for "100" and "85.5" that gives 14.5, which
				// "#0.00" formats as "14.50".
				double saving=Double.parseDouble(scanModel.getPerMoney())-Double.parseDouble(scanModel.getMoney());
				DecimalFormat df = new DecimalFormat("#0.00");
				moneyText.setText(scanModel.getMoney());
				// When danzk is not "-1", it is appended after the saving and the discount detail
				// text is left unset. With "-1", getDisAndPrice is shown instead, with its hyphens
				// turned into line breaks.
				if(!"-1".equals(singleDiscount)){
					originalPriceText.setText("原价："+"\u00a5 "+scanModel.getPerMoney()+"，优惠："+"\u00a5"+df.format(saving)+singleDiscount);
				}else{
					originalPriceText.setText("原价："+"\u00a5 "+scanModel.getPerMoney()+"，优惠："+"\u00a5"+df.format(saving));
					discountText.setText((scanModel.getDisAndPrice()).replace("-", "\n"));

				}
			}else if("SHOP".equals(scanModel.getType())){
				moneyText.setText(scanModel.getMoney());
				iconView.setImageResource(R.drawable.shop);
			}

		}else if(resultKind==3){
			// Redemption: the "type" extra holds the item text for the amount slot, and "money"
			// fills the original price row.
			discountLayout.setVisibility(View.VISIBLE);
			returnText.setVisibility(View.GONE);
			originalPriceText.setVisibility(View.VISIBLE);
			iconView.setImageResource(R.drawable.point);
			titleText.setText("兑换成功");
			moneyText.setText(payType);
			originalPriceText.setText(money);
		}else if(resultKind==6){
			// Any type other than "WECHAT" gets the Alipay icon.
			if(payType.equals("WECHAT")){
				iconView.setImageResource(R.drawable.weixin);
			}else{
				iconView.setImageResource(R.drawable.zhifubao);
			}
			moneyText.setText(money);
		}else if(resultKind ==12){
			moneyText.setText(money);
			iconView.setImageResource(R.drawable.shop);
		}else if(resultKind==13){
			returnText.setVisibility(View.GONE);
			titleText.setText("兑换成功");
			iconView.setImageResource(R.drawable.gift);
			moneyText.setText(payType);
		}

	}
	private void initView() {
		titleView = (TextView) findViewById(R.id.cz_title);
		infoView = (TextView) findViewById(R.id.cz_info);
		titleText = (TextView) findViewById(R.id.cz_shoukuan);
		moneyText = (TextView) findViewById(R.id.cz_money);
		cardTimeText=(TextView) findViewById(R.id.card_time);
		originalPriceText = (TextView) findViewById(R.id.cz_yuanjia);
		discountText= (TextView) findViewById(R.id.cz_zk1);
		returnText = (TextView) findViewById(R.id.cz_fh);
		backButton = (Button) findViewById(R.id.btn_back);
		iconView=(ImageView) findViewById(R.id.cz_icon);
		backLayout = (LinearLayout) findViewById(R.id.cz_back);
		discountLayout = (LinearLayout) findViewById(R.id.cz_zhekouinfo);
		backButton.setOnClickListener(this);
		backLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The button and the back layout share one listener; both just close the screen.
		switch (v.getId()) {
		case R.id.btn_back:
		case R.id.cz_back:
			finish();
			break;

		default:
			break;
		}
	}
}
