/*
 * Stand-in for the WeChat open SDK's factory (no registry serves the SDK): the handle it gives finds
 * no WeChat app, so registering and every request answer false; nothing is paid.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.i("WXAPIFactory", "WeChat stand-in: no WeChat app, request not sent (unpaid)");
                return false;
            }
        };
    }
}
