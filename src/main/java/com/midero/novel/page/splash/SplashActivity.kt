package com.midero.novel.page.splash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.midero.novel.page.main.MainActivity

/**
 * The launcher entry. It has no layout: its theme's window background is the splash picture, shown
 * while the app starts, and it hands over to MainActivity at once, passing on any push extras.
 */
class SplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // When the launcher re-opens an existing task, the splash closes so the task returns to
        // its current screen instead of starting MainActivity again.
        if (!isLauncherIntent()) {

            MainActivity(this, intent.getStringExtra(PUSH_EXTRAS))
        }
        finish()
        super.onCreate(savedInstanceState)
    }

    // True when the launcher icon is tapped again while the app's task already exists.
    fun isLauncherIntent(): Boolean {
        return !isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intent.action == Intent.ACTION_MAIN
    }

    companion object {
        private const val PUSH_EXTRAS = "PUSH_EXTRAS"

        /**
         * Starts the app as the launcher does, with the extras of a push message (a JSON object
         * such as {"type":2,"book_id":7}, see MainActivity) for the main screen to act on.
         */
        @JvmStatic
        fun start(context: Context, pushExtras: String?) {
            val intent = Intent(context, SplashActivity::class.java).putExtra(PUSH_EXTRAS, pushExtras)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
