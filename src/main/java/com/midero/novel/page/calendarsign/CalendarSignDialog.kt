package com.midero.novel.page.calendarsign

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.midero.novel.R

/**
 * Asks before a make-up sign-in for a past day; confirming hands the day and its cell position to
 * the listener as a non-current day.
 */
class CalendarSignDialog(
        context: Activity,
        private val listener: CalendarWeekAdapter.OnSignClickListener,
        private val days: Int?,
        private val pos: Int
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature has to be requested before any content is set on the window, so this
        // comes ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_calendar_sign)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(true)

        findViewById<TextView>(R.id.tv_sign_message).text = "确定补签${days}日吗？"
        findViewById<TextView>(R.id.tv_sign_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_sign_confirm).setOnClickListener {
            // false tells the listener this is a make-up sign-in, not today's. The dialog closes
            // right after the call and does not wait for its result.
            listener.onSign(days, pos, false)
            dismiss()
        }
    }
}
