// Stand-in for the box vendor's Wi-Fi provisioning library (not served): sends nothing; start returns after timeout seconds or on stop().
package com.winnermicro.smartconfig;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SmartConfigFactory {

    public IOneShotConfig createOneShotConfig(ConfigType type) {
        return new IOneShotConfig() {
            private final CountDownLatch stopped = new CountDownLatch(1);

            @Override
            public void start(String ssid, String password, int timeout, Context context) throws Exception {
                stopped.await(timeout, TimeUnit.SECONDS);
            }

            @Override
            public void stop() {
                stopped.countDown();
            }
        };
    }
}
