/*
 * Runs the login screen. It restores remembered credentials and enables the login button only when
 * both fields are filled and the privacy box is ticked. It then sends the credentials, with device
 * and push identifiers, as a GET request. onCreate builds the views, then asks for permissions and
 * runs initValue only if they are granted; initValue can log in automatically when launched with
 * bs 1. A successful response is stored in PreferenceHelper and the Login_DBHelper table, a TLS
 * WebSocket is opened on a shared single-thread executor, and MainActivity replaces this screen.
 */
package com.tellanor.zhihuimendian.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.adapter.LoginListAdapter;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.db.Login_DBHelper;
import com.tellanor.zhihuimendian.entity.Login_user;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.ContentUtil;
import com.tellanor.zhihuimendian.tools.Dialogs;
import com.tellanor.zhihuimendian.tools.GetDeviceId;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;
import com.tellanor.zhihuimendian.tools.ProgressDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Call;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Acts as its own click listener for every tappable view and as both callbacks of
 * LoginListAdapter, so taps and deletes in the account popup come back to onItemClicked and
 * onDelBtnClicked.
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener, LoginListAdapter.OnDelBtnClickListener, LoginListAdapter.OnItemClickListener {
    private List<Login_user> list;
    private EditText edit_name, edit_pwd;
    private ImageView img_down, img_delete, img_type, img_pwd_delete;
    /**
     * Remember flag read from preferences under the key held in ck; 1 means the remember box was
     * left checked.
     */
    private int value;
    private String login_pwd, login_name;
    /**
     * Login endpoint formed by appending the query to Consts.httpzs; Login receives it as a
     * parameter instead of reading the field.
     */
    private String url = Consts.httpzs + "group=waiterapp&action=ajax&method=login";
    public static String TAG = "LoginActivity";
    private LoginListAdapter adapter;
    private CheckBox privacy_check, login_check;
    /**
     * Preference key under which the remember choice is saved and later read back into value and
     * isCK.
     */
    private String ck = "isCK";
    /**
     * 0 until initValue copies the saved flag in, then 1 when remember is checked and 2 when the
     * user unchecks it. Login uses it to decide whether TAG_NAME keeps "name,pwd" and which isck
     * value a new row gets.
     */
    private int isCK = 0;
    private Cursor cursor;
    /**
     * bs is the launch extra, -1 when the intent lacks it, and only 1 restores TAG_NAME. sqlbs is
     * the bs column of the stored row for that name and stays 0 when no row matches.
     */
    private int bs, sqlbs;
    private LayoutInflater mInflater;
    private TextView text_info, text_ruzhu, login_xian, service, privacy;
    private Button btn_login;
    private Login_DBHelper login_dbHelper;
    private Boolean issee;
    private PopupWindow mSelectWindow;
    private boolean inputName = false;
    /**
     * Built during field initialisation with this activity, before onCreate, so it can be used as
     * soon as onCreate runs.
     */
    final RxPermissions rxPermissions = new RxPermissions(this);
    /**
     * Static, so it outlives this activity instance; each initSocket call replaces the previous
     * client reference.
     */
    static WebSocketClient mWebSocketClient;
    public String WS_URL = Consts.httpWs;
    /**
     * Static and replaced in initView. Its single thread runs socket setup off the main thread,
     * one connection at a time.
     */
    static ExecutorService executorService;
    public Context mContext;
    AlertDialog dlg;
    private SSLContext sslContext;
    /**
     * Guards Login against a second request while one is in flight. It is reset only on failure
     * paths, because success finishes the activity.
     */
    boolean logining = false;
    private String deviceId;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        App.getInstance().addActivity(this);
        // Must run before initValue, which uses the views, mContext and login_dbHelper assigned
        // there.
        initView();
        // Runs before the permission prompt, so the battery-settings screen can open on top of
        // this one at start-up.
        ignoreBatteryOptimization(this);
        // The five permissions are asked for together, and granted is true only when all of them
        // are allowed. Any denial finishes the activity, so initValue and the listeners it
        // attaches never run.
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WAKE_LOCK)
                .subscribe(granted -> {
                    if (granted) {
                        initValue();
                    }else {
                        finish();
                    }
                });
    }


    private void initValue() {
        bs = getIntent().getIntExtra("bs", -1);
        // mContext was set in initView, so the preference lookup here sees the same context as the
        // rest of the class.
        value = PreferenceHelper.getInstance(mContext).getIntValue(ck);
        isCK = value;
        if (value == 1) {
            login_check.setChecked(true);
        } else {
            login_check.setChecked(false);
        }
        // The login button starts enabled only if the privacy box was ticked on an earlier run.
        boolean check = PreferenceHelper.getInstance(mContext).getBooleanValue("privacyCheck");
        privacy_check.setChecked(check);
        if (check) {
            setLoginClick();
        } else {
            setLoginUnClick();
        }
        // Stored accounts; if there are none, the check further down disables the button again.
        list = login_dbHelper.getAll();
        edit_pwd.setTextColor(getResources().getColor(R.color.login_font_color));
        edit_name.setTextColor(getResources().getColor(R.color.login_font_color));
        if (bs == 1) {
            String value_name = PreferenceHelper.getInstance(mContext).getStringValue("TAG_NAME");
            if (value_name != null && value_name.length() > 0) {
                // TAG_NAME is written only as name + "," + pwd or as an empty string, which the
                // length check skips. The name is the text before the first comma, and the limit
                // of 2 keeps the rest as the password: "amy,a,b" gives name "amy" and password
                // "a,b".
                String name = value_name.split(",")[0];
                String pwd = value_name.split(",", 2)[1];
                if (value == 1) {
                    edit_name.setText(name);
                    edit_pwd.setText(pwd);
                    edit_name.setSelection(name.length());
                    edit_pwd.setSelection(pwd.length());
                    // Reads the bs column for that name; with no row, sqlbs keeps its earlier
                    // value of 0 and no automatic login happens.
                    cursor = login_dbHelper.getbs(name);
                    if (cursor.moveToFirst()) {
                        sqlbs = Integer.parseInt(cursor.getString(cursor.getColumnIndex("bs")));
                    }
                    cursor.close();
                    // Logs in automatically only when the stored row has bs 1 and the privacy box
                    // is ticked; otherwise the fields are just filled.
                    if (sqlbs == 1 && check) {
                        if (ContentUtil.isNetWorkAvailable(this)) {
                            Login(url, name, pwd);
                        } else {
                            Toast.makeText(this, "请检查网络!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Without remember, only the name is restored and the password field stays
                    // empty.
                    edit_name.setText(name);
                    edit_name.setSelection(name.length());
                }
            }
        } else if (!ContentUtil.isNetWorkAvailable(this)) {
            Toast.makeText(this, "请检查网络!", Toast.LENGTH_SHORT).show();
        }
        // Runs after the privacy check above and overrides it, but the text watchers can enable
        // the button again once both fields have text.
        if (list.size() <= 0) {
            setLoginUnClick();
        }
        edit_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // after is the length of the text about to replace the changed range, not the
                // field's length: typing one character gives 1 and deleting one gives 0.
                if (after > 0) {
                    img_delete.setVisibility(View.VISIBLE);
                } else {
                    img_delete.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks after every edit, so clearing either field or unticking privacy turns
                // the button off again.
                if (isInputAllInfo() && privacy_check.isChecked()) {
                    setLoginClick();
                } else {
                    setLoginUnClick();
                }
            }
        });
        edit_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Same rule as the name field: after counts only the replacing text, so any
                // deletion hides the password clear icon.
                if (after > 0) {
                    img_pwd_delete.setVisibility(View.VISIBLE);
                } else {
                    img_pwd_delete.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the name watcher, so the button state depends on both fields no matter
                // which one changed.
                if (isInputAllInfo() && privacy_check.isChecked()) {
                    setLoginClick();
                } else {
                    setLoginUnClick();
                }
            }
        });
    }

    /**
     * Both values are trimmed first, so a field holding only spaces counts as empty.
     */
    private boolean isInputAllInfo() {
        String pwd = edit_pwd.getText().toString().trim();
        String name = edit_name.getText().toString().trim();
        if (pwd.length() > 0 && name.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Enabled look and state; together with setLoginUnClick, this is the only place the button's
     * enabled flag is changed.
     */
    private void setLoginClick() {
        btn_login.setBackgroundColor(getResources().getColor(R.color.zhuse));
        btn_login.setBackground(getResources().getDrawable(R.drawable.shape_btn));
        btn_login.setTextColor(getResources().getColor(R.color.result_text));
        btn_login.setEnabled(true);
    }

    /**
     * Disables first, so the button cannot be tapped even before its styling changes.
     */
    private void setLoginUnClick() {
        btn_login.setEnabled(false);
        btn_login.setBackgroundColor(getResources().getColor(R.color.back_whitle));
        btn_login.setBackground(getResources().getDrawable(R.drawable.shape_main_edit));
        btn_login.setTextColor(getResources().getColor(R.color.login_text_color));
    }

    /**
     * Skipped on devices whose Build.BRAND is "SMARTISAN". On API 23 and later it opens the system
     * request to exempt this package from battery optimisation, but only while the package is not
     * yet exempt; older versions do nothing.
     */
    private void ignoreBatteryOptimization(Activity activity) {
        String phoneName = Build.BRAND;
        if (phoneName.equals("SMARTISAN")) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
            if (!isIgnoring) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivity(intent);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void Login(String url, String name, String pwd) {
        // A second call while a request is in flight returns at once, for example from a double
        // tap plus the automatic login.
        if (logining) {
            return;
        }
        logining = true;
        deviceId = GetDeviceId.getDeviceId(this);
        Log.i(TAG, "deviceId  " + deviceId);

        // One dialog is reused across attempts, and every request path dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setText("登录中...");
            progressDialog.show();
        } else {
            progressDialog.setText("登录中...");
            progressDialog.show();
        }
        // Every value, password included, goes as a query parameter on a GET request; the device
        // id, push registration id, app version code and SDK level go with it.
        OkHttpUtils.get()//
                .url(url)//
                .addParams("user", name)//
                .addParams("password", pwd)//
                .addParams("deviceId", deviceId)//
                .addParams("source", "android")//
                .addParams("jpushId", JPushInterface.getRegistrationID(mContext))//
                .addParams("version", ContentUtil.getAppVersionCode(mContext))//
                .addParams("sysVersion", "" + Build.VERSION.SDK_INT)//
                .addParams("type", "new")//
                .build()//
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, final Exception e, int id) {
                        // The failure toast and the logining reset run on the UI thread so the
                        // button can be used again.
                        progressDialog.dismiss();
                        Log.i(TAG, "" + e.getMessage());
                        runOnUiThread(() -> {
                            logining = false;
                            Toast.makeText(LoginActivity.this, "连接超时，请检查网络", Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, response);
                        progressDialog.dismiss();
                        // A null parse result is treated like a network failure and uses the same
                        // toast.
                        Login_user login_user = JSON.parseObject(response, Login_user.class);
                        if (login_user == null) {
                            runOnUiThread(() -> {
                                logining = false;
                                Toast.makeText(LoginActivity.this, "连接超时，请检查网络", Toast.LENGTH_SHORT).show();
                            });
                        } else {
                            String msg = login_user.getMsg();
                            boolean success = login_user.isSuccess();

                            if (success) {
                                PreferenceHelper.getInstance(mContext).setLogin_user(login_user);
                                PreferenceHelper.getInstance(mContext).setLogin_sid(login_user.getSid());
                                PreferenceHelper.getInstance(mContext).setLoginId(login_user.getId());
                                PreferenceHelper.getInstance(mContext).setIsLogin(true);
                                // Only a complete restaurant profile saves the account locally and
                                // opens the socket; the incomplete branch below skips both and
                                // still opens MainActivity.
                                if (login_user.isRestaurantInfoComplete()) {
                                    // With remember on, the "name,pwd" pair is saved for the next
                                    // launch; otherwise it is blanked, so initValue restores
                                    // nothing.
                                    if (isCK == 1) {
                                        PreferenceHelper.getInstance(mContext).setStringValue("TAG_NAME", name + "," + pwd);
                                    } else {
                                        PreferenceHelper.getInstance(mContext).setStringValue("TAG_NAME", "");
                                    }
                                    PreferenceHelper.getInstance(mContext).setValue(1);
                                    if (login_user.getOpenShiftSid() != null) {
                                        PreferenceHelper.getInstance(mContext).setOpenShiftSid(login_user.getOpenShiftSid());
                                    }
                                    int isShowGoods = login_user.getIsShowGoods();
                                    // An isShowGoods of 0 stores true; any other number stores
                                    // false.
                                    if (isShowGoods == 0) {
                                        PreferenceHelper.getInstance(mContext).setIsShowGoods(true);
                                    } else {
                                        PreferenceHelper.getInstance(mContext).setIsShowGoods(false);
                                    }
                                    // The typed values are copied onto the entity before the
                                    // database write, so update and add store what the user
                                    // entered.
                                    login_user.setUsername(name);
                                    login_user.setPassword(pwd);
                                    // An existing row for the username is updated. Otherwise the
                                    // remember choice is recorded first, as 1 or else 2, and a new
                                    // row is added.
                                    cursor = login_dbHelper.get(login_user.getUsername());
                                    if (cursor.moveToFirst()) {
                                        login_dbHelper.update(login_user);
                                    } else {
                                        if (isCK == 1) {
                                            login_dbHelper.setIsCK(mContext, isCK, name, pwd);
                                        } else {
                                            login_dbHelper.setIsCK(mContext, 2, name, pwd);
                                        }
                                        login_dbHelper.add(login_user);
                                    }
                                    cursor.close();
                                    // The sid is read back from the database row just written, not
                                    // from the response, and becomes both the saved socket header
                                    // and the socket argument.
                                    if (ContentUtil.isNetWorkAvailable(LoginActivity.this)) {
                                        cursor = login_dbHelper.getSid(name);
                                        if (cursor.moveToFirst()) {
                                            String sid = cursor.getString(cursor.getColumnIndex("sid"));
                                            PreferenceHelper.getInstance(mContext).setSocket_Header(sid);
                                            Log.e(TAG, "socket sid: " + sid);
                                            initSocket(name, pwd, sid);
                                        }
                                        cursor.close();
                                    } else {
                                        Toast.makeText(LoginActivity.this, "请检查网络!", Toast.LENGTH_SHORT).show();
                                    }
                                    // MainActivity starts whether or not a sid was found or the
                                    // socket was started.
                                    startActivity(new Intent(mContext, MainActivity.class));
                                    LoginActivity.this.finish();
                                } else {
                                    // Incomplete profile: stores TAG_NAME and the flags, shows the
                                    // server message, then moves on without saving the account
                                    // locally.
                                    runOnUiThread(() -> {
                                        if (isCK == 1) {
                                            PreferenceHelper.getInstance(mContext).setStringValue("TAG_NAME", name + "," + pwd);
                                        } else {
                                            PreferenceHelper.getInstance(mContext).setStringValue("TAG_NAME", "");
                                        }
                                        PreferenceHelper.getInstance(mContext).setValue(1);
                                        PreferenceHelper.getInstance(mContext).setCheck(true);
                                        Toast.makeText(LoginActivity.this, login_user.getMsg(), Toast.LENGTH_SHORT).show();
                                        startActivity(new Intent(mContext, MainActivity.class));
                                        LoginActivity.this.finish();
                                    });
                                }

                            } else {
                                // The server's own message is shown, and logining is cleared so
                                // the user can retry.
                                runOnUiThread(() -> {
                                    logining = false;
                                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    }
                });
    }

    @SuppressLint("NewApi")
    public void initSocket(final String name, final String pwd, final String sid) {
        Log.i(TAG, WS_URL);
        final LoginActivity activity = this;
        // Connection setup runs on the single executor thread because connectBlocking waits for
        // the handshake.
        executorService.execute(() -> {

                // Each call builds a new client for WS_URL using the Draft_6455 protocol; the
                // callbacks only log or print.
                mWebSocketClient = new WebSocketClient(URI.create(WS_URL), new Draft_6455()) {
                    @Override
                    public void onOpen(ServerHandshake handshake) {
                        Log.i(TAG, "socket open");
                    }

                    @Override
                    public void onMessage(String message) {
                        Log.i(TAG, "socket message " + message);
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        Log.i(TAG, "socket closed " + code);
                    }

                    @Override
                    public void onError(Exception ex) {
                        ex.printStackTrace();
                    }
                };
                try {
                    // Trust android's root ca
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // Passing a null KeyStore makes the factory use the platform's default trust
                    // anchors.
                    trustManagerFactory.init((KeyStore) null);
                    activity.sslContext = SSLContext.getInstance("TLS");
                    activity.sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
                    SSLSocketFactory factory = activity.sslContext.getSocketFactory();
                    // The SSL socket is handed to the client before connecting, so the connection
                    // runs over TLS. connectBlocking holds the executor thread until the handshake
                    // succeeds or fails.
                    mWebSocketClient.setSocket(factory.createSocket());
                    mWebSocketClient.connectBlocking();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


        });
    }


    private void initView() {
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        edit_name = (EditText) findViewById(R.id.login_name);
        edit_pwd = (EditText) findViewById(R.id.login_pwd);
        img_down = (ImageView) findViewById(R.id.login_down);
        img_delete = (ImageView) findViewById(R.id.login_delete);
        img_type = (ImageView) findViewById(R.id.login_pwd_type);
        login_check = (CheckBox) findViewById(R.id.login_check);
        text_info = (TextView) findViewById(R.id.login_info);
        text_ruzhu = (TextView) findViewById(R.id.login_ruzhu);
        login_xian = (TextView) findViewById(R.id.login_xian);
        btn_login = (Button) findViewById(R.id.login_btn);
        service = (TextView) findViewById(R.id.text_service);
        privacy = (TextView) findViewById(R.id.text_privacy);
        privacy_check = (CheckBox) findViewById(R.id.check_privacy);
        img_pwd_delete = (ImageView) findViewById(R.id.login_pwd_delete);
        // Set before any listener can fire; the preference, adapter and intent calls all use this
        // context.
        mContext = this;
        privacy_check.setOnClickListener(this);
        img_down.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        img_type.setOnClickListener(this);
        edit_name.setOnClickListener(this);
        edit_pwd.setOnClickListener(this);
        img_delete.setOnClickListener(this);
        img_pwd_delete.setOnClickListener(this);
        text_info.setOnClickListener(this);
        text_ruzhu.setOnClickListener(this);
        login_check.setOnClickListener(this);
        service.setOnClickListener(this);
        privacy.setOnClickListener(this);
        // Empty until initValue reloads it from the database.
        list = new ArrayList<>();
        // Because the executor is static, an executor from an earlier instance is shut down before
        // the new one replaces it; shutdown still lets any task already queued there finish.
        if (executorService != null) executorService.shutdown();
        executorService = Executors.newSingleThreadExecutor();
        login_dbHelper = new Login_DBHelper(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_privacy:
                // The tap has already toggled the box, so isChecked shows the new state. Ticking
                // enables the button only if both fields are filled.
                if (privacy_check.isChecked()) {
                    if (isInputAllInfo()) {
                        setLoginClick();
                    } else {
                        setLoginUnClick();
                    }
                    privacy_check.setChecked(true);
                } else {
                    setLoginUnClick();
                    privacy_check.setChecked(false);
                }
                // Saved so the next launch restores the same privacy state in initValue.
                PreferenceHelper.getInstance(mContext).setBooleanValue("privacyCheck", privacy_check.isChecked());
                break;
            case R.id.login_info:
                Intent productBriefIntent = new Intent(mContext, ProductBriefActivity.class);
                startActivity(productBriefIntent);
                break;
            case R.id.text_service:
                Intent intent = new Intent(mContext, MyWebActivity.class);
                intent.putExtra("type", "service");
                startActivity(intent);
                break;
            case R.id.text_privacy:
                Intent intent_p = new Intent(mContext, MyWebActivity.class);
                intent_p.putExtra("type", "privacy");
                startActivity(intent_p);
                break;
            case R.id.login_ruzhu:
                startActivity(new Intent(mContext, MyWebActivity.class));
                break;
            case R.id.login_name:
                if (edit_name.getText().toString().trim().length() > 0) {
                    img_delete.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.login_pwd:
                if (edit_pwd.getText().toString().trim().length() > 0) {
                    img_pwd_delete.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.login_btn:
                login_name = edit_name.getText().toString().trim();
                login_pwd = edit_pwd.getText().toString().trim();

                // This toast appears only when both fields are empty; otherwise the request is
                // sent.
                if ("".equals(login_name) && "".equals(login_pwd)) {
                    Toast.makeText(this, "用户名、密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (ContentUtil.isNetWorkAvailable(this)) {
                        Login(url, login_name, login_pwd);
                    } else {
                        Toast.makeText(this, "请检查网络!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.login_check:
                // The box has already toggled; checked stores 1 and unchecked stores 2 under the
                // ck key.
                if (login_check.isChecked()) {
                    login_check.setChecked(true);
                    isCK = 1;
                } else {
                    login_check.setChecked(false);
                    isCK = 2;
                }
                PreferenceHelper.getInstance(mContext).setIntValue(ck, isCK);
                break;
            case R.id.login_pwd_delete:
                edit_pwd.setText("");
                break;
            case R.id.login_pwd_type:
                // Visibility is driven by the saved "See" flag, not by the field's current
                // transformation, so the choice persists across launches.
                issee = PreferenceHelper.getInstance(mContext).getBooleanValue("See");
                if (!issee) {
                    img_type.setImageResource(R.drawable.xianshi);
                    edit_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // The cursor moves to the end after the transformation is swapped.
                    edit_pwd.setSelection(edit_pwd.getText().toString().trim().length());
                    issee = true;
                    PreferenceHelper.getInstance(mContext).setBooleanValue("See", issee);
                } else {
                    edit_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    img_type.setImageResource(R.drawable.yincang);
                    edit_pwd.setSelection(edit_pwd.getText().toString().trim().length());
                    issee = false;
                    PreferenceHelper.getInstance(mContext).setBooleanValue("See", issee);
                }
                break;
            case R.id.login_delete:
                edit_name.setText("");
                break;
            case R.id.login_down:
                // Reloaded on every open so that rows added or deleted since the last popup
                // appear.
                list = login_dbHelper.getAll();
                adapter = new LoginListAdapter(LoginActivity.this, list);
                adapter.notifyDataSetChanged();
                if (list.size() != 0) {
                    View listView = mInflater.inflate(R.layout.login_list, null);
                    RelativeLayout layout = (RelativeLayout) listView.findViewById(R.id.login_relative_listlayout);
                    ListView list_login = (ListView) listView.findViewById(R.id.login_list);
                    adapter.setOnItemClickListener(LoginActivity.this);
                    adapter.setOnDelBtnClickListener(LoginActivity.this);
                    list_login.setAdapter(adapter);
                    // Sizes the list before the popup is built, so WRAP_CONTENT takes the capped
                    // height.
                    setListViewHeight(list_login);
                    adapter.notifyDataSetChanged();
                    // The popup is 70 pixels narrower than login_xian and offset 70 pixels to the
                    // right. Being focusable, with a background set, lets a touch outside dismiss
                    // it.
                    mSelectWindow = new PopupWindow(layout, login_xian.getMeasuredWidth() - 70, WindowManager.LayoutParams.WRAP_CONTENT, true);
                    mSelectWindow.setOutsideTouchable(true);
                    mSelectWindow.setBackgroundDrawable(new BitmapDrawable());
                    mSelectWindow.showAsDropDown(login_xian, 70, 0);
                }
                break;
            default:
                // Any tapped view not listed above hides the name clear icon.
                img_delete.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sets the list height from measured rows so the popup shows at most five and a half rows.
     * With six 100px rows and a 2px divider it is 500 + 50 + 2 × 5 = 560. With three such rows it
     * is 300 + 2 × 2 = 304. The caller opens the popup only when the list has rows.
     */
    public void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        if (listAdapter.getCount() > 5) {
            View listItem = null;
            for (int i = 0; i < 5; i++) {
                listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0); // 计算子项View的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }
            // Half of the fifth row is added so a partly visible sixth row shows that the list
            // scrolls.
            totalHeight += listItem.getMeasuredHeight() / 2;
        } else {
            for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0); // 计算子项View的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The divider count is capped at five, matching the roughly six rows that can be visible.
        params.height = totalHeight + (listView.getDividerHeight() * (Math.min(listAdapter.getCount(), 6) - 1));
        listView.setLayoutParams(params);
    }

    @Override
    public void onItemClicked(int position) {
        // position indexes the list loaded when the popup opened, so the name comes from that
        // snapshot.
        mSelectWindow.dismiss();
        String name = list.get(position).getUsername();
        String pwd = null;
        if (list.size() > 0) {
            Cursor cursor = login_dbHelper.getCk(name);
            int check = 0;
            if (cursor.moveToFirst()) {
                // isck 1 means the account was saved with remember on, so its stored password is
                // filled in too; any other value fills only the name.
                check = Integer.parseInt(cursor.getString(cursor.getColumnIndex("isck")));
            }
            cursor.close();
            cursor = login_dbHelper.getPwd(name);
            if (cursor.moveToFirst()) {
                pwd = cursor.getString(cursor.getColumnIndex("pwd"));
            }
            cursor.close();
            if (check == 1) {
                edit_name.setText(name);
                edit_pwd.setText(pwd);
                name = edit_name.getText().toString().trim();
                edit_name.setSelection(name.length());
            } else {
                edit_name.setText(list.get(position).getUsername());
                name = edit_name.getText().toString().trim();
                edit_name.setSelection(name.length());
            }
        }
        // Clears the saved "Down" flag after a pick.
        PreferenceHelper.getInstance(mContext).setBooleanValue("Down", false);
    }

    @Override
    public void onDelBtnClicked(int position) {
        // The row is found by name and deleted by its sid. The fields are cleared only when delete
        // reports at least one removed row.
        String name = list.get(position).getUsername();
        String sid = null;
        cursor = login_dbHelper.getSid(name);
        if (cursor.moveToFirst()) {
            sid = cursor.getString(cursor.getColumnIndex("sid"));
            Log.e(TAG, "onDelBtnClicked: " + sid);
        }
        cursor.close();
        int num = login_dbHelper.delete(sid);
        if (num > 0) {
            edit_name.setText("");
            edit_pwd.setText("");
        }
        // The popup closes after a delete; reopening it reloads the list.
        mSelectWindow.dismiss();
    }

    /**
     * 設置返回事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // super is not called for Back, so the default handling that would finish the
                // activity does not run, and leaving goes through the dialog.
                exitApp();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitApp() {
        // When the callback flag is true, only the dialog is closed. When it is false, JPush is
        // stopped and App closes its tracked activities, this one included, since onCreate
        // registered it.
        new Dialogs(mContext, R.style.dialog, "确定要退出吗", (dialog, which) -> {
            if (which) {
                dialog.cancel();
            } else {
                JPushInterface.stopPush(mContext);
                App.getInstance().exit();
            }
        })
                .setTitle("提示")
                .setDetermine(getResources().getText(R.string.cancel).toString())
                .setCancel(getResources().getText(R.string.sure).toString())
                .show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
