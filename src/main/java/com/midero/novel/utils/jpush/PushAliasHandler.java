package com.midero.novel.utils.jpush;

import android.content.Context;

import com.midero.novel.utils.LogUtils;

import cn.jpush.android.api.JPushMessage;

/**
 * Logs the outcome of setting this device's push alias: the alias JPush confirmed, or the error.
 */
public class PushAliasHandler {

    private static final PushAliasHandler instance = new PushAliasHandler();

    public static PushAliasHandler getInstance() {
        return instance;
    }

    /**
     * Error code 0 is success; any other code is logged with the operation's sequence number, to
     * match it to the call that made it.
     */
    public void handleAliasResult(Context context, JPushMessage message) {
        // A null message logs nothing.
        if (message == null) return;
        if (message.getErrorCode() == 0) {
            LogUtils.d("JPush", "alias set: " + message.getAlias());
        } else {
            LogUtils.e("JPush", "alias operation " + message.getSequence() + " failed: " + message.getErrorCode());
        }
    }
}
