package com.midero.novel.page.upgrade

import android.app.Activity
import android.content.Context
import com.midero.novel.XsApp
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.UpgradeWrapper
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.ToastUtils

/**
 * Asks the server for the latest version and offers it (PromptDialog) when it is newer than the
 * installed one.
 */
object AppUpgrader {

    /** A check is on its way; a second one started meanwhile is dropped, so one prompt shows. */
    private var checking = false

    /**
     * When showToast is false, the check is silent unless a newer version exists; when true, it
     * also says that the app is up to date, or that the check failed.
     */
    @JvmStatic
    fun checkAppUpgrade(context: Context, showToast: Boolean) {
        if (checking) return
        // Exceptions thrown while setting up the request are swallowed, so a failed check never
        // reaches the caller.
        try {
            checking = true
            NovelApi.getInstance()
                    .checkUpgrade(XsApp.getInstance().channelName)
                    .subscribe(object : EmptyResultSubscriber<UpgradeWrapper>() {
                        override fun onSuccess(upgradeWrapper: UpgradeWrapper?) {
                            // When rows is null, nothing is shown, not even the toast.
                            upgradeWrapper?.rows?.let { data ->
                                if (data.version_code > XsApp.getInstance().versionCode) {
                                    // The screen may have closed while the request was out.
                                    if (context is Activity && (context.isFinishing || context.isDestroyed)) return
                                    //提示更新
                                    PromptDialog(context, data).show()
                                } else if (showToast) {
                                    // The server version is equal to or lower than the installed one.
                                    ToastUtils.show("已经是最新版本")
                                }
                            }
                        }

                        override fun onFailure(reason: String?) {
                            if (showToast) {
                                ToastUtils.show("检查失败")
                            }
                        }

                        override fun onFinish(success: Boolean, result: UpgradeWrapper?, e: Throwable?) {
                            checking = false
                        }
                    })
        } catch (e: Exception) {
            checking = false
        }
    }
}
