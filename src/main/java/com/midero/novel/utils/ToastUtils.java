package com.midero.novel.utils;

import android.widget.Toast;

import com.midero.novel.XsApp;

/**
 * Short toasts from anywhere, on the application context.
 */
public class ToastUtils {

    public static void show(String msg) {
        // Needs a thread with a Looper, normally the main thread.
        Toast.makeText(XsApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }
}
