/*
 * Shows a task prompt whose title, description and button label are chosen by the integer type,
 * and routes the user to a matching screen when the button is tapped. onCreate styles the window
 * first, then fills the texts and wires three click listeners. The isNoNext flag is shared between
 * the tick icon, which toggles it, and the go button, which reads it to store the user's choice
 * before navigating.
 */
package com.midero.novel.page.task

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.cache.AppPrefs
import com.midero.novel.page.main.MainActivity
import com.midero.novel.page.myaccount.recharge.RechargeActivity
import com.midero.novel.page.personalinfo.PersonalInfoActivity
import com.midero.novel.page.userPrefs.UserPrefsActivity
import com.umeng.analytics.MobclickAgent

class TaskSkipDialog(var context: Activity, var type: Int) : Dialog(context) {

    /**
     * Starts false for each new dialog instance and is persisted only when the go button is
     * tapped.
     */
    var isNoNext = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before setContentView, because a window feature cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_taskskip)

        val lp = window.attributes
        lp.dimAmount = 0.4f
        window.attributes = lp
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)//设置窗口背景透明度
        // Sizes the window from the screen, e.g. 1080x2340 pixels gives 885x936 (0.82 and 0.4,
        // truncated by toInt).
        window.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.82).toInt(),
            (context.resources.displayMetrics.heightPixels * 0.4).toInt()
        )

        initTaskTexts()

        findViewById<ImageView>(R.id.isSelecteView).setOnClickListener {
            // Only flips the in-memory flag; tapping dismiss afterwards discards the choice.
            isNoNext = !isNoNext
            updateSkipIcon()
        }
        findViewById<TextView>(R.id.mGoTv).setOnClickListener {
            if (isNoNext) {
                // Writes 1 only when ticked; leaving it unticked never writes a value, so an
                // earlier stored 1 remains.
                AppPrefs.setTaskSkipType(type, 1)
            }
            // Type 5 also logs an analytics event before opening recharge; 9 and 10 share a
            // target, and 6, 11, 12 or any other value take the last branch.
            if (type == 5) {
                MobclickAgent.onEvent(context, "6", "任务")
                RechargeActivity.ActivityLauncher.start(context)
            } else if (type == 7) {
                UserPrefsActivity.start(context, false)
            } else if (type == 8) {
                PersonalInfoActivity.start(context)
            } else if (type == 9||type==10) {
                MainActivity.invokeToSJ(context)
            } else  {
                MainActivity(context, null)
            }
            // Closes the dialog after every branch, so it does not stay on top of the launched
            // screen.
            dismiss()
        }
        // Closes without touching AppPrefs, whatever the tick state.
        findViewById<TextView>(R.id.mDismissTv).setOnClickListener {
            dismiss()
        }


    }

    /**
     * Swaps the icon between the ticked and unticked drawables so it matches isNoNext.
     */
    private fun updateSkipIcon() {
        if (isNoNext) {
            findViewById<ImageView>(R.id.isSelecteView).setImageResource(R.drawable.pic_isskip)
        } else {
            findViewById<ImageView>(R.id.isSelecteView).setImageResource(R.drawable.pic_noskip)
        }
    }

    private fun initTaskTexts() {
        // Only types 5 to 12 set texts; any other type keeps whatever the layout defines.
        if (type == 5) {
            findViewById<TextView>(R.id.mNameTitleTv).text = "首充奖励"
            findViewById<TextView>(R.id.mDesTv).text = "成功购买书币可获得奖励"
            findViewById<TextView>(R.id.mGoTv).text = "去充值"

        } else if (type == 6) {
            findViewById<TextView>(R.id.mNameTitleTv).text = "加入书架"
            findViewById<TextView>(R.id.mDesTv).text = "将任意书籍加入书架可获得奖励"

            findViewById<TextView>(R.id.mGoTv).text = "去书城"

        } else if (type == 7) {
            findViewById<TextView>(R.id.mNameTitleTv).text = "完善个人偏好"
            findViewById<TextView>(R.id.mDesTv).text = "完善个人阅读偏好可获得奖励"

            findViewById<TextView>(R.id.mGoTv).text = "去设置"

        } else if (type == 8) {
            findViewById<TextView>(R.id.mNameTitleTv).text = "绑定手机号"
            findViewById<TextView>(R.id.mDesTv).text = "成功绑定手机号可获得奖励"

            findViewById<TextView>(R.id.mGoTv).text = "去设置"

        } else if (type == 9) {
            findViewById<TextView>(R.id.mNameTitleTv).text = "阅读十五分钟"
            findViewById<TextView>(R.id.mDesTv).text = "开卷有益,阅读15分钟可获得奖励"

            findViewById<TextView>(R.id.mGoTv).text = "去书架"

        } else if (type == 10) {
            findViewById<TextView>(R.id.mNameTitleTv).text = "订阅任务"
            findViewById<TextView>(R.id.mDesTv).text = "购买付费章节可获得奖励"

            findViewById<TextView>(R.id.mGoTv).text = "去书架"

        } else if (type == 11) {
            findViewById<TextView>(R.id.mNameTitleTv).text = "分享有礼"
            findViewById<TextView>(R.id.mDesTv).text = "分享书籍可获得奖励"

            findViewById<TextView>(R.id.mGoTv).text = "去书城"

        } else if (type == 12) {
            findViewById<TextView>(R.id.mNameTitleTv).text = "评论任务"
            findViewById<TextView>(R.id.mDesTv).text = "评论书籍可获得书券奖励"

            findViewById<TextView>(R.id.mGoTv).text = "去书城"

        }
    }


}
