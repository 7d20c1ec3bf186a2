/*
 * Receives the push SDK's callback when an alias operation finishes and hands the result to the
 * shared PushAliasHandler.
 */
package com.midero.novel.utils.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public class MyJPushMessageReceiver extends JPushMessageReceiver {
    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        // The handler sees each result before the base receiver runs.
        PushAliasHandler.getInstance().handleAliasResult(context, jPushMessage);
        super.onAliasOperatorResult(context, jPushMessage);
    }
}
