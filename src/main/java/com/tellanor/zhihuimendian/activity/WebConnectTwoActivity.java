/*
 * Second step of the web connect flow. It has the user join a Wi-Fi network whose SSID contains
 * "wmap_", then continues to ConfigureWifiActivty. onResume rechecks the SSID each time the screen
 * returns, for example from Wi-Fi settings, and enables only one of the two buttons. Continuing
 * also needs the GPS provider enabled; otherwise a dialog offers the location settings.
 */
package com.tellanor.zhihuimendian.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.tools.ContentUtil;

public class WebConnectTwoActivity extends Activity {
    private TextView switchGone,goSwitch;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_connect_two);
        App.getInstance().addActivity(this);


        switchGone = (TextView)findViewById(R.id.text_switch_gone);
        goSwitch = (TextView) findViewById(R.id.text_go_switch);

        findViewById(R.id.back).setOnClickListener(view -> finish());
        goSwitch.setOnClickListener(view -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS))     );
        switchGone.setOnClickListener(view -> {
            // Only with GPS on does it open the configuration screen, tagged with from=web, and
            // finish this step.
            if(checkGpsIsOpen()) {
                Intent intent = new Intent(WebConnectTwoActivity.this, ConfigureWifiActivty.class);
                intent.putExtra("from","web");
                startActivity(intent);
                finish();
            }else{
                judgeWifiState();
            }
        });
    }

    /**
     * Reuses the Wi-Fi config dialog as a location prompt: the password row is hidden and the
     * title and button text are replaced. A touch outside does not dismiss it.
     */
    private void judgeWifiState() {
        Dialog dialog = new Dialog(this, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.dialog_wifi_config);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ((RelativeLayout) dialog.findViewById(R.id.layout_pass)).setVisibility(View.GONE);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        TextView submit = (TextView) dialog.findViewById(R.id.submit);
        submit.setTextColor(getResources().getColor(R.color.zhuse));
        submit.setText("确定");
        ((TextView)dialog.findViewById(R.id.title)).setText("请打开定位");

        submit.setOnClickListener(v -> {
            // The submit button opens the location settings and closes the dialog; the user must
            // tap continue again after returning.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            dialog.dismiss();
        });
        cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
    private boolean checkGpsIsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider counts, so network-only location still returns false.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return true;
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without "wmap_" in the SSID, the Wi-Fi settings button is highlighted and clickable and
        // continue is disabled; otherwise it is the reverse.
        if(!ContentUtil.getSSID(WebConnectTwoActivity.this).contains("wmap_")){
            goSwitch.setBackground(getResources().getDrawable(R.drawable.shape_btn));
            switchGone.setBackground(getResources().getDrawable(R.drawable.shape_btn_df));
            goSwitch.setClickable(true);
            switchGone.setClickable(false);
        }else{
            goSwitch.setBackground(getResources().getDrawable(R.drawable.shape_btn_df));
            switchGone.setBackground(getResources().getDrawable(R.drawable.shape_btn));
            goSwitch.setClickable(false);
            switchGone.setClickable(true);
        }
    }
}
