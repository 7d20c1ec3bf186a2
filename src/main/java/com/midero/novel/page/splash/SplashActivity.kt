package com.midero.novel.page.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.midero.novel.page.main.MainActivity

class SplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // When the launcher re-opens an existing task, the splash closes so the task returns to
        // its current screen instead of starting MainActivity again.
        if (!isLauncherIntent()) {

            MainActivity.start(this, null)
        }
        finish()
        super.onCreate(savedInstanceState)
    }

    // True when the launcher icon is tapped again while the app's task already exists.
    fun isLauncherIntent(): Boolean {
        return !isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intent.action == Intent.ACTION_MAIN
    }
}
