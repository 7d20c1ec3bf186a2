package com.midero.novel.page.upgrade

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.ToastUtils
import rx.Emitter
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Downloads the new version's apk from url into the app's cache (apkFile), showing the progress,
 * and opens the installer with it. Back cancels the download.
 */
class DownloadDialog(context: Context, private val url: String?) : Dialog(context) {

    private var progressBar: ProgressBar? = null
    private var progressView: TextView? = null
    private var download: Subscription? = null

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
        setOnDismissListener { download?.unsubscribe() }
    }

    override fun onStart() {
        super.onStart()
        if (download == null) startDownload()
    }

    private fun showProgress(progress: Int) {
        progressBar?.progress = progress
        progressView?.text = context.getString(R.string.upgrade_progress, progress)
    }

    private fun startDownload() {
        if (url.isNullOrEmpty()) {
            ToastUtils.show("升级失败")
            dismiss()
            return
        }
        // Only the latest progress matters, so a slow screen skips values rather than queueing them.
        download = Observable.create<Int>({ emitter ->
            val cancelled = AtomicBoolean()
            emitter.setCancellation { cancelled.set(true) }
            try {
                if (writeApk(url) { progress -> emitter.onNext(progress); !cancelled.get() }) {
                    emitter.onNext(100)
                    emitter.onCompleted()
                }
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }, Emitter.BackpressureMode.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : EmptyResultSubscriber<Int>() {
                    override fun onNext(progress: Int) {
                        super.onNext(progress)
                        showProgress(progress)
                    }

                    override fun onSuccess(progress: Int?) {
                        dismiss()
                        installApk(apkFile(context))
                    }

                    override fun onFailure(reason: String?) {
                        ToastUtils.show("升级失败")
                        dismiss()
                    }
                })
    }

    /**
     * Writes the apk at url to apkFile on the calling thread, passing each new whole
     * percent to onProgress, which returns false to stop. True when the whole file was written;
     * false when stopped; throws when the download fails or ends short.
     */
    private fun writeApk(url: String, onProgress: (Int) -> Boolean): Boolean {
        val body = NovelApi.getInstance().downloadFile(url) ?: throw IllegalStateException("no body")
        body.use {
            val total = it.contentLength()
            var current = 0L
            var lastProgress = -1
            it.byteStream().use { input ->
                FileOutputStream(apkFile(context)).use { out ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val len = input.read(buffer)
                        if (len == -1) break
                        out.write(buffer, 0, len)
                        current += len
                        val progress = if (total > 0) (100 * current / total).toInt() else 0
                        if (progress != lastProgress) {
                            lastProgress = progress
                            if (!onProgress(progress)) return false
                        }
                    }
                }
            }
            if (total > 0 && current != total) throw IllegalStateException("incomplete download")
        }
        return true
    }

    private fun installApk(apk: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // 7.0及以上通过FileProvider授权访问安装包
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apk)
                intent.setDataAndType(uri, APK_TYPE)
            } else {
                intent.setDataAndType(Uri.fromFile(apk), APK_TYPE)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.show("升级失败")
        }
    }

    companion object {
        private const val APK_TYPE = "application/vnd.android.package-archive"

        /** Where the apk goes: the external cache, or the internal one without external storage. */
        @JvmStatic
        fun apkFile(context: Context): File = File(context.externalCacheDir ?: context.cacheDir, "upgrade.apk")
    }
}
