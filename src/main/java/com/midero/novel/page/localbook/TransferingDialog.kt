/*
 * Shows an untitled dialog that can't be cancelled, with a prompt whose trailing dots cycle while
 * visible. show starts a 500 ms Rx ticker on the main thread and dismiss stops it. Each start
 * first stops any earlier ticker.
 */
package com.midero.novel.page.localbook

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.callback.EmptyResultSubscriber
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class TransferingDialog(context: Context) : Dialog(context) {

    private var mPromptTv: TextView? = null
    var subScription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_transfering)
        setCanceledOnTouchOutside(false)

        setCancelable(false)

        mPromptTv = findViewById(R.id.tv_prompt)
    }

    private fun startTransfering() {
        finishTransfering()
        subScription = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : EmptyResultSubscriber<Long>() {
                    override fun onNext(aLong: Long) {
                        super.onNext(aLong)
                        // Ticks 0,1,2,3,4 give counts 0,1,2,3,0, so zero to three dots cycle, each
                        // padded to three characters to keep the text width steady.
                        val count = (aLong % 4).toInt()
                        val prompt = "书籍导入中" + if (count == 0) "   " else if (count == 1) ".  " else if (count == 2) ".. " else "..."
                        mPromptTv?.text = prompt
                    }
                })
    }

    private fun finishTransfering() {
        subScription?.let {
            if (!it.isUnsubscribed) {
                it.unsubscribe()
            }
        }
        subScription = null
    }

    override fun show() {
        // mPromptTv stays null until onCreate runs during the first show, hence the null-guard in
        // onNext.
        startTransfering()
        super.show()
    }

    override fun dismiss() {
        finishTransfering()
        super.dismiss()
    }
}
