/*
 * Shows a dimmed, screen-proportioned promotional dialog. Its action text opens OpenVipDialog for
 * logged-in users and sends others to LoginActivity, and its close icon dismisses it.
 */
package com.midero.novel.page.vip

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.manager.UserManager
import com.midero.novel.page.login.LoginActivity

class VipActivityDialog(var context: Activity) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        this.setCanceledOnTouchOutside(true) //设置在dialog以外的区域点击消失
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_vipactivity)
        val lp = window!!.attributes
        lp.dimAmount = 0.4f
        window!!.attributes = lp
        window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // For example, on a 1080x1920 screen 1080*0.77=831.6 and 1920*0.62=1190.4, which toInt
        // truncates to 831x1190.
        window!!.setLayout((context.resources.displayMetrics.widthPixels * 0.77).toInt(),
                (context.resources.displayMetrics.heightPixels * 0.62).toInt())
        findViewById<TextView>(R.id.mGoShuchengTv).setOnClickListener(View.OnClickListener {
            // A logged-in user gets OpenVipDialog with argument 1 and this dialog closes;
            // otherwise the login screen opens and this dialog stays shown.
            if (UserManager.isLogin()) {
                OpenVipDialog(context, 1).show()
                dismiss()
            } else {
                LoginActivity.start(context)
            }
        })
        findViewById<ImageView>(R.id.ivDismiss).setOnClickListener(View.OnClickListener { dismiss() })
    }
}
