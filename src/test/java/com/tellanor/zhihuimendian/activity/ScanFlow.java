package com.tellanor.zhihuimendian.activity;

import static com.tellanor.zhihuimendian.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tellanor.zhihuimendian.R;
import com.tellanor.zhihuimendian.TestSupport;
import com.tellanor.zhihuimendian.tools.PreferenceHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The cashier as a waiter runs it, against the stand-in store server (' stands for " in JSON). */
@RunWith(RobolectricTestRunner.class)
public abstract class ScanFlow {
    MockWebServer server;
    ScanActivity cashier;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(PreferenceHelper.class, "instance", null);
        server = TestSupport.storeServer();
        pref().setStringValue("isChecked", "1");
        pref().setStringValue("TAG_BMID", "w7");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static PreferenceHelper pref() {
        return PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    static String json(String quoted) {
        return quoted.replace('\'', '"');
    }

    void openCashier() {
        cashier = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("storeId", "s1")).setup().get();
    }

    /** Presses keypad keys: digits, '.', '<' delete, 'C' clear, '=' 收款. */
    void key(String keys) {
        for (char c : keys.toCharArray()) {
            cashier.findViewById(c == '.' ? R.id.btn_dian : c == '<' ? R.id.btn_delete : c == 'C' ? R.id.btn_cle : c == '='
                    ? R.id.btn_sk : cashier.getResources().getIdentifier("btn_" + c, "id", cashier.getPackageName())).performClick();
        }
    }

    void scan(String code, String... answers) {
        openCashier();
        scanHere(code, answers);
    }

    /** Keys in 50, presses 收款 and hands the code back as the scanner does; the server answers in turn. */
    void scanHere(String code, String... answers) {
        for (String a : answers) {
            server.enqueue(new MockResponse().setBody(json(a)));
        }
        key("50=");
        Intent capture = shadowOf(cashier).getNextStartedActivity();
        shadowOf(cashier).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("codedContent", json(code)));
    }

    String reached() throws Exception {
        return screen(open(next(cashier)));
    }

    static Intent next(Activity a) throws Exception {
        TestSupport.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent i) throws Exception {
        return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /** The texts shown, in order, each followed by '|'. */
    static String screen(Activity a) {
        return texts(a.getWindow().getDecorView(), new StringBuilder("|")).toString();
    }

    private static StringBuilder texts(View v, StringBuilder b) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), b);
        }
        return v instanceof TextView && v.isShown() ? b.append(((TextView) v).getText()).append('|') : b;
    }

    /** The JSON a getPayWay request carried (sent as a quoted JSON string). */
    JSONObject sentJson() throws Exception {
        return new JSONObject(new Gson().fromJson(server.takeRequest().getBody().readUtf8(), String.class));
    }
}
