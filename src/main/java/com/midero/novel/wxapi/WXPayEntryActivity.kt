package com.midero.novel.wxapi

import android.app.Activity
import android.os.Bundle
import com.midero.novel.cache.EventPoster
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * The screen WeChat hands a payment's result to: the result code goes to the waiting pay screen as
 * a PayStateEvent, and the screen closes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // handleIntent parses the intent WeChat sent and calls onResp on this handler.
        WXAPIFactory.createWXAPI(this, null).handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp) {
        // The code goes on unchanged; 0 is WeChat's success code, and the pay screen decides the
        // rest.
        EventPoster.postPayState(resp.errCode)
        // Closes on every outcome, so no empty screen is left behind.
        finish()
    }
}
