package com.midero.novel.utils

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Keeps the activities that asked to be tracked, in the order they were added, each held weakly
 * with the callback given for its closing.
 */
object ActivityUtils {

    private class Entry(activity: Activity, val onFinish: () -> Unit) {
        val ref = WeakReference(activity)
    }

    private val entries = mutableListOf<Entry>()

    /** Tracks activity; adding it again replaces its callback. */
    @JvmStatic
    @Synchronized
    fun addActivity(activity: Activity, onFinish: () -> Unit) {
        entries.removeAll { it.ref.get() == null || it.ref.get() === activity }
        entries.add(Entry(activity, onFinish))
    }
}
