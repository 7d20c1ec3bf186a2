/*
 * Stand-in for the WeChat open SDK's API handle (no registry serves the SDK).
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** False when the request did not reach WeChat. */
    boolean sendReq(BaseReq req);

    /** Hands the response WeChat put in the intent to the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
