/*
 * Hosts an X5 WebView that loads a web form page, or an agreement page when the launching intent
 * carries a non-empty "type" extra, and lets that page pick an image from the gallery or camera.
 * ReWebChomeClient calls openFileChooserCallBack or showFileChooserCallBack, which store the
 * page's pending ValueCallback and open a two-item dialog. The chosen intent is kept in
 * mSourceIntent and launched for a result. onActivityResult passes that intent and the returned
 * data to ImageUtil.retrievePath, then answers the stored callback with a file Uri, or with null
 * when the path is empty, the file is missing or the user backed out. Cancelling the dialog
 * answers and clears both callbacks.
 */
package com.tellanor.zhihuimendian.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.jsinterface.JavaScriptObject;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.ImageUtil;
import com.tellanor.zhihuimendian.web.ReWebChomeClient;

import java.io.File;

public class MyWebActivity extends AppCompatActivity implements ReWebChomeClient.OpenFileChooserCallBack{

    private final String TAG = MyWebActivity.class.getSimpleName();
    private WebView mWebView;
    private static final int REQUEST_CODE_PICK_IMAGE = 0;
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;

    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes, passed as the app cache limit.
     */
    private final long CACHE_SIZE = 8 * 1024 * 1024;

    /**
     * Default page; onCreate replaces it only when the "type" extra is non-empty.
     */
    private String myurl=Consts.httpzs+"group=wap&action=form&method=formindex?edtionstr=1554797514525#/";

    /**
     * Holds the "type" extra, which is null when the intent lacks it; TextUtils.isEmpty treats
     * null and "" alike.
     */
    private String type = "";



    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_web);
        App.getInstance().addActivity(this);

        type = getIntent().getStringExtra("type");
        if (!TextUtils.isEmpty(type)) {
            // The extra is placed into the fragment's query as is, with no encoding, followed by
            // isfinish=finish.
            myurl = Consts.httpzs + "group=wap&action=ajax&method=agreement#/privacyPolicy?type="+type+"&isfinish=finish";
        }

        mWebView = findViewById(R.id.id_web);
        initWeb();


    }

    @SuppressLint("JavascriptInterface")
    private void initWeb() {
        // getExternalCacheDir returns null when external storage is unavailable, so getPath can
        // throw; the catch then skips the remaining cache settings but still lets the page load.
        try {

            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setAppCacheMaxSize(CACHE_SIZE);//设置缓冲大小，我设的是8M
            String appCacheDir = getExternalCacheDir().getPath();
            mWebView.getSettings().setAppCachePath(appCacheDir);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAppCacheEnabled(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set outside the try so that scripts run even when the cache setup above fails.
        mWebView.getSettings().setJavaScriptEnabled(true);



        // Page scripts reach the JavaScriptObject under the global name "Android".
        mWebView.addJavascriptInterface(new JavaScriptObject(this), "Android");
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        // The client receives this activity as its OpenFileChooserCallBack, which routes the
        // page's file-input requests to the two callback methods below.
        mWebView.setWebChromeClient(new ReWebChomeClient(this));

        mWebView.loadUrl(myurl);

    }







    /**
     * 打开手机系统的图库或者相机
     */
    private Intent mSourceIntent;
    /**
     * Single-Uri callback from openFileChooserCallBack, answered on devices below API 21;
     * mUploadMsg5Plus takes a Uri array from showFileChooserCallBack.
     */
    private ValueCallback<Uri> mUploadMsg;
    private ValueCallback<Uri[]> mUploadMsg5Plus;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result answers both pending callbacks with null so the page's file input can
        // be used again.
        if (resultCode != RESULT_OK) {
            if (null != mUploadMsg) {
                mUploadMsg.onReceiveValue(null);
            }
            if (null != mUploadMsg5Plus)
                mUploadMsg5Plus.onReceiveValue(null);
            return;
        }
        // Both request codes share one path, because retrievePath reads the launched intent as
        // well as the result.
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
            case REQUEST_CODE_IMAGE_CAPTURE:
                try {
                    Uri uri;
                    String sourcePath;
                    //Android 5.0以下
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (null == mUploadMsg)
                            return;
                        sourcePath = ImageUtil.retrievePath(this, mSourceIntent, data);
                        // Only a non-empty path to a file that exists is delivered. Otherwise null
                        // is sent, which releases the page's file input.
                        if (!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()) {
                            uri = Uri.fromFile(new File(sourcePath));
                            mUploadMsg.onReceiveValue(uri);
                        } else {
                            mUploadMsg.onReceiveValue(null);
                        }
                        //Android 5.0及以上
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (null == mUploadMsg5Plus)
                            return;
                        sourcePath = ImageUtil.retrievePath(this, mSourceIntent, data);
                        if (!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()) {
                            uri = Uri.fromFile(new File(sourcePath));
                            mUploadMsg5Plus.onReceiveValue(new Uri[]{uri});
                        } else {
                            Log.e(TAG, "sourcePath empty or not exists.");
                            mUploadMsg5Plus.onReceiveValue(null);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        Log.e("测试","MyWebActivity进入了方法");
        mUploadMsg = uploadMsg;
        showOptions();
    }

    @Override
    public void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback) {
        mUploadMsg5Plus = filePathCallback;
        showOptions();
    }


    /**
     * Item index 0 of R.array.options launches the gallery picker; any other index launches the
     * camera.
     */
    @SuppressLint("NewApi")
    public void showOptions() {
        Log.e("测试","MyWebActivity执行了方法。。。。。。。。。。。。。");
       final AlertDialog.Builder builder = new AlertDialog.Builder(MyWebActivity.this);
        // Dismissing the dialog without choosing an item goes through ReOnCancelListener, so the
        // page is never left waiting.
        builder.setOnCancelListener(new ReOnCancelListener());
        builder.setTitle(R.string.options);


            builder.setItems(R.array.options, (dialog, which) -> {
                if (which == 0) {
                    // pick from
                    // file
                    mSourceIntent = ImageUtil.choosePicture();

                    startActivityForResult(mSourceIntent, REQUEST_CODE_PICK_IMAGE);
                } else {
                    // pick from
                    // camera
                    mSourceIntent = ImageUtil.takeBigPicture();
                    startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
                }
            });
        builder.show();
        }



    /**
     * Answers each pending callback with null and clears it, so a later result or cancel cannot
     * answer the same callback twice.
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (null != mUploadMsg) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;

            }

            if (null != mUploadMsg5Plus) {
                mUploadMsg5Plus.onReceiveValue(null);
                mUploadMsg5Plus = null;

            }


        }
    }


}
