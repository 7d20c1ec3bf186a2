package com.midero.novel.helper

import android.text.TextUtils
import com.midero.novel.cache.AppPrefs

/**
 * Keeps a custom push message (JSON, e.g. {"type":4,"desc":"..."}) for MainActivity to act on;
 * with push messages turned off in the settings it is dropped.
 */
object MessageHandler {

    fun handleMessage(message: String?) {
        // A null or empty message, or push turned off, leaves the stored message unchanged.
        if (TextUtils.isEmpty(message) || !AppPrefs.isPostMessage()) return
        AppPrefs.setJpushMsg(message)
    }
}
