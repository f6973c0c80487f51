// Stand-in for the PermissionGen library (not served): hands a permission result to the annotated method of the activity.
package kr.co.namee.permissiongen;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

/**
 * Invokes, through reflection, each declared activity method whose success or failure annotation
 * matches the request code and outcome.
 */
public class PermissionGen {

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        for (Method m : activity.getClass().getDeclaredMethods()) {
            PermissionSuccess success = m.getAnnotation(PermissionSuccess.class);
            PermissionFail fail = m.getAnnotation(PermissionFail.class);
            if ((granted && success != null && success.requestCode() == requestCode)
                    || (!granted && fail != null && fail.requestCode() == requestCode)) {
                try {
                    m.setAccessible(true);
                    m.invoke(activity);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
