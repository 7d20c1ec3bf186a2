/*
 * Stand-in for the WeChat open SDK's factory (no registry serves the SDK): the handle it gives acts
 * as an installed WeChat whose user cancels every payment: a request is taken and answered with
 * errCode -2, by starting the app's <package>.wxapi.WXPayEntryActivity with the response in its
 * intent; nothing is paid. Only a test's own call to answerNext gives the next request another
 * answer.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {
    private static final String ERR_CODE = "_wxapi_baseresp_errcode";
    private static volatile Integer nextErrCode;

    /** For tests only: the errCode the next request answers (then back to -2). */
    public static void answerNext(int errCode) {
        nextErrCode = errCode;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                int errCode = nextErrCode != null ? nextErrCode : -2;
                nextErrCode = null;
                Log.i("WXAPIFactory", "WeChat stand-in: answers errCode " + errCode);
                context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .putExtra(ERR_CODE, errCode));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp = new BaseResp();
                // Here an intent without the extra still reaches the handler, as errCode -1,
                // whereas the SDK answers false and does not call it.
                resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
