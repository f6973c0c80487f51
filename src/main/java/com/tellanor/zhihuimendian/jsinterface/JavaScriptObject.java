/*
 * Bridges script in the app's WebView to native features: receipt printing over Bluetooth, the
 * clipboard, photo capture, QR scanning, saved accounts, push tags, Wi-Fi setup for a box device,
 * order-alert sounds and image downloads. Page script calls the @JavascriptInterface methods.
 * Those that answer back post a javascript: URL to the WebView, so a named page function such as
 * getAccount, QRCodeResult or returnBTHStatus receives the result as string arguments. Methods
 * share state through instance fields (message, picUrl, lastNum, canJump, dataPrefs),
 * PreferenceHelper keys, static fields on MainActivity and flags on Consts.
 */
package com.tellanor.zhihuimendian.jsinterface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.smtt.sdk.WebView;
import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.activity.BindSmartPrintActivity;
import com.tellanor.zhihuimendian.activity.ConfigureWifiActivty;
import com.tellanor.zhihuimendian.activity.DeviceTypeActivity;
import com.tellanor.zhihuimendian.activity.IntelligentBoxActivity;
import com.tellanor.zhihuimendian.activity.MainActivity;
import com.tellanor.zhihuimendian.activity.MyWebActivity;
import com.tellanor.zhihuimendian.activity.ScanActivity;
import com.tellanor.zhihuimendian.activity.LoginActivity;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.bluetooth.BluetoothActivity;
import com.tellanor.zhihuimendian.bluetooth.BluetoothService;
import com.tellanor.zhihuimendian.db.Login_DBHelper;
import com.tellanor.zhihuimendian.entity.LoginData;
import com.tellanor.zhihuimendian.entity.Login_user;
import com.tellanor.zhihuimendian.http.HttpUtils;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.ContentUtil;
import com.tellanor.zhihuimendian.tools.Dialogs;
import com.tellanor.zhihuimendian.tools.GetDeviceId;
import com.tellanor.zhihuimendian.tools.MediaPlayerTools;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;
import com.tellanor.zhihuimendian.tools.PrintDialog;
import com.tellanor.zhihuimendian.tools.PrintTools;
import com.tellanor.zhihuimendian.update.UpdateManager;
import com.tellanor.zhihuimendian.zxing.android.CaptureActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptObject {
    /**
     * Set only by the MainActivity constructor, and used by every method except backHome, so those
     * methods need an instance built with that constructor.
     */
    private MainActivity mainActivity;
    /**
     * Set only by the MyWebActivity constructor; backHome is the sole reader, so it needs an
     * instance built that way.
     */
    private MyWebActivity webActivity;
    public JavaScriptObject(MainActivity main){
        mainActivity=main;
        // Registers the activity with the App singleton at construction time; the MyWebActivity
        // constructor does not do this.
        App.getInstance().addActivity(mainActivity);
    }
    public JavaScriptObject(MyWebActivity webActivity){
        this.webActivity = webActivity;
    }
    /**
     * Holds the receipt text handed from takeoutOrderPrint to print(); it keeps the last value
     * between calls.
     */
    private String message;
    private final String TAG="JS";
    //用于打印外卖小票部分打印
    @JavascriptInterface
    public void takeoutOrderPrint(String data){
        Log.e(TAG, "takeoutOrderPrint: "+data );
        try {
            // On malformed JSON the method returns before print(), so nothing is printed and no
            // dialog appears. A missing "printData" key gives an empty string through optString,
            // and that empty text is still printed.
            JSONObject obj=new JSONObject(data);
            message=obj.optString("printData");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        print();
    }
    /*
     * 提供给js的打印接口
     * */
    @JavascriptInterface
    public void printData(final String mstatus, final String msg){
        Log.e(TAG, "status:" + mstatus+"  msg:"+msg);
        // Printing goes ahead only when the "open" preference is true and the shared Bluetooth
        // service exists and reports state 3. Any other combination falls to the else branch.
        boolean flag = PreferenceHelper.getInstance(mainActivity).getBooleanValue("open");
        if (flag && (BluetoothService.mService != null) && (BluetoothService.mService.getState() == 3)) {
            // The print job runs on a new thread, so the script call returns at once. print()
            // below runs on the caller's thread instead.
            new Thread(()->{PrintTools.printms(mainActivity, BluetoothService.mService, msg);}).start();
        }else {
            // When no printer is ready, only status "0" prompts the user; any other status drops
            // the request silently.
            if (("0").equals(mstatus)) {
                PrintDialog dialog = new PrintDialog(mainActivity);
                dialog.setOnSelectListener((name,flg)->{
                    dialog.dismiss();
                    // The listener acts only when flg is false. Choice "1" opens the Bluetooth
                    // printer list; every other choice opens the smart-printer binding screen.
                    if (!flg) {
                        if (name.equals("1")) {
                            mainActivity.startActivity(new Intent(mainActivity, BluetoothActivity.class));
                        } else {
                            mainActivity.startActivity(new Intent(mainActivity, BindSmartPrintActivity.class));
                        }
                    }
                });
                dialog.show();
            }
        }
    }
    /*
     * 提供给js的复制接口
     * */
    @JavascriptInterface
    public void copy(String message){
        Log.e(TAG, "copy: "+message );
        // Any exception, including a missing clipboard service, is swallowed, so the toast shows
        // only when setPrimaryClip completed.
        try {
            ClipboardManager cm = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("Label", message);
            cm.setPrimaryClip(mClipData);
            Toast.makeText(mainActivity, "复制成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }
    //打印mDialog
    private void print(){
        // Uses the same readiness test as printData, but on failure it offers the Bluetooth screen
        // through a confirm dialog whatever the status.
        boolean flag = PreferenceHelper.getInstance(mainActivity).getBooleanValue("open");
        if (flag && (BluetoothService.mService != null) && (BluetoothService.mService.getState() == 3)) {
            PrintTools.printms(mainActivity, BluetoothService.mService, message);
        } else {
            new Dialogs(mainActivity, R.style.dialog, "当前未连接打印机，请连接", (dialog, confirm) -> {
                if (confirm) {
                    mainActivity.startActivity(new Intent(mainActivity, BluetoothActivity.class));
                    dialog.dismiss();
                } else {
                    dialog.cancel();
                }
            }).setDetermine("确  定").show();
        }
    }
    /*
     *
     * 此部分是上传照片 拍照部分需要的接口
     */
    @JavascriptInterface
    public void TakePhoto(int x, int y,int width, int height,String ID){
        Log.e("picture data",x+","+y+","+width+","+height+","+ID);
        // The crop aspect, size and ID go into static MainActivity fields, so the photo result
        // handled there can read them after the chosen activity returns.
        MainActivity.aspectX=x;
        MainActivity.aspectY=y;
        MainActivity.aspectWidth=width;
        MainActivity.aspectHeight=height;
        MainActivity.ID=ID;
        showOptions();
    }
    public void showOptions(){
        // Each call names a new timestamped JPEG in the external storage root. getPicFromCamera
        // replaces it again, so the camera writes to the name created at capture time.
        MainActivity.tempFile = new File(Environment.getExternalStorageDirectory().getPath(), System.currentTimeMillis() + ".jpg");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
        alertDialog.setTitle(R.string.options);
        alertDialog.setItems(R.array.options, (dialog, which) -> {
            // Item 0 of the options array picks from the album; every other item opens the camera.
            if (which == 0) {
                getPicFromAlbm();
                return;
            }
            getPicFromCamera();
        });
        alertDialog.show();
    }
    private void getPicFromCamera() {
        MainActivity.tempFile = new File(Environment.getExternalStorageDirectory().getPath(), System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mainActivity, "com.tellanor.zhihuimendian", MainActivity.tempFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MainActivity.tempFile));
        }
        mainActivity.startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }
    /**
     * The two request codes let the activity's result callback tell an album pick (1) from a
     * camera capture (2); codes 7 and 8 below serve the scanners.
     */
    private static final int ALBUM_REQUEST_CODE = 1;
    private static final int CAMERA_REQUEST_CODE = 2;
    private void getPicFromAlbm() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        mainActivity.startActivityForResult(intent, ALBUM_REQUEST_CODE);
    }
    /*
     *
     * 此部分是播放关闭搜单语音部分
     */
    @JavascriptInterface
    public void closeAudio(){
        Log.d(TAG, "closeAudio");
        MediaPlayerTools.getInstance(mainActivity).stop();
    }
    /*
     *
     * 此部分是修改返回键部分
     */
    @JavascriptInterface
    public void disableBack(boolean flag){
        Log.e("TAG", flag + "");
        // Stores the page's choice in the shared Consts.canBack flag; the back-key handling reads
        // it there.
        Consts.canBack = flag;
    }
    /*扫一扫价签绑定*/
    private static final int REQUEST_CODE_GOODS = 7;
    @JavascriptInterface
    public void ScanQRCode(){
        Intent intent = new Intent(mainActivity, CaptureActivity.class);
        // "bind" true and "num" 0.0 start the scanner in price-tag binding mode, with its result
        // returned under request code 7.
        intent.putExtra("num", 0.0);
        intent.putExtra("bind", true);
        mainActivity.startActivityForResult(intent, REQUEST_CODE_GOODS);
    }
    @JavascriptInterface
    public void sendQRCode(final String id){
        final WebView mWebView = mainActivity.getmWebView();
        Log.e(TAG, id );
        // post moves loadUrl onto the WebView's own thread, because script-bridge calls do not
        // arrive there. The id is placed inside single quotes as the QRCodeResult argument.
        mWebView.post(()-> {
            mWebView.loadUrl("javascript: QRCodeResult('" + id + "')");
        });
    }
    /**
     * Rebuilt on each use by sendLoginData, saveAccount and exitLogin.
     */
    Login_DBHelper login_dbHelper;

    /*
     *
     * 提供给js的接口 用来把数据  发送给web页面
     */
    @JavascriptInterface
    public void sendLoginData(){
        WebView mWebView = mainActivity.getmWebView();
        //数据库保存已登录过的用户名和密码
        login_dbHelper = new Login_DBHelper(mainActivity);
        List<Login_user> list = login_dbHelper.getAll();
        String savedLogin = PreferenceHelper.getInstance(mainActivity).getStringValue("TAG_NAME");
        String username = "";
        // TAG_NAME holds "username,password" as written by saveAccount, so element 0 of the split
        // is the username; with no saved login the username stays empty.
        if (savedLogin != null && savedLogin.length() > 0){
            username = savedLogin.split(",")[0];
        }
        LoginData loginData = new LoginData();
        loginData.setDeviceId(GetDeviceId.getDeviceId(mainActivity));
        loginData.setJpushId(JPushInterface.getRegistrationID(mainActivity));
        loginData.setVersion(ContentUtil.getAppVersionCode(mainActivity));
        loginData.setSysVersion(android.os.Build.VERSION.RELEASE+"");
        Log.e(TAG, "list --> "+list.size() +" username --> "+username+" loginData --> "+new Gson().toJson(loginData));
        String finalUsername = username;
        mWebView.post(()->{
            // getAccount receives three single-quoted strings: the saved users as JSON, the
            // username and the device info as JSON. Backslashes are doubled before quotes are
            // escaped, so the added escapes are not doubled again. For example, O'Ne\il becomes
            // O\'Ne\\il and cannot close the string early.
            mWebView.loadUrl("javascript: getAccount('" + new Gson().toJson(list) + "','" + finalUsername.replace("\\", "\\\\").replace("'", "\\'") + "','" + new Gson().toJson(loginData) + "')");
        });
    }

    /*
     *
     * H5提供给我们的接口  用来保存记住的账号密码
     */
    @JavascriptInterface
    public void saveAccount(final String userList,final String username,String data){
        Log.e(TAG, "username -->  "+username +"  data ---> "+data);
        String sid= "";
        try {
            JSONObject json = new JSONObject(data);
            sid = json.optString("sid");
            // Only the exact string "1" counts as prepay; a missing key gives "" and therefore
            // false.
            boolean isPrepay=json.optString("prepay").equals("1");
            PreferenceHelper.getInstance(mainActivity).setBooleanValue("TAG_PREPAY",isPrepay);
            PreferenceHelper.getInstance(mainActivity).setStringValue("TAG_SID", sid);
            PreferenceHelper.getInstance(mainActivity).setStringValue("TAG_BMID", json.optString("bmid"));
            // Clears any box store chosen earlier through changeStoreId, so a new login starts
            // without one.
            PreferenceHelper.getInstance(mainActivity).setStringValue("TAG_BOXSID", "");
            //重置极光推送
            if(JPushInterface.isPushStopped(mainActivity)){
                JPushInterface.resumePush(mainActivity);
            }
            Set<String> tags = new HashSet<>();
            tags.add(sid);
            JPushInterface.setTags(mainActivity,0,tags);
            Consts.isLoadLogin = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the JSON failed to parse, sid is still "" and the account list below is saved with an
        // empty store id.
        String finalSid = sid;
        mainActivity.runOnUiThread(() ->{
            List<Login_user> login_users = new Gson().fromJson(userList, new TypeToken<List<Login_user>>() {}.getType());
            for (Login_user user:login_users){
                // A user whose name matches the one just logged in is stored as
                // "username,password" in TAG_NAME, which sendLoginData and exitLogin split on the
                // comma. If several entries match, the last one wins.
                if (user.getUsername().equals(username)){
                    String name = username+","+user.getPassword();
                    PreferenceHelper.getInstance(mainActivity).setStringValue("TAG_NAME",name);
                }
            }
            login_dbHelper = new Login_DBHelper(mainActivity);
            // The table is replaced wholesale: every old row goes, then the list from the page is
            // written with the current store id.
            login_dbHelper.deleteAll();
            login_dbHelper.insert(login_users, finalSid);
        });
    }

    @JavascriptInterface
    public void getUpdate(){
        HttpUtils.getInstance().gethttp(mainActivity,Consts.httpzs+"group=waiterapp&action=ajax&method=appcheckupdate",false);
    }

    @JavascriptInterface
    public void exitLogin(){
        new Dialogs(mainActivity, R.style.dialog,"确定退出登录吗？",(dialog,confirm)->{
            if(confirm){
                // Stops push first so the account that is leaving gets no more notifications;
                // saveAccount resumes it on the next login.
                JPushInterface.stopPush(mainActivity);
                String name = PreferenceHelper.getInstance(mainActivity).getStringValue("TAG_NAME");
                // names[0] is the username part of "username,password". Its database row is
                // updated to status 2 and the return value is only logged.
                String[] names = name.split(",");
                login_dbHelper = new Login_DBHelper(mainActivity);
                Log.e(TAG,"修改数据库数据状态值： "+login_dbHelper.update(names[0],2));
                ContentUtil.clearCache(mainActivity);
                Consts.needClearHistory = true;
                dialog.dismiss();
                // Both flags are set before the login page loads, so the rest of the app sees a
                // logged-out state while that page is loading.
                Consts.isLoadLogin = true;
                mainActivity.runOnUiThread(() -> {
                    mainActivity.getmWebView().loadUrl(Consts.httpzs+"waiterapp/login/menu#/login");
                });
            }else {
                dialog.cancel();
            }
        }).setDetermine("确  定").show();
    }
    @JavascriptInterface
    public void refreshBoxList(){
        final WebView mWebView = mainActivity.getmWebView();
        Log.e(TAG, Consts.REFRESH_CODE );
        mWebView.post(()->{
            // The current code is delivered to the page first, then reset to "1" once the call has
            // been queued. A value set elsewhere is therefore sent once only.
            mWebView.loadUrl("javascript:refreshBoxList('" + Consts.REFRESH_CODE + "')");
            Consts.REFRESH_CODE="1";
        });
    }
    @JavascriptInterface
    public void chooseDevice(){
        // Calls mainActivity.unRegisterNet before switching screens; configBoxWifi's submit does
        // the same before it leaves.
        mainActivity.unRegisterNet();
        mainActivity.startActivity(new Intent(mainActivity, DeviceTypeActivity.class));
    }
    @JavascriptInterface
    public void changeStoreId(final String sid){
        PreferenceHelper.getInstance(mainActivity).setStringValue("TAG_BOXSID", sid);
    }
    /**
     * Gates the Wi-Fi dialog's submit button. The text watcher sets it from the password length,
     * and it is an instance field shared by every dialog this object opens.
     */
    private boolean canJump=false;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @JavascriptInterface
    public void configBoxWifi(){
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // There are three outcomes: no Wi-Fi opens the app's configure page with from=smart; Wi-Fi
        // on an unsupported network opens the system Wi-Fi settings; otherwise a password dialog
        // for the current SSID is shown.
        boolean isWifi = wifiInfo != null && wifiInfo.isConnected();
        if(isWifi){
            if(ContentUtil.isSupport(mainActivity)){
                final String name= ContentUtil.getSSID(mainActivity);
                final Dialog dialog = new Dialog(mainActivity,R.style.custom_dialog_style);
                dialog.setContentView(R.layout.dialog_wifi_config);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                final  ImageView wifi_pwd_type = (ImageView) dialog.findViewById(R.id.wifi_pwd_type);
                final EditText wifi_pwd = (EditText) dialog.findViewById(R.id.wifi_pwd);
                TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
                final TextView submit = (TextView) dialog.findViewById(R.id.submit);
                TextView title = (TextView) dialog.findViewById(R.id.title);
                title.setText("请输入"+name+"的密码");
                // The "WifiSee" preference remembers whether the password was last shown in plain
                // text, so the dialog opens in that mode.
                if (PreferenceHelper.getInstance(mainActivity).getBooleanValue("WifiSee")) {
                    wifi_pwd_type.setImageResource(R.drawable.xianshi);
                    wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                wifi_pwd_type.setOnClickListener(v ->{
                    boolean see = PreferenceHelper.getInstance(mainActivity).getBooleanValue("WifiSee");
                    if (!see){
                        wifi_pwd_type.setImageResource(R.drawable.xianshi);
                        wifi_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        // Changing the transformation method resets the cursor, so it is moved to
                        // the end of the trimmed text. The new visibility is saved so the next
                        // dialog opens the same way.
                        wifi_pwd.setSelection(wifi_pwd.getText().toString().trim().length());
                        see=true;
                    }else {
                        wifi_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        wifi_pwd_type.setImageResource(R.drawable.yincang);
                        wifi_pwd.setSelection(wifi_pwd.getText().toString().trim().length());
                        see=false;
                    }
                    PreferenceHelper.getInstance(mainActivity).setBooleanValue("WifiSee",see);
                });
                submit.setOnClickListener(v ->{
                    // Submit does nothing until the password passes the length check below. On
                    // success the SSID and trimmed password go to IntelligentBoxActivity, with
                    // Consts.isAdd cleared first.
                    if(canJump){
                        mainActivity.unRegisterNet();
                        Consts.isAdd = false;
                        Intent intent = new Intent(mainActivity, IntelligentBoxActivity.class);
                        intent.putExtra("name",name);
                        intent.putExtra("pass",wifi_pwd.getText().toString().trim());
                        mainActivity.startActivity(intent);
                        dialog.dismiss();
                    }
                });
                wifi_pwd.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {
                        String pwd = wifi_pwd.getText().toString().trim();
                        // More than 7 characters after trimming enables submit, so "abc12345" (8)
                        // qualifies and "abc1234" (7) does not. The button colour shows the state.
                        if(pwd.length()>7){
                            canJump=true;
                            submit.setTextColor(mainActivity.getResources().getColor(R.color.zhuse));
                        }else{
                            canJump=false;
                            submit.setTextColor(mainActivity.getResources().getColor(R.color.dialog_color));
                        }
                    }
                });
                cancel.setOnClickListener(v -> {dialog.dismiss();});
                dialog.show();
            }else{
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                mainActivity.startActivity(intent);
                return;
            }
        } else {
            Intent intent = new Intent(mainActivity, ConfigureWifiActivty.class);//打开配置页面
            intent.putExtra("from", "smart");
            mainActivity.startActivity(intent);
        }
    }

    /*
     *
     * 获取当前APP的版本号
     */
    @JavascriptInterface
    public void getVersionCode(){
        // The page receives "code,name" as one string and splits it itself; for example code 12
        // and name 1.2.0 give "12,1.2.0".
        String version = UpdateManager.getInstance().getVersionCode(mainActivity)+","+UpdateManager.getInstance().getVersionName(mainActivity);
        final WebView mWebView = mainActivity.getmWebView();
        mWebView.post(()->{
            mWebView.loadUrl("javascript:returnVersionCode('"+version+"')");
        });
        Log.e(TAG, "getVersionCode: "+version );
    }
    /*
     *
     * 此部分是返回当前小票机的状态
     */
    @JavascriptInterface
    public void getBTHStatus() {
        Log.d(TAG, "getBTHStatus");
        final WebView mWebView = mainActivity.getmWebView();
        mWebView.post(()->{
            // Conditions are checked in order: connected and enabled gives '1'; "open" false gives
            // '2' whatever the connection; enabled but not connected in state 3 gives '3'.
            if ((BluetoothService.mService != null) && (BluetoothService.mService.getState() ==
                    3) && (PreferenceHelper.getInstance(mainActivity).getBooleanValue("open"))) {
                Log.e("blue", "蓝牙开启搜索并且是已连接");
                mWebView.loadUrl("javascript:returnBTHStatus('1')");
            } else if(!PreferenceHelper.getInstance(mainActivity).getBooleanValue("open")){
                Log.e("blue", "蓝牙未开启搜索");
                mWebView.loadUrl("javascript:returnBTHStatus('2')");
            }else{
                Log.e("blue", "蓝牙未连接");
                mWebView.loadUrl("javascript:returnBTHStatus('3')");
            }
        });
    }

    @JavascriptInterface
    public void backHome() {
        // Closes the hosting MyWebActivity; this is the only method that works with an instance
        // from the second constructor.
        webActivity.finish();
    }

    /*
     *
     * 此部分是返回上一个页面事件处理
     */
    @JavascriptInterface
    public void returnOld(){
        final WebView mWebView = mainActivity.getmWebView();
        mWebView.post(()->{
            Log.e("return","执行返回事件!");
            mWebView.loadUrl("javascript:reloadPage('')");
        });
    }
    /*
     *
     * 此部分是返回听单开关的状态
     */
    SharedPreferences dataPrefs;
    @JavascriptInterface
    public void getListenStatus(){
        final WebView mWebView = mainActivity.getmWebView();
        // The store is assigned only if the key exists. When no switch state was ever saved, the
        // page is told 'true'.
        if(mainActivity.getSharedPreferences("data", Context.MODE_PRIVATE).contains("close_bs")) dataPrefs = mainActivity.getSharedPreferences("data", Context.MODE_PRIVATE);
        if(dataPrefs!=null){
            mWebView.post(()->{
                // Stored "1" reports 'true' and any other value, including the "-1" default,
                // reports 'false'.
                String text = dataPrefs.getString("close_bs","-1");
                if(text.equals("1")) {
                    mWebView.loadUrl("javascript:setListenStatus('true')");
                } else {
                    mWebView.loadUrl("javascript:setListenStatus('false')");
                }
            });
        }else{
            mWebView.post(()->{mWebView.loadUrl("javascript:setListenStatus('true')");});
        }
    }
    @JavascriptInterface
    public void setListenStatus(String text){
        Log.e(TAG, "setListenStatus: "+text );
        // "0" turns order sounds off and any other value turns them on. Playback is stopped first
        // so the off or on cue plays alone, and "playVoice" records the choice.
        if (text.equals("0")) {
            MediaPlayerTools.getInstance(mainActivity).stop();
            PreferenceHelper.getInstance(mainActivity).setBooleanValue("playVoice", false);
            MediaPlayerTools.getInstance(mainActivity).play(mainActivity,R.raw.close_music);
        } else {
            MediaPlayerTools.getInstance(mainActivity).stop();
            PreferenceHelper.getInstance(mainActivity).setBooleanValue("playVoice", true);
            MediaPlayerTools.getInstance(mainActivity).play(mainActivity,R.raw.start_music);
        }
        // The raw text is kept under close_bs in the "data" store, which getListenStatus reads
        // back.
        dataPrefs = mainActivity.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = dataPrefs.edit();
        editor.putString("close_bs", text);
        editor.apply();
    }
    @JavascriptInterface
    public void setPay(String string){
        // Only logs the value; the method takes no other action.
        Log.e("JS", "javascript:setPay():" + string);
    }
    /*
     *
     * 此部分是 获取商家上传图片的 minqr.jpg,并且存储到手机的存储卡中
     */
    private String picUrl;
    /**
     * Index of the final image in the current batch; onSaveSuccess reports completion only when a
     * saved index equals it. It starts at 999 and keeps the last batch's value between calls.
     */
    private int lastNum=999;
    @JavascriptInterface
    public void getUrl(String urls){
        Log.e("JS", "getUrl: "+urls);
        if(urls!=null){
            // Looper.prepare gives the worker thread a message queue, so the toasts raised in
            // save2Album and onSaveSuccess can be created on it; Looper.loop then runs that queue.
            new Thread(() -> {
                Looper.prepare();
                // Text without "[" is taken as a single URL and passed lastNum as its index, so
                // the equality check in onSaveSuccess holds and completion is reported at once.
                if(!urls.contains("[")){
                    url2bitmap(urls,2,lastNum);
                }else {
                    try {
                        JSONArray jsonArray = new JSONArray(urls);
                        // lastNum is set before any download starts; for three URLs it is 2, and
                        // only index 2 triggers the toast and closeTip. Downloads run one after
                        // another with a 200 ms pause between them.
                        lastNum = jsonArray.length()-1;
                        for(int i=0;i<jsonArray.length();i++){
                            url2bitmap(jsonArray.getString(i),2,i);
                            Thread.sleep(200);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                Looper.loop();
            }).start();
        }
    }
    /**
     * 获取塑料二维码图片  保存到相册
     **/
    @JavascriptInterface
    public void getPhotoUrl(String Url){
        if (Url != null) {
            new Thread(() -> {
                Looper.prepare();
                // Type 1 saves under a fixed name with index 0; onSaveSuccess toasts for every
                // type-1 save regardless of index.
                url2bitmap("http://www.photos.example/Public/Upload/Miniqr/"+ Url + "miniqr.jpg",1,0);
                Looper.loop();
            }).start();
        }
    }
    public void url2bitmap(String url,int type,int picNum){
        picUrl=url;
        URLConnection con = null;
        try {
            URL u = new URL(url);
            Log.e("JS","------------------------url2bitmap: "+picUrl);
            con = u.openConnection();
            // getContentLength returns -1 when the length is unknown.
            int picSize = ((HttpURLConnection) con).getContentLength();
            con.connect();
            InputStream in = con.getInputStream();
            // the length is unknown (-1) for chunked responses, then use the default buffer size
            BufferedInputStream bis = picSize > 0 ? new BufferedInputStream(in, picSize) : new BufferedInputStream(in);
            Bitmap data = BitmapFactory.decodeStream(bis);
            bis.close();
            in.close();
            // decodeStream returns null when the bytes are not an image; nothing is saved then and
            // no toast appears.
            if (data != null) {
                save2Album(data,type,picNum);
            }
        } catch (Exception e) {
            Log.e("JS", "url2bitmap: "+e.toString() );
            e.printStackTrace();
        } finally {
            // also closes the streams when the download or decode failed partway
            if (con instanceof HttpURLConnection) ((HttpURLConnection) con).disconnect();
        }
    }
    private void save2Album(Bitmap bitmap,int type,int picNum) {
        String fileName;
        // mkdir creates one level only, directly under the external storage root.
        File appDir = new File(Environment.getExternalStorageDirectory(), "store_album");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        if(type==1){
            fileName = "store_giftcard_qrcode.jpg";
        }else {
            // Type 2 names the file after the URL's last segment, so ".../a/b/minqr.jpg" is saved
            // as minqr.jpg. A second image with the same name overwrites the first.
            String[] split = picUrl.split("/");
            fileName = split[split.length-1];
        }
        File file = new File(appDir,fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting; the success step runs only after the stream
            // is flushed and closed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            onSaveSuccess(file,type,picNum);
        } catch (IOException e) {
            Toast.makeText(mainActivity,"保存失败",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            try { if (fos != null) fos.close(); } catch (IOException ignored) { }
        }
    }
    private void onSaveSuccess(File file,int type,int picNum) {
        Log.e("picNum",""+picNum);
        if(type==2){
            // For batch downloads only the final index reports completion, with a toast and
            // closeTip('true'). Earlier images are saved silently.
            if(lastNum==picNum){
                Toast.makeText(mainActivity,"保存成功,在"+Environment.getExternalStorageDirectory()+"/store_album/目录下",Toast.LENGTH_SHORT).show();
                mainActivity.getmWebView().post(()->{mainActivity.getmWebView().loadUrl("javascript:closeTip('true')");});
                Log.e("sendData","download complete");
            }
        }else {
            Toast.makeText(mainActivity,"保存成功,在"+Environment.getExternalStorageDirectory()+"/store_album/目录下",Toast.LENGTH_SHORT).show();
        }
        Uri uri = Uri.fromFile(file);
        // The media-scanner broadcast is sent after every save, so each image becomes visible to
        // gallery apps.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        mainActivity.sendBroadcast(intent);
    }
    /*扫码进入我家智能站*/
    @JavascriptInterface
    public void goScan(){
        // The store id saved by saveAccount goes to the scanner as "storeId".
        mainActivity.startActivity(new Intent(mainActivity, ScanActivity.class).putExtra("storeId",PreferenceHelper.getInstance(mainActivity).getStringValue("TAG_SID")));
    }
    private static final int REQUEST_CODE_IN = 8;
    @JavascriptInterface
    public void goStationScan(final String stationType,final String orderInfo , final String storeId){
        Log.d(TAG, stationType);
        Log.d(TAG, storeId);
        Log.d(TAG, orderInfo);
        // The store id goes into the shared Consts field instead of an extra, for the scanning
        // screen to read.
        Consts.storeId = storeId;
        Intent intent = new Intent(mainActivity, CaptureActivity.class);
        intent.putExtra("isStation", true);
        // Any stationType other than exactly "in" is sent as "out".
        if (stationType.equals("in")) {
            intent.putExtra("stationType", "in");
        } else {
            intent.putExtra("stationType", "out");
        }
        intent.putExtra("orderInfo", orderInfo);
        mainActivity.startActivityForResult(intent, REQUEST_CODE_IN);
    }

    @JavascriptInterface
    public void sendStationData(final String data){
        final WebView mWebView = mainActivity.getmWebView();
        Log.e(TAG, data );
        mWebView.post(()->{
            // The data is placed inside single quotes as the argument to the page's dataResult.
            mWebView.loadUrl("javascript: dataResult('" + data + "')");
        });
    }

    @JavascriptInterface
    public void getSwitching(){
        mainActivity.startActivity(new Intent().setClass(mainActivity,LoginActivity.class));
    }
    @Override
    @JavascriptInterface
    public String toString(){
        // Annotated as a bridge method, so page script can call toString and gets back the fixed
        // name "Android".
        return "Android";
    }
    /**
     * 跳转到蓝牙列表页面
     */
    @JavascriptInterface
    public void goBTHList(){
        Log.d(TAG, "goBTHList");
        Intent intent = new Intent(mainActivity,BluetoothActivity.class);
        mainActivity.startActivity(intent);
    }
}
