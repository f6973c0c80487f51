/*
 * Global mutable values shared through static fields: the server base addresses, plus flags and
 * ids that other classes read and overwrite at run time. For example, BluetoothService.connect
 * writes MAC.
 */
package com.tellanor.zhihuimendian.tools;

public class Consts {
    public static String httpzs = "https://waiterapp.store.example/";
    public static String httpWs = "wss://waiterapp.store.example/websocket";
    public static String REFRESH_CODE = "0";
    public static boolean isAdd = false;
    public static String Bssid = "";
    public static boolean canBack = false;
    public static boolean isLoadLogin = true;
    public static boolean needClearHistory = false;
    public static String storeId = "";
    public static String SelfOrderAddress = "";
    public static String MAC = "";
}
