/*
 * Shows five inflated intro pages in a ViewPager and reveals an overlay with two buttons only
 * while the last page is in view. One button closes the intro. The other opens MyWebActivity and
 * then closes it.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.adapter.ViewPagerAdapter;
import com.tellanor.zhihuimendian.app.App;

import java.util.ArrayList;
import java.util.List;

public class ProductBriefActivity extends Activity implements View.OnClickListener {
    private ViewPager viewPager;
    private RelativeLayout relativeLayout;
    private ImageView img_checking,img_login;
    private List<View> list;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_activity);
        App.getInstance().addActivity(this);
        initview();

        viewPager.setAdapter(new ViewPagerAdapter(list));

        img_checking.setOnClickListener(this);
        img_login.setOnClickListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the index of the leftmost visible page, 0 to 4 for the five views.
                // Dragging from page 3 toward 4 reports 3 until page 4 settles, and dragging back
                // from 4 reports 3 at once, so the overlay shows only on page 4.
                if (position==4){
                    relativeLayout.setVisibility(View.VISIBLE);
                }else {
                    relativeLayout.setVisibility(View.GONE);

                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Must run before setAdapter in onCreate, since it creates both the views and the page list
     * the adapter receives.
     */
    private void initview() {
        viewPager = findViewById(R.id.product_viewpager);
        relativeLayout = findViewById(R.id.product_relalayout);
        img_checking = findViewById(R.id.product_checking);
        img_login = findViewById(R.id.product_login);

        list = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(this);
        // Pages are inflated without a parent; the ViewPager adds them as they are shown.
        list.add(inflater.inflate(R.layout.product_one, null));
        list.add(inflater.inflate(R.layout.product_two, null));
        list.add(inflater.inflate(R.layout.product_three, null));
        list.add(inflater.inflate(R.layout.product_four, null));
        list.add(inflater.inflate(R.layout.product_five, null));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.product_login:

                // Only closes this screen and returns to whatever launched it.
                finish();
                break;
            case R.id.product_checking:

                // No "type" extra is passed, so MyWebActivity loads its default form page.
                startActivity(new Intent(this,MyWebActivity.class));
                finish();
                break;

        }
    }
}
