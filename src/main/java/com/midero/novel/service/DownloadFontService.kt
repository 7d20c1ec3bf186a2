/*
 * Downloads font files one at a time from a queue fed by start commands. Each file is streamed to
 * a temporary file while percent progress is posted through EventPoster, then moved onto the
 * font's final file. onStartCommand adds a FontData and calls processQueue, which starts a
 * download only when none is running. The subscriber's onFinish removes the finished item, clears
 * the flag and calls processQueue again to chain to the next entry. The queue and flag are touched
 * only on the main thread.
 */
package com.midero.novel.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.FontData
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.FileUtils
import com.midero.novel.utils.ToastUtils
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * <p>
 * 下载字体服务
 *
 */

class DownloadFontService : Service() {

    companion object {
        private val FONT_DATA = "FONT_DATA"

        /**
         * Lets callers write DownloadFontService(context, data) to start the service with the font
         * passed as a serializable extra.
         */
        operator fun invoke(context: Context, data: FontData) {
            val intent = Intent(context, DownloadFontService::class.java)
            intent.putExtra(FONT_DATA, data)
            context.startService(intent)
        }
    }

    /**
     * True from when a download starts until its subscriber's onFinish runs; it keeps processQueue
     * to one download at a time.
     */
    private var downloading: Boolean = false
    /**
     * Pending fonts in arrival order; the head stays in the list while it downloads and is removed
     * only in onFinish.
     */
    private val queue = mutableListOf<FontData>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getSerializableExtra(FONT_DATA)?.let {
            if (it is FontData) {
                // Duplicates are found by FontData equality, so a font already waiting or
                // downloading is not added twice.
                if (queue.contains(it)) {
                    ToastUtils.show("已经在下载队列")
                } else {
                    queue.add(it)
                }
            }
            // Called even for a duplicate; while a download runs it returns at once.
            processQueue()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun processQueue() {
        if (downloading)
            return

        if (queue.size == 0)
            return

        val item = queue[0]
        downloading = true
        Observable.just(null)
            .observeOn(Schedulers.io())
            .map {
                var path: String? = null
                var input: InputStream? = null
                var out: OutputStream? = null
                val tmp = FileUtils.getFontTempFile()
                val response = NovelApi.getInstance().downloadFile(item.url)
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
                        // 100 * current is computed in Long before dividing, so 2048 of 8192 bytes
                        // gives 204800 / 8192 = 25 rather than truncating to 0.
                        val progress = (100 * current / total).toInt()
                        EventPoster.postFontDownload(item.type, progress)
                    }

                    out.flush()
                    val font = FileUtils.getFontFile(item.type)
                    font?.let {
                        // The old font file is deleted so the temporary file can be renamed onto
                        // its name; path stays null when getFontFile gives no file.
                        font.delete()
                        tmp.renameTo(font)
                        path = font.absolutePath
                    }
                } catch (ex: Exception) {
                    // the subscriber's onFailure tells the user
                    throw ex
                } finally {
                    try {
                        input?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // A failure to close a stream makes the result null instead of the path.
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
                }

                // Clearing the flag before calling processQueue is required, otherwise that call
                // would return at once and the queue would stall.
                override fun onFinish(isSuccess: Boolean, t: String?, throwable: Throwable?) {
                    queue.remove(item)
                    downloading = false
                    processQueue()
                }

                override fun onFailure(errorMessage: String?) {
                    ToastUtils.show("下载失败")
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
