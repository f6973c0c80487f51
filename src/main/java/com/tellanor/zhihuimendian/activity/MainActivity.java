/*
 * Hosts a web app in a Tencent WebView and links it to native features: page scripts reach
 * scriptObject, and native code pushes results back into the page through javascript: URLs and
 * scriptObject calls. Startup waits for a runtime permission request; next() then loads the login
 * page, registers the receivers, starts Bluetooth printer auto-connect and the music service, and
 * requests the update check, while a denied request finishes the activity. Every screen launched
 * for a result (picker, camera, crop, scanner, Bluetooth prompt) has a request code, and
 * onActivityResult routes its answer through one switch. A pending file-chooser callback sits in
 * one of two fields and must be answered once, with a Uri or null, and then cleared. Static fields
 * such as tempFile, ID and the aspect values carry state into the result handling.
 */
package com.tellanor.zhihuimendian.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.baidu.BaiduSpeak;
import com.tellanor.zhihuimendian.bluetooth.BluetoothService;
import com.tellanor.zhihuimendian.http.HttpUtils;
import com.tellanor.zhihuimendian.jsinterface.JavaScriptObject;
import com.tellanor.zhihuimendian.receiver.KeepLiveReceiver;
import com.tellanor.zhihuimendian.receiver.MusicService;
import com.tellanor.zhihuimendian.receiver.NetworkConnectChangedReceiver;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.ContentUtil;
import com.tellanor.zhihuimendian.tools.Dialogs;
import com.tellanor.zhihuimendian.tools.ImageUtil;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;
import com.tellanor.zhihuimendian.web.ReWebChomeClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements the chooser callback interface so ReWebChomeClient can hand over a pending
 * ValueCallback: the array form goes to showFileChooserCallBack and the single-Uri form to
 * openFileChooserCallBack.
 */
public class MainActivity extends FragmentActivity implements ReWebChomeClient.OpenFileChooserCallBack {

    private static final String TAG = "MainActivity";

    private WebView mWebView = null;                //webView对象

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes (8 MiB), passed to setAppCacheMaxSize in initWeb.
     */
    private final long CACHE_SIZE = 8 * 1024 * 1024; //设置的缓存大小

    /**
     * Built by appending the login route to Consts.httpzs; initWeb loads it once, after the
     * WebView settings are applied.
     */
    private final String myUrl = Consts.httpzs + "waiterapp/login/menu#/login"; //登录页

    private KeepLiveReceiver mReceiver;

    /**
     * Created by initNet; initNetRegister records whether it is currently registered, so next()
     * and onResume register it only once.
     */
    public NetworkConnectChangedReceiver mNetworkConnectChangedReceiver = null;

    public Context mContext;//当前上下文

    // *****************文件上传 相机相关****************
    private ValueCallback<Uri> mUploadMsg;
    /**
     * Every path that ends a chooser answers whichever callback is pending and sets it to null, so
     * a later chooser starts with no stale callback.
     */
    private ValueCallback<Uri[]> mUploadMsg5Plus;
    /**
     * Request codes 1 to 8 and the literal 10 used for the Bluetooth prompt must stay distinct,
     * because onActivityResult tells results apart only by this number.
     */
    private static final int CAMERA_REQUEST_CODE = 2; //相机请求码
    public static final int REQUEST_CHOOSEFILE = 6;
    private static final int ALBUM_REQUEST_CODE = 1; //相册请求码
    private static final int CROP_REQUEST_CODE = 3; //图片剪裁请求码
    /**
     * Camera output file read by the CAMERA_REQUEST_CODE branch; cropPhoto also uses its path as
     * the crop destination. If it is null when the camera result arrives, the result is ignored.
     */
    public static File tempFile; //临时文件
    private static final int REQUEST_CODE_PICK_IMAGE = 4;
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 5;
    // *****************文件上传 相机相关终点****************

    public static String ID = ""; //图片上传id

    /**
     * Intent last launched by showOptions; ImageUtil.retrievePath gets it together with the
     * returned intent to locate the picked or captured image.
     */
    private Intent mSourceIntent;

    /**
     * Set in cropPhoto to a file Uri of tempFile; the crop screen writes there, and the
     * CROP_REQUEST_CODE branch reads the image back from it.
     */
    public static Uri imageCropUri; //剪裁图片Uri
    /**
     * When aspectX and aspectY are both 0, album and camera images are sent without cropping; any
     * other pair sends them to the crop screen with these values as the aspect extras, so the
     * defaults ask for a 2:1 crop box. outputX and outputY take aspectWidth and aspectHeight.
     */
    public static int aspectX = 2;  //裁剪图片宽高比
    public static int aspectY = 1;
    public static int aspectWidth = 2;  //裁剪框宽
    public static int aspectHeight = 2; //裁剪框高

    /**
     * Built from Consts.httpzs; requested once in next() through HttpUtils.gethttp.
     */
    public String updateUrl = Consts.httpzs + "group=waiterapp&action=ajax&method=appcheckupdate"; //获取app版本号

    public BaiduSpeak baiduSpeak; //百度语音
    //蓝牙相关
    private BluetoothAdapter mBluetoothAdapter = null; //蓝牙适配器
    /**
     * Scanner result: the "codedContent" extra is forwarded to the page through
     * scriptObject.sendQRCode.
     */
    private static final int REQUEST_CODE_GOODS = 7;
    /**
     * Cleared by doDiscovery before each scan and filled on its worker thread with the bonded
     * devices.
     */
    private List<BluetoothDevice> items = new ArrayList<BluetoothDevice>(); //设备蓝牙列表
    /**
     * Worker started by doDiscovery; mHandler interrupts it and sets it to null once the connected
     * message arrives.
     */
    private Thread thread;

    /**
     * Check-in scan result: codeType "in" selects the stationInResult page, any other value the
     * verificationResult page.
     */
    private static final int REQUEST_CODE_IN = 8;  //入住
    /**
     * Created with this activity when the field is initialized, before onCreate runs; initWeb
     * registers it for page scripts as "Android", and native code also calls it from onResume,
     * onPageFinished and onActivityResult.
     */
    public JavaScriptObject scriptObject = new JavaScriptObject(this);
    /**
     * Holds the last picture data URL; the runnables posted to the WebView read this field when
     * they run, not when they are posted.
     */
    private String base = null; //图片转码
    /**
     * True from initNet until unRegisterNet.
     */
    public boolean initNetRegister = false;

    /**
     * Overlay shown in onPageStarted and hidden in onPageFinished.
     */
    private RelativeLayout loadingImg;

    /**
     * Sets up the window and views, then asks for five permissions. RxPermissions emits one
     * combined result, so next() runs only when every permission was granted, and the activity
     * finishes if any was denied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        mWebView = (WebView) findViewById(R.id.id_web);
        loadingImg = (RelativeLayout) findViewById(R.id.loading_img);
        // Used for PreferenceHelper, ContentUtil.getPath and the exit dialog.
        mContext = this;

        ContentUtil.ignoreBatteryOptimization(this);

        // Built with this activity before request is called; onDestroy sets the field to null.
        rxPermissions = new RxPermissions(this);
        rxPermissions.request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WAKE_LOCK
        ).subscribe(granted -> {
            if (granted) {
                next();
            } else {
                this.finish();
            }
        });
    }

    /**
     * MusicService intent kept so stopService() stops the same service; it stays null until next()
     * runs, and then stopService() does nothing.
     */
    private Intent service;

    /**
     * Runs only after all permissions are granted: network receiver, web page, Wi-Fi policy,
     * screen receivers, Bluetooth, registration with App, music service, update check and speech
     * instance, in that order.
     */
    private void next() {
        if (!initNetRegister) initNet(); // onResume may have registered it while permissions were asked
        initWeb();
        ContentUtil.setWifiNeverSleep(this);
        initReceiver();
        connectBluetooth();
        App.getInstance().addActivity(this);
        //后台播放音乐
        service = new Intent(MainActivity.this, MusicService.class);
        startService(service);
        //获取是否有版本更新
        HttpUtils.getInstance().gethttp(this, updateUrl, false);
        // Fetched only when null, so the existing instance is kept if one is already set.
        if (null == baiduSpeak) {
            baiduSpeak = BaiduSpeak.getInstance();
        }
    }

    private RxPermissions rxPermissions;

    /**
     * Acts only when the stored "open" preference is true. If the adapter is off, it asks the user
     * to enable it with code 10, and the matching case in onActivityResult runs the same setup as
     * the else branch here. If the user refuses, the non-OK early return skips that case and
     * nothing connects.
     */
    private void connectBluetooth() {
        //判断蓝牙自动连接开关
        if (PreferenceHelper.getInstance(mContext).getBooleanValue("open")) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                // 监听回调的时候使用
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 10);
            } else {
                BluetoothService.mService = BluetoothService.getInstance(mHandler);//初始化蓝牙
                doDiscovery();//搜索蓝牙设备配对
            }
        }
    }

    /**
     * Stores the single-Uri callback and shows the picker dialog; onActivityResult or
     * ReOnCancelListener answers it later.
     */
    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        mUploadMsg = uploadMsg;
        showOptions();

    }

    /**
     * Stores the array callback and shows the same picker dialog.
     */
    @Override
    public void showFileChooserCallBack(ValueCallback<Uri[]> valueCallback) {
        mUploadMsg5Plus = valueCallback; //5.0以上应用这个
        showOptions();
    }

    /**
     * Item 0 of R.array.options opens the picture picker, and any other item opens the camera.
     * Cancelling the dialog with back or an outside touch fires ReOnCancelListener, which answers
     * the pending callback with null.
     */
    public void showOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new ReOnCancelListener());

        builder.setTitle(R.string.options);
        builder.setItems(R.array.options, (dialog, which) -> {
            if (which == 0) {
                // Kept so the result case can pass the launched intent to retrievePath.
                mSourceIntent = ImageUtil.choosePicture();
                startActivityForResult(mSourceIntent, REQUEST_CODE_PICK_IMAGE);
            } else {
                mSourceIntent = ImageUtil.takeBigPicture();
                startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
            }
        });

        builder.show();
    }

    /**
     * A new thread walks the bonded devices, adding each to items and calling autoConnect with its
     * address. Meanwhile the calling thread cancels any scan in progress and starts a new
     * discovery.
     */
    private void doDiscovery() {
        items.clear();
        thread = new Thread(() -> {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            //如果有配对设备，添加到设备列表
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    items.add(device);
                    Log.i(TAG, "开启自动连接: " + device.getAddress());
                    autoConnect(device.getAddress());
                }
            }
        });
        thread.start();
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();     // 扫描前取消正在进行的扫描
        }
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Connects only to a bonded device whose name equals the stored "BlueName" preference; for
     * example, with BlueName "P1" a device named "P1" connects and one named "P2" is skipped. Any
     * exception from the name check or connect is caught and printed, so the loop in doDiscovery
     * moves on to the next device.
     */
    private void autoConnect(String address) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        try {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED &&
                    device.getName().equals(PreferenceHelper.getInstance(this).getStringValue("BlueName"))) {
                BluetoothService.mService.connect(device);
            }
        } catch (Exception e) {
            e.printStackTrace(); //捕获执行时异常
        }
    }

    //蓝牙 打印 处理
    private final Handler mHandler = new Handler(new Handler.Callback() {

        // Reacts only to what == 1 with arg1 == 3, which the code logs as connected: it stops
        // discovery and interrupts and drops the bonded-device thread. Returning false lets the
        // Handler's own handleMessage run as well.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (msg.arg1 == 3) { //已连接
                    Log.i(TAG, "蓝牙打印机开启自动连接: 已连接");
                    if (mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.cancelDiscovery();
                    }
                    if (thread != null) {
                        thread.interrupt();
                        thread = null;
                    }
                }
            }
            return false;
        }
    });

    /**
     * Screen on and off broadcasts reach only receivers registered in code, so KeepLiveReceiver is
     * registered here; onDestroy unregisters it.
     */
    private void initReceiver() {
        mReceiver = new KeepLiveReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mReceiver, intentFilter);//注册动态广播
    }

    /**
     * Registers for CONNECTIVITY_ACTION and sets initNetRegister, which next() and onResume check
     * before calling this again.
     */
    public void initNet() {
        mNetworkConnectChangedReceiver = new NetworkConnectChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkConnectChangedReceiver, filter);
        initNetRegister = true;
    }

    public WebView getmWebView() {
        return mWebView;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Runs on every return to the foreground, and can run before next(). It refreshes the
     * Bluetooth and listen status through scriptObject, loads a pending self-order page, refreshes
     * the box list, and registers the network receiver if it is not registered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        scriptObject.getBTHStatus();
        scriptObject.getListenStatus();
        // The address is cleared after loading, so it is used only once.
        if (!TextUtils.isEmpty(Consts.SelfOrderAddress)) {
            mWebView.loadUrl(Consts.SelfOrderAddress);
            Consts.SelfOrderAddress = "";
        }
        // For example, REFRESH_CODE "1" triggers refreshBoxList, while "0" or "3" skip it.
        if ((!Consts.REFRESH_CODE.equals("0")) && (!Consts.REFRESH_CODE.equals("3"))) {
            scriptObject.refreshBoxList();
        }
        if (!initNetRegister) {
            initNet();
        }
    }

    //获取文件地址
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        //点击其他位置关闭文件选择
        if (resultCode != RESULT_OK) {
            // Any result other than RESULT_OK (cancelled picker, camera, crop, scanner or
            // Bluetooth prompt) answers pending upload callbacks with null and returns before the
            // switch, so the cases below see only successful results.
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(null);
            }
            if (mUploadMsg5Plus != null) {
                mUploadMsg5Plus.onReceiveValue(null);
            }
            mUploadMsg = null;
            mUploadMsg5Plus = null;
            return;
        }


        // Each case matches a request code passed to startActivityForResult; an unknown code
        // leaves the switch without doing anything.
        switch (requestCode) {
            // Picker and camera results share this case: retrievePath finds the image file from
            // the launched and returned intents, and an existing file is handed as a file Uri to
            // the callback that fits the platform.
            case REQUEST_CODE_PICK_IMAGE:
            case REQUEST_CODE_IMAGE_CAPTURE:
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (mUploadMsg == null) {
                            // No single-Uri callback is pending, so there is nothing to answer.
                            return;
                        }
                        String sourcePath = ImageUtil.retrievePath(this, mSourceIntent, intent);

                        if (!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()) {
                            Uri uri = Uri.fromFile(new File(sourcePath));
                            mUploadMsg.onReceiveValue(uri);
                        }

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (mUploadMsg5Plus == null) {
                            return;
                        }

                        String sourcePath = ImageUtil.retrievePath(this, mSourceIntent, intent);

                        if (!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()) {
                            Uri uri = Uri.fromFile(new File(sourcePath));
                            mUploadMsg5Plus.onReceiveValue(new Uri[]{uri});
                            // Cleared right after delivery so the cleanup below does not answer it
                            // a second time with null.
                            mUploadMsg5Plus = null;
                        } else {
                            Log.e(TAG, "sourcePath empty or not exists.");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A callback still waiting here (no file could be resolved) is answered with null.
                if (mUploadMsg != null) mUploadMsg.onReceiveValue(null);
                if (mUploadMsg5Plus != null) mUploadMsg5Plus.onReceiveValue(null);
                mUploadMsg = null;
                mUploadMsg5Plus = null;
                break;

            //相册选择回调
            case ALBUM_REQUEST_CODE:
                // 如果是直接从相册获取
                if (aspectX == 0 && aspectY == 0) { //判断是否需要剪裁图片
                    //文件地址转换成bitmap 二进制文件转Base64字符串
                    Bitmap bitmap = ContentUtil.compressImageFromFile(ContentUtil.getPath(mContext, intent.getData()));
                    // URLEncoder.encode replaces characters such as '+', '/' and '=' with percent
                    // escapes; for example, '+' becomes %2B.
                    base = "data:image/jpeg;base64," + URLEncoder.encode(ContentUtil.bitmapToBase64(bitmap));

                    // Posted to the WebView's thread; pictureResource receives the data URL and
                    // the current ID, both read when the runnable runs.
                    mWebView.post(() -> {
                        mWebView.loadUrl("javascript:pictureResource('" + base + "','" + ID + "')");
                        Log.e("picture", "上传成功" + base);
                    });

                } else {
                    // 如果需要剪裁图片
                    cropPhoto(intent.getData(),false);
                }
                break;
            //相机拍摄回调
            case CAMERA_REQUEST_CODE:
                //没有临时文件时直接返回
                if (tempFile == null) {
                    return;
                }
                // The camera image is read from tempFile, not from the returned intent.
                if (aspectX == 0 && aspectY == 0) {
                    Bitmap bitmap = ContentUtil.compressImageFromFile(tempFile.getPath());
                    base = "data:image/jpeg;base64," + URLEncoder.encode(ContentUtil.bitmapToBase64(bitmap));

                    mWebView.post(() -> {
                        mWebView.loadUrl("javascript:pictureResource('" + base + "','" + ID + "')");
                        Log.i("picture", "上传成功" + base);
                    });

                } else {
                    //对系统版本进行了判断
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        Uri fileUri = FileProvider.getUriForFile(this, "com.tellanor.zhihuimendian", tempFile);//通过FileProvider创建一个content类型的Uri
                        cropPhoto(fileUri,true);

                    } else {
                        // Before N the plain file Uri can be passed directly.
                        cropPhoto(Uri.fromFile(tempFile),true);
                    }

                }
                break;
            //剪切图片回调
            case CROP_REQUEST_CODE:
                // The cropped JPEG is read from imageCropUri, where the crop screen wrote it,
                // because cropPhoto asks for no returned data; try-with-resources closes the
                // stream.
                if (intent != null) {
                    try (InputStream in = getContentResolver().openInputStream(imageCropUri)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        base = "data:image/jpeg;base64," + URLEncoder.encode(ContentUtil.bitmapToBase64(bitmap));
                        mWebView.post(() -> {
                            mWebView.loadUrl("javascript:pictureResource('" + base + "','" + ID + "')");
                            Log.i("picture", "上传成功" + base);
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_CHOOSEFILE:
                // The chosen file's path is resolved and only logged.
                Uri uri = intent.getData();
                String path = ContentUtil.getPath(mContext, uri);
                Log.i("filePath", path);
                break;
            case REQUEST_CODE_GOODS:
                String result = intent.getStringExtra("codedContent");
                scriptObject.sendQRCode(result);
                break;
            // Reaching this case means the user enabled Bluetooth, so the service is created and
            // paired devices are tried, as in connectBluetooth.
            case 10:
                Log.i(TAG, "open bule" + resultCode);
                BluetoothService.mService = BluetoothService.getInstance(mHandler);//初始化蓝牙
                doDiscovery();//搜索蓝牙设备配对
                break;
            case REQUEST_CODE_IN:
                // Example: with codeType "in" and storeId 12 the WebView loads urlType +
                // "stationInResult?storeId=12", and the scanned content then goes to the page
                // through sendStationData.
                String in = intent.getStringExtra("codedContent");
                String type = intent.getStringExtra("codeType");
                Log.i(TAG, "come in +++++++" + in);
                String urlType = Consts.httpzs + "group=waiterapp&action=index&method=menu#/";
                String enter = "";
                if (type.equals("in")) {
                    enter = urlType + "stationInResult?storeId=" + Consts.storeId;
                } else {
                    enter = urlType + "verificationResult?storeId=" + Consts.storeId;
                }
                mWebView.loadUrl(enter);
                scriptObject.sendStationData(in);
                break;
        }
    }

    /**
     * Launches the system crop action on fileUri. Read/write grants are added only on N and above
     * and only when crop is true, which the camera case passes for its FileProvider Uri; the album
     * case passes false. Whichever source is cropped, the result is written to tempFile's path.
     */
    private void cropPhoto(Uri fileUri, boolean crop) { //进入剪裁界面
        Intent innerIntent = new Intent("com.android.camera.action.CROP");
        // 7.0以上通过FileProvider得到的Uri需要授予读写权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (crop){
                innerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                innerIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

        }

        imageCropUri =  Uri.fromFile(MainActivity.tempFile);

        // 设置图片源
        innerIntent.setDataAndType(fileUri, "image/*");
        // 设置裁剪
        innerIntent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        innerIntent.putExtra("aspectX", aspectX);
        innerIntent.putExtra("aspectY", aspectY);
        // outputX outputY 是裁剪图片宽高
        innerIntent.putExtra("outputX", aspectWidth);
        innerIntent.putExtra("outputY", aspectHeight);
        //将剪切的图片保存到目标Uri中
        innerIntent.putExtra("scale", true); //支持缩放
        // Because return-data is false below, the crop result arrives as this file, and the
        // CROP_REQUEST_CODE case reads it back from imageCropUri.
        innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageCropUri);
        innerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        innerIntent.putExtra("scaleUpIfNeeded", true);
        innerIntent.putExtra("noFaceDetection", true); //取消人脸识别
        innerIntent.putExtra("return-data", false); //设置为不返回数据
        startActivityForResult(innerIntent, CROP_REQUEST_CODE);
    }

    //进行一些基本设置
    @SuppressLint("SetJavaScriptEnabled")
    private void initWeb() {
        // Applies caching, storage, JavaScript and layout settings, registers the bridge object,
        // installs the client hooks and only then loads the login page, so the first page already
        // uses these settings.
        mWebView.getSettings().setAppCacheMaxSize(CACHE_SIZE);

        String cacheDirPath = this.getExternalCacheDir().getPath();
        mWebView.getSettings().setAppCachePath(cacheDirPath);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); //允许混合内容
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Page scripts reach scriptObject's exposed methods through the global name Android; this
        // needs JavaScript enabled above.
        mWebView.addJavascriptInterface(scriptObject, "Android");
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        mWebView.getSettings().setBuiltInZoomControls(false);

        // 不调用第三方浏览器即可进行页面反馈
        mWebView.setWebViewClient(new WebViewClient() {

            // Returning true stops the WebView from navigating: tel links are handled natively,
            // and every other URL loads inside this WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (callTel(url, "tel:")) { //拨打电话
                    return true;
                }
                return false;
            }

            // Matches any URL that contains prefix, not only one that starts with it. The text
            // after the last '/' becomes the call Uri; for "tel:12345" there is no '/',
            // lastIndexOf gives -1, and substring(0) keeps "tel:12345". Without CALL_PHONE it
            // requests the permission with code 1, places no call, and still consumes the link.
            private boolean callTel(String url, final String prefix) {


                if (url.contains(prefix)) {
                    String tel = url.substring(url.lastIndexOf("/") + 1);
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(tel));
                    if (ActivityCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(intent);
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                Manifest.permission.CALL_PHONE}, 1);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                // The loading overlay appears for every navigation, not only the first.
                loadingImg.setVisibility(View.VISIBLE);
                super.onPageStarted(webView, s, bitmap);
                Log.e(TAG, s);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                // Hides the overlay and shows the WebView. While Consts.isLoadLogin stays set,
                // login data is pushed to the page after every finished load.
                loadingImg.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                super.onPageFinished(webView, s);
                if (Consts.isLoadLogin) {
                    Log.i(TAG, "send login data");
                    scriptObject.sendLoginData();
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels the request, so that page does not load.
                sslErrorHandler.cancel();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Clearing here, after the new entry is recorded, leaves the page just loaded as
                // the only history entry; resetting the flag limits this to one clear per request.
                super.doUpdateVisitedHistory(view, url, isReload);
                //清除历史记录
                if (Consts.needClearHistory) {
                    view.clearHistory();
                    Consts.needClearHistory = false;
                }
            }
        });
        // This activity is passed as the client's OpenFileChooserCallBack, which connects page
        // file inputs to showOptions.
        mWebView.setWebChromeClient(new ReWebChomeClient(this));
        mWebView.loadUrl(myUrl);
        Log.i(TAG, "initWeb: " + myUrl);
    }

    private Dialogs dlg;

    /**
     * Asks before leaving. When the callback reports isCancel false, it stops push, stops
     * MusicService, dismisses the dialog and calls App.getInstance().exit(); when it reports true,
     * the dialog is only cancelled.
     */
    public void Exit() {
        // Kept in a field so onDestroy can dismiss it if it is still open.
        dlg = new Dialogs(mContext, R.style.dialog, getResources().getText(R.string.exit).toString(),
                (dialog, isCancel) -> {
                    if (isCancel) {
                        dialog.cancel();
                    } else {

                        JPushInterface.stopPush(mContext);
                        stopService(new Intent(MainActivity.this, MusicService.class));
                        dialog.dismiss();

                        App.getInstance().exit();
                    }
                });
        dlg.setTitle("提示");
        dlg.setDetermine(getResources().getText(R.string.cancel).toString());
        dlg.setCancel(getResources().getText(R.string.sure).toString());
        dlg.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //返回事件时使用WebView返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with web history: if Consts.canBack is set, the page handles it through returnOld,
        // otherwise the WebView goes back. Back with no history and no key repeat opens the exit
        // dialog; a repeated back event goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            if (Consts.canBack) {
                scriptObject.returnOld();
            } else {
                mWebView.goBack();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            Exit();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases what next() and initWeb set up: the network and screen receivers, the dialog,
        // the WebView, the speech engine and the music service. The null checks cover the case
        // where next() never ran.
        super.onDestroy();
        unRegisterNet();
        //注销动态广播
        if (mReceiver != null) unregisterReceiver(mReceiver);
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }

        //失效释放webView资源
        if (mWebView != null) {
            mWebView.destroy();
        }
        if (null != baiduSpeak) { //释放百度语音
            baiduSpeak.release();
        }

        rxPermissions = null;

        stopService();

    }

    /**
     * Acts only when the receiver object exists, then clears initNetRegister so onResume would
     * register again.
     */
    public void unRegisterNet() {
        if (mNetworkConnectChangedReceiver != null) {
            unregisterReceiver(mNetworkConnectChangedReceiver);
            initNetRegister = false;
        }
    }

    // 当点击取消时，触发此监听器
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {
        /**
         * Answers whichever upload callback is pending with null and clears it, so the page's file
         * input gets no selection.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
            if (mUploadMsg5Plus != null) {
                mUploadMsg5Plus.onReceiveValue(null);
                mUploadMsg5Plus = null;
            }
        }

    }

    /**
     * 停止播放音乐 service
     */
    public void stopService() {
        // Takes no argument, unlike Context.stopService; it stops the MusicService intent from
        // next() and does nothing if next() never ran.
        if (service != null) stopService(service);
    }
}
