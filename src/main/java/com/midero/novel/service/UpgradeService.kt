/*
 * Downloads an update package from a URL given in a start command into the file
 * FileUtils.getApkFile returns, posting percent progress as UpgradeDownloadEvent, and opens the
 * system installer for it on success. onStartCommand stores the URL and calls startDownload unless
 * a download is already running, in which case it only shows a toast. The download runs in an
 * Observable map on the io scheduler. Its result, the file's absolute path, arrives on the main
 * thread, where onSuccess installs it and onFinish clears the downloading flag so a later start
 * command can begin another download.
 */
package com.midero.novel.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.support.v4.content.FileProvider
import android.text.TextUtils
import com.midero.novel.XsApp
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.support.UpgradeDownloadEvent
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.FileUtils
import com.midero.novel.utils.ToastUtils
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * <p>
 * 升级服务
 *
 */

class UpgradeService : Service() {

    companion object Factory {
        private val URL = "URL"

        /**
         * Lets callers write UpgradeService(context, url) to start the service; a null or empty
         * url makes the command do nothing.
         */
        operator fun invoke(context: Context, url: String?) {
            val intent = Intent(context, UpgradeService::class.java)
            intent.putExtra(URL, url)
            context.startService(intent)
        }
    }

    /**
     * Set by startDownload and cleared only in the subscriber's onFinish; while true, further
     * start commands are refused with a toast.
     */
    private var downloading: Boolean = false

    /**
     * Replaced from every start command's extra and read by the download step on the io thread
     * when that step runs.
     */
    private var downloadUrl: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val r = super.onStartCommand(intent, flags, startId)
        downloadUrl = intent?.getStringExtra(URL)
        if (!TextUtils.isEmpty(downloadUrl)) {
            if (downloading) {
                ToastUtils.show("正在升级中...")
            } else {
                startDownload()
            }
        }
        return r
    }

    private fun startDownload() {
        downloading = true

        Observable.just(null)
                .observeOn(Schedulers.io())
                .map {
                    var path: String? = null
                    var input: InputStream? = null
                    var out: OutputStream? = null
                    val tmp = FileUtils.getApkFile()
                    val response = NovelApi.getInstance().downloadFile(downloadUrl)
                    val total = response.contentLength()
                    val buffer = ByteArray(4096)
                    try {
                        input = response.byteStream()
                        out = FileOutputStream(tmp)
                        var current = 0L
                        while (true) {
                            val len = input.read(buffer)
                            if (len == -1) {
                                break
                            }
                            out.write(buffer, 0, len)
                            current += len
                            // Progress is a whole percent: with 1024 of 4096 bytes read, 100 *
                            // 1024 / 4096 = 25.
                            val progress = (100 * current / total).toInt()
                            EventPoster.postUpgradeDownload(UpgradeDownloadEvent(progress))
                        }

                        out.flush()
                        // The path is set only after all bytes are written and flushed, so a
                        // failure inside the loop leaves no path to install.
                        path = tmp.absolutePath
                    } catch (ex: Exception) {
                        // the subscriber's onFailure tells the user
                        throw ex
                    } finally {
                        try {
                            input?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            // A failure to close either stream replaces the result with null,
                            // which onSuccess treats as nothing to install.
                            return@map null
                        }

                        try {
                            out?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            return@map null
                        }

                    }
                    return@map path
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : EmptyResultSubscriber<String>() {
                    override fun onSuccess(t: String?) {
                        // A null path, from a stream that failed to close, skips installation.
                        t ?: return
                        installApk(t)
                    }

                    override fun onFinish(isSuccess: Boolean, t: String?, throwable: Throwable?) {
                        downloading = false
                    }

                    override fun onFailure(errorMessage: String?) {
                        ToastUtils.show("升级失败")
                    }

                    private fun installApk(t: String) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        // 7.0及以上通过FileProvider授权访问安装包
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The read grant lets the installer open the content URI; NEW_TASK is
                            // needed because the activity is started from a Service rather than an
                            // Activity.
                            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK

                            // Must match the authority of a FileProvider declared in the app
                            // manifest, or getUriForFile fails.
                            val authority = "com.midero.novel.fileprovider"
                            val apkUri = FileProvider.getUriForFile(
                                    XsApp.getInstance(), authority, File(t))

                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                        } else {
                            // Below API 24 a plain file URI is passed straight to the installer.
                            intent.setDataAndType(Uri.fromFile(File(t)), "application/vnd.android.package-archive")
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                    }
                })
    }

    /**
     * Started-only service: binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
