package com.midero.novel.page.pushprompt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.midero.novel.BaseActivity
import com.midero.novel.R

/**
 * Shows the text of a prompt push message (type 4) in a dialog-styled screen above the current
 * one; its button closes it.
 */
class PushPromptActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_push_prompt

    override fun getPageName(): String = "推送提示"

    override fun configViews() {
        // A touch outside the dialog does not close it; only the button does.
        setFinishOnTouchOutside(false)
        findViewById<TextView>(R.id.mPromptConfirmBtn).setOnClickListener { finish() }
    }

    override fun initDatas() {
        // A null desc shows an empty text.
        findViewById<TextView>(R.id.mPromptContentTv).text = intent.getStringExtra(DESC)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later prompt replaces the text shown.
        setIntent(intent)
        // initDatas reads getIntent(), so setIntent must come first.
        initDatas()
    }

    companion object {
        private const val DESC = "DESC"

        @JvmStatic
        fun start(context: Context, desc: String?) {
            val intent = Intent(context, PushPromptActivity::class.java).putExtra(DESC, desc)
            // Starting from a non-Activity context such as a service needs FLAG_ACTIVITY_NEW_TASK,
            // or startActivity throws.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
