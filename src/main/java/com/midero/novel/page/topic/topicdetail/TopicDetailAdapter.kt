package com.midero.novel.page.topic.topicdetail

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.midero.novel.R
import com.midero.novel.bean.HotTopicDetails
import com.midero.novel.utils.ImageLoaderHelper
import com.midero.novel.utils.XList

/**
 * A topic: its cover and text. With nothing loaded it shows one row that asks to load again,
 * which reports the current page to the item click listener.
 */
class TopicDetailAdapter(private val context: Activity) : RecyclerView.Adapter<TopicDetailAdapter.BaseVH>() {

    companion object {
        const val TYPE_DETAIL = 1
        const val TYPE_RELOAD = 2
    }

    private val mData = XList()
    private var mCurrentPage = 1
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(currentPage: Int)
    }

    fun setOnItemClickListener(l: OnItemClickListener) {
        mOnItemClickListener = l
    }

    /**
     * Sets the page; while no topic is loaded the reload row is shown for it.
     */
    fun setPage(page: Int) {
        mCurrentPage = page
        if (mData.getList(TYPE_DETAIL).isEmpty()) {
            mData.put(TYPE_RELOAD, "加载失败，点击重试")
        }
        notifyDataSetChanged()
    }

    fun setData(details: HotTopicDetails?) {
        mData.clear()
        details?.let { mData.add(TYPE_DETAIL, it) }
        notifyDataSetChanged()
    }

    fun appendData(details: HotTopicDetails?) {
        mData.remove(TYPE_RELOAD)
        details?.let { mData.add(TYPE_DETAIL, it) }
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = mData.getItemType(position)

    override fun getItemCount(): Int = mData.size()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseVH {
        val inflater = LayoutInflater.from(context)
        return if (viewType == TYPE_RELOAD) {
            ReloadVH(inflater.inflate(R.layout.item_topic_reload, parent, false))
        } else {
            DetailVH(inflater.inflate(R.layout.item_topic_detail, parent, false))
        }
    }

    override fun onBindViewHolder(holder: BaseVH, position: Int) {
        holder.bindData(mData.getItem(position))
    }

    abstract class BaseVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bindData(any: Any?)
    }

    inner class DetailVH(itemView: View) : BaseVH(itemView) {
        private val coverSv: SimpleDraweeView = itemView.findViewById(R.id.topicCoverSv)
        private val titleTv: TextView = itemView.findViewById(R.id.topicTitleTv)
        private val contentTv: TextView = itemView.findViewById(R.id.topicContentTv)

        override fun bindData(any: Any?) {
            val details = any as? HotTopicDetails ?: return
            ImageLoaderHelper.load(coverSv, details.cover)
            titleTv.text = details.title
            contentTv.text = details.content
            contentTv.visibility = if (TextUtils.isEmpty(details.content)) View.GONE else View.VISIBLE
        }
    }

    inner class ReloadVH(itemView: View) : BaseVH(itemView), View.OnClickListener {
        private val reloadTv: TextView = itemView.findViewById(R.id.topicReloadTv)

        init {
            itemView.setOnClickListener(this)
        }

        override fun bindData(any: Any?) {
            reloadTv.text = any as? String
        }

        override fun onClick(v: View?) {
            mOnItemClickListener?.onItemClick(mCurrentPage)
        }
    }
}
