/*
 * Offers an app upgrade in a dialog and holds the check that decides whether to show it.
 * UpgradeChecker.check sends the app's channel name to the server and compares the returned
 * version_code with the installed versionCode. It opens a PromptDialog only when the server's
 * version is higher. In the dialog, the confirm view passes the data's url to DownloadDialog and
 * closes the prompt, while the dismiss icon only closes it. showToast controls whether the
 * up-to-date and failure outcomes are reported.
 */
package com.midero.novel.page.upgrade

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import com.midero.novel.R
import com.midero.novel.XsApp
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.UpgradeData
import com.midero.novel.bean.UpgradeWrapper
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.dialog_promptview.*

/**
 * @program PromptDialog
 * @description 提示升级
 */
class PromptDialog(context: Context, data: UpgradeData) : Dialog(context), View.OnClickListener {

    var mData: UpgradeData = data
    var mConfirmView: View? = null
    var mCancelView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title must be removed before the content view is set, which is why this comes ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // Taps outside the dialog do not close it.
        setCanceledOnTouchOutside(false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_promptview)
        // The size comes from the screen: on 1080x1920 pixels this gives 918 by 921, since 921.6
        // is truncated.
        window.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            (context.resources.displayMetrics.heightPixels * 0.48).toInt()
        )
        mConfirmView = findViewById(R.id.view_confirm)
        mConfirmView?.setOnClickListener(this)
        ivDismiss.setOnClickListener {
            dismiss()
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            // Only the confirm view is matched, so any other click has no effect.
            mConfirmView -> {
                DownloadDialog(context, mData.url).show()
                dismiss()
            }
        }
    }

    companion object UpgradeChecker {
        fun check(context: Context, showToast: Boolean) {
            // Exceptions thrown while the request is being set up are caught and ignored, so check
            // does not throw to its caller.
            try {
                NovelApi.getInstance()
                    .checkUpgrade(XsApp.getInstance().channelName)
                    .subscribe(
                        object : EmptyResultSubscriber<UpgradeWrapper>() {
                            override fun onSuccess(upgradeWrapper: UpgradeWrapper) {
                                // A null rows payload ends the check with no feedback, even when
                                // showToast is true. An equal version counts as current.
                                upgradeWrapper.rows?.let { upgradeData ->
                                    if (upgradeData.version_code > XsApp.getInstance().versionCode) {
                                        //提示更新
                                        PromptDialog(context, upgradeData).show()

                                    } else {
                                        if (showToast) {
                                            ToastUtils.show("已经是最新版本")
                                        }
                                    }
                                }
                            }

                            // Failures are reported only when showToast is true.
                            override fun onFailure(reason: String?) {
                                if (showToast) {
                                    ToastUtils.show("检查失败")
                                }
                            }
                        }
                    )

            } catch (e: Exception) {
            }
        }
    }
}
