/*
 * Shows a bottom-anchored, dimmed share sheet that carries a URL, title and description to its
 * share grid. onCreate sets the window up, inflates the layout, then builds a five-column grid
 * whose adapter also gets this dialog; initItem fills it last.
 */
package com.midero.novel.page.share

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.midero.novel.R
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * 分享弹出框
 */
class UmShareDialog(var context: Activity, var url: String, var title: String, var des: String) : Dialog(context) {
    var mShareItemAdapter: ShareItemAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE) //除去dialog头部一个title和分割线
        window.setBackgroundDrawableResource(android.R.color.transparent)//除去黑色四边
        setCanceledOnTouchOutside(true)
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.bottom_menu_animation)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)
        val params = window.attributes
        // Dim is 0.4, so the page behind stays partly visible.
        params.dimAmount = 0.4f
        window.attributes = params
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The adapter receives this dialog as well as the share content.
        mShareItemAdapter = ShareItemAdapter(context,url,title,des,this)
        val mShareItem = findViewById<RecyclerView>(R.id.mShareItem)
        // Five columns fit the five targets below in a single row.
        mShareItem.layoutManager = GridLayoutManager(mShareItem.context, 5)
        mShareItem.adapter = mShareItemAdapter
        initItem()
    }

    private fun initItem() {
        // List order is the on-screen order, left to right.
        mShareItemAdapter?.setData(mutableListOf(SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.WEIXIN,SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE,SHARE_MEDIA.SINA))
    }
}
