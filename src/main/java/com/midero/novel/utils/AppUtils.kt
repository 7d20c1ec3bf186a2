package com.midero.novel.utils

import com.midero.novel.XsApp
import com.umeng.commonsdk.UMConfigure

object AppUtils {

    /**
     * Starts the analytics for this app's channel.
     */
    fun init() {
        val app = XsApp.getInstance()
        UMConfigure.init(app, null, app.channelName, UMConfigure.DEVICE_TYPE_PHONE, null)
    }
}
