/*
 * Stand-in for UMeng's common SDK set-up (no registry serves it): records the app key and channel
 * in the log; nothing is sent anywhere.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init channel " + channel + " device type " + deviceType);
    }
}
