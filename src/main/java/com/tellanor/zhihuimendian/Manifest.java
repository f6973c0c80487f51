/*
 * Holds a constant with the app's custom JPUSH_MESSAGE permission name.
 */
package com.tellanor.zhihuimendian;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.tellanor.zhihuimendian.permission.JPUSH_MESSAGE";
    }
}
