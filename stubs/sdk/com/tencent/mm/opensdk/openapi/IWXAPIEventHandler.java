/*
 * Stand-in for the WeChat open SDK's event handler (no registry serves the SDK): what
 * IWXAPI.handleIntent hands WeChat's response to.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
