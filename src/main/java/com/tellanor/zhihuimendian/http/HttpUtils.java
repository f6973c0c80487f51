/*
 * Requests update information from a server URL. When the reply's status is "1", it stores the
 * reply's content, version code and download URL in a shared static DataBean. It then compares the
 * server version code with the installed one from UpdateManager and passes the data and a show
 * flag to BaseAndroid.checkUpdate. The request is asynchronous, so the comparison runs later in
 * the OkHttp callback, not before gethttp returns.
 */
package com.tellanor.zhihuimendian.http;

import android.content.Context;
import android.util.Log;

import com.tellanor.zhihuimendian.entity.UpMoudle;
import com.tellanor.zhihuimendian.update.BaseAndroid;
import com.tellanor.zhihuimendian.update.UpdateManager;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    static String TAG = "HttpUtils";
    /**
     * One bean is shared by every call, and each successful reply overwrites all three of its
     * fields.
     */
    static UpMoudle.DataBean upgradeData = new UpMoudle.DataBean();
    public static HttpUtils httpUtils;
    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static HttpUtils getInstance() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
        }
        return httpUtils;
    }
    private static int versionCode;
    private static int localVersionCode;
    public  void gethttp(final Context context, String url, final Boolean isShow) {
        Log.e("url", url);
        OkHttpUtils
                .get()
                .url(url)
                .addParams("from", "android")
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.e(TAG, "onResponse: " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Any status other than "1", like a JSON parse error, ends the
                            // callback before the version comparison.
                            if ("1".equals(jsonObject.getString("status"))) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                upgradeData.setContent(data.getString("content"));
                                upgradeData.setVersionCode(data.getString("versionCode"));
                                upgradeData.setUpdateUrl(data.getString("updateUrl"));
                            }else{ // "0" (no update) or an error status: nothing to compare
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        //获取配置文件服务器上的最新版本号
                        versionCode = Integer.parseInt(upgradeData.getVersionCode());

                        //获取手机本地的版本号
                        localVersionCode = UpdateManager.getInstance().getVersionCode(context);

                        Log.e("JS", "获取的版本号：" + versionCode + "本地版本号：" + localVersionCode + "App版本:" + UpdateManager.getInstance().getVersionName(context));
                        // Example: server 12 and local 11 give 1, so the caller's isShow is
                        // passed; server 14 and local 11 give 3, so true is passed instead.
                        int updateVersion = versionCode - localVersionCode;
                        if (versionCode > localVersionCode && updateVersion < 2) {
                            // The & separators in the content are turned into line breaks for
                            // display.
                            BaseAndroid.checkUpdate(context, versionCode, upgradeData.getUpdateUrl(), upgradeData.getContent().replace("&", "\n"), isShow);
                        } else {
                            BaseAndroid.checkUpdate(context, versionCode, upgradeData.getUpdateUrl(), upgradeData.getContent().replace("&", "\n"), true);
                        }
                    }
                });

    }

}
