/*
 * Wraps one app-wide SharedPreferences file named "settings" in a lazily created singleton, with
 * typed getters and setters plus fixed-key setters for login and session fields. Every setter
 * writes through commit, so the value is on disk when the call returns. When a key is absent,
 * getters fall back to a default: 1 for ints, an empty string for strings, and false or true for
 * booleans depending on the method. The login user object is stored as a JSON string under
 * "login_user".
 */
package com.tellanor.zhihuimendian.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.tellanor.zhihuimendian.entity.Login_user;

public class PreferenceHelper {

    private static final String TAG = "PreferenceHelper";
    private static PreferenceHelper instance;
    SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        // Taking the application context means the long-lived singleton does not keep an Activity
        // alive.
        this.preferences = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static PreferenceHelper getInstance(Context paramContext) {
        // Only the first call creates the instance, and later calls ignore their context argument.
        if (instance == null)
            instance = new PreferenceHelper(paramContext);
        return instance;
    }

    /**
     * 设置当前的preference值
     *
     * @param key   键
     * @param value 值
     */
    public void setIntValue(String key, int value) {
        Log.i(TAG, "setIntValue");
        // commit blocks until the write finishes, so a read straight after sees the new value.
        preferences.edit().putInt(key, value).commit();
    }

    /**
     * 获取当前的preference值
     *
     * @param key 键
     * @return 返回当前保存值，如果不存在则返回1
     */
    public int getIntValue(String key) {
        Log.i(TAG, "getIntValue");
        return preferences.getInt(key, 1);
    }

    /**
     * 设置当前的preference值为字符串类型
     *
     * @param key   键
     * @param value 值
     */
    public void setStringValue(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * 获取当前的preference值，返回类型是字符串类型
     * @param key 键
     * @return 返回的是字符串类型
     */
    public String getStringValue(String key) {
        // A missing key yields an empty string, and stored values come back without leading or
        // trailing spaces.
        return preferences.getString(key, "").trim();
    }

    /**
     * 设置当前的preference值为真假类型
     *
     * @param key   键
     * @param value 值
     */
    public void setBooleanValue(String key, Boolean value) {
        // The Boolean is unboxed here, so passing null throws a NullPointerException.
        preferences.edit().putBoolean(key, value).commit();
    }
    /**
     * 获取当前的preference值，返回类型是真假类型
     * @param key 键
     * @return 返回的是真假类型
     */
    public Boolean getBooleanValue(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * 获取当前的preference值，返回类型是真假类型
     * @param key 键
     * @return 返回的是真假类型
     */
    public Boolean getBooleanValueTrue(String key) {
        // Same as getBooleanValue except that a missing key reads as true.
        return preferences.getBoolean(key, true);
    }

    /**
     * 清空当前应用的preference
     */
    public void clear() {
        // Removes every key in the file, including the login and session fields.
        preferences.edit().clear().commit();
    }

    public void setLogin_user(Login_user user) {
        // Serialized with fastjson, so any reader must parse this JSON back into a Login_user.
        setStringValue("login_user", JSON.toJSONString(user));
    }

    public void setLogin_sid(String sid) {
        setStringValue("login_sid", sid);
    }

    public void setLoginId(String id) {
        setStringValue("loginId", id);
    }

    public void setIsLogin(boolean isLogin) {
        setBooleanValue("isLogin", isLogin);
    }

    public void setValue(int value) {
        setIntValue("value", value);
    }

    public void setOpenShiftSid(String openShiftSid) {
        setStringValue("openShiftSid", openShiftSid);
    }

    public void setIsShowGoods(boolean isShowGoods) {
        setBooleanValue("isShowGoods", isShowGoods);
    }

    public void setCheck(boolean check) {
        setBooleanValue("check", check);
    }

    public void setSocket_Header(String header) {
        setStringValue("socket_Header", header);
    }
}
