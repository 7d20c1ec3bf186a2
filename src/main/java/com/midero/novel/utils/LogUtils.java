/*
 * Thin wrappers over android.util.Log: the one-argument forms log under the shared tag, the
 * two-argument forms under the caller's tag.
 */
package com.midero.novel.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "novel";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
