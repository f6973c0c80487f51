/*
 * Exposes the JPush JCommonService unchanged under this app's own class.
 */
package com.tellanor.zhihuimendian.receiver;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
