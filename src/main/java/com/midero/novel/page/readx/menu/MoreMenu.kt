package com.midero.novel.page.readx.menu

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.midero.novel.R

/**
 * ReadXActivity's more menu: the web read mode and adding the book to the shelf.
 */
class MoreMenu(var context: Activity, var anchorView: View?) {

    interface MoreMenuListener {
        fun onReadModeClick()

        fun onAddShelfClick()
    }

    private var listener: MoreMenuListener? = null

    private val view = LayoutInflater.from(context).inflate(R.layout.read_more_menu_x, null, false)

    private val popupWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true)

    init {
        view.findViewById<View>(R.id.ll_read_mode).setOnClickListener {
            listener?.onReadModeClick()
            popupWindow.dismiss()
        }
        view.findViewById<View>(R.id.ll_add_shelf).setOnClickListener {
            listener?.onAddShelfClick()
            popupWindow.dismiss()
        }
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun setListener(l: MoreMenuListener?): MoreMenu {
        listener = l
        return this
    }

    fun show() {
        popupWindow.showAsDropDown(anchorView)
    }
}
