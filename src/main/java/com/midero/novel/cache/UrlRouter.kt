/*
 * Turns a link string into navigation. The string is lowercased and trimmed, the first matching
 * prefix picks a branch, and that branch's regex pulls the numeric ids for the target screen. A
 * link that matches no prefix, or whose regex fails, does nothing. Any exception thrown while
 * routing is caught and dropped, so a bad link, such as one with an id too large for Int, never
 * reaches the caller.
 */
package com.midero.novel.cache

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.midero.novel.page.booklistdetail.BookListDetailActivity
import com.midero.novel.page.detail.BookDetailActivity
import com.midero.novel.page.myaccount.recharge.RechargeActivity
import com.midero.novel.page.topic.topicdetail.TopicDetailActivity
import com.umeng.analytics.MobclickAgent
import java.util.regex.Pattern

/**
 * Opens the in-app links of banners and store items: qt://book/<id>, qt://booklist/<id>,
 * qt://topic/<id>?show_type=<type>, qt://recharge, and http:// pages in the browser.
 */
object UrlRouter {
    val bookPattern = Pattern.compile("qt://book/(\\d+)")
    val bookListPattern = Pattern.compile("qt://booklist/(\\d+)")
    val topicPattern = Pattern.compile("qt://topic/(\\d+)\\?show_type=(\\d+)")

    fun handle(activity: Activity?, uri: String?) {
        // A null activity or uri returns without doing anything.
        if (activity == null || uri == null)
            return
        try {
            val loweredUri = uri.toLowerCase().trim()
            when {
                loweredUri.startsWith("qt://book/") -> {
                    val matcher = bookPattern.matcher(loweredUri)
                    if (matcher.find()) {
                        val bookId = matcher.group(1)
                        BookDetailActivity.start(activity, bookId.toInt())
                    }
                }
                loweredUri.startsWith("qt://booklist/") -> {
                    val matcher = bookListPattern.matcher(loweredUri)
                    if (matcher.find()) {
                        val bookListId = matcher.group(1)
                        BookListDetailActivity(activity, bookListId.toInt())
                    }
                }
                loweredUri.startsWith("qt://topic/") -> {
                    val matcher = topicPattern.matcher(loweredUri)
                    if (matcher.find()) {
                        val topicType = matcher.group(2).toInt()
                        val topicId = matcher.group(1).toInt()
                        // Group 1 is the id and group 2 is the type, but invoke takes the type
                        // first.
                        TopicDetailActivity.invoke(activity, topicType, topicId)
                    }
                }
                loweredUri.startsWith("qt://recharge") -> {
                    MobclickAgent.onEvent(activity, "6", "banner")
                    RechargeActivity.ActivityLauncher.start(activity)
                }
                loweredUri.startsWith("http://") -> {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    // The page opens as given: only the scheme test is case-insensitive, as paths
                    // and queries may not be.
                    intent.data = Uri.parse(uri.trim())
                    activity.startActivity(intent)
                }
            }
        } catch (ex: Exception) {
        }
    }
}
