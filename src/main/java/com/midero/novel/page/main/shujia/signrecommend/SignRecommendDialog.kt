/*
 * Shows recommended books in a dimmed, title-less dialog sized as a fixed share of the screen,
 * with the books in a three-column grid through SignRecommendBookAdapter. A tap on the viewDis
 * view closes it.
 */
package com.midero.novel.page.main.shujia.signrecommend

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.midero.novel.R
import com.midero.novel.bean.Books

/**
 * 书架推荐书籍对话框
 */
class SignRecommendDialog(var mContext: Activity, var booklist: List<Books.Book>?) :
    Dialog(mContext),
    View.OnClickListener {

    private var mSignRecommendBookAdapter: SignRecommendBookAdapter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView, so the no-title request and the
        // transparent background come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_shelf_sign)
        val window = window
        val param = window.attributes
        param.dimAmount = 0.4f
        window.attributes = param
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The size follows the screen: a 1080 x 1920 display gives 745 x 1056 px.
        val width =
            (mContext.resources.displayMetrics.widthPixels * 0.69).toInt()
        val height =
            (mContext.resources.displayMetrics.heightPixels * 0.55).toInt()

        window.setLayout(width, height)

        mSignRecommendBookAdapter= SignRecommendBookAdapter(mContext)
        val mRecommendRc=findViewById<RecyclerView>(R.id.mRecommendRc)
        mRecommendRc.layoutManager=GridLayoutManager(mContext,3)
        mRecommendRc.adapter=mSignRecommendBookAdapter
        // booklist is passed as is, null included, and only here, so assigning it after creation
        // does not reach the adapter.
        mSignRecommendBookAdapter?.setData(booklist)
        findViewById<View>(R.id.viewDis).setOnClickListener {
            dismiss()
        }
    }

    override fun onClick(v: View?) {

    }
}
