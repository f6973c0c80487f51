/*
 * Static helpers shared by the tests. They provide a local HTTP server whose URL replaces
 * Consts.httpzs, a grant of the runtime permissions the app asks for, idling and polling of the
 * main looper, and small view lookups. Tests call storeServer and grantAll before building
 * activities. They then call idle or idleUntil so that posted work and answers from background
 * threads are handled before asserting.
 */
package com.tellanor.zhihuimendian;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.tellanor.zhihuimendian.tools.Consts;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

/** The stand-in store server, the permissions a user grants, and waiting on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in store server on this machine and points the app at it. */
    public static MockWebServer storeServer() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start();
        // Consts.httpzs is static, so this base URL stays in place for the rest of the test run.
        Consts.httpzs = server.url("/").toString();
        return server;
    }

    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WAKE_LOCK, Manifest.permission.CALL_PHONE);
    }

    public static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers from other threads arrive there). */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 500 rounds about 10 ms apart, roughly five seconds, before giving up. The
        // condition is checked once more to produce the return value.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The class name of the screen the activity started next. */
    public static String started(Activity activity) {
        // getNextStartedActivity takes the intent off the recorded queue, so a second call reports
        // the start after it.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Clicks the button of a Dialogs that shows this word. */
    public static void press(Dialog dialog, String word) {
        // Checks both buttons. Nothing is clicked if neither shows the word, and idle still runs
        // so any posted work from a click completes.
        for (int id : new int[]{R.id.dialogs_determine, R.id.dialogs_cancel}) {
            TextView button = dialog.findViewById(id);
            if (word.equals(button.getText().toString())) button.performClick();
        }
        idle();
    }
}
