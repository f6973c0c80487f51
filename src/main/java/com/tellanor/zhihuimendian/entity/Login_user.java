/*
 * Plain bean for one login. It holds the typed credentials, the two ints behind the
 * remember-password and auto-login choices, and the server's answer (success, msg, sid, id,
 * restaurantInfoComplete, openShiftSid, isShowGoods). LoginListAdapter shows one row per instance
 * and uses only getUsername.
 */
package com.tellanor.zhihuimendian.entity;

public class Login_user {
    private String username;
    private String password;
    /**
     * Kept as an int rather than a boolean, as are autoLogin and isShowGoods; this class gives no
     * meaning to particular values.
     */
    private int rememberPass;
    private int autoLogin;
    private String msg;
    private boolean success;
    private String sid;
    private String id;
    private boolean restaurantInfoComplete;
    private String openShiftSid;
    private int isShowGoods;

    public String getUsername() {
        return username;
    }

    /**
     * The accessors pass values straight through with no checks, so null strings and any int value
     * are stored as given.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getRememberPass() {
        return rememberPass;
    }

    public void setRememberPass(int rememberPass) {
        this.rememberPass = rememberPass;
    }

    public int getAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(int autoLogin) {
        this.autoLogin = autoLogin;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isRestaurantInfoComplete() {
        return restaurantInfoComplete;
    }

    public void setRestaurantInfoComplete(boolean restaurantInfoComplete) {
        this.restaurantInfoComplete = restaurantInfoComplete;
    }

    public String getOpenShiftSid() {
        return openShiftSid;
    }

    public void setOpenShiftSid(String openShiftSid) {
        this.openShiftSid = openShiftSid;
    }

    public int getIsShowGoods() {
        return isShowGoods;
    }

    public void setIsShowGoods(int isShowGoods) {
        this.isShowGoods = isShowGoods;
    }
}
