/*
 * Offers a menu of device kinds to bind, and starts a Wi-Fi setup flow for one of them. The gun,
 * bus, new box and print entries each open their own binding screen and finish this one. The face
 * entry only shows a toast. The box entry runs configureBox, which checks Wi-Fi: without a
 * connection it opens ConfigureWifiActivty in smart mode, and an unsupported connection opens the
 * system Wi-Fi settings. Otherwise a password dialog for the current SSID appears; once the
 * password is long enough, submit sets Consts.isAdd and opens IntelligentBoxActivity with the SSID
 * and password.
 */
package com.tellanor.zhihuimendian.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.ContentUtil;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;

public class DeviceTypeActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(view -> {
            finish();
        });

        // Unlike the other entries this one does not finish here; configureBox finishes the menu
        // only after a dialog submit.
        findViewById(R.id.layout_box).setOnClickListener(view -> {
            configureBox();
        });

        findViewById(R.id.layout_gun).setOnClickListener(view -> {
            // Finishing removes the menu from the back stack, so leaving the binding screen does
            // not return here.
            startActivity(new Intent(this, CloudGunActivity.class));
            finish();
        });

        findViewById(R.id.layout_bus).setOnClickListener(view -> {
            startActivity(new Intent(this, SmartBusActivity.class));
            finish();
        });

        findViewById(R.id.layout_new_box).setOnClickListener(view -> {
            startActivity(new Intent(this, NewBoxBindActivity.class));
            finish();
        });

        findViewById(R.id.layout_face).setOnClickListener(view -> {
            // No screen is opened for this entry, only the toast.
            Toast.makeText(this, "通过刷脸设备登录后即可绑定", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.layout_print).setOnClickListener(view -> {
            startActivity(new Intent(this, BindSmartPrintActivity.class));
            finish();
        });
    }

    /**
     * The dialog's text watcher writes this and its submit button reads it. It starts false, so
     * submitting an untouched dialog does nothing.
     */
    private boolean canJump = false;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void configureBox() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // With no Wi-Fi connection the else branch opens ConfigureWifiActivty with from "smart",
        // which closes itself once Wi-Fi connects.
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            // When ContentUtil.isSupport returns false, the system Wi-Fi settings open instead and
            // no dialog is shown.
            if (!ContentUtil.isSupport(this)) {
                Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettingsIntent);
                return;
            }
            // The SSID is read once, and both the title and the submit handler use this value.
            String currentSSID = ContentUtil.getSSID(this);
            Dialog dialog = new Dialog(this, R.style.custom_dialog_style);
            dialog.setContentView(R.layout.dialog_wifi_config);
            // Touching outside does not close the dialog; only cancel or a successful submit do.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            ImageView wifi_pwd_type = dialog.findViewById(R.id.wifi_pwd_type);
            EditText wifi_pwd = dialog.findViewById(R.id.wifi_pwd);
            TextView cancel = dialog.findViewById(R.id.cancel);
            TextView submit = dialog.findViewById(R.id.submit);
            TextView title = dialog.findViewById(R.id.title);
            title.setText("请输入" + currentSSID + "的密码");
            // The password field starts shown in plain text only when WifiSee is stored as true;
            // otherwise it keeps the layout's own setting.
            if (PreferenceHelper.getInstance(this).getBooleanValue("WifiSee")) {
                wifi_pwd_type.setImageResource(R.drawable.xianshi);
                wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            wifi_pwd_type.setOnClickListener(view -> {
                // The toggle flips the stored WifiSee flag, which the dialog opens with, so the
                // choice persists across dialogs.
                if (!PreferenceHelper.getInstance(this).getBooleanValue("WifiSee")) {
                    wifi_pwd_type.setImageResource(R.drawable.xianshi);
                    wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // After changing the transformation, the cursor is placed at the trimmed
                    // text's length.
                    wifi_pwd.setSelection(wifi_pwd.getText().toString().trim().length());
                    PreferenceHelper.getInstance(this).setBooleanValue("WifiSee", true);
                } else {
                    wifi_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    wifi_pwd_type.setImageResource(R.drawable.yincang);
                    wifi_pwd.setSelection(wifi_pwd.getText().toString().trim().length());
                    PreferenceHelper.getInstance(this).setBooleanValue("WifiSee", false);
                }
            });

            submit.setOnClickListener(view -> {
                // While canJump is false the click does nothing and the dialog stays open.
                if (canJump) {
                    Consts.isAdd = true;
                    Intent intent = new Intent(this, IntelligentBoxActivity.class);
                    intent.putExtra("name", currentSSID);
                    // The password is trimmed before it is sent, just as the length check trims
                    // it.
                    intent.putExtra("pass", wifi_pwd.getText().toString().trim());
                    startActivity(intent);
                    finish();
                    dialog.dismiss();
                }
            });
            // submit is enabled only once the password has at least 8 characters
            wifi_pwd.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // More than 7 trimmed characters means 8 or more. Example: "1234567 " trims to
                    // 7 and keeps the disabled colour, while "12345678" enables submit.
                    if (wifi_pwd.getText().toString().trim().length() > 7) {
                        canJump = true;
                        submit.setTextColor(getResources().getColor(R.color.zhuse));
                    } else {
                        canJump = false;
                        submit.setTextColor(getResources().getColor(R.color.dialog_color));
                    }
                }
            });

            cancel.setOnClickListener(view -> {
                dialog.dismiss();
            });
            dialog.show();
        } else {
            // "smart" makes ConfigureWifiActivty wait for a Wi-Fi connection instead of listing
            // networks.
            Intent intent = new Intent(this, ConfigureWifiActivty.class);
            intent.putExtra("from", "smart");
            startActivity(intent);
        }
    }
}
