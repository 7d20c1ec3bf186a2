/*
 * Lets the reader either switch to another source from a three-column grid or report the current
 * chapter as wrong. Tapping a grid item passes its Xpath to onChangeWebsite and closes the dialog.
 * The feedback button sends a throttled report through NovelApi, and cancel only closes.
 */
package com.midero.novel.page.read.transcode

import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.view.Window
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.XsApp
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.FeedBack
import com.midero.novel.bean.Xpath
import com.midero.novel.cache.AppPrefs
import com.midero.novel.manager.UserManager
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.dialog_report_wrong.*
import okhttp3.ResponseBody

/**
 * 章节报错转码
 *
 */
class ReportWrongDialog(var context: BaseActivity, var bookId: Int, var chapter: Int, var chapterName: String) : Dialog(context), View.OnClickListener {
    /**
     * Receives the chosen source's Xpath, which may be null; if the callback is left null, item
     * taps only close the dialog.
     */
    var onChangeWebsite: ((xpath: Xpath?) -> Unit)? = null

    var mReportWrongAdapter: ReportWrongAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_report_wrong)

        mWebsiteRv.layoutManager = GridLayoutManager(context, 3)
        mReportWrongAdapter = ReportWrongAdapter(context).apply {
            setOnItemClickListener { xpath ->
                onChangeWebsite?.invoke(xpath)
                dismiss()
            }
        }
        mWebsiteRv.adapter = mReportWrongAdapter
        mFeedbackTv.setOnClickListener(this)
        mCancelTv.setOnClickListener(this)
        mNoDataTv.text = "加载中..."
        mNoDataTv.visibility = View.VISIBLE
    }

    override fun onClick(view: View?) {
        if (view == mFeedbackTv) {
            val now = System.currentTimeMillis() / 1000
            // Throttle of 30 seconds in epoch seconds: with the last report at 1000 and now at
            // 1020 the gap is 20, so the tap is refused; at 1030 it passes.
            val isLimit = now - AppPrefs.getLastReportWrongChapterTime() < 30
            if (isLimit) {
                ToastUtils.show("操作太频繁，请稍等再试")
                return
            } else {
                // The timestamp is updated only on accepted taps, so refused taps do not extend
                // the wait.
                AppPrefs.setLastReportWrongChapterTime(now)
            }
            NovelApi.getInstance().submitFeedback(FeedBack(FeedBack.FeedBackInnter(bookId, 4, "无",
                    "章节报错", XsApp.getInstance().versionName,
                    UserManager.getUserAlias(), 1, XsApp.getInstance().channelName, chapter)))
                    .subscribe(object : EmptyResultSubscriber<ResponseBody>() {
                        override fun onSuccess(model: ResponseBody?) {
                            // The confirmation is built on the hosting activity rather than this
                            // dialog, so it can stay on screen after this dialog is dismissed.
                            AlertDialog.Builder(context)
                                    .setTitle("提示")
                                    .setMessage("错误提交成功，请在10分钟后点击右上角刷新获取正确章节，如果没有处理，请点击右上角问题反馈，我们会第一时间处理。")
                                    .setPositiveButton("确定", null)
                                    .create()
                                    .show()
                            dismiss()
                        }

                    })
            // Closes the dialog as soon as the request is sent, without waiting for the response.
            dismiss()
        } else if (view == mCancelTv) {
            dismiss()
        }
    }
}
