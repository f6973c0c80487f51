// Stand-in for the box vendor's Wi-Fi provisioning library (not served): one provisioning run.
package com.winnermicro.smartconfig;

import android.content.Context;

public interface IOneShotConfig {
    void start(String ssid, String password, int timeout, Context context) throws Exception;

    void stop();
}
