package com.midero.novel.helper

import com.midero.novel.cache.EventPoster

/**
 * Tells the running screens that a push message was stored (MainActivity shows it).
 */
object Refresher {

    fun refresh() {
        // Carries no message; it only signals that one was stored.
        EventPoster.postPushMsg()
    }
}
