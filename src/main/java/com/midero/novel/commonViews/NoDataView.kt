/*
 * A FrameLayout that inflates a message layout and shows its text view, taking the text from the
 * noDataText XML attribute when it is set. It also keeps a lazily created map that caches
 * findViewById lookups by id.
 */
package com.midero.novel.commonViews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.midero.novel.R

class NoDataView : FrameLayout{
    val mNoDataTv: TextView
    private var viewCache:HashMap<Int,View?> ?=null

    constructor(context: Context?) : this(context, null)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // The layout is attached to this view, so its children exist before the findViewById call
        // below, which must assign the val mNoDataTv inside the constructor.
        LayoutInflater.from(context).inflate(R.layout.view_no_data, this, true)
        mNoDataTv = findViewById(R.id.tv_no_data)
        if (attrs != null) {
            val a = context?.obtainStyledAttributes(attrs, R.styleable.NoDataView)
            // When the attribute is absent, setText is skipped and the text from the layout stays.
            if (a != null && a.hasValue(R.styleable.NoDataView_noDataText)) {
                val content = a.getString(R.styleable.NoDataView_noDataText)
                setText(content)
            }
            a?.recycle()
        }
    }

    fun setText(text: String) {
        mNoDataTv.text = text
    }

    fun findCachedView(viewId:Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int,View?>()
        }
        // getOrPut treats a null value like a missing key, so an id that finds no view is looked
        // up again on every call.
        return viewCache?.getOrPut(viewId,{findViewById<View?>(viewId)})
    }

    fun clearViewCache(){
        viewCache?.clear()
    }
}
