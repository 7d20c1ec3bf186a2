/*
 * Builds the shelf's drop-down menu as a PopupWindow over an Activity, with rows for local import,
 * display-mode switch and shelf management. The constructor inflates the layout, sets the window
 * options and wires the rows. Local import starts LocalBookActivity itself, while the other two
 * rows forward to a listener supplied by the host. Every row tap dismisses the popup, and any
 * dismissal resets the host window's alpha to 1.0.
 */
package com.midero.novel.page.main.shujia

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.cache.AppPrefs
import com.midero.novel.page.localbook.LocalBookActivity

/**
 * An Activity is needed because the dismiss listener edits its window attributes and local import
 * launches from it.
 */
class ShelfMenuPop(private val context: Activity) : PopupWindow(context) {

    private var conentView: View? = null //popwindow 上面的View
    /**
     * Stays null until setOnShelfMenuonClickListner is called, so manage and mode taps then only
     * dismiss.
     */
    private var clickListner: OnShelfMenuonClickListner? = null


    init {
        initPopupWindow()
    }

    /**
     * 初始化popWindow
     */
    private fun initPopupWindow() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        conentView = inflater.inflate(R.layout.pop_layout, null)
        //设置菜单内容view
        conentView.let {
            setContentView(it)
            //设置弹出窗口的高度和宽度
            height = WindowManager.LayoutParams.WRAP_CONTENT
            width = WindowManager.LayoutParams.WRAP_CONTENT
            isFocusable = true
            isOutsideTouchable = true
            update()
            //设置窗口背景为透明
            this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Must run after setContentView, because initLister finds the rows through the contentView
        // property.
        initLister()
        // Runs on every dismissal, whether from a row tap, an outside touch or a second
        // showPopupWindow call.
        setOnDismissListener { //窗口关闭时恢复页面透明度
            val lp: WindowManager.LayoutParams = context.window.attributes
            lp.alpha = 1.0f
            context.window.attributes = lp
        }
    }

    /**
     * 初始化点击事件
     */
    private fun initLister() {
        val llLocalBook = contentView.findViewById<LinearLayout>(R.id.ll_localbook)
        val llShelfMode = contentView.findViewById<LinearLayout>(R.id.ll_shelfmode)
        val ivShelfMode = contentView.findViewById<ImageView>(R.id.iv_shelfmode)
        val tvShelfMode = contentView.findViewById<TextView>(R.id.tv_shelfmode)
        val llShelfManage = contentView.findViewById<LinearLayout>(R.id.ll_shelfmanage)
        // 根据当前模式设置初始显示
        if (AppPrefs.getShelfMode() != "grid") {
                tvShelfMode.text = "封面模式"
                ivShelfMode.setImageResource(R.drawable.mode_grid)
        } else {
                tvShelfMode.text = "列表模式"
                ivShelfMode.setImageResource(R.drawable.mode_list)
        }
        llLocalBook.setOnClickListener {
            // 本地导入
            LocalBookActivity.LocalBookLauncher.start(context)
            this.dismiss()
        }
        llShelfManage.setOnClickListener { //书架管理
            clickListner?.onShelfManageronClick()
            this.dismiss()
        }
        llShelfMode.setOnClickListener {
            clickListner?.onShelfListModeonClick()
            this.dismiss()
        }
    }

    /**
     * 显示popWindow
     */
    fun showPopupWindow(parent: View) {
        // Toggles the popup, so a second call while it is shown closes it. The x offset is half
        // the anchor's layout-params width, so 120 px gives a 60 px shift.
        if (!this.isShowing) { //以下拉的方式显示，并且可以设置显示的位置
            showAsDropDown(parent, parent.layoutParams.width / 2, 0)
        } else {
            this.dismiss()
        }
    }

    fun setOnShelfMenuonClickListner(clickListner: OnShelfMenuonClickListner) {
        this.clickListner = clickListner
    }

    /**
     * 书架菜单点击事件回调
     */
    interface OnShelfMenuonClickListner {
        fun onShelfListModeonClick()
        fun onShelfManageronClick()
    }
}
