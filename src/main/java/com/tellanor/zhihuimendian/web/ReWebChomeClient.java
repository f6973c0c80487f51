/*
 * Hands file pickers that web pages request to the OpenFileChooserCallBack given at construction,
 * and swallows console output and alerts. Every openFileChooser overload ends in the two-argument
 * one, which passes a single-Uri callback on. onShowFileChooser passes the multi-Uri callback on
 * instead.
 */
package com.tellanor.zhihuimendian.web;

import android.net.Uri;
import android.util.Log;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public class ReWebChomeClient extends WebChromeClient {

    //设置回调
    private ReWebChomeClient.OpenFileChooserCallBack mOpenFileChooserCallBack;
    //实现回调 处理 选择文件 事件
    public interface OpenFileChooserCallBack {
        /**
         * Receives the single-Uri callback of the older chooser path; acceptType is "" when the
         * one-argument overload was used.
         */
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);
        void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback);
    }

    /**
     * The callback is used with no null check, so it must not be null.
     */
    public ReWebChomeClient(ReWebChomeClient.OpenFileChooserCallBack mOpenFileChooserCallBack) {
        this.mOpenFileChooserCallBack = mOpenFileChooserCallBack;
    }


    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        openFileChooser(valueCallback, "");
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        mOpenFileChooserCallBack.openFileChooserCallBack(valueCallback, acceptType);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsgs, String acceptType, String capture) {
        // capture is dropped; only the accept type reaches the callback.
        openFileChooser(uploadMsgs, acceptType);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true tells the WebView that the app will deliver the chosen files through
        // filePathCallback.
        mOpenFileChooserCallBack.showFileChooserCallBack(filePathCallback);
        return true;
    }


    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Console messages are logged at error level under the tag "message", and returning true
        // marks them as handled.
        Log.e("message", consoleMessage.message());
        return true;
    }

    // 返回true，拦截js弹窗，不让弹出; the alert is closed at once so the page's script goes on
    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        result.confirm();
        return true;
    }

}
