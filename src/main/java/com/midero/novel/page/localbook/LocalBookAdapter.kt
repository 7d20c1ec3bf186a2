/*
 * Backs a RecyclerView of local documents that can be filtered by a case-insensitive name search
 * and multi-selected by tapping rows. setData replaces the full list and reapplies the saved
 * keyword through doSearch, which rebuilds the visible rows, clears the selection and redraws.
 * Binding reads the shared keyword and selection to highlight matches and pick the icon, and
 * clicks toggle the selection.
 */
package com.midero.novel.page.localbook

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.bean.DocBean

class LocalBookAdapter(internal var context: Context) :
        RecyclerView.Adapter<LocalBookAdapter.TopViewHolder>() {

    /**
     * Visible rows, a filtered subset of mOriginDatas in its original order; onBindViewHolder
     * positions index into this list.
     */
    private val mDatas = mutableListOf<DocBean>()
    // 本地所有
    private val mOriginDatas = mutableListOf<DocBean>()
    // 选中状态
    private val mSelectedDatas = mutableListOf<DocBean>()
    // 搜索关键字
    private var mSearchContent: String? = null

    /**
     * A null list empties the adapter; reapplying the saved keyword keeps the current filter
     * across reloads but also drops the selection.
     */
    fun setData(datas: List<DocBean>?) {
        mOriginDatas.clear()
        datas?.let { mOriginDatas.addAll(it) }
        doSearch(mSearchContent)
    }

    fun doSearch(search: String?) {
        mSearchContent = search
        mDatas.clear()
        mSelectedDatas.clear()
        // An empty or null keyword shows everything; otherwise a name is kept if it contains the
        // keyword ignoring case, e.g. "war" keeps "Star Wars".
        if (TextUtils.isEmpty(mSearchContent)) {
            mDatas.addAll(mOriginDatas)
        } else {
            mOriginDatas.forEach {
                // Elvis binds tighter than >=, so this is `(name?.indexOf(...) ?: -1) >= 0`; a null
                // name yields false, and a found index of 0 still counts as a match.
                val isContain = it.name?.indexOf(mSearchContent!!, 0, true) ?: -1 >= 0
                if (isContain) mDatas.add(it)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so later toggles or searches don't change the caller's list.
     */
    fun getSelectedDatas(): List<DocBean> {
        val datas = mutableListOf<DocBean>()
        datas.addAll(mSelectedDatas)
        return datas
    }

    inner class TopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var mLocalBookNameTv: TextView? = null
        var mLocalBookSizeTv: TextView? = null
        var mSelectedIv: ImageView? = null
        var mItemData: DocBean? = null

        init {
            mLocalBookNameTv = itemView.findViewById(R.id.tv_localbook_name)
            mLocalBookSizeTv = itemView.findViewById(R.id.tv_localbook_size)
            mSelectedIv = itemView.findViewById(R.id.iv_selected)

            itemView.setOnClickListener(this)
        }

        /**
         * Only the first case-insensitive match turns red: for "Harry Potter" and keyword
         * "potter", index is 6 and the span covers 6 up to 12. If highlighting throws, the plain
         * name is shown.
         */
        fun bindData(data: DocBean?) {
            mItemData = data
            mItemData?.let {
                var localBookName: CharSequence? = it.name
                try {
                    if (!TextUtils.isEmpty(mSearchContent) && !TextUtils.isEmpty(localBookName)) {
                        val index = localBookName!!.indexOf(mSearchContent!!, 0, true)
                        if (index >= 0) {
                            val span = ForegroundColorSpan(ResourcesCompat.getColor(context.resources, R.color.text_color_red, context.theme))
                            val sp = SpannableString(localBookName);
                            sp.setSpan(span, index, index + mSearchContent!!.length, SPAN_EXCLUSIVE_EXCLUSIVE)
                            localBookName = sp;
                        }
                    }
                } catch (e: Exception) {
                }
                mLocalBookNameTv?.text = localBookName
                mLocalBookSizeTv?.text = it.sizeStr
                if (mSelectedDatas.contains(it)) {
                    mSelectedIv?.setImageResource(R.drawable.cache_select)
                } else {
                    mSelectedIv?.setImageResource(R.drawable.cache_unselect)
                }
            }
        }

        /**
         * Rows bound to null ignore clicks; a full refresh redraws the toggled icon.
         */
        override fun onClick(v: View?) {
            mItemData?.let {
                if (mSelectedDatas.contains(it)) {
                    mSelectedDatas.remove(it)
                } else {
                    mSelectedDatas.add(it)
                }
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_localbook, parent, false)
        val holder = TopViewHolder(view)
        return holder
    }

    override fun onBindViewHolder(holder: TopViewHolder, position: Int) {
        val newData = mDatas[position]
        holder.bindData(newData)
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }
}
