/*
 * A dialog anchored at the bottom and as wide as the screen. Its send button checks the trimmed
 * text and posts it through NovelApi.postComment with the book id and the current user's uid. A
 * reply with code 200 posts a refresh event for the book and closes the dialog. Any other reply
 * keeps it open and shows the server's message or a fallback, so the text can be edited and sent
 * again.
 */
package com.midero.novel.page.detail.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.Base
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.manager.UserManager
import com.midero.novel.utils.ToastUtils

/**
 * Bottom sheet for writing a comment on a book. Callers open it only for a logged-in user; a
 * posted comment makes the comment lists of that book reload.
 */
class CommentOptionsDialog(private val bookId: Int, context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_write_comment)
        window?.setGravity(Gravity.BOTTOM)
        // Applied after setContentView so the sheet spans the full width instead of the default
        // dialog width.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val contentEt = findViewById<EditText>(R.id.et_comment_content)
        findViewById<TextView>(R.id.tv_comment_title).text = "写书评"
        contentEt.hint = "说说你对这本书的看法"
        findViewById<TextView>(R.id.tv_comment_send).setOnClickListener {
            val content = contentEt.text.toString().trim()
            // The trim above makes whitespace-only input count as empty, and then nothing is sent.
            if (TextUtils.isEmpty(content)) {
                ToastUtils.show("请输入内容")
                return@setOnClickListener
            }
            // When getUid() returns null, the safe call skips toInt() and null goes to the API as
            // the user id.
            NovelApi.getInstance().postComment(bookId, UserManager.getUid()?.toInt(), content)
                    .subscribe(object : EmptyResultSubscriber<Base>() {
                        override fun onSuccess(t: Base?) {
                            if (t?.code == 200) {
                                ToastUtils.show("发表成功")
                                // Carries bookId so the refresh is for this book only.
                                EventPoster.postRefreshComment(bookId)
                                dismiss()
                            } else {
                                ToastUtils.show(t?.msg ?: "发表失败")
                            }
                        }
                    })
        }
    }
}
