/*
 * Routes JPush broadcast intents by action: registration and plain notifications are only logged,
 * custom messages go to MessageHandler followed by Refresher, and a tapped notification opens
 * SplashActivity with its extra string. Any exception raised while handling is caught at the end
 * of onReceive, so a malformed intent stops processing without crashing the receiver.
 */
package com.midero.novel.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.midero.novel.helper.MessageHandler
import com.midero.novel.helper.Refresher
import com.midero.novel.page.splash.SplashActivity

class CustomJPushReceiver : BroadcastReceiver() {

    /**
     * Fetched lazily on the first broadcast and kept for later ones; a null context makes the cast
     * throw, which the catch absorbs.
     */
    private var notificationManager: NotificationManager? = null
    private val tag: String = "MyReceiver"

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            if (notificationManager == null) {
                notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }

            if (intent != null) {
                when (intent.action) {
                    "cn.jpush.android.intent.REGISTRATION" -> Log.d(tag, "JPush用户注册成功")
                    "cn.jpush.android.intent.MESSAGE_RECEIVED" -> {
                        Log.d(tag, "接受到推送下来的自定义消息")
                        // An intent without extras makes the !! throw, so Refresher.refresh is
                        // skipped for that message.
                        MessageHandler.handleMessage(intent.extras!!.getString("cn.jpush.android.MESSAGE"))
                        Refresher.refresh()
                    }
                    "cn.jpush.android.intent.NOTIFICATION_RECEIVED" -> Log.d(tag, "接受到推送下来的通知")
                    "cn.jpush.android.intent.NOTIFICATION_OPENED" -> {
                        val extras: Bundle? = intent.extras
                        if (extras != null) {
                            val extrasStr: String? = extras.getString("cn.jpush.android.EXTRA")
                            // SplashActivity is only started when the extra string is present.
                            if (extrasStr != null) SplashActivity.start(context!!, extrasStr)
                        }
                    }
                    else -> Log.d(tag, "Unhandled intent - ${intent.action}")
                }
            }
        } catch (e: Exception) {
            // errors while handling a push are ignored
        }
    }

}
