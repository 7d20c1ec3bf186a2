/*
 * Stand-in for the WeChat open SDK's API handle (no registry serves the SDK).
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** False when the request did not reach WeChat. */
    boolean sendReq(BaseReq req);
}
