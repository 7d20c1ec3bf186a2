/*
 * Shows a full-screen, transparent, untitled dialog listing a book's catalog in a RecyclerView.
 * The adapter and layout manager are built in the constructor, so callers can fill the adapter
 * before the dialog is first shown. onCreate finds the views, attaches the adapter and wires the
 * back and sort controls. Sorting flips the layout manager's reverse flag instead of reordering
 * data. show(title) sets the title, scrolls to the adapter's current position and refreshes the
 * list.
 */
package com.midero.novel.page.read.catalog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.midero.novel.R
import com.midero.novel.utils.RecyclerViewUtils

class CatalogDialog(context: Context): Dialog(context) {

    private var catalogRv: RecyclerView?  = null
    private var titleTv: TextView? = null
    private var backView: View? = null

    private var sortLayout: View? = null
    private var sortTv: TextView? = null
    private var sortIcon: ImageView? = null

    val adapter: CatalogAdapter
    val mLayoutManager: LinearLayoutManager

    init {
        // The adapter is given this dialog as well as the context.
        adapter = CatalogAdapter(context, this)
        mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    /**
     * Window features must be requested before setContentView, which is why they come first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 禁用窗口标题
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // 设置背景透明
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_read_catalog)

        //设置窗口大小
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        //设置全屏
        window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        backView = findViewById(R.id.iv_back)
        titleTv = findViewById(R.id.tv_book_title)
        catalogRv = findViewById(R.id.rv_catalog)
        sortLayout = findViewById(R.id.ll_catalog_sort)
        sortTv = findViewById(R.id.tv_catalog_sort)
        sortIcon = findViewById(R.id.iv_catalog_sort)
        catalogRv?.let {
            it.layoutManager = mLayoutManager
            it.adapter = adapter
        }
        RecyclerViewUtils.configure(catalogRv)

        backView?.setOnClickListener { dismiss() }
        sortLayout?.setOnClickListener {
            // Reversing the layout puts the last item at the top, so scrolling to itemCount - 1
            // shows the top of the reversed list. The label and the icon rotation flip together
            // with it.
            if (mLayoutManager.reverseLayout) {
                mLayoutManager.reverseLayout = false
                sortTv?.setText("倒序")
                sortIcon?.setRotation(0F)
                mLayoutManager.scrollToPosition(0)
            } else {
                mLayoutManager.reverseLayout = true
                sortTv?.setText("正序")
                sortIcon?.setRotation(180F)
                // Without this guard an empty list would scroll to -1.
                if (adapter.itemCount > 0) {
                    mLayoutManager.scrollToPosition(adapter.itemCount - 1)
                }
            }
        }
    }

    fun show(title: String?) {
        // On the first call super.show() runs onCreate, so titleTv and catalogRv exist before they
        // are used below.
        super.show()
        titleTv?.setText(title)
        val position = adapter.getCurrentPosition()
        // Position 0 skips the scroll, leaving the list wherever it was.
        if (position > 0) {
            catalogRv?.layoutManager?.scrollToPosition(position)
        }
        adapter.notifyDataSetChanged()
    }
}
