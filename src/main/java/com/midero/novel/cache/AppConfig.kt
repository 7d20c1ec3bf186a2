/*
 * Reports reading time and task progress to the server through NovelApi and keeps a per-day
 * reading total in AppPrefs. saveReadTime sends the duration in seconds, then either adds to the
 * stored record if it is dated today or replaces it with a new record for today. getReadTime reads
 * that same record back as whole minutes. The nested subscribers take the server responses, and
 * TipSubscriber forwards the check-in and task states to EventPoster.
 */
package com.midero.novel.cache

import com.midero.novel.api.NovelApi
import com.midero.novel.bean.CheckResp
import com.midero.novel.bean.CheckStateResp
import com.midero.novel.bean.LocalReadTime
import com.midero.novel.bean.ReadtimelenResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.manager.UserManager
import java.text.SimpleDateFormat
import java.util.Date

object AppConfig {
    fun saveTask(taskId: Int) {
        NovelApi.getInstance().saveTask(taskId).subscribe(SaveTaskSubscriber())
    }

    fun saveTimelen(timelen: Int) {
        NovelApi.getInstance().saveReadTimeLen(timelen).subscribe(SaveTimelenSubscriber())
    }

    fun getTimelen(): Int {
        NovelApi.getInstance().saveReadTimeLen(0).subscribe(TimelenSubscriber())
        return 0
    }

    /**
     * Example: readDuration 90500 ms sends 90 seconds to the server, because integer division
     * truncates, while the stored total grows by the full 90500 ms.
     */
    fun saveReadTime(readDuration: Long) {
        saveTimelen((readDuration / 1000).toInt())
        var readTime = AppPrefs.getReadTime()
        val nowTime = System.currentTimeMillis()
        // This day string is compared with the stored record's date, so a record from an earlier
        // day never matches and the total starts again on each new local day.
        val today = SimpleDateFormat("yyyy年-MM月dd日").format(Date(nowTime))
        val saveData = LocalReadTime()
        if (readTime != null && readTime.date == today) {
            if (readTime.date == today) {
                readTime.readtime = readTime.readtime + readDuration
                // The limit is 900000 ms, or 15 minutes. After the total passes it for a logged-in
                // user, every later call on the same day calls saveTask(9) again, because nothing
                // here records that the call was made.
                if (readTime.readtime > 1000 * 60 * 15 && UserManager.isLogin()) {
                    saveTask(9)
                }
                AppPrefs.saveReadTime(readTime)
            }
        } else {
            // With no record, or one from another day, the old total is replaced rather than added
            // to.
            saveData.date = today
            saveData.readtime = readDuration
            AppPrefs.saveReadTime(saveData)
        }
    }

    fun getReadTime(): Long {
        val readTime = AppPrefs.getReadTime()
        val nowTime = System.currentTimeMillis()
        val today = SimpleDateFormat("yyyy年-MM月dd日").format(Date(nowTime))
        if (readTime == null || readTime.date != today) {
            return 0L
        }
        // Integer division rounds down, so 899999 ms gives 14 minutes.
        return readTime.readtime / (1000 * 60)
    }

    fun initTip() {
        NovelApi.getInstance().taskCompleteState
                .subscribe(TipSubscriber())
    }

    class SaveTaskSubscriber : EmptyResultSubscriber<CheckResp>()

    class SaveTimelenSubscriber : EmptyResultSubscriber<ReadtimelenResp>()

    class TimelenSubscriber : EmptyResultSubscriber<ReadtimelenResp>() {
        override fun onSuccess(value: ReadtimelenResp?) {
            super.onSuccess(value)
        }
    }

    class TipSubscriber : EmptyResultSubscriber<CheckStateResp>() {
        override fun onSuccess(resp: CheckStateResp) {
            super.onSuccess(resp)
            var checkState = resp.rows
            // When rows is null, no events are posted.
            if (checkState != null) {
                EventPoster.postSignIn(checkState.days_st)
                EventPoster.postTask(checkState.task_st, checkState.days_st)
                EventPoster.postReSignIn(checkState.sign_st)
            }
        }
    }
}
