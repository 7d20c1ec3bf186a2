/*
 * A transparent dialog whose content and contact fields are reached through Kotlin synthetic view
 * properties. Submit checks the content, builds a FeedBack from the fields, the app version, the
 * user alias and the channel, and sends it with NovelApi.submitFeedback. The dialog dismisses as
 * soon as the request starts, so the result toast and the FeedbackEvent posted on success arrive
 * after it has closed.
 */
package com.midero.novel.page.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import com.midero.novel.R
import com.midero.novel.XsApp
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.FeedBack
import com.midero.novel.bean.support.FeedbackEvent
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.manager.UserManager
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.dialog_customer_service.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus

/**
 * 联系客服: the user writes a problem (and a contact) and it goes to the server as feedback. A
 * bookId and chapter other than 0 tie it to that chapter (a wrong chapter, type 4).
 */
class CustomerServiceDialog(context: Context, private val bookId: Int, private val chapter: Int) : Dialog(context), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent background lets the layout's own shape show in place of the default
        // dialog frame.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_customer_service)
        // With a book id the content starts as 章节报错, which passes the empty check if left
        // unchanged.
        if (bookId != 0) {
            mServiceContentEt.setText("章节报错")
        }
        mServiceSubmitTv.setOnClickListener(this)
        mServiceCancelTv.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only cancel and submit get this listener, so any click other than cancel is treated as
        // submit.
        if (v == mServiceCancelTv) {
            dismiss()
            return
        }
        val content = mServiceContentEt.text.toString().trim()
        if (TextUtils.isEmpty(content)) {
            ToastUtils.show("请写下您遇到的问题")
            return
        }
        // An empty contact is sent as 无 instead of blank.
        val contact = mServiceContactEt.text.toString().trim().let { if (it.isEmpty()) "无" else it }
        // For example, bookId 1024 with chapter 7 gives type 4, and bookId 0 gives type 1; bookId
        // and chapter are sent in both cases.
        val type = if (bookId != 0) 4 else 1
        NovelApi.getInstance().submitFeedback(FeedBack(FeedBack.FeedBackInnter(bookId, type, contact,
                content, XsApp.getInstance().versionName, UserManager.getUserAlias(), 1,
                XsApp.getInstance().channelName, chapter)))
                .subscribe(object : EmptyResultSubscriber<ResponseBody>() {
                    override fun onSuccess(model: ResponseBody?) {
                        ToastUtils.show("提交成功，客服会尽快处理")
                        // Posted only on success; a failure just shows a toast.
                        EventBus.getDefault().post(FeedbackEvent())
                    }

                    override fun onFailure(msg: String?) {
                        ToastUtils.show("提交失败，请稍后再试")
                    }
                })
        // Runs right after the request starts and before any result, so a failed submit leaves no
        // dialog to resend from.
        dismiss()
    }
}
