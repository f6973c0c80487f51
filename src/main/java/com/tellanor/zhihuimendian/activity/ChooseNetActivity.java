/*
 * Lets the user switch the server the app talks to and clear the cache. Choosing a URL in the
 * popup writes the HTTP base to Consts.httpzs and the websocket address at the same index to
 * Consts.httpWs, both static fields. The login button then opens MainActivity. The clear button
 * empties the cache through DataCleanManager and refreshes the size shown on its label.
 */
package com.tellanor.zhihuimendian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.app.App;
import com.tellanor.zhihuimendian.tools.AllTypeBean;
import com.tellanor.zhihuimendian.tools.AllTypePopupWindow;
import com.tellanor.zhihuimendian.tools.Consts;
import com.tellanor.zhihuimendian.tools.DataCleanManager;

import java.util.ArrayList;
import java.util.List;

public class ChooseNetActivity extends AppCompatActivity {
    Button button;
    TextView textView;
    AllTypePopupWindow serverPopup;
    /**
     * Parallel to serverWsUrls: both hold 13 entries, and index i of one pairs with index i of the
     * other, so an entry added to one must be added to the other at the same position.
     */
    String[] serverUrls = {"https://waiterapp.store.example/", "http://testapp.store.example/", "http://alphaapp.store.example/", "http://betaapp.store.example/", "http://gammaapp.store.example/", "http://192.168.0.127:8080/", "http://devapp.store.example/", "http://preolapp.store.example/", "http://deltaapp.store.example/", "http://fe.store.example/", "http://ffe.store.example/", "http://epsilonapp.store.example/", "http://zetaapp.store.example/"};
    String[] serverWsUrls = {"wss://waiterapp.store.example/websocket", "wss://testapp.store.example/websocket", "wss://alphaapp.store.example/websocket", "wss://betaapp.store.example/websocket", "wss://gammaapp.store.example/websocket", "wss://192.168.0.127:9501", "wss://devapp.store.example/websocket", "wss://preolapp.store.example/websocket", "wss://delta.store.example/websocket", "wss://testapp.store.example/websocket", "wss://waiterapp.store.example/websocket", "wss://waiterapp.store.example/websocket", "wss://waiterapp.store.example/websocket"};

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_net_choose);
        App.getInstance().addActivity(this);
        this.textView = (TextView) findViewById(R.id.text);
        List<AllTypeBean> servers = new ArrayList<>();
        // Builds one popup entry per HTTP URL, so the clicked position maps back to the same
        // index in both arrays.
        for (String serverUrl : this.serverUrls) {
            AllTypeBean server = new AllTypeBean();
            server.setName(serverUrl);
            servers.add(server);
        }
        this.serverPopup = new AllTypePopupWindow(this, servers);
        this.serverPopup.setOnItemClick((adapterView, view, position, id) -> {
            this.serverPopup.setBackground(position);
            this.textView.setText(this.serverUrls[position]);
            // Only requests built after this point see the new base; for example, CardPayActivity
            // reads Consts.httpzs when it is created.
            Consts.httpWs = this.serverWsUrls[position];
            Consts.httpzs = this.serverUrls[position];
            this.serverPopup.dismiss();
        });
        this.button = (Button) findViewById(R.id.clear_btn);
        // getTotalCacheSize can throw, so a failure only logs the stack trace and leaves the label
        // as the layout set it.
        try {
            this.button.setText("清除缓存" + DataCleanManager.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.textView.setOnClickListener(view -> this.serverPopup.showPopupWindow(this.textView));
        findViewById(R.id.login_btn).setOnClickListener(view -> {
            Log.e("httpzs:", Consts.httpzs);
            // If nothing was picked, Consts keeps whatever base it already held.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        findViewById(R.id.clear_btn).setOnClickListener(view -> {
            // The size is read again after clearing, so the label shows what remains.
            DataCleanManager.clearAllCache(this);
            try {
                this.button.setText("清除缓存" + DataCleanManager.getTotalCacheSize(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
