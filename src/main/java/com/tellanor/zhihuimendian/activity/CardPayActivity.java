/*
 * Redeems part of a card passed in as a ScanMoudle extra. A card of type cycle is redeemed by
 * count and any other type by time units. onCreate sets number, the largest amount allowed, and
 * isLimit, which says whether that cap or a fixed 999 bounds the amount. The quantity num is kept
 * in step with the edit field by the plus and minus buttons and by a text watcher that clamps
 * typed values. The confirm button sends num as perMoney in a GET to the exchange endpoint, and
 * the status in the JSON reply decides whether ScanResult opens, a message shows, or nothing
 * happens.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.entity.ScanMoudle;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;
import com.tellanor.zhihuimendian.tools.ProgressDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPayActivity extends Activity implements View.OnClickListener {
    Button backButton;
    String bmid;
    Button btn_sk;
    LinearLayout cz_back;
    ImageView cz_icon;
    ImageView cz_jia;
    ImageView cz_jian;
    LinearLayout left_layout;
    TextView card_name;
    TextView ci;
    EditText cz_edit;
    TextView cz_shoukuan;
    RelativeLayout cz_center;
    private ProgressDialog progressDialog;
    private ScanMoudle sm;
    /**
     * Largest amount that may be redeemed: the time-card value, the count balance, or 999999999
     * for an unlimited count card.
     */
    int number;
    /**
     * Read from the static Consts.httpzs when the activity object is built, so a later change of
     * that base does not affect this instance; the request parameters are added after this string.
     */
    String url = Consts.httpzs + "group=winapp&action=pay&method=exchange?key=v";
    int num = 1;
    /**
     * True for every card type except cycle; it decides the labels here and how the amount is
     * written for ScanResult.
     */
    private boolean isTime = true;
    /**
     * When true, typed amounts are capped at number; when false, at 999.
     */
    private boolean isLimit = false;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.cika_pay);
        App.getInstance().addActivity(this);
        this.cz_jia = (ImageView) findViewById(R.id.cz_jia);
        this.cz_jian = (ImageView) findViewById(R.id.cz_jian);
        this.cz_icon = (ImageView) findViewById(R.id.cz_icon);
        this.cz_edit = (EditText) findViewById(R.id.cz_edit);
        this.cz_shoukuan = (TextView) findViewById(R.id.cz_shoukuan);
        this.card_name = (TextView) findViewById(R.id.card_name);
        this.btn_sk = (Button) findViewById(R.id.btn_sk);
        this.ci = (TextView) findViewById(R.id.ci);
        this.cz_back = (LinearLayout) findViewById(R.id.cz_back);
        this.left_layout = (LinearLayout) findViewById(R.id.left_layout);
        this.backButton = (Button) findViewById(R.id.btn_ckback);
        this.cz_center = (RelativeLayout) findViewById(R.id.cz_center1);
        this.bmid = PreferenceHelper.getInstance(this).getStringValue("TAG_BMID");
        // The ScanMoudle extra must be present; every later step reads from sm.
        this.sm = (ScanMoudle) getIntent().getSerializableExtra("ScanMoudle");
        this.card_name.setText(this.sm.getName());
        if (this.sm.getType().equals("cycle")) {
            this.isTime = false;
        }
        if (this.isTime) {
            this.cz_shoukuan.setText(this.sm.getTimeCard() + this.sm.getTimeUnit());
            this.ci.setText(this.sm.getTimeUnit());
            // Integer.parseInt throws NumberFormatException if the value is not a plain integer,
            // so these card fields must be numeric strings.
            this.number = Integer.parseInt(this.sm.getTimeCard());
            this.isLimit = true;
        } else {
            this.btn_sk.setText("立即打卡");
            this.cz_icon.setImageResource(R.drawable.cycle);
            this.number = Integer.parseInt(this.sm.getBalance());
            // A use limit of "0" marks an unlimited count card: the remaining count is hidden,
            // number becomes 999999999 and isLimit stays false, so the watcher caps typed amounts
            // at 999 instead.
            if (this.sm.getUseLimitTime().equals("0")) {
                this.cz_shoukuan.setVisibility(View.GONE);
                this.left_layout.setVisibility(View.INVISIBLE);
                this.number = 999999999;
            } else {
                this.isLimit = true;
                // Shows the limit from getLimitTime in the title and the balance, already parsed
                // into number, as the remaining count.
                this.card_name.setText(this.sm.getName() + "·" + this.sm.getLimitTime() + "次");
                this.cz_shoukuan.setText(this.number + "次");
            }
        }
        // With nothing left to redeem, the cz_center1 area is hidden.
        if (this.number == 0) {
            this.cz_center.setVisibility(View.GONE);
        }
        this.cz_jia.setOnClickListener(this);
        this.cz_jian.setOnClickListener(this);
        this.btn_sk.setOnClickListener(this);
        this.cz_back.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        // Returning false lets the EditText handle the touch normally after the cursor is shown
        // and moved to the end.
        this.cz_edit.setOnTouchListener((view, motionEvent) -> {
            this.cz_edit.setCursorVisible(true);
            this.cz_edit.setSelection(this.cz_edit.getText().toString().length());
            return false;
        });
        this.cz_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each setText here fires this watcher again, and the nested call sees an in-range
                // value and stops. For example, with isLimit true and number 5, typing 8 sets the
                // text to 5; the nested call stores num 5, and the outer call then also reads 5.
                // An empty field is reset to 1, and num is then set by the nested call.
                if (!CardPayActivity.this.cz_edit.getText().toString().isEmpty()) {
                    if (CardPayActivity.this.isLimit) {
                        if (Integer.parseInt(CardPayActivity.this.cz_edit.getText().toString()) > CardPayActivity.this.number) {
                            CardPayActivity.this.cz_edit.setText("" + CardPayActivity.this.number);
                        } else if (Integer.parseInt(CardPayActivity.this.cz_edit.getText().toString()) < 1) {
                            CardPayActivity.this.cz_edit.setText("1");
                        }
                    } else if (Integer.parseInt(CardPayActivity.this.cz_edit.getText().toString()) > 999) {
                        CardPayActivity.this.cz_edit.setText("999");
                    } else if (Integer.parseInt(CardPayActivity.this.cz_edit.getText().toString()) < 1) {
                        CardPayActivity.this.cz_edit.setText("1");
                    }
                    CardPayActivity.this.num = Integer.parseInt(CardPayActivity.this.cz_edit.getText().toString());
                } else {
                    CardPayActivity.this.cz_edit.setText("1");
                }
                // Moves the cursor to the end after any replacement made above.
                CardPayActivity.this.cz_edit.setSelection(CardPayActivity.this.cz_edit.getText().length());
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ckback:
            case R.id.cz_back:
                finish();
                return;
            case R.id.btn_sk:
                Log.i("Scan", "onClick: " + this.sm.getType() + "-----" + this.sm.getMcid() + "消费次数：" + this.num);
                // Stops a request that asks for more than the cap; no request is sent in that
                // case.
                if (this.num > this.number) {
                    Toast.makeText(this, "您的次数不足", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A dialog is made only when none is held; both callbacks dismiss it and set the
                // field to null, so the next attempt creates a new one.
                if (this.progressDialog == null) {
                    this.progressDialog = new ProgressDialog(this);
                    this.progressDialog.setText("兑换中...");
                    this.progressDialog.show();
                }
                Log.i("params", "type " + this.sm.getType() + " mcid " + this.sm.getMcid() + " perMoney " + this.num
                        + " storeId " + this.sm.getStoreId() + " waiterId " + this.bmid + " cid " + this.sm.getCid()
                        + " accountId " + this.sm.getAccountId());
                // perMoney carries the chosen quantity num; the other values come from the card
                // and from the stored TAG_BMID.
                OkHttpUtils.get().url(this.url).addParams("type", this.sm.getType()).addParams("mcid", this.sm.getMcid()).addParams("perMoney", "" + this.num).addParams("storeId", this.sm.getStoreId()).addParams("waiterId", this.bmid).addParams("cid", this.sm.getCid()).addParams("accountId", this.sm.getAccountId()).build().execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("Scan", "----------onError: " + e);
                        if (CardPayActivity.this.progressDialog != null) {
                            CardPayActivity.this.progressDialog.dismiss();
                            CardPayActivity.this.progressDialog = null;
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (CardPayActivity.this.progressDialog != null) {
                            CardPayActivity.this.progressDialog.dismiss();
                            CardPayActivity.this.progressDialog = null;
                        }
                        Log.i("Scan", "+++++++++++++onResponse: " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // optString yields an empty string for a missing key, so a reply
                            // without status matches no branch and shows nothing; only text that
                            // is not valid JSON reaches the catch.
                            String msg = jsonObject.optString("msg");
                            String status = jsonObject.optString("status");
                            // Status 1 opens ScanResult with the name, the type and an amount
                            // label, such as 3 plus the time unit, or 3次 for a count card.
                            if ("1".equals(status)) {
                                Intent intent = new Intent(CardPayActivity.this, ScanResult.class);
                                intent.putExtra("name", CardPayActivity.this.sm.getName());
                                intent.putExtra("type", CardPayActivity.this.sm.getType());
                                if (CardPayActivity.this.isTime) {
                                    intent.putExtra("money", CardPayActivity.this.num + CardPayActivity.this.sm.getTimeUnit());
                                } else {
                                    intent.putExtra("money", CardPayActivity.this.num + "次");
                                }
                                CardPayActivity.this.startActivity(intent);
                                CardPayActivity.this.finish();
                            } else if ("9".equals(status)) {
                                Intent intent = new Intent(CardPayActivity.this, ScanResult.class);
                                intent.putExtra("name", CardPayActivity.this.sm.getName());
                                intent.putExtra("type", CardPayActivity.this.sm.getType());
                                if (CardPayActivity.this.isTime) {
                                    intent.putExtra("money", CardPayActivity.this.num + CardPayActivity.this.sm.getTimeUnit());
                                } else {
                                    intent.putExtra("money", CardPayActivity.this.num + "次");
                                }
                                intent.putExtra("msg", msg);
                                intent.putExtra("result", false);
                                CardPayActivity.this.startActivity(intent);
                                CardPayActivity.this.finish();
                            } else if ("0".equals(status)) {
                                Toast.makeText(CardPayActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(CardPayActivity.this, "请检查网络!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return;
            // Increments, then clamps: with number 3 and num 3, num becomes 4, so the field is set
            // to 3 and num goes back to 3. Each setText also runs the text watcher.
            case R.id.cz_jia:
                this.num++;
                if (this.num <= this.number) {
                    this.cz_edit.setText("" + this.num);
                    return;
                }
                this.cz_edit.setText("" + this.number);
                this.num = this.number;
                return;
            case R.id.cz_jian:
                // Keeps num at 1 or more; a tap at 1 does nothing.
                if (this.num > 1) {
                    this.num--;
                    this.cz_edit.setText("" + this.num);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
