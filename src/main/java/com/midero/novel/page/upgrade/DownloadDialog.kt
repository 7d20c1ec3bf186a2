package com.midero.novel.page.upgrade

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.support.UpgradeDownloadEvent
import com.midero.novel.service.UpgradeService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Starts the new version's download from url (UpgradeService, which hands the file to the
 * installer) and shows its progress (UpgradeDownloadEvent), closing at 100%. Back closes it.
 */
class DownloadDialog(context: Context, private val url: String?) : Dialog(context) {

    private var progressBar: ProgressBar? = null
    private var progressView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_upgrade_download)
        window?.setLayout((context.resources.displayMetrics.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        progressBar = findViewById(R.id.pb_upgrade)
        progressView = findViewById(R.id.tv_upgrade_progress)
        showProgress(0)
        EventBus.getDefault().register(this)
        setOnDismissListener { EventBus.getDefault().unregister(this) }
        UpgradeService(context, url)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownload(event: UpgradeDownloadEvent) {
        showProgress(event.progress)
        if (event.progress >= 100) dismiss()
    }

    private fun showProgress(progress: Int) {
        progressBar?.progress = progress
        progressView?.text = context.getString(R.string.upgrade_progress, progress)
    }
}
