/*
 * Carries the device id, push id, app version and system version as strings, and offers only
 * setters with no reading methods of its own.
 */
package com.tellanor.zhihuimendian.entity;

public class LoginData {
    private String deviceId;
    private String jpushId;
    private String version;
    private String sysVersion;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setJpushId(String jpushId) {
        this.jpushId = jpushId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }
}
