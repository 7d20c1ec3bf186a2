/*
 * Shows a drop-down popup under the anchor view with three actions: report a wrong chapter, share,
 * and toggle automatic purchase. Everything is built once in init, where the layout is inflated,
 * click handlers are wired and the purchase label is synced with the stored preference. The report
 * and share items forward to the listener and then close the popup, while the purchase item flips
 * the AppPrefs flag and redraws its label but leaves the popup open. Calling show dims the host
 * window to 0.4 alpha, and the dismiss listener restores it to 1, so the two stay paired.
 */
package com.midero.novel.page.read.moremenu

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.cache.AppPrefs

/**
 * 更多菜单
 */
class MoreMenuWindow(var context: Activity, var anchorView: View?) {

    private var popupWindow: PopupWindow? = null

    private var listener: Listener? = null

    private var autoPayIcon: ImageView? = null

    private var autoPayText: TextView? = null

    interface Listener {
        fun onReportWrongChapter()

        fun onShare()
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.read_more_menu, null, false)

        val wrongChapterView = view.findViewById<View>(R.id.ll_wrong_chapter)
        val shareView = view.findViewById<View>(R.id.ll_share)
        val autoPayView = view.findViewById<View>(R.id.ll_isAutoPay)
        autoPayIcon = view.findViewById(R.id.mIvisAuto)
        autoPayText = view.findViewById(R.id.mTvisAuto)

        // If setListener was never called, the click does nothing but close the popup.
        wrongChapterView?.setOnClickListener {
            listener?.onReportWrongChapter()
            popupWindow?.dismiss()
        }

        shareView?.setOnClickListener {
            listener?.onShare()
            popupWindow?.dismiss()
        }

        // The flag is read back from AppPrefs on each click, so repeated taps alternate between on
        // and off.
        autoPayView?.setOnClickListener {
            AppPrefs.setAutoBuy(!AppPrefs.isAutoBuy())
            updateAutoPayState()
        }

        popupWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow?.isTouchable = true
        // Alpha goes back to 1 however the popup is closed, including after an item click.
        popupWindow?.setOnDismissListener {
            context.window.attributes = context.window.attributes.apply {
                alpha = 1f
            }
        }

        // Runs after the icon and text views are found, so the first display matches the saved
        // preference.
        updateAutoPayState()
    }

    /**
     * AppPrefs is read on every call, so the label also picks up changes made outside this popup.
     */
    fun updateAutoPayState() {
        if (AppPrefs.isAutoBuy()) {
            autoPayIcon?.setImageResource(R.drawable.ic_isauto_pay)
            autoPayText?.text = "取消购买"
        } else {
            autoPayIcon?.setImageResource(R.drawable.ic_no_auto_pay)
            autoPayText?.text = "自动购买"
        }
    }

    /**
     * Returns this so a caller can chain show() right after it.
     */
    fun setListener(l: Listener?): MoreMenuWindow {
        this.listener = l
        return this
    }

    fun show() {
        popupWindow?.showAsDropDown(anchorView)
        context.window.attributes = context.window.attributes.apply {
            alpha = 0.4f
        }
    }
}
