/*
 * New-user gift dialog: a transparent window with no title, dimmed behind at 0.4 and sized to a
 * fraction of the screen, shows the ticket text it was built with and logs an analytics event when
 * created. Its store button posts a ChangeTabEvent for tab 2, calls MainActivity with the owning
 * activity and then dismisses; the close icon only dismisses.
 */
package com.midero.novel.page.myaccount

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.support.ChangeTabEvent
import com.midero.novel.page.main.MainActivity
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus

/**
 * The new user's gift: shows the tickets received (data, e.g. "2000") and leads to the store.
 */
class RedPaperDialog(context: Activity, data: String) : Dialog(context) {
    var context: Activity = context
    private val tickets: String = data

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature has to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_redpaket)
        val lp = window!!.attributes
        lp.dimAmount = 0.4f
        window!!.attributes = lp
        window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Size is 77% of screen width by 62% of height, truncated; a 1080×1920 screen gives
        // 831×1190 pixels.
        window!!.setLayout((context.resources.displayMetrics.widthPixels * 0.77).toInt(), (context.resources.displayMetrics.heightPixels * 0.62).toInt())
        MobclickAgent.onEvent(context,"5","新手红包领取")
        findViewById<TextView>(R.id.mRedPaketAmountTv).text = tickets
        findViewById<TextView>(R.id.mGoShuchengTv).setOnClickListener {
            EventBus.getDefault().post(ChangeTabEvent(2))
            MainActivity(this@RedPaperDialog.context, null)
            dismiss()
        }
        findViewById<ImageView>(R.id.ivDismiss).setOnClickListener {
            dismiss()
        }
    }
}
