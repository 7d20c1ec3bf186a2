package com.midero.novel.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Keeps the activities that asked to be tracked, in the order they were added, so they can be
 * closed together (finishAll) or the newest found (getTopActivity). An activity is held weakly and
 * dropped by itself when it is destroyed.
 */
object ActivityUtils {

    private class Entry(activity: Activity, val onFinish: () -> Unit) {
        val ref = WeakReference(activity)
    }

    private val entries = mutableListOf<Entry>()
    /** The application whose lifecycle callbacks drop destroyed activities. */
    private var callbacksApp: WeakReference<Application>? = null

    /**
     * Tracks activity until it is destroyed. onFinish runs when finishAll closes it, just before
     * its finish(); it does not run when the activity closes by itself. Adding an activity again
     * replaces its callback.
     */
    @JvmStatic
    @Synchronized
    fun addActivity(activity: Activity, onFinish: () -> Unit) {
        registerCallbacks(activity.application)
        entries.removeAll { it.ref.get() == null || it.ref.get() === activity }
        entries.add(Entry(activity, onFinish))
    }

    @JvmStatic
    @Synchronized
    fun removeActivity(activity: Activity) {
        entries.removeAll { it.ref.get() == null || it.ref.get() === activity }
    }

    @JvmStatic
    @Synchronized
    fun contains(activity: Activity): Boolean = entries.any { it.ref.get() === activity }

    /** The most recently added activity that is still alive and not finishing, or null. */
    @JvmStatic
    @Synchronized
    fun getTopActivity(): Activity? =
            entries.asReversed().mapNotNull { it.ref.get() }.firstOrNull { !it.isFinishing }

    /** Finishes every tracked activity, newest first, and forgets them all. */
    @JvmStatic
    fun finishAll() {
        val toFinish: List<Entry>
        synchronized(this) {
            toFinish = entries.asReversed().toList()
            entries.clear()
        }
        for (entry in toFinish) {
            val activity = entry.ref.get() ?: continue
            if (activity.isFinishing) continue
            entry.onFinish()
            activity.finish()
        }
    }

    private fun registerCallbacks(application: Application?) {
        if (application == null || callbacksApp?.get() === application) return
        callbacksApp = WeakReference(application)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) = removeActivity(activity)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
