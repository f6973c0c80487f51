/*
 * Chooses between a first-run intro and a short splash, using a boolean in the default
 * SharedPreferences under the key held in IS_FRIST. On the first run it shows four inflated pages
 * in a ViewPager and reveals a confirm button only on the last page. Tapping that button stores
 * false and opens MainActivity. Later runs show a start layout for one second and then open
 * MainActivity.
 */
package com.tellanor.zhihuimendian.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.adapter.ViewPagerAdapter;
import com.tellanor.zhihuimendian.app.App;

import java.util.ArrayList;
import java.util.List;

public class BootPageActivity extends FragmentActivity {
    private ImageView btn_sure;
    private List<View> list;
    private ViewPager viewPager;
    SharedPreferences preferences;
    private String IS_FRIST = "Boot";

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // When an existing task is brought forward, this screen closes without registering with App.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of true means a fresh install, with no stored value, takes the intro branch.
        if (this.preferences.getBoolean(this.IS_FRIST, true)) {
            setContentView(R.layout.bootpage);
            this.viewPager = (ViewPager) findViewById(R.id.bootpage_viewpager);
            this.btn_sure = (ImageView) findViewById(R.id.btn_ok);
            initData();
            this.viewPager.setAdapter(new ViewPagerAdapter(this.list));
            moveDots();
        } else {
            setContentView(R.layout.activity_start);
            // Posted to a Handler on the main thread, so MainActivity starts about 1000 ms after
            // the start layout appears.
            new Handler().postDelayed(() -> {
                startActivity(new Intent(this, MainActivity.class));
                finish();
                // Zero animation ids turn off the transition between the splash and MainActivity.
                overridePendingTransition(0, 0);
            }, 1000L);
        }
        App.getInstance().addActivity(this);
    }

    private void moveDots() {
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Index 3 is the fourth and last page from initData. onPageScrolled reports the
                // leftmost visible page, so dragging back from page 3 toward page 2 already
                // reports 2 and hides the button.
                if (position == 3) {
                    BootPageActivity.this.btn_sure.setVisibility(View.VISIBLE);
                } else {
                    BootPageActivity.this.btn_sure.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        this.btn_sure.setOnClickListener(view -> {
            // The flag is cleared before leaving, so the next launch takes the splash branch;
            // apply writes it asynchronously.
            SharedPreferences.Editor edit = this.preferences.edit();
            edit.putBoolean(this.IS_FRIST, false);
            edit.apply();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }

    private void initData() {
        this.list = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(this);
        this.list.add(inflater.inflate(R.layout.boot_one, null));
        this.list.add(inflater.inflate(R.layout.boot_two, null));
        this.list.add(inflater.inflate(R.layout.boot_three, null));
        this.list.add(inflater.inflate(R.layout.boot_four, null));
    }
}
